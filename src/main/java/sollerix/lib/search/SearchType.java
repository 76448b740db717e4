/*
 * Holds the parameters of one search: the trimmed name text, the chosen radius with its fixed
 * upper bound, and whether the centre comes from GPS. getPoint resolves the centre afresh on every
 * call from SearchLocationPoints using the current useGps flag. lastPoint is only stored and
 * handed back for the caller; nothing in this class reads it.
 */
package sollerix.lib.search;

import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.tracking.TrackPoint;

/**
 * What to search for: a name (empty finds everything), and the radius in whole kilometres around
 * either the GPS position or the map centre.
 */
public class SearchType {

    public enum SortTypeEnum {
        Name,
        Distance,
        Type,
        Length,
        Difficulty
    }

    /**
     * Never null, and has no leading or trailing blanks after construction.
     */
    private final String text;
    private final int radiusMax;
    /**
     * setRadiusValue stores any number; nothing here keeps it within radiusMax.
     */
    private int radiusValue;
    private boolean useGps;
    private TrackPoint lastPoint;

    public SearchType(String text, boolean useGps, int radiusValue, int radiusMax) {
        // A null text and a text of only blanks both end up as "", so "  " searches for
        // everything.
        this.text = text == null ? "" : text.trim();
        this.useGps = useGps;
        this.radiusValue = radiusValue;
        this.radiusMax = radiusMax;
    }

    public String getText() {
        return text;
    }

    public boolean getUseGps() {
        return useGps;
    }

    public void setUseGps(boolean value) {
        useGps = value;
    }

    public int getRadiusValue() {
        return radiusValue;
    }

    public void setRadiusValue(int value) {
        radiusValue = value;
    }

    public int getRadiusMax() {
        return radiusMax;
    }

    /**
     * The centre of the search: the GPS position or the map centre, each falling back to the other
     * when it is unknown.
     */
    public TrackPoint getPoint() {
        // Reads useGps at call time, so a setUseGps call changes the very next result.
        return SearchLocationPoints.getPoint(useGps);
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    public void setLastPoint(TrackPoint point) {
        lastPoint = point;
    }
}
