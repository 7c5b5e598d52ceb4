/*
 * Shows the splash layout, then after a short delay starts ResourcesLoader with LOAD_ALL; when the
 * loader calls back, it opens MainActivity and finishes. The MyStateSaver object is retained
 * across configuration changes, so loading is scheduled only once even if the screen is recreated.
 */
package com.dorvobex.vff.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.vff.R;
import com.dorvobex.vff.downloaders.ResourcesLoader;

public class SplashScreenActivity extends AppCompatActivity {

    protected MyStateSaver data;
    private static class MyStateSaver {
        /**
         * Cleared by doInit; because the object is retained, a recreated activity sees false and
         * does not schedule loading again.
         */
        boolean doInit = true;
        /** The activity now showing, set in each onCreate, which the loader's callback opens from. */
        SplashScreenActivity current;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_srceen);
        data = (MyStateSaver) getLastCustomNonConfigurationInstance();
        if (data == null){
            data = new MyStateSaver();
        }
        data.current = this;
        if (data.doInit) {
            doInit();
        }
    }
    //---------------------------------------------------------------------------------------------
    @Nullable
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return data;
    }
    //---------------------------------------------------------------------------------------------
    protected void startNextActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    //---------------------------------------------------------------------------------------------
    protected void doInit() {

        data.doInit = false;

        // create a new runnable (runs in the main ui thread)
        Runnable runnable = () -> new ResourcesLoader(getApplication(), () -> data.current.startNextActivity(), ResourcesLoader.LoaderMode.LOAD_ALL);

        int SPLASH_DISPLAY_LENGTH = 500;
        // The Handler is created on the UI thread in onCreate, so the runnable runs there 500 ms
        // later.
        new Handler().postDelayed(runnable, SPLASH_DISPLAY_LENGTH);

    }
    //---------------------------------------------------------------------------------------------
}
