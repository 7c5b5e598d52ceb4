/*
 * Checks the map screen end to end under Robolectric against the server Host starts. It covers the
 * splash screen loading the country table and opening MainActivity, the visible-ships label and
 * pins, the vessel popup, the track overlay, the satellite-vessel dialog, and saving a view with a
 * long press. setUp points networking at that server and resets the country table, the downloader
 * statics and the refresh delay. Each map test then starts at a chosen saved view and waits for
 * the label to fill. Expected names, values and counts come from the data that server returns.
 */
package com.dorvobex.vff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.activities.SplashScreenActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.TrackDownloader;
import com.dorvobex.vff.downloaders.VesselItem;
import com.dorvobex.vff.downloaders.VesselsDownloader;
import com.dorvobex.vff.overlays.TrackOverlay;
import com.dorvobex.vff.overlays.VesselsOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The map screen: start, vessels in view, vessel popup, track, satellite vessels, saving a view. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * NORDIC STAR's MID is 244660001 / 1000000 = 244, the key the country test reads as the
     * Netherlands.
     */
    private static final long NORDIC_STAR = 244660001, BALTIC_PEARL = 257120011;

    private MainActivity main;
    private MapView map;
    private VesselsOverlay pins;

    @Before
    public void setUp() {
        Host.useServer();
        // Empty at the start, so the splash test shows that the table is loaded from the server.
        VFConstants.CInfo.clear();
        VesselsDownloader.FILTER = 511;
        VesselsDownloader.SHOW_NAMES = 0;
        VesselsDownloader.HIDE_SAT = 0;
        MapFragment.DELAY_REFRESH_AUTO = 60000;
    }

    @Test
    public void splashLoadsCountriesAndOpensMap() throws Exception {
        // The splash screen opens the map by itself after loading; waitFor runs the looper until
        // the next activity is started.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Host.waitFor("the map to open", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The table is keyed by the MID as a short.
        VFConstants.CountryInfo nl = VFConstants.CInfo.get((short) 244);
        assertEquals("Netherlands", nl.name);
        assertEquals(R.drawable.flag_nl, nl.flagRId);
        // The table is also cached as cinfo.json in the files folder.
        File cache = new File(splash.getFilesDir(), "cinfo.json");
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("\"Netherlands\""));
    }

    @Test
    public void splashTurnedDuringItsDelayStillOpensTheMap() {
        ActivityController<SplashScreenActivity> ctl = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Recreating during the splash delay checks that the new instance still finishes and opens
        // the map.
        ctl.recreate();
        Activity turned = ctl.get();
        Host.waitFor("the turned splash screen to finish", turned::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void labelShowsTotalThenVisibleAndMapHoldsTheVessels() {
        // The saved type filter (VFApp applies "map_filter" at its start): cargo ships only.
        VesselsDownloader.FILTER = 1 << 4;
        // In this view: NORDIC STAR, BALTIC PEARL (cargo), BALTIC NORDIC (passenger) and two satellite positions.
        start(58.4f, 20.0f, 7);
        TextView label = main.findViewById(R.id.lblVisibleShips);

        // The label's arguments are 5, all vessels in the view, and 2, the cargo ships the filter
        // leaves.
        assertEquals(main.getString(R.string.main_subtitle, 5, 2), label.getText().toString());
        assertEquals(2, pins.size());
        assertNotNull(vessel(NORDIC_STAR));
        assertNotNull(vessel(BALTIC_PEARL));
    }

    @Test
    public void tapOnVesselOpensPopupWithShipInfoAndCloseOrTapElsewhereClosesIt() {
        start(57.45f, 19.9f, 8);
        // Taken before the tap, so the ETA assertion still passes if a minute boundary passes
        // while the popup loads.
        long before = System.currentTimeMillis();
        tap(vessel(NORDIC_STAR).getPoint());
        TextView name = waitForPopup();

        assertEquals("NORDIC STAR", name.getText().toString());
        assertEquals("Type: Cargo ship", text(R.id.VesselDetailsType));
        assertEquals("Destination: TALLINN", text(R.id.VesselDetailsDest));
        String eta = text(R.id.VesselDetailsETA);
        assertTrue(eta, eta.equals("ETA: " + eta(before)) || eta.equals("ETA: " + eta(System.currentTimeMillis())));
        // Course and speed, each shown to one decimal.
        assertEquals("Course / Speed: 42.0\u00b0 / 14.2 kn", text(R.id.VesselDetailsCogSog));
        ImageView flag = map.findViewById(R.id.VesselDetailsFlag);
        // The flag comes from MID 244.
        assertEquals(R.drawable.flag_nl, shadowOf(flag.getDrawable()).getCreatedFromResId());

        map.findViewById(R.id.VesselDetailsCloseImg).performClick();
        Host.waitFor("the popup to close", () -> map.findViewById(R.id.VesselDetailsName) == null);

        tap(vessel(NORDIC_STAR).getPoint());
        waitForPopup();
        // A point 20 px inside the lower-left corner, on open sea, which closes the popup.
        tap(map.getProjection().fromPixels(20, map.getHeight() - 20));
        Host.waitFor("a tap on the sea to close the popup", () -> map.findViewById(R.id.VesselDetailsName) == null);
    }

    @Test
    public void trackButtonDrawsTrackAndTapOnTrackPointShowsItsTimeCourseAndSpeed() {
        start(57.3f, 19.7f, 10);
        // Overlay index 1 holds the track; index 0 holds the pins.
        TrackOverlay track = (TrackOverlay) map.getOverlays().get(1);
        tap(vessel(NORDIC_STAR).getPoint());
        waitForPopup();

        map.findViewById(R.id.VesselDetailsBtnTrack).performClick();
        // More than two points means the track has arrived; the button also closes the popup.
        Host.waitFor("the track", () -> track.getPoints().size() > 2);
        assertNull(map.findViewById(R.id.VesselDetailsName));

        // A track point on screen, well away from the vessel itself.
        Point ship = map.getProjection().toPixels(vessel(NORDIC_STAR).getPoint(), null);
        TrackDownloader.TrackItem point = null;
        // Iterates a copy and keeps the last TrackItem that lies more than 20 px inside every edge
        // and over 60 px from the ship, so that the tap hits the point and not the vessel.
        for (GeoPoint gp : new ArrayList<>(track.getPoints())) {
            Point p = map.getProjection().toPixels(gp, null);
            if (gp instanceof TrackDownloader.TrackItem && p.x > 20 && p.x < map.getWidth() - 20 && p.y > 20
                    && p.y < map.getHeight() - 20 && Math.hypot(p.x - ship.x, p.y - ship.y) > 60)
                point = (TrackDownloader.TrackItem) gp;
        }
        assertNotNull("no track point on screen", point);
        // The label text: time, two spaces, then course and speed stored in tenths, so a cog of
        // 425 prints as 42.5°.
        String shown = String.format(Locale.US, "%s  %.1f\u00b0 / %.1f kn",
                VFConstants.VF_DT_FORMAT.format(new Date(point.ts * 1000L)), point.cog / 10f, point.sog / 10f);
        // The label is not drawn before the point is tapped.
        assertFalse(drawnTexts().contains(shown));

        tap(point);
        // The test expects the vessel overlay to be told to skip the tap that the track took.
        assertTrue(pins.skipTap);
        assertTrue(drawnTexts().contains(shown));
    }

    @Test
    public void tapOnSatelliteVesselOpensDialogWhoseSwitchHidesSatelliteVessels() {
        start(58.4f, 20.0f, 7);
        // A satellite position at exactly this point.
        tap(new GeoPoint(58.4, 20.0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Tanker", ((TextView) dialog.findViewById(R.id.SatType)).getText().toString());
        assertEquals("Last seen: 5 hours", ((TextView) dialog.findViewById(R.id.SatLastSeen)).getText().toString());
        assertNull("a satellite vessel is not selected", map.findViewById(R.id.VesselDetailsName));

        Switch show = dialog.findViewById(R.id.switch_sat);
        assertTrue(show.isChecked());
        show.performClick();
        Spinner filter = main.findViewById(R.id.filter_my_ships);
        // Turning the switch off hides satellite vessels and moves the spinner to 1; turning it on
        // again brings back the two satellite positions and moves the spinner to 0.
        Host.waitFor("satellite vessels to be hidden", () -> VesselsDownloader.HIDE_SAT == 1 && phantoms() == 0);
        assertEquals(1, filter.getSelectedItemPosition());
        show.performClick();
        Host.waitFor("satellite vessels to be shown", () -> VesselsDownloader.HIDE_SAT == 0 && phantoms() == 2);
        assertEquals(0, filter.getSelectedItemPosition());

        dialog.findViewById(R.id.btn_read_more).performClick();
        // Read more opens the URL from the string resource.
        Intent readMore = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, readMore.getAction());
        assertEquals(main.getString(R.string.sat_access_read_more_url), readMore.getDataString());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void longPressSavesTheViewWithNameBoundsZoomAndThumbnail() throws Exception {
        start(58.4f, 20.0f, 7);
        BoundingBox box = map.getBoundingBox();
        long down = SystemClock.uptimeMillis();
        // Holds a finger down; waitFor runs the looper past the long-press timeout until the
        // dialog appears, and only then is UP sent.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 60, 0));
        Host.waitFor("the save view dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 60, 0));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.fav_view_thumbnail)).getDrawable());
        TextView name = dialog.findViewById(R.id.fav_view_name);
        View add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The add button stays disabled for an empty or two-letter name and becomes enabled at
        // three letters.
        assertFalse(add.isEnabled());
        name.setText("Go");
        assertFalse(add.isEnabled());
        name.setText("Got");
        assertTrue(add.isEnabled());
        add.performClick();
        Host.waitFor("the dialog to close", () -> !dialog.isShowing());

        // The saved views file holds one object, whose bounds must match the box taken before the
        // press.
        JSONArray views = new JSONArray(new String(Files.readAllBytes(
                new File(main.getFilesDir(), "my_views.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, views.length());
        JSONObject view = views.getJSONObject(0);
        assertEquals("Got", view.getString("name"));
        assertEquals(7, view.getDouble("zoom"), 1e-6);
        assertEquals(box.getLatSouth(), view.getDouble("latMin"), 1e-6);
        assertEquals(box.getLonWest(), view.getDouble("lonMin"), 1e-6);
        assertEquals(box.getLatNorth(), view.getDouble("latMax"), 1e-6);
        assertEquals(box.getLonEast(), view.getDouble("lonMax"), 1e-6);
        // The thumbnail lives in VIEWS_THUMBS under the saved name.
        File thumb = new File(VFApp.VIEWS_THUMBS, view.getString("thumbname"));
        assertTrue(thumb.isFile() && thumb.length() > 0);
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app over the given saved map view and waits for the vessels in it. */
    private void start(float lat, float lon, float zoom) {
        main = Host.start(lat, lon, zoom).get();
        map = (MapView) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        pins = (VesselsOverlay) map.getOverlays().get(0);
        TextView label = main.findViewById(R.id.lblVisibleShips);
        // The label's text shows that the first download has been applied.
        Host.waitFor("the vessels in view", () -> label.getText().length() > 0);
    }

    private VesselItem vessel(long mmsi) {
        for (int i = 0; i < pins.size(); i++)
            if (pins.getItem(i).MMSI == mmsi) return pins.getItem(i);
        // Returns null when the vessel is missing, so the caller's assertNotNull reports it.
        return null;
    }

    private int phantoms() {
        int n = 0;
        for (int i = 0; i < pins.size(); i++)
            if (pins.getItem(i).isPhantom()) n++;
        return n;
    }

    /** A finger tap on the map at the point, then the wait until the tap is confirmed as single. */
    private void tap(IGeoPoint gp) {
        Point p = map.getProjection().toPixels(gp, null);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Idles for the platform's double-tap timeout plus 50 ms, so the gesture detector confirms
        // a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    private TextView waitForPopup() {
        Host.waitFor("the vessel popup", () -> map.findViewById(R.id.VesselDetailsName) != null
                && ((TextView) map.findViewById(R.id.VesselDetailsName)).getText().length() > 0);
        return map.findViewById(R.id.VesselDetailsName);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static String eta(long nowMillis) {
        SimpleDateFormat f = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected ETA is now plus 14 h (50,400,000 ms), in UTC and to the minute.
        return f.format(new Date(nowMillis + 14 * 3600000L));
    }

    /** The texts a draw of the map writes. */
    private List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // A Canvas that records each string passed to this drawText overload while still drawing
        // it, so a full draw of the map lists the labels it writes.
        map.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }
}
