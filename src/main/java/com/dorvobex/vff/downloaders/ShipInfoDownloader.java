/*
 * Fetches full details for one ship by MMSI and turns the JSON into a ShipInfoData for the caller.
 * All requests share one tag, so start cancels any earlier details request. The parsed result goes
 * to downloadFinish from the networking library's response callback. Parsing also rewrites the
 * static photo id and name arrays of ShipPhotosFragment, so the photo screen reflects the last
 * ship parsed.
 */
package com.dorvobex.vff.downloaders;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vff.ShipPhotosFragment;
import com.dorvobex.vff.constants.VFConstants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShipInfoDownloader {
    private final CallbackInterface callbackInterface;

    private static final String GET_SHIP_INFO_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/shipdetails/{MMSI}/0";
    /**
     * Shared by all instances. Each constructor sets it to UTC again, so ETA text ignores setUTC.
     */
    private static final SimpleDateFormat ETAFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);

    public static final class ShipInfoData {
        public String name = "";
        public String eta;
        public long imo;
        public int cog = 1023;
        public int sog = 3600;
        public String type;
        public int year;
        public String last_report;
        public String dest;
        public String callsign;
        public int draught;
        public int gt;
        public int dwt;
        public String size;
        public double lat;
        public double lon;
    }

    public interface CallbackInterface {
        void downloadFinish(final ShipInfoData sid);
    }

    public ShipInfoDownloader(final CallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
        ETAFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void start(long MMSI) {
        String TAG = "ShipInfoDownloader";
        AndroidNetworking.forceCancel(TAG);
        AndroidNetworking.get(GET_SHIP_INFO_URL_FORMAT)
                .addPathParameter("MMSI", String.valueOf(MMSI))
                .setTag(TAG)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jInfo) {
                        ShipInfoData info = parseFullData(jInfo);
                        callbackInterface.downloadFinish(info);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On failure only the message is logged, and downloadFinish is not called.
                        Log.e("VF", String.valueOf(anError.getMessage()));
                    }
                });
    }

    private ShipInfoData parseFullData(JSONObject j) {
        ShipInfoData info = new ShipInfoData();

        long l = j.optLong("etaTS", 0);
        info.eta = "N/A";
        // etaTS and ts arrive in seconds and are turned into milliseconds. A value of 0, or a
        // missing key, gives "N/A".
        if (l != 0) info.eta = ETAFormat.format(l * 1000);

        info.name = j.optString("ais_name").trim();
        // Coordinates arrive as integers with 600000 units per degree, so 30000000 / 600000.0 =
        // 50.0.
        info.lat = j.optInt("lat", 0) / 600000.0;
        info.lon = j.optInt("lon", 0) / 600000.0;
        info.imo = j.optLong("imo", 0);
        info.type = j.optString("type").trim();
        info.year = j.optInt("y", 0);

        l = j.optLong("ts", 0);
        info.last_report = "N/A";
        // Uses the shared display format, so the choice made through setUTC applies here.
        if (l != 0) info.last_report = VFConstants.VF_DT_FORMAT.format(l * 1000);

        info.dest = j.optString("dest").trim();
        if (info.dest.isEmpty()) info.dest = "N/A";
        info.callsign = j.optString("callsign").trim();
        if (info.callsign.isEmpty()) info.callsign = "N/A";

        // A missing speed or course gets its fallback number rather than 0.
        info.sog = j.optInt("sog", 1023);
        info.cog = j.optInt("cog", 3600);

        info.draught = j.optInt("draught", 0);
        info.gt = j.optInt("gt", 0);
        info.dwt = j.optInt("dw", 0);

        int al = j.optInt("al", 0);
        int aw = j.optInt("aw", 0);
        // Both length and width must be positive. For example, al 180 and aw 30 give "180 x 30 m".
        if (al > 0 && aw > 0) info.size = String.format(Locale.US, "%1$d x %2$d m", al, aw);
        else info.size = "N/A";

        // An empty "pic" clears both arrays. Otherwise the arrays are filled only when both lists
        // exist and have equal lengths, which keeps ids and names index-aligned.
        if (j.optString("pic").trim().isEmpty()) {
            ShipPhotosFragment.photo_ids = null;
            ShipPhotosFragment.photo_names = null;
        } else {
            JSONArray ids = j.optJSONArray("related_ids");
            JSONArray pics = j.optJSONArray("related_pics");
            if (ids == null || pics == null || ids.length() != pics.length()) {
                ShipPhotosFragment.photo_ids = null;
                ShipPhotosFragment.photo_names = null;
                Log.e("VF", "ERROR PICS");
                Log.e("VF", "IDS NULL: " + (ids == null) + ", NAMES NULL: " + (pics == null));
                Log.e("VF", "IDS Size: " + (ids == null ? 0 : ids.length()) + ", NAMES Size: " + (pics == null ? 0 : pics.length()));
            } else {
                int size = ids.length();
                ShipPhotosFragment.photo_ids = new int[size];
                ShipPhotosFragment.photo_names = new String[size];
                for (int i = 0; i < size; i++) {
                    // Ids arrive as strings, and a missing entry becomes 0.
                    ShipPhotosFragment.photo_ids[i] = Integer.valueOf(ids.optString(i, "0"));
                    ShipPhotosFragment.photo_names[i] = pics.optString(i, "").trim();
                }
            }
        }

        return info;
    }

}
