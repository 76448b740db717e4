package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppMapInfo;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TnGoToOverlay;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.permissions.Permissions;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.DialogActivityType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.DialogSelectWorkType;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.userlocation.UserLocation;
import sollerix.lib.userlocation.UserLocations;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import java.text.NumberFormat;
import java.util.Calendar;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

// This section of the ActivityMap class covers tracking start and stop, centring the map on the
// current location, distance display, and location change handling.
// Members used here but declared elsewhere in the class:
//   private void validatePopupMenu()
//   private boolean lockPositionOnMap(boolean centerPositionOnMap, boolean z)
//   private void setAdventureControls(TrackStatus trackStatus)
//   private void checkValidBoundary()
//   private void hideSelectedAdventure()
//   public void onTapShowAdventure(Adventure adventure)
//   private void stopAdventureOnUi()
//   private void animateMap(long l, MapPosition position)
//   private void animateMap(long l, GeoPoint point)
//   private void keepScreenOff(boolean z)
//   private void setTrackingMenu()
//   private boolean canTrack()
//   private void showStatus(TrackPoint point, TrackingData data, boolean z)
//   private void setShareMenu()
//   private void hideCrossLayer()
//   public void closeAdventuresDialog()
//   private void stopTimer(boolean z)
//   private void clearBubbles()
//   private void closeSearchDialog()
public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer, MapFragment.OnMapFragmentListener,
    MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface,
    Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener,
    Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
    PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener,
    IBuyListener {

    public enum TrackStatus {None, Track, AdventureSimulation, AdventureTrack, RouteSteps};

    private static class CenterLocation {
        private final TrackPoint point;
        private final boolean near;

        CenterLocation(TrackPoint point, boolean near) {
            this.point = point;
            this.near = near;
        }

        public TrackPoint getPoint() {
            return point;
        }

        public boolean isNear() {
            return near;
        }
    }

    private Tracker tracker;

    private NumberFormat numberFormat;

    private boolean distanceVisibility;

    private RelativeLayout frameNavigation;

    private long lastEventTime;

    private boolean centerPositionOnMapInner;

    private AdventureEmulator adventureEmulator;
    private boolean adventureIsLocked;
    private boolean adventureRunning;
    private AdventuresPointsLayer adventuresLayer;
    private AdventuresLayer allAdventuresLayer;
    private AppsLayer appsLayer;
    private boolean centerPositionOnMap;
    private Compass compass;
    private CrossOverlay crossLayer;
    private long currentAdventure;
    private StatusGpsInfo frameStatus2;
    private StatusStatistics frameStatus3;
    private TnGoToOverlay gotoOverlay;
    private AdventureGraph graphSmall;
    private StateButton imgAdventureRun;
    private AvailableAdventuresButton imgAvailableAdventures;
    private TargetLayer targetLayer;
    private TracksLayer tracksLayer;
    private TextView txtDistance;
    private UserLocationLayer userLocationLayer;
    private UserLocations userLocations;
    private VisiblePoisLayer visiblePoisLayer;
    private boolean paused;

    // <editor-fold defaultstate="collapsed" desc="start / stop tracking">
    private void startTrackingResult(final Adventure adventure, final int adventureRepeat) {
        stopAdventureOnUi();
        closeSearchDialog();
        closeAdventuresDialog();
        // With signs support, an Ask path type defers the start until the user picks a work type;
        // otherwise the stored type is used, or null without signs support.
        if (Shared.getConfig().supportsSigns()) {
            PathWorks.PathType pathType = PathWorks.getPathType();
            if (pathType == PathWorks.PathType.Ask) {
                DialogSelectWorkType dlg = new DialogSelectWorkType();
                dlg.setOnDialogSelectPointListener(new DialogSelectWorkType.DialogSelectTypeListener() {
                    @Override
                    public void onSelect(PathWorks.PathType pathType) {
                        ActivityMap.this.startTrackingResultInner(adventure, adventureRepeat, pathType, false);
                    }
                });
                dlg.show(super.getSupportFragmentManager(), "SelectWorkType");
            } else {
                startTrackingResultInner(adventure, adventureRepeat, pathType, false);
            }
        } else {
            startTrackingResultInner(adventure, adventureRepeat, null, false);
        }
    }

    private void ShowHidePoisAdvs(boolean showUserData, boolean showAdventures) {
        if (this.tracksLayer != null)
            this.tracksLayer.setEnabled(showUserData);

        setVisiblePois(showAdventures);
        setVisibleApps(showAdventures);
        this.adventuresLayer.setEnabled(showAdventures);
        this.allAdventuresLayer.setTracking(showAdventures);
    }

    private void startTrackingResultInner(final Adventure adventure, final int adventureRepeat, final PathWorks.PathType pathType, boolean activityTypeSelected) {
        if (!canTrack())
            return;

        final Preferences prefs = Preferences.instance();
        // With a remembered activity type, tracking starts at once and the stored layer choices
        // are applied; otherwise the dialog decides and its choices are stored for next time.
        if (prefs.getActivityTypeRemember()) {
            startTrackingResultInner2(adventure, adventureRepeat, pathType, prefs.getActivityType());
            this.ShowHidePoisAdvs(prefs.getActivityTypeShowUserData(), prefs.getActivityTypeShowPoisAdvs());
        } else {
            DialogActivityType dlg = new DialogActivityType();
            // Preselects the activity type from the adventure, when one is given.
            if (adventure != null) {
                dlg.setActivity(TrackingActivity.ActivityType.getValue(adventure.getType()));
            }
            dlg.setParams(new DialogActivityType.OnActivityTypeListener() {
                @Override
                public void onActivityTypeChange(TrackingActivity.ActivityType activityType, boolean remember, boolean[] userPoi_ShowHide) {
                    startTrackingResultInner2(adventure, adventureRepeat, pathType, activityType);
                    prefs.setActivityTypeRemember(remember);
                    prefs.setActivityType(activityType);
                    // Index 0 is the user-data flag, index 1 the POI and adventure flag.
                    prefs.setActivityTypeShowUserData(userPoi_ShowHide[0]);
                    prefs.setActivityTypeShowPoisAdvs(userPoi_ShowHide[1]);
                    ActivityMap.this.ShowHidePoisAdvs(userPoi_ShowHide[0], userPoi_ShowHide[1]);
                }
            }, false);
            dlg.show(getFragmentManager(), "ActivityType");
        }
    }

    private void startTrackingResultInner2(Adventure adventure, int adventureRepeat, PathWorks.PathType pathType, final TrackingActivity.ActivityType activityType) {
        Shared.orientationPreserve(this);
        setPathControl(true, pathType); //Refresh layout on tracking/adventure start
        lockPositionOnMap(true, false);
        // A new temporary track id is taken before the tracker starts so this run does not reuse
        // the previous one.
        Track.increaseTempTrackId();

        // The available-adventures button is switched off for the whole tracking session.
        this.imgAvailableAdventures.setState(false);
        if (adventure == null) {
            hideSelectedAdventure();
            this.tracker.start();
        } else {
            adventure.loadInfo(false);
            onTapShowAdventure(adventure);
            setAdventureControls(TrackStatus.AdventureTrack);
            this.graphSmall.setAdventure(adventure);

            this.imgAdventureRun.setImageResource(R.drawable.ic_stop);
            this.imgAdventureRun.setChecked(true);
            // Locking the adventure keeps the automatic centring off for it until the tracker is
            // actually tracking.
            adventureIsLocked = true;
            this.tracker.start(adventure, adventureRepeat);
        }
        setTrackingMenu();

        // center to current position after a short delay
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.centerLocation(17, false);
                    }
                });
            }
        }, 500);

        // set the compass mode by activity type and lock the position on the map
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer(false);
                        // Only Car and Walk change the compass mode; other activity types keep the
                        // current one.
                        if (activityType.getValue() == TrackingActivity.ActivityType.Car.getValue()) {
                            compass.setMode(Compass.Mode.C2D);
                        } else if (activityType.getValue() == TrackingActivity.ActivityType.Walk.getValue()) {
                            compass.setMode(Compass.Mode.NORTH);
                        }
                        lockPositionOnMap(true, false);
                    }
                });
            }
        }, 1000);
    }

    private AlertDialog dialogInformUser;

    private boolean checkGpsPermission(final Adventure adventure, final int adventureRepeat, final PathWorks.PathType pathType) {
        // Below API 30 background location is not asked for separately, so tracking may proceed at
        // once.
        if (Build.VERSION.SDK_INT < 30) {
            return true;
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        View title = DialogHelper.setDialogTitle(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

        // Returns false while the dialog is shown; "No" still starts tracking, "Yes" only asks for
        // the missing permissions.
        dialogInformUser = new AlertDialog.Builder(this)
            .setMessage("\n" + getString(R.string.permission_location_background_ask) + "\n")
            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    showAppSettings(adventure, adventureRepeat, pathType);
                }
            })
            .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    startTrackingResultInner(adventure, adventureRepeat, pathType, true);
                }
            })

            .setCustomTitle(title)
            .show();
        return false;
    }

    private void showAppSettings(Adventure adventure, int adventureRepeat, PathWorks.PathType pathType) {
        // Does nothing below API 29; the request result comes back with code 10008.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        String[] permissions= (new Permissions(this)).getInvalidPermissions();

        super.requestPermissions(permissions, 10008);
    }
    // </editor-fold>

    private void setVisiblePois(boolean status) {
        if (this.visiblePoisLayer == null)
            return;

        if (status)
            this.visiblePoisLayer.refresh();
        else
            this.visiblePoisLayer.clear();

    }

    private void setVisibleApps(boolean status) {
        if (this.appsLayer == null)
            return;
        if (status)
            this.appsLayer.refresh();
        else
            this.appsLayer.clear();
    }

    // <editor-fold defaultstate="collapsed" desc="gps and com server tracking">
    private void refreshUserLocationInner(FcmMessage fcmMessage) {
        // Ignored unless the config enables remote location, the message is present and its point
        // has coordinates.
        if (!Shared.getConfig().fcmLocation())
            return;
        if (fcmMessage == null)
            return;
        if (!fcmMessage.getPoint().hasCoordinates())
            return;

        // Time is kept in whole seconds, matching the 10 second checks in the centring code.
        lastEventTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // A remote user location pauses automatic recentring so the map stays on that location.
        centerPositionOnMapInner = false;

        final UserLocation loc = new UserLocation(fcmMessage);
        this.userLocations.add(loc);

        // The map and layer updates must run on the UI thread; the location list is already
        // updated on the calling thread.
        runOnUiThread(new Runnable() {
            public void run() {
                notifyUserLocation(loc);
            }
        });
    }

    private void notifyUserLocation(UserLocation loc) {
        clearBubbles();
        this.animateMap(500, loc.getLocation().getGeoPoint());
        this.userLocationLayer.replaceItem(loc);
        NQToast.makeText(this, getString(R.string.msg_user_location, loc.getFullName()), Toast.LENGTH_SHORT).show();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="pathWorks control">
    private PathWorksControl pathWorksControl;
    private LqtWorksControl lqtWorksControl;

    private void setupPathControlsInner() {
        this.pathWorksControl.resetLayout();
    }

    private void setPathControl(boolean isTrackStarted, PathWorks.PathType pathType) {
        if (this.pathWorksControl != null) {
            this.pathWorksControl.reset();
            if (isTrackStarted) {
                boolean isControlVisible =
                        (pathType == PathWorks.PathType.Normal || pathType == PathWorks.PathType.Both);
                // Normal or Both shows the path control, Lqt or Both shows the LQT control; both
                // are hidden when tracking is not started.
                this.pathWorksControl.setVisibility(isControlVisible? View.VISIBLE : View.GONE);
            } else {
                this.pathWorksControl.setVisibility(View.GONE);
            }
        }
        if (this.lqtWorksControl != null) {
            this.lqtWorksControl.reset();
            if (isTrackStarted) {
                boolean isControlVisible =
                        (pathType == PathWorks.PathType.Lqt || pathType == PathWorks.PathType.Both);

                this.lqtWorksControl.setVisibility(isControlVisible ? View.VISIBLE : View.GONE);
            } else {
                this.lqtWorksControl.setVisibility(View.GONE);
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="stop tracking">
    private boolean stopTracking() {
        this.tracker.stop(false);
        return true;
    }

    private void stopTrackingInner() {
        this.keepScreenOff(false);
        setPathControl(false, null);    //Refresh layout on stop
        this.adventureIsLocked = false; // clear adventure lock
        setAdventureControls(TrackStatus.None);
        this.frameNavigation.setVisibility(View.GONE);
        // Without a current adventure the adventures layer is turned back on; otherwise the
        // selected adventure is hidden.
        if (this.currentAdventure == 0) {
            this.adventuresLayer.setEnabled(true); // Enable Adventures Layer if no Adventure is active
        } else {
            hideSelectedAdventure();
        }
        if (this.tracksLayer != null)
            this.tracksLayer.setEnabled(true);
        this.setVisiblePois(true);
        this.setVisibleApps(true);
        this.validatePopupMenu();

        this.allAdventuresLayer.setTracking(true);
        this.gotoOverlay.setEnabled(false);

        // The button is active again only when an adventure is current.
        this.imgAvailableAdventures.setState(currentAdventure != 0);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="map functions and crossLayer on real location">
    private boolean centerLocation(boolean ignoreUserEventOffset) {
        return centerLocation(0, ignoreUserEventOffset);
    }

    private boolean centerLocation(int zoomLevel, boolean ignoreUserEventOffset) {
        // Within 10 seconds of the last event the call does nothing but still reports true; every
        // path returns true.
        if (!ignoreUserEventOffset)
            if ((Calendar.getInstance().getTimeInMillis() / 1000 - this.lastEventTime) < 10)
                return true;
        TrackPoint point = null;
        if (this.tracker != null)
            point = this.tracker.getLastKnownLocation();

        if (point == null) {
            return true;
        }

        hideCrossLayer();

        MapPosition mapPosition = this.map.getMapPosition();
        mapPosition.setPosition(point.getGeoPoint());
        // A zoom level of 0 or less keeps the current zoom.
        if (zoomLevel > 0)
            mapPosition.setZoomLevel(zoomLevel);
        this.animateMap(500, mapPosition);

        if (this.targetLayer.getPoint() == null) {
            this.txtDistance.setVisibility(View.GONE);
        }
        return true;
    }

    private void centerLocation(TrackPoint point) {
        // Centring is suppressed while an adventure is locked but not tracking, during an
        // adventure run, and while paused.
        if (this.adventureIsLocked && !this.tracker.isTracking())
            return;
        if (this.adventureRunning)
            return;
        if (paused)
            return;

        CenterLocation centerLocation = setupCrossLayer(point, true);
        if (point == null)
            return;

        // Any active compass mode forces recentring back on, regardless of recent user events.
        if (this.compass.getMode() != Compass.Mode.OFF) {
            this.centerPositionOnMapInner = true;
        } else if (!this.centerPositionOnMapInner) {
            // Map recentring resumes automatically once more than 10 seconds pass after the last
            // user or remote-location event.
            if ((Calendar.getInstance().getTimeInMillis() / 1000 - this.lastEventTime) > 10) { // no user event for 10 seconds: center the map again
                this.centerPositionOnMapInner = true;
            }
        }
        // Both the user-level flag and the inner flag must be set; a position already near the
        // centre or target skips the animation to avoid needless moves.
        if (this.centerPositionOnMap && this.centerPositionOnMapInner) {
            if (centerLocation.isNear())
                return;
            map.getMapPosition().setPosition(point.getGeoPoint());
            this.animateMap(500, point.getGeoPoint());
        }
    }

    private CenterLocation setupCrossLayer(TrackPoint point, boolean matchedPosition) {
        boolean tiltActivated = false;
        // A failure reading the tilt is swallowed and treated as no tilt.
        try {
            tiltActivated =
                this.map.getMapPosition().getTilt() != 0;
        } catch (Exception ex) {
        }

        boolean near = false;
        if (point == null && this.tracker != null) {
            point = this.tracker.getLastKnownLocation();
        }

        // With no location from the caller or the tracker, the map centre stands in, so near stays
        // false and status is still shown for that point.
        if (point == null) {
            point = getCenterPointToMap();
        } else if (this.compass.getMode() == Compass.Mode.OFF)
        {
            near = isNearOnMap(point, getCenterPointToMap());
        } else {
            near = false;
        }

        // Distance and cross are shown only with a flat map, the position away from the centre or
        // target, and the compass off; any of tilt, near or an active compass mode hides them.
        this.distanceVisibility = !(tiltActivated || near || this.compass.getMode() != Compass.Mode.OFF);

        // The cross is only toggled when no target is set and no emulator run is active; otherwise
        // its state is left as is.
        if (this.targetLayer.getPoint() == null)
            if (this.adventureEmulator == null || !this.adventureEmulator.isRunning()) {
                this.crossLayer.setEnabled(this.distanceVisibility);
            }

        if (!this.distanceVisibility)
            if (this.targetLayer.getPoint() == null)
                this.txtDistance.setVisibility(View.GONE);
        // Uses this.tracker without a null check, unlike the lookup above.
        showStatus(point, this.tracker.getTrackingData(), matchedPosition);
        return new CenterLocation(point, near);
    }

    private boolean isNearOnMap(TrackPoint gp0, TrackPoint centerPoint) {
        if (paused)
            return false;

        TrackPoint gp1 = this.targetLayer.getPoint();
        if (gp1 != null)
            centerPoint = gp1;

        if (gp0 == null || centerPoint == null)
            return false;

        float dist = gp0.distanceTo(centerPoint);

        // Counts as near when dist <= -5 * (zoom - 21), a threshold that shrinks as zoom grows:
        // zoom 17 gives 20, zoom 20 gives 5, and from zoom 21 up it is 0 or negative, so only an
        // exact match (or nothing) is near.
        boolean near = dist <= -5 * (this.map.getMapPosition().getZoomLevel() - 21);
        // A zero distance leaves the previous text in txtDistance untouched; only positive
        // distances refresh it.
        if (dist > 0) {
            // The shared numberFormat is reconfigured on every call because the large-unit branch
            // below leaves it at two decimals.
            this.numberFormat.setMaximumFractionDigits(0);
            this.numberFormat.setMinimumFractionDigits(0);
            String unitText = TrackingData.getDistanceString();
            // Distances switch to the large unit above 1000 metric or 5280 imperial units; e.g.
            // 2500 metric is shown as 2.50 with two fixed decimals, while 800 is shown as 800 with
            // none.
            float unitValue = (float)(TrackingData.getUnitType() == TrackingData.UnitType.Metric ? 1000 : 5280);

            if (dist > unitValue) {
                dist /= unitValue;
                this.numberFormat.setMaximumFractionDigits(2);
                this.numberFormat.setMinimumFractionDigits(2);
                unitText = TrackingData.getDistanceStringK();
            }
            if (this.txtDistance != null)
                this.txtDistance.setText(this.numberFormat.format(dist) + unitText);
        }

        return near;
    }

    /**
     * Falls back to the startup map position when the map position cannot be read; the error is
     * logged.
     */
    protected synchronized TrackPoint getCenterPointToMap() {
        GeoPoint point = null;
        try {
            point = this.map.getMapPosition().getGeoPoint();
        } catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, ActivityMap.class);
        }

        if (point == null)
            point = AppMapInfo.getStartupMapPosition().getGeoPoint();

        return new TrackPoint(point);
    }

    private void reEnableCompass(final Compass.Mode mode) {
        if (paused)
            return;

        // OFF is never restored; other modes are re-applied after one second unless paused.
        if (mode == Compass.Mode.OFF)
            return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ActivityMap.this.compass.setMode(mode);
            }
        }, 1000);
    } // </editor-fold>

    @Override
    public void onLocationChange(final TrackPoint loc, final TrackingData trackingData) {
        if (loc == null)
            return;

        try {
            final String src = loc.getProvider();
            // A null provider skips the lock; only non-network providers may lock the map on the
            // position.
            if (src == null) ;
            else if (!src.equals("network")) {
                if ((Preferences.instance().getGpsCenterLocation() || this.centerPositionOnMap))
                    this.lockPositionOnMap(true, false);
            }
            {
                setShareMenu();
                frameStatus2.setStatus(loc);

                // While tracking, the speed comes from the tracking data; otherwise from the raw
                // location.
                if (ActivityMap.this.tracker.isTracking())
                    frameStatus3.setStatus(loc, trackingData.getSpeed());
                else
                    frameStatus3.setStatus(loc, loc.getSpeed());


                checkValidBoundary();
            }
        } catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, ActivityMap.class);
        }
    }

    private Map map;

    @Override
    public void onSatellitesStatusChanged(final Satellites satellites) {
        frameStatus2.setStatusSatellites(satellites);
    }
}
