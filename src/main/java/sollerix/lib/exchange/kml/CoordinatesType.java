/*
 * Holds one parsed KML position and splits coordinates text into a list of them. KML writes
 * longitude before latitude, so parse swaps the two when calling the constructor.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * One KML coordinate tuple "longitude,latitude[,altitude]"; a missing altitude is 0.
 */
public class CoordinatesType {

    private final double latitude;
    private final double longitude;
    /**
     * Boxed, but always set from a double in the constructor, so it is never null.
     */
    private final Double ele;

    public CoordinatesType(double latitude, double longitude, double ele) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.ele = ele;
    }

    /**
     * Parses the text of a coordinates element: tuples separated by white space. Tuples with fewer
     * than two numbers, or with a number that does not parse, are skipped.
     */
    public static List<CoordinatesType> parse(String text) {
        List<CoordinatesType> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        // Trimming first stops a leading line break from producing an empty first tuple. For
        // example, "8.5,47.3,410 8.6,47.4" gives two points; the first has latitude 47.3,
        // longitude 8.5 and altitude 410.
        for (String tuple : text.trim().split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length < 2) {
                continue;
            }
            try {
                // A third value that is absent or empty gives altitude 0, and any values after it
                // are ignored.
                double altitude = values.length > 2 && values[2].length() > 0 ? Double.parseDouble(values[2]) : 0;
                list.add(new CoordinatesType(Double.parseDouble(values[1]), Double.parseDouble(values[0]), altitude));
            } catch (NumberFormatException ignore) {
            }
        }
        return list;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getEle() {
        return ele;
    }
}
