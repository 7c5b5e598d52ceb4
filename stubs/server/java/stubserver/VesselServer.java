/*
 * A stand-in for the app's vessel data API and photo host, used by tests and the launcher.
 *
 * It is a small in-process HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 at a free
 * port. Every answer is computed per request from its own data file, /stubserver/vessels.txt on
 * the class path (vessels, satellite-only positions, photos, countries), with times taken relative
 * to "now". client() hands out an OkHttpClient whose application interceptor sends every request
 * to this server, keeping its path and query, so the app's real URLs can be used unchanged.
 *
 * Paths answered (anything else, e.g. /api/mv3/supported-version, gets 404):
 *   /api/mv3/map?bbox=..&zoom=..&filter=..&mmsi=..&show_names=..&ssp=..   binary vessel list
 *   /api/mv3/search?term=..                                              JSON array
 *   /api/mv3/shipdetails/{mmsi}/0                                        JSON object
 *   /api/mv3/track/{mmsi}                                                binary, 16 bytes a point
 *   /api/pub/midcodes                                                    JSON array
 *   /api/pro/photodetails/{id}                                           JSON object
 *   /ship-photo/{name}/1                                                 PNG image
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class VesselServer {
    private static final String DATA = "/stubserver/vessels.txt";
    private static final String PHOTOS = "/stubserver/photos/";
    /** Coordinates on the wire are degrees times this. */
    private static final int SCALE = 600000;
    /** A named vessel whose last report is older than this is "old" and out of range. */
    private static final int OLD_AFTER_MIN = 30;
    /** A satellite-only position older than this is "old". */
    private static final int SAT_OLD_AFTER_MIN = 24 * 60;
    private static final int SOG_NA = 1023, COG_NA = 3600, HDG_NA = 511;

    private final List<Vessel> vessels = new ArrayList<>();
    private final Map<Integer, Vessel> byMmsi = new HashMap<>();
    private final List<SatPos> satellites = new ArrayList<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final List<String[]> countries = new ArrayList<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final OkHttpClient client;

    private VesselServer() throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VesselServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        final int port = port();
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request req = chain.request();
                    HttpUrl url = req.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                    return chain.proceed(req.newBuilder().url(url).build());
                })
                .build();
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static VesselServer start() {
        try {
            return new VesselServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A client that sends every request to this server, keeping path and query. */
    public OkHttpClient client() {
        return client;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    // ---------------------------------------------------------------- data

    private static final class Vessel {
        int mmsi, colour, sog, cog, hdg, a, b, c, d, repMin, year, draught, gt, dw;
        long imo;
        String name, type, dest, callsign;
        double lat, lon;
        Integer etaHours;            // null = no ETA
        boolean sar, sat;
        int trackHours, trackStep, trackBend;  // trackHours 0 = no track
        final List<Photo> photos = new ArrayList<>();
    }

    private static final class SatPos {
        double lat, lon;
        int colour, sog, cog, ageMin;
    }

    private static final class Photo {
        int id;
        String file, photographer, place, date, uploaded;
    }

    private void load() throws IOException {
        InputStream in = VesselServer.class.getResourceAsStream(DATA);
        if (in == null) throw new IOException("missing resource " + DATA);
        String text;
        try (InputStream s = in) {
            text = new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                switch (f[0]) {
                    case "M": countries.add(new String[]{f[1], f[2], f[3]}); break;
                    case "V": addVessel(f); break;
                    case "S": addSat(f); break;
                    case "P": addPhoto(f); break;
                    default: throw new IllegalStateException("unknown line kind");
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException("bad line in " + DATA + ": " + line, e);
            }
        }
    }

    private void addVessel(String[] f) {
        Vessel v = new Vessel();
        v.mmsi = Integer.parseInt(f[1]);
        v.imo = Long.parseLong(f[2]);
        v.name = f[3];
        v.colour = Integer.parseInt(f[4]);
        v.type = f[5];
        v.lat = Double.parseDouble(f[6]);
        v.lon = Double.parseDouble(f[7]);
        v.sog = Integer.parseInt(f[8]);
        v.cog = Integer.parseInt(f[9]);
        v.hdg = Integer.parseInt(f[10]);
        v.a = Integer.parseInt(f[11]);
        v.b = Integer.parseInt(f[12]);
        v.c = Integer.parseInt(f[13]);
        v.d = Integer.parseInt(f[14]);
        v.repMin = Integer.parseInt(f[15]);
        v.dest = opt(f[16]);
        v.etaHours = f[17].equals("-") ? null : Integer.valueOf(f[17]);
        v.callsign = opt(f[18]);
        v.year = Integer.parseInt(f[19]);
        v.draught = Integer.parseInt(f[20]);
        v.gt = Integer.parseInt(f[21]);
        v.dw = Integer.parseInt(f[22]);
        for (String tag : f[23].split(",")) {
            if (tag.equals("sar")) v.sar = true;
            else if (tag.equals("sat")) v.sat = true;
        }
        if (!f[24].equals("-")) {
            String[] t = f[24].split(",");
            v.trackHours = Integer.parseInt(t[0]);
            v.trackStep = Integer.parseInt(t[1]);
            v.trackBend = Integer.parseInt(t[2]);
        }
        String mid = f[1].length() == 9 ? f[1].substring(0, 3) : "";
        if (countries.stream().noneMatch(c -> c[0].equals(mid))) throw new IllegalStateException("MMSI without a known MID");
        if (v.colour < 0 || v.colour > 8) throw new IllegalStateException("colour out of range");
        if (byMmsi.put(v.mmsi, v) != null) throw new IllegalStateException("duplicate MMSI");
        vessels.add(v);
    }

    private void addSat(String[] f) {
        SatPos s = new SatPos();
        s.lat = Double.parseDouble(f[1]);
        s.lon = Double.parseDouble(f[2]);
        s.colour = Integer.parseInt(f[3]);
        s.sog = Integer.parseInt(f[4]);
        s.cog = Integer.parseInt(f[5]);
        s.ageMin = Integer.parseInt(f[6]);
        satellites.add(s);
    }

    private void addPhoto(String[] f) {
        Photo p = new Photo();
        p.id = Integer.parseInt(f[1]);
        Vessel v = byMmsi.get(Integer.parseInt(f[2]));
        if (v == null) throw new IllegalStateException("photo of an unknown vessel");
        p.file = f[3];
        p.photographer = f[4];
        p.place = opt(f[5]);
        p.date = opt(f[6]);
        p.uploaded = opt(f[7]);
        photos.put(p.id, p);
        v.photos.add(p);
    }

    private static String opt(String s) {
        return s.equals("-") ? "" : s;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final Answer NOT_FOUND = text(404, "not found");

    private static Answer text(int code, String s) {
        return new Answer(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(String s) {
        return new Answer(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer binary(byte[] b) {
        return new Answer(200, "application/octet-stream", b);
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer ans;
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                ans = text(405, "method not allowed");
            } else {
                ans = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
            }
        } catch (NumberFormatException e) {
            ans = text(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            ans = text(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", ans.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // -1 announces an empty body (Content-Length: 0); 0 would mean chunked.
        ex.sendResponseHeaders(ans.code, ans.body.length == 0 ? -1 : ans.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(ans.body);
        }
    }

    private Answer route(String path, Map<String, String> q) {
        String[] s = path.split("/", -1);  // s[0] is "" for the leading slash
        if (path.equals("/api/mv3/map")) return map(q);
        if (path.equals("/api/mv3/search")) return search(q.getOrDefault("term", ""));
        if (path.equals("/api/pub/midcodes")) return midcodes();
        if (s.length == 6 && path.startsWith("/api/mv3/shipdetails/") && s[5].equals("0")) {
            Vessel v = vessel(s[4]);
            return v == null ? NOT_FOUND : shipDetails(v);
        }
        if (s.length == 5 && path.startsWith("/api/mv3/track/")) {
            Vessel v = vessel(s[4]);
            return v == null ? NOT_FOUND : binary(track(v));
        }
        if (s.length == 5 && path.startsWith("/api/pro/photodetails/") && s[4].matches("\\d{1,9}")) {
            Photo p = photos.get(Integer.parseInt(s[4]));
            return p == null ? NOT_FOUND : photoDetails(p);
        }
        if (s.length == 4 && path.startsWith("/ship-photo/") && s[3].equals("1")) return photo(s[2]);
        return NOT_FOUND;
    }

    private Vessel vessel(String mmsi) {
        return mmsi.matches("\\d{1,9}") ? byMmsi.get(Integer.parseInt(mmsi)) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- /api/mv3/map

    private Answer map(Map<String, String> q) {
        String bboxParam = q.get("bbox");
        if (bboxParam == null) return text(400, "bbox missing");
        String[] bb = bboxParam.split(",");
        if (bb.length != 4) return text(400, "bbox needs four values");
        long lonMin = Long.parseLong(bb[0].trim()), latMin = Long.parseLong(bb[1].trim());
        long lonMax = Long.parseLong(bb[2].trim()), latMax = Long.parseLong(bb[3].trim());
        int zoom = intParam(q, "zoom", 2);
        int filter = intParam(q, "filter", 511);
        int sel = intParam(q, "mmsi", 0);
        boolean showNames = intParam(q, "show_names", 0) == 1;
        boolean hideSat = intParam(q, "ssp", 0) == 1;
        boolean full = zoom >= 14;
        long now = now();

        List<Vessel> named = new ArrayList<>();
        List<SatPos> sats = new ArrayList<>();
        int total = 0;
        for (Vessel v : vessels) {
            if (!inBox(v.lat, v.lon, lonMin, latMin, lonMax, latMax)) continue;
            total++;
            if ((filter & (1 << v.colour)) != 0) named.add(v);
        }
        // The selected vessel is sent wherever it is and whatever its type, so that the map can go
        // to it; it is not counted in the total when the box leaves it out.
        Vessel wanted = byMmsi.get(sel);
        if (wanted != null && !named.contains(wanted)) named.add(wanted);
        for (SatPos s : satellites) {
            if (!inBox(s.lat, s.lon, lonMin, latMin, lonMax, latMax)) continue;
            total++;
            if (!hideSat && (filter & (1 << s.colour)) != 0) sats.add(s);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(0);  // header, not read by the client
            out.writeInt(total);
            out.writeInt(named.size());
            out.writeInt(sats.size());
            for (Vessel v : named) {
                boolean selected = v.mmsi == sel;
                boolean old = v.repMin > OLD_AFTER_MIN;
                int flags = (old ? 1 : 0) | (v.sar ? 2 : 0) | (v.sat ? 8 : 0) | v.colour << 4
                        | iconIndex(v) << 8 | sizeClass(v) << 14;
                out.writeShort(flags);
                out.writeInt(v.mmsi);
                out.writeInt(deg(v.lat));
                out.writeInt(deg(v.lon));
                if (selected) out.writeInt(0);  // 4 bytes skipped by the client
                if (selected || showNames || full) {
                    byte[] name = v.name.getBytes(StandardCharsets.UTF_8);
                    int len = Math.min(255, name.length);
                    out.writeByte(len);
                    out.write(name, 0, len);
                }
                if (selected) out.writeInt(old ? (int) reportTime(v, now) : 0);
                if (full) {
                    out.writeShort(v.a);
                    out.writeShort(v.b);
                    out.writeShort(v.c);
                    out.writeShort(v.d);
                }
                if (full || v.sar) out.writeShort(v.hdg);
            }
            for (SatPos s : sats) {
                out.writeInt(deg(s.lat));
                out.writeInt(deg(s.lon));
                out.writeByte(ageByte(s.ageMin));
                out.writeByte(iconIndex(s.sog, s.cog, HDG_NA));
                out.writeByte((s.ageMin > SAT_OLD_AFTER_MIN ? 0x10 : 0) | s.colour);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return binary(bytes.toByteArray());
    }

    /** Box test in wire units; lonMin > lonMax means the box wraps across the antimeridian. */
    private static boolean inBox(double lat, double lon, long lonMin, long latMin, long lonMax, long latMax) {
        long la = deg(lat), lo = deg(lon);
        if (la < latMin || la > latMax) return false;
        return lonMin <= lonMax ? lo >= lonMin && lo <= lonMax : lo >= lonMin || lo <= lonMax;
    }

    private static int deg(double degrees) {
        return (int) Math.round(degrees * SCALE);
    }

    private static long reportTime(Vessel v, long now) {
        return now - v.repMin * 60L;
    }

    private static int iconIndex(Vessel v) {
        if (v.sar) {
            double dir = v.hdg != HDG_NA ? v.hdg : v.cog != COG_NA ? v.cog / 10.0 : 0;
            return dir < 180 ? 1 : 2;  // 1 = aircraft facing right, 2 = facing left
        }
        return iconIndex(v.sog, v.cog, v.hdg);
    }

    /** Heading sector 0..31 of a moving vessel, 32 when stopped (or no direction is known). */
    private static int iconIndex(int sog, int cog, int hdg) {
        if (sog != SOG_NA && sog < 5) return 32;
        double dir;
        if (cog != COG_NA) dir = cog / 10.0;
        else if (hdg != HDG_NA) dir = hdg;
        else return 32;
        return (int) Math.round(dir / 11.25) % 32;
    }

    /** Marker size class plus one: 2 smallest (below 50 m), 1 middle (below 150 m), 3 full; SAR 0. */
    private static int sizeClass(Vessel v) {
        if (v.sar) return 0;
        int len = v.a + v.b;
        return len < 50 ? 2 : len < 150 ? 1 : 3;
    }

    /** Minutes below 126; else 0xC0 | n, n = hours below 24, else days (24..63). */
    private static int ageByte(int minutes) {
        if (minutes < 126) return Math.max(0, minutes);
        int hours = minutes / 60;
        if (hours < 24) return 0xC0 | hours;
        // Days can only be told from 24 on; younger ages of a day or more are sent as 24 days.
        int days = Math.max(24, Math.min(63, hours / 24));
        return 0xC0 | days;
    }

    // ---------------------------------------------------------------- /api/mv3/search

    private Answer search(String term) {
        String t = term.trim().toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder("[");
        if (!t.isEmpty()) {
            for (Vessel v : vessels) {
                if (!v.name.toLowerCase(Locale.US).contains(t)) continue;
                if (sb.length() > 1) sb.append(',');
                sb.append('{')
                        .append(str("MMSI")).append(':').append(str(String.valueOf(v.mmsi))).append(',')
                        .append(str("IMO")).append(':').append(str(String.valueOf(v.imo))).append(',')
                        .append(str("INRANGE")).append(':').append(str(v.repMin > OLD_AFTER_MIN ? "0" : "1")).append(',')
                        .append(str("NAME")).append(':').append(str(v.name)).append(',')
                        .append(str("DEST")).append(':').append(str(v.dest))
                        .append('}');
            }
        }
        return json(sb.append(']').toString());
    }

    // ---------------------------------------------------------------- /api/mv3/shipdetails

    private Answer shipDetails(Vessel v) {
        long now = now();
        long eta = v.etaHours == null ? 0 : (now + v.etaHours * 3600L) / 60 * 60;
        StringBuilder ids = new StringBuilder("[");
        StringBuilder names = new StringBuilder("[");
        for (Photo p : v.photos) {
            if (ids.length() > 1) {
                ids.append(',');
                names.append(',');
            }
            ids.append(str(String.valueOf(p.id)));
            names.append(str(p.file));
        }
        String s = "{" + str("etaTS") + ":" + eta
                + "," + str("ais_name") + ":" + str(v.name)
                + "," + str("lat") + ":" + deg(v.lat)
                + "," + str("lon") + ":" + deg(v.lon)
                + "," + str("imo") + ":" + v.imo
                + "," + str("type") + ":" + str(v.type)
                + "," + str("y") + ":" + v.year
                + "," + str("ts") + ":" + reportTime(v, now)
                + "," + str("dest") + ":" + str(v.dest)
                + "," + str("callsign") + ":" + str(v.callsign)
                + "," + str("sog") + ":" + v.sog
                + "," + str("cog") + ":" + v.cog
                + "," + str("draught") + ":" + v.draught
                + "," + str("gt") + ":" + v.gt
                + "," + str("dw") + ":" + v.dw
                + "," + str("al") + ":" + (v.a + v.b)
                + "," + str("aw") + ":" + (v.c + v.d)
                + "," + str("pic") + ":" + str(v.photos.isEmpty() ? "" : v.photos.get(0).file)
                + "," + str("related_ids") + ":" + ids.append(']')
                + "," + str("related_pics") + ":" + names.append(']')
                + "}";
        return json(s);
    }

    // ---------------------------------------------------------------- /api/mv3/track

    /**
     * Points every trackStep minutes over trackHours, oldest first, the newest at the last report,
     * dead-reckoned backwards from the vessel along its course (before the middle of the track the
     * course was trackBend degrees less, so that track bends).
     */
    private byte[] track(Vessel v) {
        if (v.trackHours <= 0 || v.trackStep <= 0 || v.sog == SOG_NA || v.cog == COG_NA) return new byte[0];
        long newest = reportTime(v, now());
        int n = v.trackHours * 60 / v.trackStep;
        double knots = v.sog / 10.0;
        double halfMin = v.trackHours * 60 / 2.0;
        int oldCog = Math.floorMod(v.cog - v.trackBend * 10, 3600);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = n; i >= 0; i--) {
                double backMin = (double) i * v.trackStep;
                double[] p = {v.lat, v.lon};
                int cog = v.cog;
                if (v.trackBend != 0 && backMin > halfMin) {
                    p = back(p, v.cog, knots * halfMin / 60);
                    p = back(p, oldCog, knots * (backMin - halfMin) / 60);
                    cog = oldCog;
                } else {
                    p = back(p, v.cog, knots * backMin / 60);
                }
                out.writeInt((int) (newest - i * v.trackStep * 60L));
                out.writeInt(deg(p[1]) ^ 0x55555555);
                out.writeInt(deg(p[0]) ^ 0x55555555);
                out.writeShort(cog ^ 0x5555);
                out.writeShort(v.sog ^ 0x5555);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The point nm nautical miles before {lat, lon} on course cogTenths. */
    private static double[] back(double[] p, int cogTenths, double nm) {
        double c = Math.toRadians(cogTenths / 10.0);
        double lat = p[0] - nm * Math.cos(c) / 60;
        double midLat = Math.toRadians((lat + p[0]) / 2);
        double lon = p[1] - nm * Math.sin(c) / (60 * Math.cos(midLat));
        return new double[]{lat, lon};
    }

    // ---------------------------------------------------------------- countries and photos

    private Answer midcodes() {
        StringBuilder sb = new StringBuilder("[");
        for (String[] c : countries) {
            if (sb.length() > 1) sb.append(',');
            sb.append('{').append(str("MID")).append(':').append(str(c[0]))
                    .append(',').append(str("A2")).append(':').append(str(c[1].toLowerCase(Locale.US)))
                    .append(',').append(str("NAME")).append(':').append(str(c[2])).append('}');
        }
        return json(sb.append(']').toString());
    }

    private Answer photoDetails(Photo p) {
        String location = "{" + str("name") + ":" + str(p.place)
                + (p.date.isEmpty() ? "" : "," + str("date") + ":" + str(p.date)) + "}";
        return json("{" + str("name") + ":" + str(p.photographer)
                + "," + str("location") + ":" + location
                + "," + str("upl") + ":" + str(p.uploaded) + "}");
    }

    private Answer photo(String name) {
        boolean known = photos.values().stream().anyMatch(p -> p.file.equals(name));
        if (!known) return NOT_FOUND;
        try (InputStream in = VesselServer.class.getResourceAsStream(PHOTOS + name + ".png")) {
            if (in == null) return NOT_FOUND;
            return new Answer(200, "image/png", in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON string literal. */
    private static String str(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
