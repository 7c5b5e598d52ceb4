package com.dorvobex.vff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import com.androidnetworking.AndroidNetworking;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.VesselsDownloader;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: shared handler, thread pool, preferences and folders, and the Pro dialog.
 */
public class VFApp extends Application {
    /** This build's version; MainActivity compares the server's supported version with it. */
    public static final int VERSION_NUM = 1;

    /** Folder of the saved views' thumbnails, and osmdroid's tile cache folder; set in onCreate. */
    public static String VIEWS_THUMBS;
    public static String CACHE_DIR;

    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static Handler appHandler;
    private static AlertDialog proDialog;

    private SharedPreferences pref;

    @Override
    public void onCreate() {
        super.onCreate();
        appHandler = new Handler(getMainLooper());
        AndroidNetworking.initialize(getApplicationContext());

        File thumbs = new File(getFilesDir(), "thumbs");
        File cache = new File(getCacheDir(), "tiles");
        //noinspection ResultOfMethodCallIgnored
        thumbs.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        cache.mkdirs();
        VIEWS_THUMBS = thumbs.getPath();
        CACHE_DIR = cache.getPath();

        // Saved choices that nothing else applies at start; MapFragment writes the same keys.
        VesselsDownloader.FILTER = getPref().getInt(VFConstants.PREF_MAP_FILTER, 511);
        VFConstants.setUTC(getPref().getBoolean(VFConstants.PREF_USE_UTC, false));
    }

    public static Handler getAppHandler() {
        return appHandler;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public SharedPreferences getPref() {
        if (pref == null) pref = getSharedPreferences(VFConstants.PREFS_NAME, MODE_PRIVATE);
        return pref;
    }

    public void freePref() {
        pref = null;
    }

    /** The MID: the first three digits of a nine-digit MMSI, e.g. 244123456 gives 244. */
    public static short getMid(long mmsi) {
        return (short) (mmsi / 1000000);
    }

    public static String Lat2Text(double lat) {
        return toDMS(lat, lat < 0 ? "S" : "N");
    }

    public static String Lon2Text(double lon) {
        return toDMS(lon, lon < 0 ? "W" : "E");
    }

    /** Degrees, minutes and seconds as MyViewsFragment shows them, e.g. -12.5 gives "12°30´00.0″ S". */
    private static String toDMS(double value, String hem) {
        double coord = Math.abs(value);
        int degrees = (int) coord;
        float minutes = (float) ((coord - degrees) * 60d);
        int wholeMinutes = (int) minutes;
        return String.format(Locale.US, "%d%c%02d%c%04.1f%c %s", degrees, '\u00b0', wholeMinutes,
                '\u00b4', (minutes - wholeMinutes) * 60f, '\u2033', hem);
    }

    /** Tells the user that the feature comes with the Pro version. */
    public static void showProDialog(Activity activity) {
        hideProDialog();
        proDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.pro_dialog_title)
                .setMessage(R.string.pro_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        proDialog.show();
    }

    public static void hideProDialog() {
        if (proDialog != null) {
            proDialog.dismiss();
            proDialog = null;
        }
    }
}
