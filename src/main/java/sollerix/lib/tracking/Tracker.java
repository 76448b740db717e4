/*
 * Keeps one tracker bound to a tracking service and runs each location fix through filters into
 * track statistics, the map layers and, when an adventure route is loaded, route-following
 * directions. The constructor registers the static instance and binds the service.
 * onServiceConnected then wires the callbacks and picks up a track the service is already
 * recording. Each fix goes through setStatus(TrackPoint), which calls informAdventure to project
 * the fix onto the route and to detect the route start, leaving the route, reversed travel and
 * arrival. Stopping flushes the service, loads the temp trackpoints table in the background and
 * shows a track dialog; a confirmation saves through TrackSaverTask, and finishSave resets the
 * state. Static distance thresholds are rescaled from the activity profile or adventure type, and
 * a PDOP hysteresis decides which GPS fixes count.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogProgress;
import sollerix.lib.activities.DialogTrack;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.Satellites;
import sollerix.lib.log.Logger;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.location.TnLocationLayer;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.SignReminder;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.SystemDialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;

/**
 * Handles service, dialog, saver and connection callbacks itself, so one object receives every
 * event. The constructor stores it as the static instance that the static helpers below read.
 */
public class Tracker implements TrackingService.TrackingServiceListener, DialogTrack.TrackChangeListener, TrackSaverTask.TrackSaverListener, ITrackingHandler, ServiceConnection {

    /**
     * Preference keys written by setPrefs and read back by resumeCrashed, so an adventure id
     * survives a crash and the adventure can be reloaded before the resume dialog.
     */
    private static final String PREFS_TRACKING_STATUS = "prefs_tracking_status";
    private static final String PREFS_TRACKING_ADVENTURE = "prefs_tracking_adventure";
    /**
     * Base thresholds, mostly in metres. initDistances multiplies them by the tolerance; for
     * example DISTANCE_FROM_START_CONST 50 times tolerance 1.5 gives 75.
     */
    private static final float MAX_SPEED_CONST = 10f;
    private static final int DISTANCE_FROM_START_CONST = 50;
    private static final int DISTANCE_FROM_POINT_CONST = 10;
    private static final int INFORM_POINT_SECOND_CONST = 10;
    private static final int INFORM_POINT_THIRD_CONST = 3;
    private static final int DISTANCE_FROM_ROUTE_OUT_CONST = 20;
    private static final int DISTANCE_FROM_ROUTE_IN_CONST = 10;
    public static final int DISTANCE_FROM_PHOTO_CONST = 25;
    private static final int DISTANCE_FROM_STOP_CONST = 10;
    /**
     * Mutable static copies that initDistances rewrites, so every reader sees the values scaled
     * for the current profile or adventure.
     */
    public static float MAX_SPEED = MAX_SPEED_CONST;
    private static int DISTANCE_FROM_START = DISTANCE_FROM_START_CONST;
    public static int DISTANCE_FROM_POINT = DISTANCE_FROM_POINT_CONST;
    public static int INFORM_POINT_SECOND = INFORM_POINT_SECOND_CONST;
    public static int INFORM_POINT_THIRD = INFORM_POINT_THIRD_CONST;
    public static int DISTANCE_FROM_ROUTE_OUT = DISTANCE_FROM_ROUTE_OUT_CONST;
    private static int DISTANCE_FROM_ROUTE_IN = DISTANCE_FROM_ROUTE_IN_CONST;
    public static int DISTANCE_FROM_PHOTO = DISTANCE_FROM_PHOTO_CONST;
    private static int DISTANCE_FROM_STOP = DISTANCE_FROM_STOP_CONST;
    /**
     * PDOP hysteresis state shared by validateNmea and setPdopLimits. pdopCount 5 means a counter
     * must exceed 5, so six readings in a row flip validity.
     */
    private static double pdopLimitTracking;
    private static double pdopLimitRouting;
    private static double pdopLimitCurrent;
    private static int pdopLimitPlus;
    private static int pdopLimitMinus;
    private static final int pdopCount = 5;
    private static boolean pdopValid = true;
    private static Tracker instance = null;
    /**
     * Waypoints gathered through addTrackPoint while tracking; saveTrack attaches them to the
     * track before it is saved.
     */
    private final ArrayList<WayPoint> trackPoints = new ArrayList<WayPoint>();
    private TrackerEventListener listener;
    private ITrackingHandler.TrackerStatusListener trackerStatusListener;
    private FragmentActivity activity;
    private TrackingService trackingService = null;
    private PathWorks pathWorks;
    private String pointer_direction;
    private TrackingData trackingData = new TrackingData();
    private TnLocationLayer locationLayer;
    private TrackingLayer trackingLayer;
    private TrackPoint lastPoint;
    /**
     * paused is the UI pause (no map or listener updates), while trackingPaused stops recording;
     * routeIsStarted is set once the fix has reached the route.
     */
    private boolean trackingStartedMessage, paused, stayOnRoad, routeIsStarted, trackingPaused;
    /**
     * distanceRun sums the moves between projected route points, distanceLeft holds the remaining
     * route distance from the previous fix, and distanceNegative adds up how much that remainder
     * has grown, which is used to detect travel in the reverse direction.
     */
    private long distanceRun, distanceLeft, distanceNegative;
    /**
     * -1 in currentNavigationPointIndex means the fix has not yet been placed on the route, so
     * informAdventure searches for a start point.
     */
    private int currentNavigationPointIndex, currentArcIndex;
    private boolean awayFromRoute;
    private MessageControl dialogAwayFromRoute;
    private TrackPoint lastProjectedPoint;
    private boolean isResumedFromCrash, askedForGps, askedResumeCrashed;
    private Track track;
    private Adventure adventure;
    private Adventure adventureNormal, adventureReversed;
    private DirectionEnum direction = DirectionEnum.Normal;
    private ActivityProfile profile;
    /**
     * While ending is true, isTracking reports false even if the service still records;
     * pauseTracking(true) from stop sets it, and reset and onResume clear it.
     */
    private boolean ending;
    private boolean finished;

    /**
     * The instance is assigned first so the static helpers work at once. bindService is
     * asynchronous, so trackingService stays null until onServiceConnected, which is why most
     * methods check it for null.
     */
    public Tracker(FragmentActivity activity, TnLocationLayer locationLayer, TrackingLayer trackingLayer) {
        Tracker.instance = this;
        setPdopLimits();
        Track.decreaseTempTrackId();
        // PathWorks exists only when signs are supported with the simple sign type; otherwise
        // every PathWorks helper returns its neutral default.
        if (Shared.getConfig().supportsSigns() && Shared.getConfig().signType() == Sign.Type.Simple)
            pathWorks = new PathWorks();
        this.activity = activity;
        if (activity instanceof TrackerEventListener)
            this.listener = (TrackerEventListener) activity;
        this.locationLayer = locationLayer;
        this.trackingLayer = trackingLayer;
        initPointers();
        initDistances();
        Intent ti = AppBase.instance().getTrackingService();
        activity.bindService(ti, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads both PDOP limits and clears the hysteresis counters. The current limit becomes the
     * routing limit when the instance has an adventure and the tracking limit otherwise; with no
     * instance, the current limit is left as it was.
     */
    public static void setPdopLimits() {
        pdopLimitTracking = Preferences.instance().getGpsPdopLimitTracking();
        pdopLimitRouting = Preferences.instance().getGpsPdopLimitRouting();
        resetPdopLimits();
        if (instance == null)
            return;
        pdopLimitCurrent = instance.hasAdventure() ? pdopLimitRouting : pdopLimitTracking;
    }

    private static void resetPdopLimits() {
        pdopValid = true;
        pdopLimitPlus = 0;
        pdopLimitMinus = 0;
    }

    /**
     * The static PathWorks wrappers below return 0 or false, or do nothing, when there is no
     * tracker or no PathWorks.
     */
    public static PathWorks getPathWorks() {
        if (instance == null)
            return null;
        return instance.pathWorks;
    }

    public static void setWorkType(int index, int value) {
        PathWorks pw = getPathWorks();
        if (pw == null)
            return;
        pw.setWorkType(index, value);
    }


    public static int getWorkType(int index) {
        PathWorks pw = getPathWorks();
        if (pw == null)
            return 0;
        return pw.getWorkType(index);
    }


    public static void setLqtType(int index, boolean value) {
        PathWorks pw = getPathWorks();
        if (pw == null)
            return;
        pw.setLqtType(index, value);
    }


    public static int getLqtType(int index) {
        PathWorks pw = getPathWorks();
        if (pw == null)
            return 0;
        return pw.getLqtType(index);
    }


    public static boolean isLqtChecked(int index) {
        PathWorks pw = getPathWorks();
        if (pw == null)
            return false;
        return pw.isLqtChecked(index);
    }


    public static Tracker getInstance() {
        return instance;
    }


    /**
     * Reapplies the pointer preferences to the location layer after settings change; exceptions
     * are swallowed so a settings change cannot fail here.
     */
    public static void setSettings() {
        if (instance == null)
            return;
        try {
            instance.initPointers();
        } catch (Exception ex) {
        }
    }

    public static boolean tracking() {
        if (instance == null)
            return false;
        return instance.isTracking();
    }

    public Adventure getAdventure() {
        return adventure;
    }

    /**
     * The tolerance comes from the adventure type when an adventure is loaded, and otherwise from
     * the profile, which is created here from the preferred activity type if missing. It is then
     * scaled by the off-track tolerance preference. Casting truncates: tolerance 1.25 gives 12.5,
     * stored as 12.
     */
    private void initDistances() {
        double tollerance;
        if (adventure == null) {
            if (profile == null) {
                TrackingActivity.ActivityType actType = Preferences.instance().getActivityType();
                profile = new ActivityProfile(actType);
            }
            tollerance = profile.getTollerance();
            MAX_SPEED = profile.getMaxSpeed();
        } else {
            tollerance = adventure.getType().getTollerance();
            MAX_SPEED = adventure.getType().getMaxSpeed();
        }
        tollerance *= Preferences.instance().getOffTrackingTollerance();
        DISTANCE_FROM_START = (int) (DISTANCE_FROM_START_CONST * tollerance);
        // STOP, ROUTE_IN and INFORM_POINT_SECOND all reuse the scaled point distance rather than
        // their own constants. With tolerance 2: START 100, POINT 20, ROUTE_OUT 40, PHOTO 50,
        // INFORM_THIRD 6.
        DISTANCE_FROM_STOP = DISTANCE_FROM_POINT = (int) (DISTANCE_FROM_POINT_CONST * tollerance);
        DISTANCE_FROM_ROUTE_OUT = (int) (DISTANCE_FROM_ROUTE_OUT_CONST * tollerance);
        DISTANCE_FROM_ROUTE_IN = DISTANCE_FROM_POINT;
        DISTANCE_FROM_PHOTO = (int) (DISTANCE_FROM_PHOTO_CONST * tollerance);
        INFORM_POINT_SECOND = DISTANCE_FROM_POINT;
        INFORM_POINT_THIRD = (int) (INFORM_POINT_THIRD_CONST * tollerance);
    }

    private boolean hasAdventure() {
        return adventure != null;
    }

    public void start() {
        start(true);
    }

    /**
     * Plain tracking uses the tracking PDOP limit. reset(true) drops any adventure, and the status
     * is set only when startTracking succeeds.
     */
    private void start(boolean resetTrack){
        pdopLimitCurrent = pdopLimitTracking;
        if (resetTrack)
            reset(true);
        if (!startTracking())
            return;
        setStatus(true);
    }

    public void start(Adventure adventure, int startIndex) {
        start(adventure, startIndex, true, true);
    }

    public void start(Adventure adventure, int startIndex, boolean save) {
        start(adventure, startIndex, save, true);
    }

    /**
     * Starts route following. A negative startIndex means the start is searched near the last fix.
     * A start past the middle of the point list selects the reversed adventure: with 10 points,
     * index 6 reverses and index 5 does not. A search that finds nothing returns a negative index,
     * which stays Normal.
     */
    private void start(Adventure adventure, int startIndex, boolean save, boolean resetTrack) {
        pdopLimitCurrent = pdopLimitRouting;
        if (resetTrack)
            reset(true);
        adventure.refresh();
        if (startIndex < 0)
            startIndex = adventure.findNearPointIndex(lastPoint, DISTANCE_FROM_START, Adventure.NearType.Start);
        this.adventureNormal = adventure;
        this.adventureReversed = adventure.reverse();
        DirectionEnum de;
        if (startIndex > (adventure.getPoints().size() / 2)) {
            this.adventure = adventureReversed;
            de = direction = DirectionEnum.Reversed;
        } else {
            this.adventure = adventureNormal;
            de = direction = DirectionEnum.Normal;
        }
        if (listener != null)
            listener.onDirectionChanged(this.adventure, de);
        // With save false, the service is not started, yet prefs and direction are still set;
        // setStatus then gets status false, so the path is not cleared and no listener call is
        // made.
        if (save)
            if (!startTracking())
                return;
        this.setPrefs();
        this.setStatus(true, save);
        // Initial directions to the first point need a known fix, so they are sent only when
        // lastPoint exists.
        if (lastPoint == null)
            return;
        this.informAdventure();
    }

    /**
     * Returns false when the service is unbound, already tracking, or throws. A running track is
     * stopped first through stop(false), which leads into the save dialog.
     */
    private boolean startTracking() {

        isResumedFromCrash = false;
        if (running())
            this.stop(false);

        cancelAwayFromRouteDialog();

        if (trackingService == null)
            return false;
        try {
            if (this.trackingService.isTracking())
                return false;

            this.trackingData.reset();
            this.trackPoints.clear();

            // With signs supported, the profile comes from the GPS time and distance intervals;
            // otherwise it comes from the activity type.
            if (Shared.getConfig().supportsSigns()) {
                Preferences ef = Preferences.instance();
                this.profile = new ActivityProfile(ef.getGpsTimeInterval(), ef.getGpsDistanceInterval());
            } else {
                TrackingActivity.ActivityType actType = Preferences.instance().getActivityType();
                this.profile = new ActivityProfile(actType);
            }
            if (this.adventure != null) {
                trackingService.startTrackingAdventure(this.profile, this.adventure.getId());
            } else {
                trackingService.startTracking(this.profile);
            }
            if (trackingLayer != null)
                this.trackingLayer.setColor(profile.getTrackColor());
            locationLayer.setTracking(true);
            // The start event carries 0 when there is no adventure.
            TrackingEvents.raiseOnStartTracking(this.adventure == null ? 0 : this.adventure.getId());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Hysteresis on PDOP: readings above the current limit count only while valid and tracking,
     * and a good reading clears the bad count. With limit 4, six readings of 5 in a row make the
     * fixes invalid. Once invalid, six good readings in a row restore validity. The listener hears
     * only the flips.
     */
    private void validateNmea(double pdop) {
        if (pdop > pdopLimitCurrent) {
            if (!pdopValid || !isTracking())
                return;
            pdopLimitPlus = 0;
            if (++pdopLimitMinus > pdopCount) {
                pdopValid = false;
                if (listener != null)
                    listener.onPdopChange(pdopValid);
            }
        } else {
            pdopLimitMinus = 0;
            if (pdopValid)
                return;
            if (++pdopLimitPlus > pdopCount) {
                pdopValid = true;
                if (listener != null)
                    listener.onPdopChange(pdopValid);
            }
        }
    }

    /**
     * Main per-fix pipeline, fed by the service callback and by the first point on connection. An
     * equal repeat of lastPoint is ignored. Location sharing, search and nearby POIs get every
     * other fix, even when not tracking.
     */
    private void setStatus(TrackPoint newLocation) {
        if (newLocation == null)
            return;
        if (lastPoint != null && lastPoint.equals(newLocation))
            return;
        LocationSharing.set(newLocation);
        SearchLocationPoints.instance().setLocation(newLocation);
        TrackNearPois.check(newLocation);
        boolean track = isTracking();
        // While tracking, non-GPS fixes only add no-move time, and fixes taken while PDOP is
        // invalid are dropped entirely.
        if (track) {
            if (!newLocation.getProvider().equals("gps")) {
                trackingData.addNoMoveTime(newLocation);
                return;
            }
            if (!pdopValid)
                return;
        }
        if (trackingService == null)
            return;
        // First GPS fix after none or after a network fix: lastPoint is set and onFirstFix is
        // sent, but only when a listener exists.
        if (lastPoint == null || !lastPoint.getProvider().equals("gps")) {
            if (listener != null) {
                lastPoint = newLocation;
                listener.onFirstFix(newLocation);
            }
        } else if (newLocation.equals(lastPoint)) {
            trackingData.addNoMoveTime(newLocation);
            return;
        }
        // informAdventure may return the raw fix, a fix snapped onto the route, or null after a
        // stop or during a reversal wait; statistics still use the original fix.
        TrackPoint directionPoint = informAdventure(newLocation);
        trackingData.add(newLocation);
        trackingService.setStats(trackingData);

        // Work validation and sign reminders get points only while recording is active, not while
        // paused.
        if (track && !trackingPaused) {
            setPathWorks(newLocation);
            SignReminder.addPoint(newLocation);
        }
        lastPoint = newLocation;
        // Without a direction point, only the map position moves, and no track point or location
        // event is sent.
        if (directionPoint == null) {
            if (locationLayer != null && !paused)
                locationLayer.setLocation(newLocation);
            return;
        }
        // The track layer draws the possibly snapped point, and only while the service is
        // recording; the status listener is told even while the UI is paused.
        if (locationLayer != null && !paused)
            locationLayer.setLocation(directionPoint);
        if (!trackingPaused) {
            if (running() && trackingLayer != null)
                trackingLayer.addPoint(directionPoint);
            if (listener != null && !paused)
                listener.onLocationChange(lastPoint, trackingData);
        }
        if (trackerStatusListener != null)
            trackerStatusListener.onLocationChange(lastPoint, trackingData);

    }

    /**
     * Writes the buffered points at once: the caller reads the temp track right after.
     */
    public void flushTrack() {
        if (trackingService == null)
            return;
        trackingService.flushPoints(true);
    }

    /**
     * Passes the fix to PathWorks for validation when PathWorks exists.
     */
    private void setPathWorks(TrackPoint newLocation) {
        PathWorks wrk = getPathWorks();
        if (wrk == null)
            return;
        wrk.validate(newLocation);
    }

    /**
     * Builds route directions for one fix and returns the point to display. The early guards
     * return the fix unchanged, so the caller shows the raw position.
     */
    private TrackPoint informAdventure(TrackPoint newLocation) {
        if (!isTracking())
            return newLocation;
        if (adventure == null || adventure.getFirstPoint() == null)
            return newLocation;
        if (listener == null)
            return newLocation;
        if (newLocation == null)
            return newLocation;
        boolean arcChanged = false;
        TrackingDirections.TrackingTypeEnum trackingType = TrackingDirections.TrackingTypeEnum.Initializing;
        int distance = DISTANCE_FROM_POINT;
        long arcIndex;
        Poi poi;
        AdventurePhoto photo;
        // Before the route has started, the search distance is unlimited so the nearest start
        // point is found anywhere; afterwards only a point within DISTANCE_FROM_POINT qualifies.
        if (currentNavigationPointIndex < 0) {
            // Keressuk a kozeli inditasi pontot
            if (routeIsStarted)
                distance = DISTANCE_FROM_POINT;
            else
                distance = Integer.MAX_VALUE;
            currentNavigationPointIndex = adventure.findNearPointIndex(newLocation, distance, Adventure.NearType.Start);
            if (currentNavigationPointIndex < 0) {
                float d;
                try {
                    // Any failure while measuring counts as distance 0, which the check below
                    // rejects.
                    d = adventure.getFirstPoint().getLocation().distanceTo(newLocation);
                } catch (Exception ex) {
                    d = 0;
                }
                if (Double.isNaN(d))
                    d = 0;
                // Fallback for when findNearPointIndex finds nothing: a fix close to the first point starts at
                // index 0. A distance of exactly 0 (or an exception or NaN) does not count.
                if (d > 0 && d < DISTANCE_FROM_POINT) {
                    currentNavigationPointIndex = 0;
                    arcChanged = true;
                }
            }
        }
        // Returns the route segment matching the fix around the current point index, or null when
        // the fix is not on any segment.
        NavigationSegment s = adventure.contains(currentNavigationPointIndex, newLocation);
        long nextRoutePointDistance, nextPointDistance, distanceLeft;
        float nextPointBearing, nextRoutePointBearing;
        TrackPoint newProjectedLocation, nextRoutePoint = null;
        long leftDistance;
        Arc nextArc, currentArc;
        if (s != null) {
            // The threshold grows by the fix accuracy, for example 10 plus 8 metres gives 18.
            distance = getNmeaDistance(DISTANCE_FROM_POINT, newLocation);
            // The start message goes out once; routeIsStarted is set here only when a listener
            // exists, but the message flag is set either way.
            if (!trackingStartedMessage && s.getDistance() <= distance) {
                if (listener != null) {
                    listener.onTrackStarted(adventure.getName());
                    routeIsStarted = true;
                    distanceNegative = 0;
                }
                trackingStartedMessage = true;
            }
            trackingType = TrackingDirections.TrackingTypeEnum.Tracking;
            // A segment without a current arc gives index -1; any change of index sets arcChanged
            // for the directions.
            int currentIndex = s.getCurrentArc() == null ? -1 : s.getCurrentArc().getIndex();
            if (currentArcIndex != currentIndex) {
                arcChanged = true;
                currentArcIndex = currentIndex;
            }
            int pi = s.getPointIndex();
            // The point index falling back to 0 after progress along the route is treated as
            // completion: stop(true) marks the track finished, and null makes the caller skip the
            // map updates.
            if (currentNavigationPointIndex > 0 && pi == 0) {
                this.stop(true);
                return null;
            }
            currentNavigationPointIndex = pi;
            nextRoutePoint = s.getNextRoutePoint();
            nextRoutePointBearing = s.getNextRoutePointBearing();
            nextRoutePointDistance = (long) s.getNextRoutePointDistance();
            nextPointDistance = s.getNextPointDistance();
            arcIndex = s.getArcIndex();
            nextPointBearing = s.getNextPointBearing();
            currentArc = s.getCurrentArc();
            nextArc = s.getNextArc();
            newProjectedLocation = s.getProjectedPoint();
            // Route distance grows only between successive projected points after the start, so
            // the first projection is just stored.
            if (routeIsStarted) {
                if (lastProjectedPoint != null) {
                    distanceRun += lastProjectedPoint.distanceTo(newProjectedLocation);
                }
            }
            lastProjectedPoint = newProjectedLocation;
            double d = s.getDistance();
            // Hysteresis on leaving the route, with both limits widened by accuracy. With accuracy
            // 5, OUT 20 and IN 10, the fix counts as away above 25 m, then stays away until it is
            // within 15 m. Index 0 never counts as away.
            if (currentNavigationPointIndex > 0 && (d > getNmeaDistance(DISTANCE_FROM_ROUTE_OUT, newLocation) || (awayFromRoute && d > getNmeaDistance(DISTANCE_FROM_ROUTE_IN, newLocation)))) {
                // Before the route has started, drifting off only sets the flag and keeps the
                // Initializing state, with no message.
                if (routeIsStarted) {
                    showAwayFromRouteMessage();
                    trackingType = TrackingDirections.TrackingTypeEnum.TrackingOut;
                } else {
                    awayFromRoute = true;
                    trackingType = TrackingDirections.TrackingTypeEnum.Initializing;
                }
                // The bearing comes from the previous fix, and the distance is the gap to the
                // projection; leftDistance later uses that gap while away.
                newLocation.setBearing(lastPoint.bearingTo(newLocation));
                newLocation.setDistance(newLocation.distanceTo(newProjectedLocation));
            } else {
                // With stayOnRoad, the projected point replaces the fix, takes the fix altitude
                // and points toward segment end B, so the map shows the position on the route.
                if (stayOnRoad && s.getDistance() <= distance) {
                    cancelAwayFromRouteDialog();
                    newProjectedLocation.setBearing(newProjectedLocation.bearingTo(s.getPointB()));
                    newProjectedLocation.setAltitude(newLocation.getAltitude());
                    newLocation = newProjectedLocation;
                } else {
                    cancelAwayFromRouteDialog();
                    newLocation.setBearing(lastPoint.bearingTo(newLocation));
                }
            }
            if (s.getDistance() < distance)
                routeIsStarted = true;
            photo = s.getPhoto();
            poi = s.getPoi();
        } else {
            // Off every segment, the directions lead straight to the first route point.
            Location e = adventure.getFirstPoint().getLocation();
            if (e == null)
                e = adventure.getFirstPoint().getLocation();
            nextRoutePointDistance = (long) newLocation.distanceTo(e);
            nextRoutePointBearing = newLocation.bearingTo(e);
            nextPointDistance = 0;
            nextPointBearing = 0;
            arcIndex = 0;
            currentArc = null;
            nextArc = null;
            photo = null;
            poi = null;
            newLocation.setDistance(nextRoutePointDistance);
            newLocation.setBearing(lastPoint.bearingTo(newLocation));
            newProjectedLocation = null;
        }

        if (trackingType == TrackingDirections.TrackingTypeEnum.Tracking) {
            cancelAwayFromRouteDialog();
            routeIsStarted = true;
        }

        // Without a projection, the fix itself stands in, so later distance checks have a point to
        // use.
        if (newProjectedLocation == null)
            newProjectedLocation = newLocation;
        Point last = adventure.getLastPoint();
        // Arrival check: more than 100 m run along the route, past point index 1, and the last
        // projection within DISTANCE_FROM_STOP of the final point. It marks the adventure done,
        // saves it and stops.
        if (distanceRun > 100 && currentNavigationPointIndex > 1 && last != null && lastProjectedPoint.distanceTo(last.getLocation()) < DISTANCE_FROM_STOP) {
            adventure.setDone(true);
            adventure.save();
            this.stop(true);
            return newLocation;
        }
        // While away, the distance left is the gap to the route and the bearing points back to the
        // projection; otherwise it is the distance to the next route point, measured directly when
        // the reported value is 0.
        if (awayFromRoute) {
            leftDistance = (long) newLocation.getDistance();
            nextRoutePointBearing = newLocation.bearingTo(newProjectedLocation);
        } else {
            if (nextRoutePoint != null && nextRoutePointDistance == 0)
                leftDistance = (long) newLocation.distanceTo(nextRoutePoint);
            else
                leftDistance = nextRoutePointDistance;
        }
        // Direction check, only on a segment within threshold and past index 1. The local
        // distanceLeft shadows the field, and this.distanceLeft holds the previous value. If the
        // remainder grew, for example from 500 to 504, distanceNegative gains 4.
        if (s == null || s.getDistance() > distance || currentNavigationPointIndex <= 1)
            distanceNegative = 0;
        else {
            distanceLeft = adventure.getDistanceLeft(newLocation, currentNavigationPointIndex + 1);
            if (!awayFromRoute && currentNavigationPointIndex >= 0 && this.distanceLeft > 0) {
                long newDistanceLeft = this.distanceLeft - distanceLeft;
                if (newDistanceLeft < 0) {
                    distanceNegative -= newDistanceLeft;
                    trackingType = TrackingDirections.TrackingTypeEnum.Wait;
                    // More than 30 m of growth, or more than 10 m while under 10 m has been run,
                    // reverses the route. Each growing fix returns null, so no directions are sent
                    // for it.
                    if (distanceNegative > 30 || (distanceRun < 10 && distanceNegative > 10))
                        reverseTrack();
                    return null;
                }
                distanceNegative = 0;

            }
            this.distanceLeft = distanceLeft;
        }
        // Any fix that reaches this point clears the growth counter.
        distanceNegative = 0;
        listener.onDirectionsReceived(new TrackingDirections(trackingType, arcIndex, arcChanged, newLocation, nextRoutePoint, nextPointDistance, nextPointBearing, s == null ? null : s.getProjectedPoint(), leftDistance, nextRoutePointBearing, adventure.getDistanceRun(newLocation, currentNavigationPointIndex), this.distanceLeft, adventure.getLength(), currentArc, nextArc, photo, poi));
        return newLocation;
    }

    /**
     * With a fix, its accuracy is added (10 plus 7.9 gives 17 after truncation). Without one, a
     * non-foot profile keeps the base value; otherwise PDOP, capped at 10, scales it, so pdop 2.5
     * gives 25 and pdop 14 gives 100.
     */
    public int getNmeaDistance(int distance, TrackPoint loc) {
        if (loc != null)
            return (int) (distance + loc.getAccuracy());
        if (profile != null && profile.isFoot() == false)
            return distance;
        GpsListener.Nmea nmea = GpsListener.getNmea();
        if (nmea == null)
            return distance;
        double pdop = nmea.getPdop();
        if (pdop <= 1)
            return distance;
        if (pdop > 10)
            pdop = 10;
        return (int) (distance * pdop);
    }

    /**
     * reset(true) clears the adventure and all navigation counters, then the other direction's
     * copy is installed, so the next fix searches for a start on it.
     */
    private void reverseTrack() {
        reset(true);
        if (direction == DirectionEnum.Normal) {
            adventure = adventureReversed;
            direction = DirectionEnum.Reversed;
        } else {
            adventure = adventureNormal;
            direction = DirectionEnum.Normal;
        }
    }

    /**
     * Sends the first directions at route start without waiting for a new fix: distance from the
     * last fix to the first point, with the bearing toward segment end B when on the route, or
     * toward the first point otherwise.
     */
    private void informAdventure() {
        if (adventure == null)
            return;
        if (lastPoint == null)
            return;
        if (!isTracking())
            return;
        initDistances();
        Point fp = adventure.getFirstPoint();
        if (fp == null)
            return;
        if (listener == null)
            return;
        TrackPoint np = createLocation(fp);
        float d = lastPoint.distanceTo(np);
        np.setDistance(d);
        TrackingDirections.TrackingTypeEnum trackingType = TrackingDirections.TrackingTypeEnum.Initializing;
        NavigationSegment s = adventure.contains(currentNavigationPointIndex, lastPoint);
        TrackPoint nextRoutePoint = null;
        Poi poi;
        AdventurePhoto photo;
        if (s != null) {
            nextRoutePoint = s.getNextRoutePoint();
            trackingType = TrackingDirections.TrackingTypeEnum.Tracking;
            int pi = s.getPointIndex();
            // As in the per-fix version, a point index falling back to 0 after progress sends
            // nothing.
            if (currentNavigationPointIndex > 0 && pi == 0)
                return;
            currentNavigationPointIndex = pi;
            np.setBearing(lastPoint.bearingTo(s.getPointB()));
            photo = s.getPhoto();
            poi = s.getPoi();
        } else {
            np.setBearing(lastPoint.bearingTo(np));
            poi = null;
            photo = null;
        }
        listener.onDirectionsReceived(new TrackingDirections(trackingType, -1, false, np, nextRoutePoint, 0, 0, null, 0, 0, (long) d, 0, adventure.getLength(), null, null, photo, poi));
    }

    public String getStartingDirections() {
        if (adventure != null)
            return adventure.getStartingDirections();
        return "";
    }

    private void setStatus(boolean change) {
        setStatus(change, true);
    }

    private void setStatus(boolean change, boolean status) {
        setStatus(change, status, true);
    }

    /**
     * A change re-reads the distances and stayOnRoad. A status change also clears the drawn path
     * and, unless clearTrack is false, the temp table; the crash resume passes false so the stored
     * points survive until resumeCrashedTrack reads them.
     */
    private void setStatus(boolean change, boolean status, boolean clearTrack) {

        if (change) {
            initDistances();
            stayOnRoad = Preferences.instance().getStayOnRoad();
            if (status) {
                if (trackingLayer != null)
                    trackingLayer.clearPath();
                if (clearTrack)
                    deleteTempTrack();
            }
        }
        // The listener hears of a start or stop only when status is true.
        if (status && listener != null) {
            if (change)
                listener.onStartTracking(lastPoint, trackingData);
            else
                listener.onStopTracking(lastPoint);
        }
    }

    /**
     * Ends recording without the save dialog.
     */
    public void end() {
        trackingService.stopTracking();
        this.reset();
        if (listener != null)
            listener.onStopTracking(lastPoint);
    }

    /**
     * Unlike reset(boolean), this keeps the adventure and the navigation counters but empties the
     * service buffer, the temp table and both pause flags.
     */
    public void reset() {
        trackingService.clear();
        track = null;
        trackingPaused = false;
        paused = false;
        deleteTempTrack();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns navigation to its initial state; index -1 makes the next fix search for a start
     * point again. setPrefs then records the tracking flag and adventure id.
     */
    private void reset(boolean clearAdventure) {
        this.ending = false;
        this.currentNavigationPointIndex = -1;
        this.currentArcIndex = -1;
        this.distanceRun = this.distanceLeft = distanceNegative = 0;
        this.routeIsStarted = false;
        trackingPaused = false;
        if (pathWorks != null)
            pathWorks.reset();
        if (clearAdventure)
            adventure = null;
        trackingService.clear();
        setPrefs();
    }

    /**
     * Continues a crashed track: the stored points are loaded before the same write handle deletes
     * them. lastPoint becomes the last stored point only when a tracking layer exists. The stats
     * are rebuilt from the points, and the service continues the track.
     */
    private void resumeCrashedTrack() {

        track = new Track();
        SqlDatabase db = Database.openTempWriteble();
        Cursor c = db.rawQuery("select * from trackpoints order by _id", null);
        track.getPoints().load(c, 0);
        c.close();
        TrackingActivity.ActivityType actType = Preferences.instance().getActivityType();
        this.profile = new ActivityProfile(actType);
        if (trackingLayer != null) {
            trackingLayer.setColor(profile.getTrackColor());
            for (TrackPoint point : track.getPoints()) {
                lastPoint = point;
                trackingLayer.addPoint(point);
            }
        }
        deleteTempTrack(db);
        db.close();
        trackingData.validate(track.getPoints());
        if (locationLayer != null) {
            locationLayer.setLocation(lastPoint);
            locationLayer.setTracking(true);
        }
        trackingService.startTracking(profile, track);
        if (listener != null) {
            listener.onStartTracking(lastPoint, trackingData);
            listener.onStateChanged();
        }
    }

    /**
     * After reconnecting to a service that is already recording, the flush makes the temp table
     * complete before it is read back and redrawn; any service error leaves things unchanged.
     */
    private void resumeAllTracking() {
        Track resumed = null;
        try {
            if (!trackingService.isTracking())
                return;
            trackingService.flushPoints();
            lastPoint = trackingService.getCurrentPoint();
            resumed = trackingService.getCurrentTrack();
        } catch (Exception ex) {
        }
        if (resumed == null)
            return;
        this.track = resumed;
        SqlDatabase db = Database.openTempReadable();
        Cursor c = db.rawQuery("select * from trackpoints order by _id", null);
        this.track.getPoints().load(c, 0);
        c.close();
        if (trackingLayer != null) {
            for (TrackPoint point : track.getPoints())
                trackingLayer.addPoint(point);
        }
        db.close();
        if (locationLayer != null)
            locationLayer.setLocation(lastPoint);
        if (listener != null)
            listener.onStartTracking(lastPoint, trackingData);
    }

    /**
     * Used by the Yes button of the crash dialog; an adventure restored from prefs makes the save
     * count as an adventure track.
     */
    private void saveTrackResumed() {
        track = new Track();
        saveTrack(adventure != null);
    }

    /**
     * Attaches the collected waypoints, shows progress and loads the temp points in the
     * background; the result goes to saveTrackPrepared.
     */
    private void saveTrack(boolean fromAdventure) {
        FragmentActivity a = getActivity();
        if (a == null)
            return;
        track.setTrackPoints(trackPoints);
        DialogProgress dlg = new DialogProgress();
        dlg.setParams(a.getString(R.string.progress_track_title));
        dlg.show(a.getFragmentManager(), "TrackSaving");
        dlg.changeProgressBar(a.getString(R.string.progress_init_database), 0);
        new TrackPrepareTask(dlg, fromAdventure).execute(track);
    }

    /**
     * Falls back to the map activity, then to the app-level activity, and caches whichever is
     * found.
     */
    private FragmentActivity getActivity() {
        if (activity == null) {
            activity = ActivityMap.instance();
            if (activity == null)
                activity = AppBase.getActivity();
        }
        return activity;
    }

    /**
     * Loads the temp trackpoints into the track under its id off the UI thread, then dismisses the
     * progress dialog and continues on the UI thread.
     */
    private class TrackPrepareTask extends AsyncTask<Track, Void, Track> {
        private final DialogProgress dialog;
        private final boolean fromAdventure;

        public TrackPrepareTask(DialogProgress dialog, boolean fromAdventure) {
            this.dialog = dialog;
            this.fromAdventure = fromAdventure;
        }

        @Override
        protected Track doInBackground(Track... tracks) {
            Track result = tracks[0];
            SqlDatabase db = Database.openTempReadable();
            Cursor c = db.rawQuery("select * from trackpoints order by _id", null);
            result.getPoints().load(c, result.getId());
            c.close();
            db.close();
            return result;
        }

        @Override
        protected void onPostExecute(Track result) {
            dialog.dismiss();
            saveTrackPrepared(result, fromAdventure);
        }
    }

    /**
     * Fewer than two points is not a track: the path and track ids are reset, the user is told,
     * the service is stopped and reset(false) keeps the adventure. Otherwise DialogTrack shows the
     * track, and the user's choice comes back through onTrackChange, onTrackDelete, onResume or
     * onCancel.
     */
    private void saveTrackPrepared(Track track, boolean fromAdventure) {
        this.track = track;
        FragmentActivity a = getActivity();
        if (a == null)
            return;
        if (this.track.getPoints().size() < 2) {
            if (this.trackingLayer != null)
                trackingLayer.clearPath();
            Database.resetSignsTrackId();
            View dlgTitle = DialogHelper.setDialogTitle(a.getLayoutInflater(), R.drawable.ic_launcher, a.getString(R.string.app_name));
            new AlertDialog.Builder(a).setCustomTitle(dlgTitle).setMessage(R.string.alert_no_track_points).setPositiveButton(android.R.string.ok, null).show();
            SQLiteHelper sh = Database.getSecond();
            if (sh != null)
                sh.resetTrackId();
            if (trackingService != null) {
                trackingService.stopTracking();
                trackingService.clear();
            }
            if (listener != null)
                listener.onDirectionsReceived(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Stopped));
            reset(false);
            trackingData.reset();
            return;
        }
        this.track.calculateTrack(MAX_SPEED);
        DialogTrack dlg = new DialogTrack();
        dlg.setParams(track, true, fromAdventure);
        dlg.setResumed(isResumedFromCrash);
        dlg.setOnTrackChangeListener(this);
        dlg.show(a.getSupportFragmentManager(), "Track");
    }

    /**
     * finished is kept for saveTrackInner's finish event. pauseTracking(true) sets ending, so
     * isTracking is false while the save runs. The flush is forced before the current track gets
     * the speed extremes from trackingData.
     */
    public void stop(boolean finished) {
        this.finished = finished;
        boolean fromAdventure = adventure != null;
        pauseTracking(true);
        setStatus(false);
        Track resumed = null;
        try {
            trackingService.flushPoints(true);
            resumed = trackingService.getCurrentTrack();
        } catch (Exception ex) {
            Logger.debug(ex);
        }
        // Without a track from the service, tracking is left paused and no dialog appears.
        if (resumed == null)
            return;
        resumed.setSpeedMax(trackingData.getSpeedMax());
        resumed.setSpeedMin(trackingData.getSpeedMin());
        this.track = resumed;
        this.saveTrack(fromAdventure);
    }

    /**
     * Runs after the user confirms in DialogTrack. On a normal save, it returns early when the
     * service is missing, not tracking, or throws. reset(false) keeps the adventure, so finishSave
     * can still read its id after TrackSaverTask completes.
     */
    private void saveTrackInner(Track track, boolean fromAdventure) {
        if (this.pathWorks != null)
            this.pathWorks.reset();
        if (adventure != null && finished) {
            TrackingEvents.raiseOnFinishAdventure(adventure.getId());
        }
        this.trackingStartedMessage = false;
        if (!isResumedFromCrash) {
            if (trackingService == null)
                return;
            try {
                if (!trackingService.isTracking())
                    return;
                trackingService.stopTracking();
                trackingService.clear();
            } catch (Exception ex) {
            }
        }
        this.setStatus(false);
        this.reset(false);	// Tracker status-t itt allitja
        if (listener != null)
            listener.onDirectionsReceived(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Stopped));
        this.trackingData.reset();
        this.track = track;
        FragmentActivity a = getActivity();
        if (a == null)
            return;
        DialogProgress dlg = new DialogProgress();
        dlg.setParams(a.getString(R.string.progress_track_title));
        dlg.show(a.getFragmentManager(), "TrackSaving");
        dlg.changeProgressBar(a.getString(R.string.progress_init_database), 0);
        new TrackSaverTask(a, this, dlg, fromAdventure, false).execute(track);
    }

    /**
     * reset(true) clears the adventure, so it is kept beforehand for the id sent with the stop
     * event.
     */
    @Override
    public void finishSave() {
        Adventure savedAdventure = adventure;
        reset(true);
        if (trackingLayer != null)
            trackingLayer.clearPath();
        if (listener != null)
            listener.onTrackSaved(track);

        // Ids are sent as 0 when there is no adventure or no track.
        TrackingEvents.raiseOnStopTracking(savedAdventure == null ? 0 : savedAdventure.getId(), track == null ? 0 : track.getId());
    }

    /**
     * Empties the temp trackpoints table; the overload takes an open handle so a caller can delete
     * inside its own session and close the handle itself.
     */
    public void deleteTempTrack() {
        SqlDatabase db = Database.openTempWriteble();
        deleteTempTrack(db);
        db.close();
    }

    public void deleteTempTrack(SqlDatabase db) {
        db.execSQL("delete from trackpoints");
    }

    /**
     * UI resume: unpauses the layers, shows the last position, restarts GPS and then offers crash
     * recovery, which happens at most once per tracker.
     */
    public void resume() {
        paused = false;
        if (trackingLayer != null)
            trackingLayer.setPaused(false);
        if (locationLayer != null)
            locationLayer.setLocation(lastPoint);
        if (listener != null)
            listener.onLocationChange(lastPoint, trackingData);
        startGps();
        resumeCrashed();
    }

    /**
     * UI pause: while the service records, GPS stays on so the track continues in the background.
     */
    public void pause() {
        paused = true;
        if (trackingLayer != null)
            trackingLayer.setPaused(true);
        if (running())
            return;
        this.stopGps();
    }

    /**
     * The service is released only when not recording. References are dropped after unbinding, so
     * later calls find null layers and activity.
     */
    public void destroy() {
        if (!running())
            stopTrackingService();
        if (trackingService != null)
            trackingService.removeServiceListener(this);
        listener = null;
        FragmentActivity a = getActivity();
        if (a != null)
            a.unbindService(this);
        trackingLayer = null;
        locationLayer = null;
        this.activity = null;
    }

    /**
     * On connection, the service intent is handed to AppBase, GPS starts and a track that is
     * already recording is picked up.
     */
    private void startTrackingService() {
        if (trackingService == null)
            return;
        AppBase.setService(AppBase.instance().getTrackingService(), false);
        this.startGps();
        this.resumeAllTracking();
    }

    private void stopTrackingService() {
        if (trackingService == null)
            return;
        AppBase.setService(AppBase.instance().getTrackingService(), false);
    }

    /**
     * Registers this class as a handler before starting GPS; errors are ignored, and the listener
     * is told the state may have changed.
     */
    public void startGps() {
        if (trackingService == null)
            return;
        try {
            trackingService.addHandler(Tracker.class);
            trackingService.startGps();
        } catch (Exception e) {
        }
        notifyService();
    }

    public void stopGps() {
        if (trackingService == null)
            return;
        try {
            trackingService.removeHandler(Tracker.class);
            trackingService.stopGps(false);
        } catch (Exception e) {
        }
        notifyService();
    }

    public void terminate() {
        if (trackingService == null)
            return;
        try {
            trackingService.terminate();
        } catch (Exception ex) {
        }
        notifyService();
    }

    private void notifyService() {
        if (listener == null)
            return;
        listener.onStateChanged();

    }

    /**
     * Reports false while a stop is ending, when unbound, or on error; running() is the same check
     * without the ending flag.
     */
    public boolean isTracking() {
        if (ending)
            return false;
        if (trackingService == null)
            return false;
        try {
            return trackingService.isTracking();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isTrackingPaused() {
        return trackingPaused;
    }

    public void pauseTracking() {
        pauseTracking(false);
    }

    /**
     * ending true comes from stop and makes isTracking false until reset or onResume.
     */
    public void pauseTracking(boolean ending) {
        if (locationLayer != null)
            locationLayer.setTracking(false);
        this.ending = ending;
        trackingPaused = true;
        if (trackingService != null)
            trackingService.pauseTracking();
        if (locationLayer != null) {
            locationLayer.setTracking(false);
            locationLayer.setLocation(lastPoint);
        }
    }

    public void resumeTracking() {
        trackingPaused = false;
        if (trackingService != null)
            trackingService.resumeTracking();
        if (locationLayer != null) {
            locationLayer.setTracking(true);
            locationLayer.setLocation(lastPoint);
            locationLayer.setTracking(true);	// set again after the location update
        }
    }

    private boolean running() {
        if (trackingService == null)
            return false;
        try {
            return trackingService.isTracking();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The pointer asset path must be set before setPointer reads it. Without a location layer,
     * nothing else applies. Two bitmaps are built at size 50, one red and one in the preferred
     * colour.
     */
    private void initPointers() {
        this.pointer_direction = "map/gps_pointer";
        Preferences ef = Preferences.instance();
        int color = ef.getGpsPointerColor();
        if (locationLayer == null)
            return;
        locationLayer.setColor(Color.RED, color);
        locationLayer.setBitmap(setPointer(Color.RED, 50), setPointer(color, 50));
        locationLayer.setPointerRotation(ef.getGpsPointerRotation());
        locationLayer.setShader(ef.getGpsPointerType());
        locationLayer.setGpsAccuracy(ef.getGpsPointerAccuracy());
        locationLayer.setLocation(lastPoint);
    }

    /**
     * Tints the pointer by drawing the bitmap onto itself through a LightingColorFilter, which
     * multiplies each channel by the colour and adds 1. Returns null without an activity.
     */
    private Bitmap setPointer(int color, float max) {
        FragmentActivity a = getActivity();
        if (a == null)
            return null;
        android.graphics.Bitmap src = SvgBitmap.createAdventureAndroidBitmap(pointer_direction, max);
        android.graphics.Bitmap mutableBitmap = src.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        LightingColorFilter colorFilter = new LightingColorFilter(color, 1);
        p.setColorFilter(colorFilter);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mutableBitmap, 0, 0, p);
        BitmapDrawable bd = new BitmapDrawable(a.getResources(), mutableBitmap);
        return AndroidGraphics.drawableToBitmap(bd);
    }

    public TrackingData getTrackingData() {
        return trackingData;
    }

    public TrackPoint getLastKnownLocation() {
        return lastPoint;
    }

    /**
     * Builds a TrackPoint from a route point, with y as latitude and x as longitude; its provider
     * is not gps.
     */
    public static TrackPoint createLocation(Point p) {
        Location loc = new Location("fake");
        loc.setLatitude(p.getY());
        loc.setLongitude(p.getX());
        return new TrackPoint(loc);
    }

    public ActivityProfile getProfile() {
        return this.profile;
    }

    /**
     * Runs once per tracker and only when not tracking. Two or more leftover temp points mean a
     * track was interrupted. The dialog then offers save (yes), delete (no) or resume; it cannot
     * be cancelled, and the Back key is consumed on release.
     */
    private void resumeCrashed() {
        if (tracking())
            return;
        if (askedResumeCrashed)
            return;
        askedResumeCrashed = true;
        int count = 0;
        Preferences ef = Preferences.instance();
        SqlDatabase db = Database.openTempReadable();
        if (db == null)
            return;
        Cursor c = db.rawQuery("select count(_id) from trackpoints", null);
        if (c.moveToFirst())
            count = c.getInt((0));
        c.close();
        db.close();
        if (count < 2)
            return;
        long adventureId = ef.getLong(PREFS_TRACKING_ADVENTURE, 0);
        // An adventure id of 0 in prefs means plain tracking, so no adventure is loaded.
        if (adventureId != 0)
            adventure = new Adventure(adventureId);
        isResumedFromCrash = true;

        FragmentActivity a = getActivity();
        if (a == null)
            return;
        View dlgTitle = DialogHelper.setDialogTitle(a.getLayoutInflater(), R.drawable.ic_launcher, a.getString(R.string.app_name));
        AlertDialog alertD = new AlertDialog.Builder(a).setCustomTitle(dlgTitle).setMessage(R.string.msg_resume_track).setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveTrackResumed();
            }
        }).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteTempTrack();
            }
        }).setNeutralButton(R.string.label_resume, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setStatus(true, true, false);
                resumeCrashedTrack();
            }
        }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 android.view.KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true; // Do nothing!
                }
                return false;
            }
        }).create();
        alertD.setCancelable(false);
        alertD.setCanceledOnTouchOutside(false);
        alertD.show();
    }

    /**
     * Points offered while not tracking are dropped.
     */
    public void addTrackPoint(WayPoint wp) {
        if (!isTracking())
            return;
        trackPoints.add(wp);
    }

    /**
     * The user confirmed the track in DialogTrack, so saving proceeds.
     */
    @Override
    public void onTrackChange(Track track, boolean fromAdventure) {
        saveTrackInner(track, fromAdventure);
    }

    /**
     * Editing is not supported, so the edit, generalize and focus callbacks below do nothing.
     */
    @Override
    public boolean supportsTrackEdit() {
        return false;
    }

    @Override
    public void onTrackEdit(Track track) {
    }

    @Override
    public void onTrackGeneralize(Track track) {
    }

    @Override
    public void onTrackFocus(Track track) {
    }

    public void setOnTrackerEventListener(TrackerEventListener listener) {
        this.listener = listener;
    }

    public void setOnTrackerStatusListener(ITrackingHandler.TrackerStatusListener listener) {
        this.trackerStatusListener = listener;
    }

    /**
     * Discards the track: the temp data and navigation are cleared, the service stops, and the
     * path is redrawn empty. The track id reset runs only when a tracking layer exists.
     */
    @Override
    public void onTrackDelete(Track track) {
        if (listener != null)
            listener.onDirectionsReceived(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Stopped));
        deleteTempTrack();
        reset(true);
        if (trackingService != null) {
            trackingService.stopTracking();
            trackingService.clear();
        }
        if (trackingLayer == null)
            return;
        trackingLayer.clearPath();
        trackingLayer.map().render();
        Database.getSecond().resetTrackId();
    }

    /**
     * The user chose to keep recording: clearing ending lets isTracking report true again before
     * recording resumes.
     */
    @Override
    public void onResume(Track track) {
        this.ending = false;
        resumeTracking();
        if (listener == null)
            return;
        listener.onStateChanged();
        listener.onStartTracking(lastPoint, trackingData);
    }

    /**
     * Closing the dialog without a choice only clears the drawn path.
     */
    @Override
    public void onCancel(Track track) {
        if (trackingLayer == null)
            return;
        trackingLayer.clearPath();
        trackingLayer.map().render();
    }

    public static enum DirectionEnum {
        Normal, Reversed
    }

    /**
     * Callbacks the tracker sends to its UI; the constructor uses the activity as listener when it
     * implements this.
     */
    public interface TrackerEventListener {

        public void onStartTracking(TrackPoint newLocation, TrackingData data);

        public void onStopTracking(TrackPoint newLocation);

        public void onLocationChange(TrackPoint newLocation, TrackingData data);

        public void onDirectionsReceived(TrackingDirections directions);

        public void onTrackSaved(Track track);

        public void onFirstFix(TrackPoint lastPoint);

        public void onStateChanged();

        public void onTrackStarted(String name);

        public void onDirectionChanged(Adventure adventure, DirectionEnum direction);

        public void onInformUser(int messageId, boolean border, boolean handled, boolean alwaysUpdate);

        public void onPdopChange(boolean valid);

        public void onSatellitesStatusChanged(Satellites status);

        public void onNmeaGpsStatus(GpsListener.Nmea status);
    }

    /**
     * The service's current point is fed through the fix pipeline first, then GPS starts and any
     * running track is picked up.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        TrackingService.LocalBinder binding = (TrackingService.LocalBinder) binder;
        trackingService = binding.getService();
        trackingService.addServiceListener(this);
        setStatus(trackingService.getCurrentPoint());
        startTrackingService();
        notifyService();
    }

    /**
     * Detaches from the service and releases it, so the null checks elsewhere take over.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (trackingService != null) {
            trackingService.addServiceListener(null);
            trackingService.release();
            trackingService = null;
        }
        notifyService();
    }

    @Override
    public void onLocationChanged(TrackPoint loc) {
        setStatus(loc);
    }

    /**
     * Each listener call is guarded so an exception in one does not stop the other.
     */
    @Override
    public void onSateliitesStatusChanged(Satellites status) {
        if (listener != null) {
            try {
                listener.onSatellitesStatusChanged(status);
            } catch (Exception ex) {
            }
        }
        if (trackerStatusListener != null) {
            try {
                trackerStatusListener.onSatellitesStatusChanged(status);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onNmeaGpsStatus(GpsListener.Nmea status) {
        // PDOP validation runs before the listeners are informed.
        this.validateNmea(status.pdop);
        if (listener != null) {
            try {
                listener.onNmeaGpsStatus(status);
            } catch (Exception ex) {
            }
        }
        if (trackerStatusListener != null) {
            try {
                trackerStatusListener.onNmeaGpsStatus(status);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Asks once; the positive and neutral callbacks clear the flag so the question can come again,
     * while the negative one leaves it set.
     */
    @Override
    public void onGpsDisabled() {
        if (askedForGps)
            return;
        askedForGps = true;
        final FragmentActivity a = getActivity();
        if (a == null)
            return;
        final SystemDialog dialog = new SystemDialog(a);
        dialog.setButtons(R.string.label_yes, R.string.label_no);
        dialog.setMessage(R.string.msg_no_gps_ask);
        dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {
            @Override
            public void onPositive() {

                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                a.startActivity(i);
                dialog.close();
                askedForGps = false;
            }

            @Override
            public void onNeutral() {
                dialog.close();
                askedForGps = false;
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /**
     * Shows the message once per away episode; the message control may be missing, but the
     * listener is informed either way.
     */
    private void showAwayFromRouteMessage() {
        distanceNegative = 0;
        if (awayFromRoute)
            return;
        awayFromRoute = true;
        dialogAwayFromRoute = null;
        try {
            dialogAwayFromRoute = ActivityMap.getMessageControl();
        } catch (Exception ex) {
        }
        if (dialogAwayFromRoute != null) {
            dialogAwayFromRoute.setMessage(R.string.msg_out_of_route);
            dialogAwayFromRoute.setPositive(R.string.label_continue);
            dialogAwayFromRoute.setNegative(R.string.label_stop);
            dialogAwayFromRoute.setOnButtonClickListener(new MessageControl.OnButtonClickListener() {
                @Override
                public void onPositive() {
                    continueTrackFromDialog();
                }

                @Override
                public void onNegative() {
                    stopTrackFromDialog();
                }
            });
            dialogAwayFromRoute.show();
        }
        if (listener != null)
            listener.onInformUser(0, true, true, true);
    }

    /**
     * The continue message appears only after the route started and more than 10 m were run; the
     * dialog reference is dropped in any case.
     */
    private void cancelAwayFromRouteDialog() {
        if (awayFromRoute) {
            if (routeIsStarted & distanceRun > 10 && listener != null)
                listener.onInformUser(R.string.msg_adventure_continues, false, false, false);
            awayFromRoute = false;
        }
        if (dialogAwayFromRoute != null)
            dialogAwayFromRoute = null;
    }

    private void continueTrackFromDialog() {
        dialogAwayFromRoute = null;
    }

    private void stopTrackFromDialog() {
        this.stop(false);
    }

    /**
     * Stores the state that resumeCrashed reads after a restart.
     */
    private void setPrefs() {
        Preferences ef = Preferences.instance();
        ef.setBoolean(PREFS_TRACKING_STATUS, isTracking());
        ef.setLong(PREFS_TRACKING_ADVENTURE, adventure == null ? 0 : adventure.getId());
    }
}
