/*
 * Main map screen: loads a banner ad, reads network state, finds the map fragment and listens for
 * connectivity changes. Each network check updates three static flags, refreshes the map's error
 * label and tries a one-time version check. The version check sets MapFragment.DELAY_REFRESH_AUTO
 * from the server reply and opens ExpiredActivity when the app's version is below the reported
 * minimum. While online, the receiver also starts a country info load if VFConstants.CInfo is
 * empty. BACK exits only after a second press within two seconds.
 */
package com.dorvobex.vff.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vff.MapFragment;
import com.dorvobex.vff.R;
import com.dorvobex.vff.VFApp;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.ResourcesLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_SHOW_VIEW = 1;
    public static final int COMMAND_SHOW_SHIP_BY_MMSI = 2;

    /**
     * Written only by checkNetwork and static, so other classes can read the network state without
     * an instance.
     */
    public static boolean isGsmConnected;
    public static boolean isWifiConnected;
    public static boolean isNetworkOk;

    private VFApp myApp;

    private MapFragment mapFragment;
    private ConnectivityManager cManager = null;

    private Toast showExitWarning;

    private long lastBackPress;

    /**
     * Limits the version request to one per activity instance; it is set once the request is
     * queued, not on success, so a failed request is not retried.
     */
    private boolean isSupportedChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application is kept for onDestroy, which calls freePref on it.
        myApp = (VFApp)getApplication();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        lastBackPress = 0;

        cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Runs before mapFragment is looked up, so the label refresh is skipped on this first
        // call, but the version check can already be sent if online.
        checkNetwork();

        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = (MapFragment)fragmentManager.findFragmentById(R.id.map_fragment);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        IntentFilter ifl = new IntentFilter();
        ifl.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        MainActivity.this.registerReceiver(MainActivity.this.broadcastReceiver,ifl);
    }

    private void checkSupported() {
        // A weak reference keeps the pending request from holding a finished activity; the
        // callback checks it before touching the activity.
        final WeakReference<MainActivity> mainRef = new WeakReference<>(this);

        if (!isSupportedChecked && isNetworkOk) {
            AndroidNetworking.get("https://www.shiptracker.example/api/mv3/supported-version")
                    .addHeaders("s34asax0", "6kq")
                    .setTag("CheckSupported")
                    .doNotCacheResponse()
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing "android" key defaults to the app's own version, so the
                            // comparison below passes.
                            int supported_version = response.optInt("android", VFApp.VERSION_NUM);
                            int delay = 10;

                            // The refresh delay is in minutes at index 1 of "mgc", default 10; 10
                            // gives 10 * 60 * 1000 = 600000 ms, applied even when the activity is
                            // already gone.
                            JSONArray refresh_info = response.optJSONArray("mgc");

                            if (refresh_info != null) {
                                delay = refresh_info.optInt(1, 10);
                            }

                            MapFragment.DELAY_REFRESH_AUTO = delay * 60 * 1000;

                            MainActivity mainInstance = mainRef.get();
                            if (mainInstance == null) {
                                return;
                            }

                            // Below the minimum, ExpiredActivity is opened and this activity
                            // finishes.
                            if (VFApp.VERSION_NUM < supported_version) {
                                Intent intent = new Intent(mainInstance, ExpiredActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                mainInstance.startActivity(intent);
                                mainInstance.finish();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Errors are only logged; the check is not repeated because the flag
                            // is already set.
                            Log.w("VF", anError.getMessage());
                        }
                    });

            isSupportedChecked = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Replaces the banner with a new SMART_BANNER that keeps the same id, ad unit and layout
        // params, then loads a fresh request; the parent is cast to RelativeLayout.
        AdView ad = findViewById(R.id.adView);

        if (ad != null) {
            RelativeLayout.LayoutParams oldPar = (RelativeLayout.LayoutParams) (ad).getLayoutParams();
            RelativeLayout parentView = (RelativeLayout) ad.getParent();

            parentView.removeView(ad);
            ad.destroy();

            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.ADMOB_BANNER_UNIT_FOOTER));
            adView.setId(R.id.adView);
            adView.setLayoutParams(oldPar);
            parentView.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns this newest one, for example the
        // VF_COMMAND extra sent by up navigation, instead of the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(MainActivity.this.broadcastReceiver);
        myApp.freePref();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the timer so a press before leaving does not pair with one after returning.
        lastBackPress = 0;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                checkNetwork();
                // Country info loads only while online and only if VFConstants.CInfo is still
                // empty.
                if (isNetworkOk && VFConstants.CInfo.size() == 0) {
                    new ResourcesLoader(MainActivity.this.getApplicationContext(), null, ResourcesLoader.LoaderMode.LOAD_COUNTRY_INFO);
                }
            }
        }
    };

    private void checkNetwork() {
        NetworkInfo networkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A missing network info counts as UNKNOWN, which is treated as not connected.
        NetworkInfo.State mobile = (networkInfo != null ? networkInfo.getState() : NetworkInfo.State.UNKNOWN);

        networkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = (networkInfo != null ? networkInfo.getState() : NetworkInfo.State.UNKNOWN);

        isGsmConnected = (mobile == NetworkInfo.State.CONNECTED);
        isWifiConnected = (wifi == NetworkInfo.State.CONNECTED);
        isNetworkOk = (isWifiConnected || isGsmConnected);

        if (mapFragment != null)
            mapFragment.setNetworkErrorLbl();

        // Every check calls checkSupported, which sends the request only while online and not yet
        // checked.
        checkSupported();
    }

    @Override
    public void onBackPressed() {
        // Trace: a press at 5000 ms with lastBackPress 0 differs by 5000, more than 2000, so the
        // toast shows and lastBackPress becomes 5000; a press at 6500 differs by 1500, so the
        // activity exits; a gap of exactly 2000 also exits.
        long backTime = System.currentTimeMillis();

        // Exit only on a second BACK press within two seconds
        if (backTime - lastBackPress > 2000) {
            if (showExitWarning != null)
                showExitWarning.cancel();

            showExitWarning = Toast.makeText(getApplicationContext(), "Press BACK again to exit", Toast.LENGTH_SHORT);
            showExitWarning.show();

            lastBackPress = backTime;
        }
        else {
            if (showExitWarning != null)
                showExitWarning.cancel();
            super.onBackPressed();
        }
    }
}
