/*
 * Lists outlets from the local "marketing" database, refreshes them from the server on pull-down,
 * filters them by name as the user types, and on a tap stores the chosen outlet in the Session and
 * opens the screen named by the Session key "menu". onCreate creates the local tables, fills the
 * list through loadOutlets and wires the swipe and click listeners. syncFromServer rewrites the
 * outlet table and then calls loadOutlets again. The list's cursor lives in the cursor field,
 * which loadOutlets closes before each new query. Callers show the ProgressDialogs, and
 * loadOutlets or the sync callbacks dismiss them.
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
import android.view.MenuItem;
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
import com.dalnevio.nutrimaxstolite.moduleumum.validasi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as its own SearchView query listener in onCreateOptionsMenu, so each typed or
 * submitted text reloads the list from the local table.
 */
public class OutletActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Session session;
    /**
     * Holds the cursor behind the outlet list adapter. A tap also reassigns it to the
     * product-check cursor, and onDestroy closes whatever it holds last.
     */
    private Cursor cursor;
    private SwipeRefreshLayout swipeContainer;

    private void goTo(Context from, Class<?> to) {
        startActivity(new Intent(from, to));
    }

    // local database
    public static final String sLocalTable = "outlet";
    public static String sURL = "https://terminal.vendor.example/MenaraAPI/" + sLocalTable + "s";
    public final String[] TABLE_COLUMN_TYPE = { "VARCHAR", "VARCHAR", "VARCHAR",  "VARCHAR",  "VARCHAR", "VARCHAR" ,   "VARCHAR",    "VARCHAR" ,   "VARCHAR" ,  "VARCHAR" , "VARCHAR" ,   "VARCHAR" ,   "VARCHAR" ,   "VARCHAR" , "VARCHAR"};
    /**
     * Column names passed to datalocal.create for the outlet table. kodeOUTLETS is the value the
     * list queries alias to _id and the click handler stores in the Session.
     */
    public static final String[] TABLE_COLUMN = {"kodeOUTLETS","namaOUTLETS","alamatOUTLETS","kodegrupOUTLETS","kodekotaOUTLETS","kodeleaderOUTLETS","leaderOUTLETS","kodesupervisorOUTLETS","supervisorOUTLETS","provinsiOUTLETS","kabupatenOUTLETS","gudangOUTLETS","ringOUTLETS","gps_latitudeOUTLETS","gps_longitudeOUTLETS"};

    public static String sLocalTable2 = "outlet_spg";
    public static String sURL2 = "https://terminal.vendor.example/MenaraAPI/" + sLocalTable2;
    public final static String[] TABLE_COLUMN_TYPE2 = { "VARCHAR",  "VARCHAR",  "VARCHAR" , "VARCHAR" ,  "VARCHAR" ,  "VARCHAR" , "VARCHAR",  "VARCHAR"};
    /**
     * Columns of the outlet_spg table, which syncFromServerSPG fills. Unlike the outlet table, it
     * starts with an _id column.
     */
    public static final String[] TABLE_COLUMN2 = {"_id","kodeoutletsSPG","kodespgSPG","kodeleaderSPG","kodespvSPG","namaspgSPG","namaspvSPG","namaleaderSPG","outletsSPG" };

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet);


        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_laporan_absen);
        session = new Session(getApplicationContext());
        // Without a stored email there is no logged-in user, so the screen hands off to
        // LoginActivity and returns before any table or list is set up.
        if (session.get("email") == null){
            goTo(OutletActivity.this, LoginActivity.class);
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Outlet", Toast.LENGTH_SHORT).show();

        // datalocal.create runs for the outlet, outlet_spg and product tables before any query
        // reads them. The product columns come from a ProductActivity instance's TABLE_COLUMN.
        datalocal getData = new datalocal(OutletActivity.this, "marketing");
        getData.create(sLocalTable, TABLE_COLUMN);
        getData.create(sLocalTable2, TABLE_COLUMN2);

        // Product local table creation
        ProductActivity productActivity = new ProductActivity();
        getData.create("product", productActivity.TABLE_COLUMN);

        final ProgressDialog loading = ProgressDialog.show(OutletActivity.this,"Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Show filtered data only
        String query = "Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS, kodesupervisorOUTLETS, kodeleaderOUTLETS ,             leaderOUTLETS From " + sLocalTable;
        // The first load shows the whole local outlet table with no leader filter. kodeOUTLETS is
        // aliased to _id because CursorAdapter needs a column named _id. loadOutlets dismisses the
        // dialog once the adapter is set.
        loadOutlets(query, loading);
        // sync new data

        swipeContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshing
                final ProgressDialog loading = ProgressDialog.show(OutletActivity.this,"Refresh Master Outlet", "Apabila nama Outlet sudah muncul, baiknya tidak perlu di PULL DOWN !.", true);
                // syncFromServer reports back through a callback, so the swipe spinner is stopped
                // right away and the ProgressDialog is the only progress shown until that callback
                // dismisses it.
                syncFromServer(OutletActivity.this, loading);
                // Regardless, cancel the refresh
                swipeContainer.setRefreshing(false);
            }
        });

        ListView lv = (ListView) findViewById(R.id.listView_laporan_absen);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                // Column positions follow the list queries: 0 is the outlet code (as _id), 1 the
                // name, 2 the code again, 3 the supervisor name, 4 the supervisor code, 5 the
                // leader code and 6 the leader name.
                Cursor cursor = (Cursor) lv.getItemAtPosition(position);

                session = new Session(getApplicationContext());
                session.set("kodeOUTLETS", cursor.getString(0));
                session.set("namaOUTLETS", cursor.getString(1));
                // The optional fields are written only when non-empty, so an empty value leaves
                // whatever the Session already held for that key.
                if(!validasi.isEmptyString(cursor.getString(3))){session.set("namaspvOUTLETS" , cursor.getString(3)); }
                if(!validasi.isEmptyString(cursor.getString(4))){session.set("kodespvOUTLETS" , cursor.getString(4)); }
                if(!validasi.isEmptyString(cursor.getString(5))){session.set("kodeleaderOUTLETS" , cursor.getString(5)); }
                if(!validasi.isEmptyString(cursor.getString(6))){session.set("leaderOUTLETS" , cursor.getString(6)); }

                // Cek product false, force user to download product first
                datalocal localData = new datalocal(OutletActivity.this, "marketing");
                // Show filtered data only
                OutletActivity.this.cursor = localData.select_ori("Select _id, kodePRODUCTS, namaPRODUCTS, hargaPRODUCTS From product ");

                // A first row means at least one product is stored locally. With no products, the
                // user is sent to ProductActivity instead of any menu screen.
                if(OutletActivity.this.cursor.moveToFirst()){
                    // Resets the product position and the edit id kept in the Session before the
                    // next screen reads them.
                    session.set("urutProduct", "0");
                    session.set("_idEDIT", "");
                    // Update outlet SPG data
                    syncFromServerSPG(OutletActivity.this, loading);
                    Log.e("SESSION MENU", session.get("menu").toString());

                // Logic to goTo Triggered Directly
                if(session.get("menu").equals("nav_laporselisih")){
                    session.set("sActionName" , "LAP SELISIH " );
                    goTo(OutletActivity.this, LaporSelisihActivity.class);

                } else if (session.get("menu").equals("nav_absen")) {
                    goTo(OutletActivity.this, AbsenActivity.class);

                } else if (session.get("menu").equals("nav_inputsales")) {

                    // Get Last Stock Opname untuk Grab Stocknya
                    final ProgressDialog loading = ProgressDialog.show(OutletActivity.this,"Ambil Stok Outlet", "Mohon bersabar, sedang pengambilan stok outlet.", true);
                    // For sales input, the outlet's stock is fetched first, with today's date as a
                    // yyyyMMdd period. The cursor used here is the tapped row's local variable,
                    // not the field, so column 0 is the outlet code. InputSalesFakturActivity
                    // opens only on success; an error keeps the user here with a toast.
                    Data_StockOpnameActivity stockOpnameActivity = new Data_StockOpnameActivity();
                    Date now = new Date();
                    String thisPeriod = new SimpleDateFormat("yyyyMMdd").format(now);

                    stockOpnameActivity.syncStockOutlet(getApplicationContext() , thisPeriod, cursor.getString(0), new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean result) {

                            loading.dismiss();
                            goTo(OutletActivity.this, InputSalesFakturActivity.class);

                        }

                        @Override
                        public void onError() {

                            loading.dismiss();
                            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (session.get("menu").equals("nav_laporan_ssl")) {

                    goTo(OutletActivity.this, Laporan_SSL_Activity.class);

                } else if (session.get("menu").equals("nav_confpenerimaan")) {

                    goTo(OutletActivity.this, ConfirmPenerimaanActivity.class);

                } else if (session.get("menu").equals("nav_pengeluaranTAC")) {

                    goTo(OutletActivity.this, InputPengeluaranTACActivity.class);

                } else if (session.get("menu").equals("nav_penerimaan")) {

                    goTo(OutletActivity.this, PenerimaanFMOActivity.class);

                } else if (session.get("menu").equals("nav_penerimaanTAC")) {

                    goTo(OutletActivity.this, InputPenerimaanTACActivity.class);

                } else if (session.get("menu").equals("nav_special_order")) {

                    goTo(OutletActivity.this, SpecialOrderActivity.class);

                } else if (session.get("menu").equals("nav_datastock")) {

                    // Sets the view mode to PRODUCT, the value OutletDetailActivity checks to
                    // limit stock rows to one product.
                    session.set("Outlet_ViewMode", "PRODUCT");
                    goTo(OutletActivity.this, StockOpnameEditActivity.class);

                } else { goTo(OutletActivity.this, HomeActivity.class); }

                } else {

                    goTo(OutletActivity.this, ProductActivity.class);

                }

            }
        });
    }

    /**
     * Kept in a field after the menu is inflated. Its text listener is this activity.
     */
    SearchView searchView;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchit = menu.findItem(R.id.search);
        searchView = (SearchView) searchit.getActionView();
        // Links the SearchView to the searchable configuration declared for this activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Replaces the list content with the rows of query, then dismisses loading. The query must
     * return an _id column. The adapter is removed before the old cursor is closed, so the list
     * never reads a closed cursor. Each row of activity_outlet_object shows _id in R.id._id and
     * namaOUTLETS in R.id.namaSPV.
     */
    private void loadOutlets(String query, final ProgressDialog loading) {

        ListView lv = (ListView) findViewById(R.id.listView_laporan_absen);
        lv.setAdapter(null);
        if (cursor != null) cursor.close();

        datalocal data = new datalocal(getApplicationContext(), "marketing");
        cursor = data.select_ori(query);

        // define the view fields
        String[] fromColumn = new String[] {"_id", "namaOUTLETS"};
        int[] toView = new int[] {R.id._id, R.id.namaSPV};

        // make an adapter for the ListView using the simple cursor adapter.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                R.layout.activity_outlet_object,
                cursor,
                fromColumn,
                toView,
                0);

        // finally, set the adapter to the default ListView
        lv.setAdapter(adapter);
        loading.dismiss();
    }

    // Sync New Data
    public void syncFromServer(Context context, final ProgressDialog loading){

        // Without a connection, nothing is requested: the dialog is dismissed and the list keeps
        // its current rows.
        if(!NetworkUtils.isNetworkConnected(getApplicationContext())){
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {

            // The server receives the user's nik and jab, taken from the Session values niplama
            // and kodejab. syncNEWLocal writes the response into the outlet table using
            // TABLE_COLUMN.
            Map<String, String> map = new HashMap<String, String>();
            map.put("nik", session.get("niplama"));
            map.put("jab", session.get("kodejab"));

            dataserver syncData = new dataserver();
            syncData.syncNEWLocal(context, "https://bountiful.vendor.example/getOutlets", map, "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        // After a successful sync, the list is limited to the leader stored in the
                        // Session. For example, kodeleaderOUTLETS "L01" adds Where
                        // kodeleaderOUTLETS = 'L01'. With no leader stored, all outlets are shown.
                        // A false result or an error only dismisses the dialog.
                        String query = !validasi.isEmptyString(session.get("kodeleaderOUTLETS")) ? "Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS, kodesupervisorOUTLETS, kodeleaderOUTLETS ,                leaderOUTLETS From " + sLocalTable + "  Where kodeleaderOUTLETS = '" + session.get("kodeleaderOUTLETS") + "' "
                                : "Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS, kodesupervisorOUTLETS, kodeleaderOUTLETS ,                leaderOUTLETS From " + sLocalTable + " ";
                        loadOutlets(query ,loading);
                    } else {
                        loading.dismiss();
                    }
                }

                @Override
                public void onError() {
                    loading.dismiss();
                }
            });}

    }

    // Sync SPG
    public void syncFromServerSPG(Context context, final ProgressDialog loading){

        if(!NetworkUtils.isNetworkConnected(getApplicationContext())){
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {

            Map<String, String> map = new HashMap<String, String>();
            map.put("nik", session.get("niplama"));
            map.put("jab", session.get("kodejab"));

            dataserver syncData = new dataserver();
            // Uses the same request parameters as syncFromServer, but the response fills
            // outlet_spg and the list is not reloaded. The dialog is dismissed on a true result or
            // on error.
            syncData.syncNEWLocal(context, "https://apigo.vendor.example/outlet_spg", map, "marketing", sLocalTable2, TABLE_COLUMN2, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        loading.dismiss();
                    }
                }

                @Override
                public void onError() {
                    loading.dismiss();
                }
            });}

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the cursor the field holds when the activity is destroyed.
        if(cursor != null){
            cursor.close();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        final ProgressDialog loading = ProgressDialog.show(OutletActivity.this,"Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text stays inside the SQL literal
        query = "Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS, kodesupervisorOUTLETS, kodeleaderOUTLETS, leaderOUTLETS From " + sLocalTable + " Where namaOUTLETS like '%" + query.replace("'", "''") + "%'";
        // For the text O'Neil, the pattern becomes '%O''Neil%', which SQLite reads back as O'Neil.
        // A blank search matches every outlet with a non-null name. Returning true marks the query
        // as handled here.
        loadOutlets(query, loading );
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        final ProgressDialog loading = ProgressDialog.show(OutletActivity.this,"Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text stays inside the SQL literal
        query = "Select kodeOUTLETS as _id, namaOUTLETS, kodeOUTLETS, supervisorOUTLETS, kodesupervisorOUTLETS, kodeleaderOUTLETS, leaderOUTLETS From " + sLocalTable + " Where namaOUTLETS like '%" + query.replace("'", "''") + "%'" ;
        // Runs on every text change, so each keystroke shows a dialog and re-queries the local
        // table. Nothing is fetched from the server.
        loadOutlets(query, loading);
        return true;
    }

}
