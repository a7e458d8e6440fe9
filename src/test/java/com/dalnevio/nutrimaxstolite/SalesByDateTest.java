/*
 * Tests the sales-by-date screens: the list of sales periods with their totals, one period's
 * products, and one product's rows at the session's outlet. Before each test, four sales rows are
 * created in `backend` through its stockopname call: three of sari's in two periods and one of
 * budi's, so sari's lists must leave budi's sale out. `tap` finds a row by its first cursor
 * column, clicks it and returns the screen that started; `row` joins the two texts a row shows so
 * one assert can check both.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CursorAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SalesByDateTest extends AppHarness {

    /** Sales rows as the stand-in keeps them: two periods of sari's, one of budi's. */
    @Before
    public void sales() throws Exception {
        // Sari's 1 March period totals 50000 + 85000 = 135000, and her 15 March period totals
        // 25000; budi's 180000 must not appear in her lists.
        sale("sari", "20250301", "OT001", "P001", "Vitamin C 500mg", 2, 50000);
        sale("sari", "20250301", "OT002", "P002", "Susu Nutri Plus 400g", 1, 85000);
        sale("sari", "20250315", "OT001", "P001", "Vitamin C 500mg", 1, 25000);
        sale("budi", "20250301", "OT002", "P004", "Kalsium D3", 3, 180000);
    }

    private void sale(String nik, String tanggal, String outlet, String product, String name, int qty, int value) throws Exception {
        // The sale is recorded together with the user document found by nik, which ties each row
        // to that user.
        backend.stockopname(backend.find("users", "nik", nik), new JSONObject().put("tanggal", tanggal).put("kodeoutlet", outlet)
                .put("kodeproduct", product).put("namaproduct", name).put("exdate2", "06/2027").put("penjualan", qty).put("totalpendapatan", value));
    }

    /** The list's row i as the screen shows it: its two texts. */
    private static String row(ListView list, int i) {
        return cell(list, i, R.id._idAbsen) + " | " + cell(list, i, R.id.txt_namaproduk);
    }

    private static SalesByDateActivity fromDrawer(HomeActivity home) {
        drawer(home, R.id.nav_salesbydate);
        return next(home, SalesByDateActivity.class);
    }

    /** Taps the list row whose first column is the given value and answers the screen it opened. */
    private static <T extends Activity> T tap(Activity from, int listId, String value, Class<T> target) {
        ListView list = from.findViewById(listId);
        waitFor("list", () -> list.getCount() > 0);
        // The loop does not stop at a match, so if several rows match, each is clicked; position
        // and id are both passed as i.
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(((Cursor) list.getItemAtPosition(i)).getString(0))) list.performItemClick(null, i, i);
        }
        return next(from, target);
    }

    @Test
    public void periodsWithTheirTotalsNewestFirstAndSearch() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_salesdate).performClick();
        SalesByDateActivity periods = next(home, SalesByDateActivity.class);

        ListView list = periods.findViewById(R.id.listView_salesbydate);
        waitFor("periods", () -> list.getCount() == 2);
        // Periods are listed newest first.
        assertEquals("20250315 | 25000", row(list, 0));
        assertEquals("20250301 | 135000", row(list, 1));

        // "0301" matches only the 1 March period.
        search(periods, "0301");
        assertEquals(1, list.getCount());
        assertEquals("20250301 | 135000", row(list, 0));
    }

    @Test
    public void productsOfOnePeriodAndAddSales() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        SalesByDateDetailActivity detail = tap(fromDrawer(home), R.id.listView_salesbydate, "20250301", SalesByDateDetailActivity.class);

        ListView list = detail.findViewById(R.id.listView_salesbydate);
        assertEquals(2, list.getCount());
        assertEquals("Vitamin C 500mg |  Qty : 2 - Val : 50000", row(list, 0));
        assertEquals("Susu Nutri Plus 400g |  Qty : 1 - Val : 85000", row(list, 1));

        // Adding sales finishes the detail screen and asks for an outlet; OT002 then opens the
        // invoice form titled with that outlet's name.
        detail.findViewById(R.id.btn_tambahsales).performClick();
        assertTrue(detail.isFinishing());
        InputSalesFakturActivity faktur = pickOutlet(detail, "OT002", InputSalesFakturActivity.class);
        assertEquals("Sales Apotek Sumber Waras", faktur.getTitle().toString());
    }

    @Test
    public void productSearchAndOfflinePullDown() {
        SalesByDateDetailActivity detail = tap(fromDrawer(login("sari", "sari123")), R.id.listView_salesbydate, "20250301", SalesByDateDetailActivity.class);
        ListView list = detail.findViewById(R.id.listView_salesbydate);
        // The cursor shown before searching is kept so the test can check that the search closes
        // it when it swaps in a new one.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();

        search(detail, "Vitamin");
        assertEquals(1, list.getCount());
        assertEquals("Vitamin C 500mg |  Qty : 2 - Val : 50000", row(list, 0));
        assertTrue(shown.isClosed());

        // No active network: the pull-down must end its refresh spinner instead of waiting for a
        // download.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullDown(detail, R.id.activity_salesbydate);
        assertFalse(((SwipeRefreshLayout) detail.findViewById(R.id.activity_salesbydate)).isRefreshing());
    }

    @Test
    public void rowsOfOneProductAtTheOutlet() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        // sales entered at OT001 leave it the session's outlet
        home.findViewById(R.id.btn_inputsales).performClick();
        pickOutlet(home, "OT001", InputSalesFakturActivity.class);

        SalesByDateDetailActivity detail = tap(fromDrawer(home), R.id.listView_salesbydate, "20250301", SalesByDateDetailActivity.class);
        // The product row, found by name in column 0, opens the rows behind it.
        Data_StockOpnameActivity rows = tap(detail, R.id.listView_salesbydate, "Vitamin C 500mg", Data_StockOpnameActivity.class);

        ListView list = rows.findViewById(R.id.listView_SlipGaji);
        assertEquals(1, list.getCount());
        // Only the OT001 sale of P001 on 1 March, qty 2, is listed; the 15 March sale of the same
        // product belongs to another period.
        assertEquals("P001 | Vitamin C 500mg", row(list, 0));
        assertEquals("2", cell(list, 0, R.id.textview_QTY));
        // The title begins with a space.
        assertEquals(" Data Sales By Date", rows.getTitle().toString());
    }
}
