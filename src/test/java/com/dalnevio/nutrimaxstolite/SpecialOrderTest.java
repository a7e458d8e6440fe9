/*
 * Drives the special-order screen end to end against the harness backend. It logs in as sari,
 * downloads products, picks outlet OT001, fills product, delivery date, qty and note, saves, and
 * checks the posted record and the reset form. On that reset form it checks two refusals, then
 * opens the detail list and filters it by search. Each wait must finish before the next step reads
 * the UI or the backend.
 */
package com.dalnevio.nutrimaxstolite;

import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class SpecialOrderTest extends AppHarness {

    @Test
    public void specialOrderIsPostedAndListedBack() {
        HomeActivity home = login("sari", "sari123");
        // Products are downloaded before the form opens so that the typed name can be resolved to
        // its code, P002 in the stored record.
        downloadProducts();
        drawer(home, R.id.nav_special_order);
        SpecialOrderActivity order = pickOutlet(home, "OT001", SpecialOrderActivity.class);

        type(order, R.id.autotext_product, "Susu Nutri Plus 400g");
        select(order, R.id.ed_tahun, "2027");
        select(order, R.id.ed_bulan, "01");
        select(order, R.id.ed_tanggal, "15");
        type(order, R.id.edittext_qtyactual, "6");
        type(order, R.id.edittext_nofaktur, "Untuk pelanggan tetap");
        order.findViewById(R.id.btn_save).performClick();
        // The save posts asynchronously, so the toast is awaited before the backend is queried.
        waitFor("save", () -> "Save data berhasil".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject stored = backend.find("special_order", "createdBy", "sari");
        // Seven stored fields are joined with spaces so one assert checks them all; the date field
        // is the year, month and day from the three spinners run together.
        assertEquals("20270115 OT001 Apotek Sehat Jaya P002 Susu Nutri Plus 400g 6 Untuk pelanggan tetap",
                String.join(" ", stored.optString("tanggal"), stored.optString("kodeoutlet"), stored.optString("namaoutlet"),
                        stored.optString("kodeproduk"), stored.optString("namaproduk"), stored.optString("qty"), stored.optString("keterangan")));
        // A successful save leaves the product field at "0" and the year spinner at position 0;
        // the two refusals below start from this state.
        assertEquals("0", text(order, R.id.autotext_product));
        assertEquals(0, ((Spinner) order.findViewById(R.id.ed_tahun)).getSelectedItemPosition());

        // saved again as left: "0" is no product, and the order saved before is not sent once more
        order.findViewById(R.id.btn_save).performClick();
        assertEquals("Product Tidak VALID !", ShadowToast.getTextOfLatestToast());
        // a product with no delivery date chosen is refused too
        type(order, R.id.autotext_product, "Susu Nutri Plus 400g");
        order.findViewById(R.id.btn_save).performClick();
        assertEquals("Mohon pilih tanggal pengiriman", ShadowToast.getTextOfLatestToast());

        order.findViewById(R.id.btn_selesaiInputSales).performClick();
        SpecialOrder_DetailActivity detail = next(order, SpecialOrder_DetailActivity.class);
        ListView orders = detail.findViewById(R.id.listView_SlipGaji);
        waitFor("orders", () -> orders.getCount() == 1);
        assertEquals("Apotek Sehat Jaya / P002 : 6", cell(orders, 0, R.id._idAbsen));
        assertEquals("Untuk pelanggan tetap", cell(orders, 0, R.id.txt_namaproduk));

        // Still one record, so neither refused save reached the backend.
        assertEquals(1, backend.collection("special_order").size());
        // The search matches the product name: "Susu" keeps the row and "Vitamin" drops it.
        search(detail, "Susu");
        assertEquals(1, orders.getCount());
        search(detail, "Vitamin");
        assertEquals(0, orders.getCount());
    }
}
