/*
 * Serializable content of a parsed import file: a name, a description, points of interest, tracks
 * and a vector of track points.
 */
package sollerix.lib.exchange;

import sollerix.lib.exchange.gpx.TrkType;
import sollerix.lib.exchange.gpx.WptType;
import sollerix.lib.tracking.TrackPoint;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public interface ParsedObject extends Serializable {
    String getName();

    String getDescr();

    List<WptType> getPOIs();

    List<TrkType> getTracks();

    Vector<TrackPoint> getPoints();
}
