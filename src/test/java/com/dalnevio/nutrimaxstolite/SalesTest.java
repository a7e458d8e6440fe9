/*
 * Tests sales entry: an invoice form (number, date, SPG) that is saved with a photo of the
 * receipt, followed by sales lines per product and expiry that are posted to `backend` and move
 * the outlet's local stock. The helpers chain: `invoice` opens the form for OT001 from home,
 * `saveInvoice` answers the photo prompt and takes the photo, and the upload finishes the form and
 * starts the sales entry screen, which `salesEntry` returns. `daysAgo` writes dates relative to
 * the day the tests run, so the limits of 2 days back and none ahead are checked against a real
 * today. `stockOutlet` reads the stored stock straight from the local "marketing" database.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Spinner;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SalesTest extends AppHarness {

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // A negative count gives a future day: daysAgo(-1) is tomorrow, as yyyyMMdd.
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /** Home's sales button, then outlet OT001: the invoice form. */
    private InputSalesFakturActivity invoice(HomeActivity home) {
        downloadProducts();
        home.findViewById(R.id.btn_inputsales).performClick();
        return pickOutlet(home, "OT001", InputSalesFakturActivity.class);
    }

    /** Saves the invoice form as filled: answers the photo prompt with a photo once it shows. */
    private InputSalesActivity saveInvoice(InputSalesFakturActivity faktur) throws Exception {
        faktur.findViewById(R.id.btn_save).performClick();
        // The photo prompt shows only after the save's checks pass, so the test waits for it
        // before pressing its button.
        waitFor("photo prompt", SalesTest::photoPrompt);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        takePhoto(faktur);
        waitFor("upload", faktur::isFinishing);
        return next(faktur, InputSalesActivity.class);
    }

    private static boolean photoPrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is recognised by its title, so a different dialog that is open does not
        // count.
        return dialog != null && dialog.isShowing() && "Foto Struk Penjualan".equals(shadowOf(dialog).getTitle().toString());
    }

    /** Types a product ("kode-nama") and picks expiry 09/2027: the screen looks up its stock. */
    private void line(InputSalesActivity sales, String product) {
        type(sales, R.id.autotext_product, product);
        select(sales, R.id.ed_bulan, "09");
        // Month and year are chosen by their shown text, and picking them triggers the stock
        // lookup.
        select(sales, R.id.ed_tahun, "2027");
    }

    /** An invoice F100 of today at OT001, saved with its photo: the sales entry screen. */
    private InputSalesActivity salesEntry(HomeActivity home) throws Exception {
        InputSalesFakturActivity faktur = invoice(home);
        type(faktur, R.id.edittext_nofaktur, "F100");
        type(faktur, R.id.tanggal_sales, daysAgo(0));
        return saveInvoice(faktur);
    }

    private static String stockOutlet(String outlet, String product, String exdate) {
        Cursor c = new datalocal(RuntimeEnvironment.getApplication(), "marketing").getReadableDatabase().rawQuery(
                "Select qty_akhir From StockOutlet Where kode_outlet = ? AND kode_produk = ? AND ex_date = ?", new String[]{outlet, product, exdate});
        // moveToFirst is false when no row matches, and then null is returned.
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void invoiceWithReceiptPhotoOpensSalesEntry() throws Exception {
        InputSalesFakturActivity faktur = invoice(login("sari", "sari123"));
        // The SPG spinner starts on the logged-in user's name.
        assertEquals("Sari Wulandari", ((Spinner) faktur.findViewById(R.id.autotext_spg)).getSelectedItem());

        // Focusing the date field opens a date picker; its chosen date is written back into the
        // field as yyyyMMdd.
        faktur.findViewById(R.id.tanggal_sales).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(daysAgo(2), text(faktur, R.id.tanggal_sales));
        type(faktur, R.id.edittext_nofaktur, "F100");

        // two days back is within sari's limit of 2
        InputSalesActivity sales = saveInvoice(faktur);

        // The upload stores the invoice number, sari's SPG code, the picked date and a photo that
        // is not empty.
        JSONObject foto = backend.collection("stockopname_foto").get(0);
        assertEquals("F100", foto.getString("nofaktur_input"));
        assertEquals("SPG0001", foto.getString("sales_kodeSPG"));
        assertEquals(daysAgo(2), foto.getString("tanggal"));
        assertFalse(foto.getString("foto").isEmpty());
        // The sales screen's title carries the outlet's name.
        assertEquals("SALES Apotek Sehat Jaya", sales.getTitle().toString());
    }

    @Test
    public void cancelledPhotoPostsNothingAndPhotoAfterRecreationUploads() throws Exception {
        InputSalesFakturActivity shown = invoice(login("sari", "sari123"));
        // A second instance is built from the same intent through a controller, so that it can be
        // recreated later.
        ActivityController<InputSalesFakturActivity> controller = Robolectric.buildActivity(InputSalesFakturActivity.class, shown.getIntent()).setup();
        InputSalesFakturActivity faktur = controller.get();
        type(faktur, R.id.edittext_nofaktur, "F100");
        type(faktur, R.id.tanggal_sales, daysAgo(0));

        faktur.findViewById(R.id.btn_save).performClick();
        waitFor("photo prompt", SalesTest::photoPrompt);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult capture = shadowOf(faktur).getNextStartedActivityForResult();
        shadowOf(faktur).getNextStartedActivity();
        // The camera returns cancelled: the toast explains why, and the form stays open for
        // another try.
        shadowOf(faktur).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Input Sales dibatalkan karena Anda tidak mengconfirm foto di HP !", ShadowToast.getTextOfLatestToast());
        assertFalse(faktur.isFinishing());

        // the screen is recreated while the camera app is in front
        faktur.findViewById(R.id.btn_save).performClick();
        waitFor("photo prompt", SalesTest::photoPrompt);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The recreated instance receives the photo, and the upload still happens.
        faktur = controller.recreate().get();
        takePhoto(faktur);
        waitFor("upload", faktur::isFinishing);
        // Exactly one photo record exists in total, so the cancelled attempt posted nothing.
        assertEquals(1, backend.collection("stockopname_foto").size());
    }

    @Test
    public void invoiceRefusesEmptyNumberTooOldAndFutureDate() {
        InputSalesFakturActivity faktur = invoice(login("sari", "sari123"));
        type(faktur, R.id.tanggal_sales, daysAgo(0));
        // The number is empty, so the save is refused at once, before any date check.
        faktur.findViewById(R.id.btn_save).performClick();
        assertEquals("Mohon Isi nomor Faktur/Bon/Struk atau bukti penjualan produk nutrimax", ShadowToast.getTextOfLatestToast());

        type(faktur, R.id.edittext_nofaktur, "F100");
        // Five days back exceeds sari's limit of 2 days.
        type(faktur, R.id.tanggal_sales, daysAgo(5));
        faktur.findViewById(R.id.btn_save).performClick();
        waitFor("refusal", () -> "Maksimum back date adalah 2 hari".equals(ShadowToast.getTextOfLatestToast()));

        // Tomorrow is refused as a future date.
        type(faktur, R.id.tanggal_sales, daysAgo(-1));
        faktur.findViewById(R.id.btn_save).performClick();
        waitFor("refusal", () -> "Tanggal Sales tidak boleh melebihi hari ini !".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(photoPrompt());
        // No refused save reached the photo prompt or the upload.
        assertTrue(backend.collection("stockopname_foto").isEmpty());
    }

    @Test
    public void salesLineIsPostedAndMovesTheOutletStock() throws Exception {
        InputSalesActivity sales = salesEntry(login("sari", "sari123"));
        line(sales, "P002-Susu Nutri Plus 400g");
        // The stock shown for P002, expiry 09/2027, at OT001 is 12.
        assertEquals("12", text(sales, R.id.text_stock_outletproduct));
        type(sales, R.id.edittext_qtyactual, "2");
        sales.findViewById(R.id.btn_save).performClick();

        waitFor("saved", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sales dengan"));
        // A successful line is confirmed in a dialog naming the invoice number and the product.
        assertEquals("Sales dengan NOMOR FAKTUR : F100 dan Produk Susu Nutri Plus 400g Berhasil Disimpan ke Server",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(sales, R.id.edittext_qtyactual));
        assertEquals("0", text(sales, R.id.autotext_product));
        // After the save the form resets qty, product text and the month spinner.
        assertEquals(0, ((Spinner) sales.findViewById(R.id.ed_bulan)).getSelectedItemPosition());

        JSONObject row = backend.collection("stockopname").get(0);
        assertEquals("OT001", row.getString("kode_outlet"));
        assertEquals("P002", row.getString("kode_produk"));
        assertEquals("09/2027", row.getString("ex_date"));
        // 2 units posted with a revenue of 170000, that is 85000 each.
        assertEquals("170000", row.getString("totalpendapatan"));
        assertEquals("F100-0", row.getString("nofaktur"));
        assertEquals("SPG0001", row.getString("kodespg"));
        assertEquals("SPV01", row.getString("kodespv"));
        assertEquals(daysAgo(0), row.getString("periode"));

        // the next line's lookup brings the outlet's stock as moved by the sale
        line(sales, "P002-Susu Nutri Plus 400g");
        // Local stock falls from 12 to 10 after the sale of 2.
        waitFor("stock after the sale", () -> "10".equals(stockOutlet("OT001", "P002", "09/2027")));
    }

    @Test
    public void emptyQtyOrUnpricedProductIsRefusedAndNothingIsSent() throws Exception {
        InputSalesActivity sales = salesEntry(login("sari", "sari123"));
        line(sales, "P002-Susu Nutri Plus 400g");
        sales.findViewById(R.id.btn_save).performClick();
        // The missing-qty message quotes the stock shown, 12, as the maximum.
        assertEquals("Mohon input Qty Sales, Maksimum sejumlah 12", ShadowToast.getTextOfLatestToast());

        // a product with no price, looked up after one with a price
        type(sales, R.id.autotext_product, "P999-Produk Lain");
        select(sales, R.id.ed_bulan, "10");
        type(sales, R.id.edittext_qtyactual, "1");
        // Earlier toasts are cleared so the assert reads only what this save showed.
        ShadowToast.reset();
        sales.findViewById(R.id.btn_save).performClick();
        assertEquals("Harga Produk tidak valid !  ", ShadowToast.getTextOfLatestToast());
        // Neither refused save posted a row.
        assertTrue(backend.collection("stockopname").isEmpty());
    }

    @Test
    public void newInvoiceAndFinish() throws Exception {
        InputSalesActivity sales = salesEntry(login("sari", "sari123"));
        sales.findViewById(R.id.btn_NewFaktur).performClick();
        InputSalesFakturActivity faktur = next(sales, InputSalesFakturActivity.class);
        // A new invoice opens an empty invoice form.
        assertEquals("", text(faktur, R.id.edittext_nofaktur));

        sales.findViewById(R.id.btn_selesaiInputSales).performClick();
        // Finishing sets the outlet view mode to DATE in the session and opens the outlet detail
        // screen.
        assertEquals("DATE", new Session(sales).get("Outlet_ViewMode"));
        next(sales, OutletDetailActivity.class);
    }
}
