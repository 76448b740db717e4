/*
 * Holds the result of a GPX scan and exposes it through ParsedObject. Name and description come
 * from the metadata, the POIs are the waypoints, and the tracks are the trk list. The getters hand
 * out the live lists, so changes made by a caller show up here. getPoints instead builds a new
 * Vector on each call.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ParsedObject;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The content of one GPX 1.1 file: metadata, waypoints, routes and tracks in file order.
 */
public class GpxType implements ParsedObject {

    protected MetadataType metadata = new MetadataType();
    protected final List<WptType> wpt = new ArrayList<>();
    protected final List<RteType> rte = new ArrayList<>();
    protected final List<TrkType> trk = new ArrayList<>();

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public String getDescr() {
        return metadata.getDesc();
    }

    @Override
    public List<WptType> getPOIs() {
        return wpt;
    }

    public List<RteType> getRte() {
        return rte;
    }

    @Override
    public List<TrkType> getTracks() {
        return trk;
    }

    /**
     * All track points of all tracks and segments, joined in file order.
     */
    @Override
    public Vector<TrackPoint> getPoints() {
        Vector<TrackPoint> points = new Vector<>();
        // Routes are not included; their points come from RteType.getPoints.
        for (TrkType t : trk) {
            for (TrksegType s : t.getTrkseg()) {
                points.addAll(s.getPoints());
            }
        }
        return points;
    }
}
