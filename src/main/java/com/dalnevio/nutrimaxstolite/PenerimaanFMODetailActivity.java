/*
 * Lists the goods-receipt rows of one shipment from the local "penerimaan" table and lets the user
 * accept or reject a row whose status is still 0, shown as DIKIRIM. The rows are filtered by the
 * SPB number, delivery note and date held in Session. onCreate shows the cached rows at once, then
 * syncFromServer asks the server for fresh rows and calls loadProducts again when the callback
 * reports success. Tapping a row copies its product code, expiry and quantity into Session, and
 * simpanData's dialogs pass the user's decision to savePenerimaanDetail, which reads those keys.
 * Each load replaces the single cursor field, and each path hands a ProgressDialog to loadProducts
 * or to a callback that dismisses it.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own search listener: onCreateOptionsMenu registers it, so each change to the search
 * text reruns the filtered local query.
 */
public class PenerimaanFMODetailActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    /**
     * Database name given both to datalocal for reads and to syncNEWLocal along with the target
     * table.
     */
    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "fmodetail";
    /**
     * Table that every query here reads and that both server calls pass to syncNEWLocal as target,
     * together with PenerimaanFMOActivity.TABLE_COLUMN as the column list.
     */
    public static final String sLocalTableHeader = "penerimaan";
    public static final String TABLE_COLUMN[] = {
            "FMO_kodeBARANG",
            "FMO_namaProduk",
            "FMO_qtyBARANG",
            "exdateFMODETAIL",
            "kodeoutlet",
            "nospbFMODETAIL",
            "suratjalan",
            "_id",
            "statusterima",
            "noteterima",
            "qty_terpenuhi"
    };

    public static final String TABLE_COLUMN_TYPE[] = {
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
    };

    /**
     * Cursor behind the list. loadProducts closes the previous one before replacing it, and
     * onDestroy closes the last one.
     */
    private Cursor cursor;
    private SwipeRefreshLayout swipeContainer;
    private Session session;
    SearchView searchView;

    /**
     * Makes a value safe to place between single quotes in SQL by doubling each quote, so A'B
     * becomes A''B. String.valueOf turns null into the text "null", so a missing Session value
     * only matches a column that holds that text.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Starts the target with NEW_TASK and TASK_ON_HOME and finishes this activity, so Back from
     * the target goes to the home screen, not here.
     */
    private void goTo(Context context, Class _class) {
        Intent intent = new Intent(context, _class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5kolom);

        // Session Manager
        session = new Session(getApplicationContext());
        // Without an email in Session the user is sent to LoginActivity through goTo, which also
        // finishes this activity.
        if (session.get("email") == null) {
            goTo(PenerimaanFMODetailActivity.this, LoginActivity.class);
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();
        // Session Manager
        if (session.get("nik") == null) {
            // A missing nik opens LoginActivity through a plain Intent, so this activity is not
            // finished.
            Intent i = new Intent(PenerimaanFMODetailActivity.this, LoginActivity.class);
            startActivity(i);
        }

        // loadProducts dismisses this dialog at the end of the first, local-only load.
        final  ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // Shows the cached rows before any network call. _id is kodeproduk-exdate, so code A1 with
        // expiry E2 gives A1-E2, and qty gets a 'Qty : ' prefix. An empty nofaktur or suratjalan
        // is compared as 'Penerimaan STO', so Session values with that text select rows that lack
        // those numbers.
        loadProducts("Select kodeproduk  || '-' || exdate _id, namaproduk as namaprod, 'Qty : ' || qty qty, CASE WHEN statusterima == 0 then 'DIKIRIM' else statusterima end as statusterima, '' as noteterima From penerimaan Where Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End = '" + sqlText(session.get("FMO_NoSPB")) +  "' And Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End = '" + sqlText(session.get("FMO_NoSJ")) + "'  And tanggal = '" + sqlText(session.get("FMO_tanggal")) + "'  Order By namaproduk" , loading);
        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_5kolom);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final  ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(loading);
                // The swipe spinner is cleared as soon as the sync starts; the progress dialog
                // stays up until the callback dismisses it.
                swipeContainer.setRefreshing(false);

            }
        });
        // Syncs right after the local load, so each open refreshes the list from the server when
        // online.
        syncFromServer(ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));
        final ListView lv = (ListView) findViewById(R.id.lv_5Kolom);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the adapter's cursor moved to the tapped row. Its columns follow the
                // SELECT: 0 _id, 1 namaprod, 2 qty, 3 statusterima.
                Cursor cursor = (Cursor) lv.getItemAtPosition(position);
                session=new Session(getApplicationContext());
                String kodeBARANGitem = cursor.getString(0);
                // Splits _id back into code and expiry, so A1-E2 yields A1 and E2. Only pieces 0
                // and 1 are used, so the split recovers them only when neither part contains a
                // hyphen.
                String[] kodeBARANGitems = kodeBARANGitem.split("-");
                session.set("FMO_kodeBARANG", kodeBARANGitems[0]);
                session.set("FMO_Exdate", kodeBARANGitems[1]);
                // Stores the bare number, so 'Qty : 12' becomes 12, which savePenerimaanDetail
                // sends as qty.
                session.set("FMO_Qty", cursor.getString(2).replace("Qty : ", ""));

                // Only a status of 0, rendered as DIKIRIM, opens the confirm dialog; any other
                // status just shows a toast.
                if (!cursor.getString(3).equals("DIKIRIM")) {
                    Toast.makeText(getApplicationContext(), "Hanya produk berstatus DIKIRIM yang bisa diterima !", Toast.LENGTH_SHORT).show();
                }
                else {
                    simpanData();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last cursor loadProducts opened.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // From here on, each typed character calls onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Replaces the list with the rows of sqlcmd from the local database. It always dismisses the
     * given dialog, even when select_ori returns null and the list stays empty.
     */
    private void loadProducts(String sqlcmd, ProgressDialog loading) {
        ListView lv = (ListView) findViewById(R.id.lv_5Kolom);
        // Detaching the adapter first stops the list from reading the cursor that is closed on the
        // next line.
        lv.setAdapter(null);
        if (cursor != null) cursor.close();
        datalocal sqLiteDB = new datalocal(getApplicationContext(), sLocalDatabase);
        // Kept in the field so that the next load or onDestroy can close it.
        cursor = sqLiteDB.select_ori(sqlcmd);

        if (cursor != null) {
            // The SELECT must supply these five aliases, and each maps in order to one of the five
            // text views. SimpleCursorAdapter also needs the _id column as the row id.
            String[] from = new String[]{"_id", "namaprod", "qty", "statusterima", "noteterima"};
            int[] to = new int[]{R.id.tv_5Kolom_1, R.id.tv_5Kolom_2, R.id.tv_5Kolom_3, R.id.tv_5Kolom_4, R.id.tv_5Kolom_5};
            SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(PenerimaanFMODetailActivity.this, R.layout.activity_5kolomobject, cursor, from, to, 0);
            lv.setAdapter(cursorAdapter);
        }
        loading.dismiss();

    }

    /**
     * When offline, the dialog is dismissed at once and a toast is shown. When online, the dialog
     * is dismissed when the server answers or fails.
     */
    public void syncFromServer(final ProgressDialog loading) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }
        else {
            dataserver dataServer = new dataserver();
            HashMap<String, String> sALLParam = new HashMap<String, String>();
            // Requests the rows for this outlet, SPB number and delivery note. On success the
            // local query reruns with the same filters as onCreate.
            dataServer.syncNEWLocal(getApplicationContext(),
                    "https://data.example/FMODetail?kodeoutlet=" + session.get("kodeOUTLETS") + "&spb=" + session.get("FMO_NoSPB") + "&suratjalan=" + session.get("FMO_NoSJ") , sALLParam, sLocalDatabase, sLocalTableHeader, PenerimaanFMOActivity.TABLE_COLUMN, new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean is_sukses) {
                            // An empty answer (false) stores nothing; the dialog closes either way.
                            loading.dismiss();
                            if (is_sukses) {
                                loadProducts("Select kodeproduk  || '-' || exdate _id, namaproduk as namaprod, 'Qty : ' || qty qty, CASE WHEN statusterima == 0 then 'DIKIRIM' else statusterima end as statusterima, '' as noteterima From  penerimaan Where Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End = '" + sqlText(session.get("FMO_NoSPB")) +  "' And Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End = '" + sqlText(session.get("FMO_NoSJ")) + "'  And tanggal = '" + sqlText(session.get("FMO_tanggal")) + "'  Order By namaproduk" , loading);
                            }
                        }

                        @Override
                        public void onError() {
                            // On error the dialog closes, the list keeps its current rows and no
                            // message is shown.
                            loading.dismiss();

                        }
                    });
        }

    }

    /**
     * Sends the decision for the last tapped row. Code, expiry and qty come from the Session keys
     * that onItemClick set; SPB number, delivery note, niplama and nama also come from Session.
     * statusterima is DITERIMA or DITOLAK and ketterima is the note, both built in simpanData.
     */
    public void savePenerimaanDetail(final ProgressDialog loading, String ketterima, String statusterima) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }
        else {
            dataserver dataServer = new dataserver();
            HashMap<String, String> sALLParam = new HashMap<String, String>();

            // Values go into the query string as they are; only newlines in the note become %0A,
            // so a two-line reason arrives as one parameter.
            dataServer.syncNEWLocal(getApplicationContext(),
                    "https://data.example/SetFMODetailTerima?kodeoutlet=" + session.get("kodeOUTLETS") + "&kodebarang=" + session.get("FMO_kodeBARANG") + "&exdate=" + session.get("FMO_Exdate") + "&statusterima=" + statusterima + "&noteterima=" + ketterima.replace("\n", "%0A") + "&nip=" + session.get("niplama") + "&nama=" + session.get("nama") + "&qty=" + session.get("FMO_Qty") + "&spb=" + session.get("FMO_NoSPB") + "&suratjalan=" + session.get("FMO_NoSJ") ,
                    sALLParam, sLocalDatabase, sLocalTableHeader, PenerimaanFMOActivity.TABLE_COLUMN, new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean is_sukses) {
                            // An empty answer (false) stores nothing; the dialog closes either way.
                            loading.dismiss();
                            if (is_sukses) {
                                loadProducts("Select kodeproduk  || '-' || exdate _id, namaproduk as namaprod, 'Qty : ' || qty qty, CASE WHEN statusterima == 0 then 'DIKIRIM' else statusterima end as statusterima, '' as noteterima From  penerimaan Where Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End = '" + sqlText(session.get("FMO_NoSPB")) +  "' And Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End = '" + sqlText(session.get("FMO_NoSJ")) + "'  And tanggal = '" + sqlText(session.get("FMO_tanggal")) + "'  Order By namaproduk" , loading);
                            }
                        }

                        @Override
                        public void onError() {
                            loading.dismiss();

                        }
                    });
        }

    }

    /**
     * Asks the user to confirm receipt of the tapped row. TERIMA saves it as DITERIMA; TOLAK opens
     * a second dialog for a reason and saves it as DITOLAK. Both paths then start a fresh
     * syncFromServer.
     */
    public void simpanData() {
        final Date date = new Date();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is taken when the dialog is built, not when a button is pressed, and it
        // ends each note, e.g. "Diterima oleh <niplama> pada <time>".
        final String fDate = formatter.format(date);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( "Konfirmasi Penerimaan" );
        builder.setMessage("Anda yakin Qty dan Expired Date sudah sesuai ? \n Apabila Anda sudah klik TERIMA  maka tidak bisa dibatalkan ! ");
        builder.setPositiveButton("TERIMA", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Save Penerimaan", "Loading. Mohon sabar, . . .", true);
                // The save and the sync below each get their own dialog, and the sync starts
                // without waiting for the save's callback.
                savePenerimaanDetail(loading,"Diterima oleh " + session.get("niplama") + " pada " + fDate, "DITERIMA");
                dialog.dismiss();
                final  ProgressDialog load = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(load);
            }
        });

        builder.setNegativeButton("TOLAK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                final AlertDialog.Builder builderInner = new AlertDialog.Builder(PenerimaanFMODetailActivity.this);
                builderInner.setTitle("Kenapa Anda tidak TOLAK penerimaan item tersebut ?");
                final EditText input = new EditText(PenerimaanFMODetailActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builderInner.setView(input);

                builderInner.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Tolak Penerimaan", "Loading. Mohon sabar, . . .", true);
                        // The reason follows " \n Note : ", and savePenerimaanDetail sends that
                        // newline as %0A. An empty reason still saves as DITOLAK.
                        savePenerimaanDetail(loading,"Ditolak oleh " + session.get("niplama") + " pada " + fDate + " \n Note : " + input.getText(), "DITOLAK");
                        final  ProgressDialog loadi = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                        syncFromServer(loadi);
                    }
                });
                builderInner.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes only the reason dialog; nothing is sent.
                        dialog.cancel();
                    }
                });
                builderInner.show();
                // The confirm dialog is dismissed once the reason dialog is shown, so only the
                // reason dialog remains.
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        final  ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text cannot break the SQL literal
        loadProducts("Select kodeproduk  || '-' || exdate _id, namaproduk as namaprod, 'Qty : ' || qty qty, CASE WHEN statusterima == 0 then 'DIKIRIM' else statusterima end as statusterima, '' as noteterima From  penerimaan Where namaproduk like '%" + query.replace("'", "''") + "%'  and Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End = '" + sqlText(session.get("FMO_NoSPB")) +  "' And Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End = '" + sqlText(session.get("FMO_NoSJ")) + "'  And tanggal = '" + sqlText(session.get("FMO_tanggal")) + "'  Order By namaproduk" , loading);
        // Returning true tells SearchView the query is handled, so it does not launch its default
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final  ProgressDialog loading = ProgressDialog.show(PenerimaanFMODetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text cannot break the SQL literal
        loadProducts("Select kodeproduk  || '-' || exdate _id, namaproduk as namaprod, 'Qty : ' || qty qty, CASE WHEN statusterima == 0 then 'DIKIRIM' else statusterima end as statusterima, '' as noteterima From  penerimaan Where namaproduk like '%" + newText.replace("'", "''") + "%'  and Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End = '" + sqlText(session.get("FMO_NoSPB")) +  "' And Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End = '" + sqlText(session.get("FMO_NoSJ")) + "'  And tanggal = '" + sqlText(session.get("FMO_tanggal")) + "' Order By namaproduk" , loading);
        return true;
    }
}
