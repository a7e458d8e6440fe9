/*
 * Drives the attendance screens end to end against a fresh back end seeded with user sari, outlet
 * OT001 and attendance days in May 2024. GPS check-in and check-out are tested at several
 * distances, along with the photo path taken in the middle band, a day's absence, confirming days,
 * visit history, the manual problem report and the position log. moveTo feeds the fixes the
 * screens read, press and button act on the latest dialog, and popup opens the row menus.
 * Assertions read what the app sent through backend queries and toasts.
 */
package com.dalnevio.nutrimaxstolite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.dalnevio.nutrimaxstolite.moduleumum.StoService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttendanceTest extends AppHarness {

    /** Outlet OT001's stored position is -7.2575, 112.7521; 0.0001 degree of latitude is about 11 m. */
    private static final double LNG = 112.7521;

    @Test
    public void checkInThenOutByGpsAtTheOutlet() throws Exception {
        // One NOSALES stock row is seeded first, so the single report sent at the end makes the
        // count at 583 equal 2.
        backend.stockopname(backend.find("users", "nik", "sari"), new JSONObject().put("statusPenjualan", "NOSALES").put("qty", "0"));
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        moveTo(-7.2576);
        home.findViewById(R.id.btn_absensi).performClick();
        waitFor("outlet list", () -> shadowOf(home).peekNextStartedActivity() != null);
        AbsenActivity absen = pickOutlet(home, "OT001", AbsenActivity.class);
        // No address is found for the fix, so the screen shows its fallback text followed by the
        // raw coordinates.
        assertTrue(text(absen, R.id.text_alamat).contains("Titik GPS tidak dapat dicari Alamatnya."));
        assertTrue(text(absen, R.id.text_alamat).contains("-7.2576, 112.7521"));
        assertTrue(text(absen, R.id.jarakApotik).startsWith("Anda berjarak 11."));
        moveTo(-7.2575);
        // Pulling down reads the position again; the distance text changes only after the looper
        // runs, hence the wait.
        pullDown(absen, R.id.absen_data);
        waitFor("new position", () -> text(absen, R.id.jarakApotik).startsWith("Anda berjarak 0.0 Meter"));

        absen.findViewById(R.id.btn_absen).performClick();
        waitFor("check-in", absen::isFinishing);
        JSONObject in = backend.findAll("absensto", "tanggal", Backend.now("yyyy-MM-dd")).get(0);
        // Expected values in order: code, name, status in, photo 0 (no photo taken this close),
        // master not updated, creator, latitude, and accuracy 5.0 from moveTo.
        assertEquals("OT001 Apotek Sehat Jaya in GPS 0 sari -7.2575 5.0", in.getString("kodeoutlet") + " " + in.getString("namaoutlet") + " "
                + in.getString("status") + " " + in.getString("photo") + " " + in.getString("update_masteroutlet") + " "
                + in.getString("createdBy") + " " + in.getString("gps_latitude") + " " + in.getString("gps_accuracy"));
        assertTrue(in.getString("gps_address").contains("Titik GPS tidak dapat dicari Alamatnya."));
        next(absen, HomeActivity.class);
        controller(absen).pause().stop().destroy();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_absen));
        AbsenActivity out = pickOutlet(home, "OT001", AbsenActivity.class);
        // A second visit on the same day offers check-out instead of check-in.
        assertEquals("ABSEN KELUAR", text(out, R.id.btn_absen));
        out.findViewById(R.id.btn_absen).performClick();
        // Check-out ends in a dialog whose negative button reads INPUT PENJUALAN; waiting on that
        // text means the out record has been sent.
        waitFor("check-out", () -> "INPUT PENJUALAN".equals(button(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
        assertEquals("out", backend.findAll("absensto", "tanggal", Backend.now("yyyy-MM-dd")).get(1).getString("status"));
        // The positive button reports no sales for the visit.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("no sales", () -> "LAPOR NO SALES BERHASIL !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.findAll("stockopname", "statusPenjualan", "NOSALES").size());
    }

    @Test
    public void between50And80MetresUpdatesTheMasterWithAPhotoAndFurtherIsRefused() throws Exception {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        // This fix is 0.00109 degree from the outlet, about 120 m, beyond the allowed band, so the
        // button only shows the distance toast.
        moveTo(-7.25859);
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_absen));
        AbsenActivity absen = pickOutlet(home, "OT001", AbsenActivity.class);
        absen.findViewById(R.id.btn_absen).performClick();
        assertEquals("Jarak yang di ijinkan maksimal 50meter, mohon mendekat ke OUTLET !", ShadowToast.getTextOfLatestToast());

        // At 0.00059 degree, about 65 m, the visit falls between 50 and 80 m, where the photo path
        // is offered.
        moveTo(-7.25809);
        pullDown(absen, R.id.absen_data);
        waitFor("new position", () -> text(absen, R.id.jarakApotik).startsWith("Anda berjarak 65."));
        absen.findViewById(R.id.btn_absen).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        cancelPhoto(absen);
        absen.findViewById(R.id.btn_absen).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // the system recreates the screen while the camera app is in front
        AbsenActivity recreated = controller(absen).recreate().get();
        // The photo answers the recreated instance, so the pending capture must survive
        // recreation.
        takePhoto(recreated);
        waitFor("photo check-in", recreated::isFinishing);
        List<JSONObject> today = backend.findAll("absensto", "tanggal", Backend.now("yyyy-MM-dd"));
        assertEquals(1, today.size());
        JSONObject in = today.get(0);
        // In this band update_masteroutlet is 1 and the job code SPG is sent with it.
        assertEquals("OT001 in 1 SPG -7.25809", in.getString("kodeoutlet") + " " + in.getString("status") + " "
                + in.getString("update_masteroutlet") + " " + in.getString("kodejabupdate") + " " + in.getString("gps_latitude"));
        assertTrue(in.getString("photo").startsWith("/9j/"));
        // After a photo check-in the screen moves on to the visit history rather than home.
        next(recreated, AbsenHistActivity.class);
    }

    @Test
    public void attendanceDaysAreListedSearchedAndConfirmed() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_absensi_tidakmasuk).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Sakit");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("absence", () -> "Save data Tidak Masuk Kerja berhasil di simpan !".equals(ShadowToast.getTextOfLatestToast()));
        home.findViewById(R.id.btn_absensi_data).performClick();
        AbsenDailyActivity daily = next(home, AbsenDailyActivity.class);
        ListView list = daily.findViewById(R.id.listView_SlipGaji);
        // Three days: today's new absence plus the two seeded days.
        waitFor("days", () -> list.getCount() == 3);
        // Today's row has no times, so empty IN and OUT fields leave double spaces.
        assertEquals(Backend.now("yyyy-MM-dd") + " IN :  OUT :  INPUT", day(list, 0));
        assertEquals("2024-05-03 IN : 08:05 OUT : 16:50 INPUT", day(list, 1));
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        search(daily, "2024-05-02");
        assertEquals(1, list.getCount());
        assertTrue(shown.isClosed());

        // After the search the first row is the only one, the 2024-05-02 day.
        popup(list, R.id.AbsenKonfirm);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("confirmation", () -> "Update data berhasil".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject day = backend.find("absensto_fixed", "dayabsen2", "2024-05-02");
        assertEquals("1", day.optString("konfirmspgYN"));
        // The reload lists all three days again; 2024-05-02 is the third row, after today and
        // 2024-05-03.
        pullDown(daily, R.id.activity_product);
        waitFor("confirmed day", () -> list.getCount() == 3 && day(list, 2).endsWith("CONFIRM"));

        search(daily, "2024-05-02");
        popup(list, R.id.AbsenKonfirm);
        // The negative button resets the day back to INPUT.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("reset", () -> "Absen berhasil diubah menjadi status INPUT".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", day.optString("konfirmspgYN"));
    }

    @Test
    public void visitsOfADayAreListedAndSearched() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_absensi_data).performClick();
        AbsenDailyActivity daily = next(home, AbsenDailyActivity.class);
        ListView days = daily.findViewById(R.id.listView_SlipGaji);
        // Only the two seeded days exist, since each test starts a fresh back end and no absence
        // is added here.
        waitFor("days", () -> days.getCount() == 2);
        search(daily, "2024-05-02");
        popup(days, R.id.AbsenDetail);
        AbsenHistActivity hist = next(daily, AbsenHistActivity.class);
        // Pulling down here finishes this history screen and opens a new one that holds the visit
        // list.
        pullDown(hist, R.id.activity_absenhist);
        waitFor("visits", hist::isFinishing);
        AbsenHistActivity visits = next(hist, AbsenHistActivity.class);
        ListView list = visits.findViewById(R.id.listViewAbsenHist);
        // The seed has four visits on 2024-05-02, two of which match 'Waras'.
        assertEquals(4, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2024-05-02 in:07:58 Apotek Sehat Jaya Jl. Merdeka 10, Surabaya", text(first, R.id._id) + " "
                + text(first, R.id.namaSPV) + " " + text(first, R.id.alamatAbsen));
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        search(visits, "Waras");
        assertEquals(2, list.getCount());
        assertTrue(shown.isClosed());

        visits.findViewById(R.id.btn_addAbsenManual).performClick();
        next(visits, AbsenManualActivity.class);
    }

    @Test
    public void problemReportIsSentWithItsPhoto() throws Exception {
        AbsenManualActivity manual = openProblemReport();
        ((Spinner) manual.findViewById(R.id.JenisABSEN)).setSelection(2);
        type(manual, R.id.lokasi_absenmanual, "Apotek Sehat Jaya");
        type(manual, R.id.keterangan_absenmanual, "GPS tidak terbaca");
        manual.findViewById(R.id.simpan_absenmanual).performClick();
        // Cancelling the photo sends nothing, so saving again asks for a new photo.
        cancelPhoto(manual);
        manual.findViewById(R.id.simpan_absenmanual).performClick();
        // the system recreates the screen while the camera app is in front
        manual = controller(manual).recreate().get();
        takePhoto(manual);
        waitFor("report", manual::isFinishing);
        JSONObject report = backend.collection("absens_manual").get(0);
        // Expected values: status, location typed as address, reason, report kind, accuracy 0 and
        // creator.
        assertEquals("OUT Apotek Sehat Jaya GPS tidak terbaca MASALAH ABSEN 0 sari", report.getString("status") + " "
                + report.getString("gps_address") + " " + report.getString("alasan") + " " + report.getString("namaoutlet") + " "
                + report.getString("gps_accuracy") + " " + report.getString("createdBy"));
        assertEquals(Backend.now("yyyy-MM-dd"), report.getString("tanggal"));
        assertTrue(report.getString("photo").startsWith("/9j/"));
        next(manual, AbsenHistActivity.class);
    }

    @Test
    public void problemReportNeedsChoiceLocationAndReason() throws Exception {
        AbsenManualActivity manual = openProblemReport();
        View simpan = manual.findViewById(R.id.simpan_absenmanual);
        // Checks run in order: the type choice, then location, then reason; each failure shows its
        // own toast.
        simpan.performClick();
        assertEquals("Mohon pilih Jenis Absen IN atau OUT !  ", ShadowToast.getTextOfLatestToast());
        ((Spinner) manual.findViewById(R.id.JenisABSEN)).setSelection(1);
        simpan.performClick();
        assertEquals("Mohon Isi lokasi absen !  ", ShadowToast.getTextOfLatestToast());
        type(manual, R.id.lokasi_absenmanual, "Apotek Sehat Jaya");
        simpan.performClick();
        assertEquals("Mohon Isi Keterangan masalahnya !  ", ShadowToast.getTextOfLatestToast());
        // No screen opens while any field is missing.
        assertNull(shadowOf(manual).getNextStartedActivity());
    }

    @Test
    public void homeStartsThePositionLog() {
        HomeActivity home = login("sari", "sari123");
        // Robolectric only records a started service, so it is built and created here by hand.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(StoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(StoService.class, service).create();
        moveTo(-7.2576);
        // The listener logs each fix under the tag DAEMON GPS; the wait looks for the new latitude
        // there.
        waitFor("position log", () -> ShadowLog.getLogsForTag("DAEMON GPS").stream().anyMatch(l -> l.msg.contains("-7.2576")));
    }

    private AbsenManualActivity openProblemReport() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_AbsenManual).performClick();
        // The negative button of the dialog opened by btn_AbsenManual leads to the manual report
        // screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        return next(home, AbsenManualActivity.class);
    }

    /** Presses a button of the dialog shown last (its handler runs on the main looper). */
    private static void press(int which) {
        press(ShadowAlertDialog.getLatestAlertDialog(), which);
    }

    private static Button button(int which) {
        // Used to wait until a dialog shows a particular button label.
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    /** Taps the list's first row and picks the given item of the popup menu it opens. */
    private static void popup(ListView list, int item) {
        // The looper runs first so the list has laid out its rows before getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Sets the device's position (a GPS fix at the outlet's longitude). */
    private static void moveTo(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LNG);
        // An accuracy of 5 is what the check-in sends as gps_accuracy 5.0.
        location.setAccuracy(5);
        // The fix carries the current time, as a live reading would.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String day(ListView list, int row) {
        View day = list.getAdapter().getView(row, null, list);
        // The four fields are joined by spaces, so empty times show as 'IN :  OUT :'.
        return text(day, R.id.txt_namaproduk) + " " + text(day, R.id.jamin) + " " + text(day, R.id.jamout) + " " + text(day, R.id.KonfirmSPGYN);
    }
}
