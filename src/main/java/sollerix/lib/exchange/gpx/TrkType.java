/*
 * Holds one parsed track. The scanner writes the fields directly. The final segment list is handed
 * out live by getTrkseg, so callers can change it.
 */
package sollerix.lib.exchange.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * One GPX track: its name, the display colour found in its extensions (null when none) and its
 * segments in file order.
 */
public class TrkType {

    protected String name;
    protected String color;
    protected final List<TrksegType> trkseg = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public List<TrksegType> getTrkseg() {
        return trkseg;
    }
}
