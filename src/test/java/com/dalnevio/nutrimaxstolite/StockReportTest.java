/*
 * Tests the stock-control report, the find-stock list, the sales-versus-target list and the SSL
 * report of one outlet. Each starts from a logged-in home screen and checks both what the screen
 * shows and the rows it stored in the local database. assertProducts checks order by requiring
 * each listed fragment to appear after the previous one, and checks that none of the excluded
 * fragments appears at all. Where a test needs other numbers, it changes backend data before the
 * screen fetches it or pulls down to fetch again.
 */
package com.dalnevio.nutrimaxstolite;

import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.widget.CursorAdapter;
import android.widget.ListView;


import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StockReportTest extends AppHarness {

    /** Asserts the detail screen's text lists these products, in this order, and not the others. */
    private static void assertProducts(Laporan_Stock_DetailActivity detail, String products, String others) {
        String text = text(detail, R.id.textOutletDetail);
        // Starting at -1 lets the first fragment sit at index 0. With "P001,P003", P003 must be
        // found after P001's first index, or the assert fails.
        int at = -1;
        for (String product : products.split(",")) {
            // The whole text is the failure message, so a failed order check shows what the screen
            // held.
            assertTrue(text, text.indexOf(product) > at);
            at = text.indexOf(product);
        }
        for (String other : others.split(",")) assertFalse(text, text.contains(other));
    }

    @Test
    public void stockControlReportListsOutletsOverSslAndTheDetailOfOne() {
        HomeActivity home = login("sari", "sari123");
        drawer(home, R.id.nav_laporan_stock);
        Laporan_Stock_Activity report = next(home, Laporan_Stock_Activity.class);

        pullDown(report, R.id.swipe_laporan_stock);
        ListView list = report.findViewById(R.id.listView_laporan_stock);
        // The header list and the local detail table fill separately, so both are awaited: 2
        // outlets in the list and 9 detail rows.
        waitFor("header", () -> list.getCount() == 2);
        waitFor("detail", () -> rows("Select * From laporan_stock_control_detail") == 9);
        // Each header ends with its count of products over SSL; Sumber Waras (1) is listed before
        // Sehat Jaya (2).
        assertEquals("Apotek Sumber Waras - Jml Over SSL : 1", cell(list, 0, R.id.textView_namaoutlet));
        assertEquals("Apotek Sehat Jaya - Jml Over SSL : 2", cell(list, 1, R.id.textView_namaoutlet));

        // "Sehat" leaves one row, so the click at position 0 opens Sehat Jaya.
        search(report, "Sehat");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        Laporan_Stock_DetailActivity detail = next(report, Laporan_Stock_DetailActivity.class);
        assertEquals("Apotek Sehat Jaya - Jml Over SSL : 2", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        assertProducts(detail, "P001 / Vitamin C 500mg,Jml Stock : 65,Jml SSL : 30,P003,P002,P004", "Jml Stock : 30,Jml Stock : 20");
    }

    @Test
    public void findStockListsEachOutletsStockMostFirst() throws Exception {
        HomeActivity home = login("sari", "sari123");
        drawer(home, R.id.nav_caristock);
        CariStockActivity find = next(home, CariStockActivity.class);
        ListView list = find.findViewById(R.id.listView_SlipGaji);
        // The list fills asynchronously; its first row is P001 at OT001 with stock 65.
        waitFor("detail", () -> list.getCount() == 9);
        assertEquals("P001 / Vitamin C 500mg", cell(list, 0, R.id._idAbsen));
        assertEquals("OT001 / Apotek Sehat Jaya", cell(list, 0, R.id.txt_namaproduk));
        assertEquals("SSL : 30 ~ STOCK : 65", cell(list, 0, R.id.stock_caristock));
        assertEquals("LEADER : Lina Dewi", cell(list, 0, R.id.caristock_leader));

        // After the backend stock of P002 09/2027 at OT003 changes and the list is pulled down,
        // that row moves to the top at stock 80. This shows that the order follows the refreshed
        // data.
        backend.move("OT003", "P002", "09/2027", "qty_in", 70, 0);
        pullDown(find, R.id.activity_caristock);
        waitFor("new stock", () -> cell(list, 0, R.id.stock_caristock).equals("SSL : 10 ~ STOCK : 80"));
        assertEquals("LEADER : Rudi Hartono", cell(list, 0, R.id.caristock_leader));

        // The current cursor is kept so the test can check that the search closes it when it swaps
        // in a new one.
        Cursor replaced = ((CursorAdapter) list.getAdapter()).getCursor();
        search(find, "Kalsium");
        assertTrue(replaced.isClosed());
        assertEquals(2, list.getCount());
        // "Kalsium" matches two rows, and OT002's row comes first.
        assertEquals("OT002 / Apotek Sumber Waras", cell(list, 0, R.id.txt_namaproduk));
    }

    @Test
    public void salesAgainstTargetListsTheLastThreeMonths() throws Exception {
        // sari's periods become three months ago, two months ago and this month: the oldest is not listed
        String[] seeds = {"202310", "202311", "202401"};
        // The three incentive rows INS-1 to INS-3 get their periods replaced before login, so the
        // screen fetches the changed values.
        for (int i = 0; i < seeds.length; i++) backend.find("insentifspg", "_id", "INS-" + (i + 1)).put("periode", month(seeds[i]));
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_LapACT_SALESvsTARGET).performClick();
        Laporan_Sales_Activity sales = next(home, Laporan_Sales_Activity.class);
        ListView list = sales.findViewById(R.id.lv_5Kolom);
        waitFor("sales", () -> list.getCount() == 2);
        // Both the list and the local table insentifspg_3bulan hold 2 rows, because the period
        // three months back is left out.
        assertEquals(2, rows("Select * From insentifspg_3bulan"));
        // Newest first: row 0 is the current month from INS-3, with its target, sales and
        // incentive; row 1 is two months back.
        assertEquals(month("202401"), cell(list, 0, R.id.tv_5Kolom_1));
        assertEquals("Target : 16000000", cell(list, 0, R.id.tv_5Kolom_2));
        assertEquals("Penjualan : 17100000", cell(list, 0, R.id.tv_5Kolom_3));
        assertEquals("Insentif : 720000", cell(list, 0, R.id.tv_5Kolom_4));
        assertEquals(month("202311"), cell(list, 1, R.id.tv_5Kolom_1));
    }

    @Test
    public void sslReportOfAnOutletDownloadsTheDetailAndShowsThatOutlet() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        drawer(home, R.id.nav_laporan_ssl);
        Laporan_SSL_Activity ssl = pickOutlet(home, "OT002", Laporan_SSL_Activity.class);

        // The detail text loads asynchronously, and "Jml Stock" appears only once it is filled.
        waitFor("detail", () -> text(ssl, R.id.textOutletDetail).contains("Jml Stock"));
        // The full nine-row detail table is stored, but the screen shows only OT002's products.
        assertEquals(9, rows("Select * From laporan_stock_control_detail"));
        assertEquals("Apotek Sumber Waras", ((Toolbar) ssl.findViewById(R.id.toolbar)).getTitle());
        // OT002 shows P002 (stock 20, SSL 10), then P004 and P001; P003 and OT001's stock of 65
        // are absent.
        assertProducts(ssl, "P002 / Susu Nutri Plus 400g,Jml Stock : 20,Jml SSL : 10,P004,P001", "P003,Jml Stock : 65");
    }
}
