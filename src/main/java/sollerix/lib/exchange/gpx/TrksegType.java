/*
 * Holds one GPX track segment as a list of WptType points plus raw extension text, and converts
 * those points into the app's TrackPoint objects.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrksegType {

    protected List<WptType> trkpt;
    protected String extensions;

    public TrksegType() {
    }

    public TrksegType(List<WptType> trkpt, String extensions) {
        this.trkpt = trkpt;
        this.extensions = extensions;
    }

    /**
     * Creates the list on first access so that callers can add points directly.
     */
    public List<WptType> getTrkpt() {
        if (trkpt == null) {
            trkpt = new ArrayList<WptType>();
        }
        return this.trkpt;
    }

    /**
     * Requires at least one point: with a null or empty list, this throws.
     */
    public WptType getLastTrkpt() {
        return this.trkpt.get(trkpt.size() - 1);
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String value) {
        extensions = value;
    }

    /**
     * Copies position, elevation and time into new TrackPoints; an elevation of 0 counts as missing
     * and is not set, as for route points.
     */
    public Vector<TrackPoint> getPoints() {
        if(trkpt == null) {
            trkpt = new ArrayList<>();
        }
        // A new Vector is built on each call, so changes to it do not reach trkpt.
        Vector<TrackPoint> points = new Vector<TrackPoint>();
        for (WptType w : trkpt) {
            TrackPoint p = w.getEle() == 0 ? new TrackPoint(w.getLatitude(), w.getLongitude())
                    : new TrackPoint(w.getLatitude(), w.getLongitude(), w.getEle());
            p.setTime(w.getTime());
            points.add(p);
        }
        return points;
    }
}
