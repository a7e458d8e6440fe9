/*
 * Shows stock opname rows from the local outlet_stockopname_data table for one product, expiry
 * text and outlet, all read from the session, and narrows them by product name from the search
 * view. onCreate builds the WHERE clause once; loadProducts and both search callbacks append to
 * it. Each load reuses the single cursor field, closes the previous cursor and dismisses the
 * progress dialog it is handed. syncStockOutlet and syncTAC download data into local tables and
 * report through the caller's callback. syncStockOutlet fills two tables one after the other.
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;
import java.util.Map;

public class Data_StockOpnameActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

  SearchView searchView;
  // variable lokal server
  public static final String       sLocalDatabase 	= "marketing";
  /**
   * Second table filled by syncStockOutlet, with the same columns as sLocalTable.
   */
  public static final String       sLocalTable_stock_outlet  	= "StockOutlet";
  /**
   * Table the list reads from. CutiActivity also syncs into a table of this name.
   */
  public static final String       sLocalTable  	= "outlet_stockopname_data";
  public static final String       sRest_stock_outlet        	= "GetStockOutlet";
  /**
   * CutiActivity reads this URL to sync sLocalTable.
   */
  public static String             sURL        	= "https://terminal.company.example/MenaraAPI/stockopname";

  /**
   * Holds 17 columns starting with _id. CutiActivity passes this array too, so both code paths
   * that write the table use the same column list.
   */
  public static final String[]     TABLE_COLUMN = {"_id"          , "periode"  , "kode_produk", "kode_outlet", "nama_outlet", "nama_produk", "ex_date", "qty_out", "qty_in", "qty_akhir", "qty_retur", "qty_transfer_plus", "qty_transfer_min", "qty_real", "qty_awal", "createAt", "totalpendapatan"};
  /**
   * Same names in the same order as TABLE_COLUMN, used for the StockOutlet table.
   */
  public static final String[]     TABLE_COLUMN_stock_outlet = {"_id" ,"periode"  , "kode_produk", "kode_outlet", "nama_outlet", "nama_produk", "ex_date", "qty_out", "qty_in", "qty_akhir", "qty_retur", "qty_transfer_plus", "qty_transfer_min", "qty_real", "qty_awal", "createAt", "totalpendapatan"};
  /**
   * Columns of the tac_out table that syncTAC writes.
   */
  public static final String[]     TAC_Column       = {"_id", "kode_outlet_dari", "nama_outlet_dari", "kodeproduk", "namaproduk", "expired", "qty", "nomorbukti", "kode_outlet_tujuan"};

  //Swipe Refresh
  private String             sQUERYDASAR;
  /**
   * Built once in onCreate from session values; each search appends an AND on nama_produk to it.
   */
  private String             sQUERYWHERE;
  private SwipeRefreshLayout swipeContainer;
  private Cursor             cursor;
  private Session session;

  /**
   * Prosedur untuk pindah activity
   * Prameter: context, clsss
   * */
  private void goTo(Context context, Class cls){
    Intent i = new Intent(context, cls);
    // CLEAR_TASK together with NEW_TASK removes every activity in the task, and finish closes this
    // one, so Back cannot return here.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(i);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_data_stockopname);

    session = new Session(getApplicationContext());
    //mengecek session
    if (session.get("email")==null){ goTo(Data_StockOpnameActivity.this, LoginActivity.class); return;}
    setTitle(" Data " + session.get("DataStock_NameButton"));
    // Mempersiapkan Query Select

    sQUERYWHERE  = " WHERE ( kode_produk = '"+ String.valueOf(session.get("DataStock_KodeProduct")).replace("'", "''") +"' OR nama_produk = '"+ String.valueOf(session.get("DataStock_KodeProduct")).replace("'", "''") +"' )"+
            "       AND ex_date like '%"+ String.valueOf(session.get("DataStock_ExDate")).replace("'", "''") +"%' "+
            "       AND kode_outlet = '"+ String.valueOf(session.get("kodeOUTLETS")).replace("'", "''") +"' ";

    //untuk kondisi khusu
    if ("Sales By Date".equals(session.get("DataStock_NameButton")))
      sQUERYWHERE += "       AND periode = "+ session.get("tanggal") +" ";

    // Queries are assembled as sQUERYDASAR + table + sQUERYWHERE. For example, with product P01,
    // ex_date 03 and outlet OT7 the result is: Select * From outlet_stockopname_data WHERE (
    // kode_produk = 'P01' OR nama_produk = 'P01' ) AND ex_date like '%03%' AND kode_outlet =
    // 'OT7'. For "Sales By Date" the clause also requires periode to equal the session tanggal
    // value.
    sQUERYDASAR= "Select * From ";


    // Unlike the email check above, this check lets onCreate continue after starting the login
    // screen.
    if (session.get("nik") == null) {
      Intent intent = new Intent(Data_StockOpnameActivity.this, LoginActivity.class);
      startActivity(intent);
    }

    datalocal dataLocal = new datalocal(this, sLocalDatabase);
    dataLocal.create(sLocalTable, TABLE_COLUMN);
    // StockOutlet is not read here; it is created for the second write in syncStockOutlet.
    dataLocal.create(sLocalTable_stock_outlet, TABLE_COLUMN_stock_outlet);

    // The indeterminate dialog is dismissed at the end of loadProducts, which is called right
    // below.
    ProgressDialog ld = ProgressDialog.show(Data_StockOpnameActivity.this,
                                            "Get new data",
                                            "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                                             true);
    loadProducts(sQUERYDASAR + sLocalTable + sQUERYWHERE , ld);
    // Procedure Reload saat Swipe Down
    swipeContainer = findViewById(R.id.activity_product);
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      public void onRefresh() {
        // A pull-down only stops the spinner; it neither reloads nor syncs.
        swipeContainer.setRefreshing(false);
      }
    });


  }

  // Prosedur ketika activity di Close
  @Override
  public void onDestroy() {
      super.onDestroy();
      // The null check covers the early return to login, which happens before loadProducts ever
      // sets the cursor.
      if (cursor != null) cursor.close();
  }

  // Prosedur untuk keperluan search bar di tampilan android
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

      getMenuInflater().inflate(R.menu.search_menu, menu);
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      searchView = (SearchView) menu.findItem(R.id.search).getActionView();

      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setSubmitButtonEnabled(true);
      // Both typing and submitting in the search view re-run the filtered query through this
      // listener.
      searchView.setOnQueryTextListener(this);

      return true;

  }

  // Memanggil data stock opname dari table lokal langsung ke View
  private void loadProducts(String query, ProgressDialog ld) {


      ListView listView_SlipGaji = (ListView)findViewById(R.id.listView_SlipGaji);
      // Detaching the adapter before the old cursor is closed keeps the list from reading a closed
      // cursor.
      listView_SlipGaji.setAdapter(null);

      //memanggil select
      datalocal dataLocal = new datalocal(getApplicationContext(), sLocalDatabase );
      if (cursor != null) cursor.close();
      cursor = dataLocal.select_ori(query);

      //mengisi list berdasarkan value yang terdapat di select
      String[] from = new String[] { "kode_produk", "nama_produk", "qty_out"};
      // kode_produk goes to the _idAbsen view, nama_produk to the name view and qty_out to the
      // quantity view. Because the query selects *, the table's own _id column satisfies the
      // adapter.
      int[] to = new int[] { R.id._idAbsen,R.id.txt_namaproduk, R.id.textview_QTY };
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.activity_data_stockopnameobject, cursor, from, to, 0);
      listView_SlipGaji.setAdapter(adapter);
      // The adapter is set before the dialog is dismissed, and every caller creates a new dialog
      // for each load.
      ld.dismiss();
  }

  //prosedur yang mengurus mengenai sync dari server, khusus data stock outlet
  public void syncStockOutlet(final Context context, final String periode, final String kodeoutlet, final dataserver.Callback_dataserver callback){
    // ds and params are final because the inner callback reuses them for the second request.
    final dataserver ds  = new dataserver();
    final Map<String, String> params = new HashMap<String, String>();
    params.put("periode", periode);
    params.put("kodeoutlet", kodeoutlet);
    // The same URL and parameters feed both tables. The state value from either step is ignored,
    // so when both steps reach onSuccess the caller always receives true.
    ds.syncNEWLocal(context, "https://apigo.company.example/GetStockOutlet", params, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
      @Override
      public void onSuccess(Boolean state) {
        // StockOutlet is filled after the first table, and the caller hears once, after both
        ds.syncNEWLocal(context, "https://apigo.company.example/GetStockOutlet", params, sLocalDatabase, sLocalTable_stock_outlet, TABLE_COLUMN_stock_outlet, new dataserver.Callback_dataserver() {
          @Override
          public void onSuccess(Boolean state) {
              callback.onSuccess(true);
              Log.e("SYO 291", "onSuccess berhasil ");
          }
          @Override
          public void onError() {
            // A failure in the second step reports onError even though the first step already
            // reached onSuccess.
            callback.onError();
            Log.e("ERR 291", "Data_StockopnameActivity syncStockOutlet onError: " );
          }
        });
      }
      @Override
      public void onError() {
        // If the first step fails, the StockOutlet request is never started.
        callback.onError();
        Log.e("ERR 291", "Data_StockopnameActivity syncStockOutlet onError: " );
      }
    });
  }

  //prosedur yang mengurus mengenai sync dari server, khusus data TAC ke tabel tac_out
  public void syncTAC(final Context context, final String kodeoutlet, final dataserver.Callback_dataserver callback){
    dataserver ds  = new dataserver();
    Map<String, String> params = new HashMap<String, String>();
    params.put("kodeoutlet", kodeoutlet);
    // A single request fills tac_out. On success the caller always receives true, whatever state
    // the request returned.
    ds.syncNEWLocal(context, "https://apigo.company.example/new_get_TAC", params, sLocalDatabase, "tac_out", TAC_Column, new dataserver.Callback_dataserver() {
      @Override
      public void onSuccess(Boolean state) {
          callback.onSuccess(true);
          Log.e("SYO 291", "onSuccess berhasil ");
      }
      @Override
      public void onError() {
        callback.onError();
        Log.e("ERR 291", "TAC Out Activity tac_out onError: " );
      }
    });
  }
  // Prosedur ketika searc di panggil
  @Override
  public boolean onQueryTextSubmit(String s) {
      ProgressDialog ld = ProgressDialog.show(Data_StockOpnameActivity.this,
                                              "Get new data",
                                              "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                                              true);
      // Each submit shows a new dialog and re-queries. The name term is added to the fixed filter,
      // so "sus" appends AND nama_produk like '%sus%', with quotes doubled.
      loadProducts( sQUERYDASAR + sLocalTable + sQUERYWHERE + " AND nama_produk like '%" + String.valueOf(s).replace("'", "''") + "%'", ld);
      return true;
  }

  @Override
  public boolean onQueryTextChange(String s) {
      ProgressDialog ld = ProgressDialog.show(Data_StockOpnameActivity.this,
                                              "Get new data",
                                              "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                                              true);
      // Same query as on submit, run on every keystroke, each time with a new dialog.
      loadProducts( sQUERYDASAR + sLocalTable + sQUERYWHERE + " AND nama_produk like '%" + String.valueOf(s).replace("'", "''") + "%'", ld);
      return true;
  }
}
