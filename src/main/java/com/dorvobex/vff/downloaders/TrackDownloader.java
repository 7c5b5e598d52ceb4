package com.dorvobex.vff.downloaders;

import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.dorvobex.vff.VFApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/** Downloads data for a given vessel direct from the Vessel Finder website and parses the result into a track array
 *
 *  MMSI    MMSI number for the selected ship
 *
 *  It runs on the app's thread pool
 *
 *  After the download has been parsed it calls a given "CallBack" interface
 */
public class TrackDownloader {
    private static final String GET_SHIP_TRACK_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/track/{MMSI}";

    public interface CallbackInterface {
        /** The download has finished */
        void DownloadFinish(GeoPoint selShipGp);
    }


    public TrackDownloader(final ArrayList<TrackItem> track, final long mmsi, final GeoPoint selShipGP,
                           final CallbackInterface callback, boolean cancelPrevious) {

        // Cancelling by tag drops any track request still in flight, so an older response cannot
        // overwrite the track after a newer vessel was selected.
        if (cancelPrevious) AndroidNetworking.forceCancel("TrackDownloader");

        AndroidNetworking.get(GET_SHIP_TRACK_URL_FORMAT)
                .setTag("TrackDownloader")
                .addPathParameter("MMSI", String.valueOf(mmsi))
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response dlResp) {
                        ResponseBody resBody = dlResp.body();
                        if (resBody != null) {
                            byte[] btrk = null;
                            try {
                                // On a read failure btrk stays null, parseTrack returns null and
                                // the existing track is left untouched, but the callback still
                                // fires.
                                btrk = resBody.bytes();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            ArrayList<TrackItem> newTrack = parseTrack(btrk, selShipGP);
                            // The caller's list is locked while it is swapped, so readers holding
                            // the same lock never see it half cleared.
                            synchronized (track) {
                                if (newTrack != null) {
                                    track.clear();
                                    track.addAll(newTrack);
                                }
                            }
                        }
                        // The callback runs on the thread pool thread, not the main thread, and is
                        // skipped entirely when the request fails in onError.
                        callback.DownloadFinish(selShipGP);
                        dlResp.close();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("VF", error.getErrorDetail());
                    }
                });
    }


    /** Parse the compact packed format of a vessel's track list
     *
     *  Arrives as a 16 bytes per point array in this packed format
     *
     *  The points are read from the end, filtered, and the resulting list is reversed
     *
     *  The final list is in unpacked format
     */
    @Nullable
    private static ArrayList<TrackItem> parseTrack(byte[] btrk, IGeoPoint startPoint) {
        if (btrk == null) return null;

        GeoPoint prevInflated = new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude());
        TrackItem newItem;
        GeoPoint curInflated = new GeoPoint(0d, 0d);
        double inflatedDelta;
        float inflatedSpeed;

        double lon, lat;
        short cog, sog;
        int ts, offset, lastTimeSec;

        lastTimeSec = (int) (System.currentTimeMillis() / 1000);
        // Trailing bytes that do not fill a full 16-byte record are ignored; fewer than two
        // records yield an empty list, not null.
        int count = btrk.length / 16;
        ArrayList<TrackItem> rtrack = new ArrayList<>(count);

        // the records are read backwards, the very last record is not used
        for (int i = count - 2; i >= 0; i--) {
            offset = i * 16;

            // seconds that positions were recorded, relative to 1 Jan 1970, UTC time
            ts = (btrk[offset] & 0xFF) << 24 | (btrk[offset + 1] & 0xFF) << 16 | (btrk[offset + 2] & 0xFF) << 8
                    | (btrk[offset + 3] & 0xFF);

            // Each 32-bit field is big-endian and XORed with a fixed mask, as the cog and sog
            // fields are with the 16-bit mask.
            lon = ((btrk[offset + 4] & 0xFF) << 24 | (btrk[offset + 5] & 0xFF) << 16 | (btrk[offset + 6] & 0xFF) << 8
                    | (btrk[offset + 7] & 0xFF)) ^ 0x55555555; // 1431655765

            lat = ((btrk[offset + 8] & 0xFF) << 24 | (btrk[offset + 9] & 0xFF) << 16 | (btrk[offset + 10] & 0xFF) << 8
                    | (btrk[offset + 11] & 0xFF)) ^ 0x55555555; // 1431655765

            // direction in 1/10 of degree
            cog = (short) (((btrk[offset + 12] & 0xFF) << 8 | (btrk[offset + 13] & 0xFF)) ^ 0x5555);

            // speed over ground
            sog = (short) (((btrk[offset + 14] & 0xFF) << 8 | (btrk[offset + 15] & 0xFF)) ^ 0x5555);

            newItem = new TrackItem(0d, 0d);
            newItem.ts = ts;
            // Coordinates are stored in degrees times 600000, so 30000000 becomes 50.0 degrees.
            curInflated.setCoords(lat / 600000d, lon / 600000d);
            newItem.setCoords(curInflated.getLatitude(), curInflated.getLongitude());
            newItem.cog = cog;
            newItem.sog = sog;

            double inflatedDist = prevInflated.distanceToAsDouble(curInflated);  // m

            if (inflatedDist > 0) {
                // Elapsed seconds since the previously kept point, divided by the knots per m/s,
                // so the speed is in knots: 3600 s gives about 1852, and 10000 m over that gap
                // about 5.4 kn.
                double timeFactor = (lastTimeSec - newItem.ts) / 1.9438444924406046;
                // A point stamped at or after the previous one gets speed 0 and is always kept.
                inflatedSpeed = timeFactor > 0 ? (float) (inflatedDist / timeFactor) : 0f;
            } else {
                // A point at exactly the previous kept position is given a value above the 35
                // limit so it is dropped as a duplicate.
                inflatedSpeed = 100;
            }

            if (inflatedSpeed < 35) { // points implying a higher speed are dropped
                // keep slow points and points far enough from the previous kept one
                if (inflatedSpeed < 2 || inflatedDist >= 50) {
                    // Only kept points advance the reference time and position, so the next check
                    // measures from the last accepted point.
                    lastTimeSec = newItem.ts;
                    prevInflated.setCoords(curInflated.getLatitude(), curInflated.getLongitude());
                    rtrack.add(newItem);
                }
            }
        }

        // Drop a middle point lying beyond the next one while the course changes by less than 90 degrees
        short dCog;
        TrackItem i1, i2, i3;
        for (int i = 2, size = rtrack.size(); i < size; i++) {
            i1 = rtrack.get(i - 2);
            i2 = rtrack.get(i - 1);
            i3 = rtrack.get(i);
            // Course is in tenths of a degree; differences past 1800 wrap, so 3500 and 100 give
            // 200, i.e. 20 degrees.
            dCog = (short) (Math.abs(i1.cog - i3.cog));
            if (dCog > 1800) {
                dCog = (short) (3600 - dCog);
            }
            if (dCog < 900) {
                prevInflated.setCoords(i1.getLatitude(), i1.getLongitude());
                curInflated.setCoords(i2.getLatitude(), i2.getLongitude());
                inflatedDelta = prevInflated.distanceToAsDouble(curInflated);
                curInflated.setCoords(i3.getLatitude(), i3.getLongitude());
                if (prevInflated.distanceToAsDouble(curInflated) < inflatedDelta) {
                    // Removing the middle item and stepping i back keeps the next pass on the new
                    // neighbours; size tracks the shrunken list.
                    rtrack.remove(--i);
                    size--;
                }
            }
        }

        // Drop points separated by more than 2 hours from both neighbours
        for (int i = 2, size = rtrack.size(); i < size; i++) {
            i1 = rtrack.get(i - 2);
            i2 = rtrack.get(i - 1);
            i3 = rtrack.get(i);
            // The list is still newest first here, so earlier items have larger timestamps and the
            // differences are positive.
            if ((i1.ts - i2.ts > 7200) && (i2.ts - i3.ts > 7200)) {
                rtrack.remove(--i);
                size--;
            }
        }
        // Reversing gives oldest first order for the caller.
        Collections.reverse(rtrack);
        return rtrack;
    }


    public static class TrackItem extends GeoPoint {
        /** seconds since the epoch */
        public int ts;
        /** course over ground, in deg*10 */
        public short cog;
        /** speed over ground */
        public short sog;

        TrackItem(double lat, double lon) {
            super(lat, lon);
        }
    }
}
