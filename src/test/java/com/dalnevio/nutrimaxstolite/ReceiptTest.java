/*
 * Tests the receipt screens for outlet OT001 while logged in as sari: the list of incoming
 * receipts, accepting or rejecting one receipt line, a manual receipt form, and confirming
 * shipment lines either as shipped or with a different quantity. `open` logs in, downloads
 * products, starts a screen from home through the given action, picks the outlet and waits for two
 * list rows; `receipts` and `confirm` are the two ways it is used. `position` and `row` find list
 * rows by a value in a cursor column rather than by a fixed index, so the tests do not depend on
 * the order the screens sort in. `moved` sums the stock movements `backend` recorded, so each test
 * can check how much stock a step moved.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiptTest extends AppHarness {

    /** Logs in as sari, starts the screen from Home, picks outlet OT001 and waits for its two rows. */
    private <T extends Activity> T open(Consumer<HomeActivity> start, Class<T> screen, int listId) {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        start.accept(home);
        T opened = pickOutlet(home, "OT001", screen);
        // The list id differs between screens, so the caller passes it; both screens show two rows
        // for OT001's data.
        waitFor(screen.getSimpleName(), () -> ((ListView) opened.findViewById(listId)).getCount() == 2);
        return opened;
    }

    private PenerimaanFMOActivity receipts() {
        return open(home -> home.findViewById(R.id.btn_inputpenerimaan).performClick(), PenerimaanFMOActivity.class, R.id.lv_3Kolom);
    }

    @Test
    public void receiptsOfTheOutletAreListedRefreshedAndSearched() throws Exception {
        PenerimaanFMOActivity receipts = receipts();
        ListView list = receipts.findViewById(R.id.lv_3Kolom);
        // The list's cursor carries display text: column 0 already holds "No Penerimaan : ..." as
        // shown.
        View row = row(list, 0, "No Penerimaan : SPB-2401");
        assertEquals("NoSJ : SJ-0101", text(row, R.id.tv_3Kolom_2));
        assertEquals("Tgl Terima : " + Backend.now("yyyy-MM-dd"), text(row, R.id.tv_3Kolom_3));
        // Three local lines make two list rows, one per receipt: SPB-2401 has two lines, as its
        // detail screen shows, and the other receipt has one.
        assertEquals(3, rows("Select * From penerimaan Where kodeoutlet = 'OT001'"));

        // A line with a new receipt number SPB-2410 becomes a third row once the pull-down refresh
        // downloads it.
        backend.insert("penerimaan", new JSONObject().put("kodeoutlet", "OT001").put("kodeproduk", "P004").put("namaproduk", "Kalsium D3")
                .put("exdate", "11/2027").put("nofaktur", "SPB-2410").put("suratjalan", "SJ-0110").put("qty", 3).put("statusterima", 0));
        pullDown(receipts, R.id.activity_penerimaan_fmo);
        waitFor("refresh", () -> list.getCount() == 3);

        // "2402" matches only the receipt whose delivery note is SJ-0102.
        search(receipts, "2402");
        assertEquals(1, list.getCount());
        assertEquals("NoSJ : SJ-0102", text(list.getAdapter().getView(0, null, list), R.id.tv_3Kolom_2));

        // a month with no receipts: the refresh answers none and still lets the screen go
        backend.collection("penerimaan").clear();
        pullDown(receipts, R.id.activity_penerimaan_fmo);
        waitFor("empty refresh", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens receipt SPB-2401 and taps its line of the given product. */
    private PenerimaanFMODetailActivity tapLine(String product) {
        PenerimaanFMOActivity receipts = receipts();
        ListView list = receipts.findViewById(R.id.lv_3Kolom);
        list.performItemClick(null, position(list, 0, "No Penerimaan : SPB-2401"), 0);
        PenerimaanFMODetailActivity detail = next(receipts, PenerimaanFMODetailActivity.class);
        ListView lines = detail.findViewById(R.id.lv_5Kolom);
        // Waits both for the two lines and for the loading dialog to close, so the tap below
        // reaches the list and not the dialog.
        waitFor("lines", () -> lines.getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // Column 1 holds the product name; the line must start as DIKIRIM, because only such lines
        // can be accepted or rejected, as the toast checked later shows.
        assertEquals("DIKIRIM", text(row(lines, 1, product), R.id.tv_5Kolom_4));
        lines.performItemClick(null, position(lines, 1, product), 0);
        return detail;
    }

    @Test
    public void acceptedLineIsRecordedAndGrowsTheStock() throws Exception {
        PenerimaanFMODetailActivity detail = tapLine("Vitamin C 500mg");
        ListView lines = detail.findViewById(R.id.lv_5Kolom);
        assertEquals("Qty : 24", text(row(lines, 1, "Vitamin C 500mg"), R.id.tv_5Kolom_3));
        // The positive button accepts the tapped line.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("received", () -> !ShadowDialog.getLatestDialog().isShowing() && lines.getCount() == 2
                && text(row(lines, 1, "Vitamin C 500mg"), R.id.tv_5Kolom_4).equals("DITERIMA"));
        // Only the tapped line changes status; the other line of the same receipt stays DIKIRIM.
        assertEquals("DIKIRIM", text(row(lines, 1, "Susu Nutri Plus 400g"), R.id.tv_5Kolom_4));

        JSONObject line = backend.find("penerimaan", "_id", "PN-1");
        assertEquals("DITERIMA", line.getString("statusterima"));
        // The note records who accepted the line (SPG0001 is sari's code) and when.
        assertTrue(line.getString("noteterima").startsWith("Diterima oleh SPG0001 pada "));
        assertEquals(1, rows("Select * From penerimaan Where kodeproduk = 'P001' And statusterima = 'DITERIMA'"));
        // Accepting moves the line's full qty of 24 into stock for P001 with expiry 06/2027.
        assertEquals(24, moved("OT001", "P001", "06/2027"));

        lines.performItemClick(null, position(lines, 1, "Vitamin C 500mg"), 0);
        // Tapping a line that is already DITERIMA is refused with a toast.
        assertEquals("Hanya produk berstatus DIKIRIM yang bisa diterima !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedLineKeepsItsReasonAndLeavesTheStock() throws Exception {
        PenerimaanFMODetailActivity detail = tapLine("Susu Nutri Plus 400g");
        // The negative button rejects the line and opens a second dialog whose view is a text
        // field for the reason.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("Kemasan penyok");
        press(reason, DialogInterface.BUTTON_POSITIVE);
        ListView lines = detail.findViewById(R.id.lv_5Kolom);
        waitFor("rejected", () -> !ShadowDialog.getLatestDialog().isShowing() && lines.getCount() == 2
                && text(row(lines, 1, "Susu Nutri Plus 400g"), R.id.tv_5Kolom_4).equals("DITOLAK"));

        JSONObject line = backend.find("penerimaan", "_id", "PN-2");
        assertTrue(line.getString("noteterima").startsWith("Ditolak oleh SPG0001 pada "));
        // The reason is added after the who-and-when part, behind " \n Note : ".
        assertTrue(line.getString("noteterima").endsWith(" \n Note : Kemasan penyok"));
        // A rejection moves no stock.
        assertEquals(0, moved("OT001", "P002", "09/2027"));
    }

    private InputPenerimaanActivity manualReceipt() {
        PenerimaanFMOActivity receipts = receipts();
        receipts.findViewById(R.id.btn_penerimaan_lainlain).performClick();
        InputPenerimaanActivity input = next(receipts, InputPenerimaanActivity.class);
        // Waits until OT001's stock is stored locally, so the form's stock lookup has rows to
        // read.
        waitFor("outlet stock", () -> rows("Select * From StockOutlet Where kode_outlet = 'OT001'") > 0);
        return input;
    }

    /** Picks product, expiry month and year as a user does, and answers the stock the screen shows. */
    private static String pick(InputPenerimaanActivity input, String product, int month, int year) {
        type(input, R.id.autotext_product, product);
        input.<Spinner>findViewById(R.id.ed_bulan).setSelection(month);
        // The year spinner's positions start at 2018, so 2027 is position 9; the month is used as
        // a position exactly as given.
        input.<Spinner>findViewById(R.id.ed_tahun).setSelection(year - 2018);
        // The stock lookup answers on the main looper, which is run before the shown stock is
        // read.
        shadowOf(input.getMainLooper()).idle();
        return text(input, R.id.text_stock_outletproduct);
    }

    @Test
    public void manualReceiptIsStoredAndGrowsTheStock() {
        InputPenerimaanActivity input = manualReceipt();
        assertEquals("40", pick(input, "P001", 6, 2027));
        type(input, R.id.edittext_nofaktur, "SJ-7788");
        type(input, R.id.edittext_qtyactual, "5");
        input.findViewById(R.id.btn_save).performClick();
        waitFor("save", () -> "Save data berhasil".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject doc = backend.find("stockopname", "nofaktur", "SJ-7788");
        // The manual receipt is stored in stockopname with the received qty in `penerimaan` and
        // receipt type HO.
        assertEquals("5", doc.optString("penerimaan"));
        assertEquals("P001", doc.optString("kodeproduct"));
        assertEquals("HO", doc.optString("terima_type"));
        assertEquals("", text(input, R.id.edittext_qtyactual));
        // After a save, the form resets: qty is emptied and the product field shows "0".
        assertEquals("0", text(input, R.id.autotext_product));

        // Local stock for P001, expiry 06/2027, grows from 40 to 45 once the new stock is fetched.
        waitFor("stock", () -> rows("Select * From StockOutlet Where kode_produk = 'P001' And ex_date = '06/2027' And qty_akhir = '45'") == 1);
        assertEquals("45", pick(input, "P001", 6, 2027));

        // another product typed with the expiry left as picked is saved under that product
        type(input, R.id.autotext_product, "P004");
        type(input, R.id.edittext_nofaktur, "SJ-7789");
        type(input, R.id.edittext_qtyactual, "2");
        input.findViewById(R.id.btn_save).performClick();
        waitFor("second save", () -> backend.find("stockopname", "nofaktur", "SJ-7789") != null);
        doc = backend.find("stockopname", "nofaktur", "SJ-7789");
        assertEquals("P004 Kalsium D3", doc.optString("kodeproduct") + " " + doc.optString("namaproduct"));

        input.findViewById(R.id.btn_selesaiInputSales).performClick();
        next(input, HomeActivity.class);
        // Selesai starts home and finishes the form.
        assertTrue(input.isFinishing());
    }

    @Test
    public void emptyQtyOrDeliveryNoteSendsNothing() {
        InputPenerimaanActivity input = manualReceipt();
        pick(input, "P001", 6, 2027);
        type(input, R.id.edittext_nofaktur, "SJ-7788");
        input.findViewById(R.id.btn_save).performClick();
        // The missing-qty message quotes the stock shown, 40, as the maximum.
        assertEquals("Mohon input Qty Sales, Maksimum sejumlah 40", ShadowToast.getTextOfLatestToast());

        type(input, R.id.edittext_nofaktur, "");
        type(input, R.id.edittext_qtyactual, "5");
        input.findViewById(R.id.btn_save).performClick();
        // An empty delivery note is refused with its own toast, even with a qty typed.
        assertEquals("Mohon input No Faktur Sales  ", ShadowToast.getTextOfLatestToast());

        type(input, R.id.edittext_nofaktur, "SJ-7788");
        type(input, R.id.autotext_product, "P999");
        input.findViewById(R.id.btn_save).performClick();
        assertEquals("Mohon input produk ", ShadowToast.getTextOfLatestToast());
        // All three refusals happen on the form: stockopname in `backend` stays empty.
        assertTrue(backend.collection("stockopname").isEmpty());
    }

    private ConfirmPenerimaanActivity confirm() {
        // The confirm screen is opened by calling the navigation handler with the menu item
        // directly rather than through the drawer helper.
        return open(home -> home.onNavigationItemSelected(home.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_confpenerimaan)),
                ConfirmPenerimaanActivity.class, R.id.listView_SlipGaji);
    }

    @Test
    public void shipmentLineConfirmedAsShipped() throws Exception {
        ConfirmPenerimaanActivity confirm = confirm();
        ListView list = confirm.findViewById(R.id.listView_SlipGaji);
        // Both shipment lines for the outlet are stored locally.
        assertEquals(2, rows("Select * From fmodetail"));
        search(confirm, "Vitamin");
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("P001 / Vitamin C 500mg", text(row, R.id.txt_namaproduk));
        assertEquals("ExDate : 06/2027 ~ Qty : 20", text(row, R.id.ExDate_Penerimaan));

        list.performItemClick(null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the confirmation the list reloads with both lines, without the search filter.
        waitFor("confirm", () -> !ShadowDialog.getLatestDialog().isShowing() && list.getCount() == 2);
        // Column 4 of the confirm list holds "code / name".
        assertEquals("DITERIMA", text(row(list, 4, "P001 / Vitamin C 500mg"), R.id.StatusPenerimaanBarang));
        JSONObject line = backend.find("fmodetail", "_id", "FMO-1");
        assertEquals("DITERIMA", line.getString("FMO_statuskirim"));
        // Confirmed as shipped, the received qty equals the shipped 20, and 20 is moved into
        // stock.
        assertEquals("20", line.getString("qty_terima"));
        assertEquals(20, moved("OT001", "P001", "06/2027"));
    }

    @Test
    public void differentQtyIsReportedWithItsNote() throws Exception {
        ConfirmPenerimaanActivity confirm = confirm();
        ListView list = confirm.findViewById(R.id.listView_SlipGaji);
        list.performItemClick(null, position(list, 4, "P004 / Kalsium D3"), 0);
        // The negative button opens a popup for the quantity actually received and an explanation.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.<EditText>findViewById(R.id.edittext).setText("4");
        popup.<EditText>findViewById(R.id.edittext_penjelasan).setText("2 box pecah");
        press(popup, DialogInterface.BUTTON_POSITIVE);
        waitFor("report", () -> !ShadowDialog.getLatestDialog().isShowing()
                && text(row(list, 4, "P004 / Kalsium D3"), R.id.StatusPenerimaanBarang).equals("BERBEDA"));
        assertEquals("Hello, Sari Wulandari", ShadowToast.getTextOfLatestToast());

        JSONObject line = backend.find("fmodetail", "_id", "FMO-2");
        // The typed qty 4 and the explanation are stored on the line, and exactly 4 is moved into
        // stock.
        assertEquals("4", line.getString("qty_terima"));
        assertEquals("2 box pecah", line.getString("keterangan"));
        assertEquals(4, moved("OT001", "P004", "11/2027"));
    }

    /** The position of the row whose cursor holds the value in the given column. */
    private static int position(ListView list, int column, String value) {
        // Rows are checked in order and the first matching row wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(((Cursor) list.getItemAtPosition(i)).getString(column))) return i;
        }
        // A missing row fails the test with the value it looked for.
        throw new AssertionError("no row holds " + value);
    }

    private static View row(ListView list, int column, String value) {
        // Builds a fresh view for the found row through the adapter, with no view to reuse.
        return list.getAdapter().getView(position(list, column, value), null, list);
    }

    /** What the stand-in recorded as moved into or out of an outlet's stock of a product. */
    private int moved(String outlet, String product, String exdate) throws Exception {
        // Adds the qty of every record for the outlet whose product and expiry both match; with no
        // records it is 0, as the rejection test expects.
        int qty = 0;
        for (JSONObject m : backend.findAll("stockmove", "kode_outlet", outlet)) {
            if (m.getString("kode_produk").equals(product) && m.getString("ex_date").equals(exdate)) qty += m.getInt("qty");
        }
        return qty;
    }
}
