/*
 * Draws vessel markers on an osmdroid map and manages one selected vessel with a popup balloon.
 * Callers fill a buffer with addItem and then call update. update records the count and runs
 * populate, so createItem turns each buffered VesselItem into a marker drawable before the buffer
 * is cleared. Each draw pass caches the zoom and bounding box, draws hull outlines, icons and
 * captions, and only records where the selected vessel sits. drawSelected then paints that vessel
 * on top, and builds the popup when showPopUp is set. Taps pass through onSingleTapConfirmed,
 * which lets onTap change selShipMMSI, and the popup's details arrive later through
 * onShipInfoLoaded.
 */
package com.dorvobex.vff.overlays;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvobex.vff.MapFragment;
import com.dorvobex.vff.R;
import com.dorvobex.vff.activities.MainActivity;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.ShipInfoDownloader;
import com.dorvobex.vff.downloaders.VesselItem;
import com.dorvobex.vff.downloaders.VesselsDownloader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;

/**
 * Subclasses supply the two abstract hooks: the satellite switch in the phantom dialog calls
 * showSatTrigger, and onSingleTapConfirmed calls selShipChanged when a tap selects a vessel with a
 * different MMSI.
 */
public abstract class VesselsOverlay extends ItemizedOverlay<VesselItem>
{
    private static final int SEL_SHIP_NOT_IN_RANGE_TEXT_BACKGROUND_BORDER_COLOR = 0xA7000000; //semi-transparent black
    private static final int SEL_SHIP_NOT_IN_RANGE_TEXT_BACKGROUND_COLOR = 0xFFFFAAAA;
    private static final int SEL_SHIP_NOT_IN_RANGE_TEXT_COLOR = 0xFF000000; //black

    private static final int SEL_SHIP_TEXT_BACKGROUND_BORDER_COLOR = 0xA7000000; //semi-transparent black
    private static final int SEL_SHIP_TEXT_BACKGROUND_COLOR = 0xFFFFFFFF; //white

    private static final int SHIP_TEXT_COLOR = 0xFF000000; //black
    /**
     * Indexed by a vessel's icon index from 0 to 32, and multiplied by density to give the
     * caption's horizontal distance from the marker point; DrawCaptions uses
     * SHIP_TEXT_OFFSET_STOPPED instead for index 32.
     */
    private static final float[] SHIP_TEXT_OFFSET_BY_DEGREE = {12,13,14,15,16,16,17,17,
                                                                    12,9,11,9,10,9,8,9,
                                                                    12,13,14,15,16,16,17,17,
                                                                    17,17,11,9,7,6,8,8,
                                                                    8.5f};

    private static final float SHIP_TEXT_OFFSET_STOPPED = 8.5f;

    /**
     * One fill colour per icon colour index from 0 to 8, used for hull outlines in DrawOutline.
     */
    private static final int COLOR_SHAPES[] =  new int[]{0x7f6090d0,
                                                            0x7fc1c1c1,
                                                            0x7f21a321,
                                                            0x7f1ffe01,
                                                            0x7ffefe02,
                                                            0x7f6fc6fe,
                                                            0x7ffea321,
                                                            0x7fff2020,
                                                            0x7ff239ee};

    /**
     * Resource ids indexed by [icon colour][icon index] and filled by loadMarkers; being static,
     * they are shared by every overlay instance.
     */
    private static final Integer markersIds[][] = new Integer[9][33];
    /**
     * Entry 0 holds sar_right and entry 1 holds sar_left; createItem picks one with the SAR
     * vessel's icon index minus one.
     */
    private static final Integer sarIds[] = new Integer[2];

    private final MapView mMapView;
    /**
     * The item count reported by size(); update sets it from the buffer before populate, so the
     * buffer must be complete by then.
     */
    private int vesselsCount;
    /**
     * Set when the next drawSelected call should rebuild the popup for the selected vessel.
     */
    private boolean showPopUp;
    private View mPopupView;
    private final Resources appResources;
    private ArrayList<VesselItem> vessels;
    private final Path path;
    private final Paint paint;
    private final Rect textRect;
    private final Paint paintText;
    /**
     * The MMSI of the selected vessel, or -1 when nothing is selected; createItem uses it to find
     * selectedVessel again after each update.
     */
    private long selShipMMSI;
    /**
     * The public bbox and zoom fields are refreshed on every non-shadow draw, so readers see the
     * values from the last frame drawn.
     */
    public BoundingBox bbox;
    public double zoom;
    private final View.OnClickListener balloonClickListener;
    private float density;
    private int balloonWidth;
    /**
     * Caches 2^zoom so that DrawOutline can turn metres into pixels without recomputing the power
     * for each vessel.
     */
    private double zoomPow2;
    private VesselItem selectedVessel;
    private ProgressBar mVesselProgress;
    /**
     * A Date reused to format timestamps for captions and the popup, so drawing does not allocate
     * a new one each time.
     */
    private Date pointDate;
    private final Handler handler;
    /**
     * When set, onSingleTapConfirmed returns false at once and leaves the tap to other handlers.
     */
    public boolean skipTap;
    /**
     * Set by showVessel and consumed by the next update, which then moves the map to the searched
     * vessel.
     */
    private boolean showSearchedVessel;

    public abstract void showSatTrigger(boolean show);

    public abstract void selShipChanged();

    /**
     * The balloon width is fixed at 260dp, e.g. 520 px at density 2. populate runs here while
     * vesselsCount is 0, so no items are created until the first update.
     */
    protected VesselsOverlay(MapView aMapView, Drawable aDefaultMarker, float aDensity, View.OnClickListener aBalloonClickListener) {
        super(aDefaultMarker);
        vesselsCount = 0;
        showPopUp = false;
        mPopupView = null;
        vessels = new ArrayList<>();
        path = new Path();
        paint = new Paint();
        textRect = new Rect();
        paintText = new Paint();
        selShipMMSI = -1;
        bbox = null;
        zoom = -1;
        zoomPow2 = -1;
        selectedVessel = null;
        pointDate = new Date();
        handler = new Handler();
        skipTap = false;
        showSearchedVessel = false;
        mMapView = aMapView;
        appResources = mMapView.getContext().getResources();
        balloonClickListener = aBalloonClickListener;
        VesselsOverlay.loadMarkers();
        density = aDensity;
        balloonWidth = (int)(260.0f * density);
        Typeface mTypeFace = Typeface.create("Tahoma", Typeface.NORMAL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paintText.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paintText.setTypeface(mTypeFace);
        paintText.setTextSize(density * 11);
        populate();
        setFocus(null);
    }

    /**
     * Resolves drawable ids by name through reflection on R.drawable. Any name that cannot be
     * found is stored as id 0. The ship grid is only filled where an entry is still null, so later
     * calls skip entries already resolved, including those stored as 0, while the two SAR ids are
     * looked up again on every call.
     */
    public static void loadMarkers()
    {
        Field field;
        try {
            field = R.drawable.class.getDeclaredField("sar_right");
            sarIds[0] = field.getInt(null);
        } catch (Exception e) {
            sarIds[0] = 0;
        }
        try {
            field = R.drawable.class.getDeclaredField("sar_left");
            sarIds[1] = field.getInt(null);
        } catch (Exception e) {
            sarIds[1] = 0;
        }

        // Fills 9 colours by 33 icon indexes, with drawables named ship_<colour>_<index>.
        for (int i=0; i<=8; i++) {
            for (int j = 0; j < 33; j++) {
                if (markersIds[i][j] == null) {
                    try {
                        field = R.drawable.class.getDeclaredField("ship_" + i + "_" + j);
                        markersIds[i][j] = field.getInt(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        markersIds[i][j] = 0;
                    }
                }
            }
        }
    }

    @Override
    protected VesselItem createItem(int i) {
        VesselItem selVessel = vessels.get(i);

        Drawable shipMarker;

        if (selVessel.isSAR()) {
            // A SAR vessel's icon index must be 1 or 2, since it is reduced by one to index
            // sarIds.
            shipMarker = appResources.getDrawable(sarIds[selVessel.getIconIndex()-1]);
        } else {
            shipMarker = appResources.getDrawable(markersIds[selVessel.getIconColor()][selVessel.getIconIndex()]);
            if (selVessel.getIconSize() == 0) {
                // ScaleDrawable draws nothing at level 0, so setLevel(1) is needed. At level 1 the
                // fraction given is almost fully removed, so a size 0 icon keeps about 59% of its
                // width and height, and a size 1 icon keeps about 69%. Other sizes draw the
                // resource unscaled.
                shipMarker = new ScaleDrawable(shipMarker, 0, 0.41379f, 0.413793f);
                shipMarker.setLevel(1);
            } else if (selVessel.getIconSize() == 1) {
                shipMarker = new ScaleDrawable(shipMarker, 0, 0.310345f, 0.310345f);
                shipMarker.setLevel(1);
            }
        }
        selVessel.setMarker(shipMarker);
        if (selVessel.MMSI == selShipMMSI) {
            selectedVessel = selVessel;
            // A non-null progress bar means getPopupView has run, so the open popup is moved to
            // the vessel's new position.
            if (mPopupView != null && mVesselProgress != null) {
                mPopupView.setLayoutParams(getLp(selectedVessel));
            }
        } else {
            // With no selection, any popup left on the map is removed.
            if (selShipMMSI < 1 && mPopupView != null) {
                removePopUp();
            }
        }
        return selVessel;
    }

    @Override
    public int size() {
        return vesselsCount;
    }

    /**
     * populate rebuilds the internal item list through createItem and may set selectedVessel
     * again. The buffer is then cleared, so the next batch must be added in full before the next
     * update.
     */
    public void update() {
        vesselsCount = vessels.size();
        selectedVessel = null;

        populate();
        clear();

        if (showSearchedVessel) {
            showSearchedVessel = false;
            if (selectedVessel != null) {
                IMapController mapController = mMapView.getController();
                showPopUp = true;
                // showPopUp is set so that the next drawSelected builds the balloon. The map
                // animates over 800 ms to the found vessel; if the searched MMSI was not in this
                // batch, the request is dropped.
                mapController.animateTo(selectedVessel.getPoint(), zoom + 0.0001, 800L);
            }
        }
    }

    /**
     * Only records the request; nothing moves until update finds the MMSI through createItem.
     */
    public void showVessel(long mmsi) {
        clearAdditional();

        selShipMMSI = mmsi;
        showSearchedVessel = true;
    }

    @Override
    protected boolean onTap(final int index) {
        if (!MainActivity.isNetworkOk){
            return true;
        }
        VesselItem item = getItem(index);

        if (!item.isPhantom()) {
            selectedVessel = getItem(index);
            selShipMMSI = selectedVessel.MMSI;
        } else {
            showPhantomDialog(mMapView, item);
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView)
    {
        if (skipTap) { return false; }

        // selShipMMSI is set to -1 before the superclass runs hit testing, so a value other than
        // -1 afterwards shows that onTap selected an item during this tap.
        long prevSelShipMMSI = selShipMMSI;

        selShipMMSI = -1; //for void onTap(int i);
        super.onSingleTapConfirmed(event, mapView);
        // No item was selected: the tap missed, hit a phantom, or the network is down. The popup
        // is closed, but selectedVessel is kept.
        if (selShipMMSI == -1) {
            removePopUp();
            mapView.postInvalidate();
        } else if (selShipMMSI != prevSelShipMMSI || (selectedVessel != null && mPopupView == null)) {
            showPopUp = true;
            mapView.postInvalidate();
        }

        // This restores the MMSI after a miss. For example, prev 123 and a tap on empty water:
        // selShipMMSI becomes -1, the popup closes, then selShipMMSI is set back to 123 from
        // selectedVessel, and selShipChanged is not called.
        if (selectedVessel != null) {
            selShipMMSI = selectedVessel.MMSI;
            if (selectedVessel.MMSI != prevSelShipMMSI) {
                selShipChanged();
            }
        }

        return true;
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (!shadow && !MapFragment.thumb) {
            zoom = mapView.getZoomLevelDouble();
            zoomPow2 = Math.pow(2, zoom);
            bbox = mapView.getBoundingBox();

            // Caption size follows the zoom level, e.g. zoom 14.5 gives 10dp and zoom 17 gives
            // 12dp. drawSelected later sets it to 11dp for the selected caption.
            if (zoom < 13) {
                paintText.setTextSize(density * 8);
            } else if (zoom < 14) {
                paintText.setTextSize(density * 9);
            } else if (zoom < 15) {
                paintText.setTextSize(density * 10);
            } else if (zoom < 16) {
                paintText.setTextSize(density * 11);
            } else {
                paintText.setTextSize(density * 12);
            }

            super.draw(canvas, mapView, false);
        }
    }

    @Override
    protected boolean onDrawItem(final Canvas canvas, final VesselItem item, final Point pt, final MapView mapView) {
        if ((zoom > 13) || ((zoom > 10) && (vesselsCount < 50))) {
            DrawOutline(pt, canvas, item);
        }

        if (item.isOld()) {
            item.getDrawable().setAlpha(115);
        } else if (item.isSAR()) {
            item.getDrawable().setAlpha(180);
        }

        // The selected vessel is not drawn here. Only its screen point is stored, and drawSelected
        // later paints it on top using that point.
        if (item == selectedVessel) {
            selectedPoint.set(pt.x, pt.y);
            return true;
        }

        boolean flag = super.onDrawItem(canvas, item, pt, mapView);
        // Opacity is set back to full after drawing, so a faded alpha does not carry over to later
        // draws of this drawable.
        item.getDrawable().setAlpha(255);
        // Рисуем название судна

        if (((zoom > 13) || (VesselsDownloader.SHOW_NAMES == 1)) && item.hasName() && item != selectedVessel) {
            DrawCaptions(pt, canvas, item, false);
        }
        return flag;
    }

    private final Rect mRect = new Rect();
    /**
     * Holds the screen point stored for the selected vessel during the last draw pass, so
     * drawSelected must follow draw in the same frame.
     */
    private final Point selectedPoint = new Point();

    /**
     * The popup is rebuilt here rather than in the tap handler, so it is created on the frame
     * after showPopUp is set.
     */
    public void drawSelected(final Canvas canvas, final MapView mapView) {
        if (selectedVessel == null) {
            return;
        }
        if (showPopUp) {
            showPopUp = false;
            removePopUp();
            mPopupView = getPopupView(mapView, selectedVessel);

            if (mPopupView != null)
                mPopupView.postInvalidate();
        }

        // The highlight circle is 14dp for icon index 32 and 18dp for any other index, e.g. 36 px
        // at density 2. It is filled grey and then outlined in red.
        float selShipRadiusDp = selectedVessel.getIconIndex() == 32 ? 14 : 18;
        float shipSelectedRadius = selShipRadiusDp * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40505050);
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, shipSelectedRadius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1);
        paint.setColor(0xa0ff0000);
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, shipSelectedRadius, paint);

        Drawable marker = selectedVessel.getMarker(0);

        // boundToHotspot sets the marker bounds around the origin according to its hotspot; the
        // copied bounds are then moved to the stored screen point.
        super.boundToHotspot(marker, selectedVessel.getMarkerHotspot());

        marker.copyBounds(mRect);
        mRect.offset(selectedPoint.x, selectedPoint.y);

        marker.setBounds(mRect);

        marker.setAlpha(255);
        marker.draw(canvas);

        paintText.setTextSize(density * 11);
        // The selected caption is drawn only while no popup is shown, since the popup already
        // shows the name.
        if (selectedVessel.hasName() && mPopupView == null) {
            DrawCaptions(selectedPoint, canvas, selectedVessel, true);
        }
    }

    public long getSelShipMMSI() {
        // Returns 0 instead of -1 when no vessel is selected.
        return selShipMMSI == -1 ? 0 : selShipMMSI;
    }

    public String getSelShipName() {
        return selectedVessel != null ? selectedVessel.name : "";
    }

    @Nullable
    public final IGeoPoint getSelShipGP() {
        return selectedVessel != null ? selectedVessel.getPoint() : null;
    }

    protected final VesselItem getSelShip() {
        return selectedVessel;
    }

    /**
     * Draws the name to the right of the marker, 6.66dp above its point. An unselected vessel in
     * range gets plain text. A selected vessel, or any vessel out of range, gets a framed box; out
     * of range the box holds a second line with the last report time.
     */
    private void DrawCaptions(final Point pt, final Canvas canvas, final VesselItem item, final boolean isSelected) {
        if (item.isSAR()) {
            return;
        }

        // The selected vessel's caption is drawn only by drawSelected, so it does not appear
        // twice.
        if (!isSelected && item.MMSI == selShipMMSI) { return; }

        int iconIndex = item.getIconIndex();

        int x0 = pt.x + (int) (iconIndex == 32 ? SHIP_TEXT_OFFSET_STOPPED : density*SHIP_TEXT_OFFSET_BY_DEGREE[iconIndex]);
        int y0 = (int) (pt.y - density * 6.66);

        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(SHIP_TEXT_COLOR);

        if (item.inrange && !isSelected) {
            canvas.drawText(item.name, x0, y0, paintText);
        } else {
            // The text width is rounded to whole pixels, and the height comes from descent minus
            // ascent. Since ascent is negative, offsetting by y0 plus ascent puts the box's top
            // edge at the top of the text.
            int len_name = (int) (paintText.measureText(item.name) + 0.5f);
            textRect.set(0, 0, len_name, (int) (paintText.descent() - paintText.ascent()));

            String ts_str = "";

            if (item.inrange) {
                textRect.inset((int) (-3 * density), (int) (-1.33 * density)); // set up size with padding
                textRect.offset(x0, y0 + (int) (paintText.ascent())); // set up position
            } else {
                x0 += 2.5f * density;
                pointDate.setTime(item.ts);
                ts_str = VFConstants.VF_DT_FORMAT.format(pointDate);
                int len_date = (int) (paintText.measureText(ts_str) + 0.5f);
                // The box takes the wider of the two lines and twice the height of one line, e.g.
                // at density 2 a name 80 px wide and a date 100 px wide give a box 100 px wide,
                // padded to 112.
                textRect.set(0, 0, Math.max(len_name, len_date), textRect.height() * 2); //size
                textRect.inset((int) (-3*density), (int) (-2.0f*density));
                textRect.offset(x0, y0 + (int) (paintText.ascent()));
            }

            paintText.setColor(item.inrange ? SEL_SHIP_TEXT_BACKGROUND_COLOR : SEL_SHIP_NOT_IN_RANGE_TEXT_BACKGROUND_COLOR);
            paintText.setStyle(Paint.Style.FILL);
            canvas.drawRect(textRect, paintText);

            paintText.setColor(item.inrange ? SEL_SHIP_TEXT_BACKGROUND_BORDER_COLOR : SEL_SHIP_NOT_IN_RANGE_TEXT_BACKGROUND_BORDER_COLOR);
            paintText.setStyle(Paint.Style.STROKE);
            canvas.drawRect(textRect, paintText);

            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(item.inrange ? SHIP_TEXT_COLOR : SEL_SHIP_NOT_IN_RANGE_TEXT_COLOR);

            if (item.inrange) {
                canvas.drawText(item.name, x0, y0, paintText);
            } else {
                canvas.drawText(item.name, x0, y0, paintText);
                // The date line sits 13.32dp below the name's baseline, twice the 6.66dp raise of
                // the name.
                canvas.drawText(ts_str, x0, (float)(y0 + 13.32*density), paintText);
            }
        }
    }

    /**
     * Draws the hull to scale as a pentagon turned to the heading, and only when the heading is
     * below 360. a and b give metres toward and away from the heading; d and c give metres to the
     * right and left of it, seen with heading 0 pointing up the screen.
     */
    private void DrawOutline(final Point pt, final Canvas canvas, final VesselItem item) {
        if ( item.heading < 360 ) {
            double dh = Math.toRadians(item.heading);
            if ( item.mpp_const < 0 ) {
                // Metres per pixel at zoom 0 at this latitude: the WGS84 equator length times the
                // cosine of the latitude, divided by the tile size. It is cached on the item, and
                // a negative value means it has not been computed yet.
                double equatorLength = 2 * Math.PI * 6378137.0;
                item.mpp_const = ( equatorLength * Math.cos(Math.toRadians(item.getPoint().getLatitude()))) / TileSystem.getTileSize();
            }
            double mppA = item.mpp_const / zoomPow2;

            double L = item.a / mppA;
            double W = item.b / mppA;

            double W_L = L + W;

            // Hulls shorter than 20 px are skipped. For example, a = 100 m and b = 50 m at 5 m per
            // pixel give 20 + 10 = 30 px, which is drawn.
            if (W_L < 20)  {
                return;
            }

            double T = item.c / mppA;
            double H =  item.d / mppA;
            double sinDh = Math.sin(dh) ;
            double cosDh = Math.cos(dh);
            // D centres the bow tip across the hull's width. M puts the shoulders a quarter of the
            // hull's length behind the bow tip.
            double D = (H - T) / 2;
            double M = L - (W_L/4);

            int px = pt.x;
            int py = pt.y;

            // The forward direction on screen is (sin h, -cos h) because screen y grows downward;
            // the right side is (cos h, sin h). Each vertex is truncated to a whole pixel.
            double fp1x = (int) (px + D*cosDh + L*sinDh);
            double fp1y = (int) (py + D*sinDh - L*cosDh);
            double fp2x = (int) (px + H*cosDh + M*sinDh);
            double fp2y = (int) (py + H*sinDh - M*cosDh);
            double fp3x = (int) (px + H*cosDh - W*sinDh);
            double fp3y = (int) (py + H*sinDh + W*cosDh);
            double fp4x = (int) (px - T*cosDh - W*sinDh);
            double fp4y = (int) (py - T*sinDh + W*cosDh);
            double fp5x = (int) (px - T*cosDh + M*sinDh);
            double fp5y = (int) (py - T*sinDh - M*cosDh);

            path.rewind();

            path.moveTo((float) fp1x, (float) fp1y);
            path.lineTo((float) fp2x, (float) fp2y);
            path.lineTo((float) fp3x, (float) fp3y);
            path.lineTo((float) fp4x, (float) fp4y);
            path.lineTo((float) fp5x, (float) fp5y);

            path.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_SHAPES[item.getIconColor()]);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.8f);
            paint.setColor(0xa0707070);
            canvas.drawPath(path, paint);
            // The stroke width is set back to zero (hairline) because this paint is shared with
            // drawSelected.
            paint.setStrokeWidth(0.0f);
        }
    }

    public void removePopUp() {
        if (mMapView != null) {
            mMapView.removeView(mPopupView);
            mPopupView = null;
        }
    }

    public void clear() {
        vessels.clear();
    }

    /**
     * SAR items are inserted at the start of the list, so their indexes come before those of all
     * other vessels; among SAR items the one added last comes first.
     */
    public void addItem(VesselItem vesselItem) {
        if (vesselItem.isSAR()) {
            vessels.add(0, vesselItem);
        } else {
            vessels.add(vesselItem);
        }
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView iMapView) {
        return false;
    }

    private void showPhantomDialog(final MapView thisMapView, VesselItem item) {
        LinearLayout view = (LinearLayout) LinearLayout.inflate(thisMapView.getContext(), R.layout.sat_access, null);

        TextView satType = view.findViewById(R.id.SatType);
        TextView satLastSeen = view.findViewById(R.id.SatLastSeen);
        ImageButton btnImg = view.findViewById(R.id.btn_close);
        Button btnReadMore = view.findViewById(R.id.btn_read_more);
        Switch swShowSat = view.findViewById(R.id.switch_sat);
        // The switch shows satellite positions as enabled when VesselsDownloader.HIDE_SAT is 0;
        // toggling it only calls showSatTrigger.
        swShowSat.setChecked(VesselsDownloader.HIDE_SAT == 0);

        final AlertDialog dialog = new AlertDialog.Builder(thisMapView.getContext())
                .setTitle(null)
                .setView(view)
                .create();

        btnImg.setOnClickListener(view1 -> dialog.dismiss());

        btnReadMore.setOnClickListener(view12 -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appResources.getString(R.string.sat_access_read_more_url)));
            thisMapView.getContext().startActivity(i);
        });

        swShowSat.setOnCheckedChangeListener((buttonView, isChecked) -> showSatTrigger(isChecked));

        // The type text is looked up by the item's icon colour, so a colour index outside
        // Color2ShipType would throw here.
        satType.setText(VFConstants.Color2ShipType[item.getIconColor()]);
        satLastSeen.setText(Html.fromHtml(String.format(Locale.US, appResources.getString(R.string.sat_last_seen), item.lastSeen)));

        dialog.show();
    }

    /**
     * Builds the balloon, starts the details download, attaches the balloon to the map at the
     * vessel's position, and then pans the map if the balloon is clipped.
     */
    private View getPopupView(final MapView thisMapView, VesselItem item) {
        LinearLayout view = (LinearLayout) LinearLayout.inflate(thisMapView.getContext(), R.layout.selected_vessel, null);

        if (view != null)
        {
            TextView textViewOldData = view.findViewById(R.id.VesselDetailsOldData);

            View btnImg = view.findViewById(R.id.VesselDetailsCloseImg);
            btnImg.setOnClickListener(clickListener);

            Button btnInfo = view.findViewById(R.id.VesselDetailsBtnInfo);
            if (btnInfo != null) {
                btnInfo.setVisibility(!item.isSAR() ? View.VISIBLE : View.GONE);
                btnInfo.setOnClickListener(balloonClickListener);
            }

            Button btnTrack = view.findViewById(R.id.VesselDetailsBtnTrack);
            if (btnTrack != null) {
                // A SAR vessel shows neither the track button nor the old data text. A vessel out
                // of range shows its last report time in place of the track button.
                if (item.isSAR()) {
                    textViewOldData.setVisibility(View.GONE);
                    btnTrack.setVisibility(View.GONE);
                } else {
                    if (item.inrange) {
                        btnTrack.setVisibility(View.VISIBLE);
                        textViewOldData.setVisibility(View.GONE);
                    } else {
                        pointDate.setTime(item.ts);
                        textViewOldData.setText(String.format("Last report\n%s", VFConstants.VF_DT_FORMAT.format(pointDate)));
                        btnTrack.setVisibility(View.GONE);
                        textViewOldData.setVisibility(View.VISIBLE);
                    }
                }
                btnTrack.setOnClickListener(balloonClickListener);
            }

            View flagWrapper = view.findViewById(R.id.flag_wrapper);

            TextView vName = view.findViewById(R.id.VesselDetailsName);
            TextView vType = view.findViewById(R.id.VesselDetailsType);
            TextView vDest = view.findViewById(R.id.VesselDetailsDest);
            TextView vETA = view.findViewById(R.id.VesselDetailsETA);
            TextView vCogSog = view.findViewById(R.id.VesselDetailsCogSog);
            ImageView imageView = view.findViewById(R.id.VesselDetailsFlag);
            // The progress bar is stored in a field so that createItem can tell a popup exists and
            // onShipInfoLoaded can hide the bar.
            mVesselProgress = view.findViewById(R.id.VesselDetailsProgress);
            mVesselProgress.setVisibility(View.GONE);
            if (MainActivity.isNetworkOk)
            {
                mVesselProgress.setVisibility(View.VISIBLE);
                // The download is keyed by selShipMMSI rather than item.MMSI, and its result fills
                // the views captured here.
                new ShipInfoDownloader(data -> VesselsOverlay.onShipInfoLoaded(
                        VesselsOverlay.this,
                        vETA,
                        vName,
                        vDest,
                        vCogSog,
                        vType,
                        imageView,
                        flagWrapper,
                        thisMapView,
                        data)).start(selShipMMSI);
            }

            MapView.LayoutParams params = getLp(item);

            thisMapView.addView(view, params);
            thisMapView.requestLayout();
            view.requestLayout();

            // Pending checks from earlier popups are dropped. The check is posted so that it runs
            // after the layout just requested, when the balloon's edges are known.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                int bal_left = view.getLeft() - thisMapView.getScrollX();
                int bal_top = view.getTop() - thisMapView.getScrollY();
                int bal_right = view.getRight() - thisMapView.getScrollX();

                int mapView_width = thisMapView.getWidth();
                int mapView_height = thisMapView.getHeight();

                boolean need_anim = false;
                float scr_x = mapView_width / 2.0f;
                float scr_y = mapView_height / 2.0f;

                // Edges are taken relative to the visible map by subtracting the scroll. The
                // target centre moves by the overflow plus 5 px; e.g. on a 1080 px wide map with
                // the left edge at -40, scr_x becomes 540 - 45 = 495. Only the left, top and right
                // edges are checked.
                if (bal_left < 0) {
                    scr_x += bal_left - 5;
                    need_anim = true;
                }
                if (bal_top < 0) {
                  scr_y += bal_top - 5;
                  need_anim = true;
                }
                if (bal_right > mapView_width) {
                  scr_x += (bal_right - mapView_width + 5);
                  need_anim = true;
                }
                if (need_anim) {
                  IGeoPoint newMapCenter = thisMapView.getProjection().fromPixels((int) scr_x, (int) scr_y);
                  thisMapView.getController().animateTo(newMapCenter, zoom, 200L);
                }

            },0);
        }
        return view;
    }

    /**
     * Static callback for ShipInfoDownloader. It always hides the progress bar, and fills the
     * fields only if a vessel is still selected and data arrived.
     */
    public static void onShipInfoLoaded(VesselsOverlay vesselsOverlay, TextView vETA, TextView vName, TextView vDest, TextView vCogSog, TextView vType
            , ImageView imageView, View flagWrapper, MapView thisMapView, ShipInfoDownloader.ShipInfoData info) {

        vesselsOverlay.mVesselProgress.setVisibility(View.GONE);
        if (vesselsOverlay.selectedVessel != null && info != null)
        {
            // The vessel keeps its own name; the downloaded name is used only when it has none.
            if (!vesselsOverlay.selectedVessel.hasName())
                vesselsOverlay.selectedVessel.name = info.name;

            Spanned vDestStr = Html.fromHtml(String.format(Locale.US, vesselsOverlay.appResources.getString(R.string.ship_info_dest)
                    , info.dest));

            // Course and speed arrive in tenths, e.g. cog 1234 is shown as 123.4.
            Spanned vCogSogStr = Html.fromHtml(String.format(Locale.US, vesselsOverlay.appResources.getString(R.string.ship_info_cog_sog)
                    , info.cog / 10.0, '\u00B0', info.sog / 10.0));

            // For SAR vessels the ETA field shows the vessel's heading value through the
            // ship_info_alt string.
            Spanned vETAStr = !vesselsOverlay.selectedVessel.isSAR()
                    ? Html.fromHtml(String.format(Locale.US, vesselsOverlay.appResources.getString(R.string.ship_info_eta), info.eta))
                    : Html.fromHtml(String.format(Locale.US, vesselsOverlay.appResources.getString(R.string.ship_info_alt), vesselsOverlay.selectedVessel.heading));

            vETA.setText(vETAStr);
            vName.setText(info.name);
            vDest.setText(vDestStr);
            vCogSog.setText(vCogSogStr);
            vType.setText(Html.fromHtml(String.format(Locale.US, vesselsOverlay.appResources.getString(R.string.ship_info_type), info.type)));

            // The flag is looked up by the vessel's MID; a missing entry, or one without a
            // positive flag id, shows blank_flag.
            VFConstants.CountryInfo cInfo = VFConstants.CInfo.get(vesselsOverlay.selectedVessel.MID);
            if (cInfo != null && cInfo.flagRId > 0) {
                imageView.setImageResource(cInfo.flagRId);
            } else {
                imageView.setImageResource(R.drawable.blank_flag);
            }
            flagWrapper.setVisibility(View.VISIBLE);

            thisMapView.postInvalidate();

        }
    }

    private MapView.LayoutParams getLp(VesselItem item) {
        // Anchors the balloon's bottom centre at the vessel's geo point, raised by 17.5dp, with a
        // width of 260dp and a height that wraps its content.
        return new MapView.LayoutParams(
                balloonWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                item.getPoint(),
                MapView.LayoutParams.BOTTOM_CENTER,
                0,
                (int) (17.5 * density));
    }

    /**
     * Drops the selection, re-enables tap handling and closes any popup.
     */
    public void clearAdditional() {
        selShipMMSI = -1;
        selectedVessel = null;
        skipTap = false;
        removePopUp();
    }

    /**
     * Close button handler: it removes the popup but keeps the selection, so the vessel is still
     * highlighted after the redraw.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removePopUp();
            mMapView.postInvalidate();
        }
    };

}
