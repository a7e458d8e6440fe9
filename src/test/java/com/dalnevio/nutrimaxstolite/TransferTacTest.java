/*
 * Tests stock transfers from both sides. The sending screen makes a transfer number, refuses a
 * save that lacks a valid destination, date, qty within stock or photo, posts to the backend "tac"
 * collection and lowers the local stock. The receiving screen lists the transfers waiting for its
 * outlet. Its confirm screen saves the received qty, asks for a photo when the qty is short, and
 * raises local stock. The helpers chain in order: openTacOut, then pickTujuan and fill, then send;
 * openTacIn, then receive. stock() reads the local StockOutlet row that the stock checks compare
 * against.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock transfers (TAC): sari sends from OT001 to OT002, budi receives at OT002. */
public class TransferTacTest extends AppHarness {

    @Test
    public void sendTransfer() throws Exception {
        InputPengeluaranTACActivity out = openTacOut();
        String nomor = text(out, R.id.edittext_nofaktur);
        // The number has the form TAC- plus six digits, a dash and three digits; tapping the field
        // copies it to the clipboard.
        assertTrue(nomor, nomor.matches("TAC-\\d{6}-\\d{3}"));
        out.findViewById(R.id.edittext_nofaktur).performClick();
        ClipboardManager clipboard = (ClipboardManager) out.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(nomor, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sending 5 from a stock of 40 does several things. The dialog shows the number, the form
        // resets (qty blank, product "0"), one backend record holds outlets, product, expiry, qty
        // and a photo, and local stock drops to 40 - 5 = 35.
        send(out, "5");
        assertEquals("NOMOR DATA : " + nomor, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(out, R.id.edittext_qtyactual));
        assertEquals("0", text(out, R.id.autotext_product));
        assertEquals(1, backend.collection("tac").size());
        JSONObject tac = backend.collection("tac").get(0);
        assertEquals(nomor, tac.getString("nomorbukti"));
        assertEquals("OT001 OT002 P001 06/2027 5", tac.getString("kode_outlet_dari") + " " + tac.getString("kode_outlet_tujuan")
                + " " + tac.getString("kodeproduk") + " " + tac.getString("expired") + " " + tac.getString("qty"));
        assertFalse(tac.getString("fotoTACOut").isEmpty());
        waitFor("stock after sending", () -> "35".equals(stock("OT001")));

        out.findViewById(R.id.btn_selesaiInputSales).performClick();
        // Finishing the input returns to the home screen.
        next(out, HomeActivity.class);
    }

    @Test
    public void incomingTransfers() throws Exception {
        send(openTacOut(), "5");
        InputPenerimaanTACActivity in = openTacIn();
        ListView list = in.findViewById(R.id.listView_productTAC);
        assertEquals(1, list.getCount());
        // The adapter renders row 0 directly so that its text views can be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(backend.collection("tac").get(0).getString("nomorbukti"), text(row, R.id.nomor_bukti));
        assertEquals("Apotek Sehat Jaya", text(row, R.id._idAbsen));
        assertEquals("P001-Vitamin C 500mg", text(row, R.id.txt_namaproduk));
        assertEquals("ExDate : 06/2027, Qty :5", text(row, R.id.textKeterangan));

        // "Susu" matches nothing; "Vitamin" brings the row back before it is tapped. The confirm
        // screen then shows the sent qty of 5.
        search(in, "Susu");
        assertEquals(0, ((ListView) in.findViewById(R.id.listView_productTAC)).getCount());
        search(in, "Vitamin");
        ((ListView) in.findViewById(R.id.listView_productTAC)).performItemClick(null, 0, 0);
        InputPenerimaanTACConfirmActivity confirm = next(in, InputPenerimaanTACConfirmActivity.class);
        assertEquals("P001-Vitamin C 500mg", text(confirm, R.id.text_namaproduk));
        assertEquals("06/2027", text(confirm, R.id.text_expired));
        assertEquals("5", text(confirm, R.id.text_stock_tacout));
    }

    @Test
    public void confirmTransfer() throws Exception {
        InputPenerimaanTACConfirmActivity confirm = receive("5");
        // A full receipt of 5 needs no photo. The screen finishes with qty_terima 5 and an empty
        // foto_terima.
        waitFor("receipt", confirm::isFinishing);
        JSONObject tac = backend.collection("tac").get(0);
        assertEquals("5", tac.getString("qty_terima"));
        assertEquals("", tac.getString("foto_terima"));
        // a second transfer still waits: the list opened again holds only that one
        backend.insert("tac", new JSONObject(tac, new String[]{"nama_outlet_dari", "kodeproduk", "namaproduk", "expired", "qty", "kode_outlet_tujuan"})
                .put("nomorbukti", "TAC-2"));
        InputPenerimaanTACActivity in = next(confirm, InputPenerimaanTACActivity.class);
        // The receipt adds 5 to OT002's stock: 30 + 5 = 35.
        waitFor("stock after receipt", () -> "35".equals(stock("OT002")));
        ListView list = in.findViewById(R.id.listView_productTAC);
        // The list reloads asynchronously; a non-null adapter marks that it is done.
        waitFor("waiting transfers", () -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        assertEquals("TAC-2", cell(list, 0, R.id.nomor_bukti));
        // once the last one is received, none waits and the list is empty
        list.performItemClick(null, 0, 0);
        confirm = next(in, InputPenerimaanTACConfirmActivity.class);
        type(confirm, R.id.edittext_qtyactual, "5");
        confirm.findViewById(R.id.btn_save).performClick();
        waitFor("second receipt", confirm::isFinishing);
        ListView empty = next(confirm, InputPenerimaanTACActivity.class).findViewById(R.id.listView_productTAC);
        waitFor("no waiting transfer", () -> empty.getAdapter() != null);
        assertEquals(0, empty.getCount());
    }

    @Test
    public void shortReceiptAsksForAPhoto() throws Exception {
        // 3 of 5 is a short receipt, so the save asks for a photo, and yes() accepts.
        InputPenerimaanTACConfirmActivity confirm = receive("3");
        yes();
        // the camera app closed with no photo: nothing is posted
        cancelPhoto(confirm);
        assertEquals("Ambil foto dibatalkan karena Anda tidak mengconfirm foto di HP !", ShadowToast.getTextOfLatestToast());
        // A second save and yes after the cancelled photo still post nothing; qty_terima stays
        // absent until a photo is taken.
        confirm.findViewById(R.id.btn_save).performClick();
        yes();
        assertFalse(backend.collection("tac").get(0).has("qty_terima"));
        takePhoto(confirm);
        waitFor("receipt", confirm::isFinishing);
        JSONObject tac = backend.collection("tac").get(0);
        assertEquals("3", tac.getString("qty_terima"));
        assertFalse(tac.getString("foto_terima").isEmpty());
        // The short receipt adds 3: 30 + 3 = 33.
        waitFor("stock after receipt", () -> "33".equals(stock("OT002")));
    }

    /** Qty over stock, no date, no destination and no photo are each refused with their message. */
    @Test
    public void saveRefusesWhatIsMissing() {
        InputPengeluaranTACActivity out = openTacOut();
        // 41 is over the stock of 40, the first refusal.
        fill(out, "41");
        save(out, "Jumlah sales tidak boleh lebih besar dari STOCK sebesar 40");
        type(out, R.id.edittext_qtyactual, "40");
        // The date is kept so it can be restored after the blank-date refusal.
        String tanggal = text(out, R.id.tanggal_sales);
        type(out, R.id.tanggal_sales, "");
        save(out, "Mohon input Tanggal");
        type(out, R.id.tanggal_sales, tanggal);
        save(out, "Harap isi outlet tujuan");
        // A destination is first picked correctly, then overwritten with Apotek Sehat Jaya, the
        // sending outlet OT001 itself, which is refused again.
        pickTujuan(out);
        type(out, R.id.autotext_outlettujuan, "Apotek Sehat Jaya");
        save(out, "Harap isi outlet tujuan");
        pickTujuan(out);
        save(out, "Silahkan upload foto produk yang akan di transfer beserta kurir");
        out.findViewById(R.id.btn_uploadPic).performClick();
        yes();
        cancelPhoto(out);
        // A cancelled photo leaves the label without "(Sudah)", so the save still asks for the
        // photo.
        assertEquals("Foto Produk", text(out, R.id.btn_uploadPic));
        save(out, "Silahkan upload foto produk yang akan di transfer beserta kurir");
        // Pending main-looper work is run first, so any queued post would land before the
        // collection is checked to be empty.
        idle();
        assertTrue(backend.collection("tac").isEmpty());
    }

    /** The screens are recreated while the camera app runs, as the system may do: the photo still counts. */
    @Test
    public void photoTakenWhileTheScreenIsRecreated() throws Exception {
        // The screen is rebuilt in a controller from the opened screen's intent so recreate() can
        // be called. The photo result then arrives at the recreated instance.
        ActivityController<InputPengeluaranTACActivity> out = Robolectric.buildActivity(InputPengeluaranTACActivity.class, openTacOut().getIntent()).setup();
        pickTujuan(out.get());
        fill(out.get(), "5");
        out.get().findViewById(R.id.btn_uploadPic).performClick();
        yes();
        takePhoto(out.recreate().get());
        // The recreated screen still counts the photo; the destination is picked again on it
        // before saving.
        assertEquals("Foto Produk (Sudah)", text(out.get(), R.id.btn_uploadPic));
        pickTujuan(out.get());
        out.get().findViewById(R.id.btn_save).performClick();
        waitFor("transfer", () -> backend.collection("tac").size() == 1);

        InputPenerimaanTACActivity in = openTacIn();
        ((ListView) in.findViewById(R.id.listView_productTAC)).performItemClick(null, 0, 0);
        // The confirm screen is built from the intent the list started, again so it can be
        // recreated during the photo.
        ActivityController<InputPenerimaanTACConfirmActivity> confirm = Robolectric.buildActivity(InputPenerimaanTACConfirmActivity.class,
                shadowOf(in).getNextStartedActivity()).setup();
        type(confirm.get(), R.id.edittext_qtyactual, "3");
        confirm.get().findViewById(R.id.btn_save).performClick();
        yes();
        takePhoto(confirm.recreate().get());
        waitFor("receipt", confirm.get()::isFinishing);
        JSONObject tac = backend.collection("tac").get(0);
        assertEquals("3", tac.getString("qty_terima"));
        assertFalse(tac.getString("foto_terima").isEmpty());
    }

    /** The server can't be reached while the photo receipt is posted: the wait ends with a message. */
    @Test
    public void failedPhotoReceiptIsShown() throws Exception {
        InputPenerimaanTACConfirmActivity confirm = receive("3");
        yes();
        // The backend stops after the photo prompt, so posting the photo receipt fails. The
        // progress dialog closes, the toast starts with "Save data GAGAL : ", and the screen stays
        // open.
        backend.stop();
        takePhoto(confirm);
        waitFor("failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save data GAGAL : "));
        assertFalse(confirm.isFinishing());
    }

    private InputPengeluaranTACActivity openTacOut() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        home.findViewById(R.id.btn_outTAC).performClick();
        InputPengeluaranTACActivity out = pickOutlet(home, "OT001", InputPengeluaranTACActivity.class);
        // Waits until the local stock row for P001 06/2027 exists, so fill can read its stock of
        // 40.
        waitFor("outlet stock", () -> stock("OT001") != null);
        return out;
    }

    /** Product, expiry (its stock shows), today's date from the picker and the qty. */
    private void fill(InputPengeluaranTACActivity out, String qty) {
        type(out, R.id.autotext_product, "Vitamin C 500mg");
        ((Spinner) out.findViewById(R.id.ed_bulan)).setSelection(6);
        ((Spinner) out.findViewById(R.id.ed_tahun)).setSelection(9);
        // Running the looper lets the spinner listeners load and show the stock.
        idle();
        assertEquals("40", text(out, R.id.text_stock_outletproduct));
        // Focusing the date field opens a picker; its positive button keeps the date shown,
        // today's.
        out.findViewById(R.id.tanggal_sales).requestFocus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(out, R.id.edittext_qtyactual, qty);
    }

    private void pickTujuan(InputPengeluaranTACActivity out) {
        AutoCompleteTextView tujuan = out.findViewById(R.id.autotext_outlettujuan);
        tujuan.setText("Apotek Sumber Waras");
        // The item-click listener is called directly at position 0. Typing the name alone sets no
        // destination, as the refusals in saveRefusesWhatIsMissing show.
        tujuan.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private void send(InputPengeluaranTACActivity out, String qty) throws Exception {
        // The destination is picked first, then the fields and the photo; the "NOMOR DATA" dialog
        // marks that the post is done.
        pickTujuan(out);
        fill(out, qty);
        out.findViewById(R.id.btn_uploadPic).performClick();
        yes();
        takePhoto(out);
        assertEquals("Foto Produk (Sudah)", text(out, R.id.btn_uploadPic));
        out.findViewById(R.id.btn_save).performClick();
        waitFor("NOMOR DATA", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("NOMOR DATA"));
    }

    private static void save(Activity out, String refusal) {
        out.findViewById(R.id.btn_save).performClick();
        // The toast is read right after the click, so only a refusal given at once passes.
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }

    private InputPenerimaanTACActivity openTacIn() {
        // budi logs in at OT002, the destination outlet.
        HomeActivity home = login("budi", "budi123");
        downloadProducts();
        home.findViewById(R.id.btn_terimaTAC).performClick();
        InputPenerimaanTACActivity in = pickOutlet(home, "OT002", InputPenerimaanTACActivity.class);
        ListView list = in.findViewById(R.id.listView_productTAC);
        // A non-null adapter marks that the waiting transfers are downloaded.
        waitFor("incoming transfers", () -> list.getAdapter() != null);
        return in;
    }

    /** sari sends 5, budi opens the transfer and saves the qty received. */
    private InputPenerimaanTACConfirmActivity receive(String qty) throws Exception {
        send(openTacOut(), "5");
        InputPenerimaanTACActivity in = openTacIn();
        ((ListView) in.findViewById(R.id.listView_productTAC)).performItemClick(null, 0, 0);
        InputPenerimaanTACConfirmActivity confirm = next(in, InputPenerimaanTACConfirmActivity.class);
        type(confirm, R.id.edittext_qtyactual, qty);
        confirm.findViewById(R.id.btn_save).performClick();
        return confirm;
    }

    /** Taps YES on the "Ambil Foto" prompt. */
    private static void yes() {
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local StockOutlet qty_akhir of Vitamin C 500mg 06/2027 at the outlet, or null. */
    private static String stock(String outlet) {
        // The query is built from the outlet argument and reads the P001 06/2027 row only.
        Cursor c = new datalocal(HomeActivity.appContext, "marketing").select_ori("Select qty_akhir From StockOutlet where kode_outlet = '"
                + outlet + "' AND kode_produk = 'P001' AND ex_date = '06/2027'");
        // It returns null both when the cursor is null and when no row matches.
        return c != null && c.moveToFirst() ? c.getString(0) : null;
    }
}
