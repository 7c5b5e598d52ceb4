/*
 * Loads the country list and ship marker images in the background. Creating an instance at once
 * queues the work chosen by LoaderMode on the app thread pool. The country list comes from a
 * one-day file cache or the remote API, is parsed into a MID-keyed map and replaces the contents
 * of VFConstants.CInfo. The optional callback is then posted to the app handler.
 */
package com.dorvobex.vff.downloaders;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.dorvobex.vff.R;
import com.dorvobex.vff.VFApp;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.overlays.VesselsOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResourcesLoader {
    private final Handler appHandler = VFApp.getAppHandler();

    private static final String GET_COUNTRY_INFO_URL = "https://www.vesselfinder.com/api/pub/midcodes";

    public enum LoaderMode { LOAD_COUNTRY_INFO, LOAD_MARKERS, LOAD_ALL }

    public interface CallbackInterface {
        void done();
    }

    public ResourcesLoader(final Context context, @Nullable final CallbackInterface ci, final LoaderMode mode) {
        VFApp.getThreadPool().execute(() -> {
            HashMap<Short, VFConstants.CountryInfo> cInfo = null;
            switch (mode) {
                case LOAD_MARKERS:
                    VesselsOverlay.loadMarkers();
                    break;
                case LOAD_COUNTRY_INFO:
                    cInfo = loadCountryInfo(context.getFilesDir());
                    break;
                case LOAD_ALL:
                    VesselsOverlay.loadMarkers();
                    cInfo = loadCountryInfo(context.getFilesDir());
                    break;
                default:
                    break;
            }
            // A null map means the list was already loaded or could not be read or fetched, and
            // the shared map is then left as it is.
            if (cInfo != null) {
                synchronized (VFConstants.CInfo) {
                    VFConstants.CInfo.clear();
                    VFConstants.CInfo.putAll(cInfo);
                }
            }
            // The callback is posted even when loading produced nothing.
            if (ci != null) appHandler.post(ci::done);
        });
    }

    @Nullable
    private HashMap<Short, VFConstants.CountryInfo> loadCountryInfo(File path) {
        synchronized (VFConstants.CInfo) {
            // The file and the network are skipped whenever the shared map already holds entries.
            if (VFConstants.CInfo.size() > 0) return null;
        }
        JSONArray jInfo = null;
        File fCInfo = new File(path, "cinfo.json");
        boolean needToDownload = !fCInfo.exists();
        if (!needToDownload) {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. A file last written more than a day ago is
            // still parsed and used, but it is also marked for a fresh download.
            boolean isOlder = System.currentTimeMillis() - fCInfo.lastModified() > 24L * 60L * 60L * 1000L;
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[512];
            int n;
            try {
                FileInputStream fis = new FileInputStream(fCInfo);
                try (Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                    while ((n = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, n);
                    }
                }
                fis.close();
                try {
                    jInfo = new JSONArray(text.toString());
                    // After a good parse, a download follows only if the cache is old. On bad JSON
                    // the file is deleted, and a download follows only if the delete succeeds. Any
                    // read error forces a download.
                    needToDownload = isOlder;
                } catch (JSONException err) {
                    needToDownload = fCInfo.delete();
                }
            } catch (IOException err) {
                needToDownload = true;
            }
        }
        boolean needToSave = false;
        if (needToDownload) {
            String strJson = null;
            ANResponse<String> res = AndroidNetworking.get(GET_COUNTRY_INFO_URL).build().executeForString();
            // If the request or its parse fails, jInfo keeps any stale cached array, which is
            // still parsed and returned.
            if (res.isSuccess()) {
                strJson = res.getResult();
                try {
                    jInfo = new JSONArray(strJson);
                    fCInfo = new File(path, "cinfo.json");
                    needToSave = true;
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

            // Only a response that parsed as a JSON array is written over the cache file, and
            // writing it resets the file's age.
            if (needToSave) {
                try (FileWriter fw = new FileWriter(fCInfo)) {
                    fw.write(strJson);
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        return parseInfo(jInfo);
    }

    @Nullable
    private HashMap<Short, VFConstants.CountryInfo> parseInfo(@Nullable JSONArray jInfo) {
        if (jInfo == null) return null;
        try {
            int n = jInfo.length();
            HashMap<Short, VFConstants.CountryInfo> cInfo = new HashMap<>(n);
            JSONObject jCountry;
            String mid, a2, strFlag, name;
            int resourceId;
            for (int i = 0; i < n; i++) {
                jCountry = jInfo.getJSONObject(i);
                mid = jCountry.optString("MID", "0");
                a2 = jCountry.optString("A2", "");
                name = jCountry.optString("NAME", "");
                // A two-letter A2 picks the drawable name, otherwise the MID does. For example, A2
                // "gr" gives flag_gr, while an empty A2 with MID "237" gives flag_237.
                strFlag = "flag_" + (a2.length() == 2 ? a2 : mid);
                try {
                    // The id is looked up by reflection on the generated R.drawable class. A
                    // missing name gives 0 and a warning, so users of flagRId must treat 0 as
                    // having no flag.
                    Field idField = R.drawable.class.getDeclaredField(strFlag);
                    resourceId = idField.getInt(null);
                } catch (Exception e) {
                    resourceId = 0;
                    Log.w("VF", "Flag not found: " + strFlag);
                }
                VFConstants.CountryInfo info = new VFConstants.CountryInfo();
                info.name = name;
                info.flagRId = resourceId;
                // A later entry with the same MID replaces the earlier one.
                cInfo.put(Short.parseShort(mid), info);
            }
            return cInfo;
        } catch (JSONException err) {
            err.printStackTrace();
            return null;
        }
    }
}
