/*
 * Lists the stock difference reports kept in the local table stockopname_selisih, refreshes them
 * from the web service on pull-down, and filters them by outlet name or product code from a search
 * view. onCreate checks the session, creates the local table from TABLE_COLUMN and loads every row
 * newest first. The swipe handler calls syncFromServer, which reloads the list when the sync
 * succeeds, and both search callbacks build a LIKE query. Every load goes through
 * loadLaporSelisihHists, which replaces the shared cursor and the list adapter.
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class LaporSelisihHistActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    SearchView searchView;
    private Session session;
    private SwipeRefreshLayout swipeContainer;
    public final static String DATA_SAVED_BROADCAST = "history absen";
    /**
     * Cursor for the history list
     */
    private Cursor cursor;

    /**
     * The stock opname table for local DB
     */
    public final String sLocalTable = "stockopname_selisih";

    /**
     * The stock opname selisih Url for Web Service processes
     */
    public static String sURL = "https://server.example/api/stockopname_selisih";

    /**
     * The stock opname selisih Table Column
     */
    public final String[] TABLE_COLUMN = new String[]{
            "kodeoutlet",
            "namaoutlet",
            "kodeproduct",
            "namaproduct",
            "exdate2",
            "qty_system",
            "qty_actual",
            "status",
            "keterangan",
            "createAt"
    };

    /**
     * One SQL type per entry of TABLE_COLUMN, in the same order.
     */
    public final String[] TABLE_COLUMN_TYPE = new String[]{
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


    /**
     * Activity Methods
     */
    private void goTo(Context context, Class c) {
        // Only starts the target screen; the caller decides whether to finish this one.
        Intent intent = new Intent(context, c);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laporselisihhist);

        //set the new layout for Pull down to refresh
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_laporselisihhist);

        session = new Session(getApplicationContext());
        // This screen treats a missing "email" in the session as not signed in, then opens login
        // and finishes.
        if(session.get("email") == null){
            goTo(this, LoginActivity.class);
            finish();
            return;
        }

        //inform the user
        Toast.makeText(getApplicationContext(),"Pull down untuk merefresh data LaporSelisihHist",Toast.LENGTH_SHORT).show();

        // create database datalocal
        new datalocal(this, "marketing").create(sLocalTable,TABLE_COLUMN);

        // SimpleCursorAdapter needs a column named _id, so a readable label is built under that
        // name, such as "A1 / Qty Act : 3 / Qty Syst : 5 at " followed by the first 10 characters
        // of createAt. Rows are sorted by the createAt text in descending order.
        loadLaporSelisihHists("Select kodeproduct || ' / Qty Act : ' || qty_actual || ' / Qty Syst : ' || qty_system || ' at ' || substr(createAt,1,10) as _id, namaoutlet, status, createAt, keterangan From "+sLocalTable+" Order By createAt Desc");


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because the sync runs in the background; the list
                // changes only when its success callback reloads it.
                syncFromServer(LaporSelisihHistActivity.this);
                swipeContainer.setRefreshing(false);
                Toast.makeText(getApplicationContext(),"Start load to display.",Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * load laporSelisihHist data to adapter and listview UI
     * @param sql
     */
    private void loadLaporSelisihHists(String sql) {
        ListView laporSelisihHistList = (ListView)findViewById(R.id.listViewLaporSelisihHist);
        // The adapter is detached before the old cursor is closed, so the list never reads from a
        // closed cursor.
        laporSelisihHistList.setAdapter(null);

        //get from LocalData
        if (cursor != null) cursor.close();
        cursor = new datalocal(getApplicationContext(), "marketing").select_ori(sql);


        String[] columns = new String[]{
                "_id",
                "namaoutlet",
                "keterangan",
        };

        int[] to = new int[]{
                R.id._id,
                R.id.namaSPV,
                R.id.txt_keterangan,
        };

        // Only the _id label, namaoutlet and keterangan are shown; status and createAt are
        // selected but not bound to any view.
        SimpleCursorAdapter dataSource = new SimpleCursorAdapter(this, R.layout.activity_laporselisihhist_object, cursor, columns, to, 0);
        laporSelisihHistList.setAdapter(dataSource);

    }




    /**
     *
     * sync the history data from server and reload the list
     *
     * @param context
     */
    public void syncFromServer(Context context) {

        // Without a network connection the user only gets a toast and the local table is left as
        // it is.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),"Anda tidak terkoneksi dengan internet !",Toast.LENGTH_SHORT).show();
        }else{

            //get from server
            dataserver ds = new dataserver();
            HashMap<String, String> params = new HashMap<>();
            // Fills the local table from the server with no request parameters; on success the
            // full list is reloaded, and on error the current list stays unchanged.
            ds.syncLocal(context, sURL, params, "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean isSuccess) {
                    if (isSuccess) {
                        loadLaporSelisihHists("Select kodeproduct || ' / Qty Act :' || qty_actual || ' / Qty Syst : ' || qty_system || ' at ' || substr(createAt,1,10)  as _id, namaoutlet, status, createAt, keterangan From "+sLocalTable+" Order By createAt Desc");
                    }
                }

                @Override
                public void onError() {

                }
            });

        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Search settings come from this activity's searchable configuration, and the submit
        // button is enabled.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Search View Engine
     * @param newText
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Single quotes are doubled so the text stays inside the SQL literal; a row matches when
        // the text appears anywhere in namaoutlet or kodeproduct, and empty text matches every
        // row.
        String safeText = newText.replace("'", "''");
        String ScanLocalCari = "Select kodeproduct || ' / Qty Act :' || qty_actual || ' / Qty Syst : ' || qty_system || ' at ' || substr(createAt,1,10)  as _id, namaoutlet, status, createAt, keterangan From "+sLocalTable+" Where namaoutlet like '%"+safeText+"%'  or kodeproduct like '%"+safeText+"%'   Order By createAt Desc";
        loadLaporSelisihHists(ScanLocalCari);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String safeText = newText.replace("'", "''");
        // Each keystroke reruns the same filter as a submit and rebuilds the adapter, replacing
        // the cursor each time.
        String ScanLocalCari = "Select kodeproduct || ' / Qty Act :' || qty_actual || ' / Qty Syst : ' || qty_system || ' at ' || substr(createAt,1,10) as _id, namaoutlet, status, createAt, keterangan From "+sLocalTable+" Where namaoutlet like '%"+safeText+"%'  or kodeproduct like '%"+safeText+"%'   Order By createAt Desc";
        loadLaporSelisihHists(ScanLocalCari);
        return true;
    }
}
