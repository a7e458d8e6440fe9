/*
 * Robolectric tests that drive HomeActivity through its login check, side drawer, buttons and menu
 * items, then assert on the activity it starts, the Session values it writes and the rows that
 * land in the test backend. Each test logs in through the inherited login helper and then acts on
 * views and dialogs. The small helpers here read the latest alert dialog, pop the class of the
 * next started activity, and wait for a toast. The session field reads the same application's
 * Session as the activities do, so a value set here ("lastlogin") is seen on setup, and values
 * HomeActivity writes can be read back. The SCREENS table feeds a single test that presses each
 * row in turn and checks its session keys after each press.
 */
package com.dalnevio.nutrimaxstolite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {

    /**
     * Built on the Robolectric application, the context the activities run in, so the test can
     * preset values before setup and read back what the screens wrote.
     */
    private final Session session = new Session(RuntimeEnvironment.getApplication());

    /**
     * Fetched again on each call, so after a button press it returns whatever dialog was shown
     * last, which may be a new one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row report two
     * different starts; if nothing was started this throws a NullPointerException.
     */
    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void toast(String text) {
        // The expected text doubles as the waitFor label, so a timeout names the toast that never
        // appeared.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private HomeActivity homeAskingPassword() {
        // An old date that differs from today's yyyyMMdd makes HomeActivity, set up right after,
        // show the password prompt; the assertion confirms the prompt's EditText is there before
        // the caller types into it.
        session.set("lastlogin", "19990101");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(dialog().findViewById(R.id.edittext) != null);
        return home;
    }

    /** Plays the frames the drawer's slide asks for (the host draws none). */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms move the main looper ahead one second in all, and computeScroll after
        // each step moves the drawer's scroller by that step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerShowsTheUserAndBackClosesItFirst() {
        HomeActivity home = login("budi", "budi123");
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Header view 0 of the navigation view shows the logged-in user's full name, here budi's.
        assertEquals("Budi Santoso", text(nav.getHeaderView(0), R.id.textUserName));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar child that has a content description, so clicking each
        // such child opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null) toolbar.getChildAt(i).performClick();
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, the first back press only closes it; the second back press
        // finishes the activity.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void passwordPromptOnANewDay() {
        // Logs in first so a user is stored; homeAskingPassword then changes only lastlogin to
        // force the prompt.
        login("sari", "sari123");
        // Same yyyyMMdd format as the lastlogin value, so the two can be compared as strings.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        HomeActivity home = homeAskingPassword();
        ((EditText) dialog().findViewById(R.id.edittext)).setText("sari123");
        // The right password makes HomeActivity store today as lastlogin and stay open.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("new lastlogin", () -> today.equals(session.get("lastlogin")));
        assertFalse(home.isFinishing());

        HomeActivity wrong = homeAskingPassword();
        ((EditText) dialog().findViewById(R.id.edittext)).setText("salah");
        // A wrong password logs out: the activity finishes, LoginActivity starts with exactly
        // CLEAR_TASK and NEW_TASK so the old back stack is dropped, and the token is removed.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("logout", wrong::isFinishing);
        Intent login = shadowOf(wrong).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertNull(session.get("token"));

        // The wrong-password case removed the token, so the test logs in again before checking
        // that the cancel button also clears token, nama, nik and kunci.
        login("sari", "sari123");
        HomeActivity cancel = homeAskingPassword();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), opened(cancel));
        assertTrue(cancel.isFinishing());
        assertNull(session.get("token"));
        assertNull(session.get("nama"));
        assertNull(session.get("nik"));
        assertNull(session.get("kunci"));
    }

    @Test
    public void noLoginOpensLoginAndMissingPermissionsOpenSettings() {
        // Before any login in this test, HomeActivity finishes at once, starts LoginActivity and
        // starts no service.
        HomeActivity nobody = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(nobody.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened(nobody));
        assertNull(shadowOf(nobody).getNextStartedService());

        // With CAMERA denied, LoginActivity's permission dialog opens; its positive button opens
        // this app's details page in Settings, given as a package: URI.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Mohon aktifkan CAMERA"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dalnevio.nutrimaxstolite", settings.getDataString());

        login("sari", "sari123");
        // After login, HomeActivity runs its own permission check, shows the GPS prompt and sends
        // the user to the same Settings action.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Mohon aktifkan GPS"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void logoutClearsTheLogin() {
        HomeActivity home = login("sari", "sari123");
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The logout item starts LoginActivity, finishes Home and clears token, nama and kunci.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        assertEquals(LoginActivity.class.getName(), opened(home));
        assertTrue(home.isFinishing());
        assertNull(session.get("token"));
        assertNull(session.get("nama"));
        assertNull(session.get("kunci"));
    }

    @Test
    public void aRefusedSessionReachesTheScreensAsAFailure() throws Exception {
        HomeActivity home = login("sari", "sari123");
        // Products are downloaded first so that picking OT001 on the confirm screen opens the
        // shipment list with two rows.
        downloadProducts();
        drawer(home, R.id.nav_confpenerimaan);
        ConfirmPenerimaanActivity confirm = pickOutlet(home, "OT001", ConfirmPenerimaanActivity.class);
        ListView list = confirm.findViewById(R.id.listView_SlipGaji);
        waitFor("shipment", () -> list.getCount() == 2);
        // the password changed on the server: it refuses the stored one with status 0
        backend.find("users", "nik", "sari").put("password", "baru");

        // After the server changes the password, the tap and confirmation still show the loading
        // toast and end with the loading dialog closed rather than left open.
        list.performItemClick(null, 0, 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast("Start load to display.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        drawer(home, R.id.nav_laporan_stock);
        Laporan_Stock_Activity report = next(home, Laporan_Stock_Activity.class);
        // The stock report's pull-down fails the same way and must also close its dialog.
        pullDown(report, R.id.swipe_laporan_stock);
        waitFor("refused sync", () -> !ShadowDialog.getLatestDialog().isShowing());

        // The no-sales report under the refused session ends in the failure toast asking for a
        // resync.
        home.findViewById(R.id.btn_nosales).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast("Save data ke server gagal, Anda harus resync di akhir STO !");
    }

    @Test
    public void noSalesTodayIsReported() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_nosales).performClick();
        // The positive button stores exactly one stockopname row for sari, with status NOSALES and
        // qty "0".
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast("LAPOR NO SALES BERHASIL !");
        List<JSONObject> rows = backend.findAll("stockopname", "createdBy", "sari");
        assertEquals(1, rows.size());
        assertEquals("NOSALES", rows.get(0).optString("statusPenjualan"));
        assertEquals("0", rows.get(0).optString("qty"));

        home.findViewById(R.id.btn_nosales).performClick();
        // The negative button opens OutletActivity for sales input instead, with the same menu and
        // sales_type values as the input-sales button row in SCREENS.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OutletActivity.class.getName(), opened(home));
        assertEquals("nav_inputsales", session.get("menu"));
        assertEquals("SALES", session.get("sales_type"));
    }

    @Test
    public void absentFromWorkIsStored() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_absensi_tidakmasuk).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Sakit demam");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast("Save data Tidak Masuk Kerja berhasil di simpan !");
        // The reason is stored in the gps_address field of an absensto row with status OFF and
        // kodeoutlet "TIDAK MASUK", dated today in yyyy-MM-dd.
        JSONObject off = backend.find("absensto", "status", "OFF");
        assertEquals("Sakit demam", off.optString("gps_address"));
        assertEquals("sari", off.optString("createdBy"));
        assertEquals("TIDAK MASUK", off.optString("kodeoutlet"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), off.optString("tanggal"));
    }

    @Test
    public void checkInNeedsASalesReportFirst() {
        HomeActivity home = login("sari", "sari123");
        home.findViewById(R.id.btn_absensi).performClick();
        // With no sales report for today, check-in shows the "Silahkan Input Penjualan" message
        // and starts nothing.
        waitFor("input sales first", () -> dialog() != null && String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Silahkan Input Penjualan"));
        assertNull(shadowOf(home).getNextStartedActivity());

        // The positive button here files a no-sales report, after which the same check-in button
        // opens OutletActivity with menu nav_absen.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast("LAPOR NO SALES BERHASIL !");
        home.findViewById(R.id.btn_absensi).performClick();
        waitFor("outlet list", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(OutletActivity.class.getName(), opened(home));
        assertEquals("nav_absen", session.get("menu"));
    }

    /** Each row: the button or drawer item, the screen it opens, the one an outlet tap opens there, and session keys. */
    private static final Object[][] SCREENS = {
            // leaves "menu" empty, so ABSEN OUTLET next must set its own
            {R.id.nav_laporan_stock, Laporan_Stock_Activity.class, null, "menu", ""},
            {R.id.btn_AbsenManual, OutletActivity.class, AbsenActivity.class, "menu", "nav_absen"},
            {R.id.btn_inputpenerimaan, OutletActivity.class, PenerimaanFMOActivity.class, "menu", "nav_penerimaan", "terima_type", "HO"},
            {R.id.btn_inputsales, OutletActivity.class, InputSalesFakturActivity.class, "menu", "nav_inputsales", "sales_type", "SALES"},
            {R.id.btn_terimaTAC, OutletActivity.class, InputPenerimaanTACActivity.class, "menu", "nav_penerimaanTAC", "terima_type", "TAC"},
            {R.id.btn_outTAC, OutletActivity.class, InputPengeluaranTACActivity.class, "menu", "nav_pengeluaranTAC", "sales_type", "TAC"},
            {R.id.btn_absensi_data, AbsenDailyActivity.class, null, "menu", "nav_hist_absen"},
            {R.id.btn_LapACT_SALESvsTARGET, Laporan_Sales_Activity.class, null},
            {R.id.btn_slipgaji, SlipGajiActivity.class, null, "menu", "nav_eslip"},
            {R.id.btn_salesdate, SalesByDateActivity.class, null, "menu", "nav_salesbydate"},
            {R.id.nav_eslip, SlipGajiActivity.class, null, "menu", "nav_eslip"},
            {R.id.nav_inputsales, OutletActivity.class, InputSalesFakturActivity.class, "menu", "nav_inputsales", "sales_type", "SALES"},
            {R.id.nav_laporan_ssl, OutletActivity.class, Laporan_SSL_Activity.class, "menu", "nav_laporan_ssl", "sales_type", "SSL"},
            {R.id.nav_salesbydate, SalesByDateActivity.class, null, "menu", "nav_salesbydate"},
            {R.id.nav_confpenerimaan, OutletActivity.class, ConfirmPenerimaanActivity.class, "menu", "nav_confpenerimaan", "terima_type", "CONFTERIMA"},
            {R.id.nav_datastock, OutletActivity.class, StockOpnameEditActivity.class, "menu", "nav_datastock", "Outlet_ViewMode", "PRODUCT"},
            {R.id.nav_laporselisih, OutletActivity.class, LaporSelisihActivity.class, "menu", "nav_laporselisih", "sActionName", "LAP SELISIH "},
            {R.id.nav_special_order, OutletActivity.class, SpecialOrderActivity.class, "menu", "nav_special_order"},
            {R.id.nav_hist_absen, AbsenDailyActivity.class, null, "menu", "nav_hist_absen"},
            {R.id.nav_absen, OutletActivity.class, AbsenActivity.class, "menu", "nav_absen"},
            {R.id.nav_caristock, CariStockActivity.class, null, "menu", ""},
            {R.id.nav_create_pembelian_pribadi, GudangAreaActivity.class, null},
            {R.id.nav_upload_bukti_bayar, ViewPembelianPribadiDetailActivity.class, null},
    };

    @Test
    public void eachButtonAndDrawerItemOpensItsScreen() {
        HomeActivity home = login("sari", "sari123");
        downloadProducts();
        datalocal db = new datalocal(home, "marketing");
        // The tac_out table does not exist yet; the check after the loop shows that going through
        // SCREENS creates it.
        assertEquals(0, db.select_ori("Select name From sqlite_master Where name = 'tac_out'").getCount());

        NavigationView nav = home.findViewById(R.id.nav_view);
        for (Object[] row : SCREENS) {
            int id = (Integer) row[0];
            // Ids that the navigation menu holds go through onNavigationItemSelected; all other
            // ids are buttons clicked on the home view.
            if (nav.getMenu().findItem(id) != null) {
                home.onNavigationItemSelected(nav.getMenu().findItem(id));
            } else {
                home.findViewById(id).performClick();
                // btn_AbsenManual first asks a question: the positive answer leads to
                // OutletActivity, and the negative one, tried after the loop, leads to
                // AbsenManualActivity.
                if (id == R.id.btn_AbsenManual) press(dialog(), DialogInterface.BUTTON_POSITIVE);
            }
            // Popping the intent here means each row sees only the start caused by its own press.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            if (row[2] != null) {
                // OutletActivity is built from the intent Home sent, so it gets the same extras;
                // an empty list is pulled down to fetch outlets, then a tap on the first row must
                // start row[2].
                OutletActivity outlets = Robolectric.buildActivity(OutletActivity.class, intent).setup().get();
                ListView list = outlets.findViewById(R.id.listView_laporan_absen);
                if (list.getCount() == 0) pullDown(outlets, R.id.swipe_laporan_absen);
                waitFor("outlets", () -> list.getCount() > 0);
                list.performItemClick(null, 0, 0);
                waitFor("outlet tap", () -> shadowOf(outlets).peekNextStartedActivity() != null);
                assertEquals(((Class<?>) row[2]).getName(), opened(outlets));
            }
            // From index 3 on, the entries are key/value pairs: a row holding "menu",
            // "nav_penerimaan", "terima_type", "HO" checks k=3 and k=5, while a three-entry row
            // checks nothing.
            for (int k = 3; k < row.length; k += 2) assertEquals(row[k + 1], session.get((String) row[k]));
        }
        assertEquals(1, db.select_ori("Select name From sqlite_master Where name = 'tac_out'").getCount());

        home.findViewById(R.id.btn_AbsenManual).performClick();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AbsenManualActivity.class.getName(), opened(home));

        HomeActivity budi = login("budi", "budi123");
        // For budi, the same menu item that took sari to GudangAreaActivity opens
        // InputPembelianPribadiAcitvity, so where it goes depends on who is logged in.
        budi.onNavigationItemSelected(((NavigationView) budi.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_create_pembelian_pribadi));
        assertEquals(InputPembelianPribadiAcitvity.class.getName(), opened(budi));
    }
}
