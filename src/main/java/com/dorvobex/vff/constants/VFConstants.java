/*
 * Holds app-wide constants and two pieces of shared mutable state. One is a date formatter whose
 * pattern and time zone setUTC switches at runtime; the other is a country lookup map keyed by MID
 * that the resources loader fills. Both are static, so any change is seen by every later user.
 */
package com.dorvobex.vff.constants;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class VFConstants {
    private VFConstants() {}

//    Common constants:
    public final static String HOST = "https://www.vesselfinder.com";
    public static final SimpleDateFormat VF_DT_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);//  Visible date & time format
    /**
     * Changes the single shared formatter, so every later format call, such as a ship's last
     * report time, follows the latest choice. With UTC on, the trailing " z" adds the zone name to
     * each formatted string.
     */
    public static void setUTC(boolean useUTC) {
        if (useUTC) {
            VFConstants.VF_DT_FORMAT.applyPattern("MMM dd, yyyy HH:mm z");
            VFConstants.VF_DT_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            VFConstants.VF_DT_FORMAT.applyPattern("MMM dd, yyyy HH:mm");
            VFConstants.VF_DT_FORMAT.setTimeZone(TimeZone.getDefault());
        }
    }
    /**
     * The loader and readers lock on this map itself, and the loader clears and refills it as a
     * whole.
     */
    public static final HashMap<Short, CountryInfo> CInfo = new HashMap<>();

//    --- Preferences:
    public static final String PREFS_NAME = "com.dorvobex.vff.prefs";
    public static final String PREF_MAP_SCALE_TO_DPI = "map_scale_to_dpi";
    public static final String PREF_MAP_BTN_ZOOM = "map_btn_zoom";
    public static final String PREF_MAP_FILTER = "map_filter";
    public static final String PREF_USE_UTC = "UTC";
    public static final String PREF_SHOW_NAMES = "showNames";
    public static final String PREFS_CENTER_LAT = "canterLat";
    public static final String PREFS_CENTER_LON = "canterLon";
    public static final String PREFS_ZOOM_LEVEL = "zoomLevelFloat";
    public static final String PREFS_SHIP_FILTER = "shipFilter";
    public static final String PREFS_SHOW_SCALE_BAR = "showScaleBar";

//    --- Static classes:
    public static class CountryInfo {
        public String name;
        public int flagRId;
    }

//  --- Maps filter types:
//    Ship Type codes by color:
    public static final String[] Color2ShipType =
        {"Other type / Auxiliary",
         "Unknown type",
         "High speed craft",
         "Passenger ship",
         "Cargo ship",
         "Fishing vessel",
         "Tanker",
         "SAR/Military",
         "Yacht / sailing vessel"
        };
}
