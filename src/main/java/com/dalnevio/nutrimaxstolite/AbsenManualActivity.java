/*
 * Records a manual attendance entry: the user picks IN or OUT, types a location and a reason,
 * takes a photo, and the entry is posted to the server with that photo. The save button checks the
 * form and calls bukakamera, which starts the camera with an output file whose path is kept in
 * mCameraFileName and saved across recreation. onActivityResult for request code 2 compresses the
 * image with ImageUtil, builds the form map with the current date and time, and posts it through
 * dataserver.newData. On success, the photo file is deleted and the history screen opens in place
 * of this one.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AbsenManualActivity extends AppCompatActivity{
    private Session session;
    /**
     * Path of the file the camera writes to. bukakamera sets it, onCreate restores it, and
     * onActivityResult reads it.
     */
    String mCameraFileName;
    private EditText lokasi_absenmanual;
    private EditText keterangan_absenmanual;
    /**
     * A file Uri for mCameraFileName, replaced by the result intent's data Uri when the intent
     * carries one.
     */
    Uri imageURI;

    private void goTo(Context context, Class cls){
        startActivity(new Intent(context, cls));
        finish();
    }

    //Data Server
    public static String sURL = "https://api-two.example/MenaraAPI/absens_manual";

    private Spinner spinnerJenisABSEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absenmanual);
        // Restores the photo path so that onActivityResult can still find the photo after the
        // screen is recreated.
        if (savedInstanceState != null) {
            mCameraFileName = savedInstanceState.getString("mCameraFileName");
        }

        // The first entry is a placeholder that the save handler rejects, so only IN or OUT can
        // reach the posted status.
        String pilih[] = {"Jenis Absen", "IN","OUT"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, pilih);
        spinnerJenisABSEN = (Spinner) findViewById(R.id.JenisABSEN);
        spinnerJenisABSEN.setAdapter(adapter);

        lokasi_absenmanual = findViewById(R.id.lokasi_absenmanual);
        keterangan_absenmanual = findViewById(R.id.keterangan_absenmanual);

        Button Btn_simpan = (Button) findViewById(R.id.simpan_absenmanual);
        Btn_simpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first one that fails: absence type, then
                // location, then reason. Only an exactly empty field is refused, so text made only
                // of spaces passes. The camera opens only when all three checks pass.
                if (spinnerJenisABSEN.getSelectedItem().toString().equals("Jenis Absen")) {
                    Toast.makeText(getApplicationContext(), "Mohon pilih Jenis Absen IN atau OUT !  ", Toast.LENGTH_SHORT).show();
                } else if (lokasi_absenmanual.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Mohon Isi lokasi absen !  ", Toast.LENGTH_SHORT).show();
                } else if (keterangan_absenmanual.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Mohon Isi Keterangan masalahnya !  ", Toast.LENGTH_SHORT).show();
                } else {
                    bukakamera();
                }
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run while the system recreates this screen; onActivityResult needs the path.
        outState.putString("mCameraFileName", mCameraFileName);
    }


    private void bukakamera(){

        // Empty VM policy so a file:// Uri can be passed to the camera app
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The file name is joined straight onto this string with no separator, so the photo is
        // written directly in Downloads under a name that starts with MSLHABSEN.
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS)
                + "/MSLHABSEN";
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        Date date = new Date();
        // The name holds year, month, day, minute and second, with no hour field, followed by
        // ".jpg".
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddmmss");
        String newPicFile = df.format(date) + ".jpg";
        String outPath = path+newPicFile;
        File outFile = new File(outPath);
        mCameraFileName = outFile.toString();
        imageURI = Uri.fromFile(outFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        // Request code 2 is what onActivityResult checks before it handles the result.
        startActivityForResult(cameraIntent, 2);
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a taken photo is posted; a cancelled camera leaves the form as it was.
        if (requestCode==2 && resultCode == RESULT_OK) {
            // The dialog stays open until the post's callback closes it.
            final ProgressDialog loading = ProgressDialog.show(AbsenManualActivity.this, "Absen Manual", "Menyimpan data ke server", true);
            // A data Uri from the result takes precedence. When there is none, the path saved
            // before the camera started is used instead.
            if (data != null) {
                imageURI = data.getData();
            }
            if (imageURI == null && mCameraFileName != null) {
                imageURI = Uri.fromFile(new File(mCameraFileName));
            }
            // This is the photo's path; the file is deleted only after a successful post.
            final File file = new File(mCameraFileName);
            if (!file.exists()) {
                file.mkdir();
            }

            // The compressed image is built from the Uri's file path, and the string returned is
            // sent as the photo field.
            String photo = ImageUtil.compressImage(imageURI.getPath());

            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date=new Date();

            // The time uses the 24-hour clock with minutes, such as 14:05, and is taken from the
            // same Date as tanggal.
            DateFormat datejam = new SimpleDateFormat("HH:mm");

            dataserver sync = new dataserver();
            Map<String, String> pola = new HashMap<String, String>();
            pola.put("tanggal", simpleDateFormat.format(date));
            pola.put("jam", datejam.format(date));
            pola.put("alasan", keterangan_absenmanual.getText().toString());

            // gps_accuracy and namaoutlet are fixed values. Because the history list shows
            // namaoutlet on each row, entries from this form carry the name MASALAH ABSEN.
            pola.put("gps_accuracy", "0");
            pola.put("status", spinnerJenisABSEN.getSelectedItem().toString());
            pola.put("gps_address", lokasi_absenmanual.getText().toString());
            pola.put("namaoutlet", "MASALAH ABSEN");
            pola.put("photo",photo);

            sync.newData(getApplicationContext(), sURL, pola, new dataserver.VolleyCallback() {
                @Override
                public void onSuccess(JSONArray result) {
                    loading.dismiss();
                    // After the server accepts the entry, the local photo is removed, and goTo
                    // replaces this screen with the history list.
                    file.delete();
                    goTo(AbsenManualActivity.this, AbsenHistActivity.class);
                }

                @Override
                public void onError(String result) {
                    // On error only the dialog closes. The form keeps its text, and pressing save
                    // again takes a new photo.
                    loading.dismiss();
                }

            });
        }
    }
}
