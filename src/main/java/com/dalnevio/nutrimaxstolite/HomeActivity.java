/*
 * Runs the main menu screen that opens after login: onCreate checks the stored Session, may ask
 * the user to re-enter a password, then wires up the navigation drawer and a set of buttons.
 * Nearly every button and drawer item writes a few keys into Session (such as "menu", "sales_type"
 * or "terima_type") and then opens another screen with a bare Intent, so Session is the shared
 * state that tells the next screen what mode it is in. Some actions call the server through
 * dataserver: btn_absensi first queries the stockopname collection, and the no-sales and absence
 * actions post new records. Logout, a failed password check or an empty "kodejab" call token.reset
 * and return to LoginActivity.
 */
package com.dalnevio.nutrimaxstolite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.StoService;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;
import com.dalnevio.nutrimaxstolite.moduleumum.token;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the drawer's item listener, so onNavigationItemSelected receives every menu tap from
 * nav_view.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Name of the local database passed to every datalocal created here, both for table creation
     * and for token.reset.
     */
    public static final String sLocalDatabase   = "marketing";
    public static final String alamat   = "https://bountiful.company.example/";
    public static final String URL_SAVE_NAME    = "https://terminal.company.example/MenaraAPI/";
    public static final String URL_Home         = "https://terminal.company.example/";
    public static final String URL_RestGo         = "https://apigo.company.example/";
    /**
     * Set on each onCreate to the application context; being static, it stays reachable from code
     * that has no activity of its own.
     */
    public static Context appContext;
    /**
     * Built once from URL_SAVE_NAME plus the "insentifspg" path; in this file it only appears in a
     * log line on the btn_absensi error path.
     */
    public static String sURL = URL_SAVE_NAME + "insentifspg";

    /**
     * Created in onCreate and replaced with a new Session in onNavigationItemSelected and
     * laporNOSALES; all reads and writes in this class go through whichever instance is current.
     */
    private Session session;
    /**
     * Decides whether the user may stay: with no "nik" in the session it sends them to login,
     * otherwise it compares "lastlogin" with today's date in the R.string.relogin pattern and, on
     * a mismatch, shows a password dialog that cannot be dismissed without choosing OK or Cancel.
     */
    public void cekToken(){
        // Created up front and captured as final so both dialog buttons can pass it to
        // token.reset, which needs the "marketing" database.
        final datalocal localData = new datalocal(getApplicationContext(), sLocalDatabase);
        Boolean tidakAdaSession      = session.get( "nik" ) == null;
        // Treats an empty "nik" the same as a missing one, so either case leads to the login
        // screen.
        tidakAdaSession     |= "".equals( session.get( "nik" ) );
        if( tidakAdaSession ){
            // finish() does not end onCreate, so the caller returns when it finds this activity
            // finishing.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }else {
            Date c = new Date();
            // The date pattern comes from a string resource, so how often the password check comes
            // back (each day, month or otherwise) depends only on that pattern.
            SimpleDateFormat df = new SimpleDateFormat(getString(R.string.relogin));
            // Final because the OK callback stores this same string as the new "lastlogin" once
            // the password is accepted.
            final String fDate = df.format(c);

            // A match means the check already passed for the current period, so no dialog is shown
            // and onCreate carries on with the home layout.
            if(            !session.get( "lastlogin" ).toString().equals( fDate.toString() )) {



                LayoutInflater inflater = LayoutInflater.from(this);
                final View view =   inflater.inflate(R.layout.activity_logintoken, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);



                final EditText editText = (EditText) view.findViewById(R.id.edittext);

                // Not cancelable, so back presses and taps outside the dialog cannot skip the
                // password check.
                builder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final token cToken = new token(getApplicationContext());
                                String password = editText.getText().toString();

                                        // Checks the session's "nik" with the typed password; the
                                        // answer arrives later in onSuccess, after this click
                                        // handler has already returned.
                                        cToken.getUser(session.get("nik"), password, new token.prosesCallback() {
                                            @Override
                                            public void onSuccess(Boolean hasilToken) {
                                                if (hasilToken) {
                                                    // Storing the formatted date makes the lastlogin
                                                    // comparison match on later launches until the
                                                    // formatted value changes.
                                                    session.set("lastlogin", fDate);
                                                }else {
                                                    // A rejected password clears token data from the
                                                    // local database before leaving.
                                                    cToken.reset(localData);

                                                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                                    // CLEAR_TASK with NEW_TASK removes this activity and
                                                    // everything under it from the task, so back from
                                                    // the login screen cannot return here.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        });


                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel also resets the token and opens login, but without the
                            // clear-task flags, so only this activity's finish() takes it off the
                            // stack.
                            public void onClick(DialogInterface payload, int id) {
                                final token cToken = new token(getApplicationContext());
                                cToken.reset(localData);

                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                startActivity(intent);
                                payload.cancel();
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        session  =      new Session(getApplicationContext());
        // Each of the three permission checks shows the same settings prompt when its permission
        // is missing, so a user lacking all three sees the dialog three times.
        if( ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) displayPromptForEnablingGPS(this);
        if( ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) displayPromptForEnablingGPS(this);
        if( ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) displayPromptForEnablingGPS(this);

        // Cleared on each creation of this screen, so a "filterdata" value from an earlier visit
        // is not carried over.
        session .set( "filterdata", "");
        //cek token & keamanan
        cekToken();
        // When cekToken has sent the user to login, the layout is never inflated and none of the
        // findViewById calls below run.
        if (isFinishing()) return;
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle draws the hamburger icon on the toolbar and keeps it in step with the
        // drawer's open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView header = (TextView) headerView.findViewById(R.id.textUserName);
        // The drawer header shows the "nama" stored in the session at login.
        header.setText( session.get("nama") );


        int bulanini = Calendar.getInstance().get(Calendar.MONTH);

        bulanini++;
        String namabulanini = String.valueOf(bulanini);



        // Called on every onCreate; if StoService is already running, Android delivers another
        // start request to the same instance rather than creating a second one.
        startService(new Intent(this, StoService.class));

        Button btn_NOSALES = (Button) findViewById(R.id.btn_nosales);
        // Asks the user to confirm a day with no sales: the positive button reports no sales
        // through laporNOSALES, the negative one opens OutletActivity in sales-input mode.
        btn_NOSALES.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The progress dialog is dismissed right after laporNOSALES
                                // returns, and that happens before the server answers because the
                                // request completes in a callback.
                                ProgressDialog progressDialog = ProgressDialog.show(HomeActivity.this, "NO SALES . . .","Tetap semangat, kejar sales di hari esok !", true);
                                laporNOSALES();
                                progressDialog.dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                session.set("menu", "nav_inputsales");
                                session.set("sales_type", "SALES");
                                goTo(HomeActivity.this, OutletActivity.class);
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage("Anda yakin hari ini tidak ada penjualan di Outlet Anda?")
                        .setPositiveButton("Tidak Ada Sales", dialogClickListener)
                        .setNegativeButton("Ada, STO Sekarang", dialogClickListener).show();
            };
        });
        // Sets "menu" and "terima_type" before opening OutletActivity; goTo sends no extras, so
        // these session keys are the only mode information the next screen gets.
        Button btn_inputpenerimaan = (Button) findViewById(R.id.btn_inputpenerimaan);
        btn_inputpenerimaan.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_penerimaan");
                session.set("terima_type", "HO");
                goTo(HomeActivity.this, OutletActivity.class);
            };
        });
        Button btn_inputsales = (Button) findViewById(R.id.btn_inputsales);
        btn_inputsales.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_inputsales");
                session.set("sales_type", "SALES");
                goTo(HomeActivity.this, OutletActivity.class);
            };
        });
        Button btn_terimaTAC = (Button) findViewById(R.id.btn_terimaTAC);
        btn_terimaTAC.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_penerimaanTAC");
                session.set("terima_type", "TAC");
                goTo(HomeActivity.this, OutletActivity.class);
            };
        });
        // Uses "sales_type" TAC with the nav_pengeluaranTAC menu, while btn_terimaTAC above uses
        // "terima_type" TAC.
        Button btn_outTAC = (Button) findViewById(R.id.btn_outTAC);
        btn_outTAC.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_pengeluaranTAC");
                session.set("sales_type", "TAC");
                goTo(HomeActivity.this, OutletActivity.class);
            };
        });
        // Before opening attendance it asks the server for one active stockopname record of this
        // user dated today or yesterday; success opens the outlet attendance flow and an error
        // shows checkOUTABSEN instead.
        Button btn_absensi = (Button) findViewById(R.id.btn_absensi);
        btn_absensi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Date todayDate = new Date();
                Calendar cal = Calendar.getInstance();
                // Moving the calendar back one day handles month and year boundaries, so on the
                // first of a month the "yesterday" string is the last day of the previous month.
                cal.add(Calendar.DATE, -1 );
                Date yesterday = cal.getTime();


                String strYesterday = df.format(yesterday);
                String strToday = df.format(todayDate);


                dataserver mData    = new dataserver();
                // The query matches aktifYN 1, kodespg equal to the session's "niplama", and a
                // tanggal equal to either yyyyMMdd string; the session value is inserted into the
                // JSON text as it is.
                String sFilter      = "{\"aktifYN\":1, \"kodespg\" : \"" + session.get("niplama") + "\",\"$or\":[{\"tanggal\":\"" + strYesterday + "\"}, {\"tanggal\":\"" + strToday + "\"}]}";

                Map<String, String> params = new HashMap<String, String>();
                params.put("sfilter", sFilter);
                params.put("scollections", "stockopname");
                params.put("sprojections", "{\"_id\":1,\"tanggal\":1}");
                // Sorting by tanggal descending with a limit of 1 returns today's record ahead of
                // yesterday's when both exist.
                params.put("ssort", "{\"tanggal\":-1}");
                params.put("slimit", "1");
                mData.ambilData(alamat + "getDataGeneral", params, new dataserver.VolleyCallback() {
                    @Override
                    public void onSuccess(org.json.JSONArray result) throws JSONException {
                        session.set("menu", "nav_absen");
                        goTo(HomeActivity.this, OutletActivity.class);
                    }

                    @Override
                    public void onError(String result) {
                        Log.e("syncNEWLocal", "BELUM STO " + sURL, null);
                        Log.e("syncNEWLocal", "BELUM STO " + result, null);
                        checkOUTABSEN();
                    }
                });


            };
        });
        Button btn_absensi_data = (Button) findViewById(R.id.btn_absensi_data);
        btn_absensi_data.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_hist_absen");
                goTo(HomeActivity.this, AbsenDailyActivity.class);
            };
        });
        // Records a day off: the typed reason is sent in the gps_address field, with outlet code
        // and name both set to "TIDAK MASUK" and status "OFF".
        Button btn_absensi_tidakmasuk = (Button) findViewById(R.id.btn_absensi_tidakmasuk);
        btn_absensi_tidakmasuk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Apa alasan Anda tidak masuk kerja ?");

                final EditText input = new EditText(HomeActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = new Date();
                        String dateString = sdf.format(date);

                        // The "kk" pattern gives hours 1 to 24, so a record saved at five past
                        // midnight gets the time "24:05" rather than "00:05".
                        SimpleDateFormat sdf1 = new SimpleDateFormat("kk:mm");
                        Date time = new Date();
                        String timeString = sdf1.format(time);


                        dataserver mData = new dataserver();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("kodeoutlet", "TIDAK MASUK");
                        params.put("namaoutlet", "TIDAK MASUK");
                        params.put("gps_address", input.getText().toString());
                        params.put("status", "OFF");

                        params.put("tanggal", dateString);
                        params.put("jam", timeString);
                        // Posts to AbsenActivity's sURL, the same endpoint the attendance screen
                        // uses, so a day off is stored next to normal attendance records.
                        mData.newData(HomeActivity.this.getApplicationContext(), AbsenActivity.sURL, params, new dataserver.VolleyCallback() {
                            @Override
                            public void onSuccess(JSONArray result) {
                                Log.e("TIDAK MASUK", " ERROR : " + result.toString(), null);
                                Toast.makeText(HomeActivity.this, "Save data Tidak Masuk Kerja berhasil di simpan !", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String result) {
                                Log.e("ERROR DATA ", "onError: " + result, null);
                            }
                        });
                        Log.e("TIDAK MASUK", "onClick: " + input.getText().toString(), null);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            };
        });
        Button btn_LapACT_SALESvsTARGET = (Button) findViewById(R.id.btn_LapACT_SALESvsTARGET);
        btn_LapACT_SALESvsTARGET.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goTo(HomeActivity.this, Laporan_Sales_Activity.class);
            };
        });
        // Offers two routes: the positive button opens outlet attendance through OutletActivity,
        // the negative one opens AbsenManualActivity to report an attendance problem.
        Button btn_AbsenManual = (Button) findViewById(R.id.btn_AbsenManual);
        btn_AbsenManual.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                session.set("menu", "nav_absen");
                                goTo(HomeActivity.this, OutletActivity.class);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                goTo(HomeActivity.this, AbsenManualActivity.class);
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage( Html.fromHtml( "Menu masalah hanya digunakan apabila Anda tidak bisa ABSEN, silahkan laporkan dengan pencet MASALAH ABSEN lalu Upload FOTO, atau pencet ABSEN OUTLET apabila Anda ingin Absen di OUTLET !" ))
                        .setNegativeButton("MASALAH ABSEN", dialogClickListener)
                        .setPositiveButton("ABSEN OUTLET", dialogClickListener).show();
            };
        });
        // Without fine or coarse location permission, onCreate returns here and the two buttons
        // below never get click listeners.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { return; }
        Button btn_slipgaji = (Button) findViewById(R.id.btn_slipgaji);
        btn_slipgaji.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_eslip");
                goTo(HomeActivity.this, SlipGajiActivity.class);
            };
        });
        Button btn_salesdate = (Button) findViewById(R.id.btn_salesdate);
        btn_salesdate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                session.set("menu", "nav_salesbydate");
                goTo(HomeActivity.this, SalesByDateActivity.class);
            };
        });
    }
    /**
     * Shown when the btn_absensi query fails; it offers the same two choices as the NO SALES
     * button, reporting no sales or opening sales input, with a message about reporting sales
     * before attendance.
     */
    private void checkOUTABSEN(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ProgressDialog progressDialog = ProgressDialog.show(HomeActivity.this, "NO SALES . . .","Tetap semangat, kejar sales di hari esok !", true);
                        laporNOSALES();
                        progressDialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        session.set("menu", "nav_inputsales");
                        session.set("sales_type", "SALES");
                        goTo(HomeActivity.this, OutletActivity.class);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage("Silahkan Input Penjualan terlebih dahulu, Apabila Anda belum melaporkan Sales maka tidak bisa ABSEN IN.")
                .setPositiveButton("NO SALES", dialogClickListener)
                .setNegativeButton("Ada, STO Sekarang", dialogClickListener).show();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Starts the target with a plain Intent that has no extras or flags; callers set Session keys
     * before calling it so the new screen knows its mode.
     */
    private void goTo(Context ctxt, Class activityClass)
    {
        Intent intent = new Intent(ctxt, activityClass);
        startActivity(intent);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        session = new Session( getApplicationContext() );


        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Cleared first so items whose branch sets no "menu", such as nav_laporan_stock or
        // nav_caristock, leave it empty instead of keeping the previous screen's value.
        session.set("menu", "");

        datalocal localData = new datalocal( getApplicationContext(), sLocalDatabase );

        // Activity objects are built here only to read their TABLE_COLUMN definitions for the
        // create calls below; they are never started.
        OutletActivity oa               = new OutletActivity();
        ProductActivity pa              = new ProductActivity();
        Data_StockOpnameActivity dsoa   = new Data_StockOpnameActivity();
        Laporan_Stock_Activity lsa      = new Laporan_Stock_Activity();
        Laporan_Sales_Activity lsac     = new Laporan_Sales_Activity();
        InputPembelianPribadiAcitvity ippa     = new InputPembelianPribadiAcitvity();
        GudangAreaActivity gaa     = new GudangAreaActivity();
        ViewPembelianPribadiDetailActivity vppda     = new ViewPembelianPribadiDetailActivity();
        InputSalesFakturActivity salesFaktur     = new InputSalesFakturActivity();
        new Data_StockOpnameActivity();

        // Runs on every drawer selection, before the branch, so each table is requested before any
        // target screen opens.
        localData.create("outlet", oa.TABLE_COLUMN);
        localData.create("product", pa.TABLE_COLUMN);
        localData.create("outlet_stockopname_data", dsoa.TABLE_COLUMN);
        localData.create("laporan_stock_control_header", lsa.TABLE_COLUMN);
        localData.create("diskon_pribadi", ippa.TABLE_COLUMN);
        localData.create("laporan_stock_control_detail", lsa.TABLE_COLUMN_detail);
        localData.create("insentifspg_3bulan", lsac.TABLE_COLUMN);
        localData.create("gudang_area", gaa.TABLE_COLUMN);
        localData.create("faktur_pembelian_pribadi", vppda.TABLE_COLUMN);
        localData.create("ProsesHitungOFF", salesFaktur.TABLE_COLUMN);
        localData.create("tac_out", dsoa.TAC_Column);

        if (id == R.id.nav_eslip) {
            session.set("menu", "nav_eslip");
            goTo(this, SlipGajiActivity.class);
        } else if (id == R.id.nav_inputsales) {
            session.set("menu", "nav_inputsales");
            session.set("sales_type", "SALES");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_laporan_ssl) {
            session.set("menu", "nav_laporan_ssl");
            session.set("sales_type", "SSL");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_salesbydate) {
            session.set("menu", "nav_salesbydate");
            goTo(this, SalesByDateActivity.class);
        } else if (id == R.id.nav_confpenerimaan) {
            session.set("menu", "nav_confpenerimaan");
            session.set("terima_type", "CONFTERIMA");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_datastock) {
            session.set("Outlet_ViewMode", "PRODUCT");
            session.set("menu", "nav_datastock");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_laporselisih) {
            session.set("menu", "nav_laporselisih");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_special_order) {
            session.set("menu", "nav_special_order");
            goTo(this, OutletActivity.class);
        } else if (id == R.id.nav_hist_absen) {
            session.set("menu", "nav_hist_absen");
            goTo(this, AbsenDailyActivity.class);
        } else if (id == R.id.nav_absen) {
            session.set("menu", "nav_absen");
            // An empty "kodejab" is handled like a logout: token data is reset and the user
            // returns to login.
            if(session.get("kodejab").equals("")) {
                final token cToken = new token(getApplicationContext());
                cToken.reset(localData);

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }else {
                // Users whose "kodejab" is SPG pick an outlet first through OutletActivity;
                // everyone else has the stored outlet code and name cleared and goes straight to
                // AbsenActivity.
                if (session.get("kodejab").equals("SPG")) {
                    goTo(this, OutletActivity.class);
                } else {
                    session.set("kodeOUTLETS","");
                    session.set("namaOUTLETS","");
                    goTo(this, AbsenActivity.class);
                }
            }
        } else if (id == R.id.nav_logout) {
            final token cToken = new token(getApplicationContext());
            cToken.reset(localData);

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }else if (id == R.id.nav_laporan_stock) {
            goTo(this, Laporan_Stock_Activity.class);
        }else if (id == R.id.nav_caristock) {
            goTo(this, CariStockActivity.class);
        }else if (id == R.id.nav_create_pembelian_pribadi){
            Log.e("KODE CABANG", session.get( "kodecabang_karyawan" ) );
            Log.e("NAMA CABANG", session.get( "namacabang_karyawan" ) );
            Log.e("KODE KOTA", session.get( "kodekota_karyawan" ) );
            // If any of the three employee location values is empty, GudangAreaActivity opens
            // instead of the purchase form.
            if ( "".equals(session.get("kodekota_karyawan")) || "".equals(session.get("kodecabang_karyawan")) || "".equals(session.get("namacabang_karyawan"))){
                goTo(this, GudangAreaActivity.class);
            }else {
                goTo(this, InputPembelianPribadiAcitvity.class);
            }
        }else if (id == R.id.nav_upload_bukti_bayar){
            goTo(this, ViewPembelianPribadiDetailActivity.class);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);


        return true;
    }

    /**
     * Static so any activity can show it: OK opens this app's details page in system settings,
     * where permissions can be changed, and Cancel just closes the dialog.
     */
    public static void displayPromptForEnablingGPS(
            final Activity activity) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        final String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        final String message = "Mohon aktifkan GPS pada aplikasi ini, "
                + "Klik OK untuk menuju location services settings sehingga kamu bisa mengubah setting gps.";


        builder.setMessage( message )
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface d, final int id) {
                                // The "package:" URI points the settings screen at this app rather
                                // than the general settings list.
                                Intent intent = new Intent(action, Uri.parse("package:" + activity.getPackageName()));
                                intent .addCategory(Intent.CATEGORY_DEFAULT);
                                // NEW_TASK lets the settings screen open in its own task, separate
                                // from the caller's back stack.
                                intent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                d.dismiss();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface d, final int id) {
                                d.cancel();
                            }
                        });
        builder.create().show();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Posts a record with statusPenjualan NOSALES and qty 0 to StockOpnameActivity's sURL, then
     * tells the user by toast whether the server accepted it.
     */
    public void laporNOSALES( ) {
        session = new Session( getApplicationContext() );
        dataserver mData = new dataserver();
        Map<String, String> params = new HashMap<String, String>();
        params.put("statusPenjualan",               "NOSALES");
        params.put("qty",               "0");


        // The StockOpnameActivity object is only created to read its sURL and is never started.
        StockOpnameActivity soa = new StockOpnameActivity();

        mData.newData(getApplicationContext(), soa.sURL, params, new dataserver.VolleyCallback() {
            @Override
            public void onSuccess(org.json.JSONArray result) {
                Toast.makeText(HomeActivity.this, "LAPOR NO SALES BERHASIL !", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(String result) {
                Log.e("NOSALES", "onError: " + result, null);
                // On failure the user is told to resync at the end of the stock count, since
                // nothing here retries the request.
                Toast.makeText(HomeActivity.this, "Save data ke server gagal, Anda harus resync di akhir STO !", Toast.LENGTH_LONG).show();
            }
        });
    }
}
