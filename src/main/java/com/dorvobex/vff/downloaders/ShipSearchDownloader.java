/*
 * Runs a ship name search and ranks the hits by where the query appears in each name. The request
 * runs on the app thread pool, and the JSON array is parsed and sorted there. Only the final swap
 * into the caller's list and DownloadFinish run on the app handler, so the output list is changed
 * only on that thread.
 */
package com.dorvobex.vff.downloaders;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.dorvobex.vff.VFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipSearchDownloader {
    private static final String SHIP_SEARCH_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/search?term={term}";

    public final static class ShipSearchResult {
        public long MMSI;
        public long IMO;
        public boolean inRange;
        public String Name;
        public String Dest;
        public short Pos;
        public SpannableString Text;
        ShipSearchResult(long mmsi, long imo, boolean inRngNow, String shipName, String shipDest) {
            MMSI = mmsi;
            IMO = imo;
            inRange = inRngNow;
            Name = shipName;
            Dest = shipDest;
            // -1 marks Pos as not yet computed; the sort fills it in when first needed.
            Pos = -1;
            Text = null;
        }
    }

    public interface CallbackInterface {
        void DownloadFinish();
    }

    public ShipSearchDownloader(final ArrayList<ShipSearchResult> output, final String query, final CallbackInterface callbackInterface) {
        final Handler appHandler = VFApp.getAppHandler();
        final String TAG = "ShipSearchDownloader";

        // One fixed tag means a new search cancels any search still in flight.
        AndroidNetworking.forceCancel(TAG);
        AndroidNetworking.get(SHIP_SEARCH_URL_FORMAT)
                .addHeaders("X-Requested-With", "XMLHttpRequest")
                .addPathParameter("term", query)
                .setTag(TAG)
                .setExecutor(VFApp.getThreadPool())
                .build().getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray jInfo) {
                        final ArrayList<ShipSearchResult> res = parseResult(jInfo, query.toLowerCase(Locale.US));
                        appHandler.post(() -> {
                            output.clear();
                            // A null result from parseResult leaves the list empty.
                            if (res != null) output.addAll(res);
                            callbackInterface.DownloadFinish();
                        });
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Errors are only logged, and the output list and callback are left
                        // untouched.
                        Log.w("VF", String.valueOf(anError.getMessage()));
                    }
                });
    }

    @Nullable
    private static ArrayList<ShipSearchResult> parseResult(JSONArray jResults, final String query) {
        int n = jResults.length();
        final ArrayList<ShipSearchResult> res = new ArrayList<>(n);
        JSONObject ji;
        for (int i = 0; i < n; i++) {
            try {
                ji = jResults.getJSONObject(i);
            } catch (JSONException err) {
                // A single element that is not an object discards the whole result.
                return null;
            }
            // An empty, null or non-numeric MMSI or IMO reads as 0.
            res.add(new ShipSearchResult(
                    ji.optLong("MMSI", 0),
                    ji.optLong("IMO", 0),
                    ji.optString("INRANGE", "0").equals("1"),
                    ji.optString("NAME", ""),
                    ji.optString("DEST", "")
                )
            );
        }
        Collections.sort(res, (s1, s2) -> {
            //  Pos is the index of the query string in the ship's name
            //  0 Pos = the closet match of the name with the query
            //  -1 Pos = no match
            //  The less Pos value wins
            //  In case where Pos values are equal, compare by name. No matter what case, to the alphabet
            String n1 = s1.Name.toLowerCase(Locale.US);
            String n2 = s2.Name.toLowerCase(Locale.US);
            // Pos is computed on the first comparison and then reused. A list of one element is
            // never compared, so its Pos stays -1.
            if (s1.Pos == -1) s1.Pos = (short)n1.indexOf(query);
            if (s2.Pos == -1) s2.Pos = (short)n2.indexOf(query);
            // Unmatched names (-1) sort after every match.
            int diff = (s1.Pos == -1 ? Short.MAX_VALUE : s1.Pos) - (s2.Pos == -1 ? Short.MAX_VALUE : s2.Pos);
            return diff == 0 ? n1.compareTo(n2) : diff;
        });
        return res;
    }

}
