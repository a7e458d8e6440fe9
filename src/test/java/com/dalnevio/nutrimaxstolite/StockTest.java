/*
 * Covers the stock-opname list, the stock-difference form and its history, two other screens that
 * open that form, and the rule that screens opened without a session go back to login. Tests read
 * what screens stored through a new Session on the application and through datalocal on the
 * "marketing" database. laporSelisih is the shared setup for the form tests: it logs in as sari,
 * downloads products and picks OT001. On every cursor-backed list, a search must close the cursor
 * it replaces.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StockTest extends AppHarness {

    private static Session session() {
        // A new Session is built from the application context on each call; tests use it only to
        // read values the screens stored.
        return new Session(RuntimeEnvironment.getApplication());
    }

    /** Logs in as sari and opens the difference form of OT001 from the drawer. */
    private LaporSelisihActivity laporSelisih() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        drawer(home, R.id.nav_laporselisih);
        return pickOutlet(home, "OT001", LaporSelisihActivity.class);
    }

    @Test
    public void stockOfAnOutletIsDownloadedListedSearchedAndTapped() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        drawer(home, R.id.nav_datastock);
        StockOpnameEditActivity edit = pickOutlet(home, "OT001", StockOpnameEditActivity.class);

        pullDown(edit, R.id.swipe_laporan_absen);
        // The pull-down downloads the stock and then starts this activity again to show it. The
        // started intent therefore marks the end of the sync, and next() takes the new instance.
        waitFor("stock sync", () -> shadowOf(edit).peekNextStartedActivity() != null);
        StockOpnameEditActivity shown = next(edit, StockOpnameEditActivity.class);
        // The 4 local rows stored for OT001 are the 4 rows the list shows.
        assertEquals(4, new datalocal(shown, "marketing").select_ori("Select * From outlet_stockopname_data Where kode_outlet = 'OT001'").getCount());
        ListView list = shown.findViewById(R.id.listView_StockOpname_Edit);
        assertEquals(4, list.getCount());
        // Row 0 is P003 with expiry 03/2027; its stock equals its opening qty, 8.
        assertEquals("Minyak Ikan Omega 3", cell(list, 0, R.id.txt_namaproduk));
        assertEquals("P003", cell(list, 0, R.id.txt_kodeproduk));
        assertEquals("03/2027", cell(list, 0, R.id.exdate2));
        assertEquals("AWAL : 8", cell(list, 0, R.id.btn_Awal));
        assertEquals("STOCK : 8", cell(list, 0, R.id.btn_totalStock));

        // The cursor is kept to prove the search closes it once replaced.
        Cursor replaced = ((CursorAdapter) list.getAdapter()).getCursor();
        search(shown, "Vitamin");
        assertTrue(replaced.isClosed());
        assertEquals(2, list.getCount());
        // "Vitamin" leaves two rows; the second has expiry 12/2027.
        assertEquals("12/2027", cell(list, 1, R.id.exdate2));
        // The tap stores that row's product code, P001, in the session under kodePRODUCTS.
        list.performItemClick(null, 1, 1);
        assertEquals("P001", session().get("kodePRODUCTS"));
    }

    @Test
    public void stockDifferenceIsPostedAndACountAboveTheSystemIsRefused() {
        LaporSelisihActivity form = laporSelisih();
        // the login emptied StockOutlet: the form downloads the outlet's stock on its first open
        waitFor("stock sync", () -> rows("Select * From StockOutlet Where kode_outlet = 'OT001'") > 0);

        type(form, R.id.autotext_product, "P001-Vitamin C 500mg");
        select(form, R.id.ed_bulan, "06");
        select(form, R.id.ed_tahun, "2027");
        // Once both product and expiry are chosen, the system stock shows 40 for P001 06/2027 at
        // OT001.
        assertEquals("40", text(form, R.id.text_stock_outletproduct));
        select(form, R.id.autotext_keterangan, "Barang Hilang");

        // 41 is one over the stock of 40. The refusal dialog gives that excess of 1 as the receipt
        // to enter instead, and the backend count stays at 3.
        type(form, R.id.edittext_qtyactual, "41");
        form.findViewById(R.id.btn_save).performClick();
        String refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(refusal, refusal.startsWith("Qty Aktual yang Anda input lebih besar dari Qty STOCK."));
        assertTrue(refusal, refusal.endsWith("maka Anda input penerimaan sebesar 1"));
        assertEquals(3, backend.collection("stockopname_selisih").size());

        // 37 is under 40, so the save goes through. The stored record has system 40, actual 37,
        // qty 3 (40 - 37), status INPUT and the supervisor fields.
        type(form, R.id.edittext_qtyactual, "37");
        form.findViewById(R.id.btn_save).performClick();
        waitFor("save", () -> "Save data berhasil".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> stored = backend.findAll("stockopname_selisih", "createdBy", "sari");
        // The last of sari's records is the one just posted.
        JSONObject report = stored.get(stored.size() - 1);
        assertEquals("OT001 Apotek Sehat Jaya P001 Vitamin C 500mg 06/2027 40 37 3 Barang Hilang INPUT SPV01 Agus Pratama",
                String.join(" ", report.optString("kodeoutlet"), report.optString("namaoutlet"), report.optString("kodeproduct"),
                        report.optString("namaproduct"), report.optString("exdate2"), report.optString("qty_system"), report.optString("qty_actual"),
                        report.optString("qty"), report.optString("keterangan"), report.optString("status"), report.optString("kodespv"), report.optString("namaspv")));
        // After the save the qty is blank and both spinners are back at 0, so the next entry must
        // pick its expiry again, as it does below.
        assertEquals("", text(form, R.id.edittext_qtyactual));
        assertEquals(0, ((Spinner) form.findViewById(R.id.ed_bulan)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) form.findViewById(R.id.ed_tahun)).getSelectedItemPosition());

        // a product typed as its code alone is posted under that code as its name
        type(form, R.id.autotext_product, "P001");
        select(form, R.id.ed_bulan, "06");
        select(form, R.id.ed_tahun, "2027");
        type(form, R.id.edittext_qtyactual, "35");
        form.findViewById(R.id.btn_save).performClick();
        // The count of sari's records is awaited instead of the toast, because the toast would
        // still read the success message from the first save.
        waitFor("second save", () -> backend.findAll("stockopname_selisih", "createdBy", "sari").size() == stored.size() + 1);
        report = backend.findAll("stockopname_selisih", "createdBy", "sari").get(stored.size());
        // qty is 40 - 35 = 5, and the name field repeats the code.
        assertEquals("P001 P001 40 35 5", String.join(" ", report.optString("kodeproduct"), report.optString("namaproduct"),
                report.optString("qty_system"), report.optString("qty_actual"), report.optString("qty")));
    }

    @Test
    public void differenceHistoryIsDownloadedNewestFirstAndSearched() {
        LaporSelisihActivity form = laporSelisih();
        form.findViewById(R.id.btn_historyselisih).performClick();
        LaporSelisihHistActivity history = next(form, LaporSelisihHistActivity.class);

        // The pull-down downloads the history. Two rows come back newest first, with OT002's P004
        // row at position 0.
        pullDown(history, R.id.activity_laporselisihhist);
        ListView list = history.findViewById(R.id.listViewLaporSelisihHist);
        waitFor("history", () -> list.getCount() == 2);
        assertEquals("Apotek Sumber Waras", cell(list, 0, R.id.namaSPV));
        assertEquals("P004 / Qty Act :14 / Qty Syst : 15 at 2026-11-20", cell(list, 0, R.id._id));
        assertEquals("Apotek Sehat Jaya", cell(list, 1, R.id.namaSPV));

        Cursor replaced = ((CursorAdapter) list.getAdapter()).getCursor();
        // "Sehat" keeps only Apotek Sehat Jaya's row; "Kimia" matches none.
        search(history, "Sehat");
        assertTrue(replaced.isClosed());
        assertEquals(1, list.getCount());
        assertEquals("Barang Hilang", cell(list, 0, R.id.txt_keterangan));
        search(history, "Kimia");
        assertEquals(0, list.getCount());
    }

    @Test
    public void cutiAndGotoScreensOpenTheDifferenceForm() {
        LaporSelisihActivity form = laporSelisih();

        // Built directly with setup; it runs in the session left by laporSelisih's login.
        CutiActivity cuti = Robolectric.buildActivity(CutiActivity.class).setup().get();
        ListView list = cuti.findViewById(R.id.listView_laporan_absen);
        // The adapter present at start is kept, because a new adapter instance marks the end of
        // the pull-down's download.
        Object cached = list.getAdapter();
        pullDown(cuti, R.id.swipe_laporan_absen);
        waitFor("outlets", () -> list.getAdapter() != cached);
        assertEquals(2, list.getCount());
        search(cuti, "Waras");
        assertEquals(1, list.getCount());
        // Tapping the filtered row opens the difference form and stores OT002 under kodeOUTLETS.
        list.performItemClick(null, 0, 0);
        next(cuti, LaporSelisihActivity.class);
        assertEquals("OT002", session().get("kodeOUTLETS"));

        StockOpname_gotoActivity pick = Robolectric.buildActivity(StockOpname_gotoActivity.class).setup().get();
        TextView name = pick.findViewById(R.id.autotext_product);
        name.setText("Kalsium D3");
        // The focus listener is called directly. Losing focus on the name field looks up its code,
        // so "Kalsium D3" fills P004.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("P004", text(pick, R.id.autotext_kodeproduct));
        // Saving opens the difference form, with the product name stored under namaPRODUCTS.
        pick.findViewById(R.id.save_stockopname).performClick();
        next(pick, LaporSelisihActivity.class);
        assertEquals("Kalsium D3", session().get("namaPRODUCTS"));
    }

    @Test
    public void screensOpenedWithoutASessionCloseBehindTheLogin() {
        // No login happens in this test, so each of the 13 screens must finish during setup and
        // start LoginActivity.
        for (Class<? extends Activity> screen : Arrays.asList(LaporSelisihActivity.class, StockOpname_gotoActivity.class, LaporSelisihHistActivity.class,
                CariStockActivity.class, Laporan_Stock_Activity.class, SpecialOrder_DetailActivity.class, OutletActivity.class, ProductActivity.class,
                AbsenDailyActivity.class, SalesByDateActivity.class, SalesByDateDetailActivity.class, InputSalesFakturActivity.class, InputSalesActivity.class)) {
            Activity opened = Robolectric.buildActivity(screen).setup().get();
            // The screen's name is the message, so a failure names the screen that stayed open.
            assertTrue(screen.getSimpleName(), opened.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
