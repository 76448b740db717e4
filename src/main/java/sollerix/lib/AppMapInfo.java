/*
 * Holds two fixed map facts of the Greek area as static helpers: an outline kept as a flat
 * coordinate array and turned into GeoPoints on request, and the position where the map first
 * opens.
 */
package sollerix.lib;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Map facts of the Greek area: where the map opens and the outline inside which the Greek maps
 * are used.
 */
public class AppMapInfo {

    /**
     * Rough outline of Greece with its islands (latitude, longitude), clockwise from Corfu.
     */
    private static final double[] GREECE = {
            39.90, 19.30, 40.10, 20.30, 40.85, 20.95, 41.15, 22.00, 41.35, 22.90, 41.75, 24.20,
            41.75, 26.35, 40.90, 26.05, 40.00, 26.10, 39.40, 26.70, 38.30, 26.40, 37.70, 27.10,
            36.90, 27.40, 36.40, 28.40, 35.90, 28.10, 35.20, 27.40, 34.70, 26.50, 34.70, 23.90,
            35.30, 23.10, 36.20, 22.00, 36.60, 21.00, 37.60, 20.40, 38.40, 20.00, 39.20, 19.70};

    public static GeoPoint[] greekGeoPoints() {
        // The array holds pairs, so the point count is half its length: 48 numbers give 24 points.
        // An odd last value would be dropped.
        GeoPoint[] points = new GeoPoint[GREECE.length / 2];
        for (int i = 0; i < points.length; i++)
            points[i] = new GeoPoint(GREECE[2 * i], GREECE[2 * i + 1]);
        return points;
    }

    /**
     * Centre of Greece at zoom 7, where the map opens before any position was saved.
     */
    public static MapPosition getStartupMapPosition() {
        // A new object on every call, so a caller may change it freely.
        MapPosition position = new MapPosition();
        position.setPosition(38.50, 23.80);
        position.setZoomLevel(7);
        return position;
    }
}
