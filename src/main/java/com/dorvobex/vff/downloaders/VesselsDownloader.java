/*
 * Requests a binary list of vessels for the overlay's current area on the app's thread pool and
 * parses it straight into overlay items. Once the response is closed, it posts work to the app
 * handler, which either refreshes or clears the overlay and reports the visible and total counts.
 * The static FILTER, SHOW_NAMES and HIDE_SAT settings are read each time a request is built, so
 * changing them only affects the next download.
 */
package com.dorvobex.vff.downloaders;

import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.dorvobex.vff.VFApp;
import com.dorvobex.vff.overlays.VesselsOverlay;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.osmdroid.util.BoundingBox;

/** Downloads a list of vessels in a given area from the Vessel Finder website
 *
 *       bbox - lon_min, lat_min, lon_max, lat_max of current display area, in degree * 600000
 *       zoom - current map zoom level, limited to 2-18
 *       filter - bitmask of ship types to display
 *       mmsi - MMSI number of selected ship
 *       show_names - 0 or 1
 *       ssp - value of HIDE_SAT
 *
 *  It runs on the app's thread pool
 */
public class VesselsDownloader {
    /**
     * The placeholders are filled by addPathParameter, with each bound given in degrees times
     * 600000 and truncated to an int.
     */
    private static final String GET_VESSELS_URL_FORMAT =
            "https://www.vesselfinder.com/api/mv3/map?bbox={lon_min},{lat_min},{lon_max},{lat_max}";
    public static int FILTER = 511; // Bitmask of ship types to display, 0x01ff
    public static int SHOW_NAMES = 0;
    public static int HIDE_SAT = 0;

    public interface CallbackInterface {
        /** The download has finished */
        void DownloadFinish(int numVisible, int numTotal);
    }


    /**
     * Get a new list of vessel info from the server and put them in the map overlay
     */
    public VesselsDownloader(final VesselsOverlay overlay, final CallbackInterface callback) {

        final Handler appHandler = VFApp.getAppHandler();
        final BoundingBox bbox = overlay.bbox;
        // Rounds to the nearest level and then clamps it: 13.6 gives floor(14.1) = 14, while 1.2
        // gives 1, which is raised to 2.
        final int zoom = Math.min(18, Math.max(2, (int) Math.floor(overlay.zoom + 0.5)));
        final int mmsi = (int) overlay.getSelShipMMSI();
        // The record layout depends on this value, because names, sizes and heading are read only
        // when it is true, so it must match the zoom that is sent.
        final boolean full = zoom >= 14;

        AndroidNetworking.get(GET_VESSELS_URL_FORMAT)
                .addPathParameter("lon_min", String.valueOf((int)(bbox.getLonWest() * 600000)))
                .addPathParameter("lat_min", String.valueOf((int)(bbox.getLatSouth() * 600000)))
                .addPathParameter("lon_max", String.valueOf((int)(bbox.getLonEast() * 600000)))
                .addPathParameter("lat_max", String.valueOf((int)(bbox.getLatNorth() * 600000)))
                .addQueryParameter("zoom", String.valueOf(zoom))
                .addQueryParameter("filter", String.valueOf(FILTER))
                .addQueryParameter("mmsi", String.valueOf(mmsi))
                .addQueryParameter("show_names", String.valueOf(SHOW_NAMES))
                .addQueryParameter("ssp", String.valueOf(HIDE_SAT))
                .setTag("VesselsDownloader")
                .doNotCacheResponse()
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response httpResp) {
                        // A new Counters object is made for each response and captured by the
                        // posted lambda, which carries the results across threads.
                        Counters counters = new Counters();
                        ResponseBody responseBody = httpResp.body();
                        if (responseBody != null ) {
                            // Parsing runs on the pool thread and adds items to the overlay as
                            // each record is read.
                            parseStream(counters, responseBody.source(), overlay, mmsi, full, (SHOW_NAMES==1));
                        }
                        httpResp.close();
                        // Posting to the app handler runs the overlay refresh and the callback on
                        // the handler's thread, after the response has been closed.
                        appHandler.post(() -> {
                            if (counters.error) {
                                overlay.clear();
                            } else {
                                overlay.update();
                            }
                            callback.DownloadFinish(counters.visible, counters.total);
                        });
                    }
                    @Override
                    public void onError(ANError error) {
                        // Errors are only logged, so neither the overlay nor the callback is
                        // touched.
                        Log.e("VF", error.getErrorDetail());
                    }
                });

    }

    /** Cancel any current download */
    public void cancel() {
        // Cancels by tag, which stops any request built by this class, whichever instance started
        // it.
        AndroidNetworking.forceCancel("VesselsDownloader");
    }

    /**
     * Parse an incoming stream with a list of vessels and put the results in the map
     */
    private static void parseStream(Counters counters, BufferedSource rs, final VesselsOverlay overlay, int selShipMMSI, boolean full, boolean showNames) {
        Flags flags = new Flags(0);
        try {
            // A 4-byte header is skipped, followed by three big-endian ints: the total count, the
            // number of named records and the number of position-only records.
            rs.skip(4);
            int total = rs.readInt();
            int idWithNames = rs.readInt();
            int idOnly = rs.readInt();
            for (int i = 0; i < idWithNames; i++) {
                // Masking keeps the 16-bit flag word unsigned.
                flags.setValue(rs.readShort() & 0xFFFF);
                int mmsi = rs.readInt();
                int tlat = rs.readInt();
                int tlon = rs.readInt();
                double lat = tlat / 600000d;
                double lon = tlon / 600000d;
                String name = null;
                // Only the selected ship's record carries 4 skipped bytes before its name and a
                // timestamp int after it.
                if (mmsi == selShipMMSI) rs.skip(4);
                // The name is prefixed by an unsigned length byte, so it can be 0 to 255 UTF-8
                // bytes long.
                if (mmsi == selShipMMSI || showNames || full) name = rs.readUtf8(rs.readByte() & 0xFF);
                int ts = (mmsi == selShipMMSI) ? rs.readInt() : 0;
                short a = 0, b = 0, c = 0, d = 0, heading = 511;
                if (full) {
                    a = rs.readShort();
                    b = rs.readShort();
                    c = rs.readShort();
                    d = rs.readShort();
                }
                if (full || flags.isSAR()) {
                    heading = rs.readShort();
                    // A negative value is replaced with the same 511 that is used when no heading
                    // is sent.
                    if (heading < 0) heading = 511;
                }
                // ts is passed as timeMax, so VesselItem stores it times 1000 and marks the vessel
                // in range when it is 0.
                overlay.addItem(new VesselItem(mmsi, lat, lon, name, a, b, c, d, heading, flags.getValue(), ts, ""));
            }
            // Each position-only record is 11 bytes long: latitude, longitude, an age byte, an
            // icon byte and a colour byte, with no MMSI or name.
            for (int i = 0; i < idOnly; i++) {
                int tlat = rs.readInt();
                double lat = tlat / 600000d;
                int tlon = rs.readInt();
                double lon = tlon / 600000d;

                int min = rs.readByte() & 0xFF;
                String lastSeen;
                // Values below 126 are minutes; higher values keep their low 6 bits, so 130 gives
                // 2, which becomes "2 hours".
                if (min < 126) {
                    lastSeen = min + " min";
                } else {
                    min &= 0x3F;
                    if (min < 24) {
                        lastSeen = min + " hour";
                    } else {
                        lastSeen = min + " day";
                    }
                    if (min > 1) {
                        lastSeen += "s";
                    }
                }

                int iconIndex = rs.readByte() & 0xFF;
                int colorAndOld = rs.readByte() & 0xFF;
                // Packs the VesselItem flag layout: bit 14 stores size 1, so getIconSize returns
                // 0; bit 4 of colorAndOld becomes the old flag, and the low nibble becomes the
                // colour in bits 4-7.
                flags.setValue(0x4000 | (iconIndex & 0x3F) << 8 | ((colorAndOld >> 4) & 1)
                        | 4 /* phantom */ | 8 /* satellite */ | (colorAndOld & 0xF) << 4);

                overlay.addItem(new VesselItem(0, lat, lon, null, (short) 0, (short) 0, (short) 0, (short) 0, (short) 511, flags.getValue(), 0, lastSeen));
            }
            // The visible count covers only the records in this response, while total comes from
            // the header.
            counters.visible = idWithNames + idOnly;
            counters.total = total;
        } catch (IOException e) {
            Log.i("VF",  "IOException: " + e);
            counters.error = true;
        }
    }

    /**
     * A single mutable instance is reused for every record in a parse.
     */
    private final static class Flags {
        private int data = 0;
        Flags(int value) { setValue(value); }
        void setValue(int value) { data = value; }
        int getValue() { return data; }
        boolean isSAR() { return (data & 2) != 0; }
    }

    private final static class Counters {
        boolean error = false;
        int total = 0;
        int visible = 0;
    }
}
