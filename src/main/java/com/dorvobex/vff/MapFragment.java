/*
 * Runs the osmdroid map screen. It builds a MapView with a tile source picked for the device,
 * attaches the vessel pin, track and scale-bar overlays, and keeps vessel data fresh through a
 * debounced download cycle. Scroll, zoom, configuration changes, filter edits and menu toggles all
 * go through refreshMap, which cancels any pending or running download and posts refreshRunnable
 * on mHandler after a delay. The downloader's callback then updates the labels, redraws the map
 * and schedules the next automatic refresh. Map position, zoom, scale-bar state and display
 * options persist in the app's SharedPreferences: onPause saves them and setUpMap restores them,
 * while onResume acts on one-shot intent commands and a long press saves the current view as a
 * bookmark.
 */
package com.dorvobex.vff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.vff.activities.BookmarksActivity;
import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.activities.ShipDetailsActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.VesselsDownloader;
import com.dorvobex.vff.overlays.TrackOverlay;
import com.dorvobex.vff.overlays.VesselsOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MapFragment extends Fragment
{
    /**
     * Center used by zoomExt together with the map's minimum zoom level.
     */
    private static final GeoPoint ZOOM_EXT_GP = new GeoPoint(21.09214, 4.101562);
    /**
     * Delay before the next automatic refresh once a download completes; public and static, so one
     * value is shared by every instance and is visible outside this class.
     */
    public static int DELAY_REFRESH_AUTO = 60000; //60 sec
    /**
     * Debounce delay for bursts of scroll, zoom and configuration events: each event reposts
     * refreshRunnable, so only the last event within this window starts a download.
     */
    private static final int DELAY_REFRESH_EVENT = 300; //300 ms
    /**
     * Posted runnables run on the looper of the thread that built the fragment; cancelDownload
     * clears every message queued on this handler.
     */
    private final Handler mHandler = new Handler();
    /**
     * Downloader from the most recent refresh; replaced each time refreshRunnable runs and
     * cancelled by cancelDownload.
     */
    private VesselsDownloader vesselDownloader;
    private VesselsOverlay pinsOverlay;
    private TrackOverlay trackOverlay;
    private ScaleBarOverlay scaleBarOverlay;
    private MapView mapView;
    private IMapController mapController;
    private Vibrator vibrator; //Vibration
    /**
     * Screen width in density-independent pixels, set in onCreateView and calculateMinZoom;
     * onCreateOptionsMenu uses it to decide how menu items show.
     */
    int widthDPI = 0;
    /**
     * Shared between the map's touch handler and the pins overlay: set when a second finger goes
     * down so a pinch does not open the bookmark dialog, cleared on the next first-finger down and
     * after every long press.
     */
    private boolean skipNewView = false;

    private TextView lblShipsNumber;

    private ProgressBar progressBar;
    private TextView lblError;

    /**
     * Application object taken from the activity; its getPref supplies every preference this class
     * reads and writes.
     */
    private VFApp myApp;
    /**
     * Working copy of the vessel type bit mask while the filter dialog is open;
     * VesselsDownloader.FILTER receives it only when OK is pressed.
     */
    private int selected_filter;

    /**
     * True only while newFavoriteView captures the map bitmap; public and static, so it can be
     * read outside this class.
     */
    public static boolean thumb = false;

    /**
     * Kept from onCreateOptionsMenu so onResume can collapse the search field.
     */
    private SearchView searchView = null;

    //=================================================================================
    //onCreate
    //=================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object is only reachable through the activity, so it is taken here while
        // the fragment is attached.
        FragmentActivity activity = getActivity();

        if(activity != null)
            myApp = (VFApp) activity.getApplication();

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    //=================================================================================
    //onCreateView
    //=================================================================================

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DisplayMetrics dm = inflater.getContext().getResources().getDisplayMetrics();

        // Example: a 1080-pixel-wide screen at density 3.0 gives widthDPI 360.
        widthDPI = (int) (dm.widthPixels / dm.density);

        //Create a new osmdroid tile cache in the application folder
        Configuration.getInstance().setOsmdroidTileCache(new File(VFApp.CACHE_DIR));

        // Max memory
        Runtime rt = Runtime.getRuntime();
        // Largest heap the runtime allows; onDraw compares current usage against it to detect
        // memory pressure.
        final long maxMem = rt.maxMemory();

        XYTileSource MyTileSource;

        // Screens with density 1.5 or more and at least 128 MB of heap get 512-pixel tiles; all
        // others get 256-pixel tiles, which hold a quarter as many pixels per tile.
        if(dm.density >= 1.5 && maxMem >= 128*1024*1024) //Use Retina maps (@2x) on HD devices with 128Mb max. memory
        {
            String[] url = new String[]{"https://tiles.example/bright@2x/"};
            // Zoom levels 1 to 18, 512-pixel tiles, PNG images.
            MyTileSource = new XYTileSource("VF_BRIGHT@2x", 1, 18, 512, ".png", url);
        }
        else
        {
            String[] url = new String[]{"https://tiles.example/bright/"};
            MyTileSource = new XYTileSource("VF_BRIGHT", 1, 18, 256, ".png", url);
        }

        // Tiles are downloaded from the URL source and written to disk through SqlTileWriter, in
        // the cache directory configured above.
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(inflater.getContext(), MyTileSource,
                new SqlTileWriter());
        // Increase the memory tile-cache
        tileProvider.getTileCache().ensureCapacity(20);
        // Holds the in-memory tile cache at the capacity requested above instead of letting it
        // grow by itself; onDraw also clears it when memory runs low.
        tileProvider.getTileCache().setAutoEnsureCapacity(false);

        // MapView subclass that filters touch input after multi-touch gestures and draws the
        // selected vessel above all overlays.
        mapView = new MapView(inflater.getContext(), tileProvider){
            private boolean multi = false;
            // Number of ACTION_MOVE events answered as skipped after one finger of a pinch lifts.
            private static final int IGNORE_MOVE_COUNT = 2;
            private int moveCount = 0;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouchEvent(MotionEvent event)
            {
                // The base class always handles the event first; the value returned below only
                // changes what is reported back to the caller.
                super.onTouchEvent(event);

                switch (event.getActionMasked())
                {
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    // A fresh single-finger gesture re-enables the long-press bookmark dialog and
                    // resets the pinch state.
                    skipNewView = false;
                    multi = false;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    multi = true;
                    // A second finger marks the gesture as a pinch, so a long press that follows
                    // does not open the bookmark dialog.
                    skipNewView = true;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Example: lifting one finger of a pinch sets the count to 2, so the next two
                    // ACTION_MOVE events return true and the third falls through to normal
                    // handling.
                    moveCount = IGNORE_MOVE_COUNT;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(moveCount > 0)
                    {
                        moveCount --;
                        return true; //skip
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Reports the gesture as consumed only if it ever had a second finger.
                    return multi; //don't skip...
                }

                return false; //continue with normal event handling
            }

            @Override
            public void onDraw(Canvas c)
            {
                super.onDraw(c);
                // Drawn after super.onDraw so the selected vessel sits above every overlay;
                // pinsOverlay must exist before the first draw.
                pinsOverlay.drawSelected(c, this);

                // Share of the maximum heap in use; example: 115 MB used of 128 MB gives about
                // 0.90, above 0.85, so the usage is logged and the tile cache is cleared.
                double memUseMax = (double) (rt.totalMemory() - rt.freeMemory())/maxMem;

                //Log memory usage when running low
                if(memUseMax > 0.85)
                    Log.d("VF", String.format(Locale.US, "Low memory -> Max: %d MB, Used: %.02f MB (%.02f%%), cache_size: %d (purge cache)",
                        maxMem/1024/1024, (double)(rt.totalMemory() - rt.freeMemory())/1024/1024,
                            (double) (rt.totalMemory() - rt.freeMemory())/maxMem * 100,
                            tileProvider.getTileCache().getSize()));

                //Purge map tile cache if memory is running low
                if(memUseMax > 0.85)
                    tileProvider.getTileCache().clear();
            }
        };
        // Set before calculateMinZoom, because the minimum zoom depends on whether tiles are
        // scaled to DPI.
        mapView.setTilesScaledToDpi(myApp.getPref().getBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, true) );
        // mapController is still null at this point, so only the minimum zoom level is set and the
        // current zoom is not clamped.
        calculateMinZoom(getResources().getConfiguration());

        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        if(activity != null)
        {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Looks up views in the activity layout, which exist by this callback.
            setUpShipFilter(activity);
        }

        // Needs mapView from onCreateView, which runs before this callback.
        setUpMapIfNeeded();
    }

    //================================================================================
    //Config
    //================================================================================
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        // Minimum zoom is recomputed for the new orientation before a debounced refresh of the
        // newly visible area is scheduled.
        calculateMinZoom(newConfig); //auto portrait/landscape
        refreshMap(DELAY_REFRESH_EVENT);

        FragmentActivity activity = getActivity();

        // The menu is rebuilt because the new width can change whether the bookmark and filter
        // titles show.
        if(activity != null)
            ((AppCompatActivity)activity).supportInvalidateOptionsMenu();

        // Re-centers the scale bar on the new screen width.
        if(scaleBarOverlay != null)
            scaleBarOverlay.setScaleBarOffset(getResources().getDisplayMetrics().widthPixels/2, 10);

        super.onConfigurationChanged(newConfig);
    }

    //================================================================================
    //Set up the map overlays if needed
    private void setUpMapIfNeeded()
    {
        // Nothing to attach before onCreateView has built the map.
        if(mapView == null)
            return;

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Default ship icon, passed to the vessels overlay together with the screen density.
        Drawable drPin = res.getDrawable(R.drawable.ship_1_32);

        // Each overlay is created once and reused on later calls; setUpMap below re-adds them to a
        // cleared overlay list.
        if(pinsOverlay == null)
        {
            if(getActivity() !=null)
            {
                // Button taps from the overlay's vessel pop-up are delivered to
                // vesselOverlayClickListener.
                pinsOverlay = new VesselsOverlay(mapView, drPin, dm.density, vesselOverlayClickListener)
                {
                    // Filter spinner from the activity layout, looked up on first use and then
                    // reused.
                    Spinner filterMyShips = null;

                    @Override
                    public boolean onLongPress(MotionEvent e, MapView mapView)
                    {
                        // A long press opens the bookmark dialog unless the gesture included a
                        // second finger; the flag is reset either way so the next plain long press
                        // works.
                        if(!skipNewView)
                            newFavoriteView();

                        skipNewView = false;

                        return true;
                    }

                    @Override
                    public void selShipChanged()
                    {
                        // Selecting a vessel clears any track currently shown.
                        if(getSelShip() != null)
                            trackOverlay.clearAll();
                    }

                    @Override
                    public void showSatTrigger(boolean visible)
                    {
                        if(filterMyShips == null)
                        {
                            Activity activity = getActivity();

                            if (activity != null)
                                filterMyShips = activity.findViewById(R.id.filter_my_ships);
                        }

                        if(filterMyShips != null)
                            filterMyShips.setSelection(visible ? 0:1);
                    }
                };
            }
        }

        if(trackOverlay == null)
        {
            // Passes the track's hit-test result into the vessels overlay's skipTap, linking the
            // two overlays' tap handling.
            trackOverlay = new TrackOverlay(mapView)
            {
                @Override
                public void onHitTest(boolean hit)
                {
                    pinsOverlay.skipTap = hit;
                }
            };
        }

        if(scaleBarOverlay == null)
        {
            scaleBarOverlay = new ScaleBarOverlay(mapView);
            // Nautical units, centered horizontally at half the screen width and offset 10 pixels
            // down.
            scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
            scaleBarOverlay.setCentred(true);
            scaleBarOverlay.setScaleBarOffset(dm.widthPixels/2, 10);
            // Text and line sizes scale with density; example: density 2.0 gives 20-pixel text and
            // lines about 2.67 pixels wide.
            scaleBarOverlay.setTextSize(dm.density*10);
            scaleBarOverlay.setLineWidth(dm.density*1.33333f);
        }

        setUpMap();
    }

    private void setUpShipFilter(final Activity activity)
    {
        // The spinner position is the filter: 0 and 1 set VesselsDownloader.HIDE_SAT and are saved
        // as shipFilter, while 2 only shows the Pro dialog.
        final Spinner filterMyShips = activity.findViewById(R.id.filter_my_ships);
        final TextView badgeShips = activity.findViewById(R.id.badgeShips);

        filterMyShips.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The badge marks any choice other than position 0.
                badgeShips.setVisibility(i != 0 ? View.VISIBLE : View.GONE); //not all ships -> show badge


                switch (i)
                {
                    case 0:
                        VesselsDownloader.HIDE_SAT = 0;
                        myApp.getPref().edit().putInt(VFConstants.PREFS_SHIP_FILTER, i).apply();
                        break;

                    case 1:
                        VesselsDownloader.HIDE_SAT = 1;
                        myApp.getPref().edit().putInt(VFConstants.PREFS_SHIP_FILTER, i).apply();
                        break;

                    case 2: //Pro feature
                        // Puts the spinner back to the last saved choice, which calls this
                        // listener again with that position; the return skips the refresh because
                        // the filter is unchanged.
                        filterMyShips.setSelection(myApp.getPref().getInt(VFConstants.PREFS_SHIP_FILTER, 0));
                        VFApp.showProDialog(activity);
                        return; //!!!

                }

                // Refreshes immediately so the new filter applies at once.
                refreshMap(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                //Nothing to do
            }
        });

        // Restoring the saved position normally fires onItemSelected, which sets HIDE_SAT and
        // starts a refresh.
        filterMyShips.setSelection(myApp.getPref().getInt(VFConstants.PREFS_SHIP_FILTER, 0));
    }

    //===============================================================================================
    //Show dialog to ask for name
    private void newFavoriteView()
    {
        // Clears the overlay's additional items before the map is captured for the thumbnail.
        pinsOverlay.clearAdditional();

        LinearLayout alertView = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.create_favorite_view, null);
        final EditText fav_view_name = alertView.findViewById(R.id.fav_view_name);
        final ImageView fav_view_thumbnail = alertView.findViewById(R.id.fav_view_thumbnail);

        //We don't need scale bar in thumbnail...
        thumb = true;

        if(scaleBarOverlay != null)
            scaleBarOverlay.setEnabled(false);

        mapView.setDrawingCacheEnabled(true);
        mapView.buildDrawingCache();
        // The bitmap is taken while the drawing cache is enabled; the cache is disabled on the
        // next line.
        final Bitmap mapBitmap = Bitmap.createBitmap(mapView.getDrawingCache());
        mapView.setDrawingCacheEnabled(false);

        //...and we show it immediately after
        if(scaleBarOverlay != null)
            scaleBarOverlay.setEnabled(true);

        thumb = false;

        final BoundingBox bbox;
        final double zoomLevelDouble;
        final long mapScrollX;
        final long mapScrollY;

        // Bounds, zoom and scroll offsets are taken now, while the map still matches the
        // thumbnail, and the dialog's click listener uses them later.
        bbox = mapView.getBoundingBox();
        zoomLevelDouble = mapView.getZoomLevelDouble();
        mapScrollX = mapView.getMapScrollX();
        mapScrollY = mapView.getMapScrollY();

        // What is bigger, width or height?
        boolean landscape = mapBitmap.getWidth() > mapBitmap.getHeight();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Takes the screen side that matches the captured bitmap's longer side.
        float realWidth = landscape?dm.widthPixels:dm.heightPixels;
        final int width;
        final int height;

        // Thumbnail size steps with that side in dp; example: 1920 pixels at density 3.0 is 640
        // dp, giving 270 by 202. Every size is close to a 4:3 ratio.
        if(realWidth/dm.density >= 720)
        {
            width = 420;
            height = 315;
        }
        else if(realWidth/dm.density >= 640)
        {
            width = 270;
            height = 202;
        }
        else if(realWidth/dm.density >= 480)
        {
            width = 240;
            height = 180;
        }
        else
        {
            width = 180;
            height = 135;
        }

        // extractThumbnail crops to the target ratio and scales; OPTIONS_RECYCLE_INPUT recycles
        // mapBitmap, so it must not be used after this line.
        final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(mapBitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        fav_view_thumbnail.setMinimumHeight(height);
        fav_view_thumbnail.setMinimumWidth(width);
        fav_view_thumbnail.setImageBitmap(thumbnail);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Both buttons share this listener; only the positive button saves.
                if (id == AlertDialog.BUTTON_POSITIVE)
                {
                    String favName = fav_view_name.getText().toString();
                    String UUID_str = "";

                    File path = new File(VFApp.VIEWS_THUMBS);
                    File thumbnailPathName;

                    try
                    {
                        // A random UUID names the thumbnail file and is stored with the view,
                        // linking the two.
                        UUID_str = UUID.randomUUID().toString();
                        thumbnailPathName = new File(path, UUID_str);

                        OutputStream out = new FileOutputStream(thumbnailPathName);
                        // PNG is lossless, so the quality value has no effect on the output.
                        thumbnail.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error: can't save thumbnail", Toast.LENGTH_SHORT).show();
                    }

                    // Stores the name, thumbnail id and the map state captured before the dialog
                    // opened, but only while the fragment is attached.
                    Activity activity = getActivity();

                    if(activity != null)
                        new MyViews(activity.getApplicationContext()).addView(favName, UUID_str, bbox.getLatSouth(),
                                bbox.getLonWest(), bbox.getLatNorth(), bbox.getLonEast(), zoomLevelDouble, mapScrollX, mapScrollY);
                }
            }
        };

        // Build alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.create_fav_view_title))
                .setPositiveButton(getString(R.string.create_fav_view_btn_add), onClickListener)
                .setNegativeButton(getString(R.string.create_fav_view_btn_cancel), onClickListener)
                .setCancelable(false)
                .setView(alertView);

        final AlertDialog alertDialog = alert.create();

        alertDialog.show();
        // Short vibration on opening the dialog; vibrator is obtained in onActivityCreated.
        vibrator.vibrate(20);

        // Dialog buttons exist only after show, so the lookup follows it; Add stays disabled until
        // the name is long enough.
        final Button dialogOkButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if(dialogOkButton != null)
            dialogOkButton.setEnabled(false);

        // In portrait the name field takes focus and the keyboard is forced open; in landscape
        // neither happens.
        if(!landscape) //user want focus on name
        {
            fav_view_name.requestFocus();
            Window window = alertDialog.getWindow();

            if(window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        fav_view_name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                //Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                //Nothing to do
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

                // Add is enabled at three characters or more; example: "ab" keeps it disabled,
                // "abc" enables it.
                if(dialogOkButton != null)
                    dialogOkButton.setEnabled(editable.length() > 2);
            }
        });
    }

    //As View.OnClickListener interface
    private View.OnClickListener vesselOverlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Handles the two buttons of the vessel pop-up, told apart by view id.
            switch (view.getId())
            {
            case R.id.VesselDetailsBtnInfo:
                // Stops pending and running downloads before leaving the map for the details
                // screen.
                cancelDownload();

                Intent intent = new Intent(getActivity(), ShipDetailsActivity.class);
                intent.putExtra("MMSI", pinsOverlay.getSelShipMMSI());
                intent.putExtra("VNAME", pinsOverlay.getSelShipName());
                intent.putExtra("FROM_MAP", true);
                // The position is optional; it goes into the extras only when the overlay has one.
                IGeoPoint selShipGP = pinsOverlay.getSelShipGP();

                if(selShipGP != null)
                {
                    intent.putExtra("MAP_LAT", selShipGP.getLatitude());
                    intent.putExtra("MAP_LON", selShipGP.getLongitude());
                }

                startActivity(intent);

                break;

            case R.id.VesselDetailsBtnTrack:
                // Closes the pop-up and draws the selected vessel's track, starting from its
                // current position.
                pinsOverlay.removePopUp();
                trackOverlay.showTrack(pinsOverlay.getSelShipMMSI(), pinsOverlay.getSelShipGP());
                break;
            }
        }
    };

    //===============================================================================================
    // Set up Map
    //===============================================================================================

    private void setUpMap()
    {
        SharedPreferences pref = myApp.getPref();

        // mapController is first assigned here; showView, zoomExt and the zoom clamp in
        // calculateMinZoom depend on it.
        mapController = mapView.getController();

        //New customizable zoom button
        mapView.getZoomController().setVisibility(pref.getBoolean(VFConstants.PREF_MAP_BTN_ZOOM, false) ?
                CustomZoomButtonsController.Visibility.ALWAYS : CustomZoomButtonsController.Visibility.NEVER);

        mapView.setMultiTouchControls(true);

        //Get latest map position
        double zoomLevelFloat = pref.getFloat(VFConstants.PREFS_ZOOM_LEVEL, (float) mapView.getMinZoomLevel());
        // Reads the values onPause saved under the same keys; on first run the zoom falls back to
        // the minimum level and the center to 0, 0.
        double centerLat = pref.getFloat(VFConstants.PREFS_CENTER_LAT, 0);
        double centerLon = pref.getFloat(VFConstants.PREFS_CENTER_LON, 0);
        GeoPoint center = new GeoPoint(centerLat, centerLon);

        // Set position
        mapController.setZoom(zoomLevelFloat);
        mapController.setCenter(center);

        // From now on every scroll and zoom schedules a debounced refresh.
        mapView.addMapListener(mapListener);

        //Scale bar
        scaleBarOverlay.setEnabled(pref.getBoolean(VFConstants.PREFS_SHOW_SCALE_BAR, true));

        //Add overlays
        mapView.getOverlays().clear();
        // List order is drawing order: pins first, the track above them, then the scale bar; the
        // selected vessel is drawn later still by onDraw.
        mapView.getOverlays().add(pinsOverlay);
        mapView.getOverlays().add(trackOverlay);
        mapView.getOverlays().add(scaleBarOverlay);
    }

    public void showView(double zoomLevel, double center_lat, double center_lon)
    {
        // A negative zoom means no view was supplied (onResume passes -1 by default), so the map
        // stays put; otherwise it animates there over 500 ms.
        if (zoomLevel > -1)
            mapController.animateTo( new GeoPoint(center_lat, center_lon), zoomLevel, 500L);
    }

    private void calculateMinZoom(android.content.res.Configuration config)
    {
        int screenWidth, screenHeight;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthDPI = (int)(dm.widthPixels/dm.density);

        // Example: a 1080 by 1920 pixel screen at density 3.0 with DPI scaling gives 360 by 640
        // dp, so minLevel stays 2 in portrait; without scaling the width is 1080 and minLevel
        // becomes 4.
        screenWidth = mapView.isTilesScaledToDpi() ? (int) (dm.widthPixels / dm.density) : dm.widthPixels;
        screenHeight = mapView.isTilesScaledToDpi() ? (int) (dm.heightPixels / dm.density) : dm.heightPixels;

        //zoom level from screen dim.
        double minLevel = 2;

        if(config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
        {
            if(screenWidth >= 1080)
                minLevel = 4;
            else if(screenWidth >= 720)
                minLevel = 3;
        }
        else if(config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape only ever raises the level to 3; example: an unscaled 1920 by 1080 screen
            // gives 3.
            if(screenHeight >= 1080 || screenWidth >= 720)
                minLevel = 3;
        }

        mapView.setMinZoomLevel(minLevel);

        //Vertical lines issue
        if(mapController != null && mapView.getZoomLevelDouble() < minLevel)
            mapController.setZoom(minLevel);
    }

    //======================================================
    //on Pause
    //======================================================
    @Override
    public void onPause()
    {
        // Saves center, zoom and scale-bar state under the keys setUpMap reads; doubles are
        // narrowed to float, keeping about seven significant digits.
        SharedPreferences.Editor ed = myApp.getPref().edit();

        IGeoPoint center = mapView.getMapCenter();
        ed.putFloat(VFConstants.PREFS_CENTER_LAT, (float) center.getLatitude());
        ed.putFloat(VFConstants.PREFS_CENTER_LON, (float) center.getLongitude());
        ed.putFloat(VFConstants.PREFS_ZOOM_LEVEL, (float) mapView.getZoomLevelDouble());

        ed.putBoolean(VFConstants.PREFS_SHOW_SCALE_BAR, scaleBarOverlay.isEnabled());

        ed.apply();

        // Stops the refresh cycle so no download runs while the fragment is paused.
        cancelDownload();

        super.onPause();
    }

    //======================================================
    //on MapView Resume
    //======================================================
    @Override
    public void onResume()
    {
        // Collapses any search field left open when the screen was left.
        if(searchView != null)
            searchView.onActionViewCollapsed();

        AppCompatActivity activity = (AppCompatActivity)getActivity();

        if(activity == null)
            return;

        ActionBar actionBar = activity.getSupportActionBar();

        if(actionBar == null)
            return;

        if(lblShipsNumber == null)
            lblShipsNumber = activity.findViewById(R.id.lblVisibleShips);

        actionBar.setTitle(null);
        actionBar.setSubtitle(null);

        super.onResume();

        activity.supportInvalidateOptionsMenu();

        setNetworkErrorLbl();

        // VF_COMMAND is a bit set read once: each extra is removed as it is consumed, so a later
        // resume does not replay it. Bit 1 moves to a saved view, bit 2 shows one vessel, and both
        // may be set.
        Intent intent = getActivity().getIntent();

        int vf_command = intent.getIntExtra("VF_COMMAND", MainActivity.COMMAND_NONE);

        intent.removeExtra("VF_COMMAND");

        // Bit 1 clears tracks and extras, then moves to the requested view; a missing zoom reads
        // as -1, which showView ignores.
        if((vf_command & MainActivity.COMMAND_SHOW_VIEW) > 0 && mapView != null) //map View
        {
            pinsOverlay.clearAdditional(); //user want to hide tracks and call out...
            trackOverlay.clearAll();

            double zoomLevel = intent.getDoubleExtra("NEW_ZOOM", -1);
            double center_lat = intent.getDoubleExtra("CENTER_LAT", 0);
            double center_lon = intent.getDoubleExtra("CENTER_LON", 0);

            intent.removeExtra("NEW_ZOOM");
            intent.removeExtra("CENTER_LAT");
            intent.removeExtra("CENTER_LON");

            showView(zoomLevel, center_lat, center_lon);
        }

        if(((vf_command & MainActivity.COMMAND_SHOW_SHIP_BY_MMSI) > 0) && mapView != null) //ship details "open on Map"
        {
            long mmsi = intent.getLongExtra("MMSI", 0);
            intent.removeExtra("MMSI");

            // An MMSI of 0 means none was sent; otherwise the track is cleared, the vessel shown
            // and a refresh scheduled 50 ms later.
            if(mmsi > 0)
            {
                trackOverlay.clearAll();
                pinsOverlay.showVessel(mmsi);
                refreshMap(50);
            }
        }
    }

    //===============================================================================================
    //Action bar menu
    //===============================================================================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.map, menu);

        MenuItem itemFilter = menu.findItem(R.id.map_menu_filter);

        if(itemFilter != null)
        {
            // The filter item uses a custom action view, so its taps are wired to the view here
            // instead of reaching onOptionsItemSelected.
            RelativeLayout v = (RelativeLayout) itemFilter.getActionView();

            if(v != null)
            {
                v.setOnClickListener(v2 -> showMapFilterDialog());

                View badge = v.findViewById(R.id.badge);

                // The badge shows whenever the filter differs from 511, the value the all-types
                // checkbox stands for.
                if(badge != null)
                    badge.setVisibility(VesselsDownloader.FILTER == 511 ? View.INVISIBLE : View.VISIBLE);

                View title = v.findViewById(R.id.title);

                // The text label shows only on screens at least 640 dp wide.
                if(title != null)
                    title.setVisibility(widthDPI >= 640 ? View.VISIBLE : View.GONE);
            }
        }

        //The Bookmarks in the action bar
        if(widthDPI >= 640)
        {
            // Wide screens show the bookmarks item with text; narrower ones show only its icon.
            MenuItem item = menu.findItem(R.id.map_menu_bookmarks);

            if(item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else if(widthDPI < 640)
        {
            MenuItem item = menu.findItem(R.id.map_menu_bookmarks);

            if(item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); //just a icon
        }

        //Set/Unset UTC option
        MenuItem itemUTC = menu.findItem(R.id.map_menu_utc);

        // Check marks are set from the stored preferences each time the menu is built.
        if(itemUTC != null)
            itemUTC.setChecked(myApp.getPref().getBoolean(VFConstants.PREF_USE_UTC, false));

        //New customizable zoom button
        MenuItem mnuBtnZoom = menu.findItem(R.id.map_menu_btn_zoom);

        if(mnuBtnZoom != null)
            mnuBtnZoom.setChecked(myApp.getPref().getBoolean(VFConstants.PREF_MAP_BTN_ZOOM, false));

        MenuItem mnuScaleDpi = menu.findItem(R.id.map_menu_scale_to_dpi);

        if(mnuScaleDpi != null)
            mnuScaleDpi.setChecked(myApp.getPref().getBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, true));


        MenuItem mnuShowNames = menu.findItem(R.id.map_menu_show_names);

        if(mnuShowNames != null)
        {
            mnuShowNames.setChecked(myApp.getPref().getBoolean(VFConstants.PREF_SHOW_NAMES, false));
            // Also copies the saved names setting into the downloader's static flag.
            VesselsDownloader.SHOW_NAMES = mnuShowNames.isChecked() ? 1 : 0;
        }

        MenuItem searchItem = menu.findItem(R.id.map_menu_search);

        if(searchItem != null)
        {
            searchView = (SearchView)searchItem.getActionView();
            AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();

            SearchManager searchManager = (appCompatActivity != null) ? (SearchManager)appCompatActivity.getSystemService(Context.SEARCH_SERVICE) : null;

            if(searchManager != null && searchView != null)
            {
                searchView.onActionViewCollapsed();
                // Submitted searches go to the activity's searchable configuration.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(appCompatActivity.getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        // Offline, the query is consumed and a toast is shown; returning false
                        // lets the SearchView pass the query on as a search.
                        if (!MainActivity.isNetworkOk)
                        {
                            Toast.makeText(getActivity(), getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        else
                            return false; //do default action
                    }

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        return false;
                    }
                });
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that break fall through to super; the items that return true skip it.
        switch (item.getItemId())
        {
            case R.id.map_menu_bookmarks:
                cancelDownload();
                startActivity(new Intent(getActivity(), BookmarksActivity.class));
                return true;

            case R.id.map_menu_zoom_ext:
                zoomExt();
                return true;

            case R.id.map_menu_scale_to_dpi:
                // The checked state is toggled by hand; the new value drives the map, the minimum
                // zoom and the saved preference.
                boolean scaleToDPI = !item.isChecked();

                if(mapView != null)
                {
                    mapView.setTilesScaledToDpi(scaleToDPI);
                    // The minimum zoom depends on DPI scaling, so it is recomputed.
                    calculateMinZoom(getResources().getConfiguration());
                    refreshMap(DELAY_REFRESH_EVENT);
                }
                myApp.getPref().edit().putBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, scaleToDPI ).apply();
                item.setChecked(scaleToDPI);
                break;

            case R.id.map_menu_btn_zoom:
                boolean visibility = !item.isChecked();

                if(mapView != null)
                    mapView.getZoomController().setVisibility(visibility ?
                            CustomZoomButtonsController.Visibility.ALWAYS : CustomZoomButtonsController.Visibility.NEVER);

                item.setChecked(visibility);

                //Save preference
                myApp.getPref().edit().putBoolean(VFConstants.PREF_MAP_BTN_ZOOM, visibility).apply();
                break;

            case R.id.map_menu_clear:
                trackOverlay.clearAll();
                pinsOverlay.clearAdditional();
                // Redraws without requesting new data.
                mapView.postInvalidate();

                return true;

            case R.id.map_menu_show_names:
                item.setChecked(!item.isChecked());
                // Showing names is a flag read by the downloader, so a new download is started at
                // once.
                VesselsDownloader.SHOW_NAMES = item.isChecked() ? 1 : 0;
                refreshMap(0);
                myApp.getPref().edit().putBoolean(VFConstants.PREF_SHOW_NAMES, item.isChecked()).apply();
                break;

            case R.id.map_menu_utc: //UTC time
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor ed = myApp.getPref().edit();
                ed.putBoolean(VFConstants.PREF_USE_UTC, item.isChecked());
                ed.apply();

                // Only time formatting changes, so a redraw is enough.
                VFConstants.setUTC(item.isChecked());
                mapView.invalidate();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //==============================================================
    //Zoom extents
    //==============================================================
    private void zoomExt()
    {
        // Minimum zoom centered on ZOOM_EXT_GP; any zoom or scroll this causes triggers a
        // debounced refresh through mapListener.
        mapController.setZoom(mapView.getMinZoomLevel());
        mapController.setCenter(ZOOM_EXT_GP);
    }

    //==============================================================
    //Map listener
    //==============================================================
    private final MapListener mapListener = new MapListener()
    {
        //when map is dragged
        @Override
        public boolean onScroll(ScrollEvent event)
        {
            //onScroll -> redraw when events stops coming.
            refreshMap(DELAY_REFRESH_EVENT);
            // Each event reposts the runnable, so a drag only downloads once events pause for
            // DELAY_REFRESH_EVENT.
            return true;
        }

        //when map is zoomed
        @Override
        public boolean onZoom(ZoomEvent event)
        {
            //onZoom -> redraw when events stops coming.
            refreshMap(DELAY_REFRESH_EVENT);
            return false;
        }
    };

    //==============================================================
    //Download Runnable
    //===============================================================
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Retries later if the map is gone; downloads only once the vessels overlay has a
            // bounding box.
            if (mapView == null)
                refreshMap(DELAY_REFRESH_EVENT);
            else if (pinsOverlay.bbox != null)
            {
                // Stops any fling so the map settles on the area being downloaded.
                mapView.getScroller().forceFinished(true);

                // Download
                progressBar.setVisibility(View.VISIBLE);

                // One downloader per refresh; it reports back through vesselsDownloaded, and
                // cancelDownload cancels this instance.
                vesselDownloader = new VesselsDownloader(pinsOverlay, vesselsDownloaded);
            }
        }
    };

    private VesselsDownloader.CallbackInterface vesselsDownloaded = new VesselsDownloader.CallbackInterface()
    {
        // The callback can arrive after the fragment is detached; it then returns early and no
        // further refresh is scheduled.
        @Override
        public void DownloadFinish(int visible, int total)
        {
            //Avoid crash on async call
            if(!isAdded() || getActivity() == null)
                return;

            progressBar.setVisibility(View.GONE); //off

            // If the selected vessel is the one whose track is shown, the track is extended to its
            // new position.
            if(pinsOverlay.getSelShipMMSI() != 0 && trackOverlay.lastTrackedMMSI == pinsOverlay.getSelShipMMSI())
            {
                IGeoPoint gp = pinsOverlay.getSelShipGP();

                if(gp != null)
                    trackOverlay.updateTrack(new GeoPoint(gp));
            }

            // The label is formatted with the total and visible counts, and left unchanged when
            // none are visible.
            if(visible > 0 && lblShipsNumber != null)
                lblShipsNumber.setText(String.format(Locale.US,
                        getString(R.string.main_subtitle), total, visible));

            // postInvalidate redraws the map with the downloaded vessels.
            mapView.postInvalidate();

            //last download after full delay time
            refreshMap(DELAY_REFRESH_AUTO); //auto refresh
        }
    };

    //Call the download progress
    private void refreshMap(int delay_refresh)
    {
        // progressBar is looked up from the activity on first refresh.
        if(progressBar == null)
        {
            FragmentActivity activity = getActivity();

            if(activity != null)
                progressBar = activity.findViewById(R.id.progressBar);
        }

        // Every refresh first clears pending runnables and the running download, so at most one
        // refresh is scheduled at a time.
        cancelDownload();

        // Offline, nothing is scheduled, which ends the automatic cycle until a later call such as
        // setNetworkErrorLbl.
        if (!MainActivity.isNetworkOk)
        {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Example: a drag sends many scroll events; each cancels the previous post, so one
        // download runs 300 ms after the last.
        mHandler.postDelayed(refreshRunnable, delay_refresh);
    }

    /**
     * removeCallbacksAndMessages(null) clears everything on mHandler, where this class posts only
     * refreshRunnable.
     */
    private void cancelDownload()
    {
        //Stop refreshRunnable if not started
        mHandler.removeCallbacksAndMessages(null);

        //Stop the downloader
        if(vesselDownloader != null)
            vesselDownloader.cancel();
    }

    //====================================================================
    //Show error label
    public void setNetworkErrorLbl()
    {
        // Public entry point that syncs the error label with MainActivity.isNetworkOk and then
        // asks for a refresh 100 ms later.
        if(lblError == null && getActivity() != null)
            lblError = getActivity().findViewById(R.id.map_error_lbl);

        if(lblError != null)
            lblError.setVisibility(MainActivity.isNetworkOk ? View.GONE : View.VISIBLE);

        //Refresh the Map contents immediately
        refreshMap(100);
    }

    //========================================================================
    //Show the ship filter
    private void showMapFilterDialog()
    {
        // Works on a copy of FILTER, so Cancel leaves the active filter as it was.
        selected_filter = VesselsDownloader.FILTER;

        ScrollView content = (ScrollView) ScrollView.inflate(getActivity(), R.layout.filter_layout, null);
        final LinearLayout layout = content.findViewById(R.id.layout);
        // The filter_511 box stands for all types and is checked exactly when the mask equals 511.
        final CheckBox all = layout.findViewById(R.id.filter_511);

        all.setChecked(selected_filter == 511);

        // Checking or unchecking the all box applies that state to every type box; each change
        // goes through onTypeChecked, which updates the mask.
        all.setOnClickListener(v ->
        {
            boolean check = all.isChecked();
            CheckBox check_box;

            for (int i = 0, len = layout.getChildCount(); i < len; i++)
            {
                View v2 = layout.getChildAt(i);
                if (!v2.equals(all) && v2 instanceof CheckBox)
                {
                    check_box = (CheckBox) v2;
                    check_box.setChecked(check);
                }
            }
        });

        CompoundButton.OnCheckedChangeListener onTypeChecked = (buttonView, isChecked) ->
        {
            // Each type box's tag holds its bit; checking ORs it in, unchecking clears it.
            // Example: mask 5 with a box tagged 2 checked gives 7.
            int t = Integer.valueOf(buttonView.getTag().toString());

            if (isChecked)
                selected_filter = selected_filter | t;
            else
                selected_filter = selected_filter & (~t);

            // Keeps the all box in step; setChecked does not call its click listener, so the two
            // handlers do not loop.
            all.setChecked(selected_filter == 511);
        };

        CheckBox check_box;

        for (int i = 0, len = layout.getChildCount(); i < len; i++)
        {
            View v = layout.getChildAt(i);
            if (!v.equals(all) && v instanceof CheckBox)
            {
                check_box = (CheckBox) v;
                int type = Integer.valueOf(v.getTag().toString());
                // Initial states come from the mask, and the listener is attached only afterwards,
                // so setup does not change selected_filter.
                check_box.setChecked((type & selected_filter) > 0);
                check_box.setOnCheckedChangeListener(onTypeChecked);
            }
        }

        new AlertDialog.Builder(getActivity()).setView(content).setPositiveButton("OK", (dialog, which) ->{
                // OK saves the mask, applies it to the downloader, refreshes and rebuilds the menu
                // so the filter badge updates.
                myApp.getPref().edit().putInt(VFConstants.PREF_MAP_FILTER, selected_filter).apply();
                VesselsDownloader.FILTER = selected_filter;
                refreshMap(DELAY_REFRESH_EVENT);

                AppCompatActivity activity = (AppCompatActivity) getActivity();

                if(activity != null)
                    activity.supportInvalidateOptionsMenu();

            }).setNegativeButton("Cancel", null).create().show();
    }
}
