/*
 * Records stock received at an outlet. Product codes from the local "marketing" database feed an
 * autocomplete, and two spinners pick the expiry month and year. Each spinner selection runs
 * cariDataSTO, which looks up the product, the outlet's stock for that product and expiry, and its
 * price, and stores the product code, name and price in the Session. Saving runs the same lookup
 * again, checks the form, and posts one request map to the server. The session value "terima_type"
 * sets the labels and the status fields sent, and a stock sync for the current period starts on
 * every lookup and when the activity is destroyed.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class InputPenerimaanActivity extends AppCompatActivity {

    private View stockopname_form;
    private View mProgressView;
    private EditText edittext_nofaktur, edittext_qtyactual;

    private TextView text_stock_outletproduct;
    private Spinner autotext_ed_tahun, autotext_ed_bulan;
    private AutoCompleteTextView autotext_product;

    private Session session;
    private static final String[] KETERANGAN = new String[]{
            "Barang Hilang", "Salah Expired Date", "Salah Quantity", "Retur", "Sales Non SPG"
    };

    /**
     * Endpoint that insertSTO posts each receipt to through dataserver.newData.
     */
    public String sURL = "https://terminal.company.example/MenaraAPI/stockopname";

    /**
     * Opens the target activity and finishes this one, so pressing back does not return to this
     * form.
     */
    private void goTo(final Context context, final Class tclass) {
        Intent intent = new Intent(context, tclass);
        startActivity(intent);
        this.finish();
    }


    /**
     * The period is the current month as yyyyMM, for example "202503" in March 2025, sent with the
     * session outlet code. Both callbacks are empty, so the result of the sync is never checked.
     */
    public void syncStockData(Context context) {
        Data_StockOpnameActivity stockopname = new Data_StockOpnameActivity();
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String kodeOtlt = session.get("kodeOUTLETS");
        String periode = simpleDateFormat.format(now);
        stockopname.syncStockOutlet(getApplicationContext(), periode, kodeOtlt, new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean succes) {

            }

            @Override
            public void onError() {

            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen starts one more stock sync, so StockOutlet can pick up the receipts
        // saved here.
        syncStockData(getApplicationContext());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpenerimaan);
        session = new Session(getApplicationContext());

        // With no "nik" in the session the user is sent to login.
        if (session.get("nik") == null) {
            goTo(InputPenerimaanActivity.this, LoginActivity.class);
        }

        datalocal local = new datalocal(getApplicationContext(), "marketing");
        String[] daftarProduk = local.DB2String("kodePRODUCTS", "product", "");
        // An empty product list means there is nothing to offer in the autocomplete, so the user
        // is sent to ProductActivity to sync products first.
        if (daftarProduk.length == 0) {
            Toast.makeText(getApplicationContext(), "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(InputPenerimaanActivity.this, ProductActivity.class);

        }

        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, daftarProduk);
        autotext_product = (AutoCompleteTextView) findViewById(R.id.autotext_product);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear after
        // the first typed character.
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(adapter);
        setTitle("Penerimaan " + session.get("namaOUTLETS"));

        text_stock_outletproduct = (TextView) findViewById(R.id.text_stock_outletproduct);
        // The label starts at "0" because insertSTO parses it as an integer stock value.
        text_stock_outletproduct.setText("0");

        // Index 0 holds the placeholder "Tahun", which insertSTO rejects as no year chosen; the
        // month list uses "Bulan" the same way.
        String[] tahun = new String[]{
                "Tahun", "2019", "2020", "2021", "2022", "2023", "2024", "2025", "2026", "2027", "2028", "2029", "2030", "2031", "2032"
        };
        ArrayAdapter<String> adapter_tahun = new ArrayAdapter(this, android.R.layout.select_dialog_item, tahun);
        autotext_ed_tahun = (Spinner) findViewById(R.id.ed_tahun);
        autotext_ed_tahun.setAdapter(adapter_tahun);

        String[] bulan = new String[]{
                "Bulan", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
        };
        ArrayAdapter<String> adapter_bulan = new ArrayAdapter(this, android.R.layout.select_dialog_item, bulan);
        autotext_ed_bulan = (Spinner) findViewById(R.id.ed_bulan);
        autotext_ed_bulan.setAdapter(adapter_bulan);

        // Any new month or year reruns the lookup, so the stock shown follows the chosen expiry.
        autotext_ed_bulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                cariDataSTO();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();

            }
        });

        autotext_ed_tahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                cariDataSTO();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();

            }
        });


        final Button Btn_Save = (Button) findViewById(R.id.btn_save);
        Btn_Save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                insertSTO();
            }
        });


        Button Btn_SelesaiSales = (Button) findViewById(R.id.btn_selesaiInputSales);
        Btn_SelesaiSales.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishing resets the product order to 0, clears the chosen product from the
                // session, and sets the outlet view mode to DATE before returning home.
                session.set("urutProduct", "0");

                session.set("kodePRODUCTS", null);
                session.set("namaPRODUCTS", null);

                session.set("Outlet_ViewMode", "DATE");
                goTo(InputPenerimaanActivity.this, HomeActivity.class);
            }
        });


        stockopname_form = (View) findViewById(R.id.stockopname_form);
        mProgressView = (View) findViewById(R.id.stockopname_progress);

        edittext_nofaktur = (EditText) findViewById(R.id.edittext_nofaktur);
        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);


        // Only "HO" and "TAC" relabel the form; any other type keeps the layout hints and the
        // "Penerimaan" title set above.
        if ("HO".equals(session.get("terima_type"))) {
            setTitle("TERIMA " + session.get("namaOUTLETS"));
            edittext_nofaktur.setHint("Nomor Surat Jalan");
            edittext_qtyactual.setHint("Qty Terima");
            Btn_Save.setText("Simpan Penerimaan");


        } else if ("TAC".equals(session.get("terima_type"))) {
            setTitle("TAC IN " + session.get("namaOUTLETS"));
            edittext_nofaktur.setHint("Kode Outlet Sumber TAC");
            Btn_Save.setText("Simpan TAC In");
            edittext_qtyactual.setHint("Qty Terima TAC");

        }

    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, for example
     * O'Neil becomes O''Neil. A null input returns null, which string concatenation then writes as
     * the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs three queries in order: the product by the typed code, the outlet stock for that code
     * and expiry, then the price. The session product code and name come from the stock row if one
     * exists, otherwise from the product row, otherwise they are null.
     */
    private void cariDataSTO() {
        datalocal local = new datalocal(getApplicationContext(), "marketing");
        // Escape quotes so the typed product code cannot break the SQL literal
        String kodeProduk = autotext_product.getText().toString().replace("'", "''");
        String _Query_Product = "Select namaPRODUCTS, kodePRODUCTS " +
                " From product " +
                " where kodePRODUCTS = '" + kodeProduk + "'" +
                "  LIMIT 1 ";

        Cursor cursor_Product = local.select_ori(_Query_Product);
        if (cursor_Product.moveToFirst()) {
            session.set("kodePRODUCTS", cursor_Product.getString(cursor_Product.getColumnIndex("kodePRODUCTS")));
            session.set("namaPRODUCTS", cursor_Product.getString(cursor_Product.getColumnIndex("namaPRODUCTS")));
        } else {
            // A typed code that matches no product leaves no product to save under.
            session.set("kodePRODUCTS", null);
            session.set("namaPRODUCTS", null);
        }
        cursor_Product.close();

        // Nothing waits on this sync, so the stock query below reads whatever StockOutlet holds at
        // this moment.
        syncStockData(getApplicationContext());

        // The expiry is matched as month/year text. Month "03" and year "2025" give '03/2025';
        // with the placeholders still chosen it becomes 'Bulan/Tahun'.
        String _Query_StockOutlet = "Select qty_akhir, nama_produk, kode_produk, ex_date " +
                " From StockOutlet " +
                " where kode_produk = '" + kodeProduk + "'" +
                "        AND kode_outlet = '" + sqlText(session.get("kodeOUTLETS")) + "'" +
                "        AND ex_date = '" + autotext_ed_bulan.getSelectedItem().toString() + "/" +
                autotext_ed_tahun.getSelectedItem().toString() + "'" +
                "  LIMIT 1 ";

        Cursor cursor_StockOutlet = local.select_ori(_Query_StockOutlet);

        text_stock_outletproduct = (TextView) findViewById(R.id.text_stock_outletproduct);

        // A null cursor and an empty result both show a stock of 0.
        if (cursor_StockOutlet != null) {
            if (cursor_StockOutlet.moveToFirst()) {
                text_stock_outletproduct.setText(cursor_StockOutlet.getString(cursor_StockOutlet.getColumnIndex("qty_akhir")));
                session.set("kodePRODUCTS", cursor_StockOutlet.getString(cursor_StockOutlet.getColumnIndex("kode_produk")));
                session.set("namaPRODUCTS", cursor_StockOutlet.getString(cursor_StockOutlet.getColumnIndex("nama_produk")));
            } else {
                text_stock_outletproduct.setText("0");
            }

            cursor_StockOutlet.close();
        } else
            text_stock_outletproduct.setText("0");

        // The price is looked up by the session code the two steps above just set. A null code is
        // written into the query as the text null.
        String _Query_StockOutlet_harga = "Select hargaPRODUCTS " +
                " From product " +
                " where kodePRODUCTS = '" + sqlText(session.get("kodePRODUCTS")) + "'" +
                "  LIMIT 1 ";

        Cursor cursor_StockOutlet_harga = local.select_ori(_Query_StockOutlet_harga);
        text_stock_outletproduct = (TextView) findViewById(R.id.text_stock_outletproduct);
        if (cursor_StockOutlet_harga.moveToFirst()) {
            session.set("hargaPRODUCTS", cursor_StockOutlet_harga.getString(cursor_StockOutlet_harga.getColumnIndex("hargaPRODUCTS")));
        } else {
            // With no price row the stored hargaPRODUCTS keeps its earlier value, and the stock
            // label is reset to 0.
            text_stock_outletproduct.setText("0");
        }
        cursor_StockOutlet_harga.close();

    }


    /**
     * Looks up the product and stock of the fields as they are now, since the product can change
     * without a spinner change. Checks run in order: quantity entered, invoice entered, product
     * known, quantity above 0, resulting stock not negative, then expiry month and year chosen.
     * Each failure hides the dialog and stops.
     */
    private void insertSTO() {

        ProgressDialog Progress = ProgressDialog.show(InputPenerimaanActivity.this, "Saving your data . . .",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // The session is rebuilt here and cariDataSTO refreshes it, so the checks below see the
        // product for the current field values.
        session = new Session(getApplicationContext());
        cariDataSTO();
        String bulan = autotext_ed_bulan.getSelectedItem().toString();
        String tahun = autotext_ed_tahun.getSelectedItem().toString();

        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);
        edittext_nofaktur = (EditText) findViewById(R.id.edittext_nofaktur);

        if (edittext_qtyactual.getText().toString().equals("")) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Mohon input Qty Sales, Maksimum sejumlah " + text_stock_outletproduct.getText().toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        if (edittext_nofaktur.getText().toString().equals("")) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Mohon input No Faktur Sales  ", Toast.LENGTH_SHORT).show();
            return;
        }

        if (session.get("kodePRODUCTS") == null) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Mohon input produk ", Toast.LENGTH_SHORT).show();
            return;
        }

        Integer qtyTerima = Integer.valueOf(edittext_qtyactual.getText().toString());

        // This is the stock the lookup just wrote into the label, so the receipt is added to the
        // stock of the chosen expiry.
        Integer qtyOutlet = Integer.valueOf(text_stock_outletproduct.getText().toString());
        Integer qtyHasil = qtyOutlet + qtyTerima;

        if (qtyTerima <= 0) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Jumlah Penerimaan Tidak boleh dibawah atau sama dg 0 ", Toast.LENGTH_SHORT).show();
            return;
        }

        // qtyTerima is already above 0, so this fails only when the displayed stock is negative
        // enough, e.g. stock -5 plus 3 gives -2.
        if (qtyHasil < 0) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Jumlah Penerimaan Harap dicek kembali ", Toast.LENGTH_SHORT).show();
            return;
        }

        if (bulan.isEmpty() | tahun.isEmpty()) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Mohon input TAHUN dan BULAN Expired Date", Toast.LENGTH_SHORT).show();
            return;
        }

        // Index 0 of each spinner is a placeholder, so choosing it counts as no expiry given.
        if (bulan.equals("Bulan") | tahun.equals("Tahun")) {
            Progress.hide();
            Toast.makeText(getApplicationContext(), "Mohon input TAHUN dan BULAN Expired Date", Toast.LENGTH_SHORT).show();
            return;
        }


        dataserver server = new dataserver();
        final Map<String, String> request = new HashMap<String, String>();

        // The status pair sent depends on the type: HO sends "SO" with "HO", and TAC sends "PINJAM
        // IN" with "TAC IN". Any other type leaves both keys out of the request.
        if ("HO".equals(session.get("terima_type"))) {
            request.put("terima_type", "HO");
            request.put("statusPenerimaan", "SO");

        } else if ("TAC".equals(session.get("terima_type"))) {
            request.put("statusPenerimaan", "PINJAM IN");
            request.put("terima_type", "TAC IN");
        }


        request.put("kodeoutlet", session.get("kodeOUTLETS"));
        request.put("namaoutlet", session.get("namaOUTLETS"));
        request.put("kodeproduct", session.get("kodePRODUCTS"));
        request.put("namaproduct", session.get("namaPRODUCTS"));
        // The same expiry is sent in two forms: year then month, as in "202503", and month/year,
        // as in "03/2025".
        request.put("exdate", tahun + bulan);
        request.put("exdate2", bulan + "/" + tahun);
        // Sales amount and revenue are sent as 0, and only the received quantity is filled in.
        request.put("totalpendapatan", "0");
        request.put("penjualan", "0");
        request.put("penerimaan", qtyTerima.toString());
        request.put("kodespv", session.get("kodespvOUTLETS"));
        request.put("namaspv", session.get("namaspvOUTLETS"));
        request.put("nofaktur", edittext_nofaktur.getText().toString());


        // Both callbacks hide the dialog. On success the quantity, spinners and product text are
        // reset for the next item, and the invoice number is kept.
        server.newData(getApplicationContext(), sURL, request, new dataserver.VolleyCallback() {

            @Override
            public void onSuccess(JSONArray response) {
                Log.e("SIMPAN BOS", "onSuccess: " + response.toString(), null);
                Progress.hide();
                Toast.makeText(InputPenerimaanActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();
                edittext_qtyactual.setText("");
                autotext_ed_tahun.setSelection(0);
                autotext_ed_bulan.setSelection(0);
                autotext_product.setText("0");

            }

            @Override
            public void onError(String err_response) {
                Progress.hide();
                Toast.makeText(InputPenerimaanActivity.this, "Save data GAGAL : " + err_response, Toast.LENGTH_LONG).show();

            }
        });

    }


}
