/*
 * Robolectric tests that run the vessel, track, search, photo, ship-info and country-table
 * downloaders and check what they leave in overlays, lists, static fields and files. Most tests
 * first call useOwnServer. It starts one loopback HttpServer shared by all tests, clears that
 * server's path-to-body answers and request counter, and points AndroidNetworking at it through an
 * interceptor, so answers must be put after that call. Each download gets a callback that fills a
 * one-element array, and Host.waitFor blocks until it is set. reset runs before every test and
 * restores the static downloader settings and VFConstants.CInfo, which several tests change.
 */
package com.dorvobex.vff.downloaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageSwitcher;

import com.androidnetworking.AndroidNetworking;
import com.dorvobex.vff.Host;
import com.dorvobex.vff.R;
import com.dorvobex.vff.ShipPhotosFragment;
import com.dorvobex.vff.constants.VFConstants;
import com.dorvobex.vff.overlays.VesselsOverlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/** The rules the downloads rest on: the map stream, track filters, search order, ship info, country cache, vessel flags. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Robolectric's application, the context for views, resources and the files directory that
     * holds cinfo.json.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FILTER, SHOW_NAMES, HIDE_SAT and the country table are static, so without this reset one
     * test's changes would alter the next test's results; the map test's expectations assume
     * FILTER 511 and the other two at 0.
     */
    @Before
    public void reset() {
        VesselsDownloader.FILTER = 511;
        VesselsDownloader.SHOW_NAMES = 0;
        VesselsDownloader.HIDE_SAT = 0;
        VFConstants.CInfo.clear();
    }

    @Test
    public void mapStreamReadsEachOptionalField() throws IOException {
        // The first three downloads use what Host.useServer provides; only the crafted streams
        // later in this test come from this class's own server.
        Host.useServer();
        // Selected vessel out of range (BALTIC PEARL, last report 7 h ago), zoom 5, no names.
        VesselsOverlay sel = overlay(5);
        sel.showVessel(257120011);
        long before = System.currentTimeMillis() / 1000;
        // The callback's counts are {visible, total}, here both 16.
        assertArrayEquals(new int[] {16, 16}, download(sel));
        long after = System.currentTimeMillis() / 1000;
        Map<Long, VesselItem> v = byMmsi(sel);
        VesselItem pearl = v.get(257120011L);
        assertEquals("BALTIC PEARL", pearl.name);
        assertFalse(pearl.inrange);
        // A report 7 hours old must lie between (before - 25200) * 1000 and (after - 25200) *
        // 1000: 420 * 60 = 25200 s, ts is in milliseconds, and bracketing by before and after
        // tolerates seconds passing during the download.
        assertTrue(pearl.ts >= (before - 420 * 60) * 1000 && pearl.ts <= (after - 420 * 60) * 1000);
        assertNull(v.get(244660001L).name);
        assertTrue(v.get(244660001L).inrange);
        assertEquals(59.55, v.get(230110013L).getPoint().getLatitude(), 1e-6);  // the record after the selected one
        assertEquals(248, v.get(232770007L).heading);                           // SAR heading below zoom 14
        assertEquals(511, v.get(244660001L).heading);
        // The satellite-only entries carry MMSI 0, so their ages are read from the overlay in
        // order rather than through byMmsi.
        assertEquals(Arrays.asList("15 min", "5 hours", "30 days", "8 min"), satAges(sel));

        VesselsDownloader.SHOW_NAMES = 1;
        VesselsOverlay names = overlay(5);
        download(names);
        v = byMmsi(names);
        assertEquals("NORDIC STAR", v.get(244660001L).name);
        assertEquals("HOLTENAU", v.get(211770012L).name);
        // SHOW_NAMES brings names at zoom 5 but not dimensions: a stays 0, unlike the zoom 14 case
        // below.
        assertEquals(0, v.get(244660001L).a);
        assertEquals(4, satAges(names).size());

        VesselsDownloader.SHOW_NAMES = 0;
        VesselsOverlay full = overlay(13.6);  // rounds to 14: names, a,b,c,d and heading for all
        download(full);
        VesselItem star = byMmsi(full).get(244660001L);
        assertEquals("NORDIC STAR", star.name);
        assertArrayEquals(new short[] {150, 30, 14, 14, 41}, new short[] {star.a, star.b, star.c, star.d, star.heading});
        assertEquals(Arrays.asList("15 min", "5 hours", "30 days", "8 min"), satAges(full));

        // Crafted: two named records announced, the second cut short, then one satellite-only at age byte 0xC1.
        useOwnServer();
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(cut);
        // The second record stops right after its MMSI, without the two ints that follow the first
        // record's MMSI.
        out.writeInt(0); out.writeInt(2); out.writeInt(2); out.writeInt(0);
        // 0xC000 | 32 << 8 | 4 << 4 is 0xE040 because shifts bind tighter than |; by the bit
        // layout checked in vesselFlagsDecodeEachBit that is icon size 2, index 32, colour 4 and
        // no flag bits.
        out.writeShort(0xC000 | 32 << 8 | 4 << 4); out.writeInt(244000001); out.writeInt(34200000); out.writeInt(12000000);
        out.writeShort(0xC000 | 32 << 8 | 4 << 4); out.writeInt(244000002);
        answers.put("/api/mv3/map", cut.toByteArray());
        VesselsOverlay broken = overlay(5);
        // A stream that ends inside a record yields {0, 0} and an empty overlay, so even the
        // complete first record is dropped.
        assertArrayEquals(new int[] {0, 0}, download(broken));
        assertEquals(0, broken.size());

        ByteArrayOutputStream hour = new ByteArrayOutputStream();
        out = new DataOutputStream(hour);
        out.writeInt(0); out.writeInt(1); out.writeInt(0); out.writeInt(1);
        out.writeInt(34200000); out.writeInt(12000000); out.writeByte(0xC1); out.writeByte(32); out.writeByte(0x14);
        answers.put("/api/mv3/map", hour.toByteArray());
        assertArrayEquals(new int[] {1, 1}, download(broken));
        assertEquals(1, broken.size());  // the cut stream's complete record did not linger
        assertEquals(Arrays.asList("1 hour"), satAges(broken));
        // The age byte 0xC1 gives both the text "1 hour" and the old flag.
        assertTrue(broken.getItem(0).isOld());
    }

    @Test
    public void trackKeepsPlausiblePointsOldestFirst() throws IOException {
        useOwnServer();
        // Track timestamps are written as int seconds, so each expected value below is now minus
        // the table's age.
        long now = System.currentTimeMillis() / 1000;
        // Newest first as parsed: {seconds ago, hundredths of a degree south of 55 N, cog}.
        int[][] pts = {
                {600, 1, 1800},     // A kept
                {1200, 1, 0},       // at A's position: duplicate
                {1300, 16, 0},      // 16.7 km in 700 s after A, 46 kn: too fast
                {1800, 2, 3550},    // B kept (speed measured against A, not the dropped points)
                {2400, 6, 0},       // C beyond D while the course turns 10 degrees (3550 -> 0): dropped
                {3000, 5, 0},       // D then beyond E, course 3550 -> 50: dropped as well
                {3600, 3, 50},      // E
                {4200, 7, 0},       // F beyond G, but the course turns 180 degrees (50 -> 1850): kept
                {4800, 4, 1850},    // G
                {5400, 11, 0},      // H
                {12700, 12, 0},     // I more than 2 h from H and from J: dropped
                {20000, 13, 0},     // J more than 2 h from H only: kept
                {20600, 14, 0},     // K
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The loop writes the table from the bottom, so the stream runs from K, the oldest, to A;
        // latitude is 55 minus hundredths, e.g. 16 gives 54.84.
        for (int i = pts.length - 1; i >= 0; i--) trackPoint(out, now - pts[i][0], 55 - pts[i][1] / 100.0, pts[i][2], 123);
        trackPoint(out, now - 60, 54.995, 0, 123);  // the very last record: never used
        answers.put("/api/mv3/track/244660001", bytes.toByteArray());

        ArrayList<TrackDownloader.TrackItem> track = new ArrayList<>();
        boolean[] done = {false};
        new TrackDownloader(track, 244660001, new GeoPoint(55.0, 20.0), gp -> done[0] = true, true);
        Host.waitFor("the track", () -> done[0]);
        List<Long> ago = new ArrayList<>();
        for (TrackDownloader.TrackItem t : track) ago.add(now - t.ts);
        assertEquals(Arrays.asList(20600L, 20000L, 5400L, 4800L, 4200L, 3600L, 1800L, 600L), ago);
        TrackDownloader.TrackItem a = track.get(track.size() - 1);
        // The last item is A: 55 - 1/100 = 54.99, the fixed longitude 20.0 and the sog 123 that
        // every record carries.
        assertEquals(54.99, a.getLatitude(), 1e-6);
        assertEquals(20.0, a.getLongitude(), 1e-6);
        assertEquals(123, a.sog);
        assertEquals(3550, track.get(track.size() - 2).cog);
    }

    @Test
    public void searchOrdersByMatchPositionThenNameIgnoringCase() {
        useOwnServer();
        // Four names start with the query in some case, Sea Nordica contains it at index 4, BALTIC
        // NORDIC at index 7 and Kalev not at all.
        answers.put("/api/mv3/search", ("[{\"MMSI\":\"1\",\"NAME\":\"BALTIC NORDIC\"},{\"MMSI\":\"2\",\"NAME\":\"Nordic wind\"},"
                + "{\"MMSI\":\"3\",\"NAME\":\"NORDIC STAR\"},{\"MMSI\":\"4\",\"NAME\":\"nordic Ace\"},"
                + "{\"MMSI\":\"5\",\"NAME\":\"Sea Nordica\"},{\"MMSI\":\"6\",\"IMO\":\"\",\"NAME\":\"Kalev\"}]").getBytes(StandardCharsets.UTF_8));
        ArrayList<ShipSearchDownloader.ShipSearchResult> found = new ArrayList<>();
        boolean[] done = {false};
        new ShipSearchDownloader(found, "Nordic", () -> done[0] = true);
        Host.waitFor("the search", () -> done[0]);
        List<String> names = new ArrayList<>();
        for (ShipSearchDownloader.ShipSearchResult r : found) names.add(r.Name);
        // Names that start with the match sort case-insensitively (Ace, STAR, wind), later match
        // positions follow, and the result without a match comes last.
        assertEquals(Arrays.asList("nordic Ace", "NORDIC STAR", "Nordic wind", "Sea Nordica", "BALTIC NORDIC", "Kalev"), names);
        // Kalev's IMO is an empty string, which comes back as 0.
        assertEquals(0, found.get(5).IMO);
    }

    @Test
    public void failedPhotoStillEndsTheDownload() {
        useOwnServer();
        // Only the details path is answered; any other path, the image included, gets a 500.
        answers.put("/api/pro/photodetails/7", json("{'name':'Ann'}"));
        ShipPhotosFragment.PhotoInfo info = new ShipPhotosFragment.PhotoInfo();
        // A Boolean, so null means the callback has not run yet and waitFor can tell it apart from
        // a false result.
        Boolean[] complete = {null};
        new ImageDownloader(new ImageSwitcher(app), new ImageDownloader.CallbackInterface() {
            @Override
            public void BeforeDownload() {}

            @Override
            public void downloadFinish(boolean result) {
                complete[0] = result;
            }
        }).start(7, "missing", info);
        Host.waitFor("the end of the photo download", () -> complete[0] != null);
        // The image fails, yet downloadFinish is still called with false and the photographer from
        // the details answer is kept.
        assertFalse(complete[0]);
        assertEquals("Ann", info.photographer);
    }

    @Test
    public void shipInfoDefaultsAndPhotoLists() {
        useOwnServer();
        // Record 1 has length, width, two ids and two pictures; record 2 lacks most fields and has
        // two ids but one picture; record 3 has a blank pic and one id with one picture.
        answers.put("/api/mv3/shipdetails/1/0", json("{'ais_name':'ONE','al':120,'aw':20,'pic':'p',"
                + "'related_ids':['7','8'],'related_pics':[' a ','b']}"));
        answers.put("/api/mv3/shipdetails/2/0", json("{'al':120,'pic':'p','related_ids':['7','8'],'related_pics':['a']}"));
        answers.put("/api/mv3/shipdetails/3/0", json("{'pic':' ','related_ids':['7'],'related_pics':['a']}"));

        ShipInfoDownloader.ShipInfoData one = shipInfo(1);
        assertEquals("120 x 20 m", one.size);
        // photo_ids and photo_names are static fields, so each shipInfo call replaces what the
        // previous one left; " a " comes back trimmed.
        assertArrayEquals(new int[] {7, 8}, ShipPhotosFragment.photo_ids);
        assertArrayEquals(new String[] {"a", "b"}, ShipPhotosFragment.photo_names);

        ShipInfoDownloader.ShipInfoData two = shipInfo(2);
        // Missing text fields become "N/A"; size stays "N/A" when al is present but aw is not.
        assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A", "N/A"),
                Arrays.asList(two.eta, two.dest, two.callsign, two.size, two.last_report));
        // Missing sog and cog default to 1023 and 3600.
        assertEquals(1023, two.sog);
        assertEquals(3600, two.cog);
        // Two ids against one picture leave both lists null rather than a partial pair.
        assertNull(ShipPhotosFragment.photo_ids);
        assertNull(ShipPhotosFragment.photo_names);

        ShipPhotosFragment.photo_ids = new int[] {1};
        ShipPhotosFragment.photo_names = new String[] {"x"};
        // The lists are set beforehand so the nulls show that record 3 clears them instead of
        // leaving the old values.
        shipInfo(3);
        assertNull(ShipPhotosFragment.photo_ids);
        assertNull(ShipPhotosFragment.photo_names);
    }

    @Test
    public void countryTableCacheAndFallback() throws IOException {
        useOwnServer();
        File file = new File(app.getFilesDir(), "cinfo.json");
        String cached = "[{\"MID\":\"244\",\"A2\":\"nl\",\"NAME\":\"Cached\"}]";
        String served = "[{\"MID\":\"244\",\"A2\":\"nl\",\"NAME\":\"Served\"},{\"MID\":\"999\",\"A2\":\"xx\",\"NAME\":\"Nowhere\"}]";
        answers.put("/api/pub/midcodes", served.getBytes(StandardCharsets.UTF_8));
        // 25 hours ago in milliseconds (25 * 3600 * 1000 = 90,000,000), old enough that the cache
        // is fetched again, while a file just written is not.
        long stale = System.currentTimeMillis() - 25L * 3600 * 1000;

        // modified 0 keeps the time the write gave the file, so it counts as fresh and no request
        // is made.
        write(file, cached, 0);  // fresh
        assertEquals("Cached", loadCountries());
        assertEquals(0, hits.get());
        // The flag resource follows A2: "nl" gives R.drawable.flag_nl.
        assertEquals(R.drawable.flag_nl, VFConstants.CInfo.get((short) 244).flagRId);

        write(file, cached, stale);
        assertEquals("Served", loadCountries());
        assertEquals(1, hits.get());
        // After a refetch the file holds the served text byte for byte.
        assertEquals(served, read(file));
        // MID 999 with A2 "xx" gets flagRId 0.
        assertEquals(0, VFConstants.CInfo.get((short) 999).flagRId);

        // A fresh but unparsable file is replaced by the served table, as a stale one is.
        write(file, "[{\"MID\":", 0);  // corrupt
        assertEquals("Served", loadCountries());
        assertEquals(served, read(file));

        // With no answers every request gets a 500; a stale cache is then used as it is and left
        // unchanged on disk.
        answers.clear();  // the server now answers 500
        write(file, cached, stale);
        assertEquals("Cached", loadCountries());
        assertEquals(cached, read(file));

        assertTrue(file.delete());
        // With no file and no server answer the table stays empty and no file is created.
        assertNull(loadCountries());
        assertTrue(VFConstants.CInfo.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void vesselFlagsDecodeEachBit() {
        // From the expectations: bits 0 to 3 are old, SAR, phantom and sat, bits 4 to 7 the icon
        // colour, bits 8 to 13 the icon index, and bits 14 and 15 the icon size plus one. For v1:
        // 0101 gives old and phantom, the next 0101 colour 5, 100001 index 33, and top bits 10
        // size 2 - 1 = 1.
        VesselItem v1 = item(0b10_100001_0101_0101);
        VesselItem v2 = item(0b01_011110_1010_1010);
        VesselItem v3 = item(0xFFFF);
        assertArrayEquals(new boolean[] {true, false, true, false}, new boolean[] {v1.isOld(), v1.isSAR(), v1.isPhantom(), v1.isSat()});
        assertArrayEquals(new boolean[] {false, true, false, true}, new boolean[] {v2.isOld(), v2.isSAR(), v2.isPhantom(), v2.isSat()});
        assertArrayEquals(new int[] {5, 33, 1}, new int[] {v1.getIconColor(), v1.getIconIndex(), v1.getIconSize()});
        assertArrayEquals(new int[] {10, 30, 0}, new int[] {v2.getIconColor(), v2.getIconIndex(), v2.getIconSize()});
        assertArrayEquals(new int[] {15, 63, 2}, new int[] {v3.getIconColor(), v3.getIconIndex(), v3.getIconSize()});
        // Top bits 00 give size 0 - 1 = -1.
        assertEquals(-1, item(0).getIconSize());
    }

    // ---------------------------------------------------------------- helpers

    private VesselsOverlay overlay(double zoom) {
        MapView map = new MapView(app);
        // showSatTrigger and selShipChanged are overridden with empty bodies, so calls to them
        // during a download do nothing.
        VesselsOverlay o = new VesselsOverlay(map, app.getResources().getDrawable(R.drawable.ship_0_0), 1f, null) {
            @Override
            public void showSatTrigger(boolean show) {}

            @Override
            public void selShipChanged() {}
        };
        // osmdroid's BoundingBox takes north, east, south, west: 54 to 60.5 N and 10 to 25.5 E.
        o.bbox = new BoundingBox(60.5, 25.5, 54.0, 10.0);
        o.zoom = zoom;
        return o;
    }

    /** Runs a map download into the overlay; returns {visible, total} as the callback got them. */
    private static int[] download(VesselsOverlay o) {
        // A one-element array lets the lambda store the counts; waitFor returns once it is
        // non-null.
        int[][] got = {null};
        new VesselsDownloader(o, (visible, total) -> got[0] = new int[] {visible, total});
        Host.waitFor("the vessels", () -> got[0] != null);
        return got[0];
    }

    private static Map<Long, VesselItem> byMmsi(VesselsOverlay o) {
        Map<Long, VesselItem> m = new HashMap<>();
        // Later items with the same MMSI replace earlier ones, so the MMSI-0 satellite entries
        // collapse to one key here.
        for (int i = 0; i < o.size(); i++) m.put(o.getItem(i).MMSI, o.getItem(i));
        return m;
    }

    private static List<String> satAges(VesselsOverlay o) {
        List<String> ages = new ArrayList<>();
        for (int i = 0; i < o.size(); i++) {
            VesselItem v = o.getItem(i);
            // Only MMSI-0 items flagged both sat and phantom count, in overlay order.
            if (v.MMSI == 0 && v.isSat() && v.isPhantom()) ages.add(v.lastSeen);
        }
        return ages;
    }

    private static void trackPoint(DataOutputStream out, long ts, double lat, int cog, int sog) throws IOException {
        out.writeInt((int) ts);
        // Longitude is fixed at 20.0 and written before latitude; both are degrees times 600000,
        // rounded, then XORed with 0x55555555, e.g. 20.0 gives 12,000,000 before the XOR.
        out.writeInt((int) Math.round(20.0 * 600000) ^ 0x55555555);
        out.writeInt((int) Math.round(lat * 600000) ^ 0x55555555);
        // cog and sog go out as shorts XORed with 0x5555, after ts was cut to an int.
        out.writeShort(cog ^ 0x5555);
        out.writeShort(sog ^ 0x5555);
    }

    private static ShipInfoDownloader.ShipInfoData shipInfo(long mmsi) {
        ShipInfoDownloader.ShipInfoData[] got = {null};
        new ShipInfoDownloader(data -> got[0] = data).start(mmsi);
        Host.waitFor("the ship info", () -> got[0] != null);
        return got[0];
    }

    private static byte[] json(String singleQuoted) {
        // Lets the JSON above use single quotes; every apostrophe becomes a double quote, so
        // values cannot hold one.
        return singleQuoted.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /** Loads the country table afresh; returns the name for MID 244, or null. */
    private String loadCountries() {
        // The table and counter are reset first, so the returned name and hits reflect only this
        // load.
        VFConstants.CInfo.clear();
        hits.set(0);
        boolean[] done = {false};
        new ResourcesLoader(app, () -> done[0] = true, ResourcesLoader.LoaderMode.LOAD_COUNTRY_INFO);
        Host.waitFor("the country table", () -> done[0]);
        VFConstants.CountryInfo nl = VFConstants.CInfo.get((short) 244);
        return nl == null ? null : nl.name;
    }

    private static void write(File f, String text, long modified) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // setLastModified returns false when the time could not be set; the assertion stops the
        // test instead of going on with a file that still looks fresh.
        if (modified != 0) assertTrue(f.setLastModified(modified));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static VesselItem item(int flags) {
        // All fields but the flags are zero, null or empty, with heading 511.
        return new VesselItem(0, 0, 0, null, (short) 0, (short) 0, (short) 0, (short) 0, (short) 511, flags, 0, "");
    }

    // A server of this test's own: answers each path from answers (500 for any other), counting requests.
    private static HttpServer server;
    private static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private static final AtomicInteger hits = new AtomicInteger();

    private static void useOwnServer() {
        try {
            if (server == null) {
                // Port 0 lets the system choose a free port, read back below for the URL rewrite.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", ex -> {
                    hits.incrementAndGet();
                    byte[] body = answers.get(ex.getRequestURI().getPath());
                    // A length of -1 sends no body, so unanswered paths give an empty 500;
                    // otherwise the exact length is announced.
                    ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        if (body != null) os.write(body);
                    }
                });
                server.start();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        answers.clear();
        hits.set(0);
        int port = server.getAddress().getPort();
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), new OkHttpClient.Builder().addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host("127.0.0.1").port(port).build()).build())).build());
    }
}
