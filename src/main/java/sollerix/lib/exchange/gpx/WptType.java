/*
 * Shared by waypoints, route points and track points. The position is set in the constructor, and
 * the scanner fills the other fields afterwards, one per child element it finds.
 */
package sollerix.lib.exchange.gpx;

/**
 * One GPX point (wpt, trkpt or rtept): position in decimal degrees, elevation in metres and time
 * in milliseconds (0 when missing) and the texts; a missing text stays null.
 */
public class WptType {

    /**
     * Both values come from GpxScanner.parse, so a missing or unreadable attribute leaves 0
     * instead of raising an error.
     */
    protected double lat;
    protected double lon;
    protected double ele;
    protected long time;
    protected String name;
    protected String cmt;
    protected String desc;
    protected String sym;

    public WptType(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public double getEle() {
        return ele;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getCmt() {
        return cmt;
    }

    public String getDesc() {
        return desc;
    }

    public String getSym() {
        return sym;
    }
}
