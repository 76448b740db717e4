/*
 * Collects the points of one route as WptType objects and turns them into TrackPoint objects on
 * request.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One GPX route: its name and its rtept points in file order.
 */
public class RteType {

    protected String name;
    protected final List<WptType> rtept = new ArrayList<>();

    public String getName() {
        return name;
    }

    /**
     * Route points become track points with their elevation; an elevation of 0 counts as missing
     * and is not set.
     */
    public Vector<TrackPoint> getPoints() {
        Vector<TrackPoint> points = new Vector<>();
        for (WptType w : rtept) {
            // For example, ele 0 uses the two-argument constructor, while ele 12.5 passes 12.5. A
            // point truly at sea level is handled like a missing one, since the scanner also
            // stores 0 for a missing or unreadable ele.
            points.add(w.getEle() == 0 ? new TrackPoint(w.getLatitude(), w.getLongitude())
                    : new TrackPoint(w.getLatitude(), w.getLongitude(), w.getEle()));
        }
        return points;
    }
}
