/*
 * Lets a signed-in user report a gap between the system stock of a product at the current outlet
 * and the quantity actually counted, then posts that report to a web service. onCreate fills a
 * product autocomplete from the local product table and builds the expiry year, expiry month and
 * reason spinners. Each selection in the year or month spinner calls cariDataSTO, which copies the
 * local StockOutlet quantity for that product, outlet and expiry into the on-screen system-stock
 * field. insertSTO checks the form against that field and posts the difference, while
 * syncStockData downloads the outlet's stock again when the screen opens and when it is destroyed.
 * The cursor field is shared by cariDataSTO and onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class LaporSelisihActivity extends AppCompatActivity {

    /**
     * Supplies the login identity, the outlet and supervisor codes and names, and the action name
     * that switches the form into its single-reason mode.
     */
    private Session session;
    private AutoCompleteTextView autotext_product;
    private TextView autotext_keterangan_peringatan;
    /**
     * Holds the system quantity found by cariDataSTO; insertSTO parses it with Integer.valueOf, so
     * it is always set to a number, with "0" when no row matches.
     */
    private TextView text_stock_outletproduct;
    private Spinner autotext_ed_tahun;
    private Spinner autotext_ed_bulan;
    private EditText edittext_qtyactual;
    private Spinner autotext_keterangan;
    /**
     * Result of the latest StockOutlet lookup; it is closed before being replaced and again in
     * onDestroy.
     */
    private Cursor cursor;

    /**
     * The stock opname Url for Web Service processes
     */
    public String sURL =  "https://server.example/api/stockopname_selisih";

    /**
     *
     *  VARIABLES
     *
     */
    private static final String[] KETERANGAN = new String[]{
            "Barang Hilang",
            "Salah Expired Date",
            "Salah Quantity",
            "Retur",
            "Sales Non SPG",
            "Revisi Saldo Awal"
    };

    /**
     * Activity Methods
     */
    private void goTo(Context context, Class c) {
        // Only starts the target screen; callers that must leave this one call finish themselves.
        Intent intent = new Intent(context, c);
        startActivity(intent);
    }


    /**
     * Sends today's date and the session's outlet code to Data_StockOpnameActivity.syncStockOutlet
     * using the application context. Both callbacks are empty, so nothing waits for the download
     * and nothing on screen is refreshed from here.
     */
    public void syncStockData(Context context){

        //data local
        Data_StockOpnameActivity dStockOpname = new Data_StockOpnameActivity();

        //formatting the date
        Date mDate = new Date();
        // Gives an eight-digit year, month, day string with no separators.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
        String stodate = mDateFormat.format(mDate);

        //sync stock outlet data
        dStockOpname.syncStockOutlet(getApplicationContext(), stodate, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean isSuccess) {

            }

            @Override
            public void onError() {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starts another background stock download as the screen closes, then releases the lookup
        // cursor.
        syncStockData(getApplicationContext());

        if (cursor != null) {
            cursor.close();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laporselisih);

        //protect the Activity with session
        session = new Session(getApplicationContext());
        // A missing "nik" means nobody is signed in: open the login screen, finish this one and
        // return before any view is set up.
        if(session.get("nik") == null){
            goTo(this, LoginActivity.class);
            finish();
            return;
        }

        // Each product row becomes "code-name", for example code A1 and name X give "A1-X"; later
        // steps take the text before the first hyphen as the product code.
        String[] dAllowedOrder = new datalocal(getApplicationContext(),"marketing").DB2String("kodePRODUCTS || '-' || namaPRODUCTS",
                "product", "");

        // if has no allowed order
        if (dAllowedOrder.length==0) {
            // With no products the user is sent to ProductActivity, but this activity keeps
            // building its form with an empty suggestion list.
            Toast.makeText(getApplicationContext(), "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(this, ProductActivity.class);
        }

        ArrayAdapter<String> dataAdapterProduct = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, dAllowedOrder);
        autotext_product = (AutoCompleteTextView)findViewById(R.id.autotext_product);
        // Android treats a threshold below 1 as 1, so suggestions appear after the first typed
        // character.
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(dataAdapterProduct);


        autotext_keterangan_peringatan = (TextView)findViewById(R.id.autotext_keterangan_peringatan);
        // Stays empty until the reason "Revisi Saldo Awal" is selected.
        autotext_keterangan_peringatan.setText("");

        //create selection expired date
        String[] mListYears = new String[] {
                "Tahun",
                "2019","2020","2021","2022","2023","2024","2025","2026","2027","2028","2029","2030","2031"
        };

        // The first entry of each expiry list is a placeholder that insertSTO rejects.
        String[] mListMonths = new String[] {
                "Bulan",
                "01","02","03","04","05","06","07","08","09","10","11","12"
        };

        // The default reason list; its first entry is a prompt that is not in KETERANGAN, so
        // saving with it fails the reason check.
        String[] mKeteranganString = new String[] {
                "Pilih alasan disini ?",
                "Barang Hilang",
                "Salah Expired Date",
                "Salah Quantity",
                "Retur"
        };

        //just change the value, by customzing the condition
        if (session.get("sActionName").equals("REV SA ")){
            // For an action name of exactly "REV SA " (with the trailing space), the form is
            // locked to one reason and to the product and expiry stored in the session.
            mKeteranganString = new String[] {"Revisi Saldo Awal"};

            autotext_product.setText(session.get("DataStock_KodeProduct"));
            Toast.makeText(getApplicationContext(),session.get("DataStock_KodeProduct"),Toast.LENGTH_SHORT).show();

            //get year and month from exdate
            String[] mExDate = session.get("DataStock_ExDate").split("/");
            // DataStock_ExDate is split on "/" with the month before the slash and the year after;
            // each spinner then has only that one entry and no placeholder.
            String mMonth = mExDate[0];
            String mYear = mExDate[1];
            mListYears = new String[] {mYear};
            mListMonths = new String[] {mMonth};
        }

        ArrayAdapter<String> dadapterKeterangan = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, mKeteranganString);
        autotext_keterangan = (Spinner)findViewById(R.id.autotext_keterangan);
        autotext_keterangan.setAdapter(dadapterKeterangan);
        autotext_keterangan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only "Revisi Saldo Awal" shows the warning; choosing any other reason clears it.
                if (autotext_keterangan.getSelectedItem().toString().equals("Revisi Saldo Awal")){
                    autotext_keterangan_peringatan.setText("PERHATIAN ! \n Setelah Anda memilih 'Revisi Saldo Awal' maka stock dianggap VALID. \n Stock langsung berubah, dan Anda bisa langsung bertransaksi ! ");
                }else{
                    autotext_keterangan_peringatan.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(),"Mohon pilih alasan lapor selisih !", Toast.LENGTH_SHORT).show();
            }
        });

        text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        // Starts at "0" so the comparison in insertSTO can parse it even before any lookup has
        // run.
        text_stock_outletproduct.setText("0");

        //expired date year
        ArrayAdapter<String> dadapterEDYear = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,mListYears);
        autotext_ed_tahun = (Spinner)findViewById(R.id.ed_tahun);
        autotext_ed_tahun.setAdapter(dadapterEDYear);

        //expired date months
        ArrayAdapter<String> dadapterEDMonths = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,mListMonths);
        autotext_ed_bulan = (Spinner)findViewById(R.id.ed_bulan);
        autotext_ed_bulan.setAdapter(dadapterEDMonths);

        //EXPIRED DATE BULAN
        autotext_ed_bulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the expiry month looks up the system stock again with the current
                // product text and both spinner values.
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(),"Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });

        autotext_ed_tahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year spinner triggers the same lookup, so a change to either part of the
                // expiry refreshes the system quantity.
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(),"Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });

        // Action name and outlet name are joined directly, with no separator added.
        setTitle(session.get("sActionName") + session.get("namaOUTLETS"));

        //on button save execute for POST
        Button btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All checks and the upload happen in insertSTO.
                insertSTO();
            }
        });

        //on button See see selisih
        Button btn_seeselisih = (Button)findViewById(R.id.btn_historyselisih);
        btn_seeselisih.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTo(LaporSelisihActivity.this, LaporSelisihHistActivity.class);
            }
        });

        // the outlet's stock is downloaded on open too, since login empties StockOutlet
        syncStockData(getApplicationContext());
    }

    /**
     * Builds a StockOutlet query from the product code (the text before the first hyphen, with
     * single quotes doubled for the SQL literal), the session's outlet code and an expiry formed
     * as month, slash, year from the spinners. LIMIT 1 keeps only the first matching row.
     */
    private void cariDataSTO(){
        //format parsing
        String autoProductText = autotext_product.getText().toString();
        // Text without a hyphen gives a one-element array, so the whole text is used as the code.
        String[] tmp = autoProductText.split("-");

        //run query
        datalocal datalocal = new datalocal(getApplicationContext(), "marketing");

        //querysql build
        String cariQuery = "Select qty_akhir, nama_produk, kode_produk, ex_date "
                +" From StockOutlet "
                +" where kode_produk = '"+tmp[0].replace("'", "''")+"' "
                +"       AND kode_outlet = '"+session.get("kodeOUTLETS")+"' "
                +"       AND ex_date = '"+autotext_ed_bulan.getSelectedItem().toString()+"/"+autotext_ed_tahun.getSelectedItem().toString()+"' "
                +" LIMIT 1";


        // The previous lookup's cursor is closed before the field is overwritten so it is not left
        // open.
        if (cursor != null) cursor.close();
        cursor = datalocal.select_ori(cariQuery);


        text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        if(cursor!=null) {
            // Shows qty_akhir from the first row; a null cursor or an empty result shows "0"
            // instead.
            if(cursor.moveToFirst()) {
                text_stock_outletproduct.setText(cursor.getString(cursor.getColumnIndex("qty_akhir")));
            } else {
                text_stock_outletproduct.setText("0");
            }
        } else {
            text_stock_outletproduct.setText("0");
        }

    }


    /**
     * The progress dialog is shown first, and every failed check hides it, shows a toast and
     * returns. Checks run in this order: product code, empty expiry, expiry placeholders, reason
     * in KETERANGAN, empty quantity, then actual above system; only when all pass is the report
     * posted.
     */
    private void insertSTO() {
        final ProgressDialog dialog = ProgressDialog.show(this, "Saving your data . . .", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Reloads the session so the outlet and supervisor values sent are the current ones.
        session = new Session(getApplicationContext());

        //return message if there is no kodeproduct
        String autoProductText = autotext_product.getText().toString();
        String[] tmp = autoProductText.split("-");
        // An empty product field splits into one empty string, which this check catches.
        if (tmp[0].isEmpty()){
            dialog.hide();
            Toast.makeText(getApplicationContext(),"Silahkan ketik kode produk yang terjual !  ",Toast.LENGTH_SHORT).show();
            return;
        }

        //GET holder
        String ed_bulan = autotext_ed_bulan.getSelectedItem().toString();
        String ed_tahun = autotext_ed_tahun.getSelectedItem().toString();

        edittext_qtyactual = (EditText)findViewById(R.id.edittext_qtyactual);

        autotext_keterangan = (Spinner)findViewById(R.id.autotext_keterangan);
        // Only the reason "Sales Non SPG" is sent as status "DONE"; every other reason is sent as
        // "INPUT".
        String status = "INPUT";
        if(autotext_keterangan.getSelectedItem().toString().equals("Sales Non SPG")){
            status = "DONE";
        }

        //return message if ED bulan and tahun is kosong
        if (ed_bulan.isEmpty() | ed_tahun.isEmpty()){
            dialog.hide();
            Toast.makeText(getApplicationContext(),"Mohon input TAHUN dan BULAN Expired Date",Toast.LENGTH_SHORT).show();
            return;
        }

        //return message if ED bulan and tahun is not selected
        if (ed_bulan.equals("Bulan") | ed_tahun.equals("Tahun")){
            dialog.hide();
            Toast.makeText(getApplicationContext(),"Mohon input TAHUN dan BULAN Expired Date",Toast.LENGTH_SHORT).show();
            return;
        }

        //return message if KETERANGAN not valid
        if (!Arrays.asList(KETERANGAN).contains(autotext_keterangan.getSelectedItem().toString())){
            dialog.hide();
            Toast.makeText(getApplicationContext(),"Keterangan tidak valid !, hanya bisa \"Barang Hilang\", \"Salah Expired Date\", \"Salah Quantity\", \"Retur\",  \"Sales Non SPG\", ",Toast.LENGTH_SHORT).show();
            return;
        }

        //return message if QTY actual or KETERANGAN is kosong
        if (edittext_qtyactual.getText().toString().isEmpty() | autotext_keterangan.getSelectedItem().toString().isEmpty()){
            dialog.hide();
            Toast.makeText(getApplicationContext(),"Mohon Input QTY actual dan Keterangan yang ada di outlet !",Toast.LENGTH_SHORT).show();
            return;
        }

        //if ACTUAL LEBIH besar dari Sistem
        if (Integer.valueOf( edittext_qtyactual.getText().toString()) > Integer.valueOf( text_stock_outletproduct.getText().toString())){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Qty Aktual yang Anda input lebih besar dari Qty STOCK. " +
                    "Silahkan gunakan penerimaan Produk, dengan cara Input penerimaan sesuai selish produk. " +
                    "\n\n Untuk kasus produk "+tmp[0]+" di apotik "+session.get("namaOUTLETS")+" maka Anda input penerimaan sebesar "+(Integer.valueOf( edittext_qtyactual.getText().toString() ) - Integer.valueOf( text_stock_outletproduct.getText().toString() )))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            dialog.hide();
                        }
                    });
            AlertDialog dialog_ori = builder.create();
            dialog_ori.show();
            dialog.hide();
            return;
        }

        //Calculate the Selisih
        // System minus actual, never negative after the check above. For example, system 10 and
        // actual 7 sends qty 3.
        Integer selisih = Integer.valueOf( text_stock_outletproduct.getText().toString() ) -   Integer.valueOf( edittext_qtyactual.getText().toString() );


        dataserver Data_Server = new dataserver();
        Map<String, String> params = new HashMap<>();


        //put the value for the product
        params.put("kodeoutlet",session.get("kodeOUTLETS"));
        params.put("namaoutlet",session.get("namaOUTLETS"));
        // The product code is the text before the first hyphen, and the product name is everything
        // after it; for "A1-Vit C" the name is "Vit C". With no hyphen, indexOf gives -1, so the
        // name is the whole text.
        params.put("kodeproduct",tmp[0]);
        params.put("namaproduct",autoProductText.substring(autoProductText.indexOf("-") + 1));
        params.put("edbulan",ed_bulan);
        params.put("edtahun",ed_tahun);
        // exdate is year then month with no separator, while exdate2 is month, slash, year, the
        // same form used for ex_date in StockOutlet.
        params.put("exdate",ed_tahun+ed_bulan);
        params.put("exdate2",ed_bulan+"/"+ed_tahun);
        // Passing the quantities through Integer drops leading zeros, so a typed "007" is sent as
        // "7".
        params.put("qty_system",Integer.valueOf(text_stock_outletproduct.getText().toString()).toString());
        params.put("qty_actual",Integer.valueOf(edittext_qtyactual.getText().toString()).toString());
        params.put("keterangan",autotext_keterangan.getSelectedItem().toString());
        params.put("qty",selisih.toString());
        params.put("status",status);
        params.put("kodespv",session.get("kodespvOUTLETS"));
        params.put("namaspv",session.get("namaspvOUTLETS"));



        /**
         * POST the selisih data to server
         */
        Data_Server.newData(getApplicationContext(), sURL, params, new dataserver.VolleyCallback(){
            // After a successful save, the quantity is cleared and both expiry spinners go back to
            // their first entry; the product and reason are kept for the next report.
            @Override
            public void onSuccess(JSONArray result){
                dialog.hide();
                Toast.makeText(LaporSelisihActivity.this,"Save data berhasil",Toast.LENGTH_SHORT).show();

                edittext_qtyactual.setText("");
                autotext_ed_tahun.setSelection(0);
                autotext_ed_bulan.setSelection(0);

            }

            @Override
            public void onError(String result){
                dialog.hide();
                // Removes the JSON exception prefix and the type-conversion phrase from the error
                // text before showing it.
                Toast.makeText(LaporSelisihActivity.this,result.replace("org.json.JSONException:","").replace("of type java.lang.String cannot be converted to JSONObject",""),Toast.LENGTH_LONG).show();
            }
        });

    }

}
