/*
 * Helpers that treat the earth as a sphere. Distances are one haversine angle times the mean
 * radius. The cross-track distance combines that angle with two initial bearings taken from the
 * first point. Tile numbers follow the Web Mercator slippy-map scheme.
 */
package sollerix.lib.gps.utils;

/**
 * Distances on the earth in meters and slippy-map tile numbers.
 */
public class MapUtils {

    /**
     * Mean earth radius in meters. Every distance in this class scales an angle in radians by this
     * value.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Great-circle distance in meters between two points, squared when squared is set.
     */
    public static double getDistanceSq(boolean squared, double lat1, double lon1, double lat2, double lon2) {
        double d = EARTH_RADIUS * getAngle(lat1, lon1, lat2, lon2);
        // Squaring the distance here saves callers a multiplication when they only compare
        // distances.
        return squared ? d * d : d;
    }

    /**
     * Distance in meters of point 3 from the great circle through points 1 and 2.
     */
    public static double getOrthogonalDistance(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3) {
        double angle13 = getAngle(lat1, lon1, lat3, lon3);
        // The angle between the path to point 3 and the path to point 2, both seen from point 1.
        double bearing = getBearing(lat1, lon1, lat3, lon3) - getBearing(lat1, lon1, lat2, lon2);
        // Cross-track formula. For example, with 1 km from point 1 to point 3 and a 30° bearing
        // difference, asin(sin(d/R)·sin 30°)·R is about 500 m.
        return Math.abs(Math.asin(Math.sin(angle13) * Math.sin(bearing)) * EARTH_RADIUS);
    }

    public static double getTileNumberX(int zoom, double longitude) {
        // Fractional tile column. At zoom 1, longitude 0 gives (180/360)·2 = 1.0, the left edge of
        // the second tile. 1 << zoom only holds for zooms up to 30.
        return (longitude + 180) / 360 * (1 << zoom);
    }

    public static double getTileNumberY(int zoom, double latitude) {
        double lat = Math.toRadians(latitude);
        // Fractional tile row, which is 0 at the north edge. Latitude 0 gives (1 − 0)/2·2^zoom,
        // the middle row. Near ±90° the value grows without bound.
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom);
    }

    // central angle in radians (haversine)
    private static double getAngle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form keeps the angle accurate for points that nearly coincide. The result lies
        // between 0 and π.
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // initial bearing in radians
    private static double getBearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        return Math.atan2(Math.sin(dLon) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon));
    }
}
