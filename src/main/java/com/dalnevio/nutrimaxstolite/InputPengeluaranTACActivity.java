/*
 * Records an outgoing stock movement for the current outlet, either a sales entry or a TAC
 * transfer, chosen by the session value "sales_type". onCreate fills autocomplete lists from the
 * local "marketing" database and sends the user to a sync screen when either list is empty.
 * Picking an expiry month or year runs cariDataSTO, which looks up the stock for the typed product
 * and writes the product code, name and price into Session. insertSTO checks the form against that
 * stock and posts one map to the server through dataserver.newDataAPIGO. The photo flow goes from
 * bukakamera to the camera app (request code 2) and then onActivityResult, which leaves a path in
 * Session for insertSTO. Session keys and the shared cursor field tie these steps together.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The form works from Session values that other steps wrote: the outlet code and name, the
 * destination outlet, the photo, and the product found by the last stock lookup.
 */
public class InputPengeluaranTACActivity extends AppCompatActivity {
    private static final String[] KETERANGAN = new String[] {
            "Barang Hilang", "Salah Expired Date", "Salah Quantity", "Retur", "Sales Non SPG"
    };

    /**
     * Outlet and product are chosen by exact name. The outlet listener and cariDataSTO match the
     * text against name columns, not row ids.
     */
    private AutoCompleteTextView
            autotext_outlettujuan,
            autotext_product;
    /**
     * The selected texts are joined as "MM/yyyy", for example "03" and "2024" give "03/2024". The
     * stock query and the posted exdate2 field both use that form.
     */
    private Spinner autotext_ed_bulan,
            autotext_ed_tahun;
    private EditText edittext_nofaktur,
            edittext_qtyactual;
    /**
     * Bound to the same view id as tanggal, so both fields refer to one date field. This one only
     * gets its hint set.
     */
    private EditText tanggal_sales;
    private View stockopname_form;
    private View mProgressView;
    private Toolbar mActionBarToolbar;
    /**
     * Shared by the outlet click listener and cariDataSTO, and closed in onDestroy. cariDataSTO
     * closes the previous result before it replaces it.
     */
    private Cursor cursor;
    /**
     * Shows the stock found by cariDataSTO and must stay a plain integer, because insertSTO parses
     * it with Integer.valueOf to compare against the entered qty.
     */
    private TextView text_stock_outletproduct;
    private Session session;
    /**
     * Id passed to showDialog when the date field gains focus, and matched in onCreateDialog.
     */
    private static final int Date_id		= 0;
    private static final int Time_id		= 1;
    /**
     * Holds the chosen date as yyyyMMdd digits. insertSTO compares it as an integer against the
     * first day of the current month.
     */
    EditText tanggal;

    /**
     * Endpoint that insertSTO posts the transfer or sales map to.
     */
    public String sURL = "https://api.example/new_insert_transfer_TAC_Out";

    /**
     * Finishes this screen after starting the target, so Back does not return to this form.
     */
    private void goTo(Context context, Class<?> activityname) {
        startActivity(new Intent(context, activityname));
        finish();
    }

    /**
     * Asks Data_StockOpnameActivity to refresh the local StockOutlet data for the session outlet,
     * using today's date formatted as yyyyMMdd. Both callbacks are empty, so the result is not
     * reported to the user.
     */
    public void syncStockData(Context context) {
        Data_StockOpnameActivity classData = new Data_StockOpnameActivity();
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String tanggalString = format.format(date);
        classData.syncStockOutlet(getApplicationContext(),tanggalString, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // A stock sync is started each time the screen is destroyed, so the local stock reflects
        // what was just saved.
        syncStockData(getApplicationContext());
        super.onDestroy();
        // Releases the last query result held in the shared cursor field.
        if (this.cursor != null)
            this.cursor.close();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputtacout);
        // Kept across a recreate while the camera app runs, for onActivityResult.
        if (savedInstanceState != null) {
            mCameraFileName = savedInstanceState.getString("mCameraFileName");
        }

        session = new Session(getApplicationContext());
        // Without a "nik" in the session, the user is sent to the login screen.
        if(session.get("nik") == null) {
            goTo (InputPengeluaranTACActivity.this, LoginActivity.class);
        }

        // Product and outlet names come from the local "marketing" database and serve as the
        // suggestion lists for the two autocomplete fields.
        datalocal _local = new datalocal(getApplicationContext(), "marketing");
        String values_product[] = _local.DB2String("namaPRODUCTS", "product", "");
        String values_outlet[] = _local.DB2String("namaOUTLETS", "outlet", "");

        // An empty product list means nothing has been synced yet, so the user is sent to the
        // product screen to sync. The outlet check that follows does the same for outlets.
        if (values_product.length == 0) {
            Toast.makeText(getApplicationContext(), "Mohon sync product", Toast.LENGTH_LONG).show();
            goTo(InputPengeluaranTACActivity.this, ProductActivity.class);
        }

        if (values_outlet.length == 0) {
            Toast.makeText(getApplicationContext(), "Mohon sync outlet", Toast.LENGTH_LONG).show();
            goTo(InputPengeluaranTACActivity.this, OutletActivity.class);
        }

        ArrayAdapter<String> adapter_activity_outlet = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, values_outlet);
        autotext_outlettujuan = (AutoCompleteTextView) findViewById(R.id.autotext_outlettujuan);
        // Android treats a threshold of 0 or less as 1, so suggestions appear after the first
        // typed character.
        autotext_outlettujuan.setThreshold(0);
        autotext_outlettujuan.setAdapter(adapter_activity_outlet);
        // Resolves the picked outlet name to its code with an exact, quote-escaped name match. If
        // no row matches, the destination code is set to "" and insertSTO rejects the save.
        autotext_outlettujuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                datalocal _local = new datalocal(getApplicationContext(), "marketing");
                // tanda kutip di-escape agar nama outlet tidak merusak query
                String dQuery = "Select kodeOUTLETS  From outlet " +
                        " where namaOUTLETS = '" + autotext_outlettujuan.getText().toString().replace("'", "''") + "' " +
                        " LIMIT 1";
                InputPengeluaranTACActivity.this.cursor = _local.select_ori(dQuery);

                if (InputPengeluaranTACActivity.this.cursor != null) {
                    if (InputPengeluaranTACActivity.this.cursor.moveToFirst()) {
                        // The code is kept in the session so insertSTO can send it as
                        // kodeoutlet_tujuan, with the picked name it belongs to.
                        InputPengeluaranTACActivity.this.session.set("kodeOUTLETS_tujuan", InputPengeluaranTACActivity.this.cursor.getString(InputPengeluaranTACActivity.this.cursor.getColumnIndex("kodeOUTLETS")));
                        InputPengeluaranTACActivity.this.session.set("namaOUTLETS_tujuan", autotext_outlettujuan.getText().toString());

                    } else {
                        InputPengeluaranTACActivity.this.session.set("kodeOUTLETS_tujuan", "");
                    }
                } else {
                    InputPengeluaranTACActivity.this.session.set("kodeOUTLETS_tujuan", "");
                }

            }
        });

        ArrayAdapter<String> adapter_activity = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, values_product);
        autotext_product = (AutoCompleteTextView) findViewById(R.id.autotext_product);
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(adapter_activity);
        // This title is only a default. The SALES and TAC branches below replace it.
        setTitle("Sales " + session.get("namaOUTLETS"));

        text_stock_outletproduct = (TextView) findViewById(R.id.text_stock_outletproduct);
        // The stock starts at 0 until a month or year selection runs the lookup.
        text_stock_outletproduct.setText("0");

        // Index 0 is the placeholder "Tahun". insertSTO refuses to save while it is still
        // selected, and the success handler resets the spinner back to it.
        String[] TAHUN = {"Tahun","2019", "2020", "2021", "2022", "2023", "2024", "2025", "2026", "2027", "2028", "2029", "2030"};
        ArrayAdapter<String> adp_tahun = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, TAHUN);
        autotext_ed_tahun = (Spinner) findViewById(R.id.ed_tahun);
        autotext_ed_tahun.setAdapter(adp_tahun);

        // Months are two-digit strings so that the "MM/yyyy" value matches the ex_date format used
        // in the StockOutlet query.
        String[] BULAN = {"Bulan", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        ArrayAdapter<String> adp_bulan = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, BULAN);
        autotext_ed_bulan = (Spinner) findViewById(R.id.ed_bulan);
        autotext_ed_bulan.setAdapter(adp_bulan);

        // Only the two expiry spinners start the stock lookup. Editing the product text alone does
        // not, so the product has to be entered before the month or year is changed for its stock
        // to be found.
        autotext_ed_bulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                syncStockData(getApplicationContext());
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });

        // Same as the month listener: any year change syncs stock and repeats the lookup with the
        // current product, outlet and month.
        autotext_ed_tahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                syncStockData(getApplicationContext());
                cariDataSTO();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), "Mohon pilih bulan expired", Toast.LENGTH_SHORT).show();
            }
        });


        final Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSTO();
            }
        });

        // Clears the product chosen by the last lookup, resets "urutProduct" to "0" and sets
        // "Outlet_ViewMode" to "DATE" before going home.
        final Button btn_selesai = (Button) findViewById(R.id.btn_selesaiInputSales);
        btn_selesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.set("urutProduct", "0");
                session.set("kodePRODUCTS", null);
                session.set("namaPRODUCTS", null);
                session.set("Outlet_ViewMode", "DATE");
                goTo(InputPengeluaranTACActivity.this, HomeActivity.class);
            }
        });

        stockopname_form = findViewById(R.id.stockopname_form);
        mProgressView = findViewById(R.id.stockopname_progress);

        // Gaining focus opens the managed date dialog. Android builds it through onCreateDialog
        // only on the first showDialog call and reuses it afterwards.
        tanggal = (EditText)findViewById(R.id.tanggal_sales);
        tanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(Date_id);
                }
            }
        });


        edittext_nofaktur = (EditText)findViewById(R.id.edittext_nofaktur);
        edittext_qtyactual = (EditText)findViewById(R.id.edittext_qtyactual);
        tanggal_sales = (EditText)findViewById(R.id.tanggal_sales);

        final TextView textView_keterangan = (TextView)findViewById(R.id.textView_keterangan);
        textView_keterangan.setText("");
        /**
         * jika sales
         */
        if ("SALES".equals(session.get("sales_type"))) {
            setTitle("SALES " + session.get("namaOUTLETS"));
            edittext_nofaktur.setHint("Nomor Bon / Faktur ");
            edittext_qtyactual.setHint ("Qty Sales");
            tanggal_sales.setHint ("Tgl Sales");
            btn_save.setText("Simpan Sales");
        } else if ("TAC".equals(session.get("sales_type"))) {
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
            Date currentTime = new Date();
            int max = 999;
            int min = 100;
            Random r = new Random();
            int nomorTAC = r.nextInt(max - min + 1) + min;
            setTitle("TAC OUT " + session.get("namaOUTLETS"));
            edittext_nofaktur.setText("TAC-" + format.format(currentTime) + "-" + nomorTAC);
            textView_keterangan.setText("Infokan Kode TAC berikut ke Penerima TAC");
            edittext_nofaktur.setFocusable(false);
            btn_save.setText("Simpan TAC Out");
            edittext_qtyactual.setHint ("Qty TAC Keluar");
            tanggal_sales.setHint ("Tgl OUT");

        }

        // Tapping the number copies it to the clipboard and updates the note to say it has been
        // copied.
        edittext_nofaktur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_keterangan.setText("Infokan Kode TAC berikut ke Penerima TAC - Sudah TerCopy");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy Nomor TAC", edittext_nofaktur.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(),"Nomor " + edittext_nofaktur.getText().toString() + " sudah tercopy ke clipboard",Toast.LENGTH_LONG).show();
            }
        });

        // Both keys are cleared on each create, so a photo or destination left over from an
        // earlier visit cannot pass the TAC checks in insertSTO.
        session.set("fotoTACOut", "");
        session.set("kodeOUTLETS_tujuan", "");
        final Button btn_pic = (Button) findViewById(R.id.btn_uploadPic);
        btn_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bukakamera();
            }
        });
    }

    /**
     * Path of the file the camera writes to. It is saved in onSaveInstanceState so
     * onActivityResult can still find the photo after the activity is recreated.
     */
    String mCameraFileName;
    Uri imageURI;

    /**
     * Asks for confirmation first. Only YES launches the camera, writing to a timestamped "TACOUT"
     * JPEG in the public Downloads directory.
     */
    public void bukakamera() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle("Ambil Foto");
        mAlertDialog.setMessage("Silahkan ambil foto produk yang akan di transfer beserta kurir");
        mAlertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                Intent i = new Intent();
                i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

                Date currentTime = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddmmss");
                String photoName = format.format(currentTime) +".jpg";
                String dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "TACOUT" + photoName;

                File photo = new File(dest);

                InputPengeluaranTACActivity.this.mCameraFileName = photo.toString();
                InputPengeluaranTACActivity.this.imageURI = Uri.fromFile(photo);
                i.putExtra(MediaStore.EXTRA_OUTPUT, InputPengeluaranTACActivity.this.imageURI);

                // Request code 2 is the value onActivityResult checks for.
                startActivityForResult(i, 2);

            }
        });
        // Declining leaves "fotoTACOut" empty, so a TAC save stays blocked until a photo is taken.
        mAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Toast.makeText(InputPengeluaranTACActivity.this, "Anda harus melakukan upload foto produk yang akan di transfer berserta kurir. ", Toast.LENGTH_SHORT).show();
            }
        });
        mAlertDialog.create().show();
    }

    /**
     * Handles the camera result. A Uri returned in the intent is used when present; otherwise the
     * Uri falls back to the file path stored before launch. The compressed image result from
     * ImageUtil is stored as "fotoTACOut" and later posted with the TAC data. A cancelled capture,
     * or any other request code, only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a photo taken (RESULT_OK) marks the photo as done.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                this.imageURI = data.getData();
            }

            if ((imageURI == null) && (this.mCameraFileName != null)) {
                this.imageURI = Uri.fromFile(new File(this.mCameraFileName));
            }

            File file = new File(this.mCameraFileName);

            if (!file.exists()) {
                file.mkdir();
            }

            String photo = ImageUtil.compressImage(this.imageURI.getPath());
            Button button = (Button)findViewById(R.id.btn_uploadPic);
            Session session  = new Session(getApplicationContext());
            session.set("fotoTACOut",photo);
            button.setText("Foto Produk (Sudah)");
        } else {
            Toast.makeText(this, "Ambil foto dibatalkan karena Anda tidak mengconfirm foto di HP !", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the camera target path when the system recreates this activity while the camera app is
     * in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCameraFileName", mCameraFileName);
    }

    /**
     * Builds the date picker preset to today. Date_id is the only id that returns a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Calendar c = Calendar.getInstance();
        int date_y  = c.get(Calendar.YEAR);
        int date_m  = c.get(Calendar.MONTH);
        int date_d  = c.get(Calendar.DAY_OF_MONTH);
        int time_h  = c.get(Calendar.HOUR_OF_DAY);
        int time_m  = c.get(Calendar.MINUTE);

        switch (id){
            case Date_id:
                return new DatePickerDialog(this,date_listener,date_y,date_m,date_d);
        }
        return null;
    }

    /**
     * Turns the picked date into an 8-digit yyyyMMdd string. DatePicker months are zero-based, so
     * 1 is added. Padding works by prefixing "00" and keeping the last two characters: month index
     * 2 becomes "3", then "003", then "03"; day 15 becomes "0015", then "15".
     */
    DatePickerDialog.OnDateSetListener date_listener=new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            /**
             * bulan dan tanggal harus "2" digit, ex : 11 / 08
             */
            String monthTmp = "00" + String.valueOf((month + 1));
            monthTmp = monthTmp.substring(monthTmp.length() -2,monthTmp.length());

            String dayTMP = "00" +String.valueOf(day);
            dayTMP = dayTMP.substring(dayTMP.length() -2,dayTMP.length());

            tanggal.setText(String.valueOf(year) + monthTmp + dayTMP);
            showDialog(Time_id);
        }
    };

    /**
     * Runs two lookups in order. The first gets the stock row for the product name, the session
     * outlet and the "MM/yyyy" expiry, and sets the stock text plus the product code and name in
     * Session. The second reads the price for whatever product code Session then holds. When the
     * first lookup finds nothing, the stock shows 0 but the product code from an earlier match
     * stays in Session.
     */
    private void cariDataSTO() {
        datalocal _local = new datalocal(getApplicationContext(), "marketing");
        // tanda kutip di-escape agar nama produk tidak merusak query
        String dQuery = "Select qty_akhir, nama_produk, kode_produk, ex_date  From StockOutlet " +
                " where nama_produk = '" + this.autotext_product.getText().toString().replace("'", "''") + "' " +
                "       AND kode_outlet = '" + this.session.get("kodeOUTLETS") + "' " +
                "       AND ex_date = '" + this.autotext_ed_bulan.getSelectedItem().toString() + "/" + this.autotext_ed_tahun.getSelectedItem().toString() + "' " +
                " LIMIT 1";
        // Closes the previous result before the shared field is overwritten.
        if (this.cursor != null) this.cursor.close();
        this.cursor = _local.select_ori(dQuery);
        this.text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        if(this.cursor != null) {
            if (this.cursor.moveToFirst()) {
                this.text_stock_outletproduct.setText(this.cursor.getString(cursor.getColumnIndex("qty_akhir")));
                this.session.set("kodePRODUCTS",this.cursor.getString(cursor.getColumnIndex("kode_produk")));
                this.session.set("namaPRODUCTS",this.cursor.getString(cursor.getColumnIndex("nama_produk")));
            }else{
                this.text_stock_outletproduct.setText("0");
            }
        }else{
            this.text_stock_outletproduct.setText("0");
        }

        dQuery = "Select hargaPRODUCTS  From product " +
                " where kodePRODUCTS = '" + this.session.get("kodePRODUCTS") + "' " +
                " LIMIT 1";
        if (this.cursor != null) this.cursor.close();
        this.cursor = _local.select_ori(dQuery);
        this.text_stock_outletproduct = (TextView)findViewById(R.id.text_stock_outletproduct);
        if (this.cursor.moveToFirst()) {
            this.session.set("hargaPRODUCTS", this.cursor.getString(cursor.getColumnIndex("hargaPRODUCTS")));
        } else {
            this.text_stock_outletproduct.setText("0");
        }

    }


    /**
     * Validates the form, builds the post map and sends it. Every early return hides the progress
     * dialog first, and the server callbacks hide it as well.
     */
    private void insertSTO() {

        ProgressDialog loading = ProgressDialog.show(InputPengeluaranTACActivity.this, "Saving your data . . .", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // A fresh Session is read here, so values written by the outlet listener, cariDataSTO and
        // onActivityResult are all visible.
        session = new Session(getApplicationContext());
        String expired_date_month = autotext_ed_bulan.getSelectedItem().toString();
        String expired_date_year = autotext_ed_tahun.getSelectedItem().toString();


        String tanggal_local = tanggal.getText().toString();
        edittext_qtyactual = (EditText)findViewById(R.id.edittext_qtyactual);
        edittext_nofaktur = (EditText)findViewById(R.id.edittext_nofaktur);

        // Checks run in this order: qty, invoice number, date, month lock, stock, expiry date, and
        // then for TAC also the destination outlet and the photo.
        if (edittext_qtyactual.getText().toString().equals("")) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input Qty Sales, Maksimum sejumlah " + text_stock_outletproduct.getText().toString(), Toast.LENGTH_SHORT).show();
            return;
        }else
        if (edittext_nofaktur.getText().toString().equals("")) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input No Faktur Sales  ", Toast.LENGTH_SHORT).show();
            return;
        }else
        if (tanggal_local.equals("")) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input Tanggal", Toast.LENGTH_SHORT).show();
            return;
        }

        // Appending "01" to today's yyyyMM gives the first day of the current month as an 8-digit
        // number. Any tanggal below it, meaning any earlier month, is refused. Later dates,
        // including future ones, pass this check.
        String month = new SimpleDateFormat("yyyyMM").format(new java.util.Date());
        /**
         * bulan lalu sudah dikunci
         */
        if(Integer.parseInt(month + "01")  >  Integer.parseInt(tanggal.getText().toString())) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Anda tidak bisa input transfer untuk Bulan Lalu !" , Toast.LENGTH_LONG).show();
            return;
        }

        // Both values are parsed as integers. The stock comes from the text set by cariDataSTO,
        // which is "0" when no stock row matched.
        Integer qtyActual = Integer.valueOf(edittext_qtyactual.getText().toString());
        Integer qtyStock = Integer.valueOf(text_stock_outletproduct.getText().toString());

        // Example: with stock 10 and qty 12, qtySisa is -2 and nothing is sent. A qty equal to
        // the stock gives 0 and is allowed.
        Integer qtySisa = qtyStock - qtyActual;
        if (qtySisa < 0) {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Jumlah sales tidak boleh lebih besar dari STOCK sebesar " + text_stock_outletproduct.getText().toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty selection and the placeholder items "Bulan" or "Tahun" get the same message.
        if (expired_date_month.isEmpty() | expired_date_year.isEmpty())  {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input TAHUN dan BULAN Expired Date", Toast.LENGTH_SHORT).show();
            return;

        } else if (expired_date_month.equals("Bulan")   |  expired_date_year.equals("Tahun"))  {
            loading.hide();
            Toast.makeText(getApplicationContext(), "Mohon input TAHUN dan BULAN Expired Date", Toast.LENGTH_SHORT).show();
            return;
        }

        dataserver _dataserver = new dataserver();
        Map postParam = new HashMap<>();
        // SALES and TAC differ only in the type and status fields, plus the destination and photo
        // that TAC requires. The shared fields follow after this branch.
        if("SALES".equals(session.get("sales_type"))) {
            postParam.put("salesType", "SALES");
            postParam.put("statusPenjualan", "SALES");
        } else if ("TAC".equals(session.get("sales_type"))) {
            // kodeOUTLETS_tujuan is reset to "" in onCreate and written when an outlet is picked
            // from the suggestion list ("" when the picked name has no matching outlet row). A name
            // typed over the picked one is refused too: the code belongs to the picked name.
            if ("".equals(session.get("kodeOUTLETS_tujuan").toString())
                    || !autotext_outlettujuan.getText().toString().equals(session.get("namaOUTLETS_tujuan"))) {
                loading.hide();
                Toast.makeText(this, "Harap isi outlet tujuan", Toast.LENGTH_SHORT).show();
                return;
            }
            postParam.put("salesType", "TAC OUT");
            postParam.put("statusPenjualan", "PINJAM OUT");
            postParam.put("kodeoutlet_tujuan", session.get("kodeOUTLETS_tujuan").toString());
            postParam.put("namaoutlet_tujuan", autotext_outlettujuan.getText().toString());
            // The photo check runs after the destination check, so a missing outlet is reported
            // before a missing photo.
            if ("".equals(session.get("fotoTACOut"))) {
                loading.hide();
                Toast.makeText(this, "Silahkan upload foto produk yang akan di transfer beserta kurir", Toast.LENGTH_SHORT).show();
                return;
            }
            postParam.put("fotoTACOut", session.get("fotoTACOut"));
        }
        // Product code and name come from Session as set by the last successful cariDataSTO
        // lookup, not from the product text field.
        postParam.put("kodeoutlet",session.get("kodeOUTLETS"));
        postParam.put("namaoutlet",session.get("namaOUTLETS"));
        postParam.put("kodeproduct",session.get("kodePRODUCTS"));
        postParam.put("namaproduct",session.get("namaPRODUCTS"));
        postParam.put("exdate2",expired_date_month + "/" + expired_date_year);
        postParam.put("tanggal",tanggal_local);
        postParam.put("qty",String.valueOf(qtyActual));
        postParam.put("kodespv",session.get("kodespvOUTLETS"));
        postParam.put("namaspv",session.get("namaspvOUTLETS"));
        postParam.put("nofaktur",edittext_nofaktur.getText().toString());
        // The server reply arrives in these callbacks. A false result counts as a failed save, and
        // a thrown error reports its message instead.
        _dataserver.newDataAPIGO(getApplicationContext(), sURL, postParam, new dataserver.Callback_dataserverAPIGO() {
            @Override
            public void onSuccess(Boolean result) {
                Log.e("SIMPAN BOS","onSuccess: "+result, null);
                loading.hide();
                if (!result) {
                    Toast.makeText(InputPengeluaranTACActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(InputPengeluaranTACActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();
                DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                edittext_nofaktur = (EditText)findViewById(R.id.edittext_nofaktur);


                // Shows the saved document number, and the lines that follow also copy it to the
                // clipboard so it can be passed on.
                new AlertDialog.Builder(InputPengeluaranTACActivity.this).setMessage("NOMOR DATA : " + edittext_nofaktur.getText()).setNegativeButton("DONE", doneListener)
                        .show();

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy Nomor TAC", edittext_nofaktur.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(),"Nomor " + edittext_nofaktur.getText().toString() + " sudah tercopy ke clipboard",Toast.LENGTH_LONG).show();
                // Clears quantity, expiry and product for the next entry. Moving the spinners back
                // to their placeholders fires their listeners again, which reruns the sync and the
                // lookup. The date, the destination outlet and the document number are kept.
                edittext_qtyactual.setText("");
                autotext_ed_tahun.setSelection(0);
                autotext_ed_bulan.setSelection(0);
                autotext_product.setText("0");
            }

            @Override
            public void onError(String message) {
                loading.hide();
                Toast.makeText(InputPengeluaranTACActivity.this, "Save data GAGAL : " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
