/*
 * Lets the user pick a product from the local product table by name or code, then opens a stock
 * screen for it. The two autocomplete fields suggest all product names and codes. When either
 * field's focus changes, the product with exactly that value is looked up and its other value is
 * copied into the other field, with a toast when there is no match. Save looks the product up by
 * code, stores its position, code and name in the session, and opens the screen chosen by the
 * session's menu value. All three lookups reuse the cursor field and close the previous cursor
 * first; onDestroy closes the last one.
 */
package com.dalnevio.nutrimaxstolite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

public class StockOpname_gotoActivity extends AppCompatActivity {
    private AutoCompleteTextView autotext_product;
    private AutoCompleteTextView autotext_kodeproduct;

    private Cursor cursor;

    private Session session;

    private void goTo(Context c, Class activity) {
        Intent i = new Intent(c, activity);
        i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK) ;
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( cursor != null ) cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stockopname_goto);

        session     = new Session(getApplicationContext());
        String nik = session.get("nik");
        // No nik in the session sends the user to login and finishes this activity. The return
        // skips the product setup.
        if( nik==null){
            goTo(this, LoginActivity.class);
            finish();
            return;
        }

        final datalocal DB    = new datalocal(getApplicationContext(), "marketing");

        String whCLAUSE1="";

        // Names and codes are loaded into two separate arrays, and each array feeds the
        // suggestions of its own field.
        String[] data_namaproduct  = DB.DB2String("namaPRODUCTS", "product",whCLAUSE1);
        ArrayAdapter<String> tadapter_namaproduct = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, data_namaproduct);

        autotext_product = findViewById(R.id.autotext_product);
        autotext_product.setThreshold(0);
        autotext_product.setAdapter(tadapter_namaproduct);

        String[] data_kodeproduct  = DB.DB2String("kodePRODUCTS", "product",whCLAUSE1);
        ArrayAdapter<String> tadapter_kodeproduct = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, data_kodeproduct);

        autotext_kodeproduct = findViewById(R.id.autotext_kodeproduct);
        autotext_kodeproduct.setThreshold(0);
        autotext_kodeproduct.setAdapter(tadapter_kodeproduct);

        autotext_kodeproduct.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs whether focus is gained or lost, because b is not checked. The typed code
                // is matched exactly after single quotes are doubled, so it stays inside the SQL
                // literal.
                String kodeproduct = autotext_kodeproduct.getText().toString();

                String kodeproducts    = kodeproduct.replace("'", "''");

                if (cursor != null) cursor.close();
                cursor      = DB.select_ori("Select kodePRODUCTS, namaPRODUCTS, urut From product where kodePRODUCTS = '"+kodeproducts+"'");
                // Only the first matching row is used. With no match, the name field keeps its
                // text and a toast is shown.
                if (cursor.moveToFirst()){
                    String namaproduct    = cursor.getString(cursor.getColumnIndex("namaPRODUCTS"));
                    autotext_product.setText(namaproduct);

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Product Tidak VALID !", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        autotext_product.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Mirrors the code field's lookup: an exact name match fills in the code field.
                String namaproducts = autotext_product.getText().toString();

                if (cursor != null) cursor.close();
                cursor      = DB.select_ori("Select kodePRODUCTS, namaPRODUCTS, urut From product where namaPRODUCTS = '"+namaproducts.replace("'", "''")+"'");
                if (cursor.moveToFirst()){
                    String kodeproduct    = cursor.getString(cursor.getColumnIndex("kodePRODUCTS"));
                    autotext_kodeproduct.setText(kodeproduct);

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Product Tidak VALID !", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        Button btnsimpan_stockopname = findViewById(R.id.save_stockopname);
        btnsimpan_stockopname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the code field decides which product is saved; the name field is not read
                // here.
                String kodeproduct      = autotext_kodeproduct.getText().toString();

                String kodeproducts     = kodeproduct.replace("'", "''");

                if (cursor != null) cursor.close();
                cursor      = DB.select_ori("Select kodePRODUCTS, namaPRODUCTS, urut From product where kodePRODUCTS = '"+kodeproducts+"'");
                if (cursor.moveToFirst()){
                    // urut is stored one lower as urutProduct, so a urut of 5 stores "4". A
                    // non-numeric urut makes Integer.parseInt throw NumberFormatException.
                    Integer urut    = Integer.parseInt(cursor.getString(cursor.getColumnIndex("urut")));
                    Integer SQLposition    = urut  -1;
                    session.set("urutProduct",           SQLposition.toString());
                    session.set("kodePRODUCTS",         cursor.getString(cursor.getColumnIndex("kodePRODUCTS")));
                    session.set("namaPRODUCTS",         cursor.getString(cursor.getColumnIndex("namaPRODUCTS")));
                    autotext_kodeproduct.setText(cursor.getString(cursor.getColumnIndex("kodePRODUCTS")));

                    // A menu value of nav_laporselisih opens LaporSelisihActivity; otherwise
                    // StockOpnameActivity is opened.
                    if ( session.get("menu").equals("nav_laporselisih") ) {
                        goTo(StockOpname_gotoActivity.this, LaporSelisihActivity.class);
                    } else {
                        goTo(StockOpname_gotoActivity.this, StockOpnameActivity.class);
                    }

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Mohon pastikan Kode Product atau Nama Product terisi", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
}
