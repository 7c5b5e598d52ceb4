/*
 * Hosts two bookmark tabs, ships and views, by swapping fragments in one container under fixed
 * tags. onCreate picks the active tag from the static field or the saved state, marks the matching
 * button and subtitle, and shows that fragment without animation. The click listener updates both
 * buttons and both subtitles and then calls showFragment. showFragment adds or reattaches the
 * target, detaches the previous tab's fragment and records the new tag. setSubtitle relies on
 * subtitle visibility to find the active tab, so visibility and the active tag must change
 * together.
 */
package com.dorvobex.vff.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvobex.vff.MyShipsFragment;
import com.dorvobex.vff.MyViews;
import com.dorvobex.vff.MyViewsFragment;
import com.dorvobex.vff.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BookmarksActivity extends AppCompatActivity {

    /**
     * These tags serve both as fragment manager tags and as the values stored in activeFragment
     * and in the saved state.
     */
    private final String FRAGMENT_MY_SHIPS = "my_ships";
    private final String FRAGMENT_MY_VIEWS = "my_views";

    private int containerId;
    public MyViews myViews;

    private Button btnMyShips;
    private Button btnMyViews;
    private TextView subtitleShips;
    private TextView subtitleViews;

    private FragmentManager fragmentManager;

    /**
     * Static, so the last chosen tab outlives a recreated activity and is restored; it is null
     * only on the first creation in the process, when the saved state, if any, gives it.
     */
    private static String activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_layout);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        subtitleShips = findViewById(R.id.bookmarks_subtitle_ships);
        subtitleViews = findViewById(R.id.bookmarks_subtitle_views);

        containerId = R.id.content;
        fragmentManager = getSupportFragmentManager();

        myViews = new MyViews(getApplicationContext());

        // The first launch opens the ships tab; a restore after the process was killed, the saved
        // tab, whose fragment the fragment manager brings back.
        if (activeFragment == null) {
            activeFragment = savedInstanceState == null ? FRAGMENT_MY_SHIPS
                    : savedInstanceState.getString("activeFragment", FRAGMENT_MY_SHIPS);
        }

        btnMyShips = findViewById(R.id.btn_my_ships);
        btnMyShips.setOnClickListener(clickListener);

        btnMyViews = findViewById(R.id.btn_my_views);
        btnMyViews.setOnClickListener(clickListener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The static tag decides which button starts selected and which subtitle is visible,
            // matching the fragment shown next.
            if (activeFragment.equals(FRAGMENT_MY_SHIPS)) {
                btnMyShips.setSelected(true);

                subtitleShips.setVisibility(View.VISIBLE);
                subtitleViews.setVisibility(View.INVISIBLE);
            }
            else {
                btnMyViews.setSelected(true);

                subtitleShips.setVisibility(View.INVISIBLE);
                subtitleViews.setVisibility(View.VISIBLE);
            }

            // Passes no animation for the first display; because activeFragment already equals the
            // tag, showFragment detaches nothing here.
            showFragment(activeFragment, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static tag is saved so a restore after process death can read it back in onCreate,
        // where it is used only while the static field is still null.
        outState.putString("activeFragment", activeFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each branch sets both buttons and both subtitles, so exactly one tab looks selected and one
     * subtitle is visible, which setSubtitle depends on.
     */
    private View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_my_ships:
                btnMyShips.setSelected(true);

                subtitleShips.setVisibility(View.VISIBLE);

                btnMyViews.setSelected(false);

                subtitleViews.setVisibility(View.INVISIBLE);

                showFragment(FRAGMENT_MY_SHIPS);
                break;
            case R.id.btn_my_views:
                btnMyShips.setSelected(false);

                subtitleShips.setVisibility(View.INVISIBLE);

                btnMyViews.setSelected(true);

                subtitleViews.setVisibility(View.VISIBLE);

                showFragment(FRAGMENT_MY_VIEWS);
                break;
            default:
                break;
        }
    };

    /**
     * Visibility stands in for the active tab: with the views tab active, subtitleShips is
     * INVISIBLE, so str goes to subtitleViews.
     */
    public void setSubtitle(String str) {
        if (subtitleShips.getVisibility() == View.VISIBLE)
            subtitleShips.setText(str);
        else
            subtitleViews.setText(str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation targets MainActivity with MyViewsFragment.cmd under the VF_COMMAND extra,
        // which MainActivity can read through getIntent after onNewIntent.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, MainActivity.class);
            upIntent.putExtra("VF_COMMAND", MyViewsFragment.cmd);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showFragment(String fragmentTag) {
        showFragment(fragmentTag, true);
    }

    /**
     * Builds one transaction that shows the tagged fragment and hides the current one, then
     * records the tag as active.
     */
    private void showFragment(String fragmentTag, boolean animated) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (animated) {
            // activeFragment still names the outgoing tab here because it is updated only at the
            // end; leaving views slides in from the left, and any other tab slides in from the
            // right.
            if (activeFragment.equals(FRAGMENT_MY_VIEWS))
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            else
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // The first show of a tab creates its fragment and adds it under the tag, so later lookups
        // find it; after that it is only reattached.
        if (fragment == null) {
            Class<? extends Fragment> fragmentClass = fragmentTag.equals(FRAGMENT_MY_SHIPS) ? MyShipsFragment.class : MyViewsFragment.class;
            fragment = Fragment.instantiate(this, fragmentClass.getName());
            ft.add(containerId, fragment, fragmentTag);
        }
        else {
            ft.attach(fragment);
        }

        // Clicking the already active tab skips the detach, so the visible fragment stays
        // attached; a detached fragment remains in the manager and can be found by tag again.
        if (!fragmentTag.equals(activeFragment)) {
            Fragment opened = fragmentManager.findFragmentByTag(activeFragment);

            if (opened != null)
                ft.detach(opened);
        }

        ft.commit();

        // Updated after commit, which only schedules the transaction, so the next call sees this
        // tab as the outgoing one.
        activeFragment = fragmentTag;
    }
}
