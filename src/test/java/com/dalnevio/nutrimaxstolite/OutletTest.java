/*
 * Robolectric tests of the outlet and product lists. Pull-downs copy data from the test backend
 * into local SQLite tables, and searches filter the lists, which are backed by cursors. An outlet
 * tap opens the sales screen only after products exist. The tests also check that empty downloads
 * close their loading dialog and that the outlet detail shows the picked outlet's stock. Outlet
 * values written on a tap are read back through session, and row reads a named column from a list
 * item's cursor.
 */
package com.dalnevio.nutrimaxstolite;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutletTest extends AppHarness {

    private final Session session = new Session(RuntimeEnvironment.getApplication());

    private static String row(ListView list, int position, String column) {
        // Each list item is a Cursor already moved to that position, so the column is read
        // straight from it.
        Cursor cursor = (Cursor) list.getItemAtPosition(position);
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Test
    public void outletListDownloadsSearchesAndOpensTheSalesScreenOnce() throws Exception {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_inputsales).performClick();
        OutletActivity outlets = next(home, OutletActivity.class);
        // The list starts empty with only a hint toast; no outlets are fetched until the
        // pull-down.
        assertEquals("Pull down untuk merefresh data Outlet", ShadowToast.getTextOfLatestToast());
        ListView list = outlets.findViewById(R.id.listView_laporan_absen);
        assertEquals(0, list.getCount());

        pullDown(outlets, R.id.swipe_laporan_absen);
        // The pull-down stores both outlets in the local outlet table and lists them as OT001 then
        // OT002.
        waitFor("outlets", () -> list.getCount() == 2);
        assertEquals("OT001", row(list, 0, "_id"));
        assertEquals("Apotek Sumber Waras", row(list, 1, "namaOUTLETS"));
        assertEquals(2, rows("Select * From outlet"));

        // The search matches on the outlet name: "Waras" leaves only OT002, a name that matches
        // nothing leaves 0, and an empty search brings back the full list before the tap.
        search(outlets, "Waras");
        assertEquals(1, list.getCount());
        assertEquals("OT002", row(list, 0, "_id"));
        search(outlets, "Tidak Ada");
        assertEquals(0, list.getCount());
        search(outlets, "");

        // With no products stored yet, tapping an outlet sends the user to ProductActivity; after
        // downloadProducts, the same tap opens InputSalesFakturActivity.
        list.performItemClick(null, 0, 0);
        assertEquals(ProductActivity.class.getName(), shadowOf(outlets).getNextStartedActivity().getComponent().getClassName());

        downloadProducts();
        list.performItemClick(null, 0, 0);
        waitFor("sales screen", () -> shadowOf(outlets).peekNextStartedActivity() != null);
        assertEquals(InputSalesFakturActivity.class.getName(), shadowOf(outlets).getNextStartedActivity().getComponent().getClassName());
        // The sleep and the looper idle give a second start time to happen; the null check shows
        // the tap opens the sales screen only once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(outlets).getNextStartedActivity());
        // The tap stores the outlet's code and name, plus its supervisor and leader, in the
        // session.
        assertEquals("OT001", session.get("kodeOUTLETS"));
        assertEquals("Apotek Sehat Jaya", session.get("namaOUTLETS"));
        assertEquals("SPV01", session.get("kodespvOUTLETS"));
        assertEquals("Agus Pratama", session.get("namaspvOUTLETS"));
        assertEquals("LD01", session.get("kodeleaderOUTLETS"));
        assertEquals("Lina Dewi", session.get("leaderOUTLETS"));
        // The tap also copies every backend stock row of OT001 into outlet_stockopname_data and
        // into StockOutlet, one local row for each, and the two outlet_spg rows for SPG0001 arrive
        // afterwards.
        int stock = backend.findAll("stock", "kode_outlet", "OT001").size();
        assertEquals(stock, rows("Select * From outlet_stockopname_data Where kode_outlet = 'OT001'"));
        assertEquals(stock, rows("Select * From StockOutlet Where kode_outlet = 'OT001'"));
        waitFor("outlet_spg", () -> rows("Select * From outlet_spg Where kodespgSPG = 'SPG0001'") == 2);
    }

    @Test
    public void productsDownloadOnOpenAndOnPullDown() throws Exception {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_inputsales).performClick();
        ProductActivity products = pickOutlet(home, "OT001", ProductActivity.class);
        // ProductActivity downloads all products when it opens, then finishes and starts
        // HomeActivity; each backend product becomes one local row and one list row, with P001
        // first.
        waitFor("products", products::isFinishing);
        int all = backend.collection("products").size();
        assertEquals(all, rows("Select * From product"));
        ListView list = products.findViewById(R.id.listView_SlipGaji);
        assertEquals(all, list.getCount());
        assertEquals("P001", row(list, 0, "kodePRODUCTS"));
        assertEquals("Vitamin C 500mg", row(list, 0, "namaPRODUCTS"));
        assertEquals(HomeActivity.class.getName(), shadowOf(products).getNextStartedActivity().getComponent().getClassName());

        // A product added to the backend shows up locally only after a pull-down; the search then
        // filters by product name.
        backend.insert("products", new JSONObject().put("_id", "P900").put("kodePRODUCTS", "P900").put("namaPRODUCTS", "Madu Anak"));
        pullDown(products, R.id.activity_product);
        waitFor("new product", () -> rows("Select * From product Where kodePRODUCTS = 'P900'") == 1);
        search(products, "Madu");
        assertEquals(1, list.getCount());
        assertEquals("P900", row(list, 0, "kodePRODUCTS"));
        search(products, "Tidak Ada");
        assertEquals(0, list.getCount());
    }

    @Test
    public void emptyDownloadsCloseTheirLoadingDialog() {
        HomeActivity home = login("sari", "sari123");
        // With outlet_spg and products emptied, the outlet pull-down and the product screen's own
        // download both end with their loading dialog closed, and ProductActivity stays open,
        // unlike when products arrive.
        backend.collection("outlet_spg").clear();
        backend.collection("products").clear();
        home.findViewById(R.id.btn_inputsales).performClick();
        OutletActivity outlets = next(home, OutletActivity.class);
        pullDown(outlets, R.id.swipe_laporan_absen);
        waitFor("no outlets", () -> !ShadowDialog.getLatestDialog().isShowing());

        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        waitFor("no products", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(products.isFinishing());
    }

    @Test
    public void outletDetailShowsTheOutletAndItsStock() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        home.findViewById(R.id.btn_inputsales).performClick();
        pickOutlet(home, "OT001", InputSalesFakturActivity.class);
        // the sales screen, as the faktur screen opens it after the receipt photo
        InputSalesActivity sales = Robolectric.buildActivity(InputSalesActivity.class).setup().get();
        // The finish button opens OutletDetailActivity, which puts the outlet name in the toolbar
        // and lists code, address, and for each stock line the product, expiry month and quantity.
        sales.findViewById(R.id.btn_selesaiInputSales).performClick();
        OutletDetailActivity detail = next(sales, OutletDetailActivity.class);

        assertEquals("Apotek Sehat Jaya", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        String text = text(detail, R.id.textOutletDetail);
        assertTrue(text, text.contains("Kode : OT001"));
        assertTrue(text, text.contains("Alamat : Jl. Merdeka 10, Surabaya"));
        assertTrue(text, text.contains("Product : P002 / Susu Nutri Plus 400g"));
        assertTrue(text, text.contains("Exdate : 09/2027"));
        assertTrue(text, text.contains("Stock : 12"));
    }
}
