/*
 * Lists outlets from the local "outlet" table, refreshes that table from the server on pull-down,
 * and filters it by outlet name from the search view. loadOutlets owns the single cursor field and
 * closes the old cursor before each new query. syncFromServer reloads the list only when the
 * outlet sync reports success. Tapping a row stores the outlet code and name in the session. It
 * then opens LaporSelisihActivity or StockOpnameActivity depending on the session "menu" value, or
 * ProductActivity when the local product table has no rows.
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

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class CutiActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    SearchView searchView;

    private SwipeRefreshLayout swipeContainer;
    private Cursor cursor;
    /**
     * Endpoint for the outlet download. It is static and not final, so other code can read or
     * reassign it.
     */
    public static String sURL        = "https://terminal.company.example/MenaraAPI/outlets";
    public final String sLocalTable  = "outlet";
    /**
     * These names are passed both to datalocal.create and to syncLocal, so the local table and the
     * sync share one column list. Index 0 (the outlet code) becomes the list's _id.
     */
    public final String[] TABLE_COLUMN      = {"kodeOUTLETS","namaOUTLETS","alamatOUTLETS","kodegrupOUTLETS","kodekotaOUTLETS","kodeleaderOUTLETS","leaderOUTLETS","kodesupervisorOUTLETS","supervisorOUTLETS","provinsiOUTLETS","kabupatenOUTLETS","gudangOUTLETS","ringOUTLETS"};
    /**
     * Holds one type per entry of TABLE_COLUMN, in the same order; both arrays have 13 entries.
     */
    public final String[] TABLE_COLUMN_TYPE = {"VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR","VARCHAR"};

    private Session session;

    /**
     * Starts cls on top of this activity without finishing it, so Back returns here.
     */
    private void goTo(Context context, Class cls){
        Intent i = new Intent(context, cls);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet);

        swipeContainer = findViewById(R.id.swipe_laporan_absen);

        //mengecek session
        session = new Session(getApplicationContext());
        // Opening the login screen does not end onCreate; the setup below runs either way.
        if (session.get("email")==null){ goTo(CutiActivity.this, LoginActivity.class);}

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Outlet", Toast.LENGTH_SHORT).show();
        //cek dan membuat table jika belum tersedia
        datalocal dataLocal = new datalocal(this, "marketing");
        // The table is created from the column list before the first query below reads from it.
        dataLocal.create(sLocalTable, TABLE_COLUMN);
        //mengisi grid dari table
        loadOutlets("Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS From outlet");

        //memanggil fungsi untuk sync data dari server saat swipe down
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                syncFromServer(CutiActivity.this); //sync dari server
                // The spinner stops as soon as syncFromServer returns. The list itself is reloaded
                // from the sync's success callback.
                swipeContainer.setRefreshing(false); //menghentikan animasi refresh
                Toast.makeText(getApplicationContext(), "Start load to display.", Toast.LENGTH_SHORT).show();
            }
        });

        //aksi ontap dari grid data di menu outlet.
        final ListView lv = (ListView) findViewById(R.id.listView_laporan_absen);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent_, View view, int position, long id) {
                // For a SimpleCursorAdapter the item is the cursor moved to that row. In every
                // outlet query here, column 0 is the code aliased as _id and column 1 is
                // namaOUTLETS.
                Cursor item = (Cursor) lv.getItemAtPosition(position);

                //menyimpan session pada variable yang dipilih user
                session = new Session(getApplicationContext());
                session.set("kodeOUTLETS", item.getString(0));
                session.set("namaOUTLETS", item.getString(1));

                //cek apakah master product sudah tersedia di tabel
                datalocal dataLocal = new datalocal(CutiActivity.this, "marketing");
                // Any row in the product table counts as master data being present. The result
                // replaces the same cursor field that loadOutlets and onDestroy close.
                cursor = dataLocal.select_ori("Select _id, kodePRODUCTS, namaPRODUCTS, hargaPRODUCTS From product ");
                if (cursor.moveToFirst()) {
                    // These two session values are reset on every entry to either of the following
                    // screens.
                    session.set("urutProduct","0");
                    session.set("_idEDIT","");
                    // session.get("menu") is dereferenced, so a menu value must already be in the
                    // session when a row is tapped.
                    if (session.get("menu").equals("nav_laporselisih")) {
                        goTo(CutiActivity.this, LaporSelisihActivity.class);
                    } else {
                        goTo(CutiActivity.this, StockOpnameActivity.class);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Mohon refresh master product", Toast.LENGTH_SHORT).show();
                    // With no product rows, the user is sent to ProductActivity instead of an
                    // input screen.
                    goTo(CutiActivity.this, ProductActivity.class);
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
    }

    //pembuatan header untuk searchview
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Ties the search item to this activity's searchable configuration and to this listener,
        // so typing and submitting both re-run the outlet query.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    //tampilan yang ditampilkan di grid data outlet
    private void loadOutlets(String query) {
        // Detaching the adapter before the old cursor is closed keeps the list from reading a
        // closed cursor. The new cursor stays open in the field until the next load or onDestroy.
        ListView listView_laporan_absen = (ListView) findViewById(R.id.listView_laporan_absen);
        listView_laporan_absen.setAdapter(null);

        //memanggil select
        datalocal dataLocal = new datalocal(getApplicationContext(), "marketing");
        if (cursor != null) cursor.close();
        cursor = dataLocal.select_ori(query);

        //mengisi outlet berdasarkan value yang terdapat di select
        String[] from = new String[] { "_id", "namaOUTLETS"};
        // from and to pair by position: _id goes to R.id._id and namaOUTLETS goes to R.id.namaSPV.
        int[] to = new int[] { R.id._id, R.id.namaSPV };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.activity_outlet_object, cursor, from, to, 0); //aktifitas outlet object mengatur urutan display masing masing list outlet
        listView_laporan_absen.setAdapter(adapter);
    }
    //prosedur yang mengurus mengenai sync dari server, termasuk children yaitu sync stockopname original data
    public void syncFromServer(final Context context){
        // Without a connection only a toast is shown and nothing is synced.
        if(!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }else{
            dataserver ds = new dataserver();
            // The same empty parameter map is sent with both requests.
            HashMap<String, String> params = new HashMap<String, String>();
            ds.syncLocal(context, sURL, params, "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean state) {
                    // The reload selects only the code and name, which is enough for the two bound
                    // views and for the tap handler's columns 0 and 1.
                    if (state) loadOutlets("Select kodeOUTLETS _id, namaOUTLETS From outlet");
                }
                @Override
                public void onError() {

                }
            });
            // The stock opname sync is started here without depending on the outlet sync's
            // callback. Its table columns come from Data_StockOpnameActivity, and its result is
            // not used.
            ds.syncLocal(context, Data_StockOpnameActivity.sURL, params, "marketing", "outlet_stockopname_data", Data_StockOpnameActivity.TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean state) {
                }
                @Override
                public void onError() {

                }
            });
        }
    }
    //prosedur saat user mensearch
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Single quotes are doubled so the text stays inside the SQL literal; for example, toko'ku
        // becomes toko''ku.
        loadOutlets("Select kodeOUTLETS _id, namaOUTLETS From outlet Where namaOUTLETS like '%" + String.valueOf(s).replace("'", "''") + "%'");
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Runs the same filter on every keystroke. When the box is cleared the pattern is '%%',
        // which matches every row with a non-null name.
        loadOutlets("Select kodeOUTLETS _id, namaOUTLETS From outlet Where namaOUTLETS like '%" + String.valueOf(s).replace("'", "''") + "%'");
        return true;
    }
}
