/*
 * Robolectric tests of the pay slip list and slip detail. Before each test, the seed periods are
 * moved to the current months. Slips are then pulled down from the test backend, searched by
 * period, opened and confirmed. Confirming works only for a slip in status KONFIRMASI HRA; it
 * writes the new status, the confirmer and the time to the backend, and the list shows the new
 * status after another pull-down.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaySlipTest extends AppHarness {

    /** The seed slips and deductions of 202401, 202312 and 202311 become this month's and the two before. */
    @Before
    public void slipsOfThisMonth() throws Exception {
        for (String collection : new String[]{"absenspg_hasil", "spg_potongan"}) {
            // Slips and deductions get the same shift, so each deduction keeps the period of the
            // slip it belongs to.
            for (JSONObject doc : backend.collection(collection)) doc.put("periode", month(doc.getString("periode")));
        }
    }

    /** From HomeActivity's button to the slip list, pulled down. */
    private SlipGajiActivity openSlips() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_slipgaji).performClick();
        SlipGajiActivity slips = next(home, SlipGajiActivity.class);
        pullDown(slips, R.id.activity_slipgaji);
        ListView list = slips.findViewById(R.id.listView_SlipGaji);
        // Of the three seeded periods, only this month's and last month's are listed, hence
        // exactly two rows.
        waitFor("slips", () -> list.getCount() == 2);
        return slips;
    }

    private static View row(SlipGajiActivity slips, int position) {
        ListView list = slips.findViewById(R.id.listView_SlipGaji);
        // The row view is built from the adapter with no recycled view, so its texts can be read
        // without laying out the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pullDownListsThisAndLastMonthsSlipsAndSearchFiltersByPeriod() {
        SlipGajiActivity slips = openSlips();
        // Row 0 is this month's slip in KONFIRMASI HRA, paying 3180000.
        View row = row(slips, 0);
        assertEquals(month("202401"), text(row, R.id.periode));
        assertEquals("SG0001-202401", text(row, R.id.kode));
        assertEquals("LEVEL : SPG SENIOR / REGULER", text(row, R.id.Slip_Template));
        assertEquals("STATUS : KONFIRMASI HRA", text(row, R.id.Slip_target));
        assertEquals("BAYAR : 3180000", text(row, R.id.totalgaji));
        assertEquals(month("202312"), text(row(slips, 1), R.id.periode));
        // The pull-down also stores all three spg_potongan deductions locally.
        waitFor("deductions", () -> new datalocal(slips, "marketing").select_ori("Select * From spg_potongan").getCount() == 3);

        // Searching for last month's shifted period leaves only the slip with status INPUT.
        search(slips, month("202312"));
        assertEquals(1, ((ListView) slips.findViewById(R.id.listView_SlipGaji)).getCount());
        assertEquals("STATUS : INPUT", text(row(slips, 0), R.id.Slip_target));
    }

    @Test
    public void slipInKonfirmasiHraIsConfirmedAndTheListShowsItsNewStatus() throws Exception {
        SlipGajiActivity slips = openSlips();
        ((ListView) slips.findViewById(R.id.listView_SlipGaji)).performItemClick(null, 0, 0);
        SlipGajiDetailActivity detail = next(slips, SlipGajiDetailActivity.class);
        String shown = text(detail, R.id.textProductDetail);
        // The detail shows salary and deductions with thousands separators.
        assertTrue(shown, shown.contains("GAJI : 2,500,000") && shown.contains("Kasbon : 100,000") && shown.contains("Seragam : 50,000"));
        assertEquals("Slip Gaji " + month("202401"), detail.getTitle().toString());

        // confirmed at three in the afternoon, local time
        TimeZone zone = TimeZone.getDefault();
        // currentTimeMillis / 3600000 % 24 is the current UTC hour h, and an offset of (15 - h)
        // hours sets local time to 15:xx; for example h = 9 gives +6 h and h = 20 gives -5 h.
        TimeZone.setDefault(new SimpleTimeZone((int) ((15 - System.currentTimeMillis() / 3600000 % 24) * 3600000), "sore"));
        String at;
        try {
            detail.findViewById(R.id.fab).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Taken while the shifted zone is in force, so the first 11 characters of
            // konfirmasispvAt, "yyyyMMdd HH", should carry the same hour 15; the finally block
            // puts the default zone back for later tests.
            at = new SimpleDateFormat("yyyyMMdd HH").format(new Date());
            waitFor("confirmation", detail::isFinishing);
        } finally {
            TimeZone.setDefault(zone);
        }
        JSONObject slip = backend.find("absenspg_hasil", "_id", "SG0001-202401");
        assertEquals(at, slip.getString("konfirmasispvAt").substring(0, 11));
        assertEquals("KONFIRMASI SPV", slip.getString("status"));
        assertEquals("SPG0001", slip.getString("konfirmasispvByID"));
        assertEquals("Sari Wulandari", slip.getString("konfirmasispvBy"));

        // After confirming, the detail starts SlipGajiActivity again, and a fresh pull-down shows
        // row 0 as KONFIRMASI SPV.
        SlipGajiActivity again = next(detail, SlipGajiActivity.class);
        pullDown(again, R.id.activity_slipgaji);
        waitFor("new status", () -> ((ListView) again.findViewById(R.id.listView_SlipGaji)).getCount() == 2
                && "STATUS : KONFIRMASI SPV".equals(text(row(again, 0), R.id.Slip_target)));
    }

    @Test
    public void slipNotInKonfirmasiHraHasNothingToConfirm() {
        SlipGajiActivity slips = openSlips();
        ((ListView) slips.findViewById(R.id.listView_SlipGaji)).performItemClick(null, 1, 1);
        SlipGajiDetailActivity detail = next(slips, SlipGajiDetailActivity.class);

        detail.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Gaji dengan STATUS : INPUT tidak bisa di confirm"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(detail.isFinishing());
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(backend.find("absenspg_hasil", "_id", "SG0001-202312").has("konfirmasispvYN"));
    }
}
