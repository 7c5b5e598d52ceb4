/*
 * Launches the app under Robolectric and prints what the map shows, without asserting anything. It
 * saves the show-names choice, starts the app through Host at a map view read from system
 * properties, and waits until the visible-ships label has text. It then prints the map centre, the
 * zoom, the label and one row for each vessel in the map's first overlay.
 */
package com.dorvobex.vff;

import android.widget.TextView;

import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.VesselItem;
import com.dorvobex.vff.overlays.VesselsOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, and prints what the map screen shows.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() {
        // The map view the user left last time: over the Baltic, with names shown.
        RuntimeEnvironment.getApplication().getSharedPreferences(VFConstants.PREFS_NAME, 0).edit()
                .putBoolean(VFConstants.PREF_SHOW_NAMES, true).commit();
        // Without -Dlat, -Dlon or -Dzoom, the view defaults to 57, 18 and zoom 5.
        MainActivity main = Host.start(Float.parseFloat(System.getProperty("lat", "57")),
                Float.parseFloat(System.getProperty("lon", "18")), Float.parseFloat(System.getProperty("zoom", "5"))).get();
        TextView label = main.findViewById(R.id.lblVisibleShips);
        // The label's text is the sign that the first vessel download has reached the screen.
        Host.waitFor("the vessels in view", () -> label.getText().length() > 0);

        MapView map = (MapView) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        // Overlay index 0 holds the vessel pins.
        VesselsOverlay vessels = (VesselsOverlay) map.getOverlays().get(0);
        System.out.println("Map at " + map.getMapCenter() + ", zoom " + map.getZoomLevelDouble());
        System.out.println("Label: " + label.getText());
        for (int i = 0; i < vessels.size(); i++) {
            VesselItem v = vessels.getItem(i);
            // An MMSI of 0 prints as "satellite", and the icon colour indexes the ship type names.
            System.out.printf("  %-9s %-18s %-24s %8.4f %8.4f%n", v.MMSI == 0 ? "satellite" : String.valueOf(v.MMSI),
                    v.hasName() ? v.name : "-", VFConstants.Color2ShipType[v.getIconColor()],
                    v.getPoint().getLatitude(), v.getPoint().getLongitude());
        }
    }
}
