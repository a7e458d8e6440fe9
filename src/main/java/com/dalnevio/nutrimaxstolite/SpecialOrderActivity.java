/*
 * Records a special order for the outlet held in the session and posts it to the server. onCreate
 * sends a user with no nik in the session to login, fills the product autocomplete from the local
 * product table, and sets up three date spinners. The save button runs insertSTO. It resolves the
 * typed product name to a code through cariDataSTO, validates the fields, and posts them with
 * dataserver.newData. The finish button clears the chosen product from the session and opens the
 * special order detail screen, and every destroy triggers syncStockData for today's outlet stock.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class SpecialOrderActivity extends AppCompatActivity {
    private static final String[] KETERANGAN = {"Barang Hilang", "Salah Expired Date", "Salah Quantity", "Retur", "Sales Non SPG"};
    /**
     * The endpoint that insertSTO posts each order to.
     */
    public String sURL = "https://api.example/MenaraAPI/special_order";
    private AutoCompleteTextView autotext_product;
    private EditText edittext_qtyactual, edittext_nofaktur;
    private TextView text_stock_outletproduct;
    private Spinner autotext_ed_bulan, autotext_ed_tahun, autotext_ed_tanggal;
    /**
     * Key-value state shared across screens: the outlet comes from it, and cariDataSTO writes the
     * resolved product code and name into it for insertSTO to read.
     */
    private Session session;
    /**
     * Holds only the latest product lookup; cariDataSTO closes the previous one before each query,
     * and onDestroy closes the last.
     */
    private Cursor cursor;
    private View stockopname_form;
    private View mProgressView;

    /**
     * No intent flags are set, so the target is pushed onto the current task while this screen
     * finishes.
     */
    private void goTo(Context context, Class clas) {
        Intent next = new Intent(context, clas);
        startActivity(next);
        finish();
    }

    /**
     * Passes today's date as yyyyMMdd and the session outlet code. Both callbacks are empty, so
     * neither the result nor a failure reaches the user.
     */
    public void syncStockData(final Context context) {
        Data_StockOpnameActivity dStockOpname = new Data_StockOpnameActivity();
        Date d = new Date();
        String s = new SimpleDateFormat("yyyyMMdd").format(d);
        dStockOpname.syncStockOutlet(getApplicationContext(), s, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialorder);


        session = new Session(getApplicationContext());
        // Returning here skips all view setup, because the activity is already finishing toward
        // login.
        if (session.get("nik") == null) {
            goTo(this, LoginActivity.class);
            return;
        }

        datalocal dbdata = new datalocal(getApplicationContext(), "marketing");
        String[] listProduct = dbdata.DB2String("namaPRODUCTS", "product", "");
        // With an empty product list the user is sent to ProductActivity. No return follows, so
        // the setup below still runs with an empty adapter.
        if (listProduct.length == 0) {
            Toast.makeText(getApplicationContext(), "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(this, ProductActivity.class);
        }

        final ArrayAdapter<String> adapter_product = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, listProduct);

        autotext_product = (AutoCompleteTextView)
                findViewById(R.id.autotext_product);
        // AutoCompleteTextView raises any threshold below 1 to 1, so suggestions appear after the
        // first typed character.
        autotext_product.setThreshold(0);

        autotext_product.setAdapter(adapter_product);

        setTitle("Special Order " + session.get("namaOUTLETS"));

        // Index 0 of each date spinner is a placeholder label, not a value. Saving while one is
        // selected is refused.
        String[] entry_tahun = {"Thn", "2018", "2019", "2020", "2021", "2022", "2023", "2024", "2025", "2026", "2027", "2028", "2029", "2030"};
        final ArrayAdapter<String> adapter_tahun = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, entry_tahun);
        autotext_ed_tahun =
                (Spinner) findViewById(R.id.ed_tahun);
        autotext_ed_tahun.setAdapter(adapter_tahun);

        String[] entry_bulan = {"Bln", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        final ArrayAdapter<String> adapter_bulan = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, entry_bulan);
        autotext_ed_bulan =
                (Spinner) findViewById(R.id.ed_bulan);
        autotext_ed_bulan.setAdapter(adapter_bulan);

        String[] entry_tanggal = {"Tgl", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        final ArrayAdapter<String> adapter_tanggal = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, entry_tanggal);
        autotext_ed_tanggal =
                (Spinner) findViewById(R.id.ed_tanggal);
        autotext_ed_tanggal.setAdapter(adapter_tanggal);


        // Selection changes need no handling here, because insertSTO reads the chosen positions
        // when saving.
        autotext_ed_bulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan pengiriman", Toast.LENGTH_SHORT).show();
            }
        });

        autotext_ed_tahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan pengiriman", Toast.LENGTH_SHORT).show();
            }
        });

        Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSTO();
            }
        });

        Button btn_selesai = (Button) findViewById(R.id.btn_selesaiInputSales);
        btn_selesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the chosen product and its position so the next screen starts without
                // one, and stores DATE as Outlet_ViewMode before leaving.
                session.set("urutProduct", "0");
                session.set("kodePRODUCTS", null);
                session.set("namaPRODUCTS", null);
                session.set("Outlet_ViewMode", "DATE");
                goTo(SpecialOrderActivity.this, SpecialOrder_DetailActivity.class);
            }
        });

        stockopname_form = findViewById(R.id.stockopname_form);
        mProgressView = findViewById(R.id.stockopname_progress);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including after goTo finishes the screen, so leaving by any
        // route requests a stock sync.
        syncStockData(getApplicationContext());
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * When no product has exactly this name, kodePRODUCTS and namaPRODUCTS are cleared, so no
     * product chosen earlier is sent and insertSTO refuses the save.
     */
    private void cariDataSTO() {
        datalocal db = new datalocal(getApplicationContext(), "marketing");
        // Quotes in the product name are doubled so the SQL literal stays intact
        if (cursor != null) cursor.close();
        cursor = db.select_ori("Select namaPRODUCTS, kodePRODUCTS  From product  where namaPRODUCTS = '" + autotext_product.getText().toString().replace("'", "''") + "'  LIMIT 1");
        // The match is on the full typed name, not a prefix; LIMIT 1 keeps only the first row if
        // names repeat.
        if (cursor.moveToFirst()) {
            session.set("kodePRODUCTS", cursor.getString(cursor.getColumnIndex("kodePRODUCTS")));
            session.set("namaPRODUCTS", cursor.getString(cursor.getColumnIndex("namaPRODUCTS")));
        } else {
            session.set("kodePRODUCTS", null);
            session.set("namaPRODUCTS", null);
        }
    }

    private void insertSTO() {
        // The dialog appears before validation, so each early return below has to hide it.
        final ProgressDialog loading = ProgressDialog.show(this, "Saving your data . . .", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        session = new Session(getApplicationContext());
        // The product is resolved again on every save, so the code sent always matches the current
        // text rather than an earlier choice.
        cariDataSTO();

        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);
        edittext_nofaktur = (EditText) findViewById(R.id.edittext_nofaktur);

        // Checks run in order and stop at the first failure: quantity, note, product, then date.
        // Quantity is checked only for being non-empty.
        if (edittext_qtyactual.getText().toString().equals("")) {
            loading.hide();
            // text_stock_outletproduct is null-checked, and when it is null the maximum in the
            // message is left blank.
            Toast.makeText(getApplicationContext(), "Mohon input Qty Sales, Maksimum sejumlah " + (text_stock_outletproduct != null ? text_stock_outletproduct.getText().toString() : ""), Toast.LENGTH_SHORT).show();
            return;
        } else if (edittext_nofaktur.getText().toString().equals("")) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input keterangan Special Order  ", Toast.LENGTH_SHORT).show();
            return;
        } else if (session.get("kodePRODUCTS") == null) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Product Tidak VALID !", Toast.LENGTH_SHORT).show();
            return;
        } else if (autotext_ed_tahun.getSelectedItemPosition() == 0 || autotext_ed_bulan.getSelectedItemPosition() == 0 || autotext_ed_tanggal.getSelectedItemPosition() == 0) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon pilih tanggal pengiriman", Toast.LENGTH_SHORT).show();
            return;
        } else {
            dataserver dataserver= new dataserver();

            // Form fields are sent by name. For tanggal, the four year digits are followed by,
            // say, month entry "07" and day entry "09", ending in 0709 for eight digits in all.
            Map<String, String> params = new HashMap<>();
            // Year, month and day are concatenated into yyyyMMdd; a placeholder left selected is
            // refused above.
            params.put("tanggal", autotext_ed_tahun.getSelectedItem().toString() + autotext_ed_bulan.getSelectedItem().toString() + autotext_ed_tanggal.getSelectedItem().toString());
            // Outlet code and name come from the session, not from this form.
            params.put("kodeoutlet", session.get("kodeOUTLETS"));
            params.put("namaoutlet", session.get("namaOUTLETS"));
            // Both product values were set by cariDataSTO at the start of this save.
            params.put("kodeproduk", session.get("kodePRODUCTS"));
            params.put("namaproduk", session.get("namaPRODUCTS"));
            params.put("keterangan",  edittext_nofaktur.getText().toString());
            params.put("qty", edittext_qtyactual.getText().toString());


            // Both callbacks hide the dialog and report the outcome; only success resets the form.
            dataserver.newData(getApplicationContext(), sURL, params, new dataserver.VolleyCallback() {
                @Override
                public void onSuccess(JSONArray result) {
                    loading.hide();
                    Toast.makeText(SpecialOrderActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();

                    // The spinners return to their placeholders, so the next save needs a new
                    // date.
                    autotext_ed_tahun.setSelection(0);
                    autotext_ed_bulan.setSelection(0);
                    autotext_ed_tanggal.setSelection(0);
                    // With the product text set to "0", the next save's lookup finds no product
                    // unless one is named exactly 0, so a product must be picked again. Quantity
                    // and note keep their text.
                    autotext_product.setText("0");
                }

                @Override
                public void onError(String result) {
                    loading.hide();
                    // The server's error text is shown as given, in a longer toast than the
                    // success message.
                    Toast.makeText(SpecialOrderActivity.this, "Save data GAGAL : " + result, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
