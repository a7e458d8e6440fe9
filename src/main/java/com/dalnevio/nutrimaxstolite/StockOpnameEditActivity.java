/*
 * Lists the stock-count rows from the local outlet_stockopname_data table for the outlet code
 * stored in the session, with search, pull-to-refresh and row selection. onCreate builds the base
 * query into sSQL and calls loadSTO, which appends the sort order, swaps the cursor field and
 * binds twelve columns into the list. The search callbacks add a product filter to sSQL before
 * calling loadSTO. A refresh downloads today's stock through Data_StockOpnameActivity and, on
 * success, restarts this activity so onCreate rebuilds the list from the updated table.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StockOpnameEditActivity extends AppCompatActivity

        implements SearchView.OnQueryTextListener {

    SearchView searchView;

    /**
     * Starts the target activity in a new task that returns to home when it is left;
     * killCurrentView also finishes this activity.
     */
    private void goTo(Context c, Class activity , Boolean killCurrentView) {
        Intent i = new Intent(c, activity);
        i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK) ;
        startActivity(i);

        if (killCurrentView) finish();
    }

    private Session session;
    private SwipeRefreshLayout swipeContainer;

    private Cursor cursor;
    /**
     * Base query without ORDER BY, kept so each search can append its AND clause before loadSTO
     * adds the sort order.
     */
    private String sSQL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stockopnameedit);

        swipeContainer          = (SwipeRefreshLayout) findViewById(R.id.swipe_laporan_absen);
        session = new Session(getApplicationContext());

        String email = session.get("email");
        // No email in the session means no login. The return skips the list setup, which reads
        // session values.
        if (email == null) {
            goTo(this, LoginActivity.class, true);
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Outlet", Toast.LENGTH_SHORT).show();

        // Each quantity is prefixed with its label, so a qty_awal of 12 shows as "AWAL : 12". Rows
        // with an empty outlet name or product name are left out. The aliases must match the from
        // array in loadSTO.
        sSQL     =
                       "SELECT _id, ex_date,nama_outlet,kode_produk,nama_produk," +
                       "       'AWAL : ' || qty_awal As qty_awal," +
                       "       'JUAL : ' || qty_out As qty_jual," +
                       "       'JURNAL : ' || qty_real As qty_jurnal," +
                       "       'KIRIM : ' || qty_in As qty_kirim," +
                       "       'TAC OUT : ' || qty_transfer_min as qty_minus," +
                       "       'TAC IN : ' || qty_transfer_plus As qty_plus," +
                       "       'RETUR : ' || qty_retur As qty_retur, " +
                       "        'STOCK : ' || qty_akhir as qty_stock " +
                       " FROM outlet_stockopname_data " +
                       " WHERE kode_outlet = '" + session.get("kodeOUTLETS") + "'" +
                       "        AND nama_outlet <> '' AND nama_produk <> '' ";
        loadSTO(sSQL);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ambilStock(StockOpnameEditActivity.this);

                // Now we call setRefreshing(false) to signal refresh has finished
                swipeContainer.setRefreshing(false);
                Toast.makeText(getApplicationContext(), "Start load to display.", Toast.LENGTH_SHORT).show();
            }
        });

        final ListView lv                   = (ListView)findViewById(R.id.listView_StockOpname_Edit);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition returns the adapter's cursor moved to that row. Index 3
                // (kode_produk) follows the select order in sSQL, so reordering that list changes
                // what gets stored.
                cursor                  =  (Cursor)  lv.getItemAtPosition(i);
                session                 = new Session( getApplicationContext());
                session.set("kodePRODUCTS", cursor.getString(3));
            }
        });


    }

    /**
     * Sends the current date, as an eight-digit yyyyMMdd string, together with the session's
     * outlet code. On success the activity relaunches itself and finishes, so the list is rebuilt
     * from the newly synced table.
     */
    public void ambilStock( final Context c ){
        Data_StockOpnameActivity DSOA = new Data_StockOpnameActivity();

        final Date        today = new Date();
        final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        final String sCurrentDate = dateFormat.format(today);

        DSOA.syncStockOutlet(getApplicationContext(), sCurrentDate,
                session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
                    @Override
                    public void onSuccess(Boolean value) {

                        // Refresh current activity
                        Intent i = new Intent(StockOpnameEditActivity.this, StockOpnameEditActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK) ;
                        startActivity(i);

                        finish();
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( cursor != null ) cursor.close();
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
        searchView.setOnQueryTextListener(this);

        return true;
    }

    private void loadSTO(String p) {
        // ORDER BY is added here, after any WHERE condition from the caller, because SQL requires
        // it last. A search for ab yields "... AND ( nama_produk like '%ab%' OR kode_produk like
        // '%ab%' ) ORDER BY nama_produk, ex_date".
        String sSQL = p + " ORDER BY nama_produk, ex_date";
        ListView lv = findViewById(R.id.listView_StockOpname_Edit);
        lv.setAdapter(null);

        datalocal DB    = new datalocal(getApplicationContext(), "marketing");

        // The previous cursor is closed once the list has been detached from it. The new cursor
        // stays open for the adapter and is closed in onDestroy.
        if (cursor != null) cursor.close();
        cursor = DB.select_ori(sSQL);

        // Twelve columns map in order to twelve view ids. nama_outlet fills R.id._id, and the
        // labelled quantities fill the buttons; for example, qty_plus (TAC IN) fills btn_TACIN and
        // qty_jurnal fills btn_NONSPG. Reordering one array without the other puts values in the
        // wrong views.
        String[] from = new String[] { "nama_outlet", "kode_produk", "nama_produk", "ex_date",
                "qty_jual",     "qty_kirim",
                "qty_stock",    "qty_retur", "qty_plus", "qty_minus", "qty_jurnal", "qty_awal"};

        int[]    to   = new int[] { R.id._id    , R.id.txt_kodeproduk, R.id.txt_namaproduk, R.id.exdate2,
                R.id.btn_PENJUALAN  , R.id.btn_PENERIMAAN ,
                R.id.btn_totalStock, R.id.btn_RETUR  , R.id.btn_TACIN, R.id.btn_TACOUT,  R.id.btn_NONSPG, R.id.btn_Awal };

        SimpleCursorAdapter cursorAdapter =
                new SimpleCursorAdapter(this, R.layout.activity_stockopnameedit_object, cursor, from, to, 0);

        lv.setAdapter(cursorAdapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // after the user click the search button
        String sQuery = query.replace("'", "''");
        // The parentheses keep the OR inside the outlet condition of sSQL, so a match on name or
        // code only brings in rows of that outlet. Doubled quotes keep the search text inside the
        // literal.
        String sSQL = this.sSQL + " AND ( nama_produk like '%" + sQuery + "%'" +
                " OR kode_produk like '%" + sQuery + "%' ) ";

        loadSTO(sSQL);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // after the user changes the text from the search bar
        // if you don't want to show results when the user is typing, return false
        String sQuery = newText.replace("'", "''");
        // Same filter as on submit, re-run on every keystroke.
        String sSQL = this.sSQL + " AND ( nama_produk like '%" + sQuery + "%'" +
                " OR kode_produk like '%" + sQuery + "%' ) ";

        loadSTO(sSQL);

        return true;
    }

    public void myClickHandler(View myButtonView)
    {
    }
}
