/*
 * Collects the parsed placemarks of one document. There is no setter, so callers add to the list
 * they get from the getter, which is the field itself.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of one KML document: every placemark with a point or a line, in file order.
 */
public class KmlType {

    private final List<PlacemarkType> placemarks = new ArrayList<>();

    public List<PlacemarkType> getPlacemarks() {
        return placemarks;
    }
}
