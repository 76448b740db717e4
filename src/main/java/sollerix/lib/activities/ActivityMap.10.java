package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureEmulationLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.location.TnLocationLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.navigation.NavDrawerListAdapter;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.utils.WakeUp;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.map.Layers;
import org.oscim.map.Map;
import org.oscim.map.Viewport;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer,
		MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener,
		AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener, DialogDownload.DownloaderListener,
		DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener, Map.UpdateListener,
		DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
		PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener,
		DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {

	private AdventureEmulator adventureEmulator;
	private AdventuresPointsLayer adventuresLayer;
	private long currentAdventure;
	private int currentAdventureZoomLevel;
	private AvailableAdventuresButton imgAvailableAdventures;
	private VerticalLine lineGraphVertical;
	private NumberFormat numberFormat;
	private InRect screenRect;

	private Tracker tracker;

	private TrackingLayer trackingLayer;

	private Map map;

	protected FloatingMenu floatingMenu;
	private TextView txtDistanceRun;
	private TextView txtDistanceLeft;
	private TextView txtAltitude;
	private ImageView imgAdventureType;
	private LinearLayout frameAdventureInfo;
	private TextView txtAdventureName;
	private TextView txtAdventureDirection;

	/**
	 * Resets the adventure UI. The cross overlay is re-enabled even when no adventure is running;
	 * everything after the null check runs only once per running adventure, because
	 * runningAdventure is cleared at the end.
	 */
	private void stopAdventureOnUi() {
		crossLayer.setEnabled(true);
		if (runningAdventure == null) { return; }
		hideMenus();
		// The screen-on flag is cleared after a 5 s timer rather than at once.
		keepScreenOff(false);
		adventureRunning = false;
		if (txtDistanceRun != null) { txtDistanceRun.setText(""); }
		if (txtDistanceLeft != null) { txtDistanceLeft.setText(""); }
		if (txtAltitude != null) { txtAltitude.setText(""); }
		if (lineGraphVertical != null) { lineGraphVertical.setValues(0, 1, adventureSimulationHandlerControl); }
		frameAdventureInfo.setVisibility(View.INVISIBLE);
		imgAdventureRun.setImageResource(R.drawable.ic_run);
		imgAdventureRun.setChecked(false);
		imgAdventurePause.setVisibility(View.INVISIBLE);
		imgAdventureReverse.setVisibility(View.VISIBLE);
		// The emulator is moved to 50 before it is stopped.
		adventureEmulator.moveTo(50f);
		adventureEmulator.stop();
		txtAdventureDirection.setText("");
		txtAdventureName.setText(this.runningAdventure.getName());
		String packageName = super.getPackageName();
		Resources resources = super.getResources();
    	// The drawable is looked up by name from the adventure's type value and difficulty.
    	// getIdentifier returns 0 if no drawable has that name.
    	imgAdventureType.setImageResource(resources.getIdentifier("activity_" + this.runningAdventure.getType().getIntValue() + "_" + this.runningAdventure.getDifficulty() + "_adv_loc", "drawable", packageName));
		runningAdventure = null;
		
		validatePopupMenu();
		hidePhoto();
	}
	
	/**
	 * The emulator callbacks may arrive off the UI thread, so view changes are posted to it.
	 */
	private void stopAdventure() {
		super.runOnUiThread(new Runnable() { public void run() { stopAdventureOnUi(); } });
	}
	private void setAdventuresPointsVisibility(boolean visible) {
		if (map == null) { return; }
		Layers layers = map.layers();
		if (visible) {
			if (layers.indexOf(adventuresLayer) < 0) {
				// Inserts the layer two below the top, so the last two layers keep drawing above
				// the adventure points. The indexOf check keeps the layer from being added twice.
				// This needs at least two layers already present, or the index is negative.
				layers.add(layers.size() - 2, adventuresLayer);
				adventuresLayer.refresh();
			}
		} else {
			layers.remove(adventuresLayer);
		}
		refreshMap();
	}
	private boolean adventureRunning;
	private AdventureEmulationLayer adventureEmulationLayer;

	private void showAdventureEmulationProgress(final AdventureEmulator.EmulationPoint point, final Arc arc, final boolean center) {
		super.runOnUiThread(new Runnable() { public void run() { showAdventureEmulationProgressOnUi(point, arc, true, center); } });				
	}

	private long animationTime;
	private long animationDiff;
	private static final int ANIM_NONE = 0;	
	private static final int ANIM_MOVE = 1;
	private static final int ANIM_SCALE = 2;
	private static final int ANIM_AZIMUTH = 3;
	private static final int ANIM_TILT = 4;
	
	private MapPosition lastMovingPos;

	/**
	 * Merges a new target with the animation already running, so a half-finished move is not
	 * dropped when it is cancelled. With no animation active the target is returned unchanged and
	 * remembered in lastMovingPos. Otherwise the running animation is cancelled and only the
	 * fields for animationType are copied onto the last target: position for ANIM_MOVE, position
	 * and scale for ANIM_SCALE, bearing for ANIM_AZIMUTH, bearing and tilt for ANIM_TILT.
	 */
	private MapPosition mergeAnimation(MapPosition pos, int animationType) {
		if (!map.animator().isActive()) {
			lastMovingPos = pos;
			return pos;
		}

		// p is the same object as lastMovingPos, so the assignments below change the stored target
		// in place.
		MapPosition p = lastMovingPos;
		try {
			if (map.animator().isActive()) {
				map.animator().cancel();
			}
		} catch (Exception e) {
			Log.d("ANIMATOR-CANCEL", e.getMessage());
		}
		// If nothing was stored yet there is nothing to merge, so the new target is used whole.
		if (lastMovingPos == null) {
			lastMovingPos = pos;
			return pos;
		}
		
		switch (animationType) {
		// ANIM_NONE replaces the whole target, which is how the MapPosition overload of animateMap
		// always calls this.
		case ANIM_NONE:
			lastMovingPos = pos;
			return pos;
		case ANIM_MOVE:
			p.x = pos.x;
			p.y = pos.y;
			break;
		case ANIM_SCALE:
			p.x = pos.x;
			p.y = pos.y;
			p.scale = pos.scale;
			break;
		case ANIM_AZIMUTH:
		case ANIM_TILT:
			p.bearing = pos.bearing;
			if (animationType == ANIM_TILT) {
				p.tilt = pos.tilt;
			}
			break;
		}
		lastMovingPos = p;
		return p;
	}

	private boolean canAnimate(long durationMs) {
		// Records the start time and an end time 100 ms past the duration. It always allows the
		// animation.
		animationTime = Calendar.getInstance().getTimeInMillis();
		animationDiff = durationMs + 100;
		return true; 
	}

	private void animateMap(long moveTime, MapPosition pos) {
		// A latitude or longitude of exactly 0 is treated as "no position", so such targets are
		// ignored.
		if ((pos.getLatitude() == 0) || (pos.getLongitude() == 0)) { return; }
		long time = moveTime;
		// Durations are raised to at least 250 ms.
		if (time < 250) { time = 250; }

		MapPosition mp = this.mergeAnimation(pos, ANIM_NONE);
		try {
			map.animator().animateTo(time, mp);
		} catch (Exception e) {
			AppBase.instance().getCustomExceptionHandler().writeToFile(e, ActivityMap.class);
		}
	}
	private void animateMap(long moveTime, BoundingBox boundig) {
		long time = moveTime;
		if (time < 250) { time = 250; }

		MapPosition p = new MapPosition();
		map.getMapPosition(p);
		// Fits the bounding box into the map view. Both spans are in Mercator units from 0 to 1,
		// and scale is the view size divided by the span times Tile.SIZE. The smaller of the two
		// scales is used, so the whole box fits in both directions. For example, a box spanning
		// 0.001 across on a 1024 px wide map with Tile.SIZE 256 gives a scale of 1024 / 0.256 =
		// 4000.
		double diffx = Math.abs(MercatorProjection.longitudeToX(boundig.getMaxLongitude()) - MercatorProjection.longitudeToX(boundig.getMinLongitude()));
		double diffy = Math.abs(MercatorProjection.latitudeToY(boundig.getMinLatitude()) - MercatorProjection.latitudeToY(boundig.getMaxLatitude()));
        double scalex = map.getWidth() / (diffx * Tile.SIZE);
        double scaley = map.getHeight() / (diffy * Tile.SIZE);
        double scale = Math.min(scalex, scaley);
		GeoPoint center = boundig.getCenterPoint();
		p.x = MercatorProjection.longitudeToX(center.getLongitude());
		p.y = MercatorProjection.latitudeToY(center.getLatitude());
		p.scale = scale;
		MapPosition mp = this.mergeAnimation(p, ANIM_SCALE);

		try {
			map.animator().animateTo(time, mp);
		} catch (Exception e) {
			AppBase.instance().getCustomExceptionHandler().writeToFile(e, ActivityMap.class);
		}
	}
	
	
	private void animateMap(long moveTime, GeoPoint gp) {
		if ((gp.getLatitude() == 0) || (gp.getLongitude() == 0)) { return; }
		long time = moveTime;
		if (time < 250) { time = 250; }

		MapPosition p = map.getMapPosition();
		p.setPosition(gp.getLatitude(), gp.getLongitude());
		MapPosition mp = this.mergeAnimation(p, ANIM_MOVE);

		try {
			map.animator().animateTo(time, mp);
		} catch (Exception e) {
			AppBase.instance().getCustomExceptionHandler().writeToFile(e, ActivityMap.class);
		}
	}

	private void animateMap(long moveTime, GeoPoint gp, int zoomLevel) {
		if ((gp.getLatitude() == 0) || (gp.getLongitude() == 0)) { return; }
		long time = moveTime;
		if (time < 250) { time = 250; }

		MapPosition p = map.getMapPosition();
		p.setPosition(gp.getLatitude(), gp.getLongitude());
		p.setZoomLevel(zoomLevel);
		MapPosition mp = this.mergeAnimation(p, ANIM_SCALE);

		try {
			map.animator().animateTo(time, mp);
		} catch (Exception e) {
			AppBase.instance().getCustomExceptionHandler().writeToFile(e, ActivityMap.class);
		}
	}
	private void animateMap(Float azimuth, Float inclination) {
		if ((azimuth == null) && (inclination == null)) { return; }
		MapPosition p = map.getMapPosition();
		if (azimuth != null) { p.setBearing(azimuth); };
		if (inclination != null) { p.setTilt(inclination); };
		MapPosition mp = this.mergeAnimation(p, inclination == null ? ANIM_AZIMUTH : ANIM_TILT);
		try {
			// Bearing and tilt changes always animate over a fixed 100 ms. If inclination is given
			// the merge mode is ANIM_TILT, which also copies the bearing.
			map.animator().animateTo(100, mp);
		} catch (Exception e) {
			AppBase.instance().getCustomExceptionHandler().writeToFile(e, ActivityMap.class);
		}
	}
	
	private void startAdventure(final AdventureEmulator.EmulationPoint point) {
		super.runOnUiThread(new Runnable() { public void run() {
			startAdventureOnUi(point);
		} });
	}
	private void startAdventureOnUi(final AdventureEmulator.EmulationPoint point) {
		MapPosition p = map.getMapPosition();
		p.setPosition(point.point);
		// Zooms in to at least currentAdventureZoomLevel but never zooms out.
		if (p.getZoomLevel() < currentAdventureZoomLevel) { p.setZoomLevel(currentAdventureZoomLevel); }
		animateMap(1000, p);
	}
	
	// Seconds without user interaction after which the map follows the position again
	private static final int CENTER_ON_USE_ACTION = 10;
	private boolean centerPositionOnMapInner;
	private long lastEventTime;
	private void showAdventureEmulationProgressOnUi(final AdventureEmulator.EmulationPoint point, final Arc arc, boolean isAdventureEvent, final boolean center) {
		if (!centerPositionOnMapInner) {
			// lastEventTime is in seconds. After more than CENTER_ON_USE_ACTION seconds without
			// user input, following the position is switched back on.
			if ((Calendar.getInstance().getTimeInMillis() / 1000 - lastEventTime) > CENTER_ON_USE_ACTION) {
				centerPositionOnMapInner = true;
			}
			
		}
		if (lineGraphVertical != null) { lineGraphVertical.setValues(point.distanceRun, point.distanceOveral, adventureSimulationHandlerControl); }
		String dist = " " + super.getString(R.string.meters);
			// The shared formatter is set to whole numbers here, so the same NumberFormat instance
			// keeps that setting for any later use.
			NumberFormat formatter = this.numberFormat; 
			formatter.setMaximumFractionDigits(0);
			formatter.setMinimumFractionDigits(0);

			txtDistanceRun.setText(formatter.format(point.distanceRun) + dist);
			// Remaining distance is distanceOveral minus distanceRun.
			if (txtDistanceLeft != null) { txtDistanceLeft.setText(formatter.format(point.distanceOveral - point.distanceRun) + dist); }		
			txtAltitude.setText(formatter.format(point.altitude) + dist);
			if (point.trackType != TrackType.TrackTypeEnum.None) {
				txtAdventureName.setText(point.trackType.getTitleId());
				int resId = point.trackType.getImageId();
				if (resId == 0) { resId = R.drawable.ic_tracktype_hike; }
				imgAdventureType.setImageResource(resId);
			}
			this.showAdventureArc(arc);

		if (isAdventureEvent && (center || centerPositionOnMapInner)) {
			if (map == null) { return; }
			this.clearBubbles();
			Viewport mapView = map.viewport();
			Viewport boundBox = mapView.getSyncViewport();
			// The visible area is taken from the top of screenRect down to just above the
			// simulation graph. The map only recentres when the point falls outside that area, so
			// a point hidden behind the graph also triggers a move.
			GeoPoint topLeft = boundBox.fromScreenPoint(0, screenRect.top);
			int graphHeight = frameGraphAdventureSimulation.getHeight();
			GeoPoint bottomRight = boundBox.fromScreenPoint(screenRect.right, map.getHeight() - graphHeight);

			// BoundingBox takes the minimum latitude and longitude first, then the maximum, so
			// bottom-right comes before top-left.
			BoundingBox bb = new BoundingBox(bottomRight.getLatitude(), bottomRight.getLongitude(), topLeft.getLatitude(), topLeft.getLongitude());
			if (!bb.contains(point.point)) {			
				MapPosition p = map.getMapPosition();
				p.setPosition(point.point);
				if (p.getZoomLevel() < currentAdventureZoomLevel) { p.setZoomLevel(currentAdventureZoomLevel); }
				animateMap(300, p);
			}
		}
	}
	private void showAdventureArc(final Arc arc) {
		if (this.runningAdventure == null) { return; }
		if (arc == null) { return; }
		String s = arc.getDescription();
		if ((s != null) && (s.length() > 0)) {
			frameAdventureInfo.setVisibility(View.VISIBLE);
			// A '%' in an arc description marks a line break.
			txtAdventureDirection.setText(s.replaceAll("%", "\n"));
			hideNavigator();
		}
	}
	private CrossOverlay crossLayer;
	@Override
	public void onEmulatorStart(final AdventureEmulator.EmulationPoint point) {
		imgAvailableAdventures.setState(false);
		clearBubbles();
		adventureEmulationLayer.refresh(point.point);
		startAdventure(point);
		imgAdventurePause.setImageResource(R.drawable.ic_btn_pause_white);
	}
	@Override
	public void onEmulatorChange(final AdventureEmulator.EmulationPoint point, final Arc arc, final boolean center) {
		adventureEmulationLayer.refresh(point.point);
		showAdventureEmulationProgress(point, arc, center);
		super.runOnUiThread(new Runnable() { public void run() { showPhoto(runningAdventure, point.photo, point.poi); } });
	}
	
	@Override
	public void onEmulatorStop(AdventureEmulator.EmulationPoint point) {
		imgAvailableAdventures.setState(false);
		clearBubbles();
		stopAdventure();
		super.runOnUiThread(new Runnable() { public void run() { 
			hidePhoto();
			hidePoi();
			// The adventures button stays active only while an adventure is selected; 0 means
			// none.
			imgAvailableAdventures.setState(currentAdventure != 0);
	    	imgAdventurePause.setImageResource(R.drawable.ic_run);
		} });
	}
	@Override
	public void onEmulationPause(boolean paused) {
    	imgAdventurePause.setImageResource(paused ? R.drawable.ic_run : R.drawable.ic_btn_pause_white);
	}
	private void keepScreenOn() {
		WakeUp.setScreenOn(this, true);
	}
	private void keepScreenOff(boolean now) {
		if (now) {
			keepScreenOff();			
		} else {
			// Runs on a Timer thread, so the actual change is posted back to the UI thread.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					keepScreenOffThreaded();					
				}
			}, 5000);
		}
	}
	private void keepScreenOffThreaded() {
	    runOnUiThread(new Runnable() {
	        public void run() {
	        	keepScreenOff();
	        }
	    });
	}
	private void keepScreenOff() {
		WakeUp.setScreenOn(this, false);
	}

	private void initTracker() {
		// The tracker is created once and then reused; every call resumes it.
		if (tracker == null) {
			tracker = new Tracker(this, locationLayer, trackingLayer);
		}
		tracker.resume();
	}

	private void setTrackingMenu() {
		if (navMainAdapter != null) {
			navMainAdapter.notifyDataSetChanged();
		}
		setTrackingMenu(tracker.isTracking(), tracker.isTrackingPaused());
	}

	/**
	 * Tracking needs accurate GPS and a last fix whose provider is "gps". A null fix or a fix from
	 * any other provider shows the wait message and returns false.
	 */
	private boolean canTrack() {
		if (!super.useGpsAccurated()) { return false; }
		if (tracker == null) { return false; }
		TrackPoint point = tracker.getLastKnownLocation();
		if (point == null) {}
		else if (point.getProvider().equals("gps")) { return true; }
		showMessage(super.getString(R.string.msg_wait_for_gps_fix));
		return false;
	}

	private boolean setTrackingPause(boolean value) {
		if (tracker != null) {			
			if (value) {
				tracker.pauseTracking();
			} else {
				tracker.resumeTracking();
			}
			setTrackingMenu(tracker.isTracking(), tracker.isTrackingPaused());
		}
		return true;		
	}
	/**
	 * Always returns true, so the caller treats the menu action as handled even when tracking is
	 * refused.
	 */
	private boolean startTrackingAlone() {
		if (Shared.getConfig().supportsSigns()) {
			if (Project.getSelectedProject() == null) {
				this.showMessage(super.getString(R.string.msg_select_project));
				return true;
			} else if (Project.getSelectedProject().isReadOnly()) {
				this.showMessage(super.getString(R.string.msg_project_readonly));
				return true;
			}
		}
		if (!canTrack()) { return true; }
		if (tracker.isTracking()) {
			stopTracking();			
		}
		startTrackingResult(null);
		
		floatingMenu.changeIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
		validatePopupMenu();
		
		return true;
	}

	private boolean startTrackingAdventure() {
		// Unlike solo tracking, a read-only project is not refused here.
		if (Shared.getConfig().supportsSigns()) {
			if (Project.getSelectedProject() == null) {
				this.showMessage(super.getString(R.string.msg_select_project));
				return true;
			}
		}
		if (!canTrack()) { return true; }
		if (tracker.isTracking()) { stopTracking(); }
		Adventure adventure;
		Adventures adventures = new Adventures(false);
		// With no adventure selected, nearby adventures are searched on a background thread
		// instead of starting tracking here.
		if (this.currentAdventure == 0) {
			adventuresThread = new Thread(new Runnable() { public void run() { checkForAdventures(false); }});
			adventuresThread.start();
		} else {
			adventure = adventures.getItem(this.currentAdventure);
			// An unknown adventure id silently does nothing.
			if (adventure == null) { return true; }
			startTrackingResult(adventure);
		}
		floatingMenu.changeIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop_adventure);

		validatePopupMenu();

		return true;
	}

	private void startTracking() { startTrackingResult(null); }

	private Thread adventuresThread;

	private void selectAdventureForTracking(ArrayList<Adventure> adventures) {
		if (adventures == null) { return; }		
		// Only one selection dialog is shown at a time. A new result only refreshes the open
		// dialog, and dismissing the dialog clears the field so the next result opens a new one.
		if (this.dialogAdventures == null) {
			this.dialogAdventures = new DialogAdventures();
			this.dialogAdventures.setParams(adventures, this.tracker.getLastKnownLocation());
			this.dialogAdventures.setOnAdventureSelectedListener(new DialogAdventures.AdventureSelectedInterface() {
				@Override
				public void onAdventureSelected(Adventure adventure) {
					startTrackingResult(adventure);
				}

				@Override
				public void onTimeoutElapsed() { }

				@Override
				public void onDismiss() { dialogAdventures = null; }
			});
			this.dialogAdventures.show(super.getFragmentManager(), "SelectAdventure");
		} else {
			this.dialogAdventures.setParams(adventures, this.tracker.getLastKnownLocation());			
		}
	}

	private void startTrackingResult(Adventure adventure) {
		// -1 is passed as the second argument whenever no value is given.
		startTrackingResult(adventure, -1);
	}

	private StateButton imgAdventureRun;
	private StateButton imgAdventureReverse;
	private StateButton imgAdventurePause;
	private Adventure runningAdventure;
	private RelativeLayout  frameGraphAdventureSimulation;		
	private AdventureSimulationHandlerControl adventureSimulationHandlerControl;

	private NavDrawerListAdapter navMainAdapter;

	private TnLocationLayer locationLayer;

	private DialogAdventures dialogAdventures;
}
