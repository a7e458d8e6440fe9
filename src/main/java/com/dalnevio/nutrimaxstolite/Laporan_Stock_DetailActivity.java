/*
 * Builds one HTML string from the local detail rows of a single outlet and shows it in a TextView.
 * onCreate sets the toolbar title, then calls tampilkandata. That method binds kodeoutlet as a
 * query argument, sorts products by stock minus SSL and appends a heading, a stock line and an SSL
 * line for each product. The cursor is kept in a field and closed in onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import java.text.ParseException;

/**
 * Renders the detail rows of the outlet in session "kodeoutlet" as HTML in one TextView. The toolbar
 * title comes from the session label set by the list screen.
 */
public class Laporan_Stock_DetailActivity extends AppCompatActivity {
    private Cursor cursor;
    private void goTo (Context context, Class cls){
        Intent intent = new Intent(context,cls);
        startActivity(intent);

    }

    protected void tampilkandata() throws ParseException {
        Session session = new Session(getApplicationContext());


            datalocal data= new datalocal(getApplicationContext(),"marketing");




            // The product with the largest surplus comes first: jmlstok 12 with jmlssl 5
            // (difference 7) is listed before jmlstok 8 with jmlssl 6 (difference 2).
            String query = "Select kodeproduct _id, namaproduct, jmlssl, jmlstok, keterangan  From " + Laporan_Stock_Activity.sLocalTable_detail + " Where kodeoutlet = ? Order By jmlstok - jmlssl Desc";


            // The outlet code is passed separately as the argument for the ? placeholder instead
            // of being concatenated into the SQL.
            cursor =  data.select_ori(query, session.get("kodeoutlet"));


        String sFinalOsDetail = "<h1>Detail Data Stock : </h1>";
        // With no matching rows, only the heading and the trailing breaks are shown.
        while (cursor.moveToNext()) {


                sFinalOsDetail = sFinalOsDetail +
                        "<h2><font color='red'>Product : " + cursor.getString(cursor.getColumnIndex("_id")) +
                                " / "
                                + cursor.getString(cursor.getColumnIndex("namaproduct")) + "<BR>" +

                                "</h2>";

                sFinalOsDetail = sFinalOsDetail +
                                "<B>Jml Stock : " + cursor.getString(cursor.getColumnIndex("jmlstok")) +
                                        "</B><BR>";

                sFinalOsDetail = sFinalOsDetail +
                                "<B>Jml SSL : " + cursor.getString(cursor.getColumnIndex("jmlssl")) +
                                        "</B><BR><BR>";

            }
            // Trailing breaks leave blank space below the last product.
            sFinalOsDetail  = sFinalOsDetail + "<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>";

        TextView tv = (TextView)findViewById(R.id.textOutletDetail);
        tv.setText(Html.fromHtml(sFinalOsDetail));




    }

    public void onDestroy() {
        super.onDestroy();
        if(cursor != null) cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laporan_stock_detail);
        Session session = new Session(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(session.get("namaoutlet"));


        try {
            tampilkandata();
        } catch (ParseException e) {
            Log.e("error tampilkandata", "onCreate: " + e,null);
            e.printStackTrace();
        }
    }
}
