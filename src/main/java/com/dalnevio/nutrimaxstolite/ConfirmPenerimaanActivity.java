/*
 * Lists the goods-receipt rows of the local "fmodetail" table for the outlet stored in the session
 * ("kodeOUTLETS"), and lets the user confirm what was received. Tapping a row asks whether the
 * quantity matches. "YA / SESUAI" posts status DITERIMA with the row's own quantity through
 * laporConfirm_simpan. "TIDAK / SELISIH" opens a form for the received quantity and a note, then
 * calls token.getUser and, on its success, posts status BERBEDA. After a successful post,
 * syncFromServer pulls the table again and loadProducts rebinds the list. The search box filters
 * by product name, still limited to the same outlet.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;
import com.dalnevio.nutrimaxstolite.moduleumum.token;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ConfirmPenerimaanActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SwipeRefreshLayout swipeContainer;
    private Session session;
    /**
     * Cursor bound to the list adapter; it is replaced on each loadProducts call and closed in
     * onDestroy.
     */
    private Cursor cursor;

    // ----- VARIABLE LOCAL DATABASE
    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "fmodetail";
    /**
     * Column names used both to set up the local table and as the column list for syncLocal. Here
     * "_id" holds the server row id that is later passed to updateData.
     */
    public final String[] TABLE_COLUMN = {
            "_id",
            "FMO_statuskirim", // Type VARCHAR, FOR STATUS_KIRIMNYA
            "kodeoutlet", // Type VARCHAR
            "namaoutlet", // Type VARCHAR
            "FMO_kodeBARANG",
            "FMO_namaProduk",
            "FMO_qtyBARANG",
            "nospbFMODETAIL",
            "exdateFMODETAIL",
            "createAt" // Type VARCHAR
    };
    public final String[] TABLE_COLUMN_TYPE = {
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR"
    };

    // ----- CHANGE VARIABLE
    public static String sURL = "https://api.example/MenaraAPI/fmodetail";
    // ----- CHANGE VARIABLE

    private void goTo(Context cx, Class c) {
        Intent activity = new Intent( cx, c );
        activity.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_TASK_ON_HOME );
        startActivity( activity );
    }

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmpenerimaan);
        session = new Session(getApplicationContext());
        // Starts login when no email is stored in the session; setup below still runs.
        if (session.get("email") == null) {
            goTo (ConfirmPenerimaanActivity.this, LoginActivity.class);
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product" , Toast.LENGTH_SHORT).show();

        // Check Field
        if (session.get("nik") == null) {
            Intent intent = new Intent(ConfirmPenerimaanActivity.this, LoginActivity.class);
            startActivity(intent);
        }
        datalocal localdatabase = new datalocal(ConfirmPenerimaanActivity.this, sLocalDatabase);
        localdatabase.create(sLocalTable, TABLE_COLUMN);
        ProgressDialog loading = ProgressDialog.show(ConfirmPenerimaanActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // The result column order matters because the click handler reads columns by index: 0 _id,
        // 1 FMO_statuskirim, 2 createAt, 3 the "No.SPB" label (aliased FMO_kodeBARANG), 4 "kode /
        // nama", 5 the ExDate/Qty label (QTY), 6 the raw quantity (QtyTerima). Only rows whose
        // kodeoutlet equals the session's kodeOUTLETS are selected.
        String stringQuery = "Select _id _id, FMO_statuskirim, createAt, "+
                " ' No.SPB : ' || nospbFMODETAIL as FMO_kodeBARANG, " +
                " FMO_kodeBARANG || ' / ' || FMO_namaProduk As FMO_namaProduk, " +
                "'ExDate : ' || exdateFMODETAIL  || ' ~ Qty : ' || FMO_qtyBARANG as QTY, " +
                "FMO_qtyBARANG as QtyTerima " +
                "From "+ sLocalTable +
                " Where kodeoutlet = '" + session.get("kodeOUTLETS") + "' ";
        // Stored rows are shown before the server sync finishes.
        loadProducts(stringQuery, loading);

        // Get newest Data from Server
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_product);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncFromServer();
                // Cleared as soon as the sync starts; this refresh path shows no progress dialog.
                swipeContainer.setRefreshing(false);

            }
        });

        setTitle("Terima di " + session.get("namaOUTLETS"));

        final ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long id) {
                // This row follows the column order of the query: 0 is the server id and 6 is the
                // shipped quantity.
                final Cursor cursorLV = (Cursor) lv.getItemAtPosition(position);

                session = new Session(getApplicationContext());

                // Stores column 1, the delivery status, in the session under the key
                // "FMO_kodeBARANG".
                session.set("FMO_kodeBARANG", cursorLV.getString(1));
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send Data Telah Diterima
                                ProgressDialog loading = ProgressDialog.show(ConfirmPenerimaanActivity.this, "Save Data", "Loading. Mohon sabar, memastikan data tersimpan di server dan update stock", true);
                                // Confirms as received: the server row id, status DITERIMA, the
                                // shipped quantity (column 6) as qty_terima, and an empty note.
                                laporConfirm_simpan(cursorLV.getString(0), "DITERIMA", cursorLV.getString(6) , "", loading);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Sets the session "menu" value, then opens the form where the
                                // user types the received quantity.
                                session.set("menu", "nav_stockopname");
                                laporConfirm(cursorLV.getString(0));
                                Log.e("KLIK BOS", "NEGATIVE: " + cursorLV.getString(0) , null);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmPenerimaanActivity.this);
                // Column 3 is the "No.SPB : …" label. Example: a quantity of "12.0" appears as
                // "12" in the message.
                builder.setMessage("Apakah Anda yakin menerima " + cursorLV.getString(3) + " Sejumlah "+ cursorLV.getString(6).replace(".0", "") +" BOX ?").setPositiveButton("YA / SESUAI", dialogClickListener)
                        .setNegativeButton("TIDAK / SELISIH", dialogClickListener).show();

            }
        });

        // Get new Data from servers
        syncFromServer();
    }

    /**
     * Posts the new status, received quantity and note for one row to sURL. On success it dismisses
     * loading and re-syncs the local table. On error it dismisses loading and shows a toast.
     */
    private void laporConfirm_simpan (String RowId_Server, final String statuskirim, String qty, String Keterangan,  final ProgressDialog loading){
        dataserver ds = new dataserver();
        Map<String,String> params = new HashMap<>();
        params.put("FMO_statuskirim", statuskirim);
        params.put("qty_terima", qty);
        params.put("keterangan", Keterangan);
        // RowId_Server is the local _id value, which came from the server. The three params are
        // the only fields sent.
        ds.updateData(getApplicationContext(), sURL, RowId_Server, params, new dataserver.VolleyCallback() {
            @Override
            public void onSuccess(JSONArray array) {
                loading.dismiss();
                // A fresh pull refreshes the list so it shows the new status.
                syncFromServer();
            }

            @Override
            public void onError(String msg) {
                loading.dismiss();
                Toast.makeText(getApplicationContext(), "Start load to display.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Collects the quantity actually received and a note for row _id. setCancelable(false) means
     * only OK or Cancel closes the dialog.
     */
    private void laporConfirm(final String _id){
        // get the popup input view
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.activity_popupinput_2kolom, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set the popup view to alertdialog builder
        alertDialogBuilder.setView(promptsView);
        // set dialog message
        TextView textKeterangan = (TextView) promptsView.findViewById(R.id.edittext_keterangan);
        textKeterangan.setText("Pastikan Qty Berikut sesuai dengan yang Anda Terima !");
        final EditText editText = (EditText) promptsView.findViewById(R.id.edittext);
        final EditText editText_penjelasan = (EditText) promptsView.findViewById(R.id.edittext_penjelasan);
        editText.setHint("Berapa jumlah yang diterima");
        // Number class input: the keyboard offers digits only.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Save DATA
                        final ProgressDialog loading = ProgressDialog.show(ConfirmPenerimaanActivity.this, "Save Data", "Loading. Mohon sabar, Aplikasi sedang mengupdate status kirim dan merefresh stok Anda ", true);
                        token tokenid = new token(getApplicationContext());
                        // Both fields are read when OK is pressed; an empty field is sent as an
                        // empty string.
                        final String QtyTerima = editText.getText().toString();
                        final String Keterangan = editText_penjelasan.getText().toString();
                        // The save runs only from the onSuccess callback of getUser, with the nik
                        // and the password from the session.
                        tokenid.getUser(session.get("nik"), session.get("kunci"), new token.prosesCallback() {
                            @Override
                            public void onSuccess(Boolean success ) {
                                // Marks the row as differing from the shipment and sends the typed
                                // quantity and note.
                                laporConfirm_simpan(_id, "BERBEDA", QtyTerima, Keterangan, loading);
                            }
                        });

                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

//        Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
        searchView.setSubmitButtonEnabled( true );
        searchView.setOnQueryTextListener( this );

        return true;
    }

    /**
     * Same binding as in the other list screens, but loading may be null here because
     * syncFromServer passes none.
     */
    private void  loadProducts(String qry, ProgressDialog loading){
        ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);

        // ----- Clear LocalData List
        lv.setAdapter(null);

        // ----- RETRIEVE LOCAL DATA
        datalocal localdatabase = new datalocal(getApplicationContext(),sLocalDatabase);
        cursor = localdatabase.select_ori(qry);

        // ----- DONT FORGET TO CHANGE THE FIELD NAME
        if (cursor != null) {
            // Paired by index with toViewIDs; for example, "QTY" fills R.id.ExDate_Penerimaan and
            // "FMO_statuskirim" fills R.id.StatusPenerimaanBarang.
            String[] fromFieldNames = new String[]{
                    "FMO_kodeBARANG",
                    "FMO_namaProduk",
                    "QTY",
                    "createAt",
                    "QtyTerima",
                    "FMO_statuskirim"
            };
            // ----- DONT FORGET TO CHANGE THE FIELD NAME
            int[] toViewIDs = new int[]{
                    R.id._idAbsen,
                    R.id.txt_namaproduk,
                    R.id.ExDate_Penerimaan,
                    R.id.Tgl_FmoDetail,
                    R.id.QtyTerima,
                    R.id.StatusPenerimaanBarang
            };
            final SimpleCursorAdapter myCursorAdapter;
            myCursorAdapter = new SimpleCursorAdapter(this, R.layout.activity_confirmpenerimaanobject, cursor, fromFieldNames, toViewIDs, 0);
            lv.setAdapter(myCursorAdapter);
        }
        // ----- CLOSE PROGRESS DIALOG
        if (loading != null) {
            loading.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }

    /**
     * Pulls sURL into the local table with no parameters and no dialog. When offline it only shows
     * a toast. The list is reloaded only when onSuccess reports true, and onError has an empty
     * body, so a failed sync leaves the list as it was.
     */
    public void syncFromServer (){

        if (!NetworkUtils.isNetworkConnected(getApplicationContext())){
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            // GET DATA FROM SERVER
            dataserver ds = new dataserver();
            HashMap<String,String> map = new HashMap<>();
            ds.syncLocal(getApplicationContext(), sURL, map, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    // Check is Success to SyncData
                    if (success) {
                        // ------ Load into ListView Helps
                        String stringQuery = "Select _id _id, FMO_statuskirim, createAt, "+
                                " ' No.SPB : ' || nospbFMODETAIL as FMO_kodeBARANG, " +
                                " FMO_kodeBARANG || ' / ' || FMO_namaProduk As FMO_namaProduk, " +
                                "'ExDate : ' || exdateFMODETAIL  || ' ~ Qty : ' || FMO_qtyBARANG as QTY, " +
                                "FMO_qtyBARANG as QtyTerima " +
                                "From "+ sLocalTable +
                                " Where kodeoutlet = '" + session.get("kodeOUTLETS") + "' ";
                        loadProducts(stringQuery, null);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ProgressDialog loading = ProgressDialog.show(ConfirmPenerimaanActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape single quotes for the SQL string literal
        String keyword = String.valueOf(query).replace("'", "''");
        // Adds a product-name LIKE filter to the outlet filter. Example: "a'b" becomes like
        // '%a''b%'.
        String stringQuery = "Select _id _id, FMO_statuskirim, createAt, "+
                " ' No.SPB : ' || nospbFMODETAIL as FMO_kodeBARANG, " +
                " FMO_kodeBARANG || ' / ' || FMO_namaProduk As FMO_namaProduk, " +
                "'ExDate : ' || exdateFMODETAIL  || ' ~ Qty : ' || FMO_qtyBARANG as QTY, " +
                "FMO_qtyBARANG as QtyTerima " +
                "From "+ sLocalTable +
                " Where FMO_namaProduk like '%"+keyword+"%'" +
                " AND kodeoutlet = '" + session.get("kodeOUTLETS") + "' ";
        loadProducts(stringQuery, loading);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Runs on every keystroke. An empty query gives like '%%', which lists every row of the
        // outlet whose FMO_namaProduk is not null.
        ProgressDialog loading = ProgressDialog.show(ConfirmPenerimaanActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape single quotes for the SQL string literal
        String keyword = String.valueOf(query).replace("'", "''");
        String stringQuery = "Select _id _id, FMO_statuskirim, createAt, "+
                " ' No.SPB : ' || nospbFMODETAIL as FMO_kodeBARANG, " +
                " FMO_kodeBARANG || ' / ' || FMO_namaProduk As FMO_namaProduk, " +
                "'ExDate : ' || exdateFMODETAIL  || ' ~ Qty : ' || FMO_qtyBARANG as QTY, " +
                "FMO_qtyBARANG as QtyTerima " +
                "From "+ sLocalTable +
                " Where FMO_namaProduk like '%"+keyword+"%'" +
                " AND kodeoutlet = '" + session.get("kodeOUTLETS") + "' ";
        loadProducts(stringQuery, loading);
        return true;
    }

}
