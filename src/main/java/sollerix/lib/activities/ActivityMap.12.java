package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.gps.GeoUtm;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.TnGoToOverlay;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements
        ILocationConsumer,
        MapFragment.OnMapFragmentListener,
        MapTouchEvent,
        AdventureEmulator.EmulatorListener,
        Map.InputListener,
        AdventureManager.AdventurePoolerInterface,
        Tracker.TrackerEventListener,
        DialogDownload.DownloaderListener,
        DialogPoint.PointChangeListener,
        TimeReceiver.OnTimeChangeListener,
        Map.UpdateListener,
        DialogProjects.OnProjectListener,
        DialogProject.OnProjectListener,
        AdventureGraph.SimulationTouchListener,
        PathEditor.TrackEditorListener,
        ShareLocation.OnActionListener,
        RoutesDialog.RoutesDialogListener,
        DialogTrack.TrackChangeListener,
        AvailableUpdatesButton.VersionButtonListener,
        IBuyListener {

    public enum TrackStatus {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack,
        RouteSteps
    }

    // arrow drawable and direction text for a bearing
    private static class BearingResources {
        int arrowId = R.drawable.ic_navigation_arrow_0;
        int stringId = R.string.label_direction_string_315;
    }

    private TrackStatus trackStatus = TrackStatus.None;
    private TrackingDirections.TrackingTypeEnum trackingType;
    private NumberFormat numberFormat;
    private String meters;
    private String atMeters;
    private boolean paused;
    private boolean centerPositionOnMap;
    private boolean centerPositionOnMapInner;
    private boolean firstPointFixed;
    private boolean importantMessage; // do not show new message
    private long currentAdventure; // id of adventure running
    private AlertDialog dialogInformUser;
    private TextView txtSpeed;
    private TextView txtSpeedAvg;
    private TextView txtDistanceRun;
    private TextView txtDistanceLeft;
    private TextView txtAltitude;
    private TextView txtAltitudeMax;
    private TextView txtAltitudeMin;
    private TextView txtStatus1;
    private TextView txtStatus2;
    private TextView txtStatus3;
    private TextView txtStatus4;
    private TextView txtAdventureName;
    private TextView txtMeters;
    private TextView txtNavigation;
    private ImageView imgAdventureType;
    private StateButton imgAdventureRun;
    private boolean adventureIsLocked;
    private StateButton imgPhotoLarge;
    private StateButton imgPoiLarge;
    private StateButton imgPoiSmall;
    private ImageDirection imgDirection;
    private ImageDirection imgNavigation;
    private Adventure runningAdventure;
    private RelativeLayout frameGraphTrack;
    private RelativeLayout frameGraphAdventureTrack;
    private RelativeLayout frameNavigation;
    private VerticalLine lineGraphVertical;
    private AdventureSimulationHandlerControl adventureSimulationHandlerControl;
    private AdventurePhoto currentPhoto;
    private Poi currentPoi;
    private DialogPdop dialogPdop;
    private Tracker tracker;
    private Shared.CoordinatesType coordinatesType;
    private boolean coordinatesTypeDirty; // indicated that the coordinatesType change should be updated
    private Map map;
    private TracksLayer tracksLayer;
    private Compass compass;
    private TnGoToOverlay gotoOverlay;

    /**
     * Refreshes the coordinate and altitude status lines and, when setGraphManners is true during
     * plain tracking, the speed and distance panel. It does nothing while paused, and any
     * exception is written to the crash log instead of propagating to the caller.
     */
    private void showStatus(TrackPoint trackPoint, TrackingData tracking, boolean setGraphManners) {
        if (paused) {
            return;
        }
        try {
            // fall back to the map center when the point is not near it
            TrackPoint center = getCenterPointToMap();
            // A null point or one not near the map center is replaced by the center, so the status
            // lines then describe the viewed location rather than the fix.
            if (trackPoint == null || !isNearOnMap(center, trackPoint)) {
                trackPoint = center;
            }

            double lng = trackPoint.getLongitude();
            double lat = trackPoint.getLatitude();

            // outside the EGSA area show UTM for this point only
            Shared.CoordinatesType type = this.coordinatesType;
            if (type == Shared.CoordinatesType.EGSA) {
                // Longitude 19..30 and latitude 34..43 bound the area where EGSA is used; any
                // point outside it, even with EGSA selected, is shown in UTM. The coordinate
                // controls are switched for this call only, and the dirty flag makes the next
                // in-area point switch them back.
                if (lng < 19 || lng > 30 || lat < 34 || lat > 43) {
                    type = Shared.CoordinatesType.UTM;
                    setCoordinatesControls(type);
                    coordinatesTypeDirty = true;
                } else {
                    // Controls are rebuilt only once after leaving the area, not on every in-area
                    // update, so a steady EGSA run does no layout work here.
                    if (coordinatesTypeDirty) {
                        setCoordinatesControls(type);
                        coordinatesTypeDirty = false;
                    }
                }
            }

            if (type == Shared.CoordinatesType.UTM) {
                if (txtStatus3 != null) {
                    String xy = GeoUtm.wgs842Utm(lat, lng);
                    txtStatus3.setText(xy);
                }
            } else {
                if (type == Shared.CoordinatesType.EGSA) {
                    GeoEgsa geoEgsa = new GeoEgsa();
                    // The EGSA projection result replaces lat/lng only when non-null; otherwise
                    // the raw WGS84 degrees are formatted, still labelled with the selected
                    // coordinatesType.
                    GeoEgsa.XYZ xyz = geoEgsa.wgs84_philambda_to_gr87_xy(lat, lng);
                    if (xyz != null) {
                        lat = xyz.Y;
                        lng = xyz.X;
                    }
                }
                if (txtStatus1 != null) {
                    // The stored coordinatesType is passed here rather than the local type, which
                    // at this point can only be EGSA or a non-UTM setting.
                    txtStatus1.setText(GpsUtils.getCoordinate(coordinatesType, lat, true));
                }
                if (txtStatus2 != null) {
                    txtStatus2.setText(GpsUtils.getCoordinate(coordinatesType, lng, false));
                }
            }

            if (txtStatus4 != null) {
                int alt = (int) trackPoint.getAltitude();
                boolean hasAltitude = trackPoint.hasAltitude();
                // Zero altitude with no altitude flag means the fix carried no height, so the
                // field is blanked instead of showing "0".
                if (alt == 0 && !hasAltitude) {
                    txtStatus4.setText("");
                } else {
                    txtStatus4.setText("" + alt + " " + TrackingData.getAltitudeString());
                }
            }

            if (!setGraphManners) {
                return;
            }
            // numberFormat is shared state; the two-digit fraction setting for speeds must be
            // reset to zero before the distance and elevation lines, or those would show decimals
            // too.
            if (trackStatus == TrackStatus.Track) {
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                txtSpeed.setText(numberFormat.format(tracking.getSpeed()) + TrackingData.getSpeedString());
                txtSpeedAvg.setText(numberFormat.format(tracking.getSpeedAvg()) + TrackingData.getSpeedString());
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setMinimumFractionDigits(0);
                txtDistanceRun.setText(numberFormat.format(tracking.getDistance2D()) + TrackingData.getAltitudeString());
                txtAltitude.setText(numberFormat.format(tracking.getElevation()) + TrackingData.getAltitudeString());
                txtAltitudeMax.setText(numberFormat.format(tracking.getElevationAscent()) + TrackingData.getAltitudeString());
                txtAltitudeMin.setText(numberFormat.format(tracking.getElevationDescent()) + TrackingData.getAltitudeString());
            }
        } catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, ActivityMap.class);
        }
    }

    @Override
    public void onTrackSaved(Track savedTrack) {
        tracksLayer.refresh();
    }

    @Override
    public void onStartTracking(TrackPoint trackPoint, TrackingData tracking) {
        if (trackPoint == null) {
            return;
        }
        if (Preferences.instance().getGpsScreenPinning()) {
            super.startLockTask();
        }
        // A non-zero currentAdventure means an adventure is being followed, so the controls switch
        // to adventure tracking instead of plain tracking.
        setAdventureControls(currentAdventure == 0 ? TrackStatus.Track : TrackStatus.AdventureTrack);
        centerPositionOnMap = true;
        centerPositionOnMapInner = true;
        txtDistanceRun.setText("");
        if (txtDistanceLeft != null) {
            txtDistanceLeft.setText("");
        }
        txtAltitude.setText("");
        centerLocation(trackPoint);
        showStatus(trackPoint, tracking, true);

        Adventure adventure = tracker.getAdventure();
        boolean hasAdventure = adventure != null;
        imgAdventureRun.setEnabled(hasAdventure);
        imgAdventureRun.setVisibility(hasAdventure ? View.VISIBLE : View.GONE);
        if (hasAdventure) {
            runningAdventure = tracker.getAdventure();
            this.adventureIsLocked = true;
        }
        if (Preferences.instance().getKeepScreenOn()) {
            this.keepScreenOn();
        }

        // The compass is enabled after a 500 ms delay instead of directly, so the tracking layout
        // set above is in place before the menu action runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onContextItemSelected(R.id.action_compass_enable_2d); //activate compass
            }
        }, 500);
    }

    @Override
    public void onStopTracking(TrackPoint trackPoint) {
        if (Preferences.instance().getGpsScreenPinning()) {
            // stopLockTask can throw when the task was never pinned; the failure is ignored so the
            // rest of the stop sequence still runs.
            try {
                super.stopLockTask();
            } catch (Exception ex) {
            }
        }
        centerLocation(trackPoint);
        frameGraphTrack.setVisibility(View.GONE);
        frameGraphAdventureTrack.setVisibility(View.GONE);
        imgPhotoLarge.setVisibility(View.GONE);
        imgPoiLarge.setVisibility(View.GONE);
        imgPoiSmall.setVisibility(View.GONE);

        imgAdventureRun.setEnabled(true);
        imgAdventureRun.setVisibility(View.VISIBLE);
        this.adventureIsLocked = false;
        setTrackingMenu();
        centerPositionOnMap = true;
        // After stopping, the map stays centered once but the inner continuous-follow flag is
        // cleared.
        centerPositionOnMapInner = false;

        Shared.orientationReset(this, true);
        keepScreenOff(false);
        validatePopupMenu();
    }

    @Override
    public void onStateChanged() {
        setTrackingMenu();
    }

    @Override
    public void onFirstFix(TrackPoint trackPoint) {
        if (trackPoint == null) {
            return;
        }
        // Only a real "gps" fix triggers the adventure prompt; if the user is not asked, the timer
        // restarts after 30 seconds and a search runs now.
        if (trackPoint.getProvider().equals("gps") && !askForAdventure(trackPoint)) {
            // start the timer again in 30 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTimer();
                }
            }, 30 * 1000);
            searchAdventures();
        }
        if (compass.getMode() != Compass.Mode.OFF) {
            lockPositionOnMap(true, false);
            centerLocation(true);
        }

        // The map jumps to the first fix at zoom 10 only once per activity; later fixes leave the
        // user's view alone.
        if (firstPointFixed) {
            return;
        }

        MapPosition mapPosition = new MapPosition();
        map.viewport().getMapPosition(mapPosition);
        mapPosition.setPosition(trackPoint.getLatitude(), trackPoint.getLongitude());
        mapPosition.setZoomLevel(10);
        map.setMapPosition(mapPosition);
        firstPointFixed = true;
    }

    @Override
    public void onDirectionChanged(Adventure adventure, Tracker.DirectionEnum directionEnum) {
        showAdventureDetails(tracker.getAdventure(), false);
    }

    private void cancelInformUser() {
        // Safe to call repeatedly: the OK button and the 10 s timer both end here, and the
        // reference is cleared after the first dismissal.
        if (dialogInformUser == null) {
            return;
        }
        try {
            dialogInformUser.dismiss();
        } catch (Exception ex) {
        }
        dialogInformUser = null;
    }

    @Override
    public void onInformUser(int messageId, boolean vibrate, boolean beep, boolean speak) {
        // A message id of 0 skips the dialog and only drives the vibrate, beep and speak signals
        // below.
        if (messageId != 0) {
            try {
                View view = DialogHelper.setDialogTitle(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
                dialogInformUser = new AlertDialog.Builder(this)
                        .setMessage("\n" + getString(messageId) + "\n")
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancelInformUser();
                            }
                        })
                        .setCustomTitle(view)
                        .show();
                // dismiss message after some time
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelInformUser();
                            }
                        });
                    }
                }, 10000);
            } catch (Exception ex) {
            }
        }
        informUser(0, vibrate, beep, speak);
    }

    @Override
    public void onPdopChange(boolean pdopNow) {
        try {
            // If the shown dialog's validity no longer matches pdopNow, it is dismissed and the
            // method recurses once; with the reference now null, the second pass cannot recurse
            // again.
            if (dialogPdop != null && pdopNow != dialogPdop.isValid()) {
                dialogPdop.dismiss();
                dialogPdop = null;
                onPdopChange(pdopNow);
                return;
            }
            // A dialog is created only when PDOP turns bad and none is showing; a good PDOP just
            // leaves things as they are.
            if (dialogPdop != null || pdopNow) {
                return;
            }
            dialogPdop = new DialogPdop();
            dialogPdop.setParams(pdopNow,
                    new DialogPdop.DialogPdopListener() {
                        @Override
                        public void onClose() {
                            // Clearing the field on close lets a later bad-PDOP event open a new
                            // dialog.
                            dialogPdop = null;
                        }
                    });
            dialogPdop.show(getFragmentManager(), "Pdop");
        } catch (Exception ex) {
        }
    }

    @Override
    // calling guide directions
    public void onDirectionsReceived(TrackingDirections trackingDirections) {
        // Wait directions carry nothing to show, so the whole navigation panel is left unchanged.
        if (trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.Wait) {
            return;
        }
        Bitmap bitmap;
        String text = "";
        // Stopped ends the adventure and tears down the navigation UI, then tracking itself; the
        // progress line is reset to 0 of 1 to avoid a zero total.
        if (trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.Stopped) {
            stopAdventure();
            frameNavigation.setVisibility(View.GONE);
            if (lineGraphVertical != null) {
                lineGraphVertical.setValues(0, 1, adventureSimulationHandlerControl);
            }
            setAdventureControls(TrackStatus.None);
            stopTrackingInner();
            gotoOverlay.setEnabled(false);
            return;
        }

        // for all adventure type set text that changes
        txtMeters.setText(atMeters + trackingDirections.getNextPointDistance() + meters);
        BearingResources bearingResourcesNext = getNavigationBearingResource(trackingDirections.getNextPointBearing(), false);
        imgDirection.setImageResId(bearingResourcesNext.arrowId);
        if (trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.Initializing) {
            // Initializing and TrackingOut draw the generic arrow rotated by the bearing to the
            // next route point, about the image center; other types use a prebuilt arrow per
            // bearing sector.
            Bitmap bitmap1 = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(trackingDirections.getNextRoutePointBearing(), bitmap1.getWidth() / 2, bitmap1.getHeight() / 2);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            text = super.getString(R.string.nav_go_to,
                    getNavigationBearingString(trackingDirections.getNextRoutePointBearing()),
                    Float.valueOf(trackingDirections.getNextRoutePointDistance()), super.getString(R.string.meters));
            showDirectionNavigator(trackingDirections.getId(), -1);
            informUser(tracker.getNmeaDistance(Tracker.DISTANCE_FROM_POINT, null), trackingDirections.getType());
        } else if (trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.TrackingOut) {
            trackingType = trackingDirections.getType();
            Bitmap bitmap1 = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(trackingDirections.getNextRoutePointBearing(), bitmap1.getWidth() / 2, bitmap1.getHeight() / 2);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            text = super.getString(R.string.nav_go_to,
                    getNavigationBearingString(trackingDirections.getNextRoutePointBearing()),
                    Float.valueOf(trackingDirections.getNextRoutePointDistance()), super.getString(R.string.meters));
            showDirectionNavigator(trackingDirections.getId(), -1);
            informUser(tracker.getNmeaDistance(Tracker.DISTANCE_FROM_ROUTE_OUT, null), trackingDirections.getType());
        } else {
            trackingType = trackingDirections.getType();
            long distance = trackingDirections.getNextRoutePointDistance();
            // Within INFORM_POINT_THIRD meters (inclusive) the point counts as reached-near, which
            // selects the short turn text and the near arrow set.
            boolean nearPoint = distance < Tracker.INFORM_POINT_THIRD + 1;
            BearingResources bearingResources = getNavigationBearingResource(trackingDirections.getNextRoutePointBearing(), nearPoint);
            bitmap = BitmapFactory.decodeResource(super.getResources(), bearingResources.arrowId);

            Arc currentArc = trackingDirections.getCurrentArc();
            Arc nextArc = trackingDirections.getNextArc();
            if (nextArc != null) {
                TrackType.TrackTypeEnum trackTypeNext = TrackType.TrackTypeEnum.fromInt(nextArc.getCategory());
                if (nextArc.isLast()) {
                    text = super.getString(R.string.label_direction_string_end, Long.toString(distance));
                } else if (nearPoint) {
                    text = super.getString(bearingResources.stringId);
                } else {
                    String textDistance = Long.toString(distance);
                    String textNext = super.getString(bearingResources.stringId);
                    String textAdventure = super.getString(trackTypeNext.getTitleNavigationId());
                    text = super.getString(R.string.label_direction_string, textDistance, textNext, textAdventure);
                }
                // An arc change overrides any distance text with the arc's own description and
                // forces the navigator display.
                if (currentArc != null && trackingDirections.isArcChanged()) {
                    text = currentArc.getDescription();
                    showDirectionNavigator(trackingDirections.getId(), 0, true);
                } else if (distance < Tracker.INFORM_POINT_THIRD + 1) {
                    showDirectionNavigator(trackingDirections.getId(), Tracker.INFORM_POINT_THIRD);
                } else if (distance < Tracker.INFORM_POINT_SECOND + 1 && distance > Tracker.INFORM_POINT_SECOND / 2) {
                    showDirectionNavigator(trackingDirections.getId(), Tracker.INFORM_POINT_SECOND);
                }
            }
        }
        imgNavigation.setImageBitmap(bitmap);

        // An important message stays on screen until the arc changes; empty text never overwrites
        // what is shown.
        if (!importantMessage || trackingDirections.isArcChanged()) {
            if (!TextUtils.isEmpty(text)) {
                txtNavigation.setText(text);
            }
        }

        long distanceLeft = trackingDirections.getDistanceLeft();
        long distanceOveral = trackingDirections.getDistanceOveral();
        // Distance done is the route total minus what is left, e.g. 5000 overall with 1800 left
        // gives 3200.
        long distanceDone = distanceOveral - distanceLeft;

        if (lineGraphVertical != null) {
            lineGraphVertical.setValues(distanceDone, trackingDirections.getDistanceOveral(), adventureSimulationHandlerControl);
        }
        txtDistanceRun.setText(numberFormat.format(distanceDone) + meters);
        if (txtDistanceLeft != null) {
            txtDistanceLeft.setText(numberFormat.format(trackingDirections.getDistanceLeft()) + meters);
        }
        txtAltitude.setText(numberFormat.format(trackingDirections.getPoint().getAltitude()) + meters);

        Arc currentArc = trackingDirections.getCurrentArc();
        if (currentArc != null) {
            TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromInt(currentArc.getCategory());
            if (trackType != TrackType.TrackTypeEnum.None) {
                txtAdventureName.setText(trackType.getTitleId());
                int id = trackType.getImageId();
                // Track types without an image fall back to the hike icon.
                if (id == 0) {
                    id = R.drawable.ic_tracktype_hike;
                }
                imgAdventureType.setImageResource(id);
            }
        }

        frameNavigation.setVisibility(View.VISIBLE);
        currentPhoto = trackingDirections.getPhoto();
        if (currentPhoto == null) {
            imgPhotoLarge.setVisibility(View.GONE);
            imgPhotoLarge.setTag("");
        } else {
            String tag = (String) imgPhotoLarge.getTag();
            // The tag remembers the shown photo's address so the beep and the enlarged photo
            // appear once per photo; it is reset to "" when no photo is current.
            if ((tag == null || tag.length() == 0) && !currentPhoto.getAddress().equals(tag)) {
                informUser(Tracker.INFORM_POINT_THIRD, false, true, false);
                imgPhotoLarge.setTag(currentPhoto.getAddress()); // save don't show again
                BitmapDrawable drawable = tracker.getAdventure().getPhoto(currentPhoto, true);
                imgPhotoLarge.setImageDrawable(drawable);
                imgPhotoLarge.setVisibility(View.VISIBLE);
            }
        }
        currentPoi = trackingDirections.getPoi();
        if (currentPoi == null) {
            imgPoiLarge.setVisibility(View.GONE);
            imgPoiLarge.setTag(0);
            imgPoiSmall.setVisibility(View.GONE);
        } else if (imgPoiLarge.getId() != (int) imgPoiLarge.getTag()) {
            informUser(Tracker.INFORM_POINT_THIRD, true, false, false);
            imgPoiLarge.setTag(imgPoiLarge.getId()); // save don't show again
            BitmapDrawable photo = currentPoi.getPhotoBitmap();
            // A POI without a photo bitmap shows its icon in the large view; one with a photo uses
            // the small view, and only one of the two is ever visible.
            if (photo == null) {
                Drawable drawable = super.getResources().getDrawable(currentPoi.getImage(), null);
                imgPoiLarge.setImageDrawable(drawable);
                imgPoiLarge.setVisibility(View.VISIBLE);
                imgPoiSmall.setVisibility(View.GONE);
            } else {
                imgPoiSmall.setImageDrawable(photo);
                imgPoiSmall.setVisibility(View.VISIBLE);
                imgPoiLarge.setVisibility(View.GONE);
            }
        }
        boolean show = (
                trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.Initializing ||
                        trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.TrackingOut);
        // The go-to overlay marks the projected point only while heading to the route or while off
        // it; on the route it is hidden.
        if (!show) {
            gotoOverlay.setEnabled(false);
        } else {
            gotoOverlay.setLocation(trackingDirections.getProjectedPoint());
        }
    }
}
