/*
 * Shows the purchase rows stored for the logged-in user: it syncs them from the server into a
 * local SQLite table, shows the total amount and distinct product count of rows with status INPUT,
 * and lets the user pick rows and a transfer account holder before posting the choice to a save
 * endpoint. The picked row ids live in two shared pieces of state, the itemsSelected list and the
 * listitems string. The detail sync pre-fills both with every INPUT row, the detail dialog toggles
 * them, and the save button reads listitems. The cursor field is reused by the loader, the dialog
 * and the detail sync, and each one replaces it.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewPembelianPribadiActivity extends AppCompatActivity {

    /**
     * Endpoint that both syncs pass to syncNEWLocal, sending only the userid taken from the
     * session. It is not final, so any code can reassign it.
     */
    public static  String sURL = "https://server.example/GetPembelianPribadiMobile";
    /**
     * Table inside the local "marketing" database. Every query here builds its SQL by
     * concatenating this name.
     */
    public static final String sLocalTable = "pembelian_pribadi_mobile";
    /**
     * Shared by load_Data, isiDetail and syncFromServerDetail, and each assignment replaces
     * whatever cursor was held before.
     */
    private Cursor cursor;
    private TextView text_total_bayar, text_total_barang, text_namabank, text_norek;
    private SwipeRefreshLayout swipeContainer;
    private Session session;
    private Spinner list_transfer;

    /**
     * Column list used both to create the local table and as the sync column set in
     * both syncs, so the order and names must match what the server returns.
     */
    public final String[] TABLE_COLUMN  = {"_id", "SUBTOTAL",  "diskon",  "expired",  "hargaProduk",  "hargakhusus",  "kodeBARANG",  "namaProduk",  "potongan",  "qtyBARANG",  "qtytotal",  "jenisdiskon",  "status"};

    // ITEMS FOR KERANJANG
    final ArrayList<String> itemsSelected = new ArrayList<String>();
    /**
     * "XXX" marks that no row id has been added yet. Ids are appended as ", id", so picking rows 5
     * and 7 gives "XXX, 5, 7", and the save button only checks for the bare "XXX". It holds the
     * ids of itemsSelected, in the same order.
     */
    private String listitems = "XXX" ;


    /**
     * Starts the target on top without finishing this activity, so the caller keeps running after
     * the call.
     */
    private  void goTo(Context baseContext, Class target){
        Intent intent = new Intent(baseContext, target);
        startActivity(intent);
    }

    public void tampilkan_fungsi(){
        Toast.makeText(getApplicationContext(), "Fungsi Menu ini : Untuk melihat data pembelian pribadi yang belum terbit faktur ",Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pembelian_pribadi);

        session = new Session(getApplicationContext());
        // The login screen is started when no email is stored, but onCreate carries on, so the
        // syncs below still run with whatever the session holds.
        if (session.get("email") == null) {
            goTo(ViewPembelianPribadiActivity.this, LoginActivity.class);
        }
        tampilkan_fungsi();

        datalocal db = new datalocal(getApplicationContext(), "marketing");
        // The table must exist before load_Data reads it and before the syncs fill it.
        db.create(sLocalTable, TABLE_COLUMN);

        // One dialog is shared by load_Data and both syncs. Each of them dismisses it on every
        // path, so whichever finishes first closes it.
        final ProgressDialog loading = ProgressDialog.show(ViewPembelianPribadiActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);


        syncFromServer(ViewPembelianPribadiActivity.this, loading);
        // Shows totals from rows already stored locally, before any sync result arrives. The
        // success callback of syncFromServer runs the same query again to refresh them.
        load_Data("Select sum(SUBTOTAL) as SUBTOTAL, Count(Distinct kodeBARANG) as kodeBARANG From " + sLocalTable + " where status = 'INPUT' ", loading);

        final String[] ATAS_NAMA = new String[] { "JOHN DOE & JANE DOE", "JOHN DOE & MARY ROE"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, ATAS_NAMA);

        list_transfer = (Spinner) findViewById(R.id.list_transfer);
        list_transfer.setAdapter(adapter);
        text_namabank = (TextView) findViewById(R.id.text_namabank);
        text_norek = (TextView) findViewById(R.id.text_norek);

        // Reads "niplama" from the session created above. When it succeeds, every INPUT row starts
        // out chosen, so saving is possible without opening the dialog.
        syncFromServerDetail(ViewPembelianPribadiActivity.this, loading);


        list_transfer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner also reports its initial selection, so the bank fields are filled for the
            // first holder before the user touches the list.
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The holder names must match ATAS_NAMA exactly or neither field is set.
                if (list_transfer.getSelectedItem().toString().equals("JOHN DOE & JANE DOE")){
                    text_namabank.setText("BCA SUNTER MALL/JAKARTA");
                    text_norek.setText("000.000.0001");
                } else if (list_transfer.getSelectedItem().toString().equals("JOHN DOE & MARY ROE")){
                    text_namabank.setText("BCA SUNTER MALL/JAKARTA");
                    text_norek.setText("000.000.0002");
                }

            }

            public void onNothingSelected(AdapterView<?> adapter) {
                Toast.makeText(getApplicationContext(), "Mohon pilih atas nama transfer", Toast.LENGTH_SHORT).show();
            }

        });

        final Button detail_btn = (Button) findViewById(R.id.detail_btn);
        detail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isiDetail();
            }
        });

        final Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the bare marker blocks saving. Unchecking every row in the dialog rebuilds
                // listitems back to "XXX", so saving is blocked again.
                if (listitems.equals("XXX")){
                    Toast.makeText(getApplicationContext(), "Mohon pilih produk dengan mengklik tombol detail", Toast.LENGTH_SHORT).show();
                } else {
                    insertToFaktur();
                }
            }
        });




    }

    /**
     * Posts the chosen transfer target, the session's branch, city and user fields, and listitems
     * to the save endpoint, then opens the detail screen when the server reports success.
     */
    private void insertToFaktur() {

        final ProgressDialog loading = ProgressDialog.show(ViewPembelianPribadiActivity.this, "Saving your data . . .", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        session = new Session(getApplicationContext());

        list_transfer = (Spinner) findViewById(R.id.list_transfer);
        if (list_transfer.getSelectedItem().toString().equals("")){
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon pilih tujuan transfer", Toast.LENGTH_SHORT).show();
        } else {

            dataserver ds = new dataserver();
            Map<String, String> value = new HashMap<>();
            Log.e("SELECTED ITEMS", "" + itemsSelected);
            Log.e("LISITEMS", listitems);

            // These come from the text views set by the spinner listener, so they match the chosen
            // holder only after that listener has run.
            value.put("norek", text_norek.getText().toString());
            value.put("namabank", text_namabank.getText().toString());
            value.put("atasnama", list_transfer.getSelectedItem().toString());
            value.put("kodegudang", session.get("kodecabang_karyawan"));
            value.put("namagudang", session.get("namacabang_karyawan"));
            value.put("kodekota", session.get("kodekota_karyawan"));
            value.put("userid", session.get("niplama"));
            value.put("username", session.get("nama"));
            // Sent as-is, marker included. For example, rows 5 and 7 give "XXX, 5, 7".
            value.put("listitems", listitems);

            ds.newDataAPIGO(getApplicationContext(), "https://server.example/SavePembelianPribadiMobile", value,
                    new dataserver.Callback_dataserverAPIGO() {
                        @Override
                        public void onSuccess(Boolean success) {

                            loading.hide();
                            if (!success) {
                                Toast.makeText(ViewPembelianPribadiActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Toast.makeText(ViewPembelianPribadiActivity.this, "Save data berhasil. Jangan lupa upload bukti transfer", Toast.LENGTH_SHORT).show();
                            goTo(ViewPembelianPribadiActivity.this, ViewPembelianPribadiDetailActivity.class);

                        }

                        @Override
                        public void onError(String error) {
                            loading.dismiss();
                            Toast.makeText(ViewPembelianPribadiActivity.this, "Save data GAGAL : " + error, Toast.LENGTH_LONG).show();

                        }
                    });
        }


    }

    /**
     * Opens a multi-choice dialog over INPUT rows, with each checkbox seeded from listitems. Every
     * toggle updates itemsSelected and listitems at once, so no confirmation step is needed to
     * keep the choice.
     */
    private void isiDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPembelianPribadiActivity.this);
        builder.setTitle("Pilih untuk dimasukkan dalam keranjang");
        // Lists only INPUT rows. Each label uses the special price when jenisdiskon is 'DISKON
        // KHUSUS HARGA' and the normal price otherwise. For example, product A with quantity 2 at
        // 15000 reads "A sebanyak 2 x 15000". A row is shown checked while its id is in listitems.
        cursor = new datalocal(getApplicationContext(), "marketing").select_ori("Select _id, namaProduk || ' sebanyak ' || qtyBARANG || ' x ' || Case When jenisdiskon = 'DISKON KHUSUS HARGA' Then hargakhusus Else hargaProduk End As keterangan, instr(? || ', ', ', ' || _id || ', ') > 0 As dipilih From " + sLocalTable + " Where status = 'INPUT' ", listitems);
        // The "dipilih" column drives the checkboxes and "keterangan" the labels. The instr test
        // wraps both sides in separators: with listitems "XXX, 5, 7" it searches "XXX, 5, 7, " for
        // ", 7, " and finds it, but row 17 searches for ", 17, ", which is absent, so 7 never
        // matches 17.
        builder.setMultiChoiceItems(cursor, "dipilih", "keterangan", new DialogInterface.OnMultiChoiceClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // isChecked: whether the user checked or unchecked the checkbox
                // which: index of the item in the list
                cursor.moveToPosition(which);
                // Reads the shared cursor field, which must still hold this dialog's cursor at
                // click time so that position which maps to the row the user touched. Column 0 is
                // _id.
                if (isChecked){

                    // A check appends the id to the list and to the end of listitems.
                    itemsSelected.add(cursor.getString(0));
                    listitems = listitems + ", " + cursor.getString(0);
                }else if (itemsSelected.contains(cursor.getString(0))){
                    itemsSelected.remove(cursor.getString(0));
                    // rebuilt from the ids still chosen, so no other id loses a part
                    listitems = "XXX";
                    for (String id : itemsSelected) listitems = listitems + ", " + id;
                }
            }
        });

        // OK only logs the list. The selection was already applied by the click listener, and
        // Cancel does not undo it.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.e("ITEMS ", "" + itemsSelected);
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        builder.show();
    }

    /**
     * Same sync as syncFromServer. On success it also appends the _id of every INPUT row to
     * listitems and itemsSelected, so saving works without opening the detail dialog.
     */
    public void syncFromServerDetail(Context context, final ProgressDialog loading) {


        // Without a network the dialog is dismissed and nothing is pre-selected, so listitems
        // stays "XXX" until the dialog is used.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {

            Map<String, String> value = new HashMap<>();
            value.put("userid", session.get("niplama"));
            dataserver ds = new dataserver();
            Data_StockOpnameActivity data_stockOpnameActivity = new Data_StockOpnameActivity();
            ds.syncNEWLocal(context, sURL, value, "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {

                        datalocal db = new datalocal(getApplicationContext(), "marketing");
                        // Only _id is read from this query. The label column is not used here.
                        cursor = db.select_ori("Select _id, namaProduk || ' sebanyak ' || qtyBARANG || ' x ' || Case When jenisdiskon = 'DISKON KHUSUS HARGA' Then hargakhusus Else hargaProduk End As keterangan From " + sLocalTable + " Where status = 'INPUT' ");
                        if (cursor != null) {
                            // Ids are appended in cursor order to both itemsSelected and
                            // listitems, after whatever they already hold.
                            while (cursor.moveToNext()) {
                                String idPembelian = cursor.getString(cursor.getColumnIndex("_id"));
                                itemsSelected.add(idPembelian);
                                listitems = listitems + ", " + idPembelian;
                            }
                        }
                        loading.dismiss();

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


    /**
     * Runs the given query and expects the columns SUBTOTAL and kodeBARANG in its first row. It
     * fills the two total views and dismisses the dialog on every path.
     */
    private void load_Data(String query, final ProgressDialog loading) {

        cursor = new datalocal(ViewPembelianPribadiActivity.this, "marketing").select_ori(query);
        text_total_barang = (TextView) findViewById(R.id.text_total_barang);
        text_total_bayar = (TextView) findViewById(R.id.text_total_bayar);

        if (cursor != null) {

            // An aggregate without GROUP BY returns one row even from an empty table. The else
            // branches therefore cover only a null cursor or a query without rows.
            if (cursor.moveToFirst()) {
                loading.dismiss();
                // With comma grouping in the default locale, a subtotal of 1234567.5 shows as "IDR
                // 1,234,567.50". The # pattern drops the leading zero, so 0.5 shows as ".50".
                DecimalFormat df = new DecimalFormat("###,###,###.00");
                text_total_barang.setText(cursor.getString(cursor.getColumnIndex("kodeBARANG")));
                // sum() yields NULL when no rows match
                String subtotal = cursor.getString(cursor.getColumnIndex("SUBTOTAL"));
                text_total_bayar.setText("IDR " + (subtotal == null ? "0" : df.format(Double.parseDouble(subtotal))));
            } else {
                loading.dismiss();
                text_total_barang.setText("0");
                text_total_bayar.setText("IDR 0");
            }
        } else {

            loading.dismiss();
            text_total_barang.setText("0");
            text_total_bayar.setText("IDR 0");
        }

    }

    /**
     * Syncs the local table for the user's "niplama" id and then refreshes the totals. The dialog
     * is dismissed on the offline, failed and error paths, and by load_Data on success.
     */
    public void syncFromServer(Context context, final ProgressDialog loading) {


        // When offline, no sync is attempted, and the totals shown by onCreate's earlier load_Data
        // call stay as they were.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {


            Map<String, String> value = new HashMap<>();
            value.put("userid", session.get("niplama"));
            dataserver ds = new dataserver();
            Data_StockOpnameActivity data_stockOpnameActivity = new Data_StockOpnameActivity();
            ds.syncNEWLocal(context, sURL, value, "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        // the totals of the purchases just downloaded
                        load_Data("Select sum(SUBTOTAL) as SUBTOTAL, Count(Distinct kodeBARANG) as kodeBARANG From " + sLocalTable + " where status = 'INPUT' ", loading);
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



}
