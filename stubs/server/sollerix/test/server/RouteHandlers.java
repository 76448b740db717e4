// Replacement (stubs/): the routing servers (the maker's navtest server at 203.0.113.10 and OpenRouteService). No routing engine
// is rebuilt: each answer is computed from the start and end points of the request, a straight leg with its great-circle length
// and a duration from the speed of the route type or profile, in the formats RouteManager and RouteImporter read: nav_length.php
// "length-time" summaries, directions GeoJSON (depart and arrive steps) and the matrix JSON. Bad or missing parameters and a
// missing key give an error status.
package sollerix.test.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import sollerix.test.server.StubServer.Request;
import sollerix.test.server.StubServer.Response;

public final class RouteHandlers {
    /** km/h of the navtest server's route types, in the order of its summaries. */
    private static final String[] NAV_TYPES = {"FASTEST", "SHORTEST", "SUV", "4X4", "EXTREME", "HIKING"};
    private static final double[] NAV_SPEEDS = {60, 50, 40, 25, 15, 5};
    private static final Map<String, Double> PROFILES = new LinkedHashMap<>();

    static {
        PROFILES.put("driving-car", 60.0);
        PROFILES.put("driving-hgv", 50.0);
        PROFILES.put("cycling-regular", 15.0);
        PROFILES.put("cycling-road", 20.0);
        PROFILES.put("cycling-mountain", 12.0);
        PROFILES.put("cycling-electric", 20.0);
        PROFILES.put("foot-walking", 5.0);
        PROFILES.put("foot-hiking", 4.0);
        PROFILES.put("wheelchair", 4.0);
    }

    private RouteHandlers() {
    }

    public static Response answer(Request request) {
        Map<String, String> q = query(request.query);
        try {
            if (request.path.equals("/navtest/nav_length.php"))
                return navLength(q);
            if (request.path.equals("/navtest/nav_route.php"))
                return navRoute(q);
            if (request.path.startsWith("/v2/directions/") || request.path.startsWith("/v2/matrix/"))
                return openRouteService(request, q);
        } catch (RuntimeException e) {
            return Response.text(400, "text/plain", "bad request: " + e.getMessage());
        }
        return Response.notFound(request);
    }

    /** One "length-time" summary (m, s) per route type, comma-separated. */
    private static Response navLength(Map<String, String> q) {
        double[] a = navPoints(q);
        double d = distance(a[0], a[1], a[2], a[3]);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAV_SPEEDS.length; i++)
            sb.append(i == 0 ? "" : ",").append(Math.round(d)).append('-').append(Math.round(d / (NAV_SPEEDS[i] / 3.6)));
        return Response.text(200, "text/plain", sb.toString());
    }

    private static Response navRoute(Map<String, String> q) {
        double[] a = navPoints(q);
        for (int i = 0; i < NAV_TYPES.length; i++)
            if (NAV_TYPES[i].equals(q.get("type")))
                return Response.text(200, "application/json", directions(a[0], a[1], a[2], a[3], NAV_SPEEDS[i]));
        throw new IllegalArgumentException("type");
    }

    /** lat1, lon1, lat2, lon2 of a navtest request; height and notols must be there too. */
    private static double[] navPoints(Map<String, String> q) {
        if (q.get("height") == null || q.get("notols") == null)
            throw new IllegalArgumentException("height/notols");
        return new double[]{lat(q.get("lat1")), lon(q.get("lon1")), lat(q.get("lat2")), lon(q.get("lon2"))};
    }

    private static Response openRouteService(Request request, Map<String, String> q) {
        boolean matrix = request.path.startsWith("/v2/matrix/");
        // Both the /geojson and the /json suffix are stripped, so both get the same GeoJSON
        // answer. On OpenRouteService, a POST to /v2/directions/{profile} or its /json form
        // answers with a "routes" object and an encoded geometry, and only the /geojson form gives
        // a FeatureCollection.
        String profile = request.path.substring(matrix ? 11 : 15).replaceAll("/(geojson|json)$", "");
        // Any value of the authorization header or the api_key parameter is accepted here.
        // OpenRouteService instead checks the key and rejects one it does not know.
        if (request.headers.get("authorization") == null && q.get("api_key") == null)
            return error(401, 0, "Authorization field missing");
        Double speed = PROFILES.get(profile);
        if (speed == null)
            return error(400, 2003, "Parameter 'profile' has incorrect value or format.");
        JsonArray points;
        JsonObject body = null;
        if (q.get("start") != null && q.get("end") != null) {
            points = new JsonArray();
            points.add(JsonParser.parseString("[" + q.get("start") + "]"));
            points.add(JsonParser.parseString("[" + q.get("end") + "]"));
        } else {
            try {
                body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            } catch (RuntimeException e) {
                return error(400, 2000, "Unable to parse JSON request.");
            }
            points = body.has(matrix ? "locations" : "coordinates") ? body.getAsJsonArray(matrix ? "locations" : "coordinates") : null;
        }
        if (points == null || points.size() < 2)
            return error(400, 2001, "Parameter '" + (matrix ? "locations" : "coordinates") + "' is missing.");
        double[][] p = new double[points.size()][];
        for (int i = 0; i < p.length; i++) {
            JsonArray c = points.get(i).getAsJsonArray();
            p[i] = new double[]{lat(c.get(1).getAsString()), lon(c.get(0).getAsString())};
        }
        // Only the first and the last coordinate are used, and any points between them are
        // dropped. OpenRouteService routes through every given coordinate in order and returns one
        // segment per leg.
        if (!matrix)
            return Response.text(200, "application/geo+json;charset=UTF-8",
                    directions(p[0][0], p[0][1], p[p.length - 1][0], p[p.length - 1][1], speed));
        // The answer below always holds both "distances" and "durations", in metres and seconds,
        // and the "metrics" and "units" fields of the body are ignored. By default
        // OpenRouteService returns only durations unless "metrics" asks for distance.
        int[] sources = indexes(body, "sources", p.length), destinations = indexes(body, "destinations", p.length);
        StringBuilder dist = new StringBuilder("["), dur = new StringBuilder("[");
        for (int i = 0; i < sources.length; i++) {
            dist.append(i == 0 ? "[" : ",[");
            dur.append(i == 0 ? "[" : ",[");
            for (int j = 0; j < destinations.length; j++) {
                double d = distance(p[sources[i]][0], p[sources[i]][1], p[destinations[j]][0], p[destinations[j]][1]);
                dist.append(j == 0 ? "" : ",").append(num(d));
                dur.append(j == 0 ? "" : ",").append(num(d / (speed / 3.6)));
            }
            dist.append(']');
            dur.append(']');
        }
        return Response.text(200, "application/json;charset=UTF-8",
                "{\"distances\":" + dist + "],\"durations\":" + dur + "],\"metadata\":{\"service\":\"matrix\"}}");
    }

    private static int[] indexes(JsonObject body, String name, int count) {
        JsonElement e = body == null ? null : body.get(name);
        if (e == null || !e.isJsonArray()) {
            int[] all = new int[count];
            for (int i = 0; i < count; i++)
                all[i] = i;
            return all;
        }
        int[] result = new int[e.getAsJsonArray().size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = e.getAsJsonArray().get(i).getAsInt();
            if (result[i] < 0 || result[i] >= count)
                throw new IllegalArgumentException(name);
        }
        return result;
    }

    /**
     * The directions GeoJSON of a straight leg: points every ~100 m (at most 50), one segment with a depart step over the whole
     * line and an arrive step at its end.
     */
    private static String directions(double lat1, double lon1, double lat2, double lon2, double speed) {
        double d = distance(lat1, lon1, lat2, lon2), t = d / (speed / 3.6);
        int n = (int) Math.max(2, Math.min(50, d / 100 + 2));
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1);
            coordinates.append(i == 0 ? "[" : ",[").append(deg(lon1 + (lon2 - lon1) * f)).append(',').append(deg(lat1 + (lat2 - lat1) * f)).append(']');
        }
        String bbox = "[" + deg(Math.min(lon1, lon2)) + "," + deg(Math.min(lat1, lat2)) + "," + deg(Math.max(lon1, lon2)) + "," + deg(Math.max(lat1, lat2)) + "]";
        String steps = "[{\"distance\":" + num(d) + ",\"duration\":" + num(t) + ",\"type\":11,\"instruction\":\"Head " + heading(lat1, lon1, lat2, lon2)
                + "\",\"name\":\"-\",\"way_points\":[0," + (n - 1) + "]},{\"distance\":0.0,\"duration\":0.0,\"type\":10,"
                + "\"instruction\":\"Arrive at your destination\",\"name\":\"-\",\"way_points\":[" + (n - 1) + "," + (n - 1) + "]}]";
        return "{\"type\":\"FeatureCollection\",\"bbox\":" + bbox + ",\"features\":[{\"bbox\":" + bbox + ",\"type\":\"Feature\",\"properties\":"
                + "{\"segments\":[{\"distance\":" + num(d) + ",\"duration\":" + num(t) + ",\"steps\":" + steps + "}],\"summary\":{\"distance\":"
                + num(d) + ",\"duration\":" + num(t) + "},\"way_points\":[0," + (n - 1) + "]},\"geometry\":{\"coordinates\":[" + coordinates
                + "],\"type\":\"LineString\"}}],\"metadata\":{\"service\":\"routing\"}}";
    }

    private static String heading(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(((b + 360) % 360) / 45) % 8];
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double lat(String value) {
        return number(value, 90, "latitude");
    }

    private static double lon(String value) {
        return number(value, 180, "longitude");
    }

    private static double number(String value, double limit, String name) {
        try {
            double v = Double.parseDouble(value.trim());
            if (Math.abs(v) <= limit)
                return v;
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException(name + " " + value);
    }

    private static Response error(int status, int code, String message) {
        return Response.text(status, "application/json;charset=UTF-8",
                "{\"error\":" + (code == 0 ? "\"" + message + "\"" : "{\"code\":" + code + ",\"message\":\"" + message + "\"}") + "}");
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String deg(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }
}
