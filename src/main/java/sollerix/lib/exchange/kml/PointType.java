/*
 * Carries the single coordinate of a point placemark. The default, null, means no point was read.
 */
package sollerix.lib.exchange.kml;

/**
 * A KML Point; its coordinates stay null when the placemark has no point.
 */
public class PointType {

    private CoordinatesType coordinates;

    public CoordinatesType getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(CoordinatesType coordinates) {
        this.coordinates = coordinates;
    }
}
