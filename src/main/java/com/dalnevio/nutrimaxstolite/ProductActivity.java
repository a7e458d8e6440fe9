/*
 * Shows product codes and names from the local "product" table with a name search, and downloads
 * the product list from the server. onCreate checks the session, creates the table, shows the
 * cached rows, then starts syncFromServer. When the sync callback reports success, the list is
 * reloaded and the user is sent to HomeActivity, which finishes this activity. When there is no
 * network or the sync fails, the screen stays on the cached rows. Each load closes the previous
 * cursor held in the one field, and the dialogs opened here are dismissed by loadProducts or by a
 * callback.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;

public class ProductActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public static String sURL = "https://gateway.example/MenaraAPI/products";
    public static final String sLocalDatabase = "marketing";
    public static final String sLocalTable = "product";
    /**
     * Column names passed both to create and to syncNEWLocal, so both see the same layout; _id
     * lets the table feed a CursorAdapter.
     */
    public static final String TABLE_COLUMN[] = {
            "_id",
            "aktifPRODUCTS",
            "hargaPRODUCTS",
            "isiPRODUCTS",
            "kodePRODUCTS",
            "namaPRODUCTS",
            "packPRODUCTS",
            "unitPRODUCTS",
            "tipePRODUCTS",
            "urut"
    };

    public static final String TABLE_COLUMN_TYPE[] = {
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
    };

    /**
     * Cursor behind the list. loadProducts closes the one it replaces, and onDestroy closes the
     * last one.
     */
    private Cursor cursor;
    private SwipeRefreshLayout swipeContainer;
    private Session session;
    SearchView searchView;

    /**
     * Starts the target with NEW_TASK and TASK_ON_HOME and finishes this activity, so Back from
     * the target goes to the home screen.
     */
    private void goTo(Context context, Class _class) {
        Intent intent = new Intent(context, _class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        // Session Manager
        session = new Session(getApplicationContext());
        // Without an email the user goes to LoginActivity, and the return skips table creation,
        // loading and sync.
        if (session.get("email") == null) {
            goTo(ProductActivity.this, LoginActivity.class);
            finish();
            return;
        }
        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();
        // Session Manager
        if (session.get("nik") == null) {
            Intent i = new Intent(ProductActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
            return;
        }
        datalocal sqLiteDB = new datalocal(ProductActivity.this, sLocalDatabase);


        // Creates the product table from TABLE_COLUMN before the first SELECT below reads it.
        sqLiteDB.create(sLocalTable, TABLE_COLUMN);


        final  ProgressDialog loading = ProgressDialog.show(ProductActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

        // Shows the cached products before any network call; the "_id _id" alias supplies the row
        // id SimpleCursorAdapter needs.
        loadProducts("Select _id _id, kodePRODUCTS, namaPRODUCTS From product" , loading);
        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_product);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final  ProgressDialog loading = ProgressDialog.show(ProductActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
                syncFromServer(loading);
                // The spinner is cleared at once; the dialog covers the wait for the callback.
                swipeContainer.setRefreshing(false);

            }
        });
        // Syncs on each open, so a successful download moves the user on to HomeActivity.
        syncFromServer(ProgressDialog.show(ProductActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null)
            cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    private void loadProducts(String sqlcmd, ProgressDialog loading) {
        ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);
        lv.setAdapter(null);
        datalocal sqLiteDB = new datalocal(getApplicationContext(), sLocalDatabase);
        // Kept in the field so that onDestroy can close it; the one it replaces is closed here.
        if (cursor != null) cursor.close();
        cursor = sqLiteDB.select_ori(sqlcmd);

        if (cursor != null) {
            Log.e("LOAD", "loadProducts: " + cursor  ,null
        );
            // Only code and name are bound, to two text views in the product row layout.
            String[] from = new String[]{"kodePRODUCTS", "namaPRODUCTS"};
            int[] to = new int[]{R.id._idAbsen, R.id.txt_namaproduk};
            SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(ProductActivity.this, R.layout.activity_productobject, cursor, from, to, 0);
            lv.setAdapter(cursorAdapter);
        }
        // Dismissed even when select_ori returns null and the list stays empty.
        loading.dismiss();

    }

    /**
     * When offline, the dialog is dismissed at once and a toast is shown. When online, the dialog
     * is dismissed in onError or when the callback reports false, or by loadProducts when it
     * reports success.
     */
    public void syncFromServer(final ProgressDialog loading) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        }
        else {
            dataserver dataServer = new dataserver();
            HashMap<String, String> sALLParam = new HashMap<String, String>();
            dataServer.syncNEWLocal(getApplicationContext(),
                    "https://data.example/getProducts" , sALLParam, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean is_sukses) {
                            // Success reloads the list, which dismisses the dialog, and then goTo
                            // opens HomeActivity and finishes this screen.
                            if (is_sukses) {
                                loadProducts("Select _id _id, kodePRODUCTS, namaPRODUCTS From product" , loading);
                                goTo(ProductActivity.this, HomeActivity.class);
                            } else {
                                // A false result only closes the dialog and leaves the cached rows
                                // in place.
                                loading.dismiss();
                            }
                        }

                        @Override
                        public void onError() {
                            // On error the dialog closes and no message is shown.
                            loading.dismiss();

                        }
                    });
        }

    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        final  ProgressDialog loading = ProgressDialog.show(ProductActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text cannot break the SQL literal
        loadProducts("Select _id _id, kodePRODUCTS, namaPRODUCTS From product Where namaPRODUCTS like '%" + query.replace("'", "''") + "%'" , loading);
        // Returning true keeps SearchView from running its default search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final  ProgressDialog loading = ProgressDialog.show(ProductActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
        // escape quotes so the search text cannot break the SQL literal
        loadProducts("Select _id _id, kodePRODUCTS, namaPRODUCTS From product Where namaPRODUCTS like '%" + newText.replace("'", "''") + "%'" , loading);
        return true;
    }
}
