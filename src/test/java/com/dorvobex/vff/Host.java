package com.dorvobex.vff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.activities.SplashScreenActivity;
import com.dorvobex.vff.constants.VFConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.VesselServer;

/**
 * Does the host's part under Robolectric for the launcher and the tests: the server replacement,
 * the display (Robolectric draws nothing by itself) and waiting for the app's background work.
 */
public final class Host {
    private static VesselServer server;

    private Host() {}

    /** Starts the server replacement once and hands its client to AndroidNetworking. */
    public static void useServer() {
        if (server == null) server = VesselServer.start();
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client());
    }

    /** Draws the activity's window on every frame, as a display would, from its first layout on. */
    public static void display(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            draw(activity);
            return true;
        });
    }

    /** Draws the activity's window into a bitmap. */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app as if the user had left the map at this view last time. */
    public static ActivityController<MainActivity> start(float lat, float lon, float zoom) {
        RuntimeEnvironment.getApplication().getSharedPreferences(VFConstants.PREFS_NAME, 0).edit()
                .putFloat(VFConstants.PREFS_CENTER_LAT, lat).putFloat(VFConstants.PREFS_CENTER_LON, lon)
                .putFloat(VFConstants.PREFS_ZOOM_LEVEL, zoom).commit();
        return start();
    }

    /** Launches SplashScreenActivity and follows it to MainActivity. */
    public static ActivityController<MainActivity> start() {
        useServer();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the splash screen to open the map", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).create();
        display(main.get());
        return main.start().postCreate(null).resume().visible();
    }
}
