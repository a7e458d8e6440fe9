/*
 * Shows special-order rows from a local SQLite table as a searchable list and refreshes that table
 * from a web endpoint. onCreate sends users without an email in the session to login, creates the
 * table, shows the cached rows and then starts a sync. A successful sync and every search both go
 * through loadProducts, which swaps the list's cursor and dismisses the progress dialog it is
 * given. The cursor field is shared by loadProducts and onDestroy, so the cursor behind the list
 * is the one closed when the activity is destroyed.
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

public class SpecialOrder_DetailActivity extends AppCompatActivity      implements SearchView.OnQueryTextListener{

    SearchView searchView;
    private Session session;

    /**
     * Starts the target activity with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_TASK_ON_HOME, so
     * backing out of it goes to the home screen; the caller decides whether to finish this
     * activity.
     */
    private void goTo(Context c, Class activity) {
        Intent i = new Intent(c, activity);
        i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK) ;
        startActivity(i);}

    private SwipeRefreshLayout swipeContainer;

    /**
     * Endpoint passed to dataserver.syncLocal together with an empty parameter map, so no request
     * values are sent with it.
     */
    public static String sURL = "https://terminal.company.example/MenaraAPI/special_order";
    private Cursor cursor;
    public static final String sLocalDatabase       = "marketing" ;
    public static final String sLocalTable          = "special_order" ;

    /**
     * Column names for the local table, used both to create it and as the column list that
     * syncLocal fills. "_id" is needed because SimpleCursorAdapter looks up a column of that name
     * in the cursor it binds.
     */
    public final String[] TABLE_COLUMN =
            {"_id",                 "tanggal",
                    "kodeoutlet",           "namaoutlet",
                    "kodeproduk",           "namaproduk",
                    "qty",                  "keterangan"  };

    /**
     * One type per entry of TABLE_COLUMN, in the same order and the same count of eight.
     */
    public final String[] TABLE_COLUMN_TYPE =
            {"VARCHAR",             "VARCHAR",
                    "VARCHAR",              "VARCHAR",
                    "VARCHAR",              "VARCHAR",
                    "VARCHAR",              "VARCHAR"     };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialorder_detail);

        session     = new Session(getApplicationContext());
        String sEmail       = session.get("email");
        // Without a stored email the user is not logged in. Login is started, this activity is
        // finished, and the return skips the table and list setup below.
        if(sEmail == null){
            this.goTo(this, LoginActivity.class);
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_product);

        final String nik         = session.get("nik");
        if( nik==null){
            Intent i = new Intent(SpecialOrder_DetailActivity.this,
                    LoginActivity.class);
            startActivity(i);
        }

        datalocal DB    = new datalocal(this, sLocalDatabase);
        // Creates the table before the first query, so the select below has a table to read even
        // before any sync has run.
        DB.create(sLocalTable, TABLE_COLUMN);

        final ProgressDialog dialog = ProgressDialog.show(SpecialOrder_DetailActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // The concatenation is aliased to kodeproduk and keterangan to namaproduk because
        // loadProducts binds those two names. A row with namaoutlet "A", kodeproduk "P1" and qty
        // "3" shows as "A / P1 : 3".
        String sSQL     = "Select _id, namaoutlet || ' / ' || kodeproduk || ' : ' || qty kodeproduk, keterangan namaproduk From " + sLocalTable;
        // Cached rows are shown at once and this call dismisses the dialog; the sync below reloads
        // the list again when it succeeds.
        loadProducts(sSQL, dialog);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final ProgressDialog dialog = ProgressDialog.show(SpecialOrder_DetailActivity.this, "Get new data",
                        "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

                syncFromServer ( SpecialOrder_DetailActivity.this, dialog);

                // The swipe spinner is stopped at once. The progress dialog shown above stays up
                // until a branch or callback in syncFromServer dismisses it.
                swipeContainer.setRefreshing(false);
            }
        });

        syncFromServer ( this, dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if( cursor != null  ) cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);


        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // Registers this activity, so typing in and submitting the search box call
        // onQueryTextChange and onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);

        return true;
    }

    private void loadProducts(String sSQL, final ProgressDialog dialog) {
        // Clearing the adapter first detaches the old cursor from the list before that cursor is
        // closed below.
        ListView lvProducts = findViewById(R.id.listView_SlipGaji);
        lvProducts.setAdapter(null);

        datalocal DB    = new datalocal(getApplicationContext(), sLocalDatabase);
        // Kept in the field so onDestroy can close the cursor currently shown; the one it
        // replaces, no longer shown, is closed here.
        if (cursor != null) cursor.close();
        cursor          = DB.select_ori( sSQL );
        // These names must match the aliases in sSQL. They map in order: kodeproduk goes to
        // R.id._idAbsen and namaproduk goes to R.id.txt_namaproduk.
        String[] from   = new String[] { "kodeproduk", "namaproduk" };
        int[] to        = new int[] { R.id._idAbsen    , R.id.txt_namaproduk };
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.activity_productobject, cursor, from, to, 0);
        lvProducts.setAdapter(cursorAdapter);

        // The dialog is dismissed here for every caller, so each caller shows one before calling.
        dialog.dismiss();
    }

    /**
     * When offline, it dismisses the dialog, shows a toast and leaves local data unchanged. When
     * online, syncLocal fills the local table. A true result reloads the list; a false one and
     * onError dismiss the dialog.
     */
    public  void syncFromServer (final Context context, final ProgressDialog loading){
        if ( !NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }
        else{
            dataserver DS   = new dataserver();

            HashMap<String, String> dataSend = new HashMap<String, String>();

            DS.syncLocal( context, sURL, dataSend, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean value) {
                    if ( value == true ) {
                        String sSQL = "Select _id, namaoutlet || ' / ' || kodeproduk || ' : ' || qty kodeproduk, keterangan namaproduk From " + sLocalTable;

                        loadProducts(sSQL, loading);
                    } else {
                        loading.dismiss();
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
        // after the user click the search button
        final ProgressDialog dialog = ProgressDialog.show(SpecialOrder_DetailActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // Single quotes are doubled so the text stays inside the SQL literal: a query of O'Neil
        // becomes like '%O''Neil%'.
        String sSQL = "Select _id, namaoutlet || ' / ' || kodeproduk || ' : ' || qty kodeproduk, keterangan namaproduk From " + sLocalTable
                + " Where namaproduk like '%" + query.replace("'", "''") + "%'";
        loadProducts(sSQL, dialog);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // after the user changes the text from the search bar
        // if you don't want to show results when the user is typing, return false
        final ProgressDialog dialog = ProgressDialog.show(SpecialOrder_DetailActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        String sSQL = "Select _id, namaoutlet || ' / ' || kodeproduk || ' : ' || qty kodeproduk, keterangan namaproduk From " + sLocalTable
                + " Where namaproduk like '%" + newText.replace("'", "''") + "%'";
        loadProducts(sSQL, dialog);

        return true;
    }

}
