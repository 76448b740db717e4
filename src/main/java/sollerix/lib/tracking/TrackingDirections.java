package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

/**
 * An immutable snapshot of one navigation update, built either as a bare event type or with full
 * route progress.
 */
public class TrackingDirections {

    /**
     * Specify the type of event.
     */
    private final TrackingTypeEnum type;
    
    /**
     * Specify the identifier.
     */
    private long id;
    
    /**
     * Specify whether adventure path arc changed.
     */
    private boolean arcChanged;
    
    /**
     * Specify the currently process GPS point.
     */
    private TrackPoint point;

    /**
     * Specify the distance to the next point.
     */
    private long nextPointDistance;
    
    /**
     * Specify the bearing to the next point.
     */
    private float nextPointBearing;
    
    /**
     * Specify the next tracking point coordinates.
     */
    private TrackPoint nextRoutePoint;
    
    /**
     * Specify the currently process GPS point projected onto the route point.
     */
    private TrackPoint projectedPoint;
    
    /**
     * Specify the distance to the next point.
     */
    private long nextRoutePointDistance;
    
    /**
     * Specify the bearing to the next point.
     */
    private float nextRoutePointBearing;

    /**
     * Specify the distance already run.
     */
    private long distanceRun;
    
    /**
     * Specify the distance left.
     */
    private long distanceLeft;
    
    /**
     * Specify the overall distance.
     */
    private long distanceOveral;
    
    /**
     * Specify the currently traversing arc.
     */
    private Arc currentArc;
    
    /**
     * Specify the upcoming arc, which will be traversed next.
     */
    private Arc nextArc;
    
    /**
     * Specify the photo to be shown (if any).
     */
    private AdventurePhoto photo;
    
    /**
     * Specify the point of interest to be shown (if any).
     */
    private Poi poi;
    
    /**
     * Creates new instance of the {@link TrackingDirections} class.
     * @param type specifing the type of event
     */
    public TrackingDirections(TrackingTypeEnum type) {
        this.type = type;
    }

    /**
     * Creates new instance of the {@link TrackingDirections} class.
     * @param type specifing the type of event
     * @param arcChanged specific whether the current arc has changed
     */
    public TrackingDirections(TrackingTypeEnum type, long id, boolean arcChanged, TrackPoint point, TrackPoint nextRoutePoint, long nextPointDistance, float nextPointBearing, TrackPoint projectedPoint, long nextRoutePointDistance, float nextRoutePointBearing, long distanceRun, long distanceLeft, long distanceOveral, Arc currentArc, Arc nextArc, AdventurePhoto photo, Poi poi) {
        this.type = type;
        this.id = id;
        this.arcChanged = arcChanged;
        this.point = point;
        this.nextPointDistance = nextPointDistance;
        this.nextPointBearing = nextPointBearing;
        this.nextRoutePoint = nextRoutePoint;
        this.projectedPoint = projectedPoint;
        this.nextRoutePointDistance = nextRoutePointDistance;
        this.nextRoutePointBearing = nextRoutePointBearing;
        this.distanceRun = distanceRun;
        this.distanceLeft = distanceLeft;
        this.distanceOveral = distanceOveral;
        this.currentArc = currentArc;
        this.nextArc = nextArc;
        // Filter-out POI/Photo: keep only the nearer one
        if (poi != null && photo != null && projectedPoint != null) {
            // The photo point is built as (getY, getX), so the distance is measured from the
            // photo's actual position.
            float distancePhoto = projectedPoint.distanceTo(new TrackPoint(photo.getY(), photo.getX()));
            float distancePoi = projectedPoint.distanceTo(poi.getPoint());
            if (distancePhoto < distancePoi) {
                poi = null;
            } else {
                photo = null;
            }
        }
        this.photo = photo;
        this.poi = poi;
    }
    
    /**
     * @return the id of the point
     */
    public long getId() {
        return id;
    }
    
    /**
     * @return the bearing of the point
     */
    public float getBearing() {
        if (point == null) return 0;
        return point.getBearing();
    }
    
    /**
     * @return the distance of the point
     */
    public double getDistance() {
        if (point == null) return 0;
        return point.getDistance();
    }

    /**
     * @return whether arc changed
     */
    public boolean isArcChanged() {
        return arcChanged;
    }
    
    /**
     * @return the type of event
     */
    public TrackingTypeEnum getType() {
        return type;
    }

    /**
     * @return the current point
     */
    public TrackPoint getPoint() {
        return point;
    }
    
    /**
     * @return the projected point
     */
    public TrackPoint getProjectedPoint() {
        return projectedPoint;
    }

    /**
     * @return the distanceRun
     */
    public long getDistanceRun() {
        return distanceRun;
    }

    /**
     * @return the distanceLeft
     */
    public long getDistanceLeft() {
        return distanceLeft;
    }

    /**
     * @return the distanceOveral
     */
    public long getDistanceOveral() {
        return distanceOveral;
    }

    /**
     * @return the distance to the next point
     */
    public long getNextPointDistance() {
        return nextPointDistance;
    }
    
    /**
     * @return the bearing to the next point
     */
    public float getNextPointBearing() {
        return nextPointBearing;
    }
    
    /**
     * @return the next point
     */
    public TrackPoint getNextRoutePoint() {
        return nextRoutePoint;
    }
    
    /**
     * @return the distance to the next point
     */
    public long getNextRoutePointDistance() {
        return nextRoutePointDistance;
    }
    
    /**
     * @return the bearing to the next point
     */
    public float getNextRoutePointBearing() {
        return nextRoutePointBearing;
    }
    
    /**
     * @return the currentArc
     */
    public Arc getCurrentArc() {
        return currentArc;
    }

    /**
     * @return the nextArc
     */
    public Arc getNextArc() {
        return nextArc;
    }

    /**
     * @return the photo
     */
    public AdventurePhoto getPhoto() {
        return photo;
    }

    /**
     * @return the poi
     */
    public Poi getPoi() {
        return poi;
    }
    
    /**
     * Specify the type of tracking event.
     */
    public enum TrackingTypeEnum {

        /**
         * The tracking is stopped.
         */
        Stopped,

        /**
         * The tracking is initializing.
         */
        Initializing,

        /**
         * The tracking is in progress.
         */
        Tracking,

        /**
         * The tracking is in progress and the current location is off the track.
         */
        TrackingOut,

        /**
         * The tracking is currently waiting.
         */
        Wait,
        
    }

}
