/*
 * Checks under Robolectric how the map screen's settings act: the vessel type filter, the
 * satellite spinner, the action bar toggles, loss and return of the network, a version the server
 * refuses, the double-BACK exit, and state kept across a restart. Before each test, setUp resets
 * the downloader and UTC statics to their defaults and points networking at Host's server. Most
 * tests then start the app at a fixed Baltic view and wait for vessels before acting. The helpers
 * read the vessel overlay, drive menus, dialogs, spinners and taps, and let main-looper time pass
 * through Host.waitFor in 50 ms steps.
 */
package com.dorvobex.vff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.androidnetworking.AndroidNetworking;
import com.dorvobex.vff.activities.ExpiredActivity;
import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.VesselItem;
import com.dorvobex.vff.downloaders.VesselsDownloader;
import com.dorvobex.vff.overlays.VesselsOverlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** The map's settings: type filter, satellite spinner, menu, network state, version check, exit, saved state. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    /**
     * Bit index of cargo in the type filter. 1 << 4 is 16, and 511 has all nine bits set, so
     * unchecking cargo leaves 511 & ~16 = 495.
     */
    private static final int CARGO = 4;
    /**
     * A vessel the tests expect in the starting view and use as a tap target.
     */
    private static final long NORDIC_WIND = 257220002L;
    /**
     * Kept so that the restart test can pause, stop and destroy this exact activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Starting values: every type shown, no names, satellite vessels shown, local time.
        VesselsDownloader.FILTER = 511;
        VesselsDownloader.SHOW_NAMES = 0;
        VesselsDownloader.HIDE_SAT = 0;
        VFConstants.setUTC(false);
        // No automatic refresh within a test: every download seen follows the action under test.
        MapFragment.DELAY_REFRESH_AUTO = 30 * 60 * 1000;
        // Networking must point at the server before any activity starts its first download.
        Host.useServer();
    }

    @Test
    public void typeFilterLeavesUncheckedTypeOutAndShowsBadge() {
        start();
        assertTrue(has(v -> v.getIconColor() == CARGO));
        // With the full mask, the filter's badge stays hidden.
        assertEquals(View.INVISIBLE, filterAction().findViewById(R.id.badge).getVisibility());

        // Unchecking one type also clears the all-types box, whose id carries 511.
        AlertDialog dialog = uncheckInFilter(1 << CARGO);
        CheckBox all = dialog.findViewById(R.id.filter_511);
        assertFalse(all.isChecked());
        ok(dialog);

        // The test expects 495 to be saved and also applied to the downloader at once.
        assertEquals(511 & ~(1 << CARGO), prefs().getInt(VFConstants.PREF_MAP_FILTER, 0));
        assertEquals(511 & ~(1 << CARGO), VesselsDownloader.FILTER);
        // The list must be non-empty, so an overlay emptied in the middle of a refresh does not
        // satisfy the wait.
        Host.waitFor("a map without cargo ships", () -> !items().isEmpty() && !has(v -> v.getIconColor() == CARGO));
        assertEquals(View.VISIBLE, filterAction().findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void satelliteSpinnerHidesSatelliteVesselsAndRefusesMyShips() {
        start();
        assertTrue(has(VesselItem::isPhantom));
        Spinner spinner = main.findViewById(R.id.filter_my_ships);
        View badge = main.findViewById(R.id.badgeShips);

        // Position 1 hides satellite vessels; the choice is saved and shows the badge.
        select(spinner, 1);
        assertEquals(1, VesselsDownloader.HIDE_SAT);
        assertEquals(1, prefs().getInt(VFConstants.PREFS_SHIP_FILTER, -1));
        assertEquals(View.VISIBLE, badge.getVisibility());
        Host.waitFor("a map without satellite vessels", () -> !items().isEmpty() && !has(VesselItem::isPhantom));

        // Position 2 is a Pro item: the test expects the Pro dialog, the spinner back at 1 and the
        // saved value unchanged.
        select(spinner, 2);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pro.isShowing());
        assertEquals(main.getString(R.string.pro_dialog_title), shadowOf(pro).getTitle().toString());
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(1, prefs().getInt(VFConstants.PREFS_SHIP_FILTER, -1));

        select(spinner, 0);
        assertEquals(0, VesselsDownloader.HIDE_SAT);
        assertEquals(0, prefs().getInt(VFConstants.PREFS_SHIP_FILTER, -1));
        // Going back to position 0 hides the badge with GONE, not INVISIBLE.
        assertEquals(View.GONE, badge.getVisibility());
        Host.waitFor("satellite vessels back on the map", () -> has(VesselItem::isPhantom));
    }

    @Test
    public void mapMenuTogglesAreSavedAndAct() {
        start();
        // Names are off by default (SHOW_NAMES was reset to 0).
        assertFalse(has(VesselItem::hasName));
        menu(R.id.map_menu_show_names);
        assertTrue(prefs().getBoolean(VFConstants.PREF_SHOW_NAMES, false));
        assertEquals(1, VesselsDownloader.SHOW_NAMES);
        Host.waitFor("vessel names on the map", () -> has(VesselItem::hasName));

        menu(R.id.map_menu_utc);
        assertTrue(prefs().getBoolean(VFConstants.PREF_USE_UTC, false));
        // UTC mode switches the shared formatter's zone and adds a zone letter at the end of its
        // pattern.
        assertEquals(TimeZone.getTimeZone("UTC"), VFConstants.VF_DT_FORMAT.getTimeZone());
        assertTrue(VFConstants.VF_DT_FORMAT.toPattern().endsWith(" z"));

        menu(R.id.map_menu_btn_zoom);
        assertTrue(prefs().getBoolean(VFConstants.PREF_MAP_BTN_ZOOM, false));
        assertTrue(menuOf().findItem(R.id.map_menu_btn_zoom).isChecked());

        menu(R.id.map_menu_scale_to_dpi);
        // The default for scale-to-dpi is true, so one toggle turns it off.
        assertFalse(prefs().getBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, true));
        assertFalse(map().isTilesScaledToDpi());

        // Opens a popup first, so the clear item has something to close.
        tap(vessel(NORDIC_WIND));
        assertNotNull("popup of the tapped vessel", map().findViewById(R.id.VesselDetailsName));
        menu(R.id.map_menu_clear);
        assertNull(map().findViewById(R.id.VesselDetailsName));

        // The test expects the extent item to zoom out to the minimum and centre near the given
        // point, within half a degree.
        menu(R.id.map_menu_zoom_ext);
        Host.waitFor("the map at its minimum zoom", () -> map().getZoomLevelDouble() == map().getMinZoomLevel());
        assertEquals(21.09, map().getMapCenter().getLatitude(), 0.5);
        assertEquals(4.10, map().getMapCenter().getLongitude(), 0.5);
    }

    @Test
    public void offlineStopsDownloadsAndTapsOnlineRefreshesAndLoadsCountries() {
        start();
        View error = main.findViewById(R.id.map_error_lbl);
        View progress = main.findViewById(R.id.progressBar);
        assertEquals(View.GONE, error.getVisibility());

        // Going offline shows the error label.
        network(false);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Lets any download already running finish, so that the snapshot below is stable.
        pass(500);
        List<VesselItem> before = items();
        // A pan that would otherwise start a download; offline, the progress bar must stay hidden
        // and the list must stay unchanged.
        map().getController().setCenter(new GeoPoint(58.0, 20.0));
        pass(1000);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(before, items());
        // Taps are ignored while offline, so no popup opens.
        tap(vessel(NORDIC_WIND));
        assertNull("no popup offline", map().findViewById(R.id.VesselDetailsName));

        // Empties the country table, so that the wait below proves it is loaded again once the
        // network is back.
        VFConstants.CInfo.clear();
        network(true);
        assertEquals(View.GONE, error.getVisibility());
        Host.waitFor("a refresh once back online", () -> !items().equals(before) && !items().isEmpty());
        Host.waitFor("the country table", () -> !VFConstants.CInfo.isEmpty());
    }

    @Test
    public void refusedVersionOpensExpiredScreen() throws Exception {
        // Port 0 lets the system choose a free port. Every request gets the same JSON reply, whose
        // "android" value of 2 is higher than VFApp.VERSION_NUM, which is 1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"android\": 2, \"mgc\": [0, 5]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The interceptor rewrites every request URL to this local server, whatever host the
            // app asks for.
            AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .url(HttpUrl.get("http://127.0.0.1:" + port + "/")).build()))
                    .build());
            // Starts MainActivity directly, skipping the splash screen; the version reply alone
            // must send it to the expired screen.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent[] next = new Intent[1];
            Host.waitFor("the expired screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(ExpiredActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // After this reply, the test expects the auto refresh delay to be 5 minutes.
            assertEquals(5 * 60 * 1000, MapFragment.DELAY_REFRESH_AUTO);

            ExpiredActivity expired = Robolectric.buildActivity(ExpiredActivity.class, next[0]).setup().get();
            expired.findViewById(R.id.expired_btn_store).performClick();
            Intent store = shadowOf(expired).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store link is built from the app's package name.
            assertEquals("market://details?id=com.dorvobex.vff", store.getDataString());
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        start();
        // The first BACK only shows the warning toast.
        main.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Real time, because the exit rule reads the wall clock: 2.1 s is past the 2 s window, so
        // the next BACK warns again.
        after(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse("a BACK after 2 s only warns again", main.isFinishing());

        // 1.2 s after the second warning is inside the window, so the activity finishes.
        after(1200);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mapStateFilterAndUtcSurviveRestart() {
        start();
        map().getController().setZoom(7.0);
        map().getController().setCenter(new GeoPoint(58.5, 20.5));
        ok(uncheckInFilter(1 << CARGO));
        menu(R.id.map_menu_utc);
        // Tearing the activity down is what saves the centre, the zoom and the scale bar flag.
        controller.pause().stop().destroy();
        assertEquals(58.5f, prefs().getFloat(VFConstants.PREFS_CENTER_LAT, 0), 0.05);
        assertEquals(20.5f, prefs().getFloat(VFConstants.PREFS_CENTER_LON, 0), 0.05);
        assertEquals(7f, prefs().getFloat(VFConstants.PREFS_ZOOM_LEVEL, 0), 0.01);
        assertTrue(prefs().getBoolean(VFConstants.PREFS_SHOW_SCALE_BAR, false));

        // A new process: the statics start over and the application is created again.
        VesselsDownloader.FILTER = 511;
        // Together with onCreate, this mimics a new process: VFApp reads the saved filter and UTC
        // choice back into the statics.
        VFConstants.setUTC(false);
        RuntimeEnvironment.getApplication().onCreate();
        // Start without arguments, so the saved centre and zoom are used and not overwritten.
        main = Host.start().get();

        IGeoPoint center = map().getMapCenter();
        assertEquals(58.5, center.getLatitude(), 0.05);
        assertEquals(20.5, center.getLongitude(), 0.05);
        assertEquals(7.0, map().getZoomLevelDouble(), 0.01);
        assertEquals(511 & ~(1 << CARGO), VesselsDownloader.FILTER);
        assertEquals(TimeZone.getTimeZone("UTC"), VFConstants.VF_DT_FORMAT.getTimeZone());
        assertEquals(View.VISIBLE, filterAction().findViewById(R.id.badge).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app over the Baltic (zoom 5) and waits for the first vessels. */
    private void start() {
        // Latitude 57, longitude 18, zoom 5.
        controller = Host.start(57, 18, 5);
        main = controller.get();
        Host.waitFor("the vessels in view", () -> !items().isEmpty());
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(VFConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private MapView map() {
        return (MapView) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
    }

    /**
     * Copies the overlay's items into a new list, so a snapshot taken earlier stays fixed while
     * the overlay changes; the lists are compared element by element with equals.
     */
    private List<VesselItem> items() {
        VesselsOverlay overlay = (VesselsOverlay) map().getOverlays().get(0);
        List<VesselItem> list = new ArrayList<>();
        for (int i = 0; i < overlay.size(); i++) list.add(overlay.getItem(i));
        return list;
    }

    private boolean has(Predicate<VesselItem> test) {
        return items().stream().anyMatch(test);
    }

    private VesselItem vessel(long mmsi) {
        // Throws instead of returning null, so a missing vessel fails with its MMSI in the
        // message.
        for (VesselItem v : items()) if (v.MMSI == mmsi) return v;
        throw new AssertionError(mmsi + " not on the map");
    }

    private Menu menuOf() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the item in the action bar menu, as a tap on it does. */
    private void menu(int id) {
        // Flags 0 act as a plain selection; pass then lets the work the item posts run.
        menuOf().performIdentifierAction(id, 0);
        pass(100);
    }

    private View filterAction() {
        // Lets pending toolbar and menu updates run before the action view is read.
        pass(100);
        return menuOf().findItem(R.id.map_menu_filter).getActionView();
    }

    /** Opens the filter dialog from its action view and unchecks the type with this bit. */
    private AlertDialog uncheckInFilter(int bit) {
        filterAction().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each type's box is found by a tag holding the bit's decimal value, for example "16" for
        // cargo.
        View box = dialog.findViewById(R.id.layout).findViewWithTag(String.valueOf(bit));
        // The box must start checked, so that the click unchecks it.
        assertTrue(((CheckBox) box).isChecked());
        box.performClick();
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result be applied before the test goes on.
        pass(50);
    }

    private void select(Spinner spinner, int position) {
        // A selection reaches the spinner's listener through the looper, so time must pass before
        // checking.
        spinner.setSelection(position);
        pass(200);
    }

    /** Taps the vessel's place on the map and lets the tap be confirmed. */
    private void tap(VesselItem vessel) {
        // Screen pixels of the vessel's position. DOWN and UP are sent 50 ms apart at the same
        // spot, then 600 ms pass, which is more than the platform's double-tap timeout, so the tap
        // is confirmed as single.
        Point p = map().getProjection().toPixels(vessel.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        pass(600);
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Sets the shadow's mobile network to connected or disconnected; the broadcast then tells
        // the app's receivers about the change.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, state));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pass(50);
    }

    /** Waits this much real time (the exit rule reads the wall clock), running the main looper. */
    private static void after(int ms) {
        long end = System.currentTimeMillis() + ms;
        // Returns once the wall clock reaches the end time, running the main looper in the
        // meantime.
        Host.waitFor(ms + " ms on the clock", () -> System.currentTimeMillis() >= end);
    }

    /** Lets this much main-looper time pass. */
    private static void pass(int ms) {
        int[] n = {0};
        // n counts condition checks, and each failed check is followed by 50 ms of looper time.
        // For pass(100), the checks see 0 and 50 and fail, and then 100 passes, so exactly 100 ms
        // run.
        Host.waitFor(ms + " ms", () -> n[0]++ * 50 >= ms);
    }
}
