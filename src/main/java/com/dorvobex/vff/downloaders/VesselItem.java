package com.dorvobex.vff.downloaders;

import com.dorvobex.vff.VFApp;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A single vessel
 * Created from data in a map download
 */
public final class VesselItem extends OverlayItem {
    /**
     * The icon fields cache values decoded from flags on first use; -1 means not yet decoded.
     */
    private int iconColor = -1;
    private int iconIndex = -1;
    private int iconSize = -1;

    public long MMSI;
    public short MID;
    public String name;    // null until known
    public short a, b, c, d;  // 0 unless the full detail was downloaded
    public short heading  ;
    public double mpp_const;
    /** time of vessel last incoming data, in milliseconds */
    public long ts;
    public boolean inrange;
    public String lastSeen;

    /** bit pattern for icon etc
     *   bits
     *    0     old status
     *    1     SAR
     *    2     phantom ship
     *    3     ship using satellite AIS
     *    4-7   color index in the table of map icons
     *    8-13  icon index
     *    14-15 icon size, stored plus one
     */
    private int flags;

    // created from map download
    VesselItem(long mmsi, double lat, double lon, String name, short a, short b, short c,
               short d, short heading, int flags, long timeMax, String lastSeen) {
        // The coordinates are expected in plain degrees.
        this(mmsi, new GeoPoint(lat, lon), name, a, b, c, d, heading, flags, timeMax, lastSeen);
    }

    /** Make a vessel at the given location */
    private VesselItem(long mmsi, GeoPoint p, String name, short a, short b, short c,
                       short d, short heading, int flags, long timeMax, String lastSeen) {
        // The overlay title is the name, which may be null.
        super(name, "", p);
        this.MMSI = mmsi;
        MID = VFApp.getMid(MMSI);
        this.name = name;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.heading = heading;
        this.mpp_const = -1;
        this.flags = flags;
        setMarkerHotspot(HotspotPlace.CENTER);

        // timeMax arrives in seconds and is stored in milliseconds.
        ts = timeMax * 1000;
        // A zero time marks the vessel as in range; callers pass zero for every vessel except the
        // selected one.
        inrange = timeMax == 0;
        this.lastSeen = lastSeen;
    }

    /**
     * Does the vessel have a name set?
     */
    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    /**
     * Is the ship's information old (status)?
     */
    public boolean isOld() {
        return (flags & 1) != 0;
    }

    /**
     * Is the ship SAR?
     */
    public boolean isSAR() {
        return (flags & 2) != 0;
    }

    /**
     * Is the a phantom ship?
     */
    public boolean isPhantom() {
        return (flags & 4) != 0;
    }

    /**
     * Is a satellite seeing the ship?
     */
    public boolean isSat() {
        return (flags & 8) != 0;
    }

    /**
     * Get the ship marker color index
     */
    public int getIconColor() {
        if (iconColor == -1) iconColor = (flags >> 4) & 0xF;
        return iconColor;
    }

    /**
     * Get the ship marker index
     */
    public int getIconIndex() {
        if (iconIndex == -1) iconIndex = (flags >> 8) & 0x3F;
        return iconIndex;
    }

    /**
     * Get the ship marker size
     *
     * @return the size stored in bits 14-15, minus one
     */
    public int getIconSize() {
        // Bits 14-15 hold the size plus one, so stored 0 gives -1, which equals the
        // not-yet-decoded marker and is decoded again on every call.
        if (iconSize == -1) iconSize = ((flags >> 14) & 0x3) - 1;
        return iconSize;
    }
}
