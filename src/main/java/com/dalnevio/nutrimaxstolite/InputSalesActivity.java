/*
 * Records a sale or a TAC out of one product at the outlet held in the Session, checking it
 * against the outlet's local stock first and then posting it to the server. onCreate fills a
 * product AutoCompleteTextView from the local "product" table and two expiry spinners for month
 * and year. A change of either spinner runs cariDataSTO, which shows the stock for that product
 * and expiry and stores the product code, name and price in the Session. The save button runs
 * insertSTO, which reads those Session values, builds the request parameters and sends them
 * through dataserver. Local outlet stock is resynced through syncStockData before each lookup,
 * after each successful save, on a new invoice and on destroy.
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

public class InputSalesActivity  extends AppCompatActivity {
     private static final String[] KETERANGAN = new String[]{
        "Barang Hilang", "Salah Expired Date", "Salah Quantity", "Retur", "Sales Non SPG"
    };
    /**
     * Starts the target activity from ctx. When closeAfter is true this activity is finished as
     * well, so Back does not return to it.
     */
    private void goTo(Context ctx, Class target, Boolean closeAfter) {
        Intent go_to_page = new Intent(ctx, target);
        startActivity(go_to_page);

        if (closeAfter) finish();
    }
    /**
     * dl is created again in cariDataSTO. cursor holds only the latest query result, and it is
     * closed before each replacement and in onDestroy.
     */
    private datalocal dl; private Cursor cursor;
    private AutoCompleteTextView autotext_product;
    private TextView text_stock_outletproduct;
    Context ctx;
    private Session session;
    private Spinner autotext_ed_tahun;
    private Spinner autotext_ed_bulan;
    private EditText edittext_qtyactual;
    /**
     * Suffix added to the invoice number. It is null until the first save, which sets it to 0, and
     * it grows by one after each successful save of this activity instance. For example, nofaktur
     * "F1" is sent as "F1-0" and then as "F1-1".
     */
    private Integer urutNomor;
    public String sURL = "https://api.example/insert_SalesSTO";

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Outlet stock is resynced when the screen closes, and then the last query cursor is
        // released.
        syncStockData(getApplicationContext());
        if (cursor != null) cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputsales);

        ctx = getApplicationContext();
        session = new Session(ctx);
        // Without a "nik" in the session the user is sent to login, and the return skips all view
        // setup.
        if (session.get("nik") == null) {
            goTo(InputSalesActivity.this, LoginActivity.class, true);
            return;
        }


        // DECLARATION
        // -----------
        dl = new datalocal(ctx, "marketing");

        // Each entry is the product code and name joined by "-", for example code "P01" and name
        // "Susu" give "P01-Susu". cariDataSTO and insertSTO split on that dash, so for a name that
        // contains "-" only the part before its first dash becomes aProduk[1].
        String[] aPRODUCTS = dl.DB2String("kodePRODUCTS || '-' || namaPRODUCTS ", "product", "");
        // An empty product table sends the user to the product screen and finishes this one.
        if (aPRODUCTS.length == 0) {
            Toast.makeText(ctx, "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(InputSalesActivity.this, ProductActivity.class, true);

        }

        ArrayAdapter<String> adapterProduk = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, aPRODUCTS);
        autotext_product = (AutoCompleteTextView)findViewById(R.id.autotext_product);
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(adapterProduk);

        setTitle("Sales " + session.get("namaOUTLETS"));

        this.text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        // The stock label starts at "0". insertSTO parses this text as the stock in hand, so it
        // must always hold a whole number.
        this.text_stock_outletproduct.setText("0");

        // Position 0 is the placeholder "Tahun". Both cariDataSTO and insertSTO refuse to continue
        // while it is selected, and a successful save resets the spinner to it.
        String[] aTahun = new String[]{
                "Tahun", "2019", "2020", "2021", "2022", "2023", "2024", "2025",
                "2026", "2027", "2028", "2029", "2030", "2031", "2032", "2033"
        };
        ArrayAdapter<String> adapterTahun = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, aTahun);
        autotext_ed_tahun = (Spinner) findViewById(R.id.ed_tahun);
        autotext_ed_tahun.setAdapter(adapterTahun);

        // Months are two digits with a "Bulan" placeholder first. This lets cariDataSTO match
        // ex_date values written as MM/YYYY, for example "03/2021".
        String[] aBulan = new String[]{
                "Bulan", "01", "02", "03", "04", "05", "06", "07",
                "08", "09", "10", "11", "12"
        };
        ArrayAdapter<String> adapterBulan = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, aBulan);
        autotext_ed_bulan = (Spinner) findViewById(R.id.ed_bulan);
        autotext_ed_bulan.setAdapter(adapterBulan);

        // Choosing a month or a year reruns the stock and price lookup for whatever product text
        // is typed at that moment.
        this.autotext_ed_bulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Toast.makeText(ctx, "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });

        this.autotext_ed_tahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Toast.makeText(ctx, "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });

        Button btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View poButton)
            {
                insertSTO();
            }
        });

        Button btn_selesaiInputSales = (Button)findViewById(R.id.btn_selesaiInputSales);
        btn_selesaiInputSales.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View poButton)
            {
                // Clears the product that cariDataSTO stored in the session before opening the
                // outlet detail. This activity stays open because closeAfter is false.
                session.set("urutProduct", "0");
                session.set("kodePRODUCTS", null);
                session.set("namaPRODUCTS", null);
                session.set("Outlet_ViewMode", "DATE");

                goTo(InputSalesActivity.this, OutletDetailActivity.class, false);
            }
        });

        Button btn_NewFaktur = (Button)findViewById(R.id.btn_NewFaktur);
        btn_NewFaktur.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View poButton)
            {
                session.set("urutProduct", "0");
                session.set("kodePRODUCTS", null);
                session.set("namaPRODUCTS", null);
                session.set("Outlet_ViewMode", "DATE");

                // Stock is resynced before the user moves on to enter a new invoice.
                syncStockData(getApplicationContext());
                goTo(InputSalesActivity.this, InputSalesFakturActivity.class, false);
            }
        });

        edittext_qtyactual = (EditText)findViewById(R.id.edittext_qtyactual);
        TextView view = (TextView)findViewById(R.id.textView_keterangan);
        view.setText("");
        // sales_type only changes the labels here. Any value other than "SALES" or "TAC" keeps the
        // layout defaults and the "Sales " title set above.
        if ("SALES".equals(session.get("sales_type")))
        {
            setTitle("SALES " + session.get("namaOUTLETS"));
            edittext_qtyactual.setHint("Qty Sales");
            btn_save.setText("Simpan Sales");
        }
        else if ("TAC".equals(session.get("sales_type")))
        {
            setTitle("TAC OUT " + session.get("namaOUTLETS"));
            view.setText("Infokan Kode TAC berikut ke Penerima TAC");
            btn_save.setText("Simpan TAC Out");
            edittext_qtyactual.setHint("Qty TAC Keluar");
        }
    }

    /*
    * =======================
    * SYNC STOCK PRODUCT DATA
    * =======================
    * */

    /**
     * Fungsi ini melakukan syncronize data yang berasal dari server, ke dalam database lokal HP/tablet
     */
    public void syncStockData(final Context context) {
        // Today's date is formatted as yyyyMMdd and passed with the session outlet code to
        // syncStockOutlet. Both callbacks are empty, so the outcome is never shown to the user.
        Data_StockOpnameActivity op = new Data_StockOpnameActivity();
        Date oDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String sTanggal = dateFormat.format(oDate);
        op.syncStockOutlet(getApplicationContext(), sTanggal, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver(){

            @Override
            public void onSuccess(Boolean f) {
            }

            @Override
            public void onError() {
            }
        });

    }

    /**
     * Checks that a product is typed and that a month and a year are chosen, then resyncs stock.
     * It reads qty_akhir for that product, outlet and expiry into the stock label, then reads the
     * product's price. Results go to the Session, where insertSTO picks them up.
     */
    private void cariDataSTO() {
        dl = new datalocal(ctx, "marketing");

        // "P01-Susu" splits into ["P01", "Susu"]. An empty field gives [""], which the next check
        // catches.
        String[] PROD_Value = autotext_product.getText().toString().split("-");

        if("".equals(PROD_Value[0]))
        {
            Toast.makeText(ctx, "Silahkan ketik produk yang terjual !  "  , Toast.LENGTH_SHORT).show();
            return;

        } if(autotext_ed_tahun.getSelectedItem().toString() == "Tahun") {
            Toast.makeText(ctx, "Silahkan PILIH Tahun Exdate !  "  , Toast.LENGTH_SHORT).show();
            return;

        }

        if(autotext_ed_bulan.getSelectedItem().toString() == "Bulan") {
            Toast.makeText(ctx, "Silahkan PILIH Bulan Exdate !  "  , Toast.LENGTH_SHORT).show();
            return;

        }

        // Local stock is refreshed before the StockOutlet table is read.
        syncStockData(getApplicationContext());

        // escape single quotes so typed text cannot break out of the SQL literal
        String sKodeProduk = PROD_Value[0].replace("'", "''");
        // String.valueOf turns a missing outlet code into the text "null" rather than throwing.
        String sKodeOutlet = String.valueOf(session.get("kodeOUTLETS")).replace("'", "''");

        // ex_date is matched as month/year, for example month "03" and year "2021" give '03/2021'.
        // LIMIT 1 takes the first matching row.
        String sQuery = "Select qty_akhir, nama_produk, kode_produk, ex_date " +
                " From StockOutlet " +
                " where kode_produk = '" + sKodeProduk + "'" +
                "        AND kode_outlet = '" + sKodeOutlet + "'" +
                "        AND ex_date = '" + autotext_ed_bulan.getSelectedItem().toString() + "/" + autotext_ed_tahun.getSelectedItem().toString() + "'" +
                "  LIMIT 1";

        if (cursor != null) cursor.close();
        cursor = dl.select_ori(sQuery);
        this.text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        // The label is reset before reading, so a failed lookup never shows the stock of the
        // product looked up before.
        this.text_stock_outletproduct.setText("0");
        if (cursor  != null){
            if (cursor.moveToFirst()) {
                this.text_stock_outletproduct.setText(cursor.getString(cursor.getColumnIndex("qty_akhir")));
                session.set("kodePRODUCTS", cursor.getString(cursor.getColumnIndex("kode_produk")));
                session.set("namaPRODUCTS", cursor.getString(cursor.getColumnIndex("nama_produk")));
            }
            else {
                // With no matching row the stock shows 0, while kodePRODUCTS and namaPRODUCTS in
                // the session keep their earlier values.
                Log.e("TEST", "cariDataSTO: NOOOOOOOOOOO ", null);
                this.text_stock_outletproduct.setText("0");
            }

        } else {
            this.text_stock_outletproduct.setText("0");
        }


        //========================================

        sQuery = "Select hargaPRODUCTS " +
                " From product " +
                " where kodePRODUCTS = '" + sKodeProduk + "'" +
                "  LIMIT 1";

        if (cursor != null) cursor.close();
        // The price lookup uses the same escaped product code as the stock query.
        cursor = dl.select_ori(sQuery);
        this.text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        if (cursor.moveToFirst()) {
            session.set("hargaPRODUCTS", cursor.getString(cursor.getColumnIndex("hargaPRODUCTS")));
        }
        else {
            // No price for this product: an earlier product's price must not stay for insertSTO.
            session.set("hargaPRODUCTS", null);
            Toast.makeText(ctx, "Harga Produk tidak valid !  "  , Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fungsi ini mengirim data sales outlet ke server secara online
     */
    private void insertSTO() {
        // The first save of this activity instance numbers its invoice with suffix 0.
        if (urutNomor == null) urutNomor=0;

        final ProgressDialog loading = ProgressDialog.show(InputSalesActivity.this,
                "Saving your data . . .",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                true);
        session = new Session(ctx);
        final String sBulan = autotext_ed_bulan.getSelectedItem().toString();
        final String sTahun = autotext_ed_tahun.getSelectedItem().toString();
        edittext_qtyactual = (EditText)findViewById(R.id.edittext_qtyactual);
        // An empty quantity is refused. The message quotes the stock shown as the maximum.
        if (edittext_qtyactual.getText().toString().equals(""))
        {
            loading.hide();
            Toast.makeText(ctx, "Mohon input Qty Sales, Maksimum sejumlah " + text_stock_outletproduct.getText().toString(), Toast.LENGTH_SHORT).show();
            return;

        }
        // The invoice number must already be in the session before any sale can be saved.
        if (session.get("nofaktur") == null || session.get("nofaktur").equals("")) {
            loading.hide();
            Toast.makeText(ctx, "Mohon input No Faktur Sales  "  , Toast.LENGTH_SHORT).show();
            return;

        }

        // Both texts go through Integer.valueOf, so text that is not a whole number throws
        // NumberFormatException here.
        Integer iqtyInput = Integer.valueOf(edittext_qtyactual.getText().toString());
        Integer iqtyDatabase = Integer.valueOf(text_stock_outletproduct.getText().toString());
        Integer iStockAkhir = 0;

        // Stock left after the sale, for example 10 in stock minus 3 sold gives 7.
        iStockAkhir = iqtyDatabase - iqtyInput;
        final String[] aProduk = autotext_product.getText().toString().split("-");

        final ProgressDialog loading2;
        loading2 = ProgressDialog.show(InputSalesActivity.this, "Proses Simpan Sales", "Mohon bersabar, sedang menyimpan data sales.", true);
        // Each of these checks closes both dialogs and returns before any request is built.
        if(aProduk.equals("0") | aProduk.equals(""))
        {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx, "Mohon input produk ", Toast.LENGTH_SHORT).show();
            return;
        } else if (aProduk[0].equals("")) {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx, "Mohon input produk ", Toast.LENGTH_SHORT).show();
            return;
        } else if (aProduk.length < 2 || aProduk[1].equals("")) {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx, "Mohon input produk ", Toast.LENGTH_SHORT).show();
            return;
        } else if (sBulan.isEmpty() | sTahun.isEmpty()) {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx,"Mohon input TAHUN dan BULAN Expired Date" , Toast.LENGTH_SHORT).show();
            return;
        } else if (sBulan.equals("Bulan") | sTahun.equals("Tahun")) {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx, "Mohon input TAHUN dan BULAN Expired Date", Toast.LENGTH_SHORT).show();
            return;

        } else if (session.get("hargaPRODUCTS") == null) {
            loading.hide();
            loading2.dismiss();
            Toast.makeText(ctx, "Harga Produk tidak valid !  "  , Toast.LENGTH_LONG).show();
            return;
        }

        final dataserver dataServer = new dataserver();

        /**
         * TAHAP PEMBUATAN PARAMETER DAN PENGIRIMAN PARAMETER KE URL SERVER
         */
        Map<String,String> pars = new HashMap<>();

        // SALES sends salesType SALES and statusPenjualan SALES. TAC sends TAC OUT and PINJAM OUT.
        // Any other sales_type leaves both keys out.
        if ("SALES".equals(session.get("sales_type")))
        {
            pars.put("salesType","SALES");
            pars.put("statusPenjualan", "SALES");

        }
        else if ("TAC".equals(session.get("sales_type")))
        {
            pars.put("salesType","TAC OUT");
            pars.put("statusPenjualan", "PINJAM OUT");

        }

        pars.put("kodeoutlet",session.get("kodeOUTLETS"));
        pars.put("namaoutlet", session.get("namaOUTLETS"));
        pars.put("kodeproduct", aProduk[0]);
        pars.put("namaproduct", aProduk[1]);
        pars.put("exdate", sTahun + sBulan); // format TAHUNBULAN (YYYYMM)
        pars.put("exdate2", sBulan + "/" + sTahun); // format BULAN/TAHUN (MM/YYYY)
        // Revenue is the quantity times hargaPRODUCTS, which cariDataSTO stores in the session
        // (or clears when the product has no price, and the save is refused above).
        // For example, a quantity of 3 at a price of 12500 gives 37500. A price that is not a
        // whole number makes parseInt throw, and products past 2147483647 wrap in int arithmetic.
        pars.put("totalpendapatan", String.valueOf(
                iqtyInput * Integer.parseInt(session.get("hargaPRODUCTS")))
        );
        pars.put("penjualan", iqtyInput.toString());
        pars.put("tanggal", session.get("tanggal"));
        pars.put("penerimaan", "0");
        pars.put("kodespv", session.get("kodespvOUTLETS"));
        pars.put("namaspv", session.get("namaspvOUTLETS"));

        pars.put("sales_kodeSPG", session.get("kodeSPG"));
        pars.put("sales_namaSPG", session.get("namaSPG"));

        pars.put("kodespg", session.get("kodeSPG"));
        pars.put("namaspg", session.get("namaSPG"));

        // The plain invoice number is sent next to the numbered one, for example "F1" with "F1-2".
        pars.put("nofaktur_input", session.get("nofaktur"));
        pars.put("nofaktur", session.get("nofaktur") + "-" + urutNomor.toString() );

        pars.put("user", session.get("nik"));
        // The callbacks close both dialogs whether the server call succeeds or fails.
        dataServer.newDataAPIGO(ctx, sURL, pars, new dataserver.Callback_dataserverAPIGO(){

            @Override
            public void onError(String sValue) {
                loading.hide(); loading2.dismiss();
                Toast.makeText(InputSalesActivity.this, "Save data GAGAL : " + sValue , Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Boolean f) {
                loading.hide(); loading2.dismiss();
                // A false flag means the request finished but the server did not save the data, so
                // the form is left as it is for a retry.
                if (!f) {
                    Toast.makeText(InputSalesActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(InputSalesActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();
                // the stock is refreshed once the sale is stored
                syncStockData(getApplicationContext());

                DialogInterface.OnClickListener nulOnClick;
                nulOnClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                };

                // The suffix grows only after a confirmed save, so a failed attempt reuses the
                // same invoice number.
                urutNomor = urutNomor + 1;
                new AlertDialog.Builder(InputSalesActivity.this)
                        .setMessage("Sales dengan NOMOR FAKTUR : " + session.get("nofaktur") + " dan Produk " + aProduk[1] + " Berhasil Disimpan ke Server")
                        .setNegativeButton("DONE", nulOnClick).show();

                // After a save the form is reset. Product text "0" splits into ["0"], so saving
                // again right away is refused until a new product is typed.
                edittext_qtyactual.setText("");
                autotext_ed_tahun.setSelection(0);
                autotext_ed_bulan.setSelection(0);
                autotext_product.setText("0");
            }
        });
    }


}
