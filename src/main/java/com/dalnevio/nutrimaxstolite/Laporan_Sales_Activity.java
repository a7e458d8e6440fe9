/*
 * On opening, the screen creates the local table, shows whatever rows it already holds, and then
 * asks the server for fresh ones. Each successful sync runs the query again and swaps in a new
 * adapter. The cursor field holds the latest query result and is closed with the screen. Without a
 * connection, only a toast appears and the stored rows stay on screen.
 */
package com.dalnevio.nutrimaxstolite;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

/**
 * Shows the SPG's sales against target and the incentive of the last three months, one row a
 * period, from the local table insentifspg_3bulan. The data is pulled from HomeActivity.sURL when
 * the screen opens and again on pull-down.
 */
public class Laporan_Sales_Activity extends AppCompatActivity {

    private SwipeRefreshLayout swipeContainer;
    private Cursor cursor;

    public static final String sLocalTable = "insentifspg_3bulan";
    /** Read by HomeActivity and LoginActivity to create and recreate the local table. */
    public final String[] TABLE_COLUMN = {"periode", "target", "penjualan", "insentif"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5kolom);

        // The table is created ahead of the first query in loadInsentif.
        new datalocal(this, "marketing").create(sLocalTable, TABLE_COLUMN);
        loadInsentif();

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_5kolom);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncFromServer();
                // The spinner stops right after the request is started, not when its callback
                // runs.
                swipeContainer.setRefreshing(false);
            }
        });
        syncFromServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is null when the query failed or never ran.
        if (cursor != null) cursor.close();
    }

    private void loadInsentif() {
        ListView lv = (ListView) findViewById(R.id.lv_5Kolom);
        // periode is aliased to _id because SimpleCursorAdapter needs an _id column. The labels
        // are joined in SQL, so a target of 500 shows as 'Target : 500'. Rows come newest period
        // first.
        cursor = new datalocal(getApplicationContext(), "marketing").select_ori("Select periode _id, 'Target : ' || target as target, " +
                "'Penjualan : ' || penjualan as penjualan, 'Insentif : ' || insentif as insentif From " + sLocalTable + " Order By periode desc");
        String[] from = new String[]{"_id", "target", "penjualan", "insentif"};
        // Paired by position with from: the period goes to the first TextView, then target, sales
        // and incentive.
        int[] to = new int[]{R.id.tv_5Kolom_1, R.id.tv_5Kolom_2, R.id.tv_5Kolom_3, R.id.tv_5Kolom_4};
        lv.setAdapter(new SimpleCursorAdapter(this, R.layout.activity_5kolomobject, cursor, from, to, 0));
    }

    public void syncFromServer() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            // The request carries no parameters; failures are ignored, leaving the rows already
            // shown.
            new dataserver().syncLocal(getApplicationContext(), HomeActivity.sURL, new HashMap<String, String>(), "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean result) {
                    loadInsentif();
                }

                @Override
                public void onError() {
                }
            });
        }
    }
}
