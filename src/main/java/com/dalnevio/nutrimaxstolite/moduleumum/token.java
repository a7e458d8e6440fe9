/*
 * Handles sign-in and sign-out state for the app. getUser posts the credentials to a remote token
 * endpoint, parses the JSON reply, writes the user's identity and profile fields into Session, and
 * reports the outcome through prosesCallback. reset clears the credential keys in Session and
 * empties three local tables through datalocal. getPassword shows a modal prompt whose only
 * reported outcome is a cancel.
 */
package com.dalnevio.nutrimaxstolite.moduleumum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalnevio.nutrimaxstolite.Data_StockOpnameActivity;
import com.dalnevio.nutrimaxstolite.HomeActivity;
import com.dalnevio.nutrimaxstolite.OutletActivity;
import com.dalnevio.nutrimaxstolite.ProductActivity;
import com.dalnevio.nutrimaxstolite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class token {

    /**
     * Used for Session, toasts, string resources, the dialog and the Volley queue, so it must stay
     * valid while a request or dialog is pending.
     */
    private Context context;

    public token(Context context) {
        this.context = context;
    }

    /**
     * Sets email, token, nama, nik and kunci to null and empties the outlet, product and
     * outlet_stockopname_data tables; lastlogin, niplama, kodejab and the three branch keys stay
     * as they were.
     */
    public void reset(datalocal dl) {
        Session s = new Session(context);
        OutletActivity oa = new OutletActivity();
        ProductActivity pa = new ProductActivity();
        Data_StockOpnameActivity dso = new Data_StockOpnameActivity();
        HomeActivity ha = new HomeActivity();
        s.set("email", null);
        s.set("token", null);
        s.set("nama", null);
        s.set("nik", null);
        s.set("kunci", null);
        dl.reset("outlet");
        dl.reset("product");
        dl.reset("outlet_stockopname_data");
    }

    /**
     * getUser calls this with true only after the session is filled, and with false on a status
     * other than "1", a JSON error or a network error.
     */
    public interface prosesCallback {
        void onSuccess(Boolean hasil);
    }

    public void getUser(final String email, final String password, final prosesCallback callback) {
        final Session session = new Session(context);
        String url = "https://login-service.example/MenaraAPI/Token/";
        // the endpoint takes "<email>|<password>" as the last path segment, the password encoded
        // so its reserved characters stay inside that segment
        url += email;
        url += "|" + Uri.encode(password);

        // Volley POST; getParams also sends email and password as form fields, so the credentials
        // travel in both the path and the body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try {
                    JSONObject objResponse = new JSONObject(response);
                    // The status is compared as the string "1"; any other value counts as a
                    // rejected login.
                    if (objResponse.getString("status").equals("1")) {
                        JSONArray objbase = objResponse.getJSONArray("Items");
                        // Only the first element of Items is read; an empty array throws
                        // JSONException and ends in the catch below as a false result.
                        String id = objbase.getJSONObject(0).getString("_id");
                        // The profile field holds JSON as a string, so it is parsed a second time.
                        JSONObject profile = new JSONObject(objbase.getJSONObject(0).getString("profile"));
                        Log.e("PROFILE", profile+"");
                        // In this branch a toast is shown but the callback is not called, so the
                        // caller receives no result.
                        if (id.isEmpty()) {
                            Toast.makeText(context, "Email or Password not valid", Toast.LENGTH_SHORT).show();

                        } else {
                            Date d = new Date();
                            // The lastlogin pattern comes from the relogin string resource rather
                            // than a fixed format.
                            String DATE_FORMAT_NOW = context.getString(R.string.relogin);
                            SimpleDateFormat sdf_now = new SimpleDateFormat(DATE_FORMAT_NOW);
                            String lastlogin = sdf_now.format(d);
                            session.set("email", email);
                            // nik is given the email too, not a separate profile value.
                            session.set("nik", email);
                            // getString throws if niplama, name or kodejabatanJABATAN is missing;
                            // keys written before that point stay in Session while the catch
                            // reports false.
                            session.set("niplama", profile.getString("niplama"));
                            session.set("token", id);
                            session.set("kunci", password);
                            session.set("nama", profile.getString("name"));
                            session.set("lastlogin", lastlogin);
                            session.set("kodejab", profile.getString("kodejabatanJABATAN"));
                            String kodekota = "";
                            String kodecabang = "";
                            String namacabang = "";
                            // These three keys are optional and default to an empty string, so the
                            // branch keys are always written.
                            if (profile.has("kodekota") == true) kodekota = profile.getString("kodekota").toString();
                            if (profile.has("kodecabang") == true) kodecabang = profile.getString("kodecabang").toString();
                            if (profile.has("namacabang") == true) namacabang = profile.getString("namacabang").toString();

                            session.set("kodekota_karyawan", kodekota);
                            session.set("kodecabang_karyawan", kodecabang);
                            session.set("namacabang_karyawan", namacabang);

                            Toast.makeText(context, "Hello, " +profile.getString("name"), Toast.LENGTH_LONG).show();
                            // Called only after every session write, so the caller can read the
                            // new values at once.
                            callback.onSuccess(true);
                        }
                    } else {
                        Toast.makeText(context, "Email or Password not valid", Toast.LENGTH_SHORT).show();
                        callback.onSuccess(false);
                    }


                } catch (JSONException e) {
                    Log.e("KAMPRETO", "onResponse: " + e.toString());
                    e.printStackTrace();
                    callback.onSuccess(false);
                }
            }
        }, new Response.ErrorListener() {
            // Network failures and HTTP error codes both land here and report false.
            @Override public void onErrorResponse(VolleyError error) {
                Log.e("KAMPRETO", "onResponse: " + error.toString());
                callback.onSuccess(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        // The method returns at once; the result comes later through the callback.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
    
    /**
     * Shows a non-cancellable dialog built from activity_logintoken; OK only closes it, and only
     * Cancel calls the callback, with false.
     */
    public void getPassword(String title, final prosesCallback callback) {
        Date d = new Date();
        String DATE_FORMAT_NOW = "yyyy-MM-dd";
        SimpleDateFormat sdf_now = new SimpleDateFormat(DATE_FORMAT_NOW);
        String cdate = sdf_now.format(d);
        LayoutInflater li = LayoutInflater.from(context);
        View promptAlert = li.inflate(R.layout.activity_logintoken, null);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setView(promptAlert);
        final EditText text = (EditText) promptAlert.findViewById(R.id.edittext);
        alertbox.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The callback runs before the dialog is dismissed.
                callback.onSuccess(false);
                dialog.cancel();
            }
        });
        AlertDialog alert12 = alertbox.create();
        alert12.show();
    }
    
}
