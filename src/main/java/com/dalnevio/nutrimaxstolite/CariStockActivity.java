/*
 * Shows stock rows per product and outlet from a local SQLite table in the "marketing" database,
 * highest stock first, and lets the user filter them by product name. onCreate checks the session,
 * sets up the table, shows the rows already stored, and then syncs the table from the server.
 * Swipe-to-refresh repeats that sync. Every list load goes through loadProducts, which closes the
 * previous cursor, binds the new one to the ListView and dismisses the ProgressDialog it is given.
 * The cursor field is the one shared piece of state; it is also closed in onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class CariStockActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    private SwipeRefreshLayout swipeContainer;
    private Session session;
    /**
     * Cursor currently bound to the list adapter; loadProducts closes it before replacing it, and
     * onDestroy closes it at the end.
     */
    private Cursor cursor;

    // ----- VARIABLE LOCAL DATABASE
    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "laporan_stock_control_detail";
    /**
     * Column list shared with Laporan_Stock_Activity; it is used both to set up the local table
     * and as the column list for syncLocal.
     */
    public final String[] TABLE_COLUMN = Laporan_Stock_Activity.TABLE_COLUMN_detail;
    // ----- CHANGE VARIABLE
    public static String sURL = "https://api.example/MenaraAPI/laporan_stock_control_detail";
    // ----- CHANGE VARIABLE


    private void goTo(Context cx, Class c) {
        Intent activity = new Intent( cx, c );
        // NEW_TASK together with TASK_ON_HOME makes Back from the started task return to the home
        // screen instead of to this screen.
        activity.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_TASK_ON_HOME );
        startActivity( activity );
    }

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caristock);
        // These toasts appear on open and again after every loadProducts call.
        tampilkan_fungsi();

        session = new Session(getApplicationContext());
        // Login is started and this screen closes, so nothing below is set up.
        if (session.get("email") == null) {
            goTo (CariStockActivity.this, LoginActivity.class);
            finish();
            return;
        }

        // Check Field
        if (session.get("nik") == null) {
            // Unlike the email check above, this starts login but lets the setup below continue.
            Intent intent = new Intent(CariStockActivity.this, LoginActivity.class);
            startActivity(intent);
        }
        datalocal localdatabase = new datalocal(CariStockActivity.this, sLocalDatabase);
        // The table is set up before the first query below reads from it.
        localdatabase.create(sLocalTable, TABLE_COLUMN);
        ProgressDialog loading = ProgressDialog.show(CariStockActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // A column aliased _id is needed because SimpleCursorAdapter requires one, so it is built
        // as "kodeproduct / namaproduct". ORDER BY jmlstok uses the integer CAST alias. Example:
        // stocks '9' and '12' sort as 12, 9, while a text sort would put '9' first.
        String stringQuery = "Select 'LEADER : ' || namaleader as namaleader, "  +
                "kodeproduct || ' / ' || namaproduct as _id, "  +
                "kodeoutlet || ' / ' || namaoutlet as namaoutlet, "  +
                "kodeproduct, "  +
                "namaproduct, "  +
                "'SSL : ' || jmlssl || ' ~ STOCK : ' || jmlstok as jmlstok_ok,  " +
                "CAST(jmlstok as integer) AS jmlstok From " + sLocalTable + " " +
                "Order By jmlstok desc ";
        // Stored rows are shown right away, before any network call.
        loadProducts(stringQuery, loading);

        // Get newest Data from Server
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_caristock);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ProgressDialog loading = ProgressDialog.show(CariStockActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(loading);
                // This runs right after the sync starts, not when it ends; the dialog passed in
                // covers the wait.
                swipeContainer.setRefreshing(false);

            }
        });
        // Get new Data from servers
        syncFromServer(ProgressDialog.show(CariStockActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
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
     * Runs qry against the local database and binds the result to the list. It dismisses loading
     * whether or not a cursor came back.
     */
    private void  loadProducts(String qry, ProgressDialog loading){
        ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);

        // ----- Clear LocalData List
        lv.setAdapter(null);

        // ----- RETRIEVE LOCAL DATA
        datalocal localdatabase = new datalocal(getApplicationContext(),sLocalDatabase);
        // The adapter was cleared above, so the old cursor is no longer in use and can be closed
        // before it is replaced.
        if (cursor != null) cursor.close();
        cursor = localdatabase.select_ori(qry);

        // ----- DONT FORGET TO CHANGE THE FIELD NAME
        if (cursor != null) {
            Log.e("LOAD", "loadProducts: " + cursor, null);
            // Paired by index with toViewIDs; for example, "_id" fills R.id._idAbsen and
            // "namaleader" fills R.id.caristock_leader.
            String[] fromFieldNames = new String[] {"_id", "namaoutlet", "jmlstok_ok", "namaleader"};
            // ----- DONT FORGET TO CHANGE THE FIELD NAME
            int[] toViewIDs = new int[]{R.id._idAbsen, R.id.txt_namaproduk, R.id.stock_caristock, R.id.caristock_leader};
            SimpleCursorAdapter myCursorAdapter;
            // Flags 0: the adapter does not register a content observer to requery on its own.
            myCursorAdapter = new SimpleCursorAdapter(this, R.layout.activity_caristockobject, cursor, fromFieldNames, toViewIDs, 0);
            lv.setAdapter(myCursorAdapter);
        }
        // ----- CLOSE PROGRESS DIALOG
        loading.dismiss();

        tampilkan_fungsi();

    }

    public void tampilkan_fungsi (){
        Toast.makeText(getApplicationContext(), "Fungsi Menu ini : untuk mencari stok terbanyak produk ada di outlet mana. Bisa Anda gunakan jika mau minta produk antar outlet " , Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product" , Toast.LENGTH_SHORT).show();
    }

    /**
     * When offline, the dialog is dismissed at once and a toast is shown. Otherwise syncLocal
     * pulls sURL into sLocalTable. The list is reloaded only when onSuccess reports true, and
     * onError just dismisses the dialog.
     */
    public void syncFromServer (final ProgressDialog loading){
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())){
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            dataserver ds = new dataserver();
            // No request parameters are sent.
            HashMap<String, String> map = new HashMap<>();
            ds.syncLocal(getApplicationContext(), sURL, map, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        String stringQuery = "Select 'LEADER : ' || namaleader as namaleader, "  +
                                "kodeproduct || ' / ' || namaproduct as _id, "  +
                                "kodeoutlet || ' / ' || namaoutlet as namaoutlet, "  +
                                "kodeproduct, "  +
                                "namaproduct, "  +
                                "'SSL : ' || jmlssl || ' ~ STOCK : ' || jmlstok as jmlstok_ok,  " +
                                "CAST(jmlstok as integer) AS jmlstok From " + sLocalTable + " " +
                                "Order By jmlstok desc ";
                        loadProducts(stringQuery, loading);
                    }
                }

                @Override
                public void onError() {
                    loading.dismiss();
                }
            });
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ProgressDialog loading = ProgressDialog.show(CariStockActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape single quotes for the SQL string literal
        String keyword = String.valueOf(query).replace("'", "''");
        // Same query as in onCreate plus a LIKE filter on namaproduct. Example: "a'b" becomes like
        // '%a''b%'.
        String stringQuery = "Select 'LEADER : ' || namaleader as namaleader, "  +
                "kodeproduct || ' / ' || namaproduct as _id, "  +
                "kodeoutlet || ' / ' || namaoutlet as namaoutlet, "  +
                "kodeproduct, "  +
                "namaproduct, "  +
                "'SSL : ' || jmlssl || ' ~ STOCK : ' || jmlstok as jmlstok_ok,  " +
                "CAST(jmlstok as integer) AS jmlstok From " + sLocalTable + " " +
                "Where namaproduct like '%"+keyword+"%' Order By jmlstok desc ";
        loadProducts(stringQuery, loading);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Called on every keystroke, and each one opens a dialog and reruns the query. An empty
        // query gives like '%%', which matches every row whose namaproduct is not null.
        ProgressDialog loading = ProgressDialog.show(CariStockActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape single quotes for the SQL string literal
        String keyword = String.valueOf(query).replace("'", "''");
        String stringQuery = "Select 'LEADER : ' || namaleader as namaleader, "  +
                "kodeproduct || ' / ' || namaproduct as _id, "  +
                "kodeoutlet || ' / ' || namaoutlet as namaoutlet, "  +
                "kodeproduct, "  +
                "namaproduct, "  +
                "'SSL : ' || jmlssl || ' ~ STOCK : ' || jmlstok as jmlstok_ok,  " +
                "CAST(jmlstok as integer) AS jmlstok From " + sLocalTable + " " +
                "Where namaproduct like '%"+keyword+"%' Order By jmlstok desc ";
        loadProducts(stringQuery, loading);
        return true;
    }


}
