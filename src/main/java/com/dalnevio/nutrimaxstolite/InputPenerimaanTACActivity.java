/*
 * Lists incoming transfers waiting for the current outlet and lets the user pick one to confirm.
 * onCreate opens a progress dialog, and syncTACIn pulls the outlet's rows from the server into the
 * local table tac_out. On success it binds a query over that table to the ListView through
 * loadProducts, and the search box reruns the query filtered by product name. Tapping a row stores
 * its quantity, expiry, id and product name in the Session and opens
 * InputPenerimaanTACConfirmActivity. The one cursor field is shared: loadProducts closes the old
 * cursor before opening a new one, and onDestroy closes the last one.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InputPenerimaanTACActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    private Session session;
    private Cursor  cursor;
    private SwipeRefreshLayout swipeContainer;
    public String sURL = "https://apigo.company.example/new_insert_transfer_TAC";
    /**
     * Endpoint syncTACIn reads the outlet's pending transfers from.
     */
    public String sURLGet = "https://apigo.company.example/new_get_TAC";

    Data_StockOpnameActivity stockOpnameActivity = new Data_StockOpnameActivity();



    /**
     * Opens the target without finishing this activity, so pressing back returns to this list.
     */
    private void goTo(final Context context, final Class tclass) {
        Intent intent = new Intent(context, tclass);
        startActivity(intent);
    }
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpenerimaantac);
        session = new Session(getApplicationContext());
        // Email and nik are checked separately, and each missing value starts a login screen.
        if (session.get("email") == null) {
            goTo(InputPenerimaanTACActivity.this, LoginActivity.class);
        }
        if (session.get("nik") == null) {
            startActivity(new Intent(InputPenerimaanTACActivity.this, LoginActivity.class));
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data", Toast.LENGTH_SHORT).show();
        final ProgressDialog Progress = ProgressDialog.show(InputPenerimaanTACActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // The dialog is passed on so the sync's callbacks can dismiss it.
        syncTACIn(getApplicationContext(), Progress);


        final ListView lv = (ListView) findViewById(R.id.listView_productTAC);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Column indexes follow the select list: 0 nomorbukti, 1 the outlet-name alias
                // _id, 2 namaproduct, 3 keterangan, 4 qty, 5 expired, 6 unik. So index 6 is the
                // table's own _id, not the alias.
                final Cursor itemAtPosition = (Cursor) lv.getItemAtPosition(position);

                session = new Session(getApplicationContext());

                String txt_namaProduct = itemAtPosition.getString(2);
                String qty = itemAtPosition.getString(4);
                String exdate = itemAtPosition.getString(5);
                String _id = itemAtPosition.getString(6);

                // The quantity is parsed and turned back into text, so for example "007" is stored
                // as "7".
                Integer jumlahTerima = Integer.valueOf(qty);

                session.set("jumlah_terima", jumlahTerima+"");
                session.set("_idTransfer", _id);
                session.set("exdate_tac",exdate);
                session.set("namaproduct",txt_namaProduct);

                goTo(InputPenerimaanTACActivity.this, InputPenerimaanTACConfirmActivity.class);


            }
        });

        setTitle("TAC IN di "+session.get("namaOUTLETS"));

    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }



    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Detaches the adapter and closes the previous cursor before querying, then binds four columns
     * to the row layout and dismisses the dialog. SimpleCursorAdapter needs a column named _id,
     * which the queries here supply with the outlet-name alias.
     */
    private void loadProducts(String selectQuery, ProgressDialog Progress) {
        final ListView lv = (ListView) findViewById(R.id.listView_productTAC);
        lv.setAdapter(null);
        if (cursor != null) cursor.close();
        datalocal local = new datalocal(getApplicationContext(), "marketing");
        cursor = local.select_ori(selectQuery);

        String[] columns = new String[]{"nomorbukti", "_id", "namaproduct", "keterangan"};
        int[] to = new int[]{R.id.nomor_bukti, R.id._idAbsen, R.id.txt_namaproduk, R.id.textKeterangan};

        lv.setAdapter(new SimpleCursorAdapter(InputPenerimaanTACActivity.this, R.layout.activity_inputpenerimaantacobject, cursor, columns, to, 0));
        Progress.dismiss();
    }


    /**
     * Today's date goes out as yyyyMMdd, for example "20250314", with the outlet code. Both
     * callbacks ignore the result.
     */
    public void syncStockData(Context context) {
        Data_StockOpnameActivity stockopname = new Data_StockOpnameActivity();
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String todayDate = simpleDateFormat.format(now);
        stockopname.syncStockOutlet(getApplicationContext(), todayDate, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean succes) {

            }

            @Override
            public void onError() {

            }
        });

    }


    /**
     * Sends only the outlet code. syncNEWLocal fills tac_out from the reply using the TAC_Column
     * layout, and on success the list shows rows whose destination outlet is this one.
     */
    public void syncTACIn(Context context, final ProgressDialog Progress) {
        dataserver server = new dataserver();
        final Map<String, String> request = new HashMap<String, String>();
        request.put("kodeoutlet", session.get("kodeOUTLETS"));
        server.syncNEWLocal(context, sURLGet, request, "marketing", "tac_out", Data_StockOpnameActivity.TAC_Column, new  dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean succes) {
                // No transfer answered: none is waiting, so the rows kept locally are already received
                if (!succes) new datalocal(InputPenerimaanTACActivity.this, "marketing").recreate("tac_out", Data_StockOpnameActivity.TAC_Column);
                //TAMPILKAN PRODUK
                String query =" Select nomorbukti, nama_outlet_dari _id, kodeproduk || '-' || namaproduk as namaproduct, " +
                        "'ExDate : ' || expired || ', Qty :' || qty as keterangan, qty, expired, _id as unik " +

                        "From tac_out " +
                        "Where kode_outlet_tujuan = '" + sqlText(session.get("kodeOUTLETS")) + "' ";
                loadProducts(query, Progress);
                Progress.dismiss();
            }

            @Override
            public void onError() {
                // On error the list keeps whatever it showed before.
                Progress.dismiss();
                Toast.makeText(InputPenerimaanTACActivity.this, "Data tidak ada", Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        final ProgressDialog Progress = ProgressDialog.show(InputPenerimaanTACActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // Escape quotes so the search text cannot break the SQL literal
        String sql = " Select nomorbukti, nama_outlet_dari _id, kodeproduk || '-' || namaproduk as namaproduct, " +
                "'ExDate : ' || expired || ', Qty :' || qty as keterangan, qty, expired, _id as unik " +

                "From tac_out " +
                "Where kode_outlet_tujuan = '" + sqlText(session.get("kodeOUTLETS")) + "'  and namaproduk like '%" + query.replace("'", "''") + "%'";
        loadProducts(sql, Progress);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change to the text opens a new dialog and reruns the query, and loadProducts
        // dismisses that dialog when the list is bound.
        final ProgressDialog Progress = ProgressDialog.show(InputPenerimaanTACActivity.this, "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        String sql = " Select nomorbukti, nama_outlet_dari _id, kodeproduk || '-' || namaproduk as namaproduct, " +
                "'ExDate : ' || expired || ', Qty :' || qty as keterangan, qty, expired, _id as unik " +
                "From tac_out " +
                "Where kode_outlet_tujuan = '" + sqlText(session.get("kodeOUTLETS")) + "'  and namaproduk like '%" + newText.replace("'", "''") + "%'";
        loadProducts(sql, Progress);

        return true;
    }
}
