/*
 * Shows the signed-in user's daily attendance rows from the local absensto_fixed table in a list,
 * refreshes them from a server, and lets the user confirm or reject a row. onCreate checks the
 * session for "email" and "nik", prepares the local table, shows the cached rows and then starts a
 * server sync; when the sync reports success, the list is reloaded with the same query. Tapping a
 * row copies its id, date and in/out texts into the Session, and the popup menu handler reads them
 * back from there to build the confirmation dialog and its POST. Search text filters the list by
 * dayabsen2 through loadProducts, which owns the single cursor field that is closed on each reload
 * and in onDestroy.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AbsenDailyActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
            PopupMenu.OnMenuItemClickListener{
    SearchView searchView;
    private Session session;
    private Cursor cursor;

    /**
     * Starts cls with the NEW_TASK and TASK_ON_HOME flags but, unlike goTo in the history and
     * manual screens, does not finish this activity, so callers that must leave call finish
     * themselves, as onCreate does.
     */
    private void goTo(Context context, Class cls){
        Intent i = new Intent(context, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(i);
    }

    /**
     * Column names passed both to the local table setup and to the server sync, so what the sync
     * stores and what the queries below read both follow this list; the queries use _id,
     * dayabsen2, konfirmspgYN, waktumasuk and waktupulang.
     */
    public static final String[] TABLE_COLUMN = new String[]{
            "_id",
            "dayabsen2",
            "konfirmspgYN",
            "status",
            "waktumasuk",
            "waktupulang"
    };

    /**
     * One SQL type per entry of TABLE_COLUMN, in the same order.
     */
    public static final String[] TABLE_COLUMN_TYPE = new String[]{
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR"
    };

    //Data Lokal dan Server
    public static final String sLocalTable = "absensto_fixed";
    public static final String sLocalDatabase = "marketing";

    private SwipeRefreshLayout swipeContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absendaily);
        session = new Session(getApplicationContext());
        // Returning right after finish keeps a signed-out user from reaching the database and
        // network setup below.
        if(session.get("email") == null){
            goTo(AbsenDailyActivity.this, LoginActivity.class);
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();

        // Second session gate: a session with an email but no "nik" is also sent to the login
        // screen before anything is loaded.
        if(session.get("nik") == null){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        datalocal dataLocal = new datalocal(this, sLocalDatabase);
        // The table is prepared with TABLE_COLUMN before the first select so that the query below
        // and the sync's writes see the same columns.
        dataLocal.recreate(sLocalTable, TABLE_COLUMN);

        // This first load shows only what is already stored locally. The query builds the display
        // columns jamin and jamout by prefixing "IN : " and "OUT : ", so a waktumasuk of 08:01
        // shows as "IN : 08:01"; in SQLite a null time makes the whole text null. A konfirmspgYN
        // of '1' shows CONFIRM, and any other value, null included, shows INPUT. Rows are listed
        // with the newest dayabsen2 first.
        loadProducts("Select _id, dayabsen2, 'IN : ' || waktumasuk as jamin, 'OUT : ' || waktupulang as jamout, " +
                    "CASE WHEN konfirmspgYN = '1' THEN 'CONFIRM' ELSE 'INPUT' END as konfirmspgYN From absensto_fixed " +
                    "order by dayabsen2 desc ",
                ProgressDialog.show(this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_product);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull opens its own dialog, which syncFromServer or its callback dismisses.
                // The swipe spinner is stopped at once, so only the dialog shows progress.
                final ProgressDialog loading = ProgressDialog.show(AbsenDailyActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(loading);
                swipeContainer.setRefreshing(false);
            }
        });

        final ListView lv = findViewById(R.id.listView_SlipGaji);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the list's cursor moved to the tapped row, and columns are read by
                // their position in the select list: 0 is _id, 1 is dayabsen2, 2 is jamin, 3 is
                // jamout. The values go into Session because onMenuItemClick receives only the
                // MenuItem.
                cursor = (Cursor) lv.getItemAtPosition(position);
                session = new Session(getApplicationContext());
                session.set("_idAbsen", cursor.getString(0));
                session.set("tanggal", cursor.getString(1));
                session.set("jamin", cursor.getString(2));
                session.set("jamout", cursor.getString(3));
                Context wrapper = new ContextThemeWrapper(AbsenDailyActivity.this, R.style.PopUpStyle);
                // The popup is anchored to the tapped row and themed through the wrapper, and its
                // clicks go to this activity's onMenuItemClick.
                PopupMenu popupMenu = new PopupMenu(wrapper, view);
                popupMenu.setOnMenuItemClickListener(AbsenDailyActivity.this);
                popupMenu.inflate(R.menu.popup_menu_absen);
                popupMenu.show();
            }
        });

        // The sync runs on every creation, after the local load, so the list first shows the
        // cached rows and is rebuilt when the sync succeeds.
        syncFromServer(ProgressDialog.show(AbsenDailyActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // loadProducts closes each earlier cursor when it loads a new one, so only the latest
        // cursor can still be open here.
        if(cursor!=null){
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        searchView =  (SearchView) menu.findItem(R.id.search).getActionView();
        // Both typing and submitting in the search view go to this activity's query listeners,
        // which rebuild the list from SQLite.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    //Func
    private void loadProducts(String query, ProgressDialog loading){

        // Query SQLite return a Cursor
        String[] columns = {"_id","dayabsen2","jamin", "jamout", "konfirmspgYN"};
        // Columns and views are matched by position: _id goes to _idAbsen, dayabsen2 to
        // txt_namaproduk, jamin, jamout and then konfirmspgYN. SimpleCursorAdapter needs a column
        // named _id, and every query in this class selects one.
        int[] to = {R.id._idAbsen,R.id.txt_namaproduk, R.id.jamin, R.id.jamout, R.id.KonfirmSPGYN};
        ListView listView = (ListView) findViewById(R.id.listView_SlipGaji);
        // The adapter is detached before the old cursor is closed, so the list never reads a
        // closed cursor.
        listView.setAdapter(null);
        if (cursor != null) cursor.close();
        datalocal dataLocal = new datalocal(getApplicationContext(), sLocalDatabase);
        cursor = dataLocal.select_ori(query);
        // If select_ori gives no cursor, the list stays empty because its adapter was cleared
        // above.
        if(cursor!=null) {
            // Show as list
            listView.setAdapter(new SimpleCursorAdapter(this, R.layout.activity_absendailyobject, cursor, columns, to, 0));
        }
        // The dialog passed in is dismissed on both paths, including when no cursor was returned.
        loading.dismiss();
    }


    //Sync from server...
    public void syncFromServer(final ProgressDialog loading) { //Anda tidak terkoneksi dengan internet !//
        // When offline, no request is made; the dialog closes, and the list keeps the rows it
        // already shows.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {

            dataserver sync = new dataserver();
            DateFormat df = new SimpleDateFormat("yyyy-MM");
            Date today = new Date();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String thedate = formatter.format(today);
            Calendar cal = Calendar.getInstance();
            try {
                Date ifm = formatter.parse(thedate);
                cal.setTime(ifm);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.add(Calendar.DATE, -30);
            Map<String, String> pola = new HashMap<String, String>();
            // The server is asked for the rows of the session's "niplama", and syncNEWLocal is
            // given sLocalTable and TABLE_COLUMN as the place to put them.
            pola.put("kodespg", session.get("niplama"));
            sync.syncNEWLocal(getApplicationContext(), "https://api-one.example/getAbsenSTO", pola, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // The dialog is closed first. On true, the list is reloaded with the onCreate
                    // query; on false, it keeps its current rows.
                    loading.dismiss();
                    if(aBoolean){
                        loadProducts("Select _id, dayabsen2, 'IN : ' || waktumasuk as jamin, 'OUT : ' || waktupulang as jamout, " +
                                        "CASE WHEN konfirmspgYN = '1' THEN 'CONFIRM' ELSE 'INPUT' END as konfirmspgYN From absensto_fixed " +
                                        "order by dayabsen2 desc ",
                                loading);
                    }
                }

                @Override
                public void onError() {
                    // On error, the dialog is closed without any message, and the list is
                    // unchanged.
                    loading.dismiss();
                }
            });
        }

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Each submit opens a loading dialog, which loadProducts dismisses when it finishes.
        final ProgressDialog loading = ProgressDialog.show(AbsenDailyActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape quotes so the search text stays inside the SQL literal
        String safe = s.replace("'", "''");
        // Filters on a substring of dayabsen2. With quotes doubled, the input ab'c becomes the
        // pattern '%ab''c%'. A % or _ typed by the user still acts as a LIKE wildcard.
        loadProducts("Select _id, dayabsen2, 'IN : ' || waktumasuk as jamin, 'OUT : ' || waktupulang as jamout, " +
                    "CASE WHEN konfirmspgYN = '1' THEN 'CONFIRM' ELSE 'INPUT' END as konfirmspgYN From absensto_fixed " +
                    "Where dayabsen2 like '%" + safe + "%' order by dayabsen2 desc ",
                loading);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // This runs on every text change, clearing included. Empty text gives '%%', which matches
        // every row with a non-null dayabsen2 and so brings back the full list.
        final ProgressDialog loading = ProgressDialog.show(AbsenDailyActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // Escape quotes so the search text stays inside the SQL literal
        String safe = s.replace("'", "''");
        loadProducts("Select _id, dayabsen2, 'IN : ' || waktumasuk as jamin, 'OUT : ' || waktupulang as jamout, " +
                    "CASE WHEN konfirmspgYN = '1' THEN 'CONFIRM' ELSE 'INPUT' END as konfirmspgYN From absensto_fixed " +
                    "Where dayabsen2 like '%" + safe + "%' order by dayabsen2 desc ",
                loading);
        return true;
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The chosen item's title is shown as a toast before any action.
        Toast.makeText(this, "Selected Item: " +menuItem.getTitle(), Toast.LENGTH_SHORT).show();
        switch (menuItem.getItemId()) {
            case R.id.AbsenDetail:
                // The detail screen filters its list by Session "tanggal", which the row tap
                // stored just before this menu opened.
                goTo(AbsenDailyActivity.this, AbsenHistActivity.class);
                return true;
            case R.id.AbsenKonfirm:
                // A new Session is made so the values stored by the item click listener can be
                // read back.
                session = new Session(getApplicationContext());
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // jamin and jamout already carry their prefixes, so the message reads like "...
                // jam IN : 08:01 dan OUT : 17:00".
                alert.setMessage("Anda mengkonfirmasi tanggal " + session.get("tanggal") +
                                " jam " + session.get("jamin") +
                                " dan " + session.get("jamout"))
                        .setPositiveButton("YA BENAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                    // The "YA BENAR" button posts the row's _id, konfirmspgYN "1"
                                    // and the user's kodespg. This handler neither changes the
                                    // local table nor reloads the list.
                                    Map<String, String> pola = new HashMap<String, String>();
                                    pola.put("_id",session.get("_idAbsen"));
                                    pola.put("konfirmspgYN","1");
                                    pola.put("kodespg",session.get("niplama"));
                                    dataserver databaru = new dataserver();
                                    databaru.POSTServer(getApplicationContext(),
                                            "https://api-one.example/setAbsenSTOkonfirmspgYN",
                                            pola,
                                            new dataserver.Callback_dataserver() {
                                                @Override
                                                public void onSuccess(Boolean aBoolean) {
                                                    if(aBoolean){
                                                        Toast.makeText(AbsenDailyActivity.this, "Update data berhasil",Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onError() {
                                                    Toast.makeText(AbsenDailyActivity.this, "Update data gagal",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                // The dialog closes as soon as the POST is started; the toast in
                                // the callback reports whether it worked.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("SALAH", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The "SALAH" button posts konfirmspgYN "0", which the list query
                                // shows as INPUT. Its body holds only _id and konfirmspgYN.
                                Map<String, String> pola = new HashMap<String, String>();
                                pola.put("_id",session.get("_idAbsen"));
                                pola.put("konfirmspgYN","0");
                                dataserver databaru = new dataserver();
                                databaru.POSTServer(getApplicationContext(),
                                        "https://api-one.example/setAbsenSTOkonfirmspgYN",
                                        pola,
                                        new dataserver.Callback_dataserver() {
                                            @Override
                                            public void onSuccess(Boolean aBoolean) {
                                                if(aBoolean){
                                                    Toast.makeText(AbsenDailyActivity.this, "Absen berhasil diubah menjadi status INPUT",Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                Toast.makeText(AbsenDailyActivity.this, "Update data gagal",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                return true;
            // Returning false for other item ids leaves them to other handlers.
            default:
                return false;
        }
    }

}
