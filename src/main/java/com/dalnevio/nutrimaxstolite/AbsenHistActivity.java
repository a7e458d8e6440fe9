/*
 * Lists attendance history rows from the local absensto table for the date stored in Session
 * "tanggal", can narrow them by outlet name, and refreshes them from a server. onCreate prepares
 * the table, loads the list, and wires pull-to-refresh and a button that opens the manual
 * attendance screen. A successful sync restarts this activity, so its onCreate reloads from the
 * updated table. Every query's LIKE patterns are built through likeLiteral, and loadAbsenHists
 * holds the one open cursor, closing the previous one on each reload and the last one in
 * onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class AbsenHistActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    SearchView searchView;
    private Session session;
    private Cursor cursor;

    /**
     * Starts cls and finishes this activity, so a restart after sync or a move to the manual
     * screen replaces this screen instead of stacking on it.
     */
    private void goTo(Context context, Class cls){
        startActivity(new Intent(context, cls));
        finish();
    }

    /**
     * Wraps the value in % on both sides and quotes it with DatabaseUtils.sqlEscapeString, which
     * doubles single quotes. So ab'c becomes '%ab''c%'. A null value turns into the text "%null%"
     * through Java string joining. A % or _ inside the value still acts as a wildcard.
     */
    private static String likeLiteral(String value){
        return DatabaseUtils.sqlEscapeString("%" + value + "%");
    }

    //Data Server
    public static String sURL = "https://api-two.example/MenaraAPI/absensto";
    public final String sLocalTable = "absensto";
    /**
     * The columns given to both create and syncLocal; the queries read tanggal, status, jam,
     * namaoutlet and gps_address from them.
     */
    public final String[] TABLE_COLUMN = new String[]{
            "kodeoutlet",
            "namaoutlet",
            "gps_latitude",
            "gps_longitude",
            "gps_accuracy",
            "gps_address",
            "jam",
            "status",
            "tanggal",
            "absenById"
    };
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

    private SwipeRefreshLayout swipeContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absenhist);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_absenhist);

        session = new Session(getApplicationContext());
        if(session.get("email") == null){
            goTo(AbsenHistActivity.this, LoginActivity.class);
        }
        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data AbsenHist", Toast.LENGTH_SHORT).show();

        datalocal dataLocal = new datalocal(this, "marketing");
        // The table is created with the same column list the sync is given, before the first
        // select reads it.
        dataLocal.create("absensto",TABLE_COLUMN);

        // SimpleCursorAdapter needs an _id column, so one is built from the first ten characters
        // of tanggal (SQLite's substr from position 0 with length 11), then a space, status, a
        // colon and jam, giving something like "<date> IN:08:01". Only rows whose tanggal contains
        // the session date are listed, newest first.
        loadAbsenHists("Select substr(tanggal, 0, 11) || ' ' || status ||':' || jam as _id, namaoutlet, status, jam, gps_address " +
                "From absensto " +
                "Where tanggal like " + likeLiteral(session.get("tanggal")) + " " +
                "Order By tanggal Desc");

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On success the sync restarts the screen. The spinner is stopped and the toast is
                // shown right after the sync starts.
                syncFromServer(AbsenHistActivity.this);
                swipeContainer.setRefreshing(false);
                Toast.makeText(getApplicationContext(), "Start load to display.", Toast.LENGTH_SHORT).show();
            }
        });

        Button Btn_addAbsenManual = (Button) findViewById(R.id.btn_addAbsenManual);
        Btn_addAbsenManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goTo finishes this screen. The manual screen comes back by starting a new
                // AbsenHistActivity after a successful save.
                goTo(AbsenHistActivity.this, AbsenManualActivity.class);
            }
        });
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(cursor!=null){
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        searchView =  (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    //Func
    private void loadAbsenHists(String query){

        // Query SQLite return a Cursor
        String[] columns = {"_id","namaoutlet","gps_address"};
        // Columns and views are matched by position: _id, then namaoutlet to namaSPV, then
        // gps_address to alamatAbsen. status and jam are shown only as part of _id.
        int[] to = {R.id._id,R.id.namaSPV, R.id.alamatAbsen};
        ListView listView = (ListView) findViewById(R.id.listViewAbsenHist);
        // The adapter is cleared before the old cursor is closed, so the list never reads a closed
        // cursor.
        listView.setAdapter(null);
        if (cursor != null) cursor.close();
        datalocal dataLocal = new datalocal(getApplicationContext(), "marketing");
        cursor = dataLocal.select_ori(query);

        // Show as list
        listView.setAdapter(new SimpleCursorAdapter(this, R.layout.activity_absenhist_object, cursor, columns, to, 0));
    }

    //Sync from server...
    public void syncFromServer(Context context) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            dataserver sync = new dataserver();
            // The params map is empty, so no filter is sent. syncLocal is given the marketing
            // database, sLocalTable and TABLE_COLUMN.
            HashMap<String, String> pola = new HashMap<String, String>();
            sync.syncLocal(context, sURL, pola,"marketing",sLocalTable,TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    // Restarting the activity makes onCreate reload from the synced table with the
                    // session date. On false or on error, the list stays as it is.
                    if (success){
                        goTo(AbsenHistActivity.this, AbsenHistActivity.class);
                    }
                }
                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Keeps the session-date filter and adds a namaoutlet match, with both patterns built by
     * likeLiteral.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Escape quotes so the search text stays inside the SQL literal
        loadAbsenHists("Select substr(tanggal, 0, 11) || ' ' || status ||':' || jam as _id, namaoutlet, status, jam, gps_address " +
                "From absensto " +
                "Where tanggal like " + likeLiteral(session.get("tanggal")) + " AND namaoutlet like " + likeLiteral(s) +
                " Order By tanggal Desc");
        return true;
    }

    /**
     * This runs on every keystroke. Empty text gives '%%', so the outlet filter matches every
     * non-null namaoutlet and only the date filter remains.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        // Escape quotes so the search text stays inside the SQL literal
        loadAbsenHists("Select substr(tanggal, 0, 11) || ' ' || status ||':' || jam as _id, namaoutlet, status, jam, gps_address " +
                "From absensto " +
                "Where tanggal like " + likeLiteral(session.get("tanggal")) + " AND namaoutlet like " + likeLiteral(s) +
                " Order By tanggal Desc");
        return true;
    }
}
