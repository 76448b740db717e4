/*
 * Builds the route request for the route's source, parses the answer into the route and completes
 * the route. For the request, a caller uses getRouteDownloadUrl together with getRouteDownloadBody
 * and getRouteAuthHeader. read then collects points, steps, length and duration from the response
 * text, and calculate must follow it to write them into the route. Because the collected values
 * accumulate, each instance serves one download. OpenRouteService is sent a POST with a JSON body,
 * the other providers are asked with GET parameters. getMatrixResponse is a separate asynchronous
 * call that reports only distance and duration through a listener.
 */
package sollerix.lib.routing.importer;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebRequest;
import sollerix.lib.net.WebResponse;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleUtils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talks to the route provider of a route's source: builds the request for the route's geometry
 * and steps, reads the answer into the route, and asks for distance and duration only (matrix).
 * SolleRix and OpenRouteService answer with the directions GeoJSON (a LineString and segments of
 * steps whose types are those of Route.Step), Y.O.U.R.S. with KML.
 */
public class RouteImporter {
    /**
     * Server template: elevation limit, toll flag and type key, followed by longitude before
     * latitude for both points.
     */
    private static final String NAV_ROUTE = "http://203.0.113.10/navtest/nav_route.php?height=%s&notols=%s&type=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s";
    private static final String ORS = "https://api.openrouteservice.org/v2/";
    /**
     * Y.O.U.R.S. template: latitude before longitude for both points, then the vehicle and the
     * fast flag.
     */
    private static final String YOURS = "http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&flat=%s&flon=%s&tlat=%s&tlon=%s&v=%s&fast=%s&layer=mapnik&instructions=1";

    private final Route route;
    private final Route.RouteSource source;
    private final ArrayList<Route.Step> steps = new ArrayList<>();
    /**
     * Sums collected by read; 0 means the provider gave none, and calculate then falls back or
     * leaves the route's time alone.
     */
    private double length = 0, duration = 0;

    private RouteImporter(Route route) {
        this.route = route;
        // A route without its own source uses the preferred one, and that choice is fixed for the
        // life of this importer.
        this.source = route.getRouteSource() != null ? route.getRouteSource() : Preferences.instance().getRouteSource();
    }

    public static RouteImporter getImporter(Route route) {
        return new RouteImporter(route);
    }

    private boolean isOrs() {
        return source == Route.RouteSource.OpenRouteService || source == Route.RouteSource.OSMOpenRouteService;
    }

    /**
     * Only the importer's source decides the format; the argument supplies the points, the type
     * and the options.
     */
    public String getRouteDownloadUrl(Route route) {
        TrackPoint from = route.getFrom(), to = route.getTo();
        if (isOrs())
            return ORS + "directions/" + getProfile(route.getRouteType()) + "/geojson";
        if (source == Route.RouteSource.Yours)
            return String.format(Locale.US, YOURS, deg(from.getLatitude()), deg(from.getLongitude()), deg(to.getLatitude()),
                    deg(to.getLongitude()), getVehicle(route.getRouteType()), route.getRouteType() == Route.RouteType.Shortest ? "0" : "1");
        return String.format(Locale.US, NAV_ROUTE, Route.getElevationLimit(route.getElevationLimit()), route.getAvoidTolls() ? "1" : "0",
                route.getRouteType().getKey(), deg(from.getLongitude()), deg(from.getLatitude()), deg(to.getLongitude()), deg(to.getLatitude()));
    }

    /**
     * The JSON body of the POST request; null for the providers that are asked with GET.
     */
    public String getRouteDownloadBody(Route route) {
        if (!isOrs())
            return null;
        // For a route starting at lon 11.5, lat 47.2 the body starts
        // {"coordinates":[[11.500000,47.200000],... and ends with "language":"de"} when the
        // language is German.
        return "{\"coordinates\":" + getLocations(route) + ",\"instructions\":true,\"units\":\"m\",\"language\":\"" + getLanguage() + "\"}";
    }

    public String getRouteAuthHeader() {
        // Read from a string resource and sent as the Authorization header; null for the other
        // providers.
        return isOrs() ? AppBase.context().getString(R.string.openrouteservice_key) : null;
    }

    public boolean supportsMatrix(Route route) {
        // Only the OpenRouteService sources have the matrix request that getMatrixResponse sends.
        return isOrs();
    }

    /**
     * Asks the provider for the distance (m) and duration (s) of the route with the given type.
     * The listener gets -1, -1 when the provider does not answer.
     */
    public void getMatrixResponse(Route route, final Route.RouteType type, final Route.MatrixResponseListener listener) {
        WebClient client = new WebClient(false);
        WebRequest request = new WebRequest();
        request.addHeader("Authorization", getRouteAuthHeader());
        client.setOnResponseListener(new WebClient.OnResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                // Starts at -1, so a failed status or an unreadable answer still reaches the
                // listener as -1, -1; RoutesDialog treats a negative distance as no answer.
                double dist = -1, dur = -1;
                if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
                    try {
                        JSONObject json = new JSONObject(response.getResponseString());
                        // With one source and one destination the matrices are 1×1, so [0][0]
                        // holds the start-to-end value.
                        dist = json.getJSONArray("distances").getJSONArray(0).getDouble(0);
                        dur = json.getJSONArray("durations").getJSONArray(0).getDouble(0);
                    } catch (JSONException e) {
                        Log.e("RouteImporter", "matrix: " + e.getMessage());
                    }
                }
                listener.OnDistDurReceived(type, dist, dur);
            }
        });
        // Locations are [lon, lat] pairs; source index 0 is the start and destination index 1 the
        // end.
        client.post(ORS + "matrix/" + getProfile(type), request, 60, "{\"locations\":" + getLocations(route)
                + ",\"sources\":[0],\"destinations\":[1],\"metrics\":[\"distance\",\"duration\"],\"units\":\"m\"}");
    }

    /**
     * Reads the provider's answer: the points of the route line, its steps, length and duration.
     */
    public void read(String data) {
        if (source == Route.RouteSource.Yours) {
            readKml(data);
            return;
        }
        try {
            // Only the first feature is read; any later features are ignored.
            JSONObject feature = new JSONObject(data).getJSONArray("features").getJSONObject(0);
            JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                // GeoJSON order is longitude, latitude, then an optional elevation, which becomes
                // 0 when absent.
                route.addPoint(new TrackPoint(c.getDouble(1), c.getDouble(0), c.length() > 2 ? c.getDouble(2) : 0));
            }
            JSONObject properties = feature.getJSONObject("properties");
            JSONArray segments = properties.optJSONArray("segments");
            // The distances and durations of all segments are summed.
            for (int i = 0; segments != null && i < segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                length += segment.optDouble("distance", 0);
                duration += segment.optDouble("duration", 0);
                JSONArray items = segment.optJSONArray("steps");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject s = items.getJSONObject(j);
                    JSONArray wp = s.getJSONArray("way_points");
                    // way_points holds the first and last index of the step within the point list
                    // read above.
                    steps.add(route.new Step(s.optDouble("distance", 0), s.optDouble("duration", 0), s.optInt("type", 6),
                            s.optString("instruction", ""), s.optString("name", ""), wp.getInt(0), wp.getInt(1)));
                }
            }
            JSONObject summary = properties.optJSONObject("summary");
            if (summary != null) {
                // The summary overrides the segment sums, and each field missing from it keeps its
                // sum as the fallback.
                length = summary.optDouble("distance", length);
                duration = summary.optDouble("duration", duration);
            }
        } catch (JSONException e) {
            // On malformed data, the points and steps read before the error stay in place.
            Log.e("RouteImporter", "read: " + e.getMessage());
        }
    }

    private void readKml(String data) {
        Matcher m = Pattern.compile("<coordinates>([^<]*)</coordinates>").matcher(data);
        while (m.find()) {
            // Each tuple is "lon,lat[,alt]". Tuples are separated by whitespace, and the altitude
            // is dropped.
            for (String pair : m.group(1).trim().split("\\s+")) {
                String[] c = pair.split(",");
                if (c.length >= 2)
                    route.addPoint(new TrackPoint(Double.parseDouble(c[1]), Double.parseDouble(c[0])));
            }
        }
        m = Pattern.compile("<distance>([^<]*)</distance>").matcher(data);
        // Only the first distance tag counts, and it is in kilometres: 12.5 becomes 12500.
        if (m.find()) length = Double.parseDouble(m.group(1).trim()) * 1000;
        m = Pattern.compile("<traveltime>([^<]*)</traveltime>").matcher(data);
        // The first travel time is taken as is.
        if (m.find()) duration = Double.parseDouble(m.group(1).trim());
    }

    /**
     * Completes the route from what was read: steps, length (the line's own length when the
     * provider gave none), duration, boundary and a name.
     */
    public void calculate() {
        // Replaces the route's steps with those read, which is an empty array when there were
        // none.
        route.setSteps(steps.toArray(new Route.Step[0]));
        // The fallback length is the sum of point-to-point distances: three points 400 and 600
        // metres apart give 1000.
        if (length <= 0)
            for (int i = 1; i < route.getPoints().size(); i++)
                length += route.getPoints().get(i - 1).distanceTo(route.getPoints().get(i));
        route.setLength(length);
        // A time is written only when the provider gave one, so otherwise the route keeps its
        // earlier value.
        if (duration > 0)
            route.setTime((int) Math.round(duration));
        // A route without points gets no boundary.
        if (route.getPoints().size() > 0)
            route.setBoundary(route.getBoundingBox());
        // The default name is the route type's text followed by the creation time in the short
        // date-time format.
        if (route.getName() == null || route.getName().length() == 0)
            route.setName(AppBase.context().getString(route.getRouteType().getTextId()) + " "
                    + new DateTime(route.getCreation()).toShortDateTimeFormat(AppBase.context()));
    }

    private static String getLocations(Route route) {
        return String.format(Locale.US, "[[%s,%s],[%s,%s]]", deg(route.getFrom().getLongitude()), deg(route.getFrom().getLatitude()),
                deg(route.getTo().getLongitude()), deg(route.getTo().getLatitude()));
    }

    private static String deg(double value) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale, with six
        // decimals: 47.2 gives 47.200000.
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * OpenRouteService names its instruction languages by ISO code, except Greek ("gr").
     */
    private String getLanguage() {
        // The route's own language wins; when it is empty, the device locale's language is used.
        String lang = route.getLang() != null && route.getLang().length() > 0 ? route.getLang() : LocaleUtils.getLocale().getLanguage();
        return "el".equals(lang) ? "gr" : lang;
    }

    private static String getProfile(Route.RouteType type) {
        // DrivingCar and every type not listed, the server's own types included, map to
        // driving-car.
        switch (type) {
            case DrivingHGV: return "driving-hgv";
            case CyclingGeneric: return "cycling-regular";
            case CyclingRoad: return "cycling-road";
            case CyclingMountain: return "cycling-mountain";
            case CyclingElectric: return "cycling-electric";
            case Walking: return "foot-walking";
            case Hiking:
            case OSMHiking: return "foot-hiking";
            case WheelChair: return "wheelchair";
            default: return "driving-car";
        }
    }

    private static String getVehicle(Route.RouteType type) {
        // Derived from the profile: CyclingMountain gives cycling-mountain and so bicycle,
        // WheelChair gives foot, and DrivingHGV gives motorcar.
        String profile = getProfile(type);
        if (profile.startsWith("cycling")) return "bicycle";
        if (profile.startsWith("foot") || profile.equals("wheelchair")) return "foot";
        return "motorcar";
    }
}
