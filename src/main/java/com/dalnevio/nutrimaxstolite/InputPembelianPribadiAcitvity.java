/*
 * Screen for entering a personal purchase: the user picks a product by name from the locally
 * stored product list, picks a discount type, enters a quantity and posts the purchase to the
 * server. Picking a product runs cariDataSTO, which looks the name up in the local product table
 * and stores its code, name and price, plus the id of the matching discount row, in the Session.
 * Later steps read these Session keys back instead of the widgets. The product's discount rules
 * are synced from the server into the local diskon_pribadi table and fill the discount-type
 * spinner, and a selection there shows that rule's expiry text. Saving calls cariDataSTO again so
 * the posted code, price and discount id match the current text and spinner, and it stops when the
 * quantity is empty or the name matches no product.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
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

public class InputPembelianPribadiAcitvity extends AppCompatActivity {
    /**
     * Local database name used for every datalocal opened here and as the target database of the
     * server sync.
     */
    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "diskon_pribadi";
    /**
     * Columns of the local discount table handed to syncNEWLocal on each sync; the server
     * projection requests these same fields.
     */
    public final String TABLE_COLUMN[] = {"_id",
            "diskon",
            "expired",
            "hargakhusus",
            "hargaproduk",
            "jenisdiskon",
            "kodeproduk",
            "mulaitanggal",
            "sampaitanggal"};
    private AutoCompleteTextView autotext_product;
    private Spinner jenispembelian;
    private TextView text_expiredDiskon;
    private EditText edittext_qtyactual,edittext_nofaktur;
    private datalocal dl;
    /**
     * Holds the result of the latest local query; cariDataSTO and isiJenisPembelian both overwrite
     * it.
     */
    private Cursor cursor;
    private SwipeRefreshLayout swipeContainer;
    private Session session;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpembelianpribadi);

        session = new Session(getApplicationContext());
        // Without an email in the session the user is sent to login and this screen is finished.
        if (session.get("email") == null) goTo(this, LoginActivity.class, true);
        // A missing nik opens login but leaves this screen on the back stack.
        if (session.get("nik") == null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        dl = new datalocal(getApplicationContext(),sLocalDatabase);
        String[] names = dl.DB2String("namaPRODUCTS ", "product","");
        // An empty local product list means nothing can be picked, so the user is sent to sync
        // products first.
        if(names.length == 0){
            Toast.makeText(getApplicationContext(), "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(this, ProductActivity.class, true);
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, names);
        autotext_product = (AutoCompleteTextView) findViewById(R.id.autotext_product);
        //Threshold set to 0 initially
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(adapter);

        //Isi jenis pembelian
        String[] jenis_pembelian = {"DISKON REGULER"};
        // Before any product is picked, the spinner offers only the regular discount.
        ArrayAdapter adapter_jenis_pembelian = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.select_dialog_item,jenis_pembelian);
        jenispembelian = (Spinner) findViewById(R.id.jenispembelian);
        jenispembelian.setAdapter(adapter_jenis_pembelian);
        autotext_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                // cariDataSTO puts the picked product's code into the session
                cariDataSTO();
                // An empty discount type selects the server-sync branch for this product's rules.
                isiJenisPembelian(session.get("kodePRODUCTS"),"");
                // only the picked product's discount types, from the local table as it is now
                String[] data = dl.DB2String("jenisdiskon", "diskon_pribadi","where kodeproduk = ?", session.get("kodePRODUCTS"));
                // When no local rule exists for this product, the spinner falls back to the single
                // regular option.
                if(data.length == 0){
                    String[] regular_diskon = {"DISKON REGULER"};
                    ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.select_dialog_item, regular_diskon);
                    jenispembelian = (Spinner) findViewById(R.id.jenispembelian);
                    jenispembelian.setAdapter(adapter);
                }else{
                    ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.select_dialog_item, data);
                    jenispembelian = (Spinner) findViewById(R.id.jenispembelian);
                    jenispembelian.setAdapter(adapter);
                }
            }
        } );
        jenispembelian.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A non-empty type takes the local branch, which shows the expiry of the rule
                // valid today for this product and type.
                isiJenisPembelian(session.get("kodePRODUCTS"),jenispembelian.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertPembelian();
            }
        });


        Button btn_selesai = (Button) findViewById(R.id.btn_selesai);
        btn_selesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTo(InputPembelianPribadiAcitvity.this, ViewPembelianPribadiActivity.class, true);
            }
        });
    }

    public void isiJenisPembelian(String kodeProduk, String jenisDiskon){
        dataserver ds = new dataserver();
        Map<String, String> params = new HashMap<String, String>();
        Date d = new Date();
        // Dates are formatted as zero-padded year-month-day, so comparing them as strings, in both
        // the JSON filter and the SQL, follows calendar order.
        String dsdf = new SimpleDateFormat("yyyy-MM-dd").format(d);
        String query = "";
        // An empty type means fetching this product's rules from the server; any other value means
        // looking up the selected rule locally.
        if(jenisDiskon.equals("")){
            // escape the product code so it stays a JSON string value
            String kodeProdukJson = kodeProduk.replace("\\", "\\\\").replace("\"", "\\\"");
            // The filter keeps active rules that have started by today and end today or later,
            // with the literal "undefined" in sampaitanggal standing for no end date.
            query = "{\n" +
                    "\"$and\": [\n" +
                    "        { \"$or\": [ { \"sampaitanggal\": { \"$gte\" : \""+dsdf+"\" } }, { \"sampaitanggal\" : \"undefined\" } ] },\n" +
                    "        { \"mulaitanggal\" :{\"$lte\":\""+dsdf+"\"} },\n" +
                    "        {\"aktifYN\":true},\n" +
                    "        {\"kodeproduk\":\""+kodeProdukJson+"\"}\n" +
                    "    ]\n" +
                    "}";
            params.put("scollections", sLocalTable);
            params.put("sprojections", "{\"_id\":1,\"jenisdiskon\":1,\"diskon\":1,\"kodeproduk\":1,\"expired\":1,\"hargakhusus\":1,\"hargaproduk\":1,\"mulaitanggal\":1,\"sampaitanggal\":1}");
            // At most three rules are requested.
            params.put("slimit", "3");
            params.put("sfilter", query);
            // The downloaded rows are written to the local diskon_pribadi table using the
            // TABLE_COLUMN names.
            ds.syncNEWLocal(getApplicationContext(), "https://server.example/getDataGeneral", params, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean hasil) {
                    // The spinner refresh below reads with no where clause, so it lists the
                    // jenisdiskon of every row in the local table, not only this product's. On a
                    // false result the spinner is left as it was.
                    Log.e("TEST", "BERHASIL", null);
                    // the spinner lists the discount types just downloaded
                    if (hasil) jenispembelian.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.select_dialog_item, dl.DB2String("jenisdiskon", "diskon_pribadi","")));
                }

                @Override
                public void onError() {
                    Toast.makeText(getApplicationContext(), "Error get jenis pembelian", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            // single quotes are doubled so the values stay SQL string literals
            cursor=dl.select_ori("Select expired  From diskon_pribadi  where jenisdiskon = '"+jenispembelian.getSelectedItem().toString().replace("'", "''")+"'  and kodeproduk = '"+String.valueOf(kodeProduk).replace("'", "''")+"'  and (sampaitanggal >= '"+dsdf+"' or sampaitanggal = 'undefined')  and mulaitanggal <= '"+dsdf+"'  LIMIT 1");
            // The query above uses the spinner's current item rather than the jenisDiskon
            // argument, applies the same date window as the server filter, and with LIMIT 1 reads
            // only the first matching rule's expiry.
            String text_expired = "";
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    text_expired = cursor.getString(cursor.getColumnIndex("expired"));
                }
            }
            text_expiredDiskon = (TextView) findViewById(R.id.text_expiredDiskon);
            // When no rule matches or its expiry is empty, the label keeps whatever it showed
            // before.
            if(!"".equals(text_expired)) text_expiredDiskon.setText(text_expired);
        }

    }

    private void insertPembelian() {
        // The dialog is hidden on every exit path below: each validation failure and both server
        // callbacks.
        final ProgressDialog loading = ProgressDialog.show(InputPembelianPribadiAcitvity.this, "Saving your data . . .",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        session = new Session(getApplicationContext());
        // Refreshes the session's product code, name, price and idDiskon from the current text and
        // spinner before they are posted.
        boolean adaProduk = cariDataSTO();
        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);
        // Quantity is checked before the product, so when both are missing only the quantity
        // message appears.
        if(edittext_qtyactual.getText().toString().equals("")){
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input Qty yang ingin dibeli", Toast.LENGTH_SHORT).show();
        }else if(!adaProduk){
            // a product text that matches no product would post the previous product
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon pilih produk", Toast.LENGTH_SHORT).show();
        }else{
            dataserver ds = new dataserver();
            Map<String, String> params = new HashMap<String, String>();
            Date d = new Date();
            String dsdf = new SimpleDateFormat("yyyy-MM-dd").format(d);

            params.put("tanggal", dsdf);
            // kodeoutlet and userid both carry niplama, and namaoutlet and username both carry
            // nama.
            params.put("kodeoutlet", session.get("niplama"));
            params.put("namaoutlet", session.get("nama"));
            params.put("kodeproduk", session.get("kodePRODUCTS"));
            params.put("namaproduk", session.get("namaPRODUCTS"));
            params.put("hargaproduk", session.get("hargaPRODUCTS"));
            params.put("jenisdiskon", jenispembelian.getSelectedItem().toString());
            params.put("qty", edittext_qtyactual.getText().toString());

            params.put("kodekota", session.get("kodekota_karyawan"));
            // idDiskon is "0" when cariDataSTO found no rule valid today for this product and
            // type.
            params.put("iddiskon", session.get("idDiskon"));
            params.put("userid", session.get("niplama"));
            params.put("username", session.get("nama"));

            ds.newDataAPIGO(getApplicationContext(), "https://server.example/InsertPembelianPribadiMobile", params, new dataserver.Callback_dataserverAPIGO() {

                @Override
                public void onSuccess(Boolean hasil) {
                    loading.hide();
                    // A false result leaves the inputs as entered, so the same entry can be sent
                    // again.
                    if (!hasil) {
                        Toast.makeText(InputPembelianPribadiAcitvity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(InputPembelianPribadiAcitvity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();
                    // After a successful save, product and quantity are cleared so the next entry
                    // starts empty, while the spinner keeps its items.
                    autotext_product.setText("");
                    edittext_qtyactual.setText("");
                }

                @Override
                public void onError(String alasan) {
                    loading.hide();
                    Toast.makeText(InputPembelianPribadiAcitvity.this, "Save data GAGAL : "+alasan, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** Whether the product text names a product; only then are its code, name and price put in the session. */
    private boolean cariDataSTO() {
        new Data_StockOpnameActivity();
        // A local datalocal instance, separate from the field of the same name.
        datalocal dl = new datalocal(getApplicationContext(),sLocalDatabase);
        //kode produk
        cursor=dl.select_ori("Select namaPRODUCTS, kodePRODUCTS, hargaPRODUCTS  From product  where namaPRODUCTS = '"+autotext_product.getText().toString().replace("'", "''")+"'  LIMIT 1");
        // An empty result makes moveToFirst false, and the session then keeps the previous
        // product's code, name and price.
        boolean adaProduk = cursor.moveToFirst();
        if(adaProduk){
            session.set("kodePRODUCTS", cursor.getString(cursor.getColumnIndex("kodePRODUCTS")));
            session.set("namaPRODUCTS", cursor.getString(cursor.getColumnIndex("namaPRODUCTS")));
            session.set("hargaPRODUCTS", cursor.getString(cursor.getColumnIndex("hargaPRODUCTS")));
        }

        // The discount-id lookup below uses the session's kodePRODUCTS, which still belongs to the
        // previous product when the name matched nothing; String.valueOf turns a missing code into
        // "null".
        Date d = new Date();
        String dsdf = new SimpleDateFormat("yyyy-MM-dd").format(d);
        //iddiskon
        cursor=dl.select_ori("Select _id  From diskon_pribadi  where jenisdiskon = '"+jenispembelian.getSelectedItem().toString().replace("'", "''")+"'  and kodeproduk = '"+String.valueOf(session.get("kodePRODUCTS")).replace("'", "''")+"'  and (sampaitanggal >= '"+dsdf+"' or sampaitanggal = 'undefined')  and mulaitanggal <= '"+dsdf+"'  LIMIT 1");
        // Resetting to "0" first keeps an id from an earlier product or type from being posted
        // when no rule matches now.
        session.set("idDiskon","0");
        if(cursor != null){
            if(cursor.moveToFirst()){
                session.set("idDiskon", cursor.getString(cursor.getColumnIndex("_id")));
            }
        }else{
            session.set("idDiskon","0");
        }
        return adaProduk;
    }

    /**
     * Starts cls and finishes the current activity when isFinish is true; unboxing isFinish means
     * a null argument throws a NullPointerException.
     */
    private void goTo(Context context, Class<?> cls, Boolean isFinish) {
        Intent intent = new Intent(context, cls);
        startActivity(intent);
        if (isFinish) finish();
    }

}
