/*
 * Records an outlet check-in or check-out from the phone's GPS position, falling back to a camera
 * photo when the position is not close enough to the outlet. The last known location is compared
 * by jarak_Apotik with the outlet's stored coordinates from the local "marketing" database. Under
 * 50 m, simpanDataAbsen posts the location to sURL. From 50 to 80 m the user may choose UPDATE
 * MASTER, which goes through bukakamera and onActivityResult with a compressed photo instead. The
 * session key isIN ("0" or "1") chooses "in" or "out" and flips after each successful post. A
 * successful check-out then opens checkOUTABSEN.
 */
package com.dalnevio.nutrimaxstolite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class AbsenActivity extends FragmentActivity {

    /**
     * Endpoint for both attendance posts, the GPS one in simpanDataAbsen and the photo one in
     * onActivityResult.
     */
    public static String sURL = "https://server.example/MenaraAPI/absensto";

    /**
     * Kept as a field so jarak_Apotik can close the previous query before running a new one, and
     * onDestroy can close the last one.
     */
    private Cursor cursor;
    /**
     * Set by bukakamera to the file the camera writes into; onActivityResult replaces it with the
     * result's data URI when the camera returns one.
     */
    Uri imageURI;
    /**
     * Written only by mLocationCallback; the distance checks and the button read location instead.
     */
    Location mLastLocation;
    LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set only by cariAlamat from the last known location; it stays null until that succeeds, and
     * the attendance button does nothing while it is null.
     */
    private Location location;
    /**
     * Absolute path of the photo file, restored in onCreate after a recreation so onActivityResult
     * can still find the photo.
     */
    String mCameraFileName;
    /**
     * Used only for the coordinate text that cariAlamat shows.
     */
    private Double lat;
    private Double lng;

    /**
     * Receives the periodic updates requested in onCreate and keeps just the newest location of
     * each batch.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                mLastLocation = locationList.get(locationList.size() - 1);

            }
        }
    };


    /**
     * Finishes this screen after starting the next one, so Back does not return to the attendance
     * form.
     */
    private void goTo(Context context, Class <?> cls)
    {
        Intent newpage = new Intent(context, cls);
        startActivity(newpage);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 is the one bukakamera passes to startActivityForResult. Only a taken photo
        // is sent; a cancelled camera sends nothing.
        if(requestCode == 2 && resultCode == RESULT_OK){
            // The pattern "kk" counts hours from 1 to 24, so a photo taken at 00:15 is stamped
            // "24:15".
            SimpleDateFormat simpleHariDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simpleJamDate = new SimpleDateFormat("kk:mm");
            final String eDatesimpan = simpleHariDate.format(new Date());
            final String timesimpan  = simpleJamDate.format(new Date());

            // Get the captured images
            if (data != null){
                // The camera may return a data URI; when it returns none, the path given through
                // EXTRA_OUTPUT is used.
                imageURI = data.getData();
            }
            if (imageURI == null)
            {
                if (mCameraFileName != null) {
                    imageURI = Uri.fromFile(new File(mCameraFileName));
                }
            }
            final File file = new File(mCameraFileName );
            if (!file.exists()) {
                file.mkdir();
            }

            // compressImage receives a file-system path taken from the URI, and its string result
            // is sent as the "photo" field.
            final String photo = ImageUtil.compressImage(imageURI.getPath());

            dataserver ds = new dataserver();
            Map<String, String> xparams = new HashMap<String,String>(); //Create new hashmap object

            Session session = new Session(getApplicationContext());
            // A missing or unexpected isIN is reset to "0" and the post is treated as a check-in.
            String status="in";

            if ( "0".equals(session.get("isIN"))  )
            {
                status="in";
            } else if ( "1".equals(session.get("isIN")) )
            {
                status="out";
            }
            else
            {
                session.set("isIN", "0");
            }

            xparams.put("kodeoutlet", session.get("kodeOUTLETS"));
            xparams.put("namaoutlet", session.get("namaOUTLETS"));
            // These GPS fields are read from the session, filled earlier by the 50–80 m branch in
            // onCreate or by simpanDataAbsen, not from the current location.
            xparams.put("gps_latitude", session.get("gps_latitude"));
            xparams.put("gps_longitude",session.get("gps_longitude"));
            xparams.put("gps_accuracy", session.get("gps_accuracy"));
            xparams.put("gps_address", session.get("gps_address"));
            xparams.put("status", status);
            xparams.put("tanggal", eDatesimpan);
            xparams.put("jam", timesimpan);
            // The value is "1" only after UPDATE MASTER was pressed; onCreate resets it to "0" on
            // a fresh start.
            xparams.put("update_masteroutlet", session.get("update_masteroutlet"));

            xparams.put("kodejabupdate", "SPG" );

            xparams.put("photo", photo);
            xparams.put("versiandroid", "1.9.8");

            // The callback needs an effectively final copy of the status chosen above.
            final String finalStatus = status;
            ds.newData(getApplicationContext(), sURL, xparams, new dataserver.VolleyCallback(){
                @Override
                public void onSuccess(JSONArray result) {
                    //Update isIN
                    Session s = new Session(getApplicationContext());
                    // isIN flips only after the server accepts the post, so a failed post repeats
                    // the same in/out status next time.
                    if ("0".equals(s.get("isIN")) )  s.set("isIN", "1");
                    else if ("1".equals(s.get("isIN")) )   s.set("isIN", "0");

                    // The photo file is deleted only after a successful upload.
                    file.delete();
                    Toast.makeText(AbsenActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();

                    // After a check-out the user picks between NO SALES and INPUT PENJUALAN; a
                    // check-in goes to the history screen.
                    if ("out".equals(finalStatus)){
                        checkOUTABSEN();
                    }
                    else
                    {
                        goTo(AbsenActivity.this, AbsenHistActivity.class);
                    }
                }

                @Override
                public void onError(String result) {
                }
            });

        }

    }

    /**
     * Dialog shown after each successful check-out: the positive button reports no sales, and the
     * negative one opens sales input.
     */
    private void checkOUTABSEN()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ambil Foto");
        builder.setMessage("GPS Akurasi tidak cukup valid, apakah Anda akan mengganti dengan mengirimkan foto ?");

        builder.setPositiveButton("NO SALES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ProgressDialog prd = ProgressDialog.show(AbsenActivity.this, "NO SALES . . .", "Tetap semangat, kejar sales di hari esok !", true);

                // laporNOSALES only queues the request; the success callback moves to HomeActivity
                // later, and the progress dialog is dismissed as soon as this call returns.
                laporNOSALES();

                prd.dismiss();

            }
        });

        builder.setNegativeButton("INPUT PENJUALAN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Session s = new Session(getApplicationContext());
                // Stores the menu and the sales type in the session before OutletActivity is
                // opened and this screen finishes.
                s.set("menu", "nav_inputsales");
                s.set("sales_type", "SALES");

                goTo(AbsenActivity.this, OutletActivity.class);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // buat no SALES
    public void laporNOSALES()
    {
        //check status noSALES / sales
        dataserver ds = new dataserver();
        // Sends a NOSALES status with quantity 0 to the stock-opname endpoint. On success it goes
        // home; on failure it only logs and shows a toast.
        Map<String, String> xparams = new HashMap<String,String>(); //Create new hashmap object
        xparams.put("statusPenjualan", "NOSALES");
        xparams.put("qty", "0");

        // The StockOpnameActivity instance is created only to read its sURL.
        StockOpnameActivity nsto = new StockOpnameActivity();

        ds.newData(getApplicationContext(), nsto.sURL, xparams, new dataserver.VolleyCallback(){
            @Override
            public void onSuccess(JSONArray result) {
                Toast.makeText(AbsenActivity.this, "LAPOR NO SALES BERHASIL !", Toast.LENGTH_SHORT).show();
                goTo(AbsenActivity.this, HomeActivity.class);

            }

            @Override
            public void onError(String result) {
                Log.e("NOSALES", "onError: " + result, null);
                Toast.makeText(AbsenActivity.this, "Save data ke server gagal, Anda harus resync di akhir STO !", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the last known location, updates the outlet distance text through jarak_Apotik (its
     * return value is ignored here), then reverse-geocodes one address. It shows the address,
     * accuracy and coordinates as HTML. Nothing is shown besides the initial message if the
     * location is null.
     */
    private void cariAlamat(){

        final TextView text_alamat = (TextView) this.findViewById(R.id.text_alamat);
        text_alamat.setText("Getting GPS Positions, Pull down for refreshing ");

        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location l) {


                location = l;
                if (location != null) {
                    Toast.makeText(getApplicationContext(), "GPS Location already UPDATE ", Toast.LENGTH_SHORT).show();
                    lat = location.getLatitude();
                    lng = location.getLongitude();

                    String accuLocation = String.valueOf(location.getAccuracy());
                    // Coordinates are narrowed to float through their string form before the
                    // distance check.
                    jarak_Apotik(Float.valueOf(String.valueOf(location.getLatitude())), Float.valueOf(String.valueOf(location.getLongitude())));

                    Geocoder g = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        // Asks for at most one address; an IOException, for example with no
                        // network, is handled below by showing accuracy and coordinates without an
                        // address.
                        List<Address> address = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        String alamatLoc="";
                        if (address.isEmpty() != true)
                        {
                            // The bound is inclusive because getMaxAddressLineIndex is the last
                            // valid index; each line is followed by ", ".
                            for(Integer i = 0;i<=address.get(0).getMaxAddressLineIndex();i++)
                            {
                                alamatLoc =  alamatLoc  + address.get(0).getAddressLine(i) + ", ";
                            }
                            alamatLoc = alamatLoc + " Postal Code :" + address.get(0).getPostalCode() ;
                        }
                        else
                        {
                            alamatLoc = "Titik GPS tidak dapat dicari Alamatnya.";
                            // This text is replaced a few lines below by the full HTML, which
                            // carries the same message as its address.
                            text_alamat.setText("Titik GPS tidak dapat dicari Alamatnya.");

                        }


                        String text_hitung = "<B>ALAMAT :</B> <BR>" + alamatLoc + "<BR><BR>";
                        text_hitung =text_hitung + "<B>AKURASI : </B><BR>" + accuLocation + " meter <BR><BR>";
                        text_hitung =text_hitung + "<B>GPS : </B><BR>" + String.valueOf(lat) + ", " + String.valueOf(lng) + " <BR><BR>";


                        text_alamat.setText(Html.fromHtml(text_hitung));
                    } catch (IOException e) {
                        Log.e("LATITUDE", "onSuccess: " + e.toString(), null);
                        String text_hitung = "<B>GPS Didapatkan</B><BR><BR><B>AKURASI : </B><BR>" + accuLocation + " meter <BR><BR>";
                        text_hitung =text_hitung + "<B>GPS : </B><BR>" + String.valueOf(lat) + ", " + String.valueOf(lng) + " <BR><BR>";
                        text_alamat.setText(Html.fromHtml(text_hitung));

                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * With jarak under 50 m, posts the current location with photo "GPS". statusUP goes into
     * update_masteroutlet and statusDOWN into status. Otherwise it stores the location in the
     * session and opens the camera dialog. prd may be null, and every branch checks it before
     * dismissing.
     */
    public void simpanDataAbsen(String statusUP, String statusDOWN, ProgressDialog prd, float jarak){
        // Reads location directly, so callers must have checked that it is non-null.
        final TextView text_alamat = (TextView) this.findViewById(R.id.text_alamat);

        if (jarak < 50.0 ){
            SimpleDateFormat simpleHariDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simpleJamDate = new SimpleDateFormat("kk:mm");
            final String eDatesimpan = simpleHariDate.format(new Date());
            final String timesimpan  = simpleJamDate.format(new Date());

            dataserver ds = new dataserver();
            Map<String, String> xparams = new HashMap<String,String>(); //Create new hashmap object

            Session session = new Session(getApplicationContext());

            xparams.put("kodeoutlet", session.get("kodeOUTLETS"));
            xparams.put("namaoutlet", session.get("namaOUTLETS"));
            xparams.put("gps_latitude", String.valueOf(location.getLatitude()));
            xparams.put("gps_longitude", String.valueOf(location.getLongitude()));
            xparams.put("gps_accuracy", String.valueOf(location.getAccuracy()));
            // The address sent is whatever text cariAlamat last put on screen, including the
            // HTML-rendered labels.
            xparams.put("gps_address", String.valueOf(text_alamat.getText()));

            xparams.put("tanggal", eDatesimpan);
            xparams.put("jam", timesimpan);

            //statusUPDATE =save / updateMaster
            xparams.put("update_masteroutlet", statusUP);
            //status IN / OUT
            xparams.put("status", statusDOWN);


            // The literal "GPS" in the photo field marks an attendance proved by location rather
            // than by an image.
            xparams.put("photo", "GPS");
            xparams.put("versiandroid", "1.9.8");

            try {
                    ds.newData(getApplicationContext(), sURL, xparams, new dataserver.VolleyCallback(){
                        @Override
                        public void onSuccess(JSONArray result) {
                             if ( prd != null) prd.dismiss();

                            //Update isIN
                            Session s = new Session(getApplicationContext());
                            if ("0".equals(s.get("isIN")) )  s.set("isIN", "1");
                            else if ("1".equals(s.get("isIN")) )   s.set("isIN", "0");

                            Toast.makeText(AbsenActivity.this, "Save data berhasil", Toast.LENGTH_SHORT).show();

                            // Check-out continues to checkOUTABSEN; a check-in here goes to
                            // HomeActivity, while the photo path goes to the history screen.
                            if ("out".equals(statusDOWN)){
                                checkOUTABSEN();
                            }
                            else
                            {
                                goTo(AbsenActivity.this, HomeActivity.class);
                            }
                        }

                        @Override
                        public void onError(String result) {
                            if ( prd != null) prd.dismiss();
                        }
                    });

                } catch (Exception e) {
                    // This catch covers only exceptions thrown while queuing the request; server
                    // failures arrive in onError.
                    Toast.makeText(this, "Mohon Ulangi, Save data GAGAL dg Error " + e.getMessage().toString(), Toast.LENGTH_LONG).show() ;
                }


        }
        else
        {
            // For 50 m or more, the position is kept in the session so onActivityResult can send
            // it with the photo.
            if (prd != null) prd.dismiss();
            //save ke session
            Session session = new Session(getApplicationContext());
            session.set("gps_latitude", String.valueOf(location.getLatitude()));
            session.set("gps_longitude",String.valueOf(location.getLongitude()));
            session.set("gps_accuracy", String.valueOf(location.getAccuracy()));
            session.set("gps_address", String.valueOf(text_alamat.getText()));

            bukakamera();
        }
    }

    /**
     * Looks up the outlet whose code is in the session, writes a distance summary into jarakApotik
     * and returns the distance in metres. It returns 100000000 when the outlet row is missing or
     * its latitude is unset; that value falls into onCreate's over-80 branch.
     */
    private float jarak_Apotik(float latitude, float longitude) {

        TextView text_jarak = (TextView) this.findViewById(R.id.jarakApotik);

        datalocal dl = new datalocal(getApplicationContext(), "marketing");
        Session session = new Session(getApplicationContext());

        // escape quotes so the outlet code cannot break out of the SQL literal
        String kodeOutlet = session.get("kodeOUTLETS");
        // Doubling single quotes keeps the code inside the SQL literal, e.g. A'B becomes A''B.
        if (kodeOutlet != null) kodeOutlet = kodeOutlet.replace("'", "''");

        if (cursor != null) cursor.close();
        cursor = dl.select_ori("Select gps_latitudeOUTLETS, gps_longitudeOUTLETS, alamatOUTLETS  From outlet  where kodeOUTLETS = '" + kodeOutlet + "'" );
        if(  cursor.moveToFirst()  ) {

            // Coordinates stay 0 when their column is null or empty.
            Float latApotik =0f;
            Float lngApotik =0f;
            String alamatApotik = "";

            if (cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")) != null && !cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")).isEmpty() ){
                Log.e("APO", "jarak_Apotik: " + cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")   )  );
                latApotik = Float.valueOf(cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")));
            }

            if ( cursor.getString(cursor.getColumnIndex("gps_longitudeOUTLETS")) != null && !cursor.getString(cursor.getColumnIndex("gps_longitudeOUTLETS")).isEmpty())  {
                lngApotik = Float.valueOf(cursor.getString(cursor.getColumnIndex("gps_longitudeOUTLETS")));
            }

            alamatApotik = cursor.getString(cursor.getColumnIndex("alamatOUTLETS"));

            // A latitude of null, "" or "0" counts as not set.
            if (cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")) == null || cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")).equals("") || cursor.getString(cursor.getColumnIndex("gps_latitudeOUTLETS")).equals("0") ) {
                text_jarak.setText(Html.fromHtml("GPS location master outlet belum diset !"));

                // 100000000 m stands for "no master position", far above both the 50 and 80 m
                // limits.
                return 100000000;
            }
            else
            {
                // Location.distanceTo needs Location objects, so both points are wrapped with only
                // latitude and longitude set.
                Location locationA = new Location("Titik pada master");
                locationA.setLatitude(latApotik);
                locationA.setLongitude(lngApotik);

                Location locationB = new Location("Lokasi Anda sekarang");
                locationB.setLatitude(latitude);
                locationB.setLongitude(longitude);

                Log.e( "TEST", "MASUK: " +   "===============================", null);
                // distanceTo gives metres, the unit the 50 and 80 limits in onCreate compare against.
                float distance = locationA.distanceTo(locationB);

                String text_hitung = "<B>Anda berjarak "+ distance +" Meter</B><BR>";
                text_hitung =text_hitung + "<B> dari " + session.get("namaOUTLETS") + "</B><BR>";
                text_hitung =text_hitung + "Lokasi Apotik : " + latApotik + ", " + lngApotik + " <BR>" + " " + alamatApotik;
                text_jarak.setText(Html.fromHtml(text_hitung));

                return distance;
            }

        } else {
            text_jarak.setText(Html.fromHtml("GPS location master outlet belum diset !"));

            return 100000000;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(cursor != null){
            cursor.close();
        }
        // Stops the 15-second updates started in onCreate.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run while the system recreates this screen; onActivityResult needs the path.
        outState.putString("mCameraFileName", mCameraFileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen);
        // Restores the photo path in case the screen was recreated while the camera app was open.
        if (savedInstanceState != null) {
            mCameraFileName = savedInstanceState.getString("mCameraFileName");
        }

        // High-accuracy updates every 15 s keep the device's fix fresh, but they only reach
        // mLastLocation.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(15000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only warns; the screen still loads without a network.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())){
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }

        // untuk UPDATE apotik
        Session session = new Session(getApplicationContext());
        // Reset each time the screen opens, so only an explicit UPDATE MASTER choice sends "1". A
        // recreation while the camera runs keeps the choice for the photo.
        if (savedInstanceState == null) session.set("update_masteroutlet", "0");

        // ============ set tampilan jika baru pertama absen maka ABSEN MASUK, jika sudah masuk, maka absen keluar
        Button btnAbsen = (Button) findViewById(R.id.btn_absen);
        // The in/out status is fixed when the screen is created and captured by the click handler
        // below.
        String statusDOWN = "in";
        if ("0".equals(session.get("isIN"))){
            btnAbsen.setText("ABSEN MASUK");
            statusDOWN="in";
        } else if ( "1".equals(session.get("isIN")) ){
            btnAbsen.setText("ABSEN KELUAR");

            statusDOWN="out";
        }
        else
        {
            session.set("isIN", "0");
            btnAbsen.setText("ABSEN MASUK");
        }

        final String statusDOWNloc = statusDOWN;
        btnAbsen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ============ ambil absen jika sudah hidup GPS
                if (location != null) {
                    // hitung jarak ke Apotik.
                    final TextView text_alamat = (TextView) findViewById(R.id.text_alamat);

                    // Recomputed on each tap from the location last read by cariAlamat, not from
                    // the live updates.
                    Float jarak = jarak_Apotik(Float.valueOf(String.valueOf(location.getLatitude())), Float.valueOf(String.valueOf(location.getLongitude())));


                    // < 50 m simpan data GPS, 50 - 80 m tawarkan update master outlet.
                    if ( jarak >= 50 && jarak <=80 ) {

                        //save ke session
                        session.set("gps_latitude", String.valueOf(location.getLatitude()));
                        // Stored in the session so onActivityResult can send this position with
                        // the photo.
                        session.set("gps_longitude",String.valueOf(location.getLongitude()));
                        session.set("gps_accuracy", String.valueOf(location.getAccuracy()));
                        session.set("gps_address", String.valueOf(text_alamat.getText()));

                        // Only the negative button (UPDATE MASTER) is handled; dismissing the
                        // dialog leaves the session flag at "0" and sends nothing.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        session.set("update_masteroutlet", "1");
                                        bukakamera();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(AbsenActivity.this);
                        builder.setMessage(Html.fromHtml("Jarak Anda "+ jarak +" meter dari outlet.  Apakah Anda mau memperbaharui titik GPS di master Apotik ?<BR><BR> Apabila Anda klik <B>UPDATE MASTER</B>, maka titik GPS saat ini akan dijadikan data valid lokasi dari Outlet " + session.get("namaOUTLETS") + "  lalu Anda diminta mengirimkan Foto Outlet.<BR> Data ini akan di validasi oleh Admin HO. <BR><BR>Setelah Anda UPDATE MASTER maka menu <B>ABSEN MANUAL tidak bisa digunakan</B>.")).setNegativeButton("UPDATE MASTER", dialogClickListener).show();

                    }
                    else if (jarak < 50)
                    {
                        // No progress dialog is passed, so prd is null in simpanDataAbsen.
                        simpanDataAbsen("0", statusDOWNloc, null, jarak);
                    }
                    else
                    {
                        Toast.makeText(AbsenActivity.this, "Jarak yang di ijinkan maksimal 50meter, mohon mendekat ke OUTLET !", Toast.LENGTH_SHORT).show();

                        //save no GPS ke session
                        session.set("gps_latitude", "no GPS");
                        // The refused case overwrites any previously stored position with "no GPS"
                        // placeholders.
                        session.set("gps_longitude",     "no GPS");
                        session.set("gps_accuracy", "no GPS");
                        session.set("gps_address", "no GPS");
                    }


                }
            }
        });



        // Pull-to-refresh re-reads the last known location; the spinner stops at once because
        // cariAlamat reports back asynchronously.
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout)findViewById(R.id.absen_data);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cariAlamat();
                swipeContainer.setRefreshing(false);
            }
        });


        // Without either location permission the method returns before updates are requested and
        // before cariAlamat runs, so location stays null and the button does nothing.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(this, "Mohon berikan PERMISION GPS di Aplikasi ini", Toast.LENGTH_SHORT).show();
            return;
        }

        // Looper.myLooper() here is the main thread, so location callbacks run on the UI thread.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        cariAlamat();
    }


    //Untuk buka kamera
    public void bukakamera(){
        // Asks whether to send a photo. YES starts the camera with request code 2 and an output
        // file under public Downloads; NO only shows a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ambil Foto");
        builder.setMessage("GPS Akurasi tidak cukup valid, apakah Anda akan mengganti dengan mengirimkan foto ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder1.build());
                Intent photointent= new Intent();

                photointent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                Date d = new Date();
                // The file name is built from the current date, minutes and seconds, plus ".jpg".
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddmmss");
                String name = s.format(d) + ".jpg";
                String imgurl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ABSENACT" + name;

                File photofile = new File(imgurl);
                // The path is stored before the camera starts so onActivityResult and
                // onSaveInstanceState can reach it.
                mCameraFileName = photofile.toString();
                imageURI = Uri.fromFile(photofile);

                photointent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
                // Request code 2 is the only code onActivityResult handles.
                startActivityForResult(photointent, 2);

            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(AbsenActivity.this, "Tunggu sampai akurasi titik di google map sesuai dengan lokasi yang anda mau !", Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
