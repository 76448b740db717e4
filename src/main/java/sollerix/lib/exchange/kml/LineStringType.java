/*
 * Holds the parsed coordinates of one line. There is no setter, so callers fill the list they get
 * from the getter, which is the field itself.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML LineString: its coordinates in file order, empty when none were read.
 */
public class LineStringType {

    private final List<CoordinatesType> coordinates = new ArrayList<>();

    public List<CoordinatesType> getCoordinates() {
        return coordinates;
    }
}
