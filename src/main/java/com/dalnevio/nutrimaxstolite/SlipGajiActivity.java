/*
 * Shows the logged-in user's salary slips, read from a local SQLite table, in a list. Pulling down
 * downloads the slip rows and the deduction rows for the current and previous month from the
 * server into two local tables, then reloads the list. Typing in the search box re-queries the
 * local table by period. Tapping a row stores its period, id and status text in the Session before
 * opening the detail screen. The activity owns one open Cursor at a time in the cursor field,
 * replacing it on each reload and closing it on destroy.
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
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the search listener so the action-bar SearchView wired in onCreateOptionsMenu can
 * call the query methods below.
 */
public class SlipGajiActivity extends AppCompatActivity
		implements SearchView.OnQueryTextListener {

    /**
     * MongoDB-style inclusion projection, with field set to 1, telling the server which slip
     * fields to return for each record.
     */
    private static String sPROJECTIONS = "{\"_id\":1," +
            "\"status\":1," +
            "\"periode\":1," +
            "\"kodespg\":1," +
            "\"namaspg\":1," +
            "\"namalevelspg\":1," +
            "\"templatespg\":1," +
            "\"target\":1," +
            "\"kodeleader\":1," +
            "\"namaleader\":1," +
            "\"kodespv\":1," +
            "\"namaspv\":1," +
            "\"um\":1," +
            "\"umhadir\":1," +
            "\"umlembur\":1," +
            "\"ummeeting\":1," +
            "\"uthadir\":1," +
            "\"gaji\":1," +
            "\"proporsional\":1," +
            "\"potong\":1," +
            "\"total\":1," +
            "\"bayar\":1," +
            "\"jumlahhari\":1," +
            "\"harikerja\":1," +
            "\"kerjaharibesar\":1," +
            "\"meeting\":1," +
            "\"lembur\":1," +
            "\"sakit\":1," +
            "\"off\" :1," +
            "\"cuti\" :1, " +
            "\"targetproporsional\" :1, " +
			"\"final\" :1}";
	public static final String sLocalTable = "absenspg_hasil";
	public static final String sLocalDatabase = "marketing";
	/**
	 * The server collection has the same name as the local table the results are written into.
	 */
	private static String sCOLLECTIONS = sLocalTable;


	/**
	 * Projection for deduction records, which the sync stores in the second local table.
	 */
	private static String sPROJECTIONS_POT = "{\"_id\":1," +
			"\"kodepotong\":1," +
			"\"namapotong\":1," +
			"\"jumpotongan\":1," +
			"\"keterangan\":1," +
			"\"periode\":1}";
	public static final String sLocalTable_pot = "spg_potongan";
	private static String sCOLLECTIONS_POT = sLocalTable_pot;

    /**
     * Builds the list's columns: periode is aliased to _id because SimpleCursorAdapter needs a
     * column named _id, and the record's own _id becomes kode. The labels are joined in SQL, so a
     * status of OK reads "STATUS : OK". Any NULL operand makes the whole joined text NULL.
     */
    private static final String sKolom = "periode _id, "
            + "_id kode, "
            + "'LEVEL : ' || namalevelspg || ' / ' || templatespg templatespg, "
            + " 'STATUS : ' || status target, "
			+ " 'BAYAR : ' || final final";

    public static String sURL = "https://api.example/";

	/**
	 * Local column names for the slip table, passed to recreate and to the sync; TABLE_COLUMN_TYPE
	 * holds one type for each of these 33 names, matched by index.
	 */
	public static final String[] TABLE_COLUMN = new String[]{
			"_id", "periode", "kodespg", "namaspg", "namalevelspg", "templatespg", "target", "kodeleader", "namaleader",
			"kodespv", "namaspv", "um", "umhadir", "umlembur", "ummeeting", "uthadir", "gaji", "proporsional", "potong",
			"total", "bayar", "jumlahhari", "harikerja", "kerjaharibesar", "meeting", "lembur", "sakit", "off", "cuti",
			"payrol", "status", "targetproporsional", "final"
	};

	public static final String[] TABLE_COLUMN_TYPE = new String[]{
			"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR",
			"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR",
			"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR",
			"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR"
	};

	public static final String[] TABLE_COLUMN_POT = new String[]{
			"_id", "periode", "kodepotong", "namapotong", "jumpotongan", "keterangan"
	};

	public static final String[] TABLE_COLUMN_POT_TYPE = new String[]{
			"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR"
	};
	
	/**
	 * The cursor behind the list adapter; it must stay open while the adapter shows it, so it is
	 * closed only after a new one replaces it or on destroy.
	 */
	private Cursor cursor;
	private Session session;
	SearchView searchView;
	private SwipeRefreshLayout swipeContainer;
	
 	/**
 	 * NEW_TASK with TASK_ON_HOME starts the target in a new task placed over the home screen, so
 	 * Back from it returns home rather than here.
 	 */
 	private void goTo(Context context, Class goTo) {
    	Intent intent = new Intent(context, goTo);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    	startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slipgaji);

		session = new Session(getApplicationContext());
		// Neither login check returns, so the rest of setup still runs after the login screen is
		// started.
		if (session.get("email") == null) { goTo(SlipGajiActivity.this, LoginActivity.class); }

		Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.activity_slipgaji);

		if(session.get("nik")==null) {
			Intent goLogin = new Intent(SlipGajiActivity.this,LoginActivity.class);
			startActivity(goLogin);
		}

		// Both local tables are recreated with their column lists before the first query reads
		// from them.
		final datalocal s = new datalocal(SlipGajiActivity.this, sLocalDatabase);
		s.recreate(sLocalTable, TABLE_COLUMN);
		s.recreate(sLocalTable_pot, TABLE_COLUMN_POT);

		ProgressDialog loading = ProgressDialog.show(SlipGajiActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
		String query = "Select "
                + sKolom
                + " FROM " + sLocalTable
        ;

		// The first load reads only local data; server data arrives only through the pull-down
		// refresh.
		loadSlipGaji( query, loading );


		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ProgressDialog loading = ProgressDialog.show(SlipGajiActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
				syncFromServer(loading);
				// The spinner is stopped as soon as the sync is started, and the progress dialog
				// alone shows it is still running.
				swipeContainer.setRefreshing(false);
			}
		});

		final ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Column indexes follow sKolom: 0 is the period, 1 is the record id, and 3 is the
				// "STATUS : ..." text, so the session gets the prefixed string, not the raw
				// status.
				final Cursor c = (Cursor) lv.getItemAtPosition(position);
				session = new Session(getApplicationContext());
                session.set("periode", c.getString(0));
				session.set("_id", c.getString(1));
				session.set("status", c.getString(3));
				goTo(SlipGajiActivity.this, SlipGajiDetailActivity.class);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the cursor that the adapter was still reading.
		if (cursor != null) { cursor.close(); }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // Routes both submit and each text change to this activity's query methods.
        searchView.setOnQueryTextListener(this);
        return true;
    }
	
	private void loadSlipGaji(String query, ProgressDialog loading) {
		
		final ListView lv = (ListView) findViewById(R.id.listView_SlipGaji);
		// The adapter is detached before the old cursor is closed, so the list never reads from a
		// closed cursor.
		lv.setAdapter(null);
		
		datalocal d = new datalocal(getApplicationContext(), sLocalDatabase);
		if (cursor != null) cursor.close();
		cursor = d.select_ori(query);

		String[] from = new String[] { "_id", "kode", "templatespg", "target", "final" };
		int[] to = new int[] { R.id.periode, R.id.kode, R.id.Slip_Template, R.id.Slip_target, R.id.totalgaji };

		// Flag 0 registers no content observer, so the list changes only when this method builds a
		// new cursor.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(SlipGajiActivity.this, R.layout.activity_slipgajiobject, cursor, from, to, 0);
		lv.setAdapter(adapter);
		// Every caller passes a dialog it has just shown, and this is where it closes on the local
		// path.
		loading.dismiss();
	}

	public void syncFromServer(final ProgressDialog loading) {

		// Offline, no request is sent and the dialog is closed here, since no callback would close
		// it.
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			loading.dismiss();
			Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT ).show();
		} else {

			dataserver d = new dataserver();

			// Get Hasil Slip Gaji
			// Tambah parameter periode, pakai periode lalu
			DateFormat df = new SimpleDateFormat("yyyyMM");
			Date dateobj = new Date();
			Calendar cal = Calendar.getInstance();
			// Calendar.add rolls the year, so in January the yyyyMM pair is January and December
			// of the year before; the filter matches either period.
			cal.add(Calendar.MONTH, -1);
			String sfilter 		= "{\"aktifYN\":true," +
					" \"kodespg\" : \""+ session.get("niplama") + "\"," +
					" \"$or\" : [{\"periode\" : \"" + df.format(dateobj) + "\" }," + // Periode Bulan Ini
					" {\"periode\" : \"" + df.format(cal.getTime()) + "\" }]" + // Periode Bulan Sebelum Ini
					"}";

			// With _id sorted descending, at most two slip records are fetched, enough for the two
			// periods.
			String slimit 		= "2";
			String sprojections = sPROJECTIONS;
			String ssort 		= "{\"_id\": -1}";
			String URL       	= sURL + "getDataGeneral";

			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("slimit", slimit);
			parameter.put("ssort", ssort);
			parameter.put("sprojections", sprojections);
			parameter.put("scollections", sCOLLECTIONS);
			parameter.put("sfilter", sfilter);

			// Only a true result reloads the list from the freshly written table; on false or
			// error the dialog is closed and the old list stays.
			d.syncNEWLocal(getApplicationContext(), URL, parameter, sLocalDatabase, sLocalTable, TABLE_COLUMN,  new dataserver.Callback_dataserver() {

				@Override
				public void onSuccess(Boolean hasil) {
					loading.dismiss();
					if(hasil) {
						String query = "Select "
								+ sKolom
								+ " FROM " + sLocalTable
								;

						loadSlipGaji( query, loading );
					}
				}

				@Override
				public void onError() {
					loading.dismiss();
				}
			});

			// Get Potongan Gaji
			// Tambah parameter periode, pakai periode lalu
			String sfilter_pot 		= "{\"aktifYN\":true," +
					" \"nipspg\" : \"" + session.get("niplama") + "\"," +
					" \"$or\" : [{\"periode\" : \"" + df.format(dateobj) + "\" }," + // Periode Bulan Ini
					" {\"periode\" : \"" + df.format(cal.getTime()) + "\" }]" + // Periode Bulan Sebelum Ini
					"}";

			// Deductions can have many rows per period, so up to 100 are requested.
			String slimit_pot 		= "100";
			String sprojections_pot = sPROJECTIONS_POT;
			String ssort_pot 		= "{\"_id\": -1}";
			String URL_pot       	= sURL + "getDataGeneral";

			Map<String, String> parameter_pot = new HashMap<String, String>();
			parameter_pot.put("slimit", slimit_pot);
			parameter_pot.put("ssort", ssort_pot);
			parameter_pot.put("sprojections", sprojections_pot);
			parameter_pot.put("scollections", sCOLLECTIONS_POT);
			parameter_pot.put("sfilter", sfilter_pot);

			// Both syncs share one dialog; whichever callback runs first closes it, and the
			// deduction result is not shown on this screen.
			d.syncNEWLocal(getApplicationContext(), URL_pot, parameter_pot, sLocalDatabase, sLocalTable_pot, TABLE_COLUMN_POT,  new dataserver.Callback_dataserver() {

				@Override
				public void onSuccess(Boolean hasil) {
					loading.dismiss();
				}

				@Override
				public void onError() {
					loading.dismiss();
				}
			});
		}
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		ProgressDialog loading = ProgressDialog.show(SlipGajiActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
		// Escape quotes so the search text stays inside the SQL literal
		String periode = s == null ? null : s.replace("'", "''");
		// A substring match on periode, so typing 2024 matches all months of that year; a null
		// text would become the literal word null.
		String query = "Select "
                + sKolom
                + " FROM " + sLocalTable + " Where periode like '%" + periode + "%'";

		loadSlipGaji( query, loading );
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		ProgressDialog loading = ProgressDialog.show(SlipGajiActivity.this, "Get new data", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);
		// Escape quotes so the search text stays inside the SQL literal
		String periode = s == null ? null : s.replace("'", "''");
		// Runs on every keystroke, building a new cursor each time; empty text gives like '%%',
		// which lists every row with a non-null period.
		String query = "Select "
                + sKolom
                + " FROM " + sLocalTable + " Where periode like '%" + periode + "%'";

		loadSlipGaji( query, loading );
		return true;
	}
}
