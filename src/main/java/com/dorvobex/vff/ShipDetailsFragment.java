/*
 * Shows one ship's details screen. onCreateView binds the text, image and button views, then
 * onActivityCreated reads the MMSI, name, origin flag and optional map position from the host
 * ShipDetailsActivity's intent. If the static data field is still null, it disables the actions,
 * shows progress and starts a ShipInfoDownloader for the MMSI. The download callback stores the
 * result in that field, overlays the map position when one was passed, fills the views through
 * setValues and re-enables the actions. Because data is static, a later instance skips the
 * download and renders the cached record at once.
 */
package com.dorvobex.vff;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.activities.ShipDetailsActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.ShipInfoDownloader;

import java.util.Locale;

public class ShipDetailsFragment extends Fragment {
    private TextView	ship_lat, ship_lon, ship_name, ship_course, ship_speed, ship_size,
                        ship_draught, ship_dwt, ship_gt, ship_IMO, ship_MMSI, ship_callsign,
                        ship_type_year, ship_dest, ship_eta, ship_country, ship_last_report;
    private ImageView 	ship_flag, ship_star;

    private Button      btnShowOnMap, btnAddToFav;
    private View		flag_wrapper;
    private ShipDetailsActivity shipDetailsActivity;

    /**
     * Read from the intent in onActivityCreated. MMSI defaults to 0 when the extra is absent, and
     * NAME falls back to the MMSI digits when empty.
     */
    private long	MMSI;
    private String	NAME;
    /**
     * When true, the map button finishes this activity instead of navigating up to MainActivity.
     */
    private boolean fromMap;
    private double  map_lat, map_lon;
    
    /**
     * Shared by every instance and written here only by the download callback. A non-null value
     * makes onActivityCreated render it without comparing MMSI, so it must be null before details
     * of a different ship are shown.
     */
    public  static ShipInfoDownloader.ShipInfoData data;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.ship_details, container, false);

        flag_wrapper		= rootView.findViewById(R.id.flag_wrapper);

        ship_flag			= rootView.findViewById(R.id.ship_details_Flag);
        ship_star			= rootView.findViewById(R.id.ship_details_star);
        ship_star.setOnClickListener(clickListener);
        ship_name			= rootView.findViewById(R.id.ship_details_name);
        ship_type_year		= rootView.findViewById(R.id.ship_details_type_year);
        ship_country 		= rootView.findViewById(R.id.ship_details_country);
        ship_IMO			= rootView.findViewById(R.id.ship_details_IMO);
        ship_MMSI			= rootView.findViewById(R.id.ship_details_MMSI);
        ship_callsign		= rootView.findViewById(R.id.ship_details_CallSign);
        ship_lat			= rootView.findViewById(R.id.ship_details_Lat);
        ship_lon			= rootView.findViewById(R.id.ship_details_Lon);
        ship_size			= rootView.findViewById(R.id.ship_details_Size);
        ship_gt				= rootView.findViewById(R.id.ship_details_GT);
        ship_draught 		= rootView.findViewById(R.id.ship_details_Draught);
        ship_dwt			= rootView.findViewById(R.id.ship_details_DWT);
        ship_speed			= rootView.findViewById(R.id.ship_details_Speed);
        ship_course			= rootView.findViewById(R.id.ship_details_Course);
        ship_dest			= rootView.findViewById(R.id.ship_details_Dest);
        ship_eta			= rootView.findViewById(R.id.ship_details_ETA);
        ship_last_report	= rootView.findViewById(R.id.ship_details_LastReport);

        btnShowOnMap		= rootView.findViewById(R.id.ship_details_btn_map);
        // The buttons get the shared listener only when the inflated layout contains them.
        if (btnShowOnMap != null)
            btnShowOnMap.setOnClickListener(clickListener);
        
        btnAddToFav 	    = rootView.findViewById(R.id.ship_details_btn_atf);
        if (btnAddToFav != null)
        	btnAddToFav.setOnClickListener(clickListener);

        return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views already exist here because onCreateView has run. When detached, the method
        // returns early and leaves every field at its default.
        shipDetailsActivity = (ShipDetailsActivity)getActivity();

        if(shipDetailsActivity == null)
            return;

        MMSI = shipDetailsActivity.getIntent().getLongExtra("MMSI", 0);
        NAME = shipDetailsActivity.getIntent().getStringExtra("VNAME");
        // An empty name shows the MMSI instead, for example 123456789 becomes the title
        // "123456789".
        if (NAME.isEmpty()) NAME = String.valueOf(MMSI);
        fromMap = shipDetailsActivity.getIntent().getBooleanExtra("FROM_MAP", false);
        // 91 / 181 mark "no position passed from the map"
        map_lat = shipDetailsActivity.getIntent().getDoubleExtra("MAP_LAT", 91);
        map_lon = shipDetailsActivity.getIntent().getDoubleExtra("MAP_LON", 181);

        // Runs before any data arrives, so the star and the add button icon are set even while the
        // download is pending.
        setMyShipsWidgets();
        
        // All three actions stay disabled until the callback re-enables them, so none can fire
        // without data.
        if (data == null) {
            btnAddToFav.setEnabled(false);
            btnShowOnMap.setEnabled(false);
            ship_star.setEnabled(false);
            shipDetailsActivity.showProgress();

            // The lambda's own parameter is named data and shadows the static field, which is why
            // the assignment below qualifies it with the class name.
            new ShipInfoDownloader(data -> {
                    ShipDetailsFragment.data = data;
                    // The map position replaces the downloaded coordinates only when both extras
                    // were passed, so the screen shows the spot the user tapped.
                    if (map_lat != 91  &&  map_lon != 181) {
                        ShipDetailsFragment.data.lat = map_lat;
                        ShipDetailsFragment.data.lon = map_lon;
                    }

                    setValues();
                    shipDetailsActivity.hideProgress();
                    btnAddToFav.setEnabled(true);
                    btnShowOnMap.setEnabled(true);
                    ship_star.setEnabled(true);
            }).start(MMSI);
        }
        else {
            // Cached path: no download and no button disabling, values are drawn immediately.
            setValues();
            shipDetailsActivity.hideProgress();
        }
    }
    
    /**
     * One listener serves the star and both buttons, dispatching on the clicked view's id. The add
     * button and the star both open VFApp.showProDialog.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ship_details_btn_atf:
                    VFApp.showProDialog(getActivity());
                    break;

                case R.id.ship_details_star:
                    VFApp.showProDialog(getActivity());
                    break;
                case R.id.ship_details_btn_map: {
                    // Coming from the map, finishing returns to it. Otherwise MainActivity is
                    // reached with navigateUpTo, carrying VF_COMMAND 2 and the MMSI.
                    if (fromMap)
                        shipDetailsActivity.finish();
                    else {
                        Intent i = new Intent(shipDetailsActivity, MainActivity.class);
                        i.putExtra("VF_COMMAND", MainActivity.COMMAND_SHOW_SHIP_BY_MMSI);
                        i.putExtra("MMSI", MMSI);
                        NavUtils.navigateUpTo(shipDetailsActivity, i);
                    }
                    break;
                }
            }
        }
    };

    private void setMyShipsWidgets() {
        // The short side in dp decides the icon scale. In portrait with 1080 px width and density
        // 3, 1080 / 3 = 360 dp, which is below 720, so large is false.
        boolean isLandscape = (shipDetailsActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        DisplayMetrics dm = shipDetailsActivity.getResources().getDisplayMetrics();
        boolean large = ((isLandscape ? dm.heightPixels : dm.widthPixels) / dm.density) >= 720;
        ship_star.setImageResource(R.drawable.star_off);

        Drawable imgAdd = getResources().getDrawable(R.drawable.ic_check_box_outline_blank_white_24dp);
        // The icon is 24 dp, doubled on large screens. At density 3 that gives 72 px, or 144 px
        // when large.
        int sz = (int) ((large ? dm.density * 2.0f : dm.density) * 24.0f);
        imgAdd.setBounds(0, 0, sz, sz);
        btnAddToFav.setCompoundDrawables(imgAdd, null, null, null);
        // Negative padding of half the icon size pulls the button text back over the drawable's
        // right half.
        btnAddToFav.setCompoundDrawablePadding(-sz / 2);
    }

    /**
     * Any exception while filling is caught and printed, which leaves the remaining views as they
     * were instead of crashing.
     */
    private void setValues(){
        try {
            if (data == null)
                return;

            String type_year = data.type;
            // A year is appended only when positive, for example type "Cargo" and year 2005 give
            // "Cargo, Built 2005".
            if (data.year > 0)
                type_year += ", Built " + data.year;
            ship_type_year.setText(type_year);
            ship_last_report.setText(data.last_report);
            ship_name.setText(NAME);

            ship_MMSI.setText(String.valueOf(MMSI));

            ship_dest.setText(!data.dest.isEmpty() ? data.dest : "N/A");

            // Numeric fields that are zero or negative show "N/A" rather than 0.
            ship_IMO.setText(data.imo > 0 ? String.valueOf(data.imo) : "N/A");
            ship_callsign.setText(data.callsign);
            ship_lat.setText(VFApp.Lat2Text(data.lat));
            ship_lon.setText(VFApp.Lon2Text(data.lon));
            ship_size.setText(data.size);
            ship_gt.setText(data.gt > 0 ? String.valueOf(data.gt) : "N/A");
            // Draught is stored in tenths, so 95 prints as "9.5 m" with a US decimal point
            // whatever the device locale.
            ship_draught.setText(data.draught > 0 ? String.format(Locale.US, "%1$.1f m", data.draught / 10.0) :
                    "N/A");
            ship_dwt.setText(data.dwt > 0 ? String.valueOf(data.dwt) : "N/A");
            // Speed shows N/A when sog is 1023, otherwise sog divided by ten to one decimal.
            // Course shows N/A when cog is 3600, otherwise cog divided by ten.
            ship_speed.setText(data.sog == 1023 ? "N/A" : String.format(Locale.US, "%1$.1f kn", data.sog / 10.0));
            ship_course.setText(data.cog == 3600 ? "N/A" : String.format(Locale.US, "%1$.1f\u00b0", data.cog / 10.0));
            ship_eta.setText(data.eta);
            
            // The country comes from the map keyed by VFApp.getMid of the MMSI. An unknown key
            // shows "N/A", and the flag image is set only for a positive resource id.
            VFConstants.CountryInfo info = VFConstants.CInfo.get(VFApp.getMid(MMSI));
            if(info != null) {
                ship_country.setText(info.name);
                if (info.flagRId > 0)
                    ship_flag.setImageResource(info.flagRId);
            }
            else
                ship_country.setText("N/A");

            // Reached only when no exception occurred, so the flag area stays in its layout
            // visibility if filling failed.
            flag_wrapper.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {e.printStackTrace();}
    }
}
