/*
 * Lists the user's personal purchase invoices from a local table that is refilled from a server,
 * and lets the user attach a photo of the payment proof to one invoice. onCreate creates and
 * resets the local table. It then starts a server sync whose successful callback reloads the list
 * through load_Data, and it wires up pull-to-refresh and item taps. A tap stores the row's _id in
 * the Session under "_idFaktur" and opens a dialog; its YES button launches the camera with an
 * output file under Downloads. onActivityResult compresses that photo to Base64 and posts it
 * together with the stored _id and the user fields from the Session. The search box filters on
 * nospb through the same load_Data path, and the cursor field holds the latest query result until
 * onDestroy closes it.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.ImageUtil;
import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the SearchView listener in onCreateOptionsMenu, so both submitting a search and
 * each edit of the search text re-query the list.
 */
public class ViewPembelianPribadiDetailActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    SearchView searchView;
    PopupWindow popUp;

    /**
     * Result of the last load_Data query. It backs the list adapter, so it has to stay open while
     * it is shown, and only onDestroy closes it.
     */
    private Cursor cursor;
    private Session session;

    private SwipeRefreshLayout swipeContainer;

    /**
     * Columns of the local table, passed both to dl.create and to every syncNEWLocal call. The
     * list queries read _id, tanggal, nospb, total, namabank, norek and atasnama from this table.
     */
    public final String[] TABLE_COLUMN = new String[]{
            "_id",
            "atasnama",
            "namabank",
            "norek",
            "nospb",
            "tanggal",
            "total",
    };

    /**
     * Must match the table name written literally in the SELECT strings passed to load_Data.
     */
    public static final String sLocalTable = "faktur_pembelian_pribadi";

    /**
     * Starts cls without finishing this activity, so the code that follows a goTo call keeps
     * running.
     */
    private void goTo(Context context, Class cls) {
        Intent mainIntent = new Intent(context, cls);
        startActivity(mainIntent);
    }

    /**
     * Shows two toasts: a description of the screen and the pull-to-refresh hint. It runs on
     * create and again after each load that returns rows.
     */
    public void tampilkan_fungsi() {
        Toast.makeText(
                getApplicationContext(),
                "Fungsi Menu ini : Untuk melihat data pembelian pribadi yang belum terbit faktur ",
                Toast.LENGTH_LONG).show();

        Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pembelian_pribadi_detail);

        swipeContainer = findViewById(R.id.swipe_laporan_keranjang);
        // the photo path set before the camera started, when the screen was made anew meanwhile
        if (savedInstanceState != null) mCameraFileName = savedInstanceState.getString("mCameraFileName");

        // Kept in a field because syncFromServer reads "niplama" from it and the item listener
        // writes "_idFaktur" to it.
        session = new Session(getApplicationContext());
        // The redirect to login does not stop onCreate, so the rest of the setup still runs.
        if (session.get("email") == null) {
            goTo(ViewPembelianPribadiDetailActivity.this, LoginActivity.class);
        }

        tampilkan_fungsi();

        // Uses the same "marketing" database name as load_Data and both syncNEWLocal calls. The
        // table is created from TABLE_COLUMN and reset before the first sync.
        final datalocal dl = new datalocal(ViewPembelianPribadiDetailActivity.this, "marketing");
        dl.create(sLocalTable, TABLE_COLUMN);
        dl.reset(sLocalTable);

        // One dialog is shared by the first sync and the first load, and both of them dismiss it.
        // The refresh listener later reuses this same reference.
        final ProgressDialog loading = ProgressDialog.show(
                ViewPembelianPribadiDetailActivity.this,
                "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                true);

        syncFromServer(ViewPembelianPribadiDetailActivity.this, loading);

        // Runs right after the sync call returns, on whatever is local at that point. The sync's
        // success callback runs the same query again. The norek alias joins two columns, so norek
        // 123 and atasnama X are shown as "123 - X".
        load_Data(
                "Select _id, tanggal, nospb, total, namabank, norek || ' - ' || atasnama as norek From faktur_pembelian_pribadi order by tanggal",
                loading);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                dl.reset(sLocalTable);
                syncFromServer(ViewPembelianPribadiDetailActivity.this, loading);
                // The spinner stops as soon as syncFromServer returns, not when its callback
                // fires.
                swipeContainer.setRefreshing(false);
            }
        });

        final ListView lv = findViewById(R.id.listView_laporan_keranjang_pembelian);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its Cursor moved to this row. Column 0 is _id because
                // every list query selects _id first.
                Object o = lv.getItemAtPosition(position);
                //ini parameter yang dipanggil adalah string yang ke 0, artinya ID pada Cursor jadi id 0. Array di mulai dari 0 .
                String _idFaktur = ((Cursor) o).getString(0);
                // onActivityResult reads this key back as the _id of the upload.
                session.set("_idFaktur", _idFaktur);

                bukakamera();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo path while the camera app is in front; onCreate restores it if the
        // activity is recreated.
        outState.putString("mCameraFileName", mCameraFileName);
    }

    //ini fungsi untuk membuka kamera
    public void bukakamera() {
        new Session(getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPembelianPribadiDetailActivity.this);

        builder.setTitle("Ambil Foto");
        builder.setMessage("Silahkan foto struk / bukti transfer pembayaran Anda");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //policy kosong supaya Uri file:// boleh dikirim ke aplikasi kamera
                StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(vmPolicyBuilder.build());
                Intent takePictureIntent = new Intent();
                takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                Date date = new Date();
                SimpleDateFormat fileformat = new SimpleDateFormat("yyyyMMddmmss");
                String newPicfile = fileformat.format(date) + ".jpg";
                // The photo goes to the public Downloads folder as BELIPRBD followed by the
                // formatted date and ".jpg".
                String outPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/BELIPRBD" + newPicfile;
                File outFile = new File(outPath);
                // Stored both for the fallback in onActivityResult and for onSaveInstanceState.
                mCameraFileName = outFile.toString();
                imageURI = Uri.fromFile(outFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
                // Request code 2 is the only one onActivityResult acts on.
                startActivityForResult(takePictureIntent, 2);
            }
        });

        // Declining only shows a toast, so no photo is taken and nothing is uploaded.
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(ViewPembelianPribadiDetailActivity.this, "Anda harus melakukan upload foto produk yang akan di transfer berserta kurir. ", Toast.LENGTH_SHORT).show();
            }
        });

        builder.create().show();

    }

    //hasil foto dari kamera, lalu di upload ke server
    String mCameraFileName;
    Uri imageURI;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_OK goes on to upload. Any other result, including a
        // cancelled capture, shows the toast instead.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // When EXTRA_OUTPUT is set, the camera may return no Intent data. In that case the URI
            // built before launch is kept, or it is rebuilt from the saved path.
            if (data != null) {
                imageURI = data.getData();
            }

            if (imageURI == null) {
                if (mCameraFileName != null) {
                    imageURI = Uri.fromFile(new File(mCameraFileName));
                }
            }

            File fFoto = new File(mCameraFileName);
            if (!fFoto.exists()) {
                fFoto.mkdir();
            }

            // compressImage takes a file path, so the URI's path is passed in. The resulting
            // Base64 JPEG string is sent as fotobuktibayar.
            String fp = ImageUtil.compressImage(imageURI.getPath());

            final Session session = new Session(getApplicationContext());

            final ProgressDialog loading = ProgressDialog.show(
                    ViewPembelianPribadiDetailActivity.this,
                    "Get new data",
                    "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                    true);

            // The user fields come from the Session, and _id is the invoice tapped before the
            // camera was opened.
            Map<String, String> map = new HashMap<>();
            map.put("userid", session.get("niplama"));
            map.put("username", session.get("nama"));
            map.put("fotobuktibayar", fp);
            map.put("_id", session.get("_idFaktur"));

            // The upload goes through syncNEWLocal with the same database, table and columns as
            // the list sync. A true result opens HomeActivity; false or an error only dismisses
            // the dialog.
            new dataserver().syncNEWLocal(
                    getApplicationContext(),
                    "https://api.example/UploadPembelianPribadiMobile",
                    map,
                    "marketing",
                    sLocalTable,
                    TABLE_COLUMN,
                    new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            if(aBoolean) {
                                loading.dismiss();
                                goTo(ViewPembelianPribadiDetailActivity.this, HomeActivity.class);
                            } else {
                                loading.dismiss();
                            }
                        }

                        @Override
                        public void onError() {
                            loading.dismiss();
                        }
                    });
        } else {
            Toast.makeText(this, "Ambil foto dibatalkan karena Anda tidak mengconfirm foto di HP !", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // This activity handles both the submit event and every text change.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Clears the adapter first, so an empty result shows no stale rows. The given dialog is always
     * dismissed. The new cursor is kept in the field so onDestroy can close it. The args are the
     * values of the query's ? marks.
     */
    private void load_Data(String query, ProgressDialog loading, String... args) {
        ListView lv = findViewById(R.id.listView_laporan_keranjang_pembelian);
        lv.setAdapter(null);
        datalocal dl = new datalocal(getApplicationContext(), "marketing");
        // select_ori binds args to the ? marks in order. For search, the text wrapped in % makes
        // nospb a contains match.
        cursor = dl.select_ori(query, args);

        if (cursor != null && cursor.getCount() > 0) {
            // from and to pair by position: tanggal goes to textView_tanggal and so on, with the
            // joined norek alias going to textView_norek.
            String[] from = new String[]{
                    "tanggal",
                    "nospb",
                    "total",
                    "namabank",
                    "norek",
            };
            int[] to = new int[]{
                    R.id.textView_tanggal,
                    R.id.textView_nospb,
                    R.id.textView_total,
                    R.id.textView_namabank,
                    R.id.textView_norek,
            };
            // SimpleCursorAdapter needs a column named _id, which each query selects. Flags 0
            // register no content observer, so the list changes only when load_Data runs again.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(ViewPembelianPribadiDetailActivity.this, R.layout.activity_view_pembelian_pribadi_detail_object, cursor, from, to, 0);
            lv.setAdapter(adapter);

            loading.dismiss();
            tampilkan_fungsi();
        } else {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no network, this only dismisses the dialog and shows a toast. Otherwise it posts userid
     * from the Session, and on a true result it reads the list back from the local table. Every
     * callback path dismisses the dialog.
     */
    public void syncFromServer(Context c, final ProgressDialog loading) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("userid", session.get("niplama"));
            //lanjutkan (proses sync)
            new dataserver().syncNEWLocal(
                    c,
                    "https://api.example/GetFakturPembelianPribadiMobile",
                    map,
                    "marketing",
                    sLocalTable,
                    TABLE_COLUMN,
                    new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            if (aBoolean) {
                                load_Data("Select _id, tanggal, nospb, total, namabank, norek || ' - ' || atasnama as norek From faktur_pembelian_pribadi order by tanggal", loading);
                                loading.dismiss();
                            } else {
                                loading.dismiss();
                            }
                        }

                        @Override
                        public void onError() {
                            loading.dismiss();
                        }
                    });
        }
    }

    /**
     * Filters with the same contains match as onQueryTextChange. For example, "12" is bound as
     * "%12%", and an empty query gives "%%", which matches every non-null nospb.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        ProgressDialog loading = ProgressDialog.show(
                ViewPembelianPribadiDetailActivity.this,
                "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                true);
        load_Data("Select _id, tanggal, nospb, total, namabank, norek || ' - ' || atasnama as norek From faktur_pembelian_pribadi Where nospb like ? order by tanggal", loading, "%" + query + "%");
        // Returning true marks the query as handled, so the SearchView does not run its default
        // search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs on every change of the search text, opening a dialog and re-running the query, on
        // the invoices whose number holds the text, each time.
        ProgressDialog loading = ProgressDialog.show(
                ViewPembelianPribadiDetailActivity.this,
                "Get new data",
                "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
                true);
        load_Data("Select _id, tanggal, nospb, total, namabank, norek || ' - ' || atasnama as norek From faktur_pembelian_pribadi Where nospb like ? order by tanggal", loading, "%" + newText + "%");
        return true;
    }
}
