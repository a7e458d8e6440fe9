/*
 * Drives the personal purchase flow end to end under Robolectric: choosing a warehouse area,
 * picking products and their discounts, saving purchase lines, turning the basket into an invoice
 * and uploading a payment proof photo. Each test logs in through the base class, walks the
 * screens, then checks both what the screens show (toasts, spinners, lists) and the documents that
 * `backend` holds afterwards. The helpers build on each other: `drawer` opens a menu item and
 * returns the next started activity, `openForm` uses it once products are downloaded, and `pick`
 * acts as a tap on a dropdown suggestion. Several tests stop `backend` partway through to check
 * that a failed save still dismisses its progress dialog.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalPurchaseTest extends AppHarness {

    /**
     * Joins the two steps that most tests here repeat: opening the drawer item, then taking the
     * activity the home screen started as the expected class.
     */
    private static <T extends Activity> T drawer(HomeActivity home, int item, Class<T> target) {
        drawer(home, item);
        return next(home, target);
    }

    /** Budi, who has a branch, opens the purchase form from the drawer. */
    private InputPembelianPribadiAcitvity openForm() {
        HomeActivity home = login("budi", "budi123");
        // Products are downloaded before the form opens, so the form's product dropdown has rows
        // to offer.
        downloadProducts();
        return drawer(home, R.id.nav_create_pembelian_pribadi, InputPembelianPribadiAcitvity.class);
    }

    /** Picks a product from the name dropdown. */
    private static void pick(InputPembelianPribadiAcitvity form, String name) {
        AutoCompleteTextView product = form.findViewById(R.id.autotext_product);
        product.setText(name);
        // Setting the text alone never fires an AutoCompleteTextView's item listener, so the
        // listener is called by hand, with null views and position 0, to stand for a tap on the
        // suggestion.
        product.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    @Test
    public void chosenAreaIsSavedInTheProfileAndComesBackAtTheNextLogin() throws Exception {
        HomeActivity home = login("sari", "sari123");
        // Sari has no area saved yet, so the purchase menu item first leads her to the area picker
        // rather than the form.
        GudangAreaActivity area = drawer(home, R.id.nav_create_pembelian_pribadi, GudangAreaActivity.class);
        AutoCompleteTextView gudang = area.findViewById(R.id.autotext_gudang);
        // the first visit's download fills the dropdown
        waitFor("areas", () -> gudang.getAdapter() != null && gudang.getAdapter().getCount() == 2);
        // "JAWA" is only the start of an area name: the save refuses it with a toast and starts no
        // screen, so the typed area has to match a whole name.
        type(area, R.id.autotext_gudang, "JAWA");
        area.findViewById(R.id.btn_save).performClick();
        assertEquals("Mohon pilih area gudang", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(area).getNextStartedActivity());

        // The full name maps to branch GD-BDG, city BDG and name Gudang Bandung; the asserts below
        // check these in the local session and in the user's profile in `backend`.
        type(area, R.id.autotext_gudang, "JAWA BARAT");
        area.findViewById(R.id.btn_save).performClick();
        waitFor("save", area::isFinishing);
        // A successful save finishes the area screen and starts the purchase form from it, so the
        // form is read from the area activity and not from home.
        next(area, InputPembelianPribadiAcitvity.class);
        assertEquals("GD-BDG", new Session(area).get("kodecabang_karyawan"));
        JSONObject profile = backend.find("users", "nik", "sari").getJSONObject("profile");
        assertEquals("GD-BDG", profile.getString("kodecabang"));
        assertEquals("Gudang Bandung", profile.getString("namacabang"));
        assertEquals("BDG", profile.getString("kodekota"));

        // A fresh login must bring the area back from the profile: the session gets the branch
        // name again, and the same menu item now opens the form directly.
        HomeActivity again = login("sari", "sari123");
        assertEquals("Gudang Bandung", new Session(again).get("namacabang_karyawan"));
        drawer(again, R.id.nav_create_pembelian_pribadi, InputPembelianPribadiAcitvity.class);
    }

    @Test
    public void areaSaveThatFailsClosesItsDialog() throws Exception {
        GudangAreaActivity area = drawer(login("sari", "sari123"), R.id.nav_create_pembelian_pribadi, GudangAreaActivity.class);
        // Waits until both areas are stored locally, so the typed name has a downloaded area to
        // match.
        waitFor("areas", () -> rows("Select * From gudang_area") == 2);
        type(area, R.id.autotext_gudang, "JAWA BARAT");
        // With `backend` stopped, the save fails; the test then checks the error toast and that
        // the progress dialog was not left showing.
        backend.stop();
        area.findViewById(R.id.btn_save).performClick();
        waitFor("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Save data GAGAL"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseWithItsActiveDiscountIsPostedAndSelesaiOpensTheBasket() throws Exception {
        InputPembelianPribadiAcitvity form = openForm();
        pick(form, "Vitamin C 500mg");
        Spinner jenis = form.findViewById(R.id.jenispembelian);
        // The discount kinds for the picked product load asynchronously; the special-price
        // discount comes first, so it is the one selected.
        waitFor("discounts", () -> jenis.getCount() == 2);
        assertEquals("DISKON KHUSUS HARGA", jenis.getItemAtPosition(0));
        assertEquals("DISKON KARYAWAN", jenis.getItemAtPosition(1));
        assertEquals(2, rows("Select * From diskon_pribadi Where kodeproduk = 'P001'"));
        // The expiry shown belongs to the selected discount, the first in the spinner.
        waitFor("expiry", () -> "31-12-2099".equals(text(form, R.id.text_expiredDiskon)));

        type(form, R.id.edittext_qtyactual, "2");
        form.findViewById(R.id.btn_save).performClick();
        waitFor("save", () -> "Save data berhasil".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> bought = backend.findAll("pembelian_pribadi", "kodeproduk", "P001");
        assertEquals(1, bought.size());
        JSONObject doc = bought.get(0);
        // 2 × 25000 is 50000, and the posted SUBTOTAL of 40000 is lower, which matches the
        // special-price discount DP01 being applied; SPG0002 and SBY are budi's user code and
        // city.
        assertEquals("Vitamin C 500mg|25000|DISKON KHUSUS HARGA|DP01|2|SBY|SPG0002|40000", doc.getString("namaproduk") + "|" + doc.getString("hargaproduk")
                + "|" + doc.getString("jenisdiskon") + "|" + doc.getString("iddiskon") + "|" + doc.getString("qty") + "|" + doc.getString("kodekota")
                + "|" + doc.getString("userid") + "|" + doc.getString("SUBTOTAL"));

        // a product text that names no product posts nothing, not the product saved before
        type(form, R.id.autotext_product, "Vitamin");
        type(form, R.id.edittext_qtyactual, "3");
        form.findViewById(R.id.btn_save).performClick();
        // Only the toast is checked here, and the later P002 count of exactly one shows that no
        // stray line was posted.
        assertEquals("Mohon pilih produk", ShadowToast.getTextOfLatestToast());

        // a product with no active discount afterwards is offered and bought at the regular one only
        pick(form, "Susu Nutri Plus 400g");
        // The discount lookup for this product fails with a toast, and the spinner falls back to
        // the single regular kind.
        waitFor("no discount", () -> "Error get jenis pembelian".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, jenis.getCount());
        assertEquals("DISKON REGULER", jenis.getItemAtPosition(0));
        type(form, R.id.edittext_qtyactual, "1");
        form.findViewById(R.id.btn_save).performClick();
        waitFor("second save", () -> backend.findAll("pembelian_pribadi", "kodeproduk", "P002").size() == 1);
        doc = backend.findAll("pembelian_pribadi", "kodeproduk", "P002").get(0);
        // A regular purchase is posted with discount id 0.
        assertEquals("DISKON REGULER|0", doc.getString("jenisdiskon") + "|" + doc.getString("iddiskon"));

        form.findViewById(R.id.btn_selesai).performClick();
        // Selesai ends entry and opens the basket screen.
        next(form, ViewPembelianPribadiActivity.class);
    }

    @Test
    public void discountOutsideItsWindowIsNotOfferedAndAnEmptyQtySendsNothing() {
        InputPembelianPribadiAcitvity form = openForm();
        pick(form, "Susu Nutri Plus 400g");
        waitFor("no discount", () -> "Error get jenis pembelian".equals(ShadowToast.getTextOfLatestToast()));
        Spinner jenis = form.findViewById(R.id.jenispembelian);
        assertEquals(1, jenis.getCount());
        assertEquals("DISKON REGULER", jenis.getItemAtPosition(0));
        // With no discount, the expiry field is left empty.
        assertEquals("", text(form, R.id.text_expiredDiskon));

        form.findViewById(R.id.btn_save).performClick();
        // Qty was never typed, so the save is refused on the form and nothing reaches `backend`
        // for P002.
        assertEquals("Mohon input Qty yang ingin dibeli", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.findAll("pembelian_pribadi", "kodeproduk", "P002").isEmpty());
    }

    @Test
    public void basketShowsTotalsAndItsSaveMakesAnInvoice() throws Exception {
        // the second purchase's id begins with the first's
        backend.find("pembelian_pribadi", "_id", "PB0002").put("_id", "PB00011");
        InputPembelianPribadiAcitvity form = openForm();
        form.findViewById(R.id.btn_selesai).performClick();
        ViewPembelianPribadiActivity basket = next(form, ViewPembelianPribadiActivity.class);
        View root = basket.getWindow().getDecorView();
        waitFor("totals", () -> "2".equals(text(root, R.id.text_total_barang)));
        // Two items totalling 240000 are shown, formatted with thousands separators and two
        // decimals.
        assertEquals("IDR 240,000.00", text(root, R.id.text_total_bayar));
        ((Spinner) basket.findViewById(R.id.list_transfer)).setSelection(1);
        waitFor("account", () -> "000.000.0002".equals(text(root, R.id.text_norek)));

        basket.findViewById(R.id.detail_btn).performClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, items.getListView().getCount());
        // both are in the basket already; the first is taken out
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(items.getListView().isItemChecked(0) && items.getListView().isItemChecked(1));
        // Unchecking row 0 takes PB0001 out; OK keeps that choice, so only PB00011 is invoiced,
        // half of the 240000 total.
        items.getListView().performItemClick(null, 0, 0);
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        basket.findViewById(R.id.btn_save).performClick();
        waitFor("invoice", () -> shadowOf(basket).peekNextStartedActivity() != null);

        // Index 1 is used because budi's user code SPG0002 already had one invoice in `backend`;
        // the new one comes after it.
        JSONObject faktur = backend.findAll("faktur_pembelian_pribadi", "userid", "SPG0002").get(1);
        assertEquals("120000|JOHN DOE & MARY ROE|000.000.0002|GD-SBY", faktur.getString("total") + "|" + faktur.getString("atasnama")
                + "|" + faktur.getString("norek") + "|" + faktur.getString("kodegudang"));
        assertEquals("INPUT|FAKTUR", backend.find("pembelian_pribadi", "_id", "PB0001").getString("status")
                + "|" + backend.find("pembelian_pribadi", "_id", "PB00011").getString("status"));
        ViewPembelianPribadiDetailActivity invoices = next(basket, ViewPembelianPribadiDetailActivity.class);
        ListView list = invoices.findViewById(R.id.listView_laporan_keranjang_pembelian);
        // The invoice list opened after the save shows the earlier invoice and the new one.
        waitFor("invoices", () -> list.getCount() == 2);

        // saved again, the invoiced item makes no second invoice
        basket.findViewById(R.id.btn_save).performClick();
        waitFor("refusal", () -> "Save data GAGAL".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(basket).getNextStartedActivity());

        // the basket opened again holds only the item taken out
        InputPembelianPribadiAcitvity again = openForm();
        again.findViewById(R.id.btn_selesai).performClick();
        ViewPembelianPribadiActivity rest = next(again, ViewPembelianPribadiActivity.class);
        // PB0001, taken out earlier, is the only item left: 1 item, 120000.
        waitFor("rest of the basket", () -> "1".equals(text(rest, R.id.text_total_barang)));
        assertEquals("IDR 120,000.00", text(rest, R.id.text_total_bayar));

        // a save that gets no answer closes its dialog
        backend.stop();
        rest.findViewById(R.id.btn_save).performClick();
        // With `backend` stopped, the error toast carries a reason after the colon, and the
        // progress dialog must be closed.
        waitFor("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Save data GAGAL :"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentProofPhotoIsUploadedToTheTappedInvoice() throws Exception {
        HomeActivity home = login("budi", "budi123");
        drawer(home, R.id.nav_upload_bukti_bayar);
        // The screen is built from the intent that home started, through a controller, so it can
        // be recreated later in the test.
        ActivityController<ViewPembelianPribadiDetailActivity> screen = Robolectric.buildActivity(ViewPembelianPribadiDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ViewPembelianPribadiDetailActivity invoices = screen.get();
        ListView list = invoices.findViewById(R.id.listView_laporan_keranjang_pembelian);
        waitFor("invoices", () -> list.getCount() == 1);
        search(invoices, "SPB/2099");
        // A search with no match leaves the list without an adapter rather than an empty one.
        assertNull(list.getAdapter());
        // The search text matches the date part of the SPB number.
        search(invoices, "20240105");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2024-01-05|SPB/20240105/1|85000|BCA SUNTER MALL/JAKARTA|000.000.0001 - JOHN DOE & JANE DOE",
                text(row, R.id.textView_tanggal) + "|" + text(row, R.id.textView_nospb) + "|" + text(row, R.id.textView_total)
                        + "|" + text(row, R.id.textView_namabank) + "|" + text(row, R.id.textView_norek));

        list.performItemClick(null, 0, 0);
        // Tapping the invoice asks for confirmation; the positive button starts the camera for the
        // photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the screen is made anew while the camera app runs
        screen.recreate();
        // The photo reaches the recreated instance, so the chosen invoice has to survive
        // recreation for the upload to go to it.
        takePhoto(screen.get());
        waitFor("upload", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // After a successful upload the screen starts the home activity.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        JSONObject faktur = backend.find("faktur_pembelian_pribadi", "_id", "FK0001");
        assertEquals("UPLOAD", faktur.getString("status"));
        byte[] jpeg = Base64.decode(faktur.getString("fotobuktibayar"), Base64.DEFAULT);
        // The stored photo, decoded from Base64, starts with FF D8, the JPEG start-of-image
        // marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }
}
