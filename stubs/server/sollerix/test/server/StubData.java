// Replacement (stubs/): the data of the servers' replacement, read from stubs/server/data on each request (areas.json: regions
// and areas with their boxes and versions; trails.json; pois.json), and the geometry the answers are computed from.
package sollerix.test.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class StubData {
    /** Index of a language in the "names"/"descr" arrays: Greek, English, French. */
    static final int GR = 0, EN = 1, FR = 2;

    final JsonObject catalogue;
    final List<JsonObject> regions, areas, trails, pois, groups;

    StubData() {
        catalogue = json("areas.json").getAsJsonObject();
        regions = list(catalogue.getAsJsonArray("regions"));
        areas = list(catalogue.getAsJsonArray("areas"));
        trails = list(json("trails.json").getAsJsonArray());
        JsonObject p = json("pois.json").getAsJsonObject();
        pois = list(p.getAsJsonArray("pois"));
        groups = list(p.getAsJsonArray("groups"));
    }

    static File dir() {
        return new File(System.getProperty("stubs.data", "stubs/server/data"));
    }

    /** A data file's bytes, or null when there is none (names with ".." or a leading "/" are refused). */
    static byte[] bytes(String name) {
        if (name.contains("..") || name.startsWith("/"))
            return null;
        File f = new File(dir(), name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static JsonElement json(String name) {
        byte[] b = bytes(name);
        if (b == null)
            throw new IllegalStateException("missing data file " + new File(dir(), name));
        return JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a)
            l.add(e.getAsJsonObject());
        return l;
    }

    /** The region or area with this tag (any case), or null. */
    JsonObject entry(String tag) {
        if (tag == null)
            return null;
        for (List<JsonObject> l : List.of(regions, areas))
            for (JsonObject o : l)
                if (o.get("tag").getAsString().equalsIgnoreCase(tag))
                    return o;
        return null;
    }

    /** Whether a trail or POI (by its "area") belongs to the entry: the area itself or the region that holds it. */
    boolean belongs(JsonObject item, JsonObject entry) {
        String area = item.get("area").getAsString(), tag = entry.get("tag").getAsString();
        if (area.equalsIgnoreCase(tag))
            return true;
        JsonObject a = entry(area);
        return a != null && a.has("region") && a.get("region").getAsString().equalsIgnoreCase(tag);
    }

    List<JsonObject> trailsOf(JsonObject entry) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : trails)
            if (belongs(t, entry))
                l.add(t);
        return l;
    }

    List<JsonObject> poisOf(JsonObject entry) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : pois)
            if (belongs(p, entry))
                l.add(p);
        return l;
    }

    JsonObject trailByPath(String webPath) {
        for (JsonObject t : trails)
            if (webPath(t).equals(webPath))
                return t;
        return null;
    }

    static String webPath(JsonObject trail) {
        return trail.get("area").getAsString() + "/" + trail.get("slug").getAsString();
    }

    static String text(JsonObject o, String key, int lang) {
        JsonArray a = o.getAsJsonArray(key);
        if (a == null || a.size() == 0)
            return "";
        return a.get(lang < a.size() ? lang : a.size() > EN ? EN : 0).getAsString();
    }

    static double[] box(JsonObject o) {
        JsonArray a = o.getAsJsonArray("bbox");
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble()};
    }

    static int[] ints(JsonArray a) {
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = a.get(i).getAsInt();
        return r;
    }

    // -------------------------------------------------------------------------------- geometry

    /** Trail points as {lon, lat, elevation}. */
    static double[][] points(JsonObject trail) {
        JsonArray a = trail.getAsJsonArray("points");
        double[][] p = new double[a.size()][];
        for (int i = 0; i < p.length; i++) {
            JsonArray q = a.get(i).getAsJsonArray();
            p[i] = new double[]{q.get(0).getAsDouble(), q.get(1).getAsDouble(), q.size() > 2 ? q.get(2).getAsDouble() : 0};
        }
        return p;
    }

    /** Great-circle distance in metres. */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    static double length(double[][] p) {
        double d = 0;
        for (int i = 1; i < p.length; i++)
            d += distance(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1]);
        return d;
    }

    /** {minLon, minLat, maxLon, maxLat} of the points. */
    static double[] bounds(double[][] p) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] q : p) {
            b[0] = Math.min(b[0], q[0]);
            b[1] = Math.min(b[1], q[1]);
            b[2] = Math.max(b[2], q[0]);
            b[3] = Math.max(b[3], q[1]);
        }
        return b;
    }

    static double[] union(double[] a, double[] b) {
        return a == null ? b : new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    static boolean intersects(double[] a, double[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Metres climbed (up = true) or descended along the points. */
    static double climb(double[][] p, boolean up) {
        double s = 0;
        for (int i = 1; i < p.length; i++) {
            double d = p[i][2] - p[i - 1][2];
            if (up ? d > 0 : d < 0)
                s += Math.abs(d);
        }
        return s;
    }

    /** Walking time in minutes (DIN 33466: 4 km/h on the flat, 300 m/h up, 500 m/h down). */
    static long walkMinutes(double metres, double up, double down) {
        double h = metres / 4000, v = up / 300 + down / 500;
        return Math.round(60 * (Math.max(h, v) + Math.min(h, v) / 2));
    }

    /** Shortest distance in degrees from (x, y) to the polyline. */
    static double toPath(double x, double y, double[][] path) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < path.length; i++) {
            double[] a = path[i], b = path[Math.min(i + 1, path.length - 1)];
            double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len));
            best = Math.min(best, Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy));
        }
        return best;
    }

    // -------------------------------------------------------------------------------- web mercator tiles

    static double tileLon(int x, int z) {
        return x / Math.pow(2, z) * 360 - 180;
    }

    static double tileLat(int y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / Math.pow(2, z)))));
    }

    static int lonTile(double lon, int z) {
        return (int) Math.max(0, Math.min(Math.pow(2, z) - 1, Math.floor((lon + 180) / 360 * Math.pow(2, z))));
    }

    static int latTile(double lat, int z) {
        double r = Math.toRadians(lat);
        double y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * Math.pow(2, z);
        return (int) Math.max(0, Math.min(Math.pow(2, z) - 1, Math.floor(y)));
    }

    /** {minLon, minLat, maxLon, maxLat} of a tile. */
    static double[] tileBox(int z, int x, int y) {
        return new double[]{tileLon(x, z), tileLat(y + 1, z), tileLon(x + 1, z), tileLat(y, z)};
    }
}
