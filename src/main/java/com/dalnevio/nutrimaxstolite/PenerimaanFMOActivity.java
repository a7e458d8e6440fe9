/*
 * Shows the receipts (penerimaan) of the outlet stored in the Session, read from the local
 * "marketing" database and refreshed from a server. onCreate calls recreate on the local table,
 * loads the list once, then calls syncFromServer. syncFromServer posts the outlet code and the
 * current period, and when the callback reports true it reloads the list. Every list load goes
 * through loadProducts, which replaces the single cursor field and dismisses the dialog it is
 * handed. Tapping a row saves its receipt number, delivery note and date in the Session and opens
 * the detail screen. The search box filters rows by nofaktur.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PenerimaanFMOActivity
        extends AppCompatActivity
        implements SearchView.OnQueryTextListener {
	
	
	public final static String sLocalDatabase = "marketing";
	public final static String sLocalTable = "penerimaan";
	/**
	 * The same array is passed to recreate and to syncNEWLocal, so a change here affects both the
	 * local table and the sync.
	 */
	public final static String[] TABLE_COLUMN = {
			"kodeoutlet",
			"kodeproduk",
			"namaproduk",
			"exdate",
			"tanggal",
			"nofaktur",
			"qty",
			"statusterima",
			"suratjalan"
	};
	/**
	 * One type per entry of TABLE_COLUMN, index for index. All nine are VARCHAR, so qty is held as
	 * text as well.
	 */
	public final static String[] TABLE_COLUMN_TYPE = {
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR",
			"VARCHAR"
	};
	
	
	/**
	 * Holds only the cursor from the latest loadProducts call; loadProducts closes the one before,
	 * and onDestroy the last.
	 */
	private Cursor cursor;
	
	private SwipeRefreshLayout swipeContainer;
	SearchView searchView;
	
	/**
	 * Replaced with a new Session on every row tap before the FMO_ keys are written.
	 */
	private Session session;
	
	
	/**
	 * Fungsi untuk merubah Activity berdasarkan Class yang diisikan.
	 * @param c Class untuk berpindah halaman.
	 */
	private void goTo(Context context, Class c) {
		Intent intent = new Intent(context, c);
		// NEW_TASK starts the screen in a new task, and TASK_ON_HOME sends Back from that task to
		// the home screen instead of here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivity(intent);
	}
	
	
	/**
	 * Menggandakan tanda kutip agar nilai bisa dipakai di dalam literal string SQL.
	 */
	private static String escapeLiteral(String value) {
		// String.valueOf turns a null value into the text "null" instead of throwing. A quote is
		// doubled, so O'Neil becomes O''Neil and stays inside the SQL literal.
		return String.valueOf(value).replace("'", "''");
	}
	
	
	/**
	 * Fungsi untuk melakukan kill cursor agar data yang sedang di-load dan diproses bisa berakhir / berhenti.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor may still be null if loadProducts got no cursor from select_ori.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_penerimaan_fmo);
		
		//          //
		//  Session //
		//          //
		session = new Session(getApplicationContext());
		// goTo only starts LoginActivity; onCreate keeps running with the rest of its setup.
		if (session.get("email") == null) {
			goTo(this, LoginActivity.class);
		}
		
		Toast.makeText(getApplicationContext(), "Pull down untuk merefresh data Product", Toast.LENGTH_SHORT).show();
		// A missing nik also opens LoginActivity, this time with a plain intent and no task flags.
		if (session.get("nik") == null) {
			Intent intent = new Intent(PenerimaanFMOActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		
		
		//////////////////////////////////
		//  CEK TABEL ON LOCAL DATABSE  //
		//////////////////////////////////
		new datalocal(this, sLocalDatabase)
				.recreate(sLocalTable, TABLE_COLUMN);
		
		
		//////////////////
		//  GET SERVER  //
		//////////////////
		final ProgressDialog loading = ProgressDialog.show(
				PenerimaanFMOActivity.this,
				"Get new data",
				"Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
				true);
		
		// The aliases _id, sj and tgl feed the adapter's from array, and SimpleCursorAdapter needs
		// a column named _id. An empty nofaktur or suratjalan is shown as 'Penerimaan STO'.
		// DISTINCT collapses product lines that share the same three labels into one row.
		loadProducts("Select Distinct 'No Penerimaan : ' || Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End _id, 'NoSJ : ' || Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End sj , 'Tgl Terima : ' || tanggal tgl From penerimaan " +
						"Where kodeoutlet = '" +
						escapeLiteral(session.get("kodeOUTLETS")) +
						"' " +
						"Order By tanggal",
				loading);
		
		//////////////////////
		//  Swipe to Merge  //
		//////////////////////
		swipeContainer = findViewById(R.id.activity_penerimaan_fmo);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				final ProgressDialog loading = ProgressDialog.show(
						PenerimaanFMOActivity.this,
						"Get new data",
						"Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
						true);
				
				// The swipe spinner is stopped as soon as syncFromServer returns. The
				// ProgressDialog is what the sync callbacks close.
				syncFromServer(loading);
				swipeContainer.setRefreshing(false);
		
			}
		});
		
		
		
		//                //
		//  Button Click  //
		//                //
		Button btnLain = findViewById(R.id.btn_penerimaan_lainlain);
		btnLain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goTo(PenerimaanFMOActivity.this, InputPenerimaanActivity.class);
			}
			
		});
		
		//                   //
		//  Get List to POST //
		//                   //
		final ListView lv = findViewById(R.id.lv_3Kolom);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> itemAdapter, View view, int position, long itemId) {
				// SimpleCursorAdapter returns its cursor moved to the tapped row, so columns 0, 1
				// and 2 are _id, sj and tgl.
				Cursor cursor = (Cursor) lv.getItemAtPosition(position);
				
				session = new Session(getApplicationContext());
				
				// Only the label prefix is removed. For nofaktur F12 the value "No Penerimaan :
				// F12" is saved as F12, but an empty nofaktur is saved as "Penerimaan STO", not as
				// an empty string.
				session.set("FMO_NoSPB", cursor.getString(0).replace("No Penerimaan : ", ""));
				session.set("FMO_NoSJ", cursor.getString(1).replace("NoSJ : ", ""));
				session.set("FMO_tanggal", cursor.getString(2).replace("Tgl Terima : ", ""));
				
				goTo(PenerimaanFMOActivity.this, PenerimaanFMODetailActivity.class);
			}
		});
		
		
		//              //
		//  Sync Data   //
		//              //
		syncFromServer(loading);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.search_menu, menu);
		
		// Associate searchable configuration with the SearchView
		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();
		
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		// This activity answers both submit and text change, so each keystroke runs a new query.
		searchView.setOnQueryTextListener(this);
		return true;
	}
	
	
	/**
	 * Fungsi untuk melakukan Get penerimaan dari Lokal Database
	 *
	 * @param sql query sql
	 */
	private void loadProducts(String sql, ProgressDialog loadingdialog) {
		ListView lv = (ListView) findViewById(R.id.lv_3Kolom);
		
		//////////////////////////////////////////
		//  JIKA SYNC FROM SERVER DATA KOSONG   //
		//////////////////////////////////////////
		lv.setAdapter(null);
		if (cursor != null) cursor.close();
		datalocal db = new datalocal(getApplicationContext(), sLocalDatabase);
		cursor = db.select_ori(sql);
		// If select_ori returns null, the list stays empty with no adapter.
		if (cursor != null) {
			String[] from = new String[]{"_id", "sj", "tgl"};
			int[] to = new int[]{R.id.tv_3Kolom_1, R.id.tv_3Kolom_2, R.id.tv_3Kolom_3};
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					R.layout.activity_penerimaan_fmoobject, cursor, from, to, 0);
			lv.setAdapter(adapter);
		}
		// The dialog is dismissed on every path, whether or not rows were loaded.
		loadingdialog.dismiss();
		
	}
	
	public void syncFromServer(final ProgressDialog loading) {
		//////////////////////////////
		//  Jika tidak terkoneksi   //
		//////////////////////////////
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			loading.dismiss();
			Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();
		} else {
			dataserver dataserver = new dataserver();
			final String sURL = "https://apigo.suryaprananutrisindo.co.id/GetPenerimaan";
			Date date = new Date();
			// The period is the year followed by the two-digit month, six digits, taken from the
			// device clock in its default time zone.
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMM");
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("kodeoutlet", session.get("kodeOUTLETS"));
			postData.put("periode", ft.format(date));
			dataserver.syncNEWLocal(getApplicationContext(),
					sURL,
					postData,
					sLocalDatabase,
					sLocalTable,
					TABLE_COLUMN,
					new dataserver.Callback_dataserver() {
				
				@Override
				public void onSuccess(Boolean result) {
					// An empty answer (false) stores nothing; the dialog closes either way.
					loading.dismiss();
					// The list is reloaded only when the callback reports true.
					if (result) {
						loadProducts("Select Distinct 'No Penerimaan : ' || Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End _id, 'NoSJ : ' || Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End sj , 'Tgl Terima : ' || tanggal tgl From penerimaan Where kodeoutlet = '" +
										escapeLiteral(session.get("kodeOUTLETS")) +
										"' Order By tanggal ",
								loading);
						
					}
				}
				
				@Override
				public void onError() {
					//data gagal di-sync
					loading.dismiss();
				}
			});
		}
	}//END SyncServer
	
	
	@Override
	public boolean onQueryTextSubmit(String s) {
		final ProgressDialog loading = ProgressDialog.show(
				PenerimaanFMOActivity.this,
				"Get new data",
				"Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
				true);
		
		
		
		
		// The filter matches the raw nofaktur column, not the shown label. Typing STO will not
		// find rows shown as 'Penerimaan STO'. An empty query matches '%%', which lists every row
		// with a non-null nofaktur. The % and _ characters are not escaped, so they act as
		// wildcards.
		loadProducts("Select Distinct 'No Penerimaan : ' || Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End _id, 'NoSJ : ' || Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End sj , 'Tgl Terima : ' || tanggal tgl From penerimaan " +
						"Where kodeoutlet = '" +
						escapeLiteral(session.get("kodeOUTLETS")) +
						"' and nofaktur like '%" +
						escapeLiteral(s) +
						"%' " +
						"Order By tanggal",
				loading);
		
		
		// Returning true marks the submit as handled, so SearchView does not launch its default
		// search intent.
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String s) {
		final ProgressDialog loading = ProgressDialog.show(
				PenerimaanFMOActivity.this,
				"Get new data",
				"Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi",
				true);
		
		
		
		
		// This runs on every text change, including clearing the box, and each run opens and
		// closes its own dialog.
		loadProducts("Select Distinct 'No Penerimaan : ' || Case When nofaktur = '' Then 'Penerimaan STO' Else nofaktur End _id, 'NoSJ : ' || Case When suratjalan = '' Then 'Penerimaan STO' Else suratjalan End sj , 'Tgl Terima : ' || tanggal tgl From penerimaan " +
						"Where kodeoutlet = '" +
						escapeLiteral(session.get("kodeOUTLETS")) +
						"' and nofaktur like '%" +
						escapeLiteral(s) +
						"%' " +
						"Order By tanggal",
				loading);
		
		return true;
	}
	
	
}
