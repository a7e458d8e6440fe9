/*
 * Confirms receipt of a TAC transfer at an outlet: it shows the product, expiry and sent quantity
 * stored in Session, then takes the quantity actually received. If that quantity is at least the
 * sent amount, tacTerima posts it straight to sURL with an empty photo. If it is smaller,
 * bukakamera asks for a photo first, and onActivityResult compresses it and posts the same fields
 * with the image. Both posts read the same Session keys, and on success they start a stock sync
 * and return to InputPenerimaanTACActivity with a cleared task.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InputPenerimaanTACConfirmActivity extends AppCompatActivity {
    private TextView text_namaproduk,text_expired,text_tacout;
    private EditText edittext_qtyactual;
    SearchView searchView;
    private Session session;
    private SwipeRefreshLayout swipeContainer;
    private Cursor cursor;
    /**
     * Absolute path of the file the camera app is asked to write. It is saved in
     * onSaveInstanceState and restored in onCreate, so onActivityResult can still find the photo
     * if this screen was recreated meanwhile.
     */
    String mCameraFileName;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT, replaced in onActivityResult when the result
     * intent carries its own URI.
     */
    Uri imageURI;
    /**
     * Both save paths, with and without a photo, post to this endpoint.
     */
    public String sURL = "https://api.example/new_insert_transfer_TAC"   ;
    public String sURLGet = "https://api.example/new_get_TAC";

    Data_StockOpnameActivity stockOpnameActivity = new Data_StockOpnameActivity();

    /**
     * NEW_TASK plus CLEAR_TASK empties the back stack, so pressing back on the target screen does
     * not return here; finish closes this instance as well.
     */
    private void goTo(Context context, Class goToClass) {
        Intent intent = new Intent(context, goToClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputtacin_confirm);

        session = new Session(getApplicationContext());
        if(session.get("email")==null) {
            goTo(this, LoginActivity.class);
        }

        // Unlike the email check above, this opens the login screen without clearing the task or
        // finishing this activity.
        if(session.get("nik")==null){
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
        }

        // The dialog is shown and dismissed at once, but the same object is passed to tacTerima,
        // whose callbacks hide or dismiss it again.
        final ProgressDialog loading = ProgressDialog.show(this,"Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",true);
        loading.dismiss();

        setTitle("TAC IN di "+session.get("namaOUTLETS"));

        text_expired = (TextView) findViewById(R.id.text_expired);
        text_namaproduk = (TextView) findViewById(R.id.text_namaproduk);
        text_tacout = (TextView) findViewById(R.id.text_stock_tacout);
        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);
        // Kept across a recreate while the camera app runs, for onActivityResult.
        if (savedInstanceState != null) {
            mCameraFileName = savedInstanceState.getString("mCameraFileName");
        }

        // text_tacout holds the sent quantity from jumlah_terima, and tacTerima parses this
        // displayed text as the upper bound for the received amount.
        text_expired.setText(session.get("exdate_tac"));
        text_namaproduk.setText(session.get("namaproduct"));
        text_tacout.setText(session.get("jumlah_terima"));

        Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transfer id comes from Session rather than from an intent extra, so it must
                // be stored there before this screen opens.
                tacTerima (session.get("_idTransfer"),loading);

            }
        });

    }

    /**
     * Validates the typed quantity and picks the save path: a shortfall needs photo evidence
     * through bukakamera, otherwise it posts immediately without a photo.
     */
    public void tacTerima (String _id,final ProgressDialog loading){
        edittext_qtyactual = (EditText) findViewById(R.id.edittext_qtyactual);
        // Only an empty field is caught here. Any other non-numeric text reaches Integer.parseInt
        // below, which throws NumberFormatException.
        if(edittext_qtyactual.getText().toString().equals("")){
            loading.hide();
            Toast.makeText(getApplicationContext(),"Mohon input Qty TAC IN, Maksimum sejumlah "+text_tacout.getText().toString(),Toast.LENGTH_SHORT).show();
        }else{

            int qty_terima = Integer.parseInt( edittext_qtyactual.getText().toString() );
            // With a sent quantity of 10, typing 7 opens the camera dialog, while typing 10 or 12
            // posts directly.
            if(qty_terima<Integer.parseInt(text_tacout.getText().toString())){
                bukakamera();
            }else{

                dataserver server = new dataserver();
                Map<String, String> params = new HashMap<String, String>();

                params.put("kodespv", session.get("kodespvOUTLETS"));
                params.put("namaspv", session.get("namaspvOUTLETS"));
                params.put("_idtransfer", _id);
                // No photo is required when nothing is short, so the field is sent empty.
                params.put("foto_terima", "");
                params.put("qty_terima", qty_terima+"" );

                // onSuccess with false means the server answered but did not save; onError carries
                // a message that is appended to the toast.
                server.newDataAPIGO(getApplicationContext(),sURL,params,new dataserver.Callback_dataserverAPIGO(){
                    @Override
                    public void onSuccess(Boolean result){
                        loading.dismiss();
                        if (!result) {
                            Toast.makeText(InputPenerimaanTACConfirmActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The sync's callbacks are empty, so its outcome is ignored and the
                        // navigation below does not wait for it.
                        syncStockData(getApplicationContext());
                        goTo(InputPenerimaanTACConfirmActivity.this, InputPenerimaanTACActivity.class);
                    }
                    @Override
                    public void onError(String pesan) {
                        loading.dismiss();
                        Toast.makeText(InputPenerimaanTACConfirmActivity.this, "Save data GAGAL : " + pesan, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    /**
     * Shows a confirmation dialog before launching the camera. YES starts capture with request
     * code 2, while NO only shows a toast and nothing is posted, so the user has to press save
     * again.
     */
    public void bukakamera(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title dialog
        alertDialogBuilder.setTitle("Ambil Foto");

        // set pesan dari dialog
        alertDialogBuilder
                .setMessage("Silahkan ambil foto produk yang akan diterima")
                .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        //-------------- Intent untuk membuka kamera HP ----------------------
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                        Intent intent_camera = new Intent();
                        intent_camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        Date date = new Date();
                        SimpleDateFormat jam=new SimpleDateFormat("yyyyMMddmmss");
                        String fileName = jam.format(date) + ".jpg";
                        // The name is "TACConfirm" joined directly to the formatted time and
                        // ".jpg", placed in the public Downloads directory.
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/TACConfirm" + fileName);
                        mCameraFileName = file.toString();
                        imageURI = Uri.fromFile(file);
                        intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
                        // The request code 2 here is the value onActivityResult matches.
                        startActivityForResult(intent_camera, 2);

                    }
                })

                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // jika tombol ini diklik, maka akan menutup dialog
                        dialog.dismiss();
                        Toast.makeText(InputPenerimaanTACConfirmActivity.this, "Anda harus melakukan upload foto produk yang akan diterima. ", Toast.LENGTH_SHORT).show();
                    }
                });

        // membuat alert dialog dari builder
        AlertDialog alertDialog = alertDialogBuilder.create();

        // menampilkan alert dialog
        alertDialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 is the camera launch in bukakamera, and only a photo taken (RESULT_OK) is
        // posted. Any other result only shows the cancel toast.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Some camera apps return a URI in the result intent; when it is absent or null, the
            // path remembered in mCameraFileName is used instead.
            if (data != null) {
                imageURI = data.getData();
            }
            if (imageURI == null && mCameraFileName != null) {
                imageURI = Uri.fromFile(new File(mCameraFileName));
            }
            File file = new File(mCameraFileName);
            if (!file.exists()) {
                file.mkdir();
            }

            // getPath on a file URI yields the filesystem path that ImageUtil.compressImage reads,
            // and it returns the base64 text sent as foto_terima.
            String path_image = imageURI.getPath();

            String imgBase64 = ImageUtil.compressImage(path_image);

            // This local Session shadows the field but reads the same stored keys.
            Session session = new Session(getApplicationContext());
            final ProgressDialog loading = ProgressDialog.show(this,"Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",true);

            dataserver server = new dataserver();
            Map<String, String> params = new HashMap<String, String>();
            Log.e("PARAM", imgBase64+"");
                params.put("kodespv", session.get("kodespvOUTLETS"));
                params.put("namaspv", session.get("namaspvOUTLETS"));
                params.put("_idtransfer", session.get("_idTransfer"));
                params.put("foto_terima", imgBase64);
                // edittext_qtyactual is bound in onCreate, and the typed quantity is restored with
                // the screen when it was recreated while the camera app ran.
                params.put("qty_terima", edittext_qtyactual.getText().toString() );

                // Same outcome handling as the no-photo path in tacTerima: a failure keeps the
                // user on this screen, and success syncs and leaves.
                server.newDataAPIGO(getApplicationContext(),sURL,params,new dataserver.Callback_dataserverAPIGO(){

                    @Override
                    public void onSuccess(Boolean result){
                        loading.dismiss();
                        if (!result) {
                            Toast.makeText(InputPenerimaanTACConfirmActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
                            return;
                        }
                        syncStockData(getApplicationContext());
                        goTo(InputPenerimaanTACConfirmActivity.this, InputPenerimaanTACActivity.class);
                    }

                    @Override
                    public void onError(String pesan) {
                        loading.dismiss();
                        Toast.makeText(InputPenerimaanTACConfirmActivity.this, "Save data GAGAL : " + pesan, Toast.LENGTH_LONG).show();
                    }
                });

        } else {
            Toast.makeText(this, "Ambil foto dibatalkan karena Anda tidak mengconfirm foto di HP !", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it, a recreated activity would have a null
        // mCameraFileName after the camera returns.
        outState.putString("mCameraFileName", mCameraFileName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Asks a Data_StockOpnameActivity instance to sync the outlet stock for today's date,
     * formatted as yyyyMMdd, using the outlet code kodeOUTLETS from Session. Both callbacks are
     * empty, so any success or failure of the sync is silently dropped.
     */
    public void syncStockData(Context context) {
        Data_StockOpnameActivity activity = new Data_StockOpnameActivity();
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String tanggal = format.format(date);
        // getApplicationContext is passed rather than the context parameter, so the argument does
        // not affect the call.
        activity.syncStockOutlet(getApplicationContext(),tanggal, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean result){
            }

            @Override
            public void onError() {

            }
        });
    }
}
