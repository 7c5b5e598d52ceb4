/*
 * Shows the results of a ship search. handleIntent takes the query from an ACTION_SEARCH intent
 * and gives the static adapter's result list to ShipSearchDownloader. Later the searchFinish
 * callback refreshes the list, the count in the subtitle and the progress bar. EfficientAdapter
 * draws each row and highlights the matched part of the name. The adapter, the query length and
 * clearAdapter are static so that results can outlive a recreation: onSaveInstanceState sets
 * clearAdapter to 0, which makes onDestroy keep the adapter and the next onCreate restore the
 * title from the bundle instead of searching again.
 */
package com.dorvobex.vff.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.vff.ArrayAdapterWithIcon;
import com.dorvobex.vff.R;
import com.dorvobex.vff.VFApp;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.ShipSearchDownloader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Trimmed search text, saved under "QUERY" and used to prefill the SearchView when the menu is
     * built.
     */
    private String query;
    private ProgressBar progressBar;
    @Nullable
    private SearchView searchView;
    /**
     * Shared by every instance so results survive a recreation; it is created in getViewsIfNeeded
     * and dropped in onDestroy unless clearAdapter is 0.
     */
    private static EfficientAdapter adapter;
    /**
     * Length of the last query, used by getView as the width of the highlight span.
     */
    private static int querySize;
    /**
     * 1 (default) means onDestroy drops the results and onCreate searches again;
     * onSaveInstanceState sets 0 to keep them across a recreation; a row tap sets 2, which
     * onSaveInstanceState leaves alone, so the results are still dropped on destroy. onCreate
     * resets it to 1 after reading it, and onResume undoes a 0 that no recreation followed.
     */
    private static int clearAdapter = 1;
    private ListView lstSearch;
    //---------------------------------------------------------------------------------------------
    private static class EfficientAdapter extends BaseAdapter {

        /**
         * Rows in display order; the activity passes this same list to ShipSearchDownloader and
         * reads entries from it by list index in the click listener.
         */
        public ArrayList<ShipSearchDownloader.ShipSearchResult> result = new ArrayList<>();

        private LayoutInflater mInflater;
        /**
         * Row background drawables, chosen by position parity in getView.
         */
        private final int colors[] = new int[2];
        /**
         * A single span instance, created once and applied to the match in each newly built name.
         */
        private final ForegroundColorSpan foregroundSpan;

        private EfficientAdapter(@NonNull Context context) {

            mInflater = LayoutInflater.from(context);

            colors[0] = R.drawable.list_item_light_even;
            colors[1] = R.drawable.list_item_light_odd;

            foregroundSpan = new ForegroundColorSpan(Color.BLUE);
        }

        @Override
        public int getCount() {
            return result.size();
        }

        @Override
        public Object getItem(int i) {
            return result.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Empties the list and then drops the reference, so the adapter must not be used
         * afterwards; it is called only from onDestroy, right before the static adapter is set to
         * null.
         */
        private void clearResult(){
            result.clear();
            result = null;
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {

				/* view not recycled, we must build it */
                convertView = mInflater.inflate(R.layout.vessels_list_item, parent, false);

                /*
                Now we call findViewById on the new View to cache
                references to the children views.
                 */
                holder = new ViewHolder();

                holder.vesselName = convertView.findViewById(R.id.vessels_list_item_name);
                holder.vesselIMO = convertView.findViewById(R.id.vessels_list_item_IMO);
                holder.vesselDest = convertView.findViewById(R.id.vessels_list_item_Dest);
                holder.vesselFlag = convertView.findViewById(R.id.vessels_list_item_txtFlag);
                holder.flag = convertView.findViewById(R.id.vessels_list_item_flag);
                holder.star = convertView.findViewById(R.id.vessels_list_item_star);
                holder.in_range = convertView.findViewById(R.id.vessels_list_item_in_range);


                //The ViewHolder will, in turn, be cached within the view's tag.
                convertView.setTag(holder);
            } else {
                //Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // position & 1 picks the background by parity: row 4 gives 0 (even drawable) and row 7
            // gives 1 (odd drawable). It is set on every call because a recycled view keeps the
            // background of the row it last showed.
            convertView.setBackgroundResource(colors[position & 1]);

            //--------------------------------------------------------------------------------------
            ShipSearchDownloader.ShipSearchResult item = result.get(position);

            int flagRId = R.drawable.blank_flag;
            // The country comes from the MID that VFApp.getMid derives from the MMSI; null means
            // no entry, which is shown below as N/A with a blank flag.
            VFConstants.CountryInfo cInfo = VFConstants.CInfo.get(VFApp.getMid(item.MMSI));

            // The styled name is cached on the item, so the span is applied once per result and
            // later scrolling reuses it.
            if (item.Text == null){ // the text is not yet created for this item; create it

            item.Text = new SpannableString(item.Name);

            // A Pos of -1 means there is no match position, so the name stays plain.
            if (item.Pos != -1) {

                    // Colours querySize characters starting at Pos: with Pos 2 and the query "sea"
                    // (size 3), characters 2 to 4 turn blue. This needs Pos + querySize to stay
                    // within the name.
                    item.Text.setSpan(foregroundSpan,
                            item.Pos, item.Pos + querySize, 0);
                }
            }

            // set the name part
            holder.vesselName.setText(item.Text, TextView.BufferType.SPANNABLE);

            // set the IMO part
            holder.vesselIMO.setText(item.IMO > 0 ? String.valueOf(item.IMO) : "N/A");

            // set the Destination part
            holder.vesselDest.setText(item.Dest.length() > 0 ? item.Dest : "N/A");

            // set the in range part
            holder.in_range.setImageResource(item.inRange ? R.drawable.signal_on : R.drawable.signal_off);

            // set the star part
            holder.star.setImageResource(R.drawable.star_off);

            // set the flag part
            if (cInfo != null) {
                holder.vesselFlag.setText(cInfo.name);
                flagRId = cInfo.flagRId;
                // A flagRId of 0 means the country has no flag drawable, so the blank flag is
                // used.
                holder.flag.setImageResource(flagRId != 0 ? flagRId : R.drawable.blank_flag);
            }else{
                holder.vesselFlag.setText("N/A");
                holder.flag.setImageResource(R.drawable.blank_flag);
            }

            return convertView;
        }

        /**
         * Child views are looked up once per inflated row and kept in the row's tag, so recycled
         * rows skip findViewById.
         */
        static class ViewHolder {
            TextView vesselName;
            TextView vesselIMO;
            TextView vesselDest;
            TextView vesselFlag;
            ImageView flag;
            ImageView in_range;
            ImageView star;
        }
    }
    //_____________________________________________________________________________________________
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_result);

        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView)findViewById(R.id.adView)).loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.amber_900),
                android.graphics.PorterDuff.Mode.SRC_IN);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the adapter and the main data...

        getViewsIfNeeded();

        // A positive flag means a fresh start or a recreation after the results were dropped, so
        // the search runs again from the current intent. At 0 the static adapter still holds the
        // results, and only the title, subtitle and query come back from the bundle.
        if(clearAdapter > 0) {

            handleIntent(getIntent());
        }else if(savedInstanceState != null) {

            String title = savedInstanceState.getString("ActionBarTitle");
            String subTitle = savedInstanceState.getString("ActionBarSubTitle");

            if(actionBar != null){
                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
            }

            query = savedInstanceState.getString("QUERY");
        }
        // Reset so that a later destroy without a fresh onSaveInstanceState drops the results.
        clearAdapter = 1;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns it if the activity is recreated and
        // searches again.
        setIntent(intent);

        handleIntent(intent);

        if(searchView != null) {
            // Closes the search field once a new query has been submitted from this screen.
            searchView.onActionViewCollapsed();
        }
    }
    //---------------------------------------------------------------------------------------------
    private void getViewsIfNeeded(){

        // Reused, with this activity's inflater, if it survived a recreation; otherwise a fresh,
        // empty adapter is made.
        if(adapter == null){
            adapter = new EfficientAdapter(this);
        }else{
            adapter.mInflater = LayoutInflater.from(this);
        }

        // lstSearch is per instance, so it is null in each new activity and the listeners are
        // attached once per instance.
        if(lstSearch == null) {
            lstSearch = findViewById(R.id.lstSearch);
            lstSearch.setOnItemLongClickListener(itemLongClickListener);
            lstSearch.setOnItemClickListener(itemClickListener);
        }

        // Hidden here; handleIntent shows it again only when a download actually starts.
        progressBar.setVisibility(View.INVISIBLE);
        lstSearch.setAdapter(adapter);
    }
    //---------------------------------------------------------------------------------------------
    private void handleIntent(@NonNull Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {

            // Trimming makes querySize match the text that is searched and highlighted.
            query = intent.getStringExtra(SearchManager.QUERY).trim();

            querySize = query.length();

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(String.format(Locale.US,
                        getString(R.string.search_activity_title), query));
                // A blank placeholder until DownloadFinish writes the result count.
                actionBar.setSubtitle(" ");
            }

            // Without a network only a toast appears: no download starts, the progress bar stays
            // hidden and the list keeps whatever it held.
            if(!MainActivity.isNetworkOk){

                Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();

                return;
            }

            // search the data...
            new ShipSearchDownloader(adapter.result, query, searchFinish);

            // Shown once the downloader has been created, and hidden again in DownloadFinish.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_activity, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);

        if(menuItem != null){

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Kept in a field so that onNewIntent and DownloadFinish can collapse it.
            searchView = (SearchView) menuItem.getActionView();

            if(searchManager != null){
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                // Prefills the current query; passing false means it is not submitted, so no new
                // search starts.
                searchView.setQuery(query, false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            // Up always leads to MainActivity, whatever screen opened this one.
            Intent intent = new Intent(this, MainActivity.class);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Keeps the 2 set by a row tap; otherwise marks the results to be kept through the
        // recreation that may follow.
        if(clearAdapter != 2) clearAdapter = 0;

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            outState.putString("ActionBarTitle", String.valueOf(actionBar.getTitle()));
            outState.putString("ActionBarSubTitle", String.valueOf(actionBar.getSubtitle()));
        }
        outState.putString("QUERY", query);

        super.onSaveInstanceState(outState);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        // Redraws the rows whenever the activity comes back to the foreground.
        adapter.notifyDataSetChanged();
        if(clearAdapter == 0) clearAdapter = 1;
        super.onResume();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Results are dropped only while clearAdapter is positive; at 0 the static adapter passes
        // to the next instance.
        if(clearAdapter > 0 && adapter != null) {
            adapter.clearResult();
            adapter = null;
        }
        // Pairs with the VFApp.showProDialog call in the long-press menu.
        VFApp.hideProDialog();
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

            // Records that a row was opened, so a later state save will not keep the results
            // through a destroy.
            clearAdapter = 2;

            // go to the Ship Details Activity...
            Intent intent = new Intent(SearchResultsActivity.this, ShipDetailsActivity.class);
            // The ListView position indexes result directly, matching getItem.
            intent.putExtra("MMSI", adapter.result.get(index).MMSI);
            intent.putExtra("VNAME", adapter.result.get(index).Name);
            startActivity(intent);
        }
    };
    //---------------------------------------------------------------------------------------------
    private final AdapterView.OnItemLongClickListener itemLongClickListener = (adapterView, view, index, l) -> {
        ListView listView = (ListView)adapterView;
        ShipSearchDownloader.ShipSearchResult item = (ShipSearchDownloader.ShipSearchResult) listView.getItemAtPosition(index);
        // A null item means nothing is at that position; returning false then leaves the long
        // press unhandled.
        if (item != null) {
            VFConstants.CountryInfo cInfo = VFConstants.CInfo.get(VFApp.getMid(item.MMSI));
            String[] items = new String[] { getString(R.string.search_list_cmenu_add_ms), getString(R.string.search_list_cmenu_show_onmap), getString(R.string.search_list_cmenu_cancel) };
            Integer[] imgs = new Integer[] { R.drawable.ic_menu_add, R.drawable.ic_menu_goto, R.drawable.ic_menu_close_clear_cancel };
            // Inside the lambda, this is the activity itself, used as the dialog context.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(item.Name).setCancelable(true);

            // Without country info the dialog has no icon.
            if (cInfo != null) {
                builder.setIcon(cInfo.flagRId);
            }

            builder.setAdapter(new ArrayAdapterWithIcon(this, items, imgs), (dialogInterface, i) -> {
                // The index follows the order of items and imgs: 0 add, 1 show on map, 2 cancel,
                // which only closes the dialog.
                switch (i) {
                    case 0:
                        VFApp.showProDialog(this);
                        break;
                    case 1: {
                        // Navigates up to MainActivity, carrying VF_COMMAND 2 and the ship's MMSI
                        // as extras.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("VF_COMMAND", MainActivity.COMMAND_SHOW_SHIP_BY_MMSI);
                        intent.putExtra("MMSI", item.MMSI);
                        NavUtils.navigateUpTo(this, intent);
                    }
                    break;
                    default:
                        break;
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // Consumes the long press so that it is not also handled as a tap.
            return true;
        }
        return false;
    };
    //---------------------------------------------------------------------------------------------
    private ShipSearchDownloader.CallbackInterface searchFinish = new ShipSearchDownloader.CallbackInterface() {
        @Override
        public void DownloadFinish() {
            ActionBar actionBar = getSupportActionBar();

            // The download can finish after onDestroy has dropped the adapter; in that case
            // nothing is updated.
            if(adapter != null) {
                int count = adapter.getCount();
                if (actionBar != null) {
                    // The count is read from the adapter's list once the download reports that it
                    // is done.
                    actionBar.setSubtitle(String.format(Locale.US, getString(R.string.search_activity_subtitle), count));
                }

                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);

                adapter.notifyDataSetChanged();

                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                    // Resets the search field's keyboard to a search action key with no
                    // full-screen editor.
                    searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }
            }
        }
    };
    //---------------------------------------------------------------------------------------------
}
