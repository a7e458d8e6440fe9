/*
 * Shows the outlet stored under the Session key kodeOUTLETS: its name as the toolbar title and its
 * code and address as HTML text. For the stock-opname and sales-input menus, it also lists the
 * outlet's local stock-opname rows, grouped by date or by product. onCreate runs tampilkandata,
 * which reads the local "marketing" database, calls syncStockData for this month's stock and
 * builds one growing HTML string shown in a single TextView. A ParseException from a stock row's
 * date sends the user to HomeActivity.
 */
package com.dalnevio.nutrimaxstolite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OutletDetailActivity extends AppCompatActivity {

    private Session session;
    /**
     * Holds the outlet query result first, then the stock query result. onDestroy closes the one
     * held last.
     */
    private Cursor cursor;
    private final String sLocalDatabase = "marketing";
    private final String sLocalTable = "outlet";

    private void goTo(Context from, Class<?> to) {
        startActivity(new Intent(from, to));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
            if (cursor != null){
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outletdetail);

        // The work touches views and shows a Toast, so it runs on the UI thread. A date that fails
        // to parse sends the user to HomeActivity.
        Thread thread = new Thread() {
            public void run() {
                    try {
                        tampilkandata();
                    }

                    catch (ParseException e) {
                        goTo(OutletDetailActivity.this, HomeActivity.class);
                    }
            }
        };
        // runOnUiThread only takes the Thread as a Runnable and calls its run method, so no
        // separate thread is started.
        runOnUiThread(thread);
    }

    private void tampilkandata() throws ParseException {

        session = new Session(getApplicationContext());
        datalocal getData = new datalocal(getApplicationContext(), sLocalDatabase);

        // Get this outlet
        cursor = getData.select_ori("Select kodeOUTLETS _id, namaOUTLETS, alamatOUTLETS, leaderOUTLETS From " + sLocalTable + " " +
                "where kodeOUTLETS = '" + session.get("kodeOUTLETS") + "'");

        String textOutletDetail = "";
        // When the outlet code is not in the local table, the toolbar and header stay unset, but
        // the stock section below still runs.
        if(cursor.moveToFirst()){

        Toolbar toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        toolbar2.setTitle(cursor.getString(cursor.getColumnIndex("namaOUTLETS")));
        setSupportActionBar(toolbar2);


        textOutletDetail  +=  ( "<h2><font color='red'>Kode : " + cursor.getString(cursor.getColumnIndex("_id")) + "<BR>" +
                                "Alamat : " + cursor.getString(cursor.getColumnIndex("alamatOUTLETS")) + "<BR>" +
                                "<BR></font></h2>" );

        TextView tv = (TextView) findViewById(R.id.textOutletDetail);
        tv.setText(Html.fromHtml(textOutletDetail));

        } else {
            Toast.makeText(getApplicationContext(), "Outlet not valid, please check again !", Toast.LENGTH_SHORT).show();
        }

        // Sync stock data
        syncStockData(getApplicationContext());

        // The stock list appears only for the nav_stockopname and nav_inputsales menus. The |
        // operator evaluates both equals calls.
        if(session.get("menu").equals("nav_stockopname") | session.get("menu").equals("nav_inputsales")) {
            String rawQuery = "SELECT kode_outlet, createAt, kode_produk, nama_produk, ex_date, qty_awal as qty, qty_in as penerimaan,qty_out as penjualan " +
                    " FROM outlet_stockopname_data " +
                    " WHERE kode_outlet = '" + session.get("kodeOUTLETS") + "' ";
            // PRODUCT narrows the rows to the product stored in kodePRODUCTS. DATE sorts newest
            // first; any other mode sorts by product name, then newest first.
            if (session.get("Outlet_ViewMode").equals("PRODUCT")) {
                rawQuery += " AND kode_produk = '" + session.get("kodePRODUCTS") +"'" ;
            }

            if (session.get("Outlet_ViewMode").equals("DATE")) {
                rawQuery += " ORDER BY createAt desc";
            } else {
                rawQuery += " ORDER BY nama_produk, createAt desc";
            }

            // Define Cursor
            cursor = getData.select_ori(rawQuery);

            // A group heading is written only when the key differs from the previous row's. This
            // works because the ORDER BY keeps equal keys adjacent. In DATE mode the key is the
            // first 10 characters of createAt (its yyyy-MM-dd part); otherwise it is kode_produk.
            String currentGroup = "";
            while (cursor.moveToNext()) {

                // Grouping parent
                if (session.get("Outlet_ViewMode").equals("DATE")) {
                    if (!currentGroup.equals(cursor.getString(cursor.getColumnIndex("createAt")).substring(0, 10))) {
                        currentGroup = cursor.getString(cursor.getColumnIndex("createAt")).substring(0, 10);
                        textOutletDetail += ("<BR><h3><font color='blue'>" + cursor.getString(cursor.getColumnIndex("createAt")).substring(0, 10) + "</font></h3>");
                    }
                } else {
                    if (!currentGroup.equals(cursor.getString(cursor.getColumnIndex("kode_produk")))) {
                        currentGroup = cursor.getString(cursor.getColumnIndex("kode_produk"));
                        textOutletDetail += ("<BR><h3><font color='blue'>" + cursor.getString(cursor.getColumnIndex("kode_produk"))
                               + " / " + cursor.getString(cursor.getColumnIndex("nama_produk")) + "</font></h3>");
                    }
                }

                // Date mode names the product on each row, since the heading holds only the day.
                if (session.get("Outlet_ViewMode").equals("DATE")) {
                    textOutletDetail += ("Product : " + cursor.getString(cursor.getColumnIndex("kode_produk")) +
                            " / " + cursor.getString(cursor.getColumnIndex("nama_produk")) + "<BR>");
                }


                String deviceTimeZone = TimeZone.getDefault().getID();
                SimpleDateFormat mLocalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSSZ");
                // A trailing Z is replaced with +0000 so the Z pattern letter, which expects a
                // numeric offset, can parse it. The time is then printed in the device's default
                // time zone, with kk giving hours 1 to 24. A string that does not match throws
                // ParseException out of tampilkandata.
                Date entry = mLocalDateFormat.parse(cursor.getString(cursor.getColumnIndex("createAt")).replaceAll("Z$", "+0000"));
                SimpleDateFormat destDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                String destTime = destDateFormat.format(entry);

                textOutletDetail += ("Date Input : " + destTime + "<BR>" +
                        "Exdate : " + cursor.getString(cursor.getColumnIndex("ex_date")) + "<BR>" +
                        "Penerimaan : " + cursor.getString(cursor.getColumnIndex("penerimaan")) + "<BR>" +
                        "Penjualan : " + cursor.getString(cursor.getColumnIndex("penjualan")) + "<BR>" +
                        "Stock : " + cursor.getString(cursor.getColumnIndex("qty")) + "<BR>");

                // The TextView is reset on every row with the whole string built so far, so after
                // the last row it shows the full list.
                TextView tv = (TextView) findViewById(R.id.textOutletDetail);
                tv.setText(Html.fromHtml(textOutletDetail));
            }
        }
    }

    /**
     * Requests the outlet's stock for the current month as a yyyyMM period, while OutletActivity
     * passes yyyyMMdd. Both callbacks are empty, so nothing here redraws the screen when the sync
     * ends.
     */
    public void syncStockData(Context context) {
        Data_StockOpnameActivity stockOpnameActivity = new Data_StockOpnameActivity();
        Date now = new Date();
        String thisPeriod = new SimpleDateFormat("yyyyMM").format(now);

        stockOpnameActivity.syncStockOutlet(getApplicationContext() , thisPeriod, session.get("kodeOUTLETS"), new dataserver.Callback_dataserver() {
            @Override
            public void onSuccess(Boolean result) {

            }

            @Override
            public void onError() {

            }
        });

    }

}
