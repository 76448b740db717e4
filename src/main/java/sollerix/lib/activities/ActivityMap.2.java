package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.StateButton;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.Version;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.ITrip;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.RouteStepsLayer;
import sollerix.lib.maps.layers.SitesLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SitePoiMarker;
import sollerix.lib.tracking.ITrackingHandler;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.userlocation.UserLocationPoiMarker;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.TimeReceiver;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

@SuppressWarnings("ALL")
public class ActivityMap extends BaseActivityWithResults
        implements ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener
        , DialogDownload.DownloaderListener
        , DialogPoint.PointChangeListener
        , TimeReceiver.OnTimeChangeListener

        , Map.UpdateListener
        , DialogProjects.OnProjectListener
        , DialogProject.OnProjectListener
        , AdventureGraph.SimulationTouchListener
        , PathEditor.TrackEditorListener
        , ShareLocation.OnActionListener
        , RoutesDialog.RoutesDialogListener
        , DialogTrack.TrackChangeListener
        , AvailableUpdatesButton.VersionButtonListener, IBuyListener {
    //region CONST
    private final long WAIT_FOR_USER_INPUT_SECONDS = 10;
    //endregion
    //region Variables
    private boolean paused = true;
    private boolean flashSearch = true;
    private boolean menuIsShown = false;
    private LinearLayout frameAdventureInfo;

    private ImageDirection imgNavigation;
    private TextView txtNavigation, txtMeters;
    private ImageDirection imgDirection;


    private Compass compass;

    private Map map;
    private StateButton imgPoiSmall;
    private StateButton imgPoiLarge;
    private StateButton imgPhotoLarge;
    private TextView txtDistance;
    private Tracker tracker;
    private RouteLayer routeLayer;
    private RouteStepsLayer selectedRouteStepsLayer;
    private RouteStepsFrame routeStepsFrame;
    private Poi currentPoi;
    private AdventurePhoto currentPhoto;
    //endregion
    // region TEAM
    private final SignsGestureListener signsGestureListener = new SignsGestureListener();
    private final WorkItemsGestureListener workItemsGestureListener = new WorkItemsGestureListener();

    // endregion
    // region LQT
    private final LqtPointsGestureListener lqtPointsGestureListener = new LqtPointsGestureListener();
    //endregion
    // region POIS
    private final PoisGestureListener poisGestureListener = new PoisGestureListener();
    //endregion
    // region SEARCH
    private final SearchGestureListener searchGestureListener = new SearchGestureListener();
    //endregion
    //region APPS
    private final AppsGestureListener appsGestureListener = new AppsGestureListener();
    //endregion
    //region TARGET
    private final TargetGestureListener targetGestureListener = new TargetGestureListener();
    //endregion
    //region VISIBLE
    private final VisiblePoisGestureListener visiblePoisGestureListener = new VisiblePoisGestureListener();
    //endregion

    private final WayPointGestureListener waypointGestureListener = new WayPointGestureListener();
    //region ADVENTURE
    private final AdventureGestureListener adventureMarkerGestureListener = new AdventureGestureListener();
    //endregion
    //region SITES_
    private final AdventuresGestureListener adventuresGestureListener = new AdventuresGestureListener();
    //endregion
    //region TRACKS
    private final TracksGestureListener tracksGestureListener = new TracksGestureListener();
    //endregion
    //region ROUTES
    private final RoutesGestureListener routeGestureListener = new RoutesGestureListener();
    RouteStepsFrame.FrameListener routeStepsListener = new RouteStepsFrame.FrameListener() {

        // Upper bounds for each speed band, in ascending order. They pair by index with
        // zoomLevels, and the extra last zoom value covers speeds above the top bound.
        private int[] speedLevels = {20, 50, 80};
        private int[] zoomLevels = {18, 17, 16, 15};
        private double[] speedValues = new double[10];
        int speedValueIdx = 0;
        int speedValuesCount = 0;
        int index = 0;

        // Average of the most recent speed samples
        private double getSpeed(double speed) {
            // Ring buffer of the last 10 samples: the slot index wraps with modulo, and the count
            // stops growing at 10, so until the buffer fills the average covers only the samples
            // seen so far. After the first call, count is 1 and the result equals the input, so
            // the divisor is never zero.
            speedValues[speedValueIdx] = speed;
            // The count is capped at the array length, so once the buffer is full each call
            // overwrites the oldest sample instead of extending the window.
            speedValuesCount = Math.min(speedValues.length, speedValuesCount + 1);
            speedValueIdx = (speedValueIdx + 1) % speedValues.length;
            double sum = 0;
            // Summing the first speedValuesCount slots is correct both before and after the buffer
            // wraps. Before it fills, slots 0..count-1 are exactly the ones written; after that,
            // all 10 slots are live.
            for (int i = 0; i < speedValuesCount; i++)
                sum += speedValues[i];
            return sum / speedValuesCount;
        }

        // Maps an averaged speed to a zoom level through the thresholds in speedLevels. For
        // example, 15 gives 18, 50 gives 17, 70 gives 16, and anything above 80 falls through to
        // the last entry, 15. zoomLevels must therefore have at least one more entry than
        // speedLevels.
        private int getZoom(double speed) {
            for (int i = 0; i < speedLevels.length; i++) {
                if (speed <= speedLevels[i])
                    return zoomLevels[i];
            }
            return zoomLevels[zoomLevels.length - 1];
        }

        public void onVisibilityChanged() {
            // Passing null to refreshItems here is followed by a full map refresh, so visibility
            // changes redraw immediately.
            selectedRouteStepsLayer.refreshItems(null);
            refreshMap();
        }

        public void onStepSelected(Route route, Route.Step step, int stepIndex, boolean locked) {
            selectedRouteStepsLayer.selectStep(stepIndex, locked);
        }

        public void onClose() {
            // Undoes keepScreenOn from onNavigation and detaches the location listener before
            // restoring the route's start colour and clearing the focus.
            keepScreenOff(true);
            tracker.setOnTrackerStatusListener(null);
            routeStepsFrame.setInNavigation(false);
            Route route = routeStepsFrame.getRoute();
            if (route != null) {
                // Only touches the route when the frame still holds one. Otherwise it skips
                // straight to resetting the adventure controls.
                route.setColor(routeStepsFrame.getColorRouteStart());
                routeLayer.setFoccusedID(null);
                routeLayer.refreshRoute(route);
            }
            setAdventureControls(TrackStatus.None);
        }

        public void onEdit(boolean edit) {
            EditRoute(edit);
        }

        public void onNavigation(boolean onNavigation) {

            if (onNavigation) {
                keepScreenOn();
                // Compass mode, position lock and centring are applied 500 ms later, not
                // immediately, after the screen has been kept on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        compass.setMode(Compass.Mode.C2D);
                        lockPositionOnMap(true, false);
                        centerLocation(true);
                    }
                }, 500);
                tracker.setOnTrackerStatusListener(new ITrackingHandler.TrackerStatusListener() {

                    public void onReset() {
                    }

                    public void onSatellitesStatusChanged(Satellites satellites) {

                    }

                    public void onNmeaGpsStatus(GpsListener.Nmea nmea) {

                    }

                    public void onLocationChange(TrackPoint data, ITrip trip) {
                        // Fixes can still arrive after navigation has been turned off in the
                        // frame, so they are ignored unless it is still in navigation.
                        if (routeStepsFrame.isInNavigation()) {
                            // Smoothing the speed over recent fixes keeps one noisy GPS reading
                            // from flipping the zoom back and forth.
                            double speed = getSpeed(TrackingData.getSpeed(data.getSpeed()));
                            MapPosition position = map.getMapPosition();
                            int levels = position.getZoomLevel();
                            int z = getZoom(speed);
                            // The map is only re-centred and animated when the wanted zoom differs
                            // from the current one. Fixes that keep the same zoom go straight to
                            // the steps frame without moving the map.
                            if (levels != z) {
                                position.setPosition(new GeoPoint(data.getLatitude(), data.getLongitude()));
                                position.setZoomLevel(z);
                                Log.d("NavSpeed", "Animating GPS:" + data.getSpeed() + " kmh=" + data.getSpeed() * 3.6 + " levels:" + levels + " -> " + z + " nmea" + data.getNmeaSpeed());
                                animateMap(350, position);
                            } else
                                Log.d("NavSpeed", "Skipped GPS:" + data.getSpeed() + " kmh=" + data.getSpeed() * 3.6 + " levels:" + levels + " -> " + z + " nmea" + data.getNmeaSpeed());

                            routeStepsFrame.HandleLocation(data);


                        }
                    }
                });

                // Feeds the last known fix right away, so the steps frame has a position before
                // the first live update arrives.
                routeStepsFrame.HandleLocation(tracker.getLastKnownLocation());

            } else {
                keepScreenOff(true);
                // Detaching the status listener stops the speed-based zoom and step handling
                // above. onClose does the same thing.
                tracker.setOnTrackerStatusListener(null);

            }
        }
    };

    //endregion
    //region USER_LOCATION
    private final RelatedAdventureGestureListener relatedAdventureMarkerGestureListener = new RelatedAdventureGestureListener();
    private final UserLocationGestureListener userLocationMarkerGestureListener = new UserLocationGestureListener();
    //endregion
    //region SITES
    private final SitesGestureListener sitesGestureListener = new SitesGestureListener();
    //endregion
    //region ADV_PHOTOS
    private final AdventurePhotoGestureListener adventurePhotoMarkerGestureListener = new AdventurePhotoGestureListener();
    //endregion
    private final RouteStepsMarkerGestureListener routeStepsMarkerGestureListener = new RouteStepsMarkerGestureListener();
    /**
     * Coordinates default to DMM. The dirty flag records whether the type has changed and still
     * needs to be applied.
     */
    private Shared.CoordinatesType coordinatesType = Shared.CoordinatesType.DMM;
    private boolean coordinatesTypeDirty = false;

    //region Location Tracking
    private final Handler navigatorHandler = new Handler();
    /**
     * The handler posts may run off the view's timing, so each hide task marshals its UI changes
     * back to the UI thread. The same pattern is used by all the auto-hide runnables below.
     */
    private final Runnable navigatorTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    frameAdventureInfo.setVisibility(View.INVISIBLE);
                }
            });
        }
    };
    private boolean importantMessage;
    private final Handler directionNavigatorHandler = new Handler();
    /**
     * Restores the normal direction display: it clears the important-message flag, hides the
     * navigation image and text, and shows the direction image and meters again.
     */
    private final Runnable directionNavigatorTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    importantMessage = false;
                    imgNavigation.setVisibility(View.INVISIBLE);
                    imgDirection.setVisibility(View.VISIBLE);
                    txtNavigation.setVisibility(View.INVISIBLE);
                    txtMeters.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private TrackingDirections.TrackingTypeEnum trackingType = TrackingDirections.TrackingTypeEnum.Stopped;

    //endregion
    private final Handler distanceHandler = new Handler();
    private final Runnable distanceTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    txtDistance.setVisibility(View.GONE);
                }
            });
        }
    };

    private final Handler photoHandler = new Handler();
    /**
     * Hides the large photo and drops the current photo reference, so a later tap starts from a
     * clean state.
     */
    private final Runnable photoTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    imgPhotoLarge.setVisibility(View.GONE);
                    currentPhoto = null;
                }
            });
        }
    };

    private final Handler poiHandler = new Handler();
    /**
     * Hides both POI buttons and clears currentPoi together, so the buttons never show a POI that
     * is no longer current.
     */
    private final Runnable poiTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    imgPoiLarge.setVisibility(View.GONE);
                    imgPoiSmall.setVisibility(View.GONE);
                    currentPoi = null;
                }
            });
        }
    };

    public ActivityMap() {
        super();
        // The locale configuration is applied in the constructor, before any lifecycle callback
        // can inflate views.
        LocaleUtils.updateConfig(this);
    }

    private AdventureTags getTags(){
        // Returns null when the start activity has no live instance, so callers must handle a null
        // tag set.
        return ActivityStart.instance()!=null?ActivityStart.instance().getTags():null;
    }

    public void onRouteArrived(Route route) {
        // A null route does nothing. Otherwise the map is refit 500 ms later on the UI thread.
        if (route != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Route r = Route.getCurrentRoute();
                            // If the current route is missing or has a different id, the route is
                            // rebuilt from the arrived route's id, so the bounding box comes from
                            // that route.
                            if (r == null || r.getId() != route.getId()) {
                                r = new Route(route.getId());
                            }
                            // Extends the route's bounds by the factor 1.1 so the route is not
                            // drawn right against the screen edges.
                            animateMap(1000, r.getBoundary().extendPercent(1.1));
                            refreshRoutes();
                            refreshMap();
                        }
                    });
                }
            }, 500);
    }


    public void update(Version version) {
        Version.Update update = version.getUpdate();
        // Does nothing unless the version reports an update. The application tag and id are set
        // before any download starts.
        if (update.hasUpdate()) {
            Version.setApplicationTag(version.getTag());
            Version.setApplicationId(Shared.getConfig().selectedTags().applicationId(version.getTag()));
            // A data update takes priority. The map tile service is only started when there is no
            // data update and the map flag is set.
            if (update.hasDataUpdate())
                downloadAdventuresInner(version);
            else {
                if (update.getMap()) {
                    AppBase.setService(AppBase.instance().getTileDownloadService(), true);
                }
            }
        }
    }

    public boolean isStartUp() {
        return AppBase.isStartedFromStart();
    }


    /**
     * The static helpers below all follow one pattern: they forward to the live activity instance
     * and silently do nothing when no instance exists.
     */
    public static void refreshSites() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshSitesInner();
    }

    public static void changeToDefaultVectorMap() {
        ActivityMap map = _instance;
        if(map == null)
            return;
        map.changeToDefaultVectorMapInner();
    }
    public static void setTitle() {
        ActivityMap map = _instance;
        if(map == null)
            return;
        map.setSubTitle();
    }


    public static ActivityMap instance() {
        return _instance;
    }

    public static void refreshAllLayers() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshAllLayersInner();
    }

    public static void changeMap() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.changeMapInner();
    }

    public static void refreshMapItems() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.loadAdventures();
    }

    public static void refreshAdventures(long items, boolean ratings, boolean selected) {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshAdventuresInner(items, ratings, selected);
    }

    public static void refreshMapScale() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshMapScaleInner();
    }

    public static void refreshTracks() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshTracksInner();
    }

    public static void refreshPoints() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshPointsInner();
    }

    public static void refreshRoutes() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshRoutesInner();
    }

    public static void refreshWorkItem(long id) {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshWorkItemInner(id);
    }

    public static void refreshLqtPoint(long id) {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.refreshLqtPointInner(id);
    }

    public static void setupPathControls() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.setupPathControlsInner();
    }

    /**
     * Returns false when no activity is live, so the caller knows the message was not shown on the
     * map.
     */
    public static boolean refreshUserLocation(FcmMessage msg) {
        ActivityMap map = _instance;
        if (map == null)
            return false;
        map.refreshUserLocationInner(msg);
        return true;
    }

    public static MessageControl getMessageControl() {
        ActivityMap map = _instance;
        // Returns null when no activity is live.
        if (map == null)
            return null;
        return map.findViewById(R.id.messageControl);
    }

    public static void animateMap(Boundary boundary) {
        // A null boundary is ignored.
        if (boundary == null)
            return;

        ActivityMap map = _instance;
        // When no activity is live, the target position is written to the preferences, sized to
        // the device display. The map then opens there next time instead of animating now.
        if (map == null) {
            Display display = AppBase.getdDeviceDisplay();
            MapPosition mapPosition = Preferences.getMapPosition();
            mapPosition.setByBoundingBox(boundary, display.getWidth(), display.getHeight());
            Preferences.setMapPosition(mapPosition);

        } else map.animateMap(1000, boundary);
    }

    public static void setMapTheme() {
        ActivityMap map = _instance;
        if (map == null)
            return;
        map.setTheme();
    }

    public static void cleanMap() {
        // Checked again at run time only through _instance, because the clear is posted for later.
        if (_instance == null)
            return;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                _instance.clearMapTiles();
            }
        });

    }

    private class WorkItemsGestureListener implements WorkItemsLayer.OnItemGestureListener<WorkItemMarker> {

        /**
         * A tap on a work item opens its editor and consumes the event. A long press is left
         * unhandled by returning false.
         */
        public boolean onPoiSingleTapUp(int index, WorkItemMarker item) {
            editWorkItem(item.getPoi());
            return true;
        }

        public boolean onPoiLongPress(int index, WorkItemMarker item) {
            return false;
        }
    }

    private class WayPointGestureListener implements WayPointsLayer.OnItemGestureListener<WayPointMarker> {

        /**
         * Both tap overloads show the waypoint and consume the event. The marker variant unwraps
         * the waypoint first.
         */
        public boolean onItemSingleTapUp(WayPoint item, int position) {
            showWayPoint(item, position);
            return true;
        }

        public boolean onItemSingleTapUp(int index, int position, WayPointMarker item) {
            WayPoint w = item.getWayPoint();
            showWayPoint(w, position);
            return true;
        }


        public boolean onItemLongPress(int index, WayPointMarker item) {
            return false;
        }
    }

    /**
     * This listener returns false for every gesture, so taps and long presses on these markers are
     * never consumed here. The same applies to the user-location and sites listeners below.
     */
    private static class VisiblePoisGestureListener implements VisiblePoisLayer.OnItemGestureListener<AdventurePoiMarker> {
        public boolean onPoiSingleTapUp(int index, AdventurePoiMarker item) {
            return false;
        }


        public boolean onPoiLongPress(int index, AdventurePoiMarker item) {
            return false;
        }
    }

    private static class UserLocationGestureListener implements UserLocationLayer.OnItemGestureListener<UserLocationPoiMarker> {
        public boolean onPoiSingleTapUp(int index, UserLocationPoiMarker item) {
            return false;
        }


        public boolean onPoiLongPress(int index, UserLocationPoiMarker item) {
            return false;
        }
    }

    private class TracksGestureListener implements TracksLayer.OnItemGestureListener<Track> {
        /**
         * A tap on a track always opens its dialog and consumes the event.
         */
        public boolean onItemSingleTapUp(int index, Track item) {
            showTrackDialog(item);
            return true;
        }
    }


    /**
     * The state the adventure controls are set to. onClose resets it to None.
     */
    public enum TrackStatus {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack, RouteSteps
    }


    private static class SitesGestureListener implements SitesLayer.OnItemGestureListener<SitePoiMarker> {
        public boolean onPoiSingleTapUp(int index, SitePoiMarker item) {
            return false;
        }


        public boolean onPoiLongPress(int index, SitePoiMarker item) {
            return false;
        }
    }


    private final Runnable downloadTask = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Posted runnable, run on the UI thread, that starts the adventure download
                    // with no version argument.
                    downloadAdventuresInner();

                }
            });
        }
    };
    //region map motion
    private float mapTouchedDownX = 0;
    /**
     * Touch state saved when the map is pressed: the start coordinates, the compass mode at press
     * time and a multi-touch flag.
     */
    private Compass.Mode mapTouchedMode = Compass.Mode.OFF;
    private boolean isMultiTouchEvent = false;
    private float mapTouchedDownY = 0;
    /**
     * Delay in milliseconds used for map events.
     */
    private final long MAP_EVENT_DELAY = 100;
    //endregion


}
