/*
 * Shows outlets from the local header table as a searchable list and opens the detail screen for
 * the outlet tapped. Each row shows the outlet's over-SSL count, and rows are ordered by jumlah.
 * onCreate sends a user with no session email to login, creates both local tables and fills the
 * list from stored data only. A pull-down runs syncFromServer, which downloads the header table,
 * reloads the list and then downloads the detail table. Every load goes through load_DataStock,
 * which owns the one cursor field and dismisses the progress dialog it is handed. The search
 * callbacks rebuild the same query with a LIKE filter on namaoutlet.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;
import java.util.Map;

public class Laporan_Stock_Activity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Kept as a field rather than a local because the SimpleCursorAdapter keeps reading rows from
     * it for as long as the list is on screen.
     */
    private Cursor cursor;

    /**
     * Header table columns. The same array is passed to create here, to syncLocal in
     * syncFromServer and to LoginActivity.recreateTable, so a change here changes the table in all
     * three places.
     */
    public final String[] TABLE_COLUMN = {
            "kodeoutlet",                                               // kodeoutlet
            "namaoutlet",                                               // namaoutlet
            "jumlah",                                                   // jumlah
            "keterangan"                                                // keterangan

    };
    public final String[] TABLE_COLUMN_TYPE = {
            "VARCHAR",     // kodeoutlet
            "VARCHAR",                                               // namaoutlet
            "VARCHAR",                                                   // jumlah
            "VARCHAR"                                                // keterangan
    };
    /**
     * Detail table columns, one row per outlet and product; the detail screen reads kodeproduct,
     * namaproduct, jmlssl and jmlstok filtered by kodeoutlet.
     */
    public final static String[] TABLE_COLUMN_detail = {
            "kodeoutlet",                                               // kodeoutlet
            "namaoutlet",                                               // namaoutlet
            "kodeproduct",     // kodeproduct
            "namaproduct",                                               // namaproduct
            "jmlssl",     // jmlssl
            "jmlstok",                                                   // jmlstok
            "keterangan", // keterangan
            "namaleader"                                                // namaleader
    };

    PopupWindow popUp;

    private Session session;
    /**
     * LoginActivity.recreateTable names these two tables by literal strings, so renaming one here
     * must be repeated there.
     */
    public final static String sLocalTable = "laporan_stock_control_header";
    public final static String sLocalTable_detail = "laporan_stock_control_detail";
    /**
     * syncLocal writes the response of this endpoint into sLocalTable, and the response of
     * sURL_detail into sLocalTable_detail.
     */
    public static String sURL = "https://api.example/MenaraAPI/laporan_stock_control_header";
    public static String sURL_detail = "https://api.example/MenaraAPI/laporan_stock_control_detail";

    private SwipeRefreshLayout swipeContainer;
    SearchView searchView;

    private void goTo (Context context, Class cls){
        Intent intent = new Intent(context,cls);
        startActivity(intent);
    }

    /**
     * Called at startup and again after every non-empty load, so each search that matches rows
     * shows these two toasts again.
     */
    public void tampilkan_fungsi() {
        Toast toast = Toast.makeText(getApplicationContext(), "Fungsi Menu ini : Untuk melihat outlet yang stocknya melebihi SSL ", Toast.LENGTH_LONG);
        toast.show();
        Toast toast2 = Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT);
        toast2.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laporan_stock);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_laporan_stock);

        //////User Session Class Object
        session = new Session(getApplicationContext());
        // goTo does not finish this activity, so it is finished here and onCreate goes no further.
        if(session.get("email") == null){
            goTo(Laporan_Stock_Activity.this,LoginActivity.class);
            finish();
            return;
        }

        tampilkan_fungsi();

        // Creates the header and detail tables in the "marketing" store before the first select
        // reads the header table.
        datalocal data = new datalocal (this,"marketing");
        data.create(sLocalTable, TABLE_COLUMN );
        data.create(sLocalTable_detail, TABLE_COLUMN_detail );


        // _id is needed by SimpleCursorAdapter; namaoutlet becomes a label, so kodeoutlet "A1",
        // namaoutlet "Toko X" and jumlah "3" give _id "A1" and "Toko X - Jml Over SSL : 3", plus a
        // fixed hint in keterangan.
        String query =
                "Select kodeoutlet as _id, namaoutlet || ' - Jml Over SSL : ' || jumlah as namaoutlet, ' Click untuk melihat detail stock melebihi SSL' as keterangan" +
                " From " + sLocalTable + " " +
                        "order by jumlah "
                ;
        // The first load only reads what is already stored on the device; fresh server data comes
        // from the pull-down refresh.
        load_DataStock(query,   ProgressDialog.show(Laporan_Stock_Activity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));

        /**
         *
         *swipe to refresh function
         */

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The modal ProgressDialog shows progress instead of the swipe spinner, which is
                // stopped right after the call; syncFromServer or its callbacks dismiss the
                // dialog.
                final ProgressDialog loading = ProgressDialog.show(Laporan_Stock_Activity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(Laporan_Stock_Activity.this, loading);
                swipeContainer.setRefreshing(false);
            }
        });
        final ListView lv = (ListView) findViewById(R.id.listView_laporan_stock); //Ganti sesuai dengan id list di layout android


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {



                // For a cursor-backed list the item is the shared cursor moved to row i, so
                // columns are read by position: 0 is _id (kodeoutlet) and 1 is the composed
                // namaoutlet label.
                Cursor cursor = (Cursor) lv.getItemAtPosition(i);
                session = new Session(getApplicationContext());

                // Laporan_Stock_DetailActivity reads these two keys for its filter and toolbar
                // title; the namaoutlet stored here is the composed label that includes the
                // over-SSL count.
                session.set("kodeoutlet", cursor.getString(0));///kodeoutlet
                session.set("namaoutlet", cursor.getString(1));///namaoutlet
                // The queries in this class return three columns, so the detail screen opens. That
                // screen lists the detail rows of the outlet in "kodeoutlet".
                if (cursor.getColumnCount() <= 2) {
                    Toast toast2 = Toast.makeText(getApplicationContext(), "Mohon tunggu sebentar, sedang persiapan data STOCK OPNAME !.", Toast.LENGTH_SHORT);
                    toast2.show();

                    goTo(Laporan_Stock_Activity.this, Laporan_Stock_Activity.class);
                } else {
                    goTo(Laporan_Stock_Activity.this, Laporan_Stock_DetailActivity.class);
                }
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor stays open while the adapter shows it: load_DataStock closes the one it
        // replaces, and the last one is closed here.
        if (cursor != null) cursor.close();
    }
    /**
     * Connects the search action view to this activity's searchable configuration and sends typing
     * and submits to onQueryTextChange and onQueryTextSubmit.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }


    /**
     * Replaces the list with the rows of sQueryList and binds _id, namaoutlet and keterangan to
     * the row layout. The dialog is dismissed on both branches, so each caller can pass a freshly
     * shown one. A null or empty result leaves the list empty and shows a no-data toast.
     */
    private void load_DataStock(String sQueryList, ProgressDialog loading){
        final ListView lv = (ListView)findViewById(R.id.listView_laporan_stock);
        // Detaching the adapter first keeps the list from holding the cursor that is closed just
        // below.
        lv.setAdapter(null);
        datalocal data_local = new datalocal(getApplicationContext(),"marketing");
        if (cursor != null) cursor.close();
        cursor = data_local.select_ori(sQueryList);

        if(cursor != null && cursor.getCount() > 0) {
            String[] from = new String[]{"_id", "namaoutlet", "keterangan"};
            int[] to = new int[]{
                    R.id._id,
                    R.id.textView_namaoutlet,
                    R.id.textView_keterangan
            };

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.activity_laporan_stock_object, cursor, from, to, 0);
            lv.setAdapter(adapter);

            loading.dismiss();

            tampilkan_fungsi();
        }
        else{
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no network it only dismisses the dialog and warns. Otherwise it syncs the header table
     * and, only when that reports true, reloads the list and then syncs the detail table. A false
     * result or an error at either step just dismisses the dialog. mapData is passed empty to both
     * calls.
     */
    public void syncFromServer(final Context konteks, final ProgressDialog loading){

        if (!NetworkUtils.isNetworkConnected(getApplicationContext())){
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }else {
            final Map<String, String> mapData = new HashMap<String, String>();   //nama kolom, value
            final dataserver dServer = new dataserver();

            // Same unfiltered query as in onCreate, so a refresh drops any active search filter
            // from the list.
            final String query =
                    "Select kodeoutlet as _id, namaoutlet || ' - Jml Over SSL : ' || jumlah as namaoutlet, ' Click untuk melihat detail stock melebihi SSL' as keterangan" +
                            " From " + sLocalTable + " " +
                            "order by jumlah"
                    ;



            dServer.syncLocal(konteks, sURL, mapData, "marketing", sLocalTable, TABLE_COLUMN,

                    new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean hasil) {

                            if (hasil) {
                                load_DataStock(query,loading);
                                loading.dismiss();

                                // Chained inside the header callback, so a failed header sync
                                // leaves the detail table unsynced as well.
                                dServer.syncLocal(konteks, sURL_detail, mapData, "marketing", sLocalTable_detail, TABLE_COLUMN_detail,

                                        new dataserver.Callback_dataserver() {
                                            @Override
                                            public void onSuccess(Boolean hasil) {
                                                loading.dismiss();

                                            }
                                            public void onError() {
                                                loading.dismiss();
                                            }
                                        });


                            } else {
                                loading.dismiss();
                            }


                        }

                        public void onError() {
                            loading.dismiss();
                        }
                    });
        }
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Keeps header rows whose namaoutlet contains the submitted text; O'Neil becomes the
        // pattern '%O''Neil%', so the quote stays literal text.
        final ProgressDialog loading = ProgressDialog.show(Laporan_Stock_Activity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // tanda kutip di-escape agar teks pencarian tidak merusak query
        String querys =
                "Select kodeoutlet as _id, namaoutlet || ' - Jml Over SSL : ' || jumlah as namaoutlet, ' Click untuk melihat detail stock melebihi SSL' as keterangan" +
                        " From " + sLocalTable + " " +
                        "Where namaoutlet like '%"+query.replace("'", "''") + "%' " +
                        "order by jumlah"
                ;
        load_DataStock(querys,loading);
        return true;
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs the filtered query on every keystroke, showing and dismissing a dialog each time;
        // an empty newText gives LIKE '%%', which matches every row whose namaoutlet is not null.
        final ProgressDialog loading = ProgressDialog.show(Laporan_Stock_Activity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // tanda kutip di-escape agar teks pencarian tidak merusak query
        String querys =
                "Select kodeoutlet as _id, namaoutlet || ' - Jml Over SSL : ' || jumlah as namaoutlet, ' Click untuk melihat detail stock melebihi SSL' as keterangan" +
                        " From " + sLocalTable + " " +
                        "Where namaoutlet like '%"+newText.replace("'", "''")+"%' " +
                        "order by jumlah"
                ;
        load_DataStock(querys,loading);
        return true;
    }

}
