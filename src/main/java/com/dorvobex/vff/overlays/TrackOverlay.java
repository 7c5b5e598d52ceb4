/*
 * Draws a downloaded vessel track on an osmdroid map as a polyline plus zoom-dependent point
 * markers, and labels one tapped point. showTrack hands the shared data list to a TrackDownloader,
 * and the finish callback rebuilds the polyline from that list and caches its size and last point.
 * draw renders markers only at zoom 10 and above; onTouchEvent hit-tests on finger-up, stores the
 * selection and reports through the abstract onHitTest. updateTrack appends live positions to the
 * line, and clearAll resets everything.
 */
package com.dorvobex.vff.overlays;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.dorvobex.vff.MapFragment;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.downloaders.TrackDownloader;
import com.dorvobex.vff.downloaders.TrackDownloader.CallbackInterface;
import com.dorvobex.vff.downloaders.TrackDownloader.TrackItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;

/**
 * Track overlay
 */
public abstract class TrackOverlay extends Polyline{

	/**
	 * Colors are ARGB ints passed to Paint.setColor.
	 */
	private static final int TRACK_POINT_COLOR = 0xFF065785;
	private static final int TRACK_SELECTED_POINT_COLOR = 0xFFFF0000;
	private static final int TRACK_COLOR = 0xFF065785;
	private static final int TRACK_TEXT_BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int TRACK_TEXT_BACKGROUND_BORDER_COLOR = 0xA7000000;
    private static final int TRACK_TEXT_COLOR = 0xFF000000;
	/**
	 * Used both as label text size and as the label's horizontal gap from the point, in dp scaled
	 * by density.
	 */
	private static final float TRACK_TEXT_OFFSET = 10;
	/**
	 * Course and speed come in tenths, so cog 1234 and sog 85 render as "123.4° / 8.5 kn".
	 */
	private static final String TRACK_TEXT_FORMAT = "%s  %.1f\u00b0 / %.1f kn";

	// Mark for track in Y+ direction
    private final Path[] markers = new Path[4];
	private float density;
	/**
	 * Set by draw for the current zoom band and reused by hitTest for padding, so it is 0 until
	 * the first marker-drawing frame.
	 */
	private float nodeSize;
	private float trackPointSizeFar;
	private float trackPointSizeMid;
	private float trackPointSizeCl;
	private float trackPointSizeVCl;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Last position appended to the polyline; updateTrack measures distance from it.
	 */
	private final GeoPoint lastGp = new GeoPoint(0, 0);

	private MapView mMapView;
	/**
	 * Snapshot of data.size() at download finish; draw and hitTest only visit these items, and
	 * points added by updateTrack go to the polyline, not data, so they get no marker and cannot
	 * be tapped.
	 */
	private int dataSize;
	/**
	 * Starts at 0, so the first point is highlighted until a tap; clearAll sets -1, which matches
	 * no index.
	 */
	private int selectedIndex;
    private final Date trackPointDate = new Date();
    private final Rect textRect = new Rect();
    private final ArrayList<GeoPoint> emptyList = new ArrayList<>();
    private final ArrayList<TrackItem> data = new ArrayList<>();
    public long lastTrackedMMSI;

    /**
     * Clears the polyline and re-adds every item in order so the line matches data, leaving lastGp
     * at the final item. initialPoint is then appended only if far enough away. postInvalidate can
     * be called off the UI thread.
     */
    private CallbackInterface trackIsDownloaded = new CallbackInterface() {
        @Override
        public void DownloadFinish(GeoPoint initialPoint) {
            setPoints(emptyList);
            // Set before updateTrack runs, whose dataSize > 0 check would otherwise skip
            // initialPoint.
            dataSize = data.size();
            for (TrackItem ti : data) {
                addPoint(ti);
                lastGp.setCoords(ti.getLatitude(), ti.getLongitude());
            }
            updateTrack(initialPoint);
            if (mMapView!=null)mMapView.postInvalidate();
        }
    };

    protected TrackOverlay(MapView mapView) {
        super(mapView);
        mMapView = mapView;

        Resources resources = mapView.getContext().getResources();
        density = resources.getDisplayMetrics().density;

        Paint outlinePaint = super.getPaint();
        outlinePaint.setColor(TRACK_COLOR);
        outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStrokeWidth(1.5f * density);
        outlinePaint.setStrokeCap(Paint.Cap.BUTT);

        // Triangle
        trackPointSizeFar = 2 * density;
        // Apex at (0, -2s) points screen-up at angle 0, with a base 2s wide at y = s. With density
        // 2, s is 4 px, giving an 8 px base and 12 px height.
        markers[0] = new Path();
        markers[0].moveTo(-trackPointSizeFar, trackPointSizeFar);
        markers[0].lineTo(trackPointSizeFar, trackPointSizeFar);
        markers[0].lineTo(0, -trackPointSizeFar*2);
        markers[0].close();

        // V triangle
        trackPointSizeMid = 3 * density;
        markers[1] = new Path();
        markers[1].moveTo(-trackPointSizeMid, trackPointSizeMid);
        markers[1].lineTo(trackPointSizeMid, trackPointSizeMid);
        markers[1].lineTo(0, -trackPointSizeMid * 2);
        markers[1].close();

        // V+ triangle
        trackPointSizeCl = 3.5f * density;
        markers[2] = new Path();
        markers[2].moveTo(-trackPointSizeCl, trackPointSizeCl);
        markers[2].lineTo(trackPointSizeCl, trackPointSizeCl);
        markers[2].lineTo(0, -trackPointSizeCl * 2);
        markers[2].close();

        // V++ triangle
        trackPointSizeVCl = 4.5f * density;
        markers[3] = new Path();
        markers[3].moveTo(-trackPointSizeVCl, trackPointSizeVCl);
        markers[3].lineTo(trackPointSizeVCl, trackPointSizeVCl);
        markers[3].lineTo(0, -trackPointSizeVCl * 2);
        markers[3].close();

        // One paint serves markers, label box and text; draw switches its color and style per
        // element.
        trackPaint.setColor(TRACK_POINT_COLOR);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setTypeface(Typeface.create("Tahoma", Typeface.NORMAL));
        trackPaint.setTextSize(TRACK_TEXT_OFFSET * density);
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
        if (shadow || MapFragment.thumb) return;
        if (dataSize == 0) return;

        // The line is drawn before the zoom check, so it shows at every zoom while markers need
        // zoom 10 or more.
        super.draw(canvas, mapView, false);

		// Check zoom
		int type;
		// Zoom 13.5, for example, falls in the >= 12 band: markers[1] with nodeSize 3 * density.
		double dZoomLevel = mapView.getZoomLevelDouble();
        if (dZoomLevel >= 17) {
			nodeSize = trackPointSizeVCl;
			type = 3;
		}
		else if (dZoomLevel >= 15) {
			nodeSize = trackPointSizeCl;
			type = 2;
		}
		else if (dZoomLevel >= 12) {
			nodeSize = trackPointSizeMid;
			type = 1;
		}
		else if (dZoomLevel >= 10) {
			nodeSize = trackPointSizeFar;
			type = 0;
		}
		else {
			return;
		}

        // Get the projection and the rect to draw into
        final Projection pj = mapView.getProjection();

        // Smaller rect to draw into
        final Rect rect = pj.getIntrinsicScreenRect();

        // Reused for every point to avoid allocation per frame.
        final Point pt = new Point();
        float selX = 0f;
		float selY = 0f;
		TrackItem selTi = null;

        // For each object
        for (int i=0;i<dataSize;i++) {

            final TrackItem ti = data.get(i);

            pj.toPixels(ti, pt);

            if (rect.contains(pt.x, pt.y)) {

                // Draw the selected point
                if (i == selectedIndex) {
                    trackPaint.setColor(TRACK_SELECTED_POINT_COLOR);
                    selX = pt.x;
                    selY = pt.y;
                    selTi = ti;
                }
                else {
                    trackPaint.setColor(TRACK_POINT_COLOR);
                }

				// sog is in tenths of a knot, so anything below 0.7 kn is drawn as a circle with
				// no heading.
				if (ti.sog < 7) {
					// Draw static target
					canvas.drawCircle(pt.x, pt.y, nodeSize, trackPaint);
				} else {
					// Draw moving target
					float angle = ti.cog / 10f;
					// save/restore keeps each point's translate and rotate from affecting the next
					// point.
					canvas.save();
					canvas.translate(pt.x, pt.y);
					canvas.rotate(angle,0,0);
					canvas.drawPath(markers[type], trackPaint);
					canvas.restore();
				}
            }
        }

		if (selTi != null) {
			// ts is in seconds; Date needs milliseconds.
			trackPointDate.setTime(selTi.ts * 1000L);
			String trackPointInfo = String.format(Locale.US, TRACK_TEXT_FORMAT, VFConstants.VF_DT_FORMAT.format(trackPointDate), selTi.cog / 10f, selTi.sog / 10f);
			int w = (int)(trackPaint.measureText(trackPointInfo) + 0.5f);
			// Box height is the font's ascent-to-descent span, widened by about 3.3 dp each side
			// and 1.3 dp top and bottom. It is moved so its top sits at the text top for a
			// baseline at selY.
			this.textRect.set(0, 0, w, (int)(trackPaint.descent() - trackPaint.ascent()));
			this.textRect.inset((int)(-3.3333333 * density), (int)(-1.3333333 * density));
			this.textRect.offset((int)(selX + TRACK_TEXT_OFFSET * density), (int)(selY + trackPaint.ascent()));

			trackPaint.setColor(TRACK_TEXT_BACKGROUND_COLOR);
			canvas.drawRect(textRect, trackPaint);
			trackPaint.setColor(TRACK_TEXT_BACKGROUND_BORDER_COLOR);
			// Stroke draws the border over the filled box; style returns to FILL before the text
			// so later markers stay filled.
			trackPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(this.textRect, trackPaint);
  			trackPaint.setColor(TRACK_TEXT_COLOR);
            trackPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(trackPointInfo, selX + TRACK_TEXT_OFFSET * density, selY, trackPaint);
		}

	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
		// Returning false lets taps reach other overlays.
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {

		if (dataSize > 0) {
            final int action = e.getAction();
            switch (action) {

                case MotionEvent.ACTION_UP:
                    final int index = hitTest(e, mapView);
                    if (index != -1) {
                        onHitTest(true);
                        // A miss keeps the old selection but still reports onHitTest(false).
                        selectedIndex = index;
                        mapView.postInvalidate();
                    }
                    else {
                        onHitTest(false);
                    }
                    break;
            }
        }
		// Always false so the map still receives the gesture for panning.
		return false;
	}

	public abstract void onHitTest(boolean success);

    /**
     * data is not cleared here; callers use clearAll first if a fresh track is wanted.
     */
    public void showTrack(long MMSI, IGeoPoint point) {
        // Store last MMSI
        lastTrackedMMSI = MMSI;

        // Load data
        new TrackDownloader(data, MMSI, new GeoPoint(point), trackIsDownloaded, true);
    }

    public void updateTrack(GeoPoint newPoint) {
        if ((newPoint!=null) && (mMapView!=null) && (dataSize > 0)) {
            // Meters are converted to pixels at the equator for the current zoom; with density 2
            // the threshold is 16 px.
            float dist = mMapView.getProjection().metersToEquatorPixels((float) newPoint.distanceToAsDouble(lastGp));
            if (dist >= density * 8) {
                addPoint(newPoint);
                lastGp.setCoords(newPoint.getLatitude(), newPoint.getLongitude());
            }
        }
    }

	/*
	 * HITTEST
     * Calculate the index of the hitted bounding box. Returns -1 if no
     * hits
     */
    private int hitTest(final MotionEvent event, final MapView mapView) {

        // Amount by which I pad the touchable area
		float dx = nodeSize + density * TRACK_TEXT_OFFSET;

        // Get the projection
        final Projection projection = mapView.getProjection();

        // My BB for area I know is good to hit test
        final IGeoPoint swPointHit = projection.fromPixels((int)(event.getX() - dx), (int)(event.getY() + dx));
        // Screen box of half-width dx around the touch, converted to geo corners: SW takes
        // left/bottom, NE takes right/top since screen y grows downward.
        final IGeoPoint nePointHit = projection.fromPixels((int)(event.getX() + dx), (int)(event.getY() - dx));

        // For each object
        for (int i=0;i<dataSize;i++) {

            TrackItem ti = data.get(i);

            double cLat = ti.getLatitude();
            double cLon = ti.getLongitude();

            // Returns the first index in data order inside the box, not the nearest point.
            if (cLon >= swPointHit.getLongitude() && cLon <= nePointHit.getLongitude() &&
                cLat >= swPointHit.getLatitude() && cLat <= nePointHit.getLatitude()) {

                return i;
            }

        }

        // No stored point lies inside the touch box.
        return -1;
    }

    /**
     * lastGp is left as is, but dataSize 0 makes updateTrack ignore points until the next download
     * finishes.
     */
    public void clearAll() {
	    dataSize = 0;
		selectedIndex = -1;
		setPoints(emptyList);
	    data.clear();
    }
}
