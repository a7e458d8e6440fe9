/*
 * Lists total revenue per day from the local outlet_stockopname_data table and opens the per-day
 * detail screen when a row is tapped. onCreate checks the login keys in Session, recreates the
 * local table, loads the list and then starts a server sync. syncFromServer hands the table to
 * dataserver.syncLocal and, on success, reloads the list through loadProducts. The search
 * callbacks rebuild the same query with a LIKE filter on periode. The cursor field is shared by
 * loadProducts, the item click and onDestroy, and every load path opens a ProgressDialog that
 * loadProducts or the sync callback dismisses.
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
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class SalesByDateActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "outlet_stockopname_data";

    /**
     * The endpoint and column list come from Data_StockOpnameActivity, so this screen syncs and
     * recreates the same table layout that activity uses.
     */
    public static String sURL = Data_StockOpnameActivity.sURL;
    public final String[] TABLE_COLUMN = Data_StockOpnameActivity.TABLE_COLUMN;

    /**
     * Cursor behind the list adapter. loadProducts closes the previous one before replacing it,
     * and onDestroy closes whichever one is current.
     */
    private Cursor cursor;

    private Session session;
    private SwipeRefreshLayout swipeContainer;

    SearchView searchView;

    /**
     * Starts c with the NEW_TASK and TASK_ON_HOME flags. Unlike the detail screen's goTo, it does
     * not finish this activity, so callers call finish themselves.
     */
    private void goTo(Context context, Class c){
        Intent intent = new Intent(context, c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_salesbydate);

        session = new Session(getApplicationContext());
        // Without an email in the session, the user is sent to login and onCreate returns before
        // any view or table work. A missing nik does the same below through a plain intent.
        if (session.get("email") == null) {
            goTo(this, LoginActivity.class);
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();

        if (session.get("nik") == null) {
            Intent intent = new Intent(SalesByDateActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // recreate local table
        datalocal table_local = new datalocal(this, sLocalDatabase);
        table_local.recreate(sLocalTable, TABLE_COLUMN);

        // Aliasing periode as _id satisfies SimpleCursorAdapter, which needs an _id column. Totals
        // are summed per periode, so two rows for 20190315 with 100 and 250 become one row
        // 20190315 / 350. Periodes before 20190101, and those that fail the printf('%d')
        // comparison, are dropped, and the newest day comes first.
        String query = "Select periode _id, SUM(totalpendapatan) as totalpendapatan From "+sLocalTable+" Where periode >= 20190101 AND printf('%d', periode) = periode Group By periode Order By periode desc ";
        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        loadProducts(query,pdialog);

        swipeContainer = findViewById(R.id.activity_salesbydate);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final ProgressDialog pdialog = ProgressDialog.show(SalesByDateActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(pdialog);
                // The swipe spinner is cleared at once, and the dialog shows progress instead
                // until syncFromServer or loadProducts dismisses it.
                swipeContainer.setRefreshing(false);
            }

        });
        final ListView lv = findViewById(R.id.listView_salesbydate);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Perform action on click
                cursor = (Cursor) lv.getItemAtPosition(position);
                session = new Session(getApplicationContext());
                // SalesByDateDetailActivity reads this value back through tanggalValue as its date
                // filter.
                session.set("tanggal", cursor.getString(0));
                Intent intent = new Intent(SalesByDateActivity.this, SalesByDateDetailActivity.class);
                startActivity(intent);

            }
        });

        // The sync follows the local load, so the list first shows what the local table holds and
        // is reloaded only if the sync succeeds.
        final ProgressDialog pdialog2 = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        syncFromServer(pdialog2);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search);
        // The SearchView reports to this activity's onQueryTextSubmit and onQueryTextChange.
        searchView = (SearchView) menuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);


        return true;
    }

    private void loadProducts(String query, ProgressDialog pdialog) {
        ListView dataLV = findViewById(R.id.listView_salesbydate);
        // Detaching the adapter before closing the old cursor keeps the list from reading a closed
        // cursor.
        dataLV.setAdapter(null);
        if (cursor != null) cursor.close();

        datalocal table_local = new datalocal(getApplicationContext(), sLocalDatabase);
        cursor = table_local.select_ori(query);
        if (cursor != null) {

            // moveToNext succeeds only if the result has a row, so an empty result leaves the list
            // with no adapter. That cursor stays in the field and is closed on the next load or in
            // onDestroy.
            if (cursor.moveToNext()) {

            /*the columns to show*/
                String[] columns = new String[]{"_id", "totalpendapatan"};

            /*the xml defined views which the data will be bound to*/
                int[] to = new int[]{
                        R.id._idAbsen,
                        R.id.txt_namaproduk,
                };

            /*create the adapter using the cursor pointing to the desired data
              as well as the layout information*/
                //define the listadapter
                SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
                        this, R.layout.activity_salesbydateobject,
                        cursor,
                        columns,
                        to,
                        0);
                // The _id value goes to R.id._idAbsen and the summed total to R.id.txt_namaproduk,
                // paired by position in columns and to.
                dataLV.setAdapter(dataAdapter);
            }

            }

        // The dialog is dismissed whether or not rows were found, so each caller passes in a
        // dialog that it expects this method to close.
        pdialog.dismiss();
    }

    public void syncFromServer(final ProgressDialog loading) {
        // When offline, the dialog is closed here and no sync is attempted.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {//checking connection
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            dataserver Server = new dataserver();
            HashMap<String, String> map = new HashMap<String, String>();
            // An empty parameter map is sent. On success the unfiltered daily query is reloaded,
            // so any active search text is not reapplied. On failure or error, only the dialog is
            // closed.
            Server.syncLocal(getApplicationContext(), sURL, map, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        String query = "Select periode _id, SUM(totalpendapatan) as totalpendapatan From "+sLocalTable+" Where periode >= 20190101 AND printf('%d', periode) = periode Group By periode Order By periode desc ";
                        loadProducts(query, loading);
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
    public boolean onQueryTextSubmit(String s) {

        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Doubling single quotes keeps the typed text inside the SQL string literal, so O'Neil
        // becomes O''Neil. The LIKE matches anywhere in periode, so typing 0315 keeps 20190315.
        String query = "Select periode _id, SUM(totalpendapatan) as totalpendapatan From "+sLocalTable+" Where periode >= 20190101 AND printf('%d', periode) = periode AND periode like '%"+s.replace("'", "''")+"%' Group By periode Order By periode desc ";
        loadProducts(query,pdialog);
        return true;

    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Runs on every keystroke, each time showing a dialog and querying the local table with
        // the same filter as a submit.
        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        String query ="Select periode _id, SUM(totalpendapatan) as totalpendapatan From "+sLocalTable+" Where periode >= 20190101 AND printf('%d', periode) = periode AND periode like '%"+s.replace("'", "''")+"%'  Group By periode Order By periode desc ";
        loadProducts(query,pdialog);
        return true;

    }
}
