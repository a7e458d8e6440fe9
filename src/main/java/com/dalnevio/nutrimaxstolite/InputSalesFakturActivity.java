/*
 * Records one sales receipt for the outlet held in the session: the user enters a receipt number
 * and a yyyyMMdd date and picks an SPG name read from the local outlet_spg table. On save, the SPG
 * code is looked up, the ProsesHitungOFF table is synced from the server, and cekBackDate checks
 * the date against that SPG's back-date limit before bukakamera asks for a receipt photo.
 * onActivityResult compresses the photo and uploads it with the receipt number, SPG code and date
 * stored in the session, then opens InputSalesActivity. A single cursor field is reused by each
 * query and closed before being replaced and in onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InputSalesFakturActivity extends AppCompatActivity {

    /**
     * Dialog id passed to showDialog by the date field's focus listener; onCreateDialog builds a
     * date picker only for this id.
     */
    private static final int Date_id = 0;
    private static final int Time_id = 1;
    /**
     * Shared by the save handler and cekBackDate; each query closes the previous cursor first, and
     * onDestroy closes the last one.
     */
    private Cursor cursor;
    private Spinner autotext_spg;
    Context ctx;
    EditText edittext_nofaktur,tanggal;
    private datalocal localData;
    private Session session;
    /**
     * Local table holding per-SPG back-date limits; onCreate calls create for it with
     * TABLE_COLUMN, and each save passes it to syncNEWLocal.
     */
    public static final String sLocalTable = "ProsesHitungOFF";
    /**
     * Column list shared by create and syncNEWLocal; cekBackDate reads backdate, kodespg and
     * tanggal from it.
     */
    public final String[] TABLE_COLUMN = {"_id","aktifYN","backdate","kodespg","tanggal","tglakhir","tgllempar"};

    /**
     * Only written to the upload error log; the photo upload itself posts to a different endpoint.
     */
    public String sURL = "https://terminal.vendor.example/MenaraAPI/stockopname";

    /**
     * Quotes a value as an SQL string literal so names containing quotes cannot break the WHERE
     * clauses built in this class; String.valueOf turns null into the text "null" first.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Starts clazz and finishes this activity, so Back does not return here.
     */
    private void goTo(Context ctx, Class clazz){
        Intent in = new Intent(ctx, clazz);
        startActivity(in);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputsalesfaktur);
        // The application context serves the session, database and toasts; dialogs and adapters
        // are given the activity itself.
        ctx = getApplicationContext();
        // The photo's path survives a recreation while the camera app is in front.
        if (savedInstanceState != null) {
            mCameraFileName = savedInstanceState.getString("mCameraFileName");
        }

        session = new Session(ctx);
        if(!(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)) {
            HomeActivity.displayPromptForEnablingGPS(InputSalesFakturActivity.this);
        }
        // goTo finishes the activity, and onCreate returns, so nothing below reads the session.
        if(session.get("nik") == null){
            goTo(InputSalesFakturActivity.this, LoginActivity.class);
            return;
        }


        // Opens the local database named marketing and calls create for the ProsesHitungOFF table
        // before any query on it runs.
        localData = new datalocal(ctx, "marketing");
        localData.create(sLocalTable, TABLE_COLUMN);
        String kode_outlet = session.get("kodeOUTLETS");
        String VALUE_FIELD = "namaspgSPG";
        String TABLE_NAME = "outlet_spg";
        // SPG names are limited to the outlet stored in the session under kodeOUTLETS.
        String WHERE_STR = " Where kodeoutletsSPG = " + sqlLiteral(kode_outlet) + " ";
        String[] dataspg = localData.DB2String(VALUE_FIELD,TABLE_NAME,WHERE_STR);
        ArrayAdapter adapterspg = new ArrayAdapter(this,
                android.R.layout.select_dialog_item, dataspg);

        autotext_spg = (Spinner) findViewById(R.id.autotext_spg);
        autotext_spg.setAdapter(adapterspg);
        //Menghitung jumlah Data Spg...
        session.set("jumlahdataspg",dataspg.length + "");
        // With no SPG for this outlet the spinner shows only NON SPG, and the count of 0 saved in
        // the session lets the save handler accept an empty SPG code.
        if(dataspg.length == 0){
            //Menambah data Non SPG ...
            String[] dataspgNON = {"NON SPG"};
            ArrayAdapter adapterspgNon = new ArrayAdapter(this,
                    android.R.layout.select_dialog_item, dataspgNON);

            autotext_spg = (Spinner) findViewById(R.id.autotext_spg);
            autotext_spg.setAdapter(adapterspgNon);
        }

        edittext_nofaktur = (EditText) findViewById(R.id.edittext_nofaktur);
        setTitle("Sales " + session.get("namaOUTLETS"));

        tanggal = (EditText) findViewById(R.id.tanggal_sales);
        // Gaining focus opens the date picker, so the date is normally entered through
        // date_listener in yyyyMMdd form.
        tanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(Date_id);
                }
            }
        });
        final Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String namaSPG =  autotext_spg.getSelectedItem().toString();
                // Single quotes become backquotes; this changed name is what the lookup matches
                // against namaspgSPG and what is saved as namaSPG.
                final String namaSPGHAPUS = namaSPG.replace("'", "`");
                String kodeSPG = "";
                if (cursor != null) cursor.close();
                // Looks up the code for the chosen name within the current outlet.
                cursor = localData.select_ori("Select kodespgSPG From outlet_spg Where kodeoutletsSPG = " +
                      sqlLiteral(session.get("kodeOUTLETS")) + " AND namaspgSPG = " + sqlLiteral(namaSPGHAPUS) + " ");
                // If several rows match, the last code read wins; no matching row leaves kodeSPG
                // empty.
                while(cursor.moveToNext()){
                    kodeSPG = cursor.getString(0);
                }
                // Checks run in order: receipt number, then date, then SPG; each failure shows one
                // toast and stops the save.
                if("".equals(edittext_nofaktur.getText().toString())) {
                    Toast.makeText(ctx, "Mohon Isi nomor Faktur/Bon/Struk atau bukti penjualan produk nutrimax", Toast.LENGTH_LONG)
                            .show();
                }
                else if ("".equals(tanggal.getText().toString())) {
                    Toast.makeText(ctx, "Mohon input Tanggal Sales !", Toast.LENGTH_LONG)
                            .show();
                } else{
                    // The count was stored as text in onCreate, so it is compared with "0";
                    // kodeSPG itself stays empty here and is what the sync URL and cekBackDate
                    // receive.
                    if(session.get("jumlahdataspg").toString().equals("0")){
                        session.set("kodeSPG","NON SPG");
                        session.set("namaSPG","NON SPG");
                    }
                    else if ("".equals(kodeSPG)) {
                        Toast.makeText(ctx, "Nama SPG Tidak VALID !", Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else {
                        session.set("kodeSPG",kodeSPG);
                        session.set("namaSPG",namaSPGHAPUS);
                    }

                    //Cek perbedaan hari, harus dengan tanggal yang sama H-N (back date N, dimulai dari kemarin) sampai hari ini
                    //Perhatian : gunakaan parameter kodespg....
                    dataserver dataServer = new dataserver();
                    // Sent as the request parameters; it stays empty because the SPG code travels
                    // in the query string.
                    HashMap<String, String> hashMapDownload = new HashMap<>();
                    String syncURL = "https://bountiful.vendor.example"
                            + "/ProsesHitungOFF?kodespg="+kodeSPG;
                    // The back-date limit is read once the sync has answered, so it is this
                    // SPG's limit for today; on error the stored table is used.
                    final String kodeSPGOFF = kodeSPG;
                    // Both callbacks continue to cekBackDate, so a failed sync does not block the
                    // save; it only means the limit comes from whatever the local table already
                    // holds.
                    dataServer.syncNEWLocal(getApplicationContext(), syncURL, hashMapDownload,
                            "marketing", sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                                @Override
                                public void onSuccess(Boolean success) {
                                    Log.e("TEST", "BERHASIL", null);
                                    cekBackDate(kodeSPGOFF);
                                }

                                @Override
                                public void onError() {
                                    Toast.makeText(getApplicationContext(), "Error pengambilang hitung hari", Toast.LENGTH_LONG).show();
                                    cekBackDate(kodeSPGOFF);
                                }
                            });
                }
            }
        });

        edittext_nofaktur.requestFocus();
    }

    /**
     * Refuses a sales date older than the SPG's back-date limit for today (ProsesHitungOFF), or
     * asks for the receipt photo.
     */
    private void cekBackDate(String kodeSPG) {
        Date currentDate = new Date();
        long different = 0L;
        // Today as yyyyMMdd, the same form date_listener writes into the date field, and the form
        // matched against tanggal once its dashes are removed.
        String parsedCurrentDate = new SimpleDateFormat("yyyyMMdd").format(currentDate);


        //Ambil Data Lokal Count
        if (cursor != null) cursor.close();
        cursor = localData.select_ori("Select backdate From ProsesHitungOFF Where kodespg = " +
                sqlLiteral(kodeSPG) + " AND Replace(tanggal,'-','') = " + sqlLiteral(parsedCurrentDate) + " ");
        // Defaults to one day when no row exists for this SPG and today; with several rows the
        // last one read decides. A non-numeric backdate makes parseInt throw
        // NumberFormatException.
        long SELISIHOFF = 1;
        while(cursor.moveToNext()){
            SELISIHOFF = Integer.parseInt(cursor.getString(0));
        }


        try {

            SimpleDateFormat simpleDateFormat;
            simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // Parsing today's text back gives midnight, so the difference counts calendar days
            // rather than hours since the current moment.
            Date currentDate_date1 = simpleDateFormat.parse(parsedCurrentDate);
            // If the field does not parse, the ParseException is caught and different stays 0,
            // which passes both checks below.
            Date historyDate_date2 = simpleDateFormat.parse(tanggal.getText().toString());
            different = printDifference(historyDate_date2, currentDate_date1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A date three days before today gives 3, so with SELISIHOFF 1 it is refused.
        // A date after today gives a negative value and is refused too.
        if(different > SELISIHOFF ){
            Toast.makeText(getApplicationContext(),"Maksimum back date adalah "+SELISIHOFF+ " hari", Toast.LENGTH_LONG).show();
        }
        else if (different < 0) {
            Toast.makeText(getApplicationContext(),"Tanggal Sales tidak boleh melebihi hari ini !", Toast.LENGTH_LONG).show();
        }
        else {
            // Receipt number and date go into the session because onActivityResult, not this
            // method, sends them with the photo.
            session.set("nofaktur",edittext_nofaktur.getText().toString());
            session.set("tanggal",tanggal.getText().toString());

            bukakamera();
        }
    }

    /**
     * Returns endDate minus startDate in whole days; long division truncates toward zero, so 36
     * hours gives 1 and minus 36 hours gives -1. The two dates and the raw millisecond difference
     * are also printed to standard output.
     */
    public long printDifference(Date startDate, Date endDate){
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : "+ endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        // 1000 × 60 × 60 × 24 = 86,400,000 milliseconds in a day.
        long daysInMilli = hoursInMilli * 24;

        return different/daysInMilli;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The picker starts at today's date; hour and minute are read but not passed to any
        // dialog.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        switch (id) {
            case Date_id:
                return new DatePickerDialog(this, date_listener, year, month, day);
        }
        return null;
    }

    DatePickerDialog.OnDateSetListener date_listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker months start at 0, so 1 is added; prefixing two zeros and keeping the
            // last two characters turns 3 into 03 and leaves 12 as 12.
            String mm = "00"+String.valueOf(month + 1);
            mm = mm.substring(mm.length() - 2, mm.length());
            String dd2 = "00"+String.valueOf(day);
            dd2 = dd2.substring(dd2.length() - 2, dd2.length());
            // Year, two-digit month and two-digit day joined with no separator, e.g. month index 2
            // and day 5 end in 0305, matching the yyyyMMdd format cekBackDate parses.
            String shown_date = String.valueOf(year) + mm +dd2;
            tanggal.setText(shown_date);
            showDialog(Time_id);

        }

    };

    /**
     * Set in bukakamera before the camera starts and read in onActivityResult to rebuild the photo
     * URI and to build the File that is deleted after upload.
     */
    String mCameraFileName;
    /**
     * Starts as the file URI given to the camera; onActivityResult replaces it with the returned
     * intent's data whenever an intent comes back.
     */
    Uri imageURI;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCameraFileName", mCameraFileName);
    }

    /**
     * Shows a confirm dialog; YES launches the camera writing to a new file, NO only shows a
     * cancel toast and leaves the activity open.
     */
    public void bukakamera(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Foto Struk Penjualan");
        builder.setMessage("Silahkan foto Struk penjualan untuk Verifikasi data Sales !");
        builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Relaxed VM policy so a file:// URI can be handed to the camera app
                StrictMode.VmPolicy.Builder builderStrict = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builderStrict.build());

                Intent iCamera = new Intent();
                iCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                Date currentDate = new Date();
                String parsedCurrentDate = new SimpleDateFormat("yyyyMMddmmss").format(currentDate)+".jpg";
                // The photo is written to the public Downloads directory, named with the SLSFAKTUR
                // prefix followed by the timestamp and .jpg.
                String filename = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString()+"/SLSFAKTUR"+parsedCurrentDate;
                File fCameraFile = new File(filename);
                mCameraFileName = fCameraFile.toString();

                // The camera app writes the full-size photo to this URI given as EXTRA_OUTPUT.
                imageURI = Uri.fromFile(fCameraFile);
                iCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
                // Request code 2 is the only one onActivityResult handles. Any other code, or a
                // capture the user cancelled, ends with the cancel toast.
                startActivityForResult(iCamera, 2);
            }
        });

        builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(InputSalesFakturActivity.this, "Input Sales dibatalkan karena Anda tidak membuka foto di HP !", Toast.LENGTH_LONG).show();
            }
        });

        builder.create().show();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == 2 && resultCode == RESULT_OK) {

            // An intent returned by the camera app replaces the URI set in bukakamera with its
            // data, which may itself be null.
            if (intent != null) {
                imageURI = intent.getData();
            }

            // A null URI, for example after the activity was recreated, is rebuilt from the saved
            // file name.
            if (imageURI == null && mCameraFileName != null) {
                imageURI = Uri.fromFile(new File(mCameraFileName));
            }

            final File file = new File(mCameraFileName);

            if (!file.exists()) {
                file.mkdir();
            }
            String imagePath = imageURI.getPath();
            // compressImage returns the path that is uploaded as foto in place of the captured
            // image path.
            imagePath = ImageUtil.compressImage(imagePath);
            dataserver dataServer = new dataserver();
            // The upload fields come from session values set during save and in cekBackDate:
            // receipt number, SPG code and sales date, plus the compressed photo path.
            Map<String, String> hashMapDownload = new HashMap<String, String>();
            hashMapDownload.put("nofaktur_input",session.get("nofaktur"));
            hashMapDownload.put("sales_kodeSPG",session.get("kodeSPG"));
            hashMapDownload.put("tanggal",session.get("tanggal"));
            hashMapDownload.put("foto",imagePath);
            // The indeterminate progress dialog stays up until one of the callbacks dismisses it.
            final ProgressDialog loading = ProgressDialog.show(InputSalesFakturActivity.this,"Proses Upload Gambar","Mohon bersabar, sedang meng-upload foto struk",true);
            String syncURL = "https://apigo.vendor.example/insertStockOpnameFOTO";
            dataServer.newDataAPIGO(ctx,syncURL, hashMapDownload,new dataserver.Callback_dataserverAPIGO() {
                @Override
                public void onSuccess(Boolean success) {
                    // A false result is handled like an error: the dialog closes, a toast shows,
                    // and the activity stays open.
                    if (!success) {
                        loading.dismiss();
                        Toast.makeText(InputSalesFakturActivity.this, "Input Sales dibatalkan karena Upload FOTO Struk gagal !", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only after a successful upload is the captured file deleted and
                    // InputSalesActivity opened, which finishes this activity through goTo.
                    file.delete();
                    loading.dismiss();
                    goTo(InputSalesFakturActivity.this, InputSalesActivity.class);
                }

                @Override
                public void onError(String errorMessage) {
                    loading.dismiss();
                    Log.e("syncNEWLocal","BELUM STO " + sURL, null);
                    Log.e("syncNEWLocal","BELUM STO " + errorMessage, null);
                    Toast.makeText(InputSalesFakturActivity.this, "Input Sales dibatalkan karena Upload FOTO Struk gagal !", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(InputSalesFakturActivity.this, "Input Sales dibatalkan karena Anda tidak mengconfirm foto di HP !", Toast.LENGTH_LONG).show();
        }
    }

}
