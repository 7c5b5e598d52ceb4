/*
 * Shows one ship as two switchable fragments, details and photos, which share one container and
 * are toggled by two buttons. showFragment creates or reattaches the requested fragment by tag,
 * detaches the previous one and records the new tag in activeFragment. That tag is saved in the
 * bundle, so a recreation reopens the same tab. clearShipDetails decides whether onDestroy clears
 * the static ShipDetailsFragment.data; onSaveInstanceState turns it off so the data outlives a
 * recreation. The public showProgress and hideProgress toggle the shared loading bar.
 */
package com.dorvobex.vff.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dorvobex.vff.R;
import com.dorvobex.vff.ShipDetailsFragment;
import com.dorvobex.vff.ShipPhotosFragment;
import com.dorvobex.vff.VFApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ShipDetailsActivity extends AppCompatActivity {

    /**
     * When true, onDestroy also clears ShipDetailsFragment.data; it turns false after a state
     * save, which keeps the data for the next instance, and true again on resume.
     */
    boolean clearShipDetails;
    private ProgressBar progress;

    /**
     * Tag of the fragment now shown, either FRAGMENT_DETAILS or FRAGMENT_PHOTOS; onBackPressed
     * reads it, and showFragment reads it before replacing it.
     */
    private String activeFragment;
    private Button btnDetails;
    private Button btnPhotos;
    private int containerId;
    private FragmentManager fragmentManager;

    private final String FRAGMENT_DETAILS = "details";
    private final String FRAGMENT_PHOTOS = "photos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ship_details_layout);

        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView) findViewById(R.id.adView)).loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // get references to the UI elements
        progress = findViewById(R.id.ship_details_loading);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.amber_900), android.graphics.PorterDuff.Mode.SRC_IN);

        // Both fragments are added to this same container.
        containerId = R.id.content;

        fragmentManager = getSupportFragmentManager();

        // check if the activity is being restored from a previous state
        activeFragment = savedInstanceState == null ? FRAGMENT_DETAILS : savedInstanceState.getString("activeFragment", FRAGMENT_DETAILS);

        btnDetails = findViewById(R.id.btn_details);
        btnDetails.setOnClickListener(clickListener);

        btnPhotos = findViewById(R.id.btn_photos);
        btnPhotos.setOnClickListener(clickListener);

        // ActionBar Stuff
        ActionBar actionBar = getSupportActionBar();

        // The button selection and the first fragment are set up, and clearShipDetails turned on,
        // only when an action bar exists.
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            clearShipDetails = true;

            // display fragment requested
            if(activeFragment.equals(FRAGMENT_DETAILS)){
                btnDetails.setSelected(true);
            }else{
                btnPhotos.setSelected(true);
            }
            // No animation on first display. After a recreation the fragment manager already holds
            // a fragment under this tag, so it is reattached rather than created again.
            showFragment(activeFragment, false);
        }
    }
    //---------------------------------------------------------------------------------------------
    public void showProgress(){
        progress.setVisibility(View.VISIBLE);
    }
    //---------------------------------------------------------------------------------------------
    public void hideProgress(){
        progress.setVisibility(View.INVISIBLE);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // A state save that no recreation followed no longer keeps the static data.
        clearShipDetails = true;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        if(clearShipDetails){
            ShipDetailsFragment.data = null;
        }
        VFApp.hideProDialog();
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Tells the coming onDestroy, if it belongs to a recreation, to keep the static data.
        clearShipDetails = false;
        outState.putString("activeFragment", activeFragment);
        super.onSaveInstanceState(outState);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            // Calls the superclass back handling directly, so Up skips the photos fragment's own
            // back handling in onBackPressed.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // The photos fragment gets the back press first; if it returns true it has consumed it and
        // the activity stays open.
        if(activeFragment.equals(FRAGMENT_PHOTOS)){
            ShipPhotosFragment photosFragment = (ShipPhotosFragment)fragmentManager.findFragmentByTag(FRAGMENT_PHOTOS);
            if(photosFragment != null){
                if(photosFragment.onBackPressed()){
                    return;
                }
            }
        }
        super.onBackPressed();
    }
    //---------------------------------------------------------------------------------------------
    private void showFragment(String fragmentTag) {
        showFragment(fragmentTag, true);
    }
    //---------------------------------------------------------------------------------------------
    private void showFragment(@NonNull String fragmentTag, boolean animate) {

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if(animate){
            // Direction depends on the tab being left: leaving photos slides the new one in from
            // the left, anything else from the right.
            if(activeFragment.equals(FRAGMENT_PHOTOS)){
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            }else{
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

        // if fragment does not exist create it, add it to fragment manager
        if (fragment == null) {
            // A missing fragment is created from its tag: details maps to ShipDetailsFragment and
            // any other tag to ShipPhotosFragment.
            fragment = Fragment.instantiate(this,
                    (fragmentTag.equals(FRAGMENT_DETAILS) ? ShipDetailsFragment.class : ShipPhotosFragment.class).getName());
            transaction.add(containerId, fragment, fragmentTag);
        } else {
            // if it is detached, attach it again
            transaction.attach(fragment);
        }

        //if not the currently active fragment detach the active fragment if it exists
        if (!fragmentTag.equals(activeFragment)) {
            // Detaching instead of removing keeps the old fragment in the manager, so switching
            // back finds it by tag and only reattaches it. On the first show the tags match, so
            // nothing is detached.
            Fragment rehide = fragmentManager.findFragmentByTag(activeFragment);
            if (rehide != null) {
                transaction.detach(rehide);
            }
        }
        // commit runs asynchronously, but activeFragment is updated at once so the next switch
        // already sees the new tab.
        transaction.commit();

        // make this the new active fragment
        activeFragment = fragmentTag;
    }
    //---------------------------------------------------------------------------------------------
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case sets both buttons so exactly one stays selected.
            switch (v.getId()) {
                case R.id.btn_details:
                    showFragment(FRAGMENT_DETAILS);
                    btnDetails.setSelected(true);
                    btnPhotos.setSelected(false);
                    break;
                case R.id.btn_photos:
                    showFragment(FRAGMENT_PHOTOS);
                    btnDetails.setSelected(false);
                    btnPhotos.setSelected(true);
                    break;
            }
        }
    };
    //---------------------------------------------------------------------------------------------
}
