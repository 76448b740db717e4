package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.SearchBottomDialog;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.CachedFileProvider;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.MapPoiInfoView;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.cluster.ClusterUtils;
import sollerix.lib.maps.layers.cluster.ClusteredWayPoints;
import sollerix.lib.maps.map.MapIndex;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.DialogSelectWorkItem;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements
		ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent,
		AdventureEmulator.EmulatorListener,
		org.oscim.map.Map.InputListener, AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener,
		DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener,
		org.oscim.map.Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
		PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener,
		AvailableUpdatesButton.VersionButtonListener, IBuyListener {

    private Compass  compass;
    private boolean centerPositionOnMap;    
    private Map map;
    private MapView mapView;
    private Tracker tracker;
    private DialogAdventures dialogAdventures;
    private boolean paused;
    private boolean adventureRunning;
    private WayPointsLayer waypointsLayer;
    private AdventuresLayer allAdventuresLayer;
    private AdventuresPointsLayer adventuresLayer;
    private long lastMapEventTime;
    private boolean centerPositionOnMapByHand;

    private PathEditor pathEditor;

    private float mapTouchedDownX;
    private float mapTouchedDownY;
    
    private PopupMenu leftPopupMenu;
    private boolean mapCalculating;
    private AvailableAdventuresButton imgAvailableAdventures;
    private long currentAdventure;
    private SearchLayer searchLayer;
    private TimeReceiver timeReceiver;
    private boolean timerStarted;
    private static boolean dontStartTimer;    
    private boolean isMultiTouchEvent;
    private long lastEventTime;
    private AdventureSectionsLayer selectedAdventureSectionLayer;
    private AppImplementation appImpl;
    private boolean centerPositionOnMapInner;
    private Compass.Mode mapTouchedMode;
	protected FloatingMenu floatingMenu;
	private boolean mapTouchedDown;

	/**
	 * A location from any provider other than "gps" is discarded, so network fixes never become
	 * the work item position; the map cross point is used instead.
	 */
	public void addWorkItem(boolean local) {
		// Only a GPS fix counts as the current location; otherwise the map cross is used
		TrackPoint lastKnownLocation = tracker == null ? null : tracker.getLastKnownLocation();
		if (lastKnownLocation != null)
			if (! lastKnownLocation.getProvider().equals("gps"))
				lastKnownLocation = null;
		if (lastKnownLocation == null)
			lastKnownLocation = setupCrossLayer(null, false).getPoint();
		
		DialogSelectWorkItem d = new DialogSelectWorkItem();
		d.setParams(false, local);		
		// Copied into a final local so the dialog callback sees the location chosen at the time
		// the dialog opened.
		final TrackPoint sentPoint = lastKnownLocation;
		d.setOnDialogSelectPointListener(new DialogSelectWorkItem.DialogSelectPointListener() {					
			@Override
			public void onSelect(int pointType) {
				addWorkItem(pointType, sentPoint);				
			}
		});
		d.show(getSupportFragmentManager(), "SelectPoint");
	}

	/**
	 * The lat, lng and alt extras are present only with a known location; lat_cross and lng_cross
	 * are always sent.
	 */
	private void addGpsInfoToIntent(Intent intent, TrackPoint lastKnownLocation) {
		if (lastKnownLocation != null){
			intent.putExtra("lat", lastKnownLocation.getLatitude());
			intent.putExtra("lng", lastKnownLocation.getLongitude());
			intent.putExtra("alt", lastKnownLocation.getAltitude());
		}
		TrackPoint center = getCenterPointToMap();
		intent.putExtra("lat_cross", center.getLatitude());
		intent.putExtra("lng_cross", center.getLongitude());
		
	}

	private void editWorkItem(WorkItem lastWorkItem) {
		Intent intent = new Intent(this, ActivityWorkItem.class);
		intent.putExtra("id", lastWorkItem.getId());

		// Unlike addWorkItem(boolean), this passes the last location from any provider.
		TrackPoint lastKnownLocation = tracker.getLastKnownLocation();
		addGpsInfoToIntent(intent, lastKnownLocation);
		openActivityForResult(intent, 1005);
	}

	private void addWorkItem(int pointType, TrackPoint lastKnownLocation) {
		Intent intent = new Intent(this, ActivityWorkItem.class);
		intent.putExtra("type", pointType);
		addGpsInfoToIntent(intent, lastKnownLocation);
		openActivityForResult(intent, 1005);
	}
	public void addWayPoint() {
		TrackPoint center = getCenterPointToMap();
		final WayPoint s = new WayPoint(center);
		DialogPoint d = new DialogPoint();
		d.setParams(s, true, tracker.getLastKnownLocation(), center);
		d.show(this.getSupportFragmentManager(), "Point");
	}
	
	private void showWayPoint(WayPoint s, int countNearByPoints) {
		// More than one nearby point zooms to the cluster bounds instead of opening the point
		// dialog.
		if (countNearByPoints > 1)
			animateMap(500, new ClusteredWayPoints(s, waypointsLayer.getPoints(s), countNearByPoints, map.getMapPosition().getZoomLevel() >= 17).getBoundary());
		else {
			DialogPoint d = new DialogPoint();
			d.setParams(s, false, tracker.getLastKnownLocation(), getCenterPointToMap());
			d.show(this.getSupportFragmentManager(), "Point");
		}	
	}
	
	
	@Override
	public void onPointChange(WayPoint s, boolean onlyThis) {
		// Symbol 0 makes the point a target instead of a marker update.
		if (s.getSymbol() == 0)
			addTarget(s);
			else {
				WayPointMarker marker = new WayPointMarker(s, this);
				waypointsLayer.replaceItem(marker);
				map.render();			
				if (onlyThis) {
	            	// Exporting only this point goes through the same KML share flow as tracks,
	            	// with an empty track list.
	            	WayPoints points = WayPoints.empty();
	            	points.add(s);
					export(s.getName(), null, points);
				}
			}				
	}

	public void shareTrack(Track track) {
		Tracks tracks = Tracks.empty();
		tracks.add(track);		
		export(track.getName(), tracks, null);
	}
	
	/**
	 * Null lists become empty so Exchange.export always receives both; a null path means export
	 * failed and nothing is shared.
	 */
	private void export(String fileName, Tracks tracks, WayPoints points) {
		if (tracks == null)
			tracks = Tracks.empty();
		if (points == null)
			points = WayPoints.empty();

		String path = Exchange.export(Shared.ExchangeFile.KML, new File(Storage.getExportPath()), tracks, points, fileName);
		if (path == null)
			return;
		Uri uri = FileProvider.getUriForFile(this, CachedFileProvider.getAuthority(), new File(path));
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The read grant lets the receiving app open the FileProvider URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType(Shared.ExchangeFile.KML.getMime());
		startActivity(Intent.createChooser(intent, super.getString(R.string.label_share_choose)));
	}
	
	
	@Override
	public void onPointFocus(WayPoint s) {
		animateMap(1000, s.getMarkerPoint());
	}
	
	@Override
	public void onPointDelete(WayPoint s) {
		WayPointMarker marker = new WayPointMarker(s, this);
		waypointsLayer.removeItem(marker);
		map.render();
	}
	
	@Override
	public void onPointTarget(WayPoint s) {
			addTarget(s);		
	}

	public static void resetSearchTimer() {
		dontStartTimer = false;
		
	}

	private void setupTrackingControlsThreaded(boolean adventureAvailable) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					setupTrackingControls(adventureAvailable);
				} catch (Exception e) {				
				}
			}
		});
	}
	
	private void setupTrackingControls(boolean adventureAvailable) {
		floatingMenu.setVisibility(R.id.action_tracking_start_adventure, adventureAvailable);
		floatingMenu.validate();
		
		
	}

	/**
	 * When nothing is found (or the search is skipped) the time receiver is started so the search
	 * is retried on the next time change.
	 */
	private void checkForAdventures(boolean b) {
		if (!checkForAdventures(b, null))
    		startTimer();
		
	}

	private boolean checkForAdventures(boolean showError, TrackPoint location) {
		// Hides the start-adventure action before searching; showAvailableAdventures shows it
		// again.
		setupTrackingControlsThreaded(false);		
		return checkForAdventuresInner(showError, location);
	}

	// Debug messages are currently not shown
	private void showDebug(final String str) {
		this.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
			}
		});
		
	}

	/**
	 * Runs on the adventures worker thread. Returns true only when at least one visible adventure
	 * is within 250 m of the location; every early return yields false, which lets the caller
	 * restart the timer.
	 */
	private boolean checkForAdventuresInner(boolean showError, TrackPoint location) {
		boolean adventuresVisible = Preferences.instance().getAdventuresVisible();
		boolean result = false;
		if (!adventuresVisible) {
			showDebug("Disabled searching");
			return false;
		}
		if (currentAdventure != 0) {
    		showDebug("currentAdventure != 0");
    		return false;
    	}
    	if (tracker == null) {
    		showDebug("tracker = null");
    		return false;
    	}
			
    	if (tracker.isTracking()) {
    		showDebug("tracker.isTracking()");

    		return false;
    	}		
    	
    	if (location == null)
    		location = tracker.getLastKnownLocation();
    	if (location == null) {
    		showDebug("last location = null");
        	
    		return false;
    	}    		
    	
    	Boundary boundary = Preferences.instance().getAdventureBoundary();
    	if (boundary == null) {
    		showDebug("boundary = null");
    		
    		return false;
    	}    		
    	
    	final ArrayList<Adventure> arr = new ArrayList<Adventure>();
		// Cheap rejection first: the overall adventure boundary, grown by 250 m, must contain the
		// location before each adventure is examined, and each adventure's own boundary is checked
		// before its info is loaded.
		if (boundary.extendMeters(250).contains(location.getGeoPoint())) {
        	for (Adventure a: new Adventures(false)) {
        		if (!a.isVisible())
        			continue;
        		Boundary aB = a.getBoundary();
        		if (aB == null)
        			continue;
        		if (!aB.extendMeters(250).contains(location.getGeoPoint()))
        			continue;
        		
        		a.loadInfo(false);
				// isNear returns -1 when the location is not near; any index of 0 or more counts
				// as a match.
				if (a.isNear(location, 250, Adventure.NearType.Search) > -1)
    				arr.add(a);
        	}
        }
		
		showDebug("found " + arr.size() + " advs");

		// The button update touches views, so it is posted to the UI thread; the list is final and
		// is not modified after this point.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					checkForAdventuresInner(arr);
				} catch (Exception e) {				
				}
			}
		});
    	
        adventuresThread =null;
        result = arr.size() != 0;
        return result;

	}

	private Thread adventuresThread;
	private void checkForAdventuresInner(ArrayList<Adventure> arr) {
		imgAvailableAdventures.setAdventures(arr, dialogAdventures != null);
	}

	public void showAvailableAdventures(ArrayList<Adventure> arr) {
			selectAdventureForTracking(arr);
			// The tracking controls are shown after 500 ms, after the selection has been applied.
			new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					setupTrackingControlsThreaded(true);					
				}
			}, 500);
	}
	
	public void closeAdventuresDialog() {
		if (dialogAdventures == null)
			return;
		try {
			dialogAdventures.dismiss();
		} catch (Exception e) {			
		}
		dialogAdventures =null;
	}
	
	/**
	 * Registration is attempted once; timerStarted prevents double registration, and
	 * dontStartTimer, static across instances, suppresses it until resetSearchTimer clears it.
	 */
	private void startTimer() {
		if (dontStartTimer || timerStarted)
			return;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {															
				// On Android O and later the receiver is registered with an explicit flags
				// argument of 4.
				this.registerReceiver(timeReceiver, TimeReceiver.getFilter(), 4);
			} else {
				this.registerReceiver(timeReceiver, TimeReceiver.getFilter());
			}					
			timerStarted = true;
		} catch (Exception e1) {
			
		}
	}
	
	/**
	 * Unregistering an unregistered receiver throws; that is swallowed so this can be called
	 * whether or not the timer was started.
	 */
	private void stopTimer(boolean disableTimer) {
		if (disableTimer)
			dontStartTimer = true;
		try {
			this.unregisterReceiver(timeReceiver);
		} catch (Exception e) {
		}
		timerStarted = false;		
	}

	private void closeAdventuresThread() {
		if (adventuresThread == null)
			return;
		try {
			if (adventuresThread.isAlive())
				adventuresThread.interrupt();
		} catch (Exception e) {			
		}
		adventuresThread =null;
		
	}

	/**
	 * Each call starts a new thread and overwrites adventuresThread without checking for one still
	 * running.
	 */
	private void searchAdventures() {
		if (paused)
			return;
		if (dontStartTimer)
			return;
		if (currentAdventure != 0)
			return;
		adventuresThread = new Thread(new Runnable() {				
			@Override
			public void run() {
				checkForAdventures(true);
			}
		});
		adventuresThread.start();
	}
	
	/**
	 * Searching is skipped while tracking or while an adventure runs.
	 */
	@Override
	public void onTimeChange() {
		if (tracker != null && tracker.isTracking())
			return;
		if (adventureRunning)
			return;
		searchAdventures();
	}
	
	@Override
	public void onMapEvent(Event e, MapPosition pos) {
		onMapEventCustome(e, pos);		
		// Every event, including UPDATE_EVENT, is first passed to onMapEventCustome; only the
		// handling below is skipped for updates.
		if (e == org.oscim.map.Map.UPDATE_EVENT)
	    	return;
	    if (e == org.oscim.map.Map.ANIM_START) {
			floatingMenu.close();
	    	clearBubbles();
	    }
	    else if (e == org.oscim.map.Map.ANIM_END) {
			TrackPoint center = new TrackPoint(pos.getGeoPoint());
	    	SearchLocationPoints.instance().setScreen(center);
	    	SearchBottomDialog dialog = getSearchBottomDialog();
	    	if (dialog != null)
	    		dialog.setLastCenterPoint(center);
	    	checkValidBoundary();
	    }
	    else if (e == org.oscim.map.Map.SCALE_EVENT || e == org.oscim.map.Map.POSITION_EVENT) {
			clearBubbles();
			
			adventuresLayer.validateMap(pos);
	    	waypointsLayer.validateMap(pos);
	    	allAdventuresLayer.setZoomLevel(pos.zoomLevel);
	    	selectedAdventureSectionLayer.setZoomLevel(pos.zoomLevel);
		    return;
	    }
	    
		// While a finger is down, recalculation is left to the ACTION_MOVE branch of onInputEvent.
		if (mapTouchedDown)
			return;
		
	    if (mapCalculating)	
	    	return;	    
	    long timeInMillis = 0;
	    try {		
    		if (tracker == null)
    			return;
    		
    		// The throttle compares against lastMapEventTime, which is written after every pass
    		// that gets past the early returns, even a failed one; a tracker-null return skips
    		// that write and leaves the flag and timestamp unchanged.
    		timeInMillis = Calendar.getInstance().getTimeInMillis();
	    	// Throttle recalculation to at most one every 100 ms
	    	if (lastMapEventTime > 0 && timeInMillis - lastMapEventTime < 100)
	    		return;
	    	// mapCalculating blocks re-entry from onInputEvent and later map events while status
	    	// and cross layer are recomputed; it is cleared after the try block, so an exception
	    	// logged below still releases it.
	    	this.mapCalculating = true;    	
		    TrackPoint lastKnownLocation = tracker.getLastKnownLocation();	    		    
		    showStatus(lastKnownLocation, tracker.getTrackingData(), true);
	    	setupCrossLayer(null, false);
	    	 
	    } catch (Exception e1) {		
			AppBase.instance().getCustomExceptionHandler().writeToFile(e1, ActivityMap.class);
	    }
	    lastMapEventTime =timeInMillis;
	    mapCalculating = false;	    					
	}
	
	private void clearBubbles() {
		waypointsLayer.reset();
		InfoWindow.clearBubbles();		
	}

	@Override
	public void onInputEvent(Event arg0, MotionEvent event) {
		// Masking strips the pointer index so ACTION_POINTER_DOWN from a second finger is
		// recognised regardless of which finger it was.
		int eventAction = event.getAction() & MotionEvent.ACTION_MASK;

		
		if (eventAction == MotionEvent.ACTION_MOVE) {
			clearBubbles();
			if (PathEditor.isInEditPoint()) {
				GeoPoint gp = map.viewport().fromScreenPoint(event.getX(), event.getY());				
				pathEditor.set(gp);
				return;
			}
				
			// Any drag cancels inner centering; hand-enabled centering is also switched off and
			// the popup menu refreshed to reflect it.
			centerPositionOnMapInner = false;
			if (centerPositionOnMapByHand == true) {
				centerPositionOnMap = false;
				centerPositionOnMapByHand = false;
				validatePopupMenu();
			}			    	
			if (mapCalculating)
				return;
			long timeInMillis = Calendar.getInstance().getTimeInMillis();    	
	    	// lastEventTime is kept in whole seconds, unlike lastMapEventTime which is in
	    	// milliseconds; it is updated on every move, even when the throttle below skips the
	    	// work.
	    	lastEventTime = timeInMillis/1000;
	    	// Moves share the 100 ms throttle with onMapEvent but never update lastMapEventTime
	    	// themselves, so only map events advance the window.
	    	if (lastMapEventTime > 0 && timeInMillis - lastMapEventTime < 100)
	    		return;	    	
	    	mapCalculating = true;    	
			setupCrossLayer(null, false);
			showDistanceText();		
	    	mapCalculating = false;	    					
		} else if (eventAction == MotionEvent.ACTION_DOWN) {
			mapTouchedDown = true;
			mapTouchedDownX = event.getX();
			mapTouchedDownY = event.getY();
			mapTouchedMode = compass.getMode();
			leftPopupMenu.hide();			
			clearBubbles();
			isMultiTouchEvent  = event.getPointerCount() > 1;
		} else if (eventAction == MotionEvent.ACTION_POINTER_DOWN) {
			isMultiTouchEvent = true;				
		}
		else if (eventAction == MotionEvent.ACTION_UP) {
			if (PathEditor.isInEditPoint()) {
				pathEditor.end();
				return;
			}
			
			// The compass mode is the one captured at ACTION_DOWN, so a mode change during the
			// gesture does not affect this decision.
			if (mapTouchedMode != Compass.Mode.OFF) {
				// A single-finger drag beyond the threshold turns off auto-centering, anything else re-centers
				double distance = Math.sqrt(Math.pow(mapTouchedDownX - event.getX(), 2) + Math.pow(mapTouchedDownY - event.getY(), 2));
				double pixels = ClusterUtils.getPixels(20);
				// Re-centering happens for pinch gestures, taps within about 20 dp-derived pixels
				// of the down point, or when more than one pointer is still reported; only a long
				// single-finger drag disables auto-centre.
				if (isMultiTouchEvent || (distance <= pixels || 
					event.getPointerCount() != 1)) {
					centerLocation(true);
					refreshMap();									
				} else
					disableAutoCenterCompass();
			}
			// Gesture state is reset only on a plain ACTION_UP; an edit-point release returns
			// above and leaves mapTouchedDown set until the next touch.
			isMultiTouchEvent = false;
			mapTouchedDown = false;
			leftPopupMenu.hide();
		}
	}	

	
	@Override
	public boolean onMapTap(double latitude, double longitude, MotionEvent event) {
		this.hideMenus();
    	boolean r = InfoWindow.clearBubbles();
    	if (!r && PathEditor.isInEdit()) {
    		pathEditor.add(latitude, longitude);    		
    	}
    	
    	// With search results on the map, a tap does not open POI bubbles.
    	if (searchLayer.size() > 0)
    		return true;

    	Poi poi = MapIndex.getPoi(this, latitude, longitude, map.getMapPosition().getZoomLevel());
    	if (poi != null) {
    		String name = poi.getName();
    		
    		Bitmap bitmap = SvgBitmap.createAdventureAndroidBitmap("pois/" + poi.getType());
    		// A generic icon is used only for named POIs whose type has no icon of its own.
    		if (bitmap == null && name.length() > 0)
    			bitmap = SvgBitmap.createAdventureAndroidBitmap("pois/0");
    		
    		sollerix.lib.maps.data.adventures.MapPoiMarker marker = new sollerix.lib.maps.data.adventures.MapPoiMarker(poi, new BitmapDrawable(bitmap));
            marker.setTitle(name);
            marker.showBubble(new MapPoiInfoView(mapView), mapView);
    	}
		return true;				
	}

	@Override
	public boolean onMapDoubleTap(double latitude, double longitude, MotionEvent event) {
		clearBubbles();
		return false;
	}						

	@Override
	public boolean onMapPress(double latitude, double longitude, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			clearBubbles();
		floatingMenu.close();
		return false;
	}
	private boolean selectProject() {
		DialogProjects d = new DialogProjects();
		d.setOnProjectListener(this);
       	d.show(getSupportFragmentManager(), "SelectProject");
       	return true;
	}
	
	private boolean showProjects() {
		Intent i = appImpl.getProjectsActivity();
		if (i == null)
			return true;
		openActivityForResult(i, 1006);
		return true;
	}
	
	@Override
	public boolean onMapLongPress(double latitude, double longitude, MotionEvent event) {
		clearBubbles();
		showMapContextMenu(latitude, longitude);
		return false;
	}
	@Override
	public void onProjectSelected(Project project) {
		this.selectProject(project);		
	}
	@Override
	public void onProjectAdd() {
		DialogProject d = new DialogProject();
		d.setOnProjectListener(this);
       	d.show(getSupportFragmentManager(), "SelectProject");
		return;
	}
	@Override
	public void onProjectAdded(Project p) {
		this.selectProject(p);
	}


}
