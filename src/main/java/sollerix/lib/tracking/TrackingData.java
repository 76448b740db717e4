/*
 * Accumulates trip statistics from GPS track points and formats distances, elevations and speeds
 * for display in metric or imperial units. Each public instance owns a second, private instance,
 * and add passes every point that survives its quality filter to both. The outer one keeps totals
 * for the whole session, while the inner one, returned by getTripData, can be reset, paused and
 * resumed on its own. Points go through validate(TrackPoint), which updates distances, moving and
 * still time, speeds and elevation figures; the getters convert the stored meters and kilometers
 * per hour when read. Unit choice, labels and one NumberFormat are static, shared by every
 * instance and refreshed by settingsChanged.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.ITrip;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.content.Context;

import java.text.NumberFormat;

public class TrackingData implements ITrip {

    /**
     * Sentinel for "no elevation seen yet"; the elevation getters report 0 instead of it, and
     * ascent and descent only accumulate once previousElevation is above it.
     */
    private static final double NO_VALUE = -5000.0;

    /**
     * One formatter serves every static string method, so each of them sets its fraction digits
     * through changeDigitFormat just before formatting, because the previous call may have left
     * another setting.
     */
    private static NumberFormat format = NumberFormat.getInstance();
    private static SpeedType speedType = SpeedType.Kilometers;
    /**
     * Stays null until settingsChanged runs; the public constructor calls it.
     */
    private static UnitType unitType;
    private static String westString;
    private static String eastString;
    private static String northString;
    private static String southString;
    private static String altitudeString;
    private static String distanceString;
    private static String distanceStringK;
    private static String speedString;

    /**
     * Trip copy that receives the same points. It is null on the inner instance itself, which
     * stops add, validate and addNoMoveTime from recursing further.
     */
    private TrackingData internal;
    
    // Basic data
    private TrackPoint firstPoint, lastPoint;
    private int pointCount;
    
    /**
     * Elevation of the last processed point, used to split changes into ascent and descent.
     */
    private double previousElevation = NO_VALUE;
    /**
     * Timestamp in seconds of the last processed point; 0 means there is no interval to measure,
     * so that point adds no moving or still time.
     */
    private long previousTime = 0L;

    private long time = 0L;      // Adventure starting time in seconds

    private long timeLap = 0L;

    private boolean paused;
    
    // Extended data
    private double distance2D = 0, distance3D = 0;
    /**
     * Speeds are kept in kilometers per hour; speedMin 0 means no minimum has been recorded yet.
     */
    private float speed = 0, speedAvg = 0, speedMax = 0, speedMin = 0;
    private double elevation = NO_VALUE;
    private double elevationMax = NO_VALUE, elevationMin = NO_VALUE;
    private double elevationAscent = 0, elevationDescent = 0;
    private long timeMoving = 0, timeStill = 0;
    
    /**
     * Rebuilds all statistics from a full point list. The loop also feeds the trip copy through
     * add, but the copy is then reset and replayed by its own validate call, so both end up built
     * from the list in order.
     */
    public void validate(TrackPoints points) {
        reset();
        for(TrackPoint p: points) {
            add(p);
        }
        if (internal != null) {
            internal.validate(points);
        }
    }
    
    public TrackingData() {
        this(false);
    }
    
    private TrackingData(boolean isInternal) {
        if (isInternal) {
            reset();
        } else {
            settingsChanged();
            // The copy is built without calling settingsChanged again, since the static settings
            // were just refreshed.
            internal = new TrackingData(true);
        }
    }
    
    @Override
    public void resetData() {
        // Clears only the trip copy; the session totals of this instance are kept.
        internal.reset();
    }
    
    @Override
    public ITrip getTripData() {
        return internal;
    }
    
    @Override
    public void pause() {
        // Only the trip copy is paused. Nulling first and last point stops distance from bridging
        // the pause, and since add leaves them unset while paused, the copy's first point, and so
        // its getTimeStart, becomes the first point accepted after resume.
        internal.paused = true;
        internal.lastPoint = null;
        internal.firstPoint = null;
        internal.previousTime = 0;
        internal.previousElevation = 0;
    }
    
    @Override
    public void resume() {
        internal.paused = false;
    }
    
    @Override
    public boolean isPaused() {
        return internal.paused;
    }
    
    public static void settingsChanged() {
        TrackingData.settingsChanged(AppBase.context());
    }
    
    /**
     * A preference value of 0 selects kilometers per hour and metric; any other value selects the
     * meters-based speed and imperial. Every label gets a leading space so callers can append it
     * straight to a number.
     */
    public static void settingsChanged(Context context) {
        westString = context.getString(R.string.label_west);
        eastString = context.getString(R.string.label_east);
        northString = context.getString(R.string.label_north);
        southString = context.getString(R.string.label_south);
        Preferences p = Preferences.instance();
        speedType = (p.getSpeedSystem() == 0)?SpeedType.Kilometers:SpeedType.Meters; 
        unitType = (p.getUnitSystem() == 0) ?  UnitType.Metric : UnitType.Imperial;
        if (unitType == UnitType.Metric) {
            altitudeString = " " + context.getString(R.string.meters);
            distanceString = " " + context.getString(R.string.meters);
            distanceStringK = " " + context.getString(R.string.kilometers);
            // With imperial units, SpeedType.Kilometers shows miles per hour and Meters shows feet
            // per second.
            speedString = (speedType == SpeedType.Kilometers) ? " " + context.getString(R.string.kilometers_hour) : " " + context.getString(R.string.meters_hour); 
        } else {
            altitudeString = " " + context.getString(R.string.feet);
            distanceString = " " + context.getString(R.string.feet);
            distanceStringK = " " + context.getString(R.string.miles);
            speedString = (speedType == SpeedType.Kilometers) ? " " + context.getString(R.string.miles_hour) : " " + context.getString(R.string.feet_hour);
        }
    }
    
    /**
     * Setting both limits makes every number print with exactly this many fraction digits, so 2
     * with one digit becomes "2.0" in the default locale's notation.
     */
    private static void changeDigitFormat(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }
    
    @Override
    public void reset() {
        // Leaves paused and internal untouched, so a paused trip copy stays paused after
        // resetData.
        firstPoint = lastPoint = null;
        previousElevation = NO_VALUE;
        previousTime = 0;
        pointCount = 0;
        time = 0;
        timeLap = 0;
        distance2D = distance3D = 0;
        speed = speedAvg = speedMax = speedMin = 0;
        elevation = NO_VALUE;
        elevationMax = elevationMin = NO_VALUE;
        elevationAscent = elevationDescent = 0;
        timeMoving = timeStill = 0;
    }
    
    /**
     * Rejects a point lacking altitude or PDOP, or with PDOP above 40, before either instance sees
     * it and returns false; otherwise returns true, including while paused.
     */
    public boolean add(TrackPoint point) {
        // Waiting for accurate measurement of PDOP...
        if ((point == null) || (!point.hasAltitude()) || (!point.hasNmeaPdop()) || (point.getNmeaPdop() > 40.0)) {
            return false;
        }
        // The trip copy receives the point first and applies its own paused flag, so the session
        // totals keep running while the trip is paused.
        if (internal != null) {
            internal.add(point);
        }
        if (!validate(point)) {
            return false;
        }
        // While paused, validate has still updated time, current speed and elevation, but the
        // point is neither counted nor stored as first or last.
        if (paused) {
            return true;
        }
        ++pointCount;
        // The first accepted point also becomes firstPoint; every accepted point becomes lastPoint,
        // so distance accumulates from the second point.
        if (firstPoint == null) {
            firstPoint = point;
        }
        lastPoint = point;
        return true;
    }
    
    private float getDistance(TrackPoint point) {
        return (lastPoint == null) ? 0 : point.distanceTo(lastPoint);
    }
    
    /**
     * Counts the interval since the previous point as still time without storing the point; if no
     * previous time is known it only sets the start time and returns. The point then goes to the
     * trip copy unless this instance is paused.
     */
    void addNoMoveTime(TrackPoint point) {
        long t = new DateTime(point.getTime()).getTime() / 1000;
        if (time == 0) {
            time = t;
        }
        if (previousTime == 0) {
            return;
        }
        timeStill += t - previousTime;
        previousTime = t;
        if (paused || internal == null) {
            return;
        }
        internal.addNoMoveTime(point);
    }
    
    private boolean validate(TrackPoint point) {
        if (point == null) return false;
        // Converted to whole seconds; time keeps the first value seen.
        long t = new DateTime(point.getTime()).getTime() / 1000;
        if (time == 0) {
            time = t;
        }
        float distance = getDistance(point);
        float ps = point.hasSpeed() ? point.getSpeed() : 0;
        // After 20 points, a reported speed below a tenth of the running average counts as
        // standing still, e.g. an average of 12 and a reported 1.0 (under 1.2) becomes 0.
        if ((ps > 0) && (pointCount > 20) && (speedAvg > 0.1f) && (ps < (speedAvg / 10))) {
            ps = 0;
        }
        // Moving versus still time is decided by the point's reported speed, not the speed
        // computed from distance, with 0.1 as the threshold.
        if (!paused && (previousTime > 0)) {
            if (ps >= 0.1f) {
                // Movement
                timeMoving += t - previousTime;
            } else {
                // No movement
                timeStill += t - previousTime;
            }
        }
        previousTime = t;
        if (lastPoint != null) {
            double d = distance;
            // Horizontal distance combined with the altitude change, e.g. 30 m along and 40 m up
            // adds 50 m to distance3D.
            float alt_d = (float)Math.sqrt(Math.pow(d, 2) + Math.pow(Math.abs(point.getAltitude() - lastPoint.getAltitude()), 2));
            distance2D += d;
            distance3D += alt_d;
        }
        // Speed between the previous stored point and this one; with no previous point the point's
        // own reported speed is used.
        speed = getCurrentSpeed(point);
        elevation = point.getAltitude();
        if (!paused && (speed > 0.1f)) {
            // Only significant movement counts for the minimum and maximum speed
            if (speedMin == 0) {
                speedMin = speed;
            } else if (speed < speedMin) {
                speedMin = speed;
            }
            speedMax = (speed > speedMax) ? speed : speedMax;
        }
        if (!paused) {
            // Average over moving time only, e.g. 3600 m over 600 moving seconds gives 21.6 km/h.
            speedAvg = getAverageSpeed(timeMoving, distance2D);
        }
        // Calculate elevation data
        if (!paused) {
            if (elevationMin == NO_VALUE) {
                elevationMin = elevation;
            } else if (elevation < elevationMin) {
                elevationMin = elevation;
            }
            if (elevationMax == NO_VALUE) {
                elevationMax = elevation;
            } else if (elevation > elevationMax) {
                elevationMax = elevation;
            }
            // An unchanged elevation falls into the descent branch and adds 0.
            if (previousElevation > NO_VALUE) {
                if (elevation > previousElevation) {
                    elevationAscent += elevation - previousElevation;
                } else {
                    elevationDescent += previousElevation - elevation;
                }
            }
        }
        // Updated even while paused, so after resume the first ascent or descent is measured from
        // the last point seen during the pause.
        previousElevation = elevation;
        return true;
    }
    
    private float getCurrentSpeed(TrackPoint current) {
        if (current == null) {
            return 0;
        } else if (lastPoint == null) {
            return current.hasSpeed() ? current.getSpeed() : 0;
        }
        // Point times are divided by 1000 to get seconds, e.g. 100 m between points 20 s apart
        // gives 18 km/h.
        return getAverageSpeed(lastPoint.getTime() / 1000, current.getTime() / 1000, lastPoint.distanceTo(current));
    }
    
    /**
     * Get the speed for specific time and distance.
     * @param time time for which the distance has been traveled
     * @param distance distance traveled
     * @return average speed in kilometers-per-hour
     */
    private float getAverageSpeed(long time, double distance) {
        // Meters per second times 3.6; a zero interval yields infinity or NaN, and both are
        // reported as 0.
        float s = (float)((distance * 3.6f) / time);
        return (Float.isNaN(s) || Float.isInfinite(s)) ? 0 : s;
    }
    
    /**
     * Calculates the average speed for the given time frame.
     * @param timeBegin time of traveling start in seconds
     * @param timeEnd time of traveling end in seconds
     * @param distance distance traveled
     * @return average speed in kilometers-per-hour
     */
    private float getAverageSpeed(long timeBegin, long timeEnd, double distance) {
        // A zero timestamp is treated as unknown and gives speed 0.
        if ((timeBegin == 0) || (timeEnd == 0)) {
            return 0;
        }
        return getAverageSpeed(timeEnd - timeBegin, distance);
    }
    
    private double getDistance(double distance) {
        if (distance == 0) {
            return 0;
        }
        // Imperial values are truncated to whole feet, e.g. 1000 m gives 3280 rather than 3280.8.
        return (unitType == UnitType.Imperial) ? (int)(distance * 3.2808f) : distance;
    }
    
    public static String getAltitudeString(double elevation) {
        // The result is rounded to a whole number of meters or feet.
        changeDigitFormat(0);
        double d = getElevation(elevation);
        String s = format.format(d);
        return s + altitudeString;
    }
    
    private static double getElevation(double elevation) {
        if (elevation == 0) return 0;
        return (unitType == UnitType.Imperial) ? elevation * 3.2808f : elevation;
    }
    
    /**
     * Same conversion as getDistanceString but without the unit label.
     */
    public static String getDistanceStringSimple(double distance) {
        changeDigitFormat(0);
        double d;
        if (unitType == UnitType.Imperial) {
            d = distance * 3.2808f;
        } else {
            d = distance;
        }
        return format.format(d);
    }

    public static String getDistanceString(double distance) {
        changeDigitFormat(0);
        // The distance is converted to feet here and then formatted directly.
        distance = (unitType == UnitType.Imperial) ? distance * 3.2808f : distance;
        String s = format.format(distance);
        return s + distanceString;
    }
    
    public static String getDistanceString(double distance, boolean k) {
        changeDigitFormat(0);
        String unit = distanceString;
        // The 1500 threshold is checked in meters before any conversion: 2500 m becomes 2.5 km or
        // about 1.55 miles, then is rounded to a whole number; shorter distances, or k false, stay
        // in meters or feet.
        if (k && distance > 1500) {
            distance /= 1000;
            unit = distanceStringK;
            distance = (unitType == UnitType.Imperial) ? distance * 0.621388f : distance;
        } else {
            distance = (unitType == UnitType.Imperial) ? distance * 3.2808f : distance;
        }
        String s = format.format(distance);
        return s + unit;
    }
    
    public static String getDistanceStringKSimple(double distance) {
        // Kilometers or miles with one decimal, e.g. 2345 m gives 2.3 km, or 1.457 miles printed
        // as 1.5.
        changeDigitFormat(1);
        double d = distance / 1000.0;
        if (unitType == UnitType.Imperial) {
            d = d * 0.621388f;
        }
        return format.format(d);

    }
    
    public static String getDistanceStringK(double distance) {
        return getDistanceStringK(distance, true);
    }
    
    public static String getDistanceStringK(double distance, boolean newLine) {
        // With newLine the number and the unit label end up on separate lines.
        return getDistanceStringKSimple(distance) + (newLine ? "\n" : "") + distanceStringK;
    }
    
    /**
     * Converts a stored km/h value to the display unit: Kilometers keeps km/h or gives mph via
     * 0.621388, Meters gives meters or feet per second, e.g. 36 km/h becomes 10 m/s or about 32.8
     * ft/s.
     */
    public static float getSpeed(float speed) {
        if (speed == 0) {
            return 0;
        }
        if (speedType == SpeedType.Kilometers) {
            return getSpeedKMHInternal(speed);
        } else {
            return getSpeedMSInternal(speed);
        }
    }
        
    private static float getSpeedKMHInternal(float speed) {
        if (unitType == UnitType.Imperial) {
            return speed * 0.621388f;
        } else {
            return speed;
        }
    }
    
    private static float getSpeedMSInternal(float speed) {
        speed /= 3.6f;
        if (unitType == UnitType.Imperial) {
            return speed * 3.2808f;
        } else {
            return speed;
        }
    }

    public static String getWestString() {
        return westString;
    }

    public static String getEastString() {
        return eastString;
    }

    public static String getNorthString() {
        return northString;
    }

    public static String getSouthString() {
        return southString;
    }
    
    public static SpeedType getSpeedType() {
        return speedType;
    }
    
    public static UnitType getUnitType() {
        return unitType;
    }
    
    public static String getAltitudeString() {
        return altitudeString;
    }
    
    public static String getDistanceString() {
        return distanceString;
    }

    public static String getDistanceStringK() {
        return distanceStringK;
    }

    public static String getSpeedString() {
        return speedString;
    }
    
    public long getTime() {
        return time;
    }

    public long getTimeLap() {
        return timeLap;
    }

    /**
     * Get the distance traveled (2D).
     * @return the distance in the configured unit
     */
    @Override
    public double getDistance2D() {
        // distance2D is kept in meters and converted on each read.
        return getDistance(distance2D);
    }

    /**
     * Get the distance traveled (3D).
     * @return the distance in the configured unit
     */
    @Override
    public double getDistance3D() {
        return getDistance(distance3D);
    }
    
    /**
     * Get the current speed.
     * @return the speed in the configured speed unit
     */
    @Override
    public float getSpeed() {
        return getSpeed(speed);
    }
    
    /**
     * Get the average speed (while traveling).
     * @return the speed in the configured speed unit
     */
    @Override
    public float getSpeedAvg() {
        return getSpeed(speedAvg);
    }

    /**
     * Get the maximum speed reached.
     * @return the speed in the configured speed unit
     */
    @Override
    public float getSpeedMax() {
        return getSpeed(speedMax);
    }
    
    /**
     * Get the minimum speed reached.
     * @return the speed in the configured speed unit
     */
    @Override
    public float getSpeedMin() {
        return getSpeed(speedMin);
    }
    
    @Override
    public double getElevation() {
        // Reports 0 until a point with elevation has been processed.
        return (elevation == NO_VALUE) ? 0 : getElevation(elevation);
    }
    
    @Override
    public double getElevationMax() {
        return (elevationMax == NO_VALUE) ? 0 : getElevation(elevationMax);
    }
    
    @Override
    public double getElevationMin() {
        return (elevationMin == NO_VALUE) ? 0 : getElevation(elevationMin);
    }

    @Override
    public double getElevationAscent() {
        // Ascent and descent use the same meters-to-feet conversion as elevation.
        return getElevation(elevationAscent);
    }

    @Override
    public double getElevationDescent() {
        return getElevation(elevationDescent);
    }
    
    @Override
    public long getTimeMoving() {
        // Seconds, summed from intervals between points.
        return timeMoving;
    }
    
    @Override
    public long getTimeStill() {
        return timeStill;
    }
    
    @Override
    public TrackPoint getFirstPoint() {
        return firstPoint;
    }
    
    @Override
    public TrackPoint getLastPoint() {
        return lastPoint;
    }
    
    @Override
    public long getTimeStart() {
        // Point times are in milliseconds, which is why getTimeAll divides by 1000.
        return (firstPoint == null) ? 0 : firstPoint.getTime();
    }
    
    @Override
    public long getTimeStop() {
        // With no points both start and stop are 0, so getTimeAll returns 0.
        return (lastPoint == null) ? getTimeStart() : lastPoint.getTime();
    }
    
    @Override
    public long getTimeAll() {
        return (getTimeStop() - getTimeStart()) / 1000;
    }
    
    /**
     * Unit type definition.
     */
    public enum UnitType {
        Metric,
        Imperial,
    }
    
    /**
     * Speed type definition.
     */
    public enum SpeedType {
        Kilometers,
        Meters,
    }   
    
}
