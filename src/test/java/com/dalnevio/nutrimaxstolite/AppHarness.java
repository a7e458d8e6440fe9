package com.dalnevio.nutrimaxstolite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import backend.Backend;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import device.MediaScanProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against a fresh stand-in back end for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** The month (yyyyMM) a seed period stands for: 202401 is this month, 202312 the one before. */
    protected static String month(String seed) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, (Integer.parseInt(seed.substring(0, 4)) - 2024) * 12 + Integer.parseInt(seed.substring(4)) - 1);
        return new SimpleDateFormat("yyyyMM").format(cal.getTime());
    }

    /** Idles the main looper until the condition holds (Volley answers on it from its own threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * The activity started last (Robolectric keeps one list for the whole app), created and shown
     * as the app would.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Logs in through LoginActivity's form as a seed user and answers the opened HomeActivity. */
    protected HomeActivity login(String nik, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.tanggal_absenmanual, nik);
        type(login, R.id.jam_in, password);
        login.findViewById(R.id.simpan_absenmanual).performClick();
        waitFor("login", () -> login.isFinishing());
        return next(login, HomeActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Presses a dialog button: its handler runs on the main looper. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many rows the query finds in the local database, or -1 when it fails. */
    protected static int rows(String sql) {
        Cursor cursor = new datalocal(RuntimeEnvironment.getApplication(), "marketing").select_ori(sql);
        return cursor == null ? -1 : cursor.getCount();
    }

    /** The text a ListView's row at that position shows in the view of that id. */
    protected static String cell(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Downloads the products, as ProductActivity does when an outlet tap finds none stored. */
    protected static void downloadProducts() {
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        waitFor("products", products::isFinishing);
        shadowOf(products).clearNextStartedActivities();
    }

    /**
     * On the OutletActivity the given screen opened: pulls down to download the user's outlets, taps
     * the outlet of that code and answers the screen the tap opened.
     */
    protected static <T extends Activity> T pickOutlet(Activity from, String code, Class<T> target) {
        OutletActivity outlets = next(from, OutletActivity.class);
        pullDown(outlets, R.id.swipe_laporan_absen);
        ListView list = outlets.findViewById(R.id.listView_laporan_absen);
        waitFor("outlets", () -> list.getCount() > 0);
        shadowOf(outlets).clearNextStartedActivities();
        for (int i = 0; i < list.getCount(); i++) {
            if (code.equals(((Cursor) list.getItemAtPosition(i)).getString(0))) list.performItemClick(null, i, i);
        }
        waitFor(target.getSimpleName(), () -> shadowOf(outlets).peekNextStartedActivity() != null);
        return next(outlets, target);
    }

    /** Taps the item of that id in HomeActivity's navigation drawer. */
    protected static void drawer(HomeActivity home, int id) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /** Picks the entry of that text in a Spinner; its listener runs as on a user's pick. */
    protected static void select(Activity activity, int id, String entry) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(entry, spinner.getSelectedItem().toString());
    }

    /** Pulls down a SwipeRefreshLayout: its refresh listener runs, as on a user's pull. */
    protected static void pullDown(Activity activity, int id) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller that runs the activity, to recreate or destroy it as the system does. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T activity) {
        try {
            Field controller = ShadowActivity.class.getDeclaredField("controller");
            controller.setAccessible(true);
            return (ActivityController<T>) controller.get(shadowOf(activity));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types a query into the screen's search action and submits it. */
    protected static void search(Activity activity, String query) {
        shadowOf(Looper.getMainLooper()).idle();
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        assertNotNull("no search action on " + activity.getClass().getSimpleName(), searchView);
        searchView.setQuery(query, true);
    }

    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Plays the camera app for the capture the activity asked for last: writes a small JPEG to its
     * EXTRA_OUTPUT and answers RESULT_OK.
     */
    protected static void takePhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no photo asked for", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the same start is also on the list of started activities: take it off, as it is answered here
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        File file = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** Plays the camera app backed out of without a photo: answers RESULT_CANCELED to the capture asked for last. */
    protected static void cancelPhoto(Activity activity) {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no photo asked for", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
    }
}
