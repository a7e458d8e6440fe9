/*
 * Takes a username and password and checks them through token.getUser. On success it recreates the
 * local tables and moves to HomeActivity, finishing the login screen. onCreate first checks the
 * location, camera and storage permissions in that order. For the first one not granted it shows a
 * dialog that leads to the app's system settings, and the layout loads either way. The login
 * button and the keyboard's done action both go through attemptLogin.
 */
package com.dalnevio.nutrimaxstolite;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.token;

public class LoginActivity extends AppCompatActivity {
    private AutoCompleteTextView autotext_username;
    private EditText edittext_password;

    ////URL to update playerid

    public static String sURL = "https://api.example/MenaraAPI/updatePlayerId";

    //////User Session Class Object
    private Session session;

    // UI references.

    private View mProgressView;
    private View mLoginFormView;


    /**
     * Used for every missing permission, not only location. parameter appears twice in the
     * message. OK opens this package's application details settings in a new task, where the user
     * can grant the permission. Cancel only closes the dialog, and nothing here requests the
     * permission itself.
     */
    public void displayPromptForEnablingGPS(
            final Activity activity, final String parameter)
    {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        final String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        final String message = "Mohon aktifkan "
                + parameter
                + " pada aplikasi ini"
                + ", Klik OK untuk menuju location services settings "
                + "sehingga kamu bisa mengubah setting "
                + parameter
                + ".";

        builder.setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                Intent intent = new Intent(action,
                                        Uri.parse("package:" + activity.getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                d.dismiss();
                            }
                        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d .cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Runs after each successful login, before HomeActivity opens, and calls recreate for every
     * local table in the "marketing" store with the column array of the screen that queries it.
     */
    public void recreateTable(){
        datalocal data_local= new datalocal(getApplicationContext(),"marketing");
        // These activity objects are only constructed to read their column array fields; they are
        // never started.
        OutletActivity outlet= new OutletActivity();
        ProductActivity modelproduct=new ProductActivity();
        Data_StockOpnameActivity Data_StockOpname=new Data_StockOpnameActivity();
        Laporan_Stock_Activity Laporan_Stock=new Laporan_Stock_Activity();
        Laporan_Sales_Activity laporanSales =new Laporan_Sales_Activity();
        AbsenHistActivity absenhist = new AbsenHistActivity();

        data_local.recreate("outlet", outlet.TABLE_COLUMN);
        data_local.recreate("product", modelproduct.TABLE_COLUMN);
        data_local.recreate("outlet_stockopname_data", Data_StockOpname.TABLE_COLUMN);
        data_local.recreate("StockOutlet", Data_StockOpname.TABLE_COLUMN_stock_outlet);

        // The table names are literal strings and must match the sLocalTable constants that the
        // report screens query.
        data_local.recreate("laporan_stock_control_header", Laporan_Stock.TABLE_COLUMN);
        data_local.recreate("laporan_stock_control_detail", Laporan_Stock.TABLE_COLUMN_detail);

        data_local.recreate("insentifspg_3bulan", laporanSales.TABLE_COLUMN);

        data_local.recreate("absenspg_hasil", SlipGajiActivity.TABLE_COLUMN);
        data_local.recreate("absensto", absenhist.TABLE_COLUMN);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check GPS is enabled

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only the first missing permission, in the order location, camera, storage, gets a
            // prompt on a given launch; the others are checked again on a later onCreate.
            displayPromptForEnablingGPS(this, "GPS");
        }else if (ContextCompat.checkSelfPermission( getApplicationContext(), android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED){
            displayPromptForEnablingGPS(this, "CAMERA");
        }else if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            displayPromptForEnablingGPS(this, "MEMORY WRITE");
        }

        // The layout is set whatever the permission result, so any prompt appears over the login
        // form.
        setContentView(R.layout.activity_login);

        autotext_username = (AutoCompleteTextView) findViewById(R.id.tanggal_absenmanual    );
        ScrollView loginScrollView = (ScrollView) findViewById(R.id.login_form);
        edittext_password = (EditText) findViewById(R.id.jam_in);

        edittext_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Enter key on a hardware keyboard arrives as IME_NULL, so both it and the
                // soft keyboard's done action submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mLogin_Button = (Button) findViewById(R.id.simpan_absenmanual);
        mLogin_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);


    }

    /**
     * Unlike the report screen's goTo, this one finishes LoginActivity, so Back from HomeActivity
     * does not return to the login form.
     */
    private void goTo (Context context, Class cls){
        Intent intent = new Intent(context,cls);
        startActivity(intent);
        finish();
    }



    /**
     * Clears old field errors and checks only that the username is not empty before contacting the
     * server. A modal dialog covers the form while the token request runs and is dismissed before
     * the result is handled.
     */
    private void attemptLogin() {
        autotext_username.setError(null);
        edittext_password.setError(null);

        String username = autotext_username.getText().toString();
        String password = edittext_password.getText().toString();

        boolean cancel = false;
        // Set only in the same branch that sets cancel, so requestFocus never runs on null.
        View focusView = null;

        if (TextUtils.isEmpty(username)) {
            autotext_username.setError(getString(R.string.error_field_required));
            focusView = autotext_username;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            /// proses login ke server
            final ProgressDialog loading = ProgressDialog.show(LoginActivity.this, "Get access to farmasys", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
            new token(getApplicationContext()).getUser(username, password, new token.prosesCallback() {
                @Override
                public void onSuccess(Boolean hasil) {
                    loading.dismiss();
                    if(hasil){
                        // Tables are rebuilt before HomeActivity starts, so the screens opened
                        // from there query the recreated tables.
                        recreateTable();
                        goTo(LoginActivity.this, HomeActivity.class);
                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(), "Username Atau Password tidak sesuai !", Toast.LENGTH_LONG);
                        toast.show();
                    }

                }

            });
        }
    }
}
