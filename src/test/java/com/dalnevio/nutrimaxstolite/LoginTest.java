/*
 * Robolectric tests of LoginActivity: it is the launcher activity, a seeded user reaches Home with
 * their name in the drawer header, a password containing URL-reserved characters still works for
 * later server calls, a wrong password keeps the login screen open, and an empty name is refused
 * before anything is sent. The form is driven through the ids tanggal_absenmanual (user name),
 * jam_in (password) and simpan_absenmanual (submit).
 */
package com.dalnevio.nutrimaxstolite;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppHarness {

    @Test
    public void seedUserLogsInAndHomeShowsTheirName() {
        // The package manager's launch intent for this app must resolve to LoginActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        HomeActivity home = login("sari", "sari123");

        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Sari Wulandari", text(nav.getHeaderView(0), R.id.textUserName));
    }

    @Test
    public void passwordWithReservedCharactersLogsInAndSignsLaterCalls() throws Exception {
        // '/', '#', '?' and '%' all carry meaning inside URLs; after logging in with them, the
        // no-sales report must still be stored, which shows that later calls made with this
        // password are accepted.
        backend.find("users", "nik", "sari").put("password", "sa/ri#1?2%");
        HomeActivity home = login("sari", "sa/ri#1?2%");
        home.findViewById(R.id.btn_nosales).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("no sales stored", () -> backend.findAll("stockopname", "createdBy", "sari").size() == 1);
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.tanggal_absenmanual, "sari");
        type(login, R.id.jam_in, "salah");
        login.findViewById(R.id.simpan_absenmanual).performClick();

        // The refusal toast appears and the login screen does not finish.
        waitFor("refusal", () -> "Username Atau Password tidak sesuai !".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyNameIsRequiredAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With nothing typed, submitting sets the required-field error on the name field and
        // focuses it, and no dialog ever appears, so the check stops before any loading dialog.
        login.findViewById(R.id.simpan_absenmanual).performClick();

        EditText name = login.findViewById(R.id.tanggal_absenmanual);
        assertEquals(login.getString(R.string.error_field_required), name.getError().toString());
        assertTrue(name.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
