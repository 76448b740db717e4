/*
 * Represents a latitude/longitude rectangle on top of the map library's BoundingBox, and grows it
 * to cover tracks, routes, adventures, projects and single points. Each static add method takes
 * the box built so far, which may be null, and returns a new Boundary covering both that box and
 * the added item. Callers fold a collection by passing each result into the next call. The first
 * point added to a null box gets a margin of 0.001 degrees on each side, while later points only
 * stretch the edges they fall outside. A box can also be read from and written to a
 * comma-separated string, read from JSON, padded by a factor or by meters, and measured against a
 * position through its corners.
 */
package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import org.json.JSONObject;
import org.oscim.core.BoundingBox;

/**
 * A bounding box of double coordinates.
 * It includes various methods for calculating the boundary for tracks and other data objects.
 */
public class Boundary extends BoundingBox {

    /**
     * Argument order is minimum latitude, minimum longitude, maximum latitude, maximum longitude;
     * every factory in this class passes its values in that order.
     */
    public Boundary(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        super(minLatitude, minLongitude, maxLatitude, maxLongitude);

    }

    /**
     * Copies the four limits of any BoundingBox, so a plain map-library box can be used with the
     * methods here.
     */
    public Boundary(BoundingBox boundingBox) {
        this(boundingBox.getMinLatitude(),
                boundingBox.getMinLongitude(),
                boundingBox.getMaxLatitude(),
                boundingBox.getMaxLongitude());
    }

    /**
     * Reads the keys miny, minx, maxy and maxx, with y as latitude and x as longitude. A key that
     * is missing or not a number makes the whole result null. A value of exactly 0 is treated the
     * same way as a missing key.
     */
    public static Boundary fromJson(JSONObject jsonObject) {
        double miny = getValue(jsonObject, "miny");
        if(miny==0) return null;
        double minx = getValue(jsonObject, "minx");
        if(minx==0) return null;
        double maxy = getValue(jsonObject, "maxy");
        if(maxy==0) return null;
        double maxx = getValue(jsonObject, "maxx");
        if(maxx==0) return null;
        return new Boundary(miny, minx, maxy, maxx);
    }

    /**
     * Measures the distance from the position to each of the four corners and keeps the largest,
     * which is the farthest corner. A null position gives Double.MAX_VALUE.
     */
    public double maxDistanceTo(TrackPoint position) {
        if(position==null) return Double.MAX_VALUE;
        double max = new TrackPoint(getMaxLatitude(), getMaxLongitude()).distanceTo(position);
        double p = new TrackPoint(getMaxLatitude(), getMinLongitude()).distanceTo(position);
        if(p > max) max = p;
        p = new TrackPoint(getMinLatitude(), getMaxLongitude()).distanceTo(position);
        if(p > max) max = p;
        p = new TrackPoint(getMinLatitude(), getMinLongitude()).distanceTo(position);
        return (p > max) ? p : max;
    }

    /**
     * Walks the same four corners but keeps the smallest value. Only corners are measured, so a
     * position inside the box or level with an edge still gets the distance to its nearest corner
     * rather than 0.
     */
    public double minDistanceTo(TrackPoint position) {
        if(position==null) return Double.MAX_VALUE;
        double min = new TrackPoint(getMaxLatitude(), getMaxLongitude()).distanceTo(position);
        double p = new TrackPoint(getMaxLatitude(), getMinLongitude()).distanceTo(position);
        if(p < min) min = p;
        p = new TrackPoint(getMinLatitude(), getMaxLongitude()).distanceTo(position);
        if(p < min) min = p;
        p = new TrackPoint(getMinLatitude(), getMinLongitude()).distanceTo(position);
        return (p < min) ? p : min;
    }

    /**
     * Returns 0 when the key is missing or its value cannot be read as a double, and fromJson
     * treats that 0 as absent.
     */
    private static double getValue(JSONObject jsonObject, String name) {
        try {
            return jsonObject.getDouble(name);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Compares the four limits with exact double equality. This overloads rather than overrides
     * equals(Object), so it is chosen only when the argument's static type is Boundary. A null
     * argument throws NullPointerException.
     */
    public boolean equals(Boundary boundary) {
        if(getMinLatitude()!=boundary.getMinLatitude()) return false;
        if(getMaxLatitude()!=boundary.getMaxLatitude()) return false;
        if(getMinLongitude()!=boundary.getMinLongitude()) return false;
        if(getMaxLongitude()!=boundary.getMaxLongitude()) return false;
        return true;
    }

    /**
     * Parses the form written by toString: minimum latitude, minimum longitude, maximum latitude
     * and maximum longitude, separated by commas. Fewer than four parts, an unparseable part or a
     * part equal to 0 gives null, and parts after the fourth are ignored. Example: " 47.1, 8.2
     * ,47.5,8.9 " yields latitude 47.1 to 47.5 and longitude 8.2 to 8.9.
     */
    public static Boundary fromString(String value) {
        if(value==null) return null;
        value = value.trim();
        if(value.length()==0) return null;
        String[] parts = value.split(",");
        if(parts.length < 4) return null;
        double miny = getValue(parts[0]);
        if(miny == 0) return null;
        double minx = getValue(parts[1]);
        if(minx == 0) return null;
        double maxy = getValue(parts[2]);
        if(maxy == 0) return null;
        double maxx = getValue(parts[3]);
        if(maxx == 0) return null;
        return new Boundary(miny, minx, maxy, maxx);
    }

    /**
     * All four comparisons are inclusive, so a point lying exactly on an edge or corner counts as
     * inside. A null point is never contained.
     */
    public boolean contains(TrackPoint point) {
        if(point==null) return false;
        return (point.getLatitude() <= super.getMaxLatitude()
                && point.getLatitude() >= super.getMinLatitude()
                && point.getLongitude() <= super.getMaxLongitude()
                && point.getLongitude() >= super.getMinLongitude()) ? true : false;
    }

    /**
     * Blank, null or unparseable text all come back as 0, which is the same value fromString
     * checks for.
     */
    private static double getValue(String part) {
        if(part==null) return 0;
        part = part.trim();
        if(part.length()==0) return 0;
        double result = 0;
        try {
            result = Double.parseDouble(part);
        } catch(Exception ex) {
        }
        return result;
    }

    /**
     * A box is rejected when any limit is exactly 0, when either minimum equals 999, or when
     * either maximum equals -999. Any other values pass, including a minimum greater than its
     * maximum.
     */
    public boolean isValid() {
        if(getMinLatitude()==0) return false;
        if(getMinLatitude()==999) return false;
        if(getMaxLatitude()==0) return false;
        if(getMaxLatitude()==-999) return false;
        if(getMinLongitude()==0) return false;
        if(getMinLongitude()==999) return false;
        if(getMaxLongitude()==0) return false;
        if(getMaxLongitude()==-999) return false;
        return true;
    }

    /**
     * Uses factor 1.1 with the limits switched on. Example: latitude 10 to 11 gets a padding of
     * 1.1 on each side, giving 8.9 to 12.1, a span 3.2 times the original.
     */
    public Boundary extendPercent() {
        return extendPercent(1.1);
    }

    /**
     * Same as the three-argument form, with the limits switched on.
     */
    public Boundary extendPercent(double faktor) {
        return extendPercent(faktor, true);
    }

    /**
     * The factor is the share of the current span added on each side, so the result spans (1 + 2 *
     * factor) times the original in each direction.
     */
    public Boundary extendPercent(double faktor, boolean useLimit) {

        // With limits on, a factor below 0.1 is raised by 0.1 (0.05 becomes 0.15) and one above
        // 1.5 is cut to 1.5. Without limits any value is used as given, including a negative one,
        // which shrinks the box.
        if(useLimit) {
            if(faktor < 0.1) faktor = faktor + 0.1;
            if(faktor > 1.5) faktor = 1.5;
        }

        double diffLat = (super.getMaxLatitude() - super.getMinLatitude()) * faktor;
        double newMinLatitude  = super.getMinLatitude() - diffLat;
        double newMaxLatitude  = super.getMaxLatitude() + diffLat;
        double diffLon = (super.getMaxLongitude() - super.getMinLongitude()) * faktor;
        double newMinLongitude = super.getMinLongitude() - diffLon;
        double newMaxLongitude = super.getMaxLongitude() + diffLon;
        return new Boundary(newMinLatitude, newMinLongitude, newMaxLatitude, newMaxLongitude);
    }

    /**
     * Pads the box by 1000 meters on every side.
     */
    public Boundary extendMeters() {
        return new Boundary(extendMeters(1000));
    }

    /**
     * Converts meters to degrees with two fixed factors that do not depend on where the box lies,
     * then pads every side by them. Example: 1000 meters adds about 0.00898 degrees of latitude
     * and 0.01144 degrees of longitude on each side. A value of 0 returns this same instance
     * rather than a copy.
     */
    public Boundary extendMeters(double meters) {

        if(meters==0) return this;

        // approximate degrees of latitude per meter
        double diffLat = 8.983152841195214e-06 * meters;
        double newMinLatitude  = super.getMinLatitude() - diffLat;
        double newMaxLatitude  = super.getMaxLatitude() + diffLat;

        // approximate degrees of longitude per meter
        double diffLon = meters * 1.1442346675429749e-05;
        double newMinLongitude = super.getMinLongitude() - diffLon;
        double newMaxLongitude = super.getMaxLongitude() + diffLon;
        return new Boundary(newMinLatitude, newMinLongitude, newMaxLatitude, newMaxLongitude);
    }

    /**
     * Writes the four limits in the order fromString reads them, so a box survives the round trip
     * unless one of its limits is 0.
     */
    @Override
    public String toString() {
        return Double.toString(super.getMinLatitude()) + ","
                + Double.toString(super.getMinLongitude()) + ","
                + Double.toString(super.getMaxLatitude()) + ","
                + Double.toString(super.getMaxLongitude());
    }

    /**
     * Returns the union of both boxes as a new Boundary; with a null accumulator the result is a
     * copy of newBoundary. newBoundary must not be null. Example: latitude 1 to 2 joined with 1.5
     * to 3 gives 1 to 3.
     */
    public static Boundary addBoundary(Boundary boundary, Boundary newBoundary) {
        if(boundary==null) {
            boundary = new Boundary(newBoundary.getMinLatitude(),
                    newBoundary.getMinLongitude(),
                    newBoundary.getMaxLatitude(),
                    newBoundary.getMaxLongitude());
        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newBoundary.getMinLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), newBoundary.getMinLongitude());
            double maxLatitude  = Math.max(newBoundary.getMaxLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newBoundary.getMaxLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Builds the same union as addBoundary, but accepts any BoundingBox, such as one from the map
     * library, as the box to add.
     */
    public static Boundary addBBox(Boundary boundary, BoundingBox newBoundary) {
        if(boundary==null) {

            boundary = new Boundary(newBoundary.getMinLatitude(),
                    newBoundary.getMinLongitude(),
                    newBoundary.getMaxLatitude(),
                    newBoundary.getMaxLongitude());

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newBoundary.getMinLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), newBoundary.getMinLongitude());
            double maxLatitude  = Math.max(newBoundary.getMaxLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newBoundary.getMaxLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * A null track, a track with no points or a track whose bounding box is null leaves the
     * accumulator unchanged. Otherwise the track's own box is joined in.
     */
    public static Boundary addTrack(Boundary boundary, Track newTrack) {
        if(newTrack==null || newTrack.getPointCount()==0) return boundary;
        Boundary track_boundary = newTrack.getBoundingBox();
        if(track_boundary==null) return boundary;

        if(boundary==null) {

            boundary = new Boundary(track_boundary.getMinLatitude(),
                    track_boundary.getMinLongitude(),
                    track_boundary.getMaxLatitude(),
                    track_boundary.getMaxLongitude());

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), track_boundary.getMinLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), track_boundary.getMinLongitude());
            double maxLatitude  = Math.max(track_boundary.getMaxLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(track_boundary.getMaxLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Folds every track, waypoint, sign point and work item point of the project into the box, in
     * that order, feeding each result into the next call. If the project holds nothing, the
     * accumulator comes back unchanged and may still be null.
     */
    public static Boundary addProject(Boundary boundary, Project newProject) {
        if(newProject==null) return boundary;
        for(Track track : newProject.getTracks()) {
            boundary = addTrack(boundary, track);
        }
        for(WayPoint point : newProject.getPoints()) {
            boundary = addPoint(boundary, point);
        }
        for(Sign sign : newProject.getSigns()) {
            boundary = addPoint(boundary, sign.getPoint());
        }
        for(WorkItem item : newProject.getWorkItems()) {
            boundary = addPoint(boundary, item.getPoint());
        }
        return boundary;
    }

    /**
     * Skips adventures without a bounding box. Otherwise the adventure's box is wrapped as a
     * Boundary and joined like any other box.
     */
    public static Boundary addAdventure(Boundary boundary, Adventure newAdventure) {
        if(newAdventure==null || newAdventure.getBoundingBox()==null) return boundary;
        Boundary adv_boundary = new Boundary(newAdventure.getBoundingBox());

        if(boundary==null) {

            boundary = new Boundary(adv_boundary.getMinLatitude(),
                    adv_boundary.getMinLongitude(),
                    adv_boundary.getMaxLatitude(),
                    adv_boundary.getMaxLongitude());

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), adv_boundary.getMinLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), adv_boundary.getMinLongitude());
            double maxLatitude  = Math.max(adv_boundary.getMaxLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(adv_boundary.getMaxLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Joins the route's bounding box; a null route or a null box leaves the accumulator unchanged.
     */
    public static Boundary addRoute(Boundary boundary, Route newRoute) {
        if(newRoute==null) return boundary;
        Boundary track_boundary = newRoute.getBoundingBox();
        if(track_boundary==null) return boundary;

        if(boundary==null) {

            boundary = new Boundary(track_boundary.getMinLatitude(),
                    track_boundary.getMinLongitude(),
                    track_boundary.getMaxLatitude(),
                    track_boundary.getMaxLongitude());

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), track_boundary.getMinLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), track_boundary.getMinLongitude());
            double maxLatitude  = Math.max(track_boundary.getMaxLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(track_boundary.getMaxLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Starting from null, the point becomes a square reaching 0.001 degrees to each side, so a
     * single point still yields a box with area. Example: 47.5, 8.2 gives latitude 47.499 to
     * 47.501 and longitude 8.199 to 8.201. Later points only stretch the box to reach them, with
     * no extra margin.
     */
    public static Boundary addPoint(Boundary boundary, WayPoint newWayPoint) {
        if(newWayPoint==null) return boundary;
        if(boundary==null) {

            boundary = new Boundary(newWayPoint.getLatitude()-0.001,
                    newWayPoint.getLongitude()-0.001,
                    newWayPoint.getLatitude()+0.001,
                    newWayPoint.getLongitude()+0.001);

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newWayPoint.getLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), newWayPoint.getLongitude());
            double maxLatitude  = Math.max(newWayPoint.getLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newWayPoint.getLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Applies the same margin and stretching rules as the WayPoint form, for track points.
     */
    public static Boundary addPoint(Boundary boundary, TrackPoint newPoint) {
        if(newPoint==null) return boundary;
        if(boundary==null) {

            boundary = new Boundary(newPoint.getLatitude()-0.001,
                    newPoint.getLongitude()-0.001,
                    newPoint.getLatitude()+0.001,
                    newPoint.getLongitude()+0.001);

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newPoint.getLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), newPoint.getLongitude());
            double maxLatitude  = Math.max(newPoint.getLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newPoint.getLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Takes raw coordinates. If either is exactly 0 the point is ignored and the accumulator is
     * returned unchanged; otherwise the same margin and stretching rules apply.
     */
    public static Boundary addPoint(Boundary boundary, double latitude, double longitude) {
        if(latitude==0 || longitude==0) return boundary;
        if(boundary==null) {

            boundary = new Boundary(latitude-0.001,
                    longitude-0.001,
                    latitude+0.001,
                    longitude+0.001);

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), latitude);
            double minLongitude = Math.min(boundary.getMinLongitude(), longitude);
            double maxLatitude  = Math.max(latitude, boundary.getMaxLatitude());
            double maxLongitude = Math.max(longitude, boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Applies the same margin and stretching rules for points of interest.
     */
    public static Boundary addPoint(Boundary boundary, Poi newPoint) {
        if(newPoint==null) return boundary;
        if(boundary==null) {

            boundary = new Boundary(newPoint.getLatitude()-0.001,
                    newPoint.getLongitude()-0.001,
                    newPoint.getLatitude()+0.001,
                    newPoint.getLongitude()+0.001);

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newPoint.getLatitude());
            double minLongitude = Math.min(boundary.getMinLongitude(), newPoint.getLongitude());
            double maxLatitude  = Math.max(newPoint.getLatitude(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newPoint.getLongitude(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }

    /**
     * Reads Y as latitude and X as longitude, matching the miny/minx naming in fromJson.
     */
    public static Boundary addPoint(Boundary boundary, Point newPoint) {
        if(newPoint==null) return boundary;
        if(boundary==null) {

            boundary = new Boundary(newPoint.getY()-0.001,
                    newPoint.getX()-0.001,
                    newPoint.getY()+0.001,
                    newPoint.getX()+0.001);

        } else {
            double minLatitude  = Math.min(boundary.getMinLatitude(), newPoint.getY());
            double minLongitude = Math.min(boundary.getMinLongitude(), newPoint.getX());
            double maxLatitude  = Math.max(newPoint.getY(), boundary.getMaxLatitude());
            double maxLongitude = Math.max(newPoint.getX(), boundary.getMaxLongitude());

            boundary = new Boundary(minLatitude,
                    minLongitude,
                    maxLatitude,
                    maxLongitude);
        }
        return boundary;
    }
}
