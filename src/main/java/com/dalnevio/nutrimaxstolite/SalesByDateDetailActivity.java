/*
 * Lists each product's summed sales quantity and value for the day stored under the session key
 * tanggal, and leads on to the stock detail or outlet screens. onCreate checks the login keys,
 * calls create on the local table and loads the list through loadProducts, which shares the cursor
 * field with the item click and onDestroy. Pull-to-refresh calls syncFromServer, which on success
 * restarts the activity through goTo so that onCreate rebuilds the list. The search callbacks
 * rebuild the day's query with a product-name LIKE filter. Every query takes its date from
 * tanggalValue, so only an all-digit value reaches the SQL.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SalesByDateDetailActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "outlet_stockopname_data";
    /**
     * Shares Data_StockOpnameActivity's endpoint and columns, as the daily list does.
     */
    public static String sURL = Data_StockOpnameActivity.sURL;
    public final String[] TABLE_COLUMN = Data_StockOpnameActivity.TABLE_COLUMN;
    SearchView searchView;
    private Cursor cursor;
    private Session session;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Unlike the daily list's goTo, this version finishes the current activity, so every
     * navigation through it replaces this screen, including the restart after a sync.
     */
    private void goTo(Context context, Class c){
        Intent intent = new Intent(context, c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();
    }

    /**
     * The date is placed into the SQL unquoted, so only all-digit text is kept; 20190315 is used
     * as is. A missing value gives "null" through String.valueOf, and 2019-03-15 fails the
     * pattern; both become NULL, and periode = NULL matches no row, so the list comes out empty.
     */
    private String tanggalValue() {
        String t = String.valueOf(session.get("tanggal"));
        return t.matches("\\d+") ? t : "NULL";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_salesbydate);

        session = new Session(getApplicationContext());
        // goTo already finishes this activity before onCreate returns, and no view is touched
        // first.
        if (session.get("email") == null) {
            goTo(this, LoginActivity.class);
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();

        if (session.get("nik") == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // check table local
        datalocal table_local = new datalocal(this, sLocalDatabase);
        table_local.create(sLocalTable, TABLE_COLUMN);



        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // This first load groups by namaproduct over penjualan and tanggal. The load at the end of
        // onCreate closes its cursor and replaces the list with the nama_produk grouping.
        String query = "Select namaproduct _id, ' Qty : ' || SUM(penjualan) || ' - Val : ' || SUM(totalpendapatan) AS SALES From "+ sLocalTable +" Where penjualan <> 0 AND tanggal = "+tanggalValue()+" AND tanggal >= 20190101 AND printf('%d', tanggal) = tanggal Group By namaproduct Order By namaproduct desc ";
        loadProducts(query,pdialog);


        swipeContainer = findViewById(R.id.activity_salesbydate);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final ProgressDialog pdialog = ProgressDialog.show(SalesByDateDetailActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                // The spinner stays on while the dialog closes at once. A successful sync restarts
                // this screen through goTo; when offline or on a failed sync, syncFromServer stops it.
                swipeContainer.setRefreshing(true);
                syncFromServer(pdialog);
                pdialog.dismiss();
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
                // kodePRODUCTS and DataStock_KodeProduct both receive the product name. All of
                // these session values are written before goTo, so they are in place when
                // Data_StockOpnameActivity starts.
                session.set("kodePRODUCTS", cursor.getString(0));
                session.set("DataStock_NameButton", "Sales By Date");
                session.set("DataStock_Status", "SALES");
                session.set("DataStock_Kolom", "penjualan");
                session.set("DataStock_ExDate", "");
                session.set("DataStock_KodeProduct", cursor.getString(0));

                session.set("DataStock_NameButton", "Sales By Date");
                goTo(SalesByDateDetailActivity.this, Data_StockOpnameActivity.class);

            }
        });

        final ProgressDialog pdialog2 = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Each row pairs the product name with text such as " Qty : 3 - Val : 45000", built from
        // the summed qty_out and totalpendapatan for the chosen periode. Rows with qty_out 0 are
        // excluded before summing, and names are listed in descending order.
        String query2 = "Select nama_produk _id, ' Qty : ' || SUM(qty_out) || ' - Val : ' || SUM(totalpendapatan) AS SALES From "+ sLocalTable +" Where qty_out <> 0 AND periode = "+tanggalValue()+" AND periode >= 20190101 AND printf('%d', periode) = periode Group By nama_produk Order By nama_produk desc ";
        loadProducts(query2,pdialog2);

        Button btnTambahProduct = (Button) findViewById(R.id.btn_tambahsales);
        btnTambahProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu and sales_type keys are stored before OutletActivity starts, and goTo
                // then finishes this screen.
                session.set("menu", "nav_inputsales");
                session.set("sales_type", "SALES");
                goTo(SalesByDateDetailActivity.this, OutletActivity.class);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Formats today's date as yyyyMMdd, for example 20190315, and passes it with the outlet code
     * stored under kodeOUTLETS to Data_StockOpnameActivity.syncStockOutlet. Both callbacks are
     * empty, so the result is not reported.
     */
    public void syncStockData(Context context) {

        Data_StockOpnameActivity dso = new Data_StockOpnameActivity();
        Date c = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String currentDate = df.format(c);
        dso.syncStockOutlet(getApplicationContext(), currentDate, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean success) {
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) menuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);


        return true;
    }

    private void loadProducts(String query, ProgressDialog pdialog) {
        ListView dataLV = findViewById(R.id.listView_salesbydate);
        dataLV.setAdapter(null);
        // The adapter is detached before the old cursor is closed, so the list never reads a
        // closed cursor.
        if (cursor != null) cursor.close();

        datalocal table_local = new datalocal(getApplicationContext(), sLocalDatabase);

        try {
            cursor = table_local.select_ori(query);
            // Unlike the daily list, this sets an adapter even when the result has no rows.
            if (cursor != null) {
                String[] columns = new String[]{"_id", "SALES"};

            /*the xml defined views which the data will be bound to*/
                int[] to = new int[]{
                        R.id._idAbsen,
                        R.id.txt_namaproduk,
                };

                //define the listadapter
                SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
                        this, R.layout.activity_salesbydateobject,
                        cursor,
                        columns,
                        to,
                        0);
                dataLV.setAdapter(dataAdapter);
            }


        }
        finally {
            // The finally block runs even if select_ori throws, and it shows the no-data toast
            // when there is no cursor or the cursor has no rows.
            if (cursor == null || cursor.getCount() == 0) {
                Toast.makeText(getApplicationContext(), "Tidak ada data !", Toast.LENGTH_SHORT).show();
            }
        }
        pdialog.dismiss();
    }

    public void syncFromServer(final ProgressDialog loading) {
        session = new Session(getApplicationContext());
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {//checking connection
            loading.dismiss();
            // When offline, both the dialog and the swipe spinner are stopped here, because no
            // sync callback will run.
            swipeContainer.setRefreshing(false);
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            dataserver Server = new dataserver();
            HashMap<String, String> map = new HashMap<String, String>();
            // An empty parameter map is sent, and the same table and columns as the daily list are
            // synced.
            Server.syncLocal(getApplicationContext(), sURL, map, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        loading.dismiss();
                        // The new instance's onCreate reloads the list from the synced table for
                        // the same session date.
                        goTo(SalesByDateDetailActivity.this, SalesByDateDetailActivity.class);

                    } else {
                        loading.dismiss();
                        swipeContainer.setRefreshing(false);
                    }
                }

                @Override
                public void onError() {
                    loading.dismiss();
                    swipeContainer.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The date comes from tanggalValue, so a search only narrows the products of the selected
        // day.
        session = new Session(getApplicationContext());
        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // The typed text is matched within the product name, e.g. "Vitamin" keeps the
        // "Vitamin C 500mg" row. Results here are grouped but not ordered.
        String query = "Select nama_produk _id, ' Qty : ' || SUM(qty_out) || ' - Val : ' || SUM(totalpendapatan) AS SALES From "+ sLocalTable +" Where qty_out <> 0 AND periode = "+tanggalValue()+" AND periode >= 20190101 AND printf('%d', periode) = periode AND nama_produk like '%"+s.replace("'", "''")+"%' Group By nama_produk ";
        loadProducts(query,pdialog);
        return true;

    }

    @Override
    public boolean onQueryTextChange(String s) {
        session = new Session(getApplicationContext());
        final ProgressDialog pdialog = ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Uses the same filter as a submit, rerun with its own dialog on every keystroke. An empty
        // string gives LIKE '%%', which keeps every product of the day.
        String query = "Select nama_produk _id, ' Qty : ' || SUM(qty_out) || ' - Val : ' || SUM(totalpendapatan) AS SALES From "+ sLocalTable +" Where qty_out <> 0 AND periode = "+tanggalValue()+" AND periode >= 20190101 AND printf('%d', periode) = periode AND nama_produk like '%"+s.replace("'", "''")+"%'  Group By nama_produk ";
        loadProducts(query,pdialog);
        return true;

    }
}
