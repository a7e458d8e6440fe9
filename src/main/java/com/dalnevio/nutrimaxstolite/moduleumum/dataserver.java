/*
 * Sends Volley HTTP requests to the app's server and passes the parsed results back through
 * callback interfaces. Most request URLs append a path made of the session's "nik" and URL-encoded
 * "kunci". Each response is read as a JSON envelope: a status field decides success, and the
 * "Items" array is the payload. The sync methods chain a fetch into datalocal, then recreate,
 * append to or clear a local table before reporting a Boolean outcome. Every request goes through
 * the VolleySingleton queue for HomeActivity.appContext, so all callbacks fire later, when the
 * response arrives, not during the call.
 */
package com.dalnevio.nutrimaxstolite.moduleumum;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalnevio.nutrimaxstolite.HomeActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dataserver {

    private datalocal dl = null;

    /**
     * onSuccess may throw JSONException. In each listener it is called inside the same try block
     * as the parsing, so an exception from the caller's onSuccess is caught and reported as
     * onError as well.
     */
    public interface VolleyCallback{
        void onSuccess(JSONArray items) throws JSONException;
        void onError(String err);

    }

    /**
     * Posts params to host + "/" + nik + "|" + encoded kunci + "|" + sURL. For example, host "h",
     * nik "12", kunci "a b" and sURL "X" give "h/12|a%20b|X".
     */
    public void updateData(Context context, String host, String sURL, final Map<String, String> params, final VolleyCallback callback) {
        Session session = new Session(HomeActivity.appContext);
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "/" + session.get("nik") + "|" + Uri.encode(session.get("kunci")) + "|" + sURL
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // When the status is not "1", the whole raw response body is handed to
                    // onError. If "status" or "Items" is missing, the JSONException text goes
                    // there instead.
                    if (json.getString("status").equals("1")) {
                        callback.onSuccess(json.getJSONArray("Items"));
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
                Log.e("KAMPRETO", "UPDATE DATA onResponse: "+error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // The DefaultRetryPolicy arguments are, in order, an initial timeout of 0 ms, a maximum of
        // 1 retry and a backoff multiplier of 1.0.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * Same envelope handling as updateData, but the path always ends in "NEW-DATA", and the
     * session is read through the context that is passed in.
     */
    public void newData(Context context, String host, final Map<String, String> params, final VolleyCallback callback) {
        Session session = new Session(context);

        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "/" + session.get("nik") + "|" + Uri.encode(session.get("kunci")) + "|NEW-DATA"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("1")) {
                        callback.onSuccess(json.getJSONArray("Items"));
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    Log.e("KAMPRETO", "New DATA onResponse: "+e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
                Log.e("KAMPRETO", "New DATA onResponse: "+error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * Posts to host exactly as given, with no session path. A status of "1" gives onSuccess(true)
     * and any other status gives onSuccess(false). Only parse and network failures reach onError.
     */
    public void newDataAPIGO(Context context, String host, final Map<String, String> params, final Callback_dataserverAPIGO callback) {
        new Session(context);
        Log.e("PARAM", "" + params);
        Log.e("URL", "" + host);
        StringRequest postRequest = new StringRequest(Request.Method.POST, host
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("1")) {
                        callback.onSuccess(true);
                    } else {
                        callback.onSuccess(false);
                    }
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * The session's "filterdata" is joined straight after the encoded kunci with no separator, so
     * any separator has to be part of that stored value. For example, "u", "1", "k" and "|F" give
     * "u/1|k|F". bulkAppend deletes by the same filterdata value, which ties this fetch to the
     * rows it replaces.
     */
    public void getData(String sURL, final Map<String, String> params, final VolleyCallback callback) {
        Session session = new Session(HomeActivity.appContext);

        StringRequest postRequest = new StringRequest(Request.Method.POST, sURL + "/" + session.get("nik") + "|" + Uri.encode(session.get("kunci")) + session.get("filterdata")
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("1")) {
                        callback.onSuccess(json.getJSONArray("Items"));
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * A GET reverse-geocoding request built from the lat and lng strings as given. It reads only
     * "display_name" from the reply and has no status envelope. A reply without that key goes to
     * onError.
     */
    public void getAlamat(String lat, String lng, final dataserver.Callback_Alamat callback) {
        new Session(HomeActivity.appContext);

        StringRequest postRequest = new StringRequest(Request.Method.GET, "https://nominatim.example/reverse?format=json&lat="+lat+"&lon="+lng+"&addressdetails=1"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    callback.onSuccess(json.getString("display_name"));
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }
        ) {
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * The path adds the session's "niplama" and "token" after kunci, each preceded by "|".
     */
    public void getData_2(String sURL, final Map<String, String> params, final VolleyCallback callback) {
        Session session = new Session(HomeActivity.appContext);

        StringRequest postRequest = new StringRequest(Request.Method.POST, sURL + "/" + session.get("nik") + "|" + Uri.encode(session.get("kunci")) + "|" + session.get("niplama") + "|" + session.get("token")
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("1")) {
                        callback.onSuccess(json.getJSONArray("Items"));
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }
        ) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F
        ));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * After a successful getData, this makes the table if it is missing, then replaces the rows
     * for the current filterdata through bulkAppend. On failure the local table is left alone, and
     * onError receives no details.
     */
    public void syncLocal_appendData(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final dataserver.Callback_dataserver callback) {
        getData(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                datalocal dl = new datalocal(context, sLocalDatabase);
                dl.create(TABLE_NAME, TABLE_COLUMN);
                dl.bulkAppend(TABLE_NAME, items, TABLE_COLUMN);
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                callback.onError();
            }
        });
    }

    /**
     * Sends no request: it only makes sure the table exists, then calls onSuccess(true) before
     * returning.
     */
    public void syncLocal_Display(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final dataserver.Callback_dataserver callback) {
        new datalocal(context, sLocalDatabase).create(TABLE_NAME, TABLE_COLUMN);
        callback.onSuccess(true);
    }

    /**
     * The table is dropped and refilled only after a successful fetch. A failed request keeps the
     * old rows, but a successful one removes every row that is not in the response.
     */
    public void syncLocal(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final dataserver.Callback_dataserver callback) {
        getData(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                Log.e("ITEMS ", ""+items);
                datalocal dl = new datalocal(context, sLocalDatabase);
                dl.recreate(TABLE_NAME, TABLE_COLUMN);
                dl.bulkinsert(TABLE_NAME, items, TABLE_COLUMN);
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                Log.e("syncLocal", "onSuccess: "+sURL, null);
                callback.onError();
            }
        });
    }

    /**
     * Posts to sURL as given, with no session path. A status of "1" or "BERHASIL" counts as
     * success. A missing or null "Items" is reported as onError("Tidak ada data") rather than as
     * an empty success.
     */
    public void ambilData(final String sURL, final Map<String, String> params, final VolleyCallback callback) {

        StringRequest postRequest = new StringRequest(Request.Method.POST, sURL
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("1") || json.getString("status").equals("BERHASIL")) {

                        if (!json.isNull("Items")) {
                            callback.onSuccess(json.getJSONArray("Items"));
                        } else {

                            callback.onError("Tidak ada data");
                        }
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    Log.e("XXER", "ambil data 1220 : "+e.toString());
                    Log.e("XXER", "ambil data 1220 - 2 : "+response);
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR XDY09", "getDATA onResponse: "+error.toString());
                callback.onError(error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // The timeout is raised to 10000 ms, while the retry count and backoff keep Volley's
        // defaults.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    /**
     * Clears the rows where Where_kolom equals Where_Cari, then inserts the fetched items. It does
     * not call create, so the table must already exist.
     */
    public void BountifulOffline(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final String Where_kolom,
                                 final String Where_Cari,final dataserver.Callback_dataserver callback) {

            BountifulAPI(Request.Method.POST, sURL, params, new VolleyCallback() {

            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                datalocal dl = new datalocal(context, sLocalDatabase);
                dl.clear(TABLE_NAME, Where_kolom, Where_Cari);
                dl.bulkinsert(TABLE_NAME, items, TABLE_COLUMN);
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                Log.e("BouAPI", "Error on dataserver: "+sURL, null);
                Log.e("BouAPI", "Error on dataserver: "+String.valueOf(params), null);
                Log.e("BouAPI", "Error on dataserver: "+err, null);
                callback.onError();
            }
        });
    }

    /**
     * onError carries no message. The methods that use this interface log or drop the error text
     * before calling it.
     */
    public interface Callback_dataserver {
        void onSuccess(Boolean result);

        void onError();
    }

    public interface Callback_Alamat{
        void onSuccess(String items) ;
        void onError(String err);

    }


    /**
     * Here onSuccess(false) means the server answered with a status other than "1", which is a
     * different case from onError.
     */
    public interface Callback_dataserverAPIGO {
        void onSuccess(Boolean result);

        void onError(String err);
    }


    /* CUSTOM BOUNTIFUL API */
    public void BountifulAPI(int methods, final String sURL, final Map<String, String> params, final VolleyCallback callback) {

        // The HTTP method is chosen by the caller. Unlike ambilData, success is read from a
        // capital "Status" key, and "Items" must be present.
        StringRequest postRequest = new StringRequest(methods, sURL
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("Status").equals("1")) {
                        callback.onSuccess(json.getJSONArray("Items"));
                    } else {
                        callback.onError(response);
                    }
                } catch (JSONException e) {
                    Log.e("BOU-XXER", "ambil data 86910 : "+e.toString());
                    Log.e("BOU-XXER", "ambil data 86910 - 2 : "+response);
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR BOUXDY09", "getDATA onResponse: "+error.toString());
                callback.onError(error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(HomeActivity.appContext).addToRequestQueue(postRequest);

    }

    public void syncNEWLocal(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final dataserver.Callback_dataserver callback) {

            ambilData(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                // An empty Items array gives onSuccess(false) and leaves the local table
                // untouched. Only a non-empty result drops and rebuilds it.
                if (items.length() == 0) {
                    callback.onSuccess(false);
                } else {
                    datalocal dl = new datalocal(context, sLocalDatabase);
                    dl.recreate(TABLE_NAME, TABLE_COLUMN);
                    dl.bulkinsert(TABLE_NAME, items, TABLE_COLUMN);
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(String err) {
                Log.e("syncNEWLocal", "Error on dataserver: "+sURL, null);
                Log.e("syncNEWLocal", "Error on dataserver: "+String.valueOf(params), null);
                Log.e("syncNEWLocal", "Error on dataserver: "+err, null);
                callback.onError();
            }

        });
    }


    /**
     * The returned items are ignored, so any accepted reply counts as success. A reply whose Items
     * is null still reaches onError through ambilData.
     */
    public void POSTServer(final Context context, final String sURL, final Map<String, String> params, final dataserver.Callback_dataserver callback) {

        ambilData(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                Log.e("syncNEWLocal", "Error on dataserver: "+sURL, null);
                Log.e("syncNEWLocal", "Error on dataserver: "+err, null);
                callback.onError();
            }
        });
    }
    /**
     * Same as POSTServer but without logging the error.
     */
    public void simpanNEWLocal(final Context context, final String sURL, final Map<String, String> params, final Callback_dataserver callback) {

        ambilData(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                callback.onError();
            }
        });
    }

    /**
     * A full table replacement like syncLocal, but fetched with the getData_2 URL, which carries
     * niplama and token.
     */
    public void syncLocal_2(final Context context, final String sURL, final Map<String, String> params, final String sLocalDatabase, final String TABLE_NAME, final String[] TABLE_COLUMN, final dataserver.Callback_dataserver callback) {
        getData_2(sURL, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray items) throws JSONException {
                datalocal dl = new datalocal(context, sLocalDatabase);
                dl.recreate(TABLE_NAME, TABLE_COLUMN);
                dl.bulkinsert(TABLE_NAME, items, TABLE_COLUMN);
                callback.onSuccess(true);
            }

            @Override
            public void onError(String err) {
                callback.onError();
            }
        });
    }

}
