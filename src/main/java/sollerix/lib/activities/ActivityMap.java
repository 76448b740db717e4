package sollerix.lib.activities;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTagsMenu;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.MapToolbar;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureEmulationLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.AppMarker;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.RelatedAdventuresLayer;
import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.RouteStepsLayer;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.SignMarker;
import sollerix.lib.maps.layers.SignsLayer;
import sollerix.lib.maps.layers.SitesLayer;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TargetMarker;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnGoToOverlay;
import sollerix.lib.maps.layers.TnLineVectorTileLayer;
import sollerix.lib.maps.layers.TnMapScaleBar;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.layers.location.TnLocationLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.maps.providers.TnTileCache;
import sollerix.lib.navigation.ComboNavItem;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.navigation.NavDrawerListAdapter;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.search.SearchProvider;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.work.LqtPointMarker;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.userlocation.UserLocations;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.text.NumberFormat;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBarLayer;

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


	// *********************************** inner types ******************************

	public enum TrackStatus {
		/**
		 * Which bottom panel mode the map is in. The field trackStatus starts at None, so no mode
		 * is active until one is set explicitly.
		 */
		None, Track, AdventureSimulation, AdventureTrack, RouteSteps
	}

	/**
	 * Screen rectangle in pixels plus the action bar height. The flag ok is false by default, so a
	 * new instance counts as not measured until ok is set.
	 */
	private static class InRect {
		int left;
		int top;
		int right;
		int bottom;
		int actionbar;
		boolean ok;
	}

	// ************************************** gestures ********************************

	private class SignsGestureListener implements SignsLayer.OnItemGestureListener<SignMarker> {

		/**
		 * A single tap opens the sign editor and returns true, which reports the tap as handled. A
		 * long press is left unhandled.
		 */
		@Override
		public boolean onPoiSingleTapUp(final int index, final SignMarker item) {
			editSign(item.sign());
			return true;
		}

		@Override
		public boolean onPoiLongPress(final int index, final SignMarker item) {
			return false;
		}
	}

	private class WorkItemsGestureListener implements WorkItemsLayer.OnItemGestureListener<WorkItemMarker> {

		/**
		 * A single tap opens the work item editor for the marker's poi and reports the tap as
		 * handled.
		 */
		@Override
		public boolean onPoiSingleTapUp(final int index, final WorkItemMarker item) {
			editWorkItem(item.getPoi());
			return true;
		}

		@Override
		public boolean onPoiLongPress(final int index, final WorkItemMarker item) {
			return false;
		}
	}

	private class LqtPointsGestureListener implements LqtPointsLayer.OnItemGestureListener<LqtPointMarker> {

		/**
		 * A single tap opens the editor for the marker's poi and reports the tap as handled.
		 */
		@Override
		public boolean onPoiSingleTapUp(final int index, final LqtPointMarker item) {
			editLqtPoint(item.getPoi());
			return true;
		}

		@Override
		public boolean onPoiLongPress(final int index, final LqtPointMarker item) {
			return false;
		}
	}

	/**
	 * Both callbacks return false, so taps and long presses on adventure pois are never handled
	 * here. It is static because it needs no activity state.
	 */
	private static class PoisGestureListener implements PoisLayer.OnItemGestureListener<AdventurePoiMarker> {
		@Override
		public boolean onPoiLongPress(final int index, final AdventurePoiMarker item) {
			return false;
		}

		@Override
		public boolean onPoiSingleTapUp(final int index, final AdventurePoiMarker item) {
			return false;
		}
	}

	/**
	 * Both callbacks return false, so app markers never handle a tap or long press. It is static
	 * because it needs no activity state.
	 */
	private static class AppsGestureListener implements AppsLayer.OnItemGestureListener<AppMarker> {
		@Override
		public boolean onPoiLongPress(final int index, final AppMarker item) {
			return false;
		}

		@Override
		public boolean onPoiSingleTapUp(final int index, final AppMarker item) {
			return false;
		}
	}

	private class SearchGestureListener
			implements SearchLayer.OnItemGestureListener<sollerix.lib.maps.data.adventures.MapPoiMarker> {

		/**
		 * A single tap shows the tapped search result and reports the tap as handled.
		 */
		@Override
		public boolean onPoiSingleTapUp(final int index, final sollerix.lib.maps.data.adventures.MapPoiMarker item) {
			showSearchPoi(item);
			return true;
		}

		@Override
		public boolean onPoiLongPress(final int index, final sollerix.lib.maps.data.adventures.MapPoiMarker item) {
			return false;
		}
	}

	private class TargetGestureListener implements TargetLayer.OnItemGestureListener<AdventurePoiMarker> {

		/**
		 * A single tap removes the current target. Unlike the other single-tap handlers, it still
		 * returns false, so the tap is not reported as handled.
		 */
		@Override
		public boolean onPoiSingleTapUp(final int index, final TargetMarker item) {
			removeTarget();
			return false;
		}

		@Override
		public boolean onPoiLongPress(final int index, final TargetMarker item) {
			return false;
		}
	}

	/**
	 * Both callbacks return false, so visible pois never handle a gesture. It is static because it
	 * needs no activity state.
	 */
	private static class VisiblePoisGestureListener implements VisiblePoisLayer.OnItemGestureListener<AdventurePoiMarker> {
		@Override
		public boolean onPoiLongPress(final int index, final AdventurePoiMarker item) {
			return false;
		}

		@Override
		public boolean onPoiSingleTapUp(final int index, final AdventurePoiMarker item) {
			return false;
		}
	}

	private class WayPointGestureListener implements WayPointsLayer.OnItemGestureListener<WayPointMarker> {

		/**
		 * Both single-tap overloads go to showWayPoint. One receives a marker, the other a bare
		 * way point, and each passes its own index through.
		 */
		@Override
		public boolean onItemSingleTapUp(final int index, final int itemIndex, final WayPointMarker item) {
			showWayPoint(item.getWayPoint(), itemIndex);
			return true;
		}

		@Override
		public boolean onItemSingleTapUp(final WayPoint point, final int index) {
			showWayPoint(point, index);
			return true;
		}

		@Override
		public boolean onItemLongPress(final int index, final WayPointMarker item) {
			return false;
		}
	}

	private class AdventureGestureListener implements AdventuresPointsLayer.OnItemGestureListener<AdventureMarker> {

		/**
		 * The adventure comes from the marker, and itemIndex is passed on to onTapShowAdventure.
		 */
		@Override
		public boolean onItemSingleTapUp(final int index, final int itemIndex, final AdventureMarker item) {
			onTapShowAdventure(item.getAdventure(), itemIndex);
			return true;
		}

		@Override
		public boolean onItemLongPress(final int index, final int itemIndex, final AdventureMarker item) {
			return false;
		}
	}

	private class AdventuresGestureListener implements AdventuresLayer.OnItemGestureListener<Adventure> {

		/**
		 * This layer gives no item index, so 0 is always passed to onTapShowAdventure.
		 */
		@Override
		public boolean onItemSingleTapUp(final int index, final Adventure item) {
			onTapShowAdventure(item, 0);
			return true;
		}
	}

	private class TracksGestureListener implements TracksLayer.OnItemGestureListener<Track> {

		/**
		 * A single tap opens the track dialog for the tapped track.
		 */
		@Override
		public boolean onItemSingleTapUp(final int index, final Track item) {
			showTrackDialog(item);
			return true;
		}
	}

	// ************************************** constants ******************************

	private static final int REQUEST_MAP = 1001;
	/**
	 * The activity request codes run from 1001 to 1007. Keep each one unique, or results from
	 * different screens can no longer be told apart. Some of these codes are public, so other
	 * classes can start requests under them.
	 */
	public static final int REQUEST_ADVENTURES = 1002;
	private static final int REQUEST_DATA = 1003;
	private static final int REQUEST_FAVORITES = 1004;
	public static final int REQUEST_SIGN_WORK_ITEM = 1005;
	public static final int REQUEST_SIGN_WORKS = 1006;
	public static final int REQUEST_SIGN_LQT = 1007;

	/**
	 * The string values below, not the constant names, are the keys that get matched. Some values
	 * differ from their names, for example REQUEST_MAP_COMMAND holds "MAP_SOURCE" and
	 * REQUEST_ADVENTURES_COMMAND holds "ADVENTURES_SOURCE". Renaming a constant keeps its key, but
	 * changing a value breaks every sender and receiver that uses it.
	 */
	public static final String REQUEST_USER_LOCATION = "USER_LOCATION";
	public static final String REQUEST_MAP_COMMAND = "MAP_SOURCE";
	public static final String REQUEST_BOUNDARY_COMMAND = "BOUNDARY_COMMAND";
	public static final String REQUEST_ROUTE_COMMAND = "ROUTE_COMMAND";
	public static final String REQUEST_ADVENTURES_COMMAND = "ADVENTURES_SOURCE";
	public static final String REQUEST_ADVENTURES_SHOW = "ADVENTURES_SHOW";
	public static final String REQUEST_ADVENTURES_POI = "ADVENTURES_POI";
	public static final String REQUEST_ADVENTURES_POI_STRING = "ADVENTURES_POI_STRING";
	public static final String REQUEST_ADVENTURES_FILTER = "ADVENTURES_FILTER";
	public static final String REQUEST_DATA_POINT_FOCUS = "POINT_FOCUS";
	public static final String REQUEST_DATA_POINT_TARGET = "POINT_TARGET";
	public static final String REQUEST_DATA_POINT_CHANGE = "POINT_CHANGE";
	public static final String REQUEST_DATA_TRACK_FOCUS = "TRACK_FOCUS";
	public static final String REQUEST_DATA_TRACK_CHANGE = "TRACK_CHANGE";

	// *********************************** fields ***********************************

	protected DrawerLayout mainDrawer;
	private FrameLayout mainDrawerFrame;
	private ListView mainDrawerList;
	private INavigationDrawer mainDrawerToggle;
	private NavDrawerListAdapter navMainAdapter;
	/**
	 * Starts at None. Any new TrackStatus value needs its own handling wherever the mode is
	 * switched.
	 */
	private TrackStatus trackStatus = TrackStatus.None;
	/**
	 * Statistics display type, which starts at TypeA.
	 */
	private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
	/**
	 * These are null until assigned, so check for null before using them.
	 */
	ColorStateList csWhite = null;
	ColorStateList csBlack = null;
	private PathWorksControl pathWorksControl;
	private LqtWorksControl lqtWorksControl;
	private TnMapScaleBar mapScaleBar = null;
	private boolean showStatistics = true;
	private long lastMapEventTime;
	private boolean paused;
	private boolean firstPointFixed;
	/**
	 * A static, public reference to the activity. Because it is shared across instances, it can
	 * refer to a different instance than the current one, and nothing shown here clears it.
	 */
	public static ActivityMap _instance;
	private boolean importantMessage;
	private AppImplementation appImpl;
	private AdventureTagsMenu adventureTagsMenu;
	/**
	 * Set while the activity is shutting down, so background work such as adventuresThread can
	 * stop early.
	 */
	private boolean terminating;
	private Thread adventuresThread;
	private boolean mapCalculating;

	private Map map;
	private MapView mapView;
	private MapItem mapItem;
	private boolean centerPositionOnMap;
	private boolean centerPositionOnMapByHand;
	private boolean centerPositionOnMapInner;
	private boolean mapTouchedDown;
	private MapPosition lastMovingPos;
	private long lastEventTime;
	private long lastRequestedAdventure;
	private boolean flashSearch;
	/**
	 * Id of the adventure currently shown. It is kept next to lastRequestedAdventure so that
	 * repeated requests for the same adventure can be detected.
	 */
	private long currentAdventure;
	private int currentAdventureZoomLevel;
	private AdventurePhoto currentPhoto;
	private Poi currentPoi;
	private DialogPdop dialogPdop;
	private long animationTime;
	/**
	 * Declared final with no initializer, so every constructor must assign it exactly once.
	 */
	private final long WAIT_FOR_USER_INPUT_SECONDS;
	private long animationDiff;
	private boolean distanceVisibility;
	private Tracker tracker;
	private boolean timerStarted;
	private boolean adventureRunning;
	private boolean adventureIsLocked;
	private boolean currentAdventureReversed;
	private Adventure runningAdventure;
	private AlertDialog dialogInformUser;
	/**
	 * Distances are held as long values.
	 */
	private long currentInformDistance;
	private long currentArcId;
	private long currentArcDistance;
	private String oldMapItem;
	private String atMeters;
	private String meters;
	/**
	 * Formatter used for the distance text, together with atMeters and meters.
	 */
	private NumberFormat numberFormat;
	private boolean menuIsShown;
	private PopupMenu leftPopupMenu;
	private StateButton btnSearch;
	private TextView txtMeters;
	private boolean isGreekMap;
	private boolean hasArgs;
	private StateButton imgAdventureHide;
	private StateButton imgAdventureRun;
	private StateButton imgAdventurePause;
	private StateButton imgAdventureReverse;

	private RelativeLayout frameNavigation;

	private DialogAdventures dialogAdventures;
	private AvailableAdventuresButton imgAvailableAdventures;
	private boolean askedForTilesDownload;

	private AdventureTouchInterceptor adventureTouchIntercept;
	private AdventureSimulationHandlerControl adventureSimulationHandlerControl;
	private TnBottomSheetBehavior bottomSheetBehavior;

	private RelativeLayout frameStatus;
	private RelativeLayout frameStatus1;
	private TextView txtStatus1;
	private TextView txtStatus2;
	private TextView txtStatus3;
	private TextView txtStatus4;
	private StatusGpsInfo frameStatus2;
	private StatusStatistics frameStatus3;

	private AdventureEmulator adventureEmulator;
	private boolean updatesChecked = false;

	private ComboNavItem cboTrackType;

	// ============= Layers
	private BitmapTileLayer shaderLayer;
	private TileGridLayer gridLayer;

	/**
	 * Paired vector tile layers for the base map and topo map, each with a line layer and a label
	 * layer.
	 */
	private TnVectorTileLayer baseLayer;
	private TnLineVectorTileLayer lineLayer;
	private TnVectorTileLayer contoursLayer;
	private TnVectorTileLayer topoBaseLayer;
	private TnLineVectorTileLayer topoLineLayer;
	private LabelLayer contoursLabelLayer;
	private LabelLayer topoLabelLayer;
	private BuildingLayer buildingLayer;
	private LabelLayer labelLayer;
	private TnBitmapTileLayer bitmapLayer;
	private TnMapStorage mapStorage;

	private MapScaleBarLayer mapScaleBarLayer;
	private AdventuresPointsLayer adventuresLayer;
	private AdventureLayer selectedAdventureLineLayer;
	private RelatedAdventuresLayer relatedAdventuresLayer;
	private AdventureSectionsLayer selectedAdventureSectionLayer;
	private RelatedAdventuresPointsLayer relatedAdventuresPointsLayer;
	private AdventuresLayer allAdventuresLayer;
	private TnLocationLayer locationLayer;
	private AdventureEmulationLayer adventureEmulationLayer;
	private RouteLayer routeLayer;
	private RouteStepsLayer selectedRouteStepsLayer;
	private TrackingLayer trackingLayer;
	private TnGoToOverlay gotoOverlay;
	private CrossOverlay crossLayer;
	private TracksLayer tracksLayer;
	private VisiblePoisLayer visiblePoisLayer;
	private WayPointsLayer waypointsLayer;
	private UserLocationLayer userLocationLayer;
	private UserLocations userLocations;
	private SearchLinesLayer searchLinesLayer;
	private SearchPointsLayer searchPointsLayer;
	protected MapToolbar mapToolbar;
	protected FloatingMenu floatingMenu;
	private PathEditor pathEditor;
	private Compass compass;
	private TargetLayer targetLayer;

	public ImageView imgAdvDirection;
	public TextView txtAdvTime;
	public TextView txtAdvStart;
	public TextView txtAdvLength;
	public TextView txtAdvEnd;
	public TextView txtAdvDifficulty;

	private RelativeLayout frameAdventureEmulation;
	private LinearLayout frameAdventureInfo;
	private RelativeLayout frameGraph;
	private RelativeLayout frameGraphAdventureSimulation;
	private RelativeLayout frameGraphAdventureTrack;
	private RelativeLayout frameGraphTrack;

	private AdventureGraph graphBig;
	private AdventureGraph graphSmall;
	private TextView txtDistanceRun;

	private TextView txtDistanceRunTrack;
	private TextView txtAltitude;
	private TextView txtDistanceLeft;

	private TextView txtAltitudeTrack;
	private TextView txtAltitudeMin;
	private TextView txtAltitudeMax;

	private TextView txtSpeed;

	private TextView txtSpeedAvg;

	private TextView txtDistance;
	private ImageDirection imgDirection;
	private ImageDirection imgNavigation;

	private TextView txtNavigation;
	private TextView txtAdventureDirection;
	private ImageView imgAdventureType;
	private ImageView imgAdventureSign;
	private TextView txtAdventureName;

	private VerticalLine lineGraphVertical;
	private VerticalLine lineGraphVerticalSmall;
	private VerticalLine lineGraphVerticalBig;

	private TextView txtAltitudeBig;
	private TextView txtDistanceRunBig;
	private TextView txtAltitudeSmall;
	private TextView txtDistanceRunSmall;

	private StateButton imgPoiSmall;

	private StateButton imgPhotoLarge;
	private StateButton imgPoiLarge;

	private RelativeLayout layoutGraphBig;
	private TextView txtDistanceLeftBig;
	private TextView txtDistanceLeftSmall;
	/**
	 * Static, so its value is shared by every instance of this activity and outlives any single
	 * one.
	 */
	private static boolean dontStartTimer;
	/**
	 * Holds the measured screen bounds. Check its ok flag before using them.
	 */
	private InRect screenRect;

	private PoisLayer poisLayer;
	private WorkItemsLayer workItemsLayer;
	private LqtPointsLayer lqtPointsLayer;
	private SitesLayer sitesLayer;
	private SignsLayer signsLayer;
	private SearchLayer searchLayer;
	private AppsLayer appsLayer;
	/**
	 * Start and end points for routing. Both are null until the user picks them.
	 */
	private TrackPoint ptRoutingStart = null;
	private TrackPoint ptRoutingEnd = null;
	private EditTrackControl editTrackControl;
	private RouteStepsFrame routeStepsFrame;
	private ShareLocation shareLocation;
	private TimeReceiver timeReceiver;
	private SearchProvider searchProvider;
	private TnTileCache cache;

	/**
	 * Current coordinate format. The dirty flag marks that the display must be refreshed after a
	 * change.
	 */
	private Shared.CoordinatesType coordinatesType;
	private boolean coordinatesTypeDirty;
	private TrackingDirections.TrackingTypeEnum trackingType;

	// ************************************** gesture listeners ***************************

	private final SignsGestureListener signsGestureListener;
	private final WorkItemsGestureListener workItemsGestureListener;
	private final LqtPointsGestureListener lqtPointsGestureListener;
	private final PoisGestureListener poisGestureListener;
	private final SearchGestureListener searchGestureListener;
	private final AppsGestureListener appsGestureListener;
	private final TargetGestureListener targetGestureListener;
	private final VisiblePoisGestureListener visiblePoisGestureListener;
	private final WayPointGestureListener waypointGestureListener;
	private final AdventureGestureListener adventureMarkerGestureListener;
	private final AdventuresGestureListener adventuresGestureListener;
	private final TracksGestureListener tracksGestureListener;
	private final RoutesGestureListener routeGestureListener;
	/**
	 * Unlike the listeners around it, this one is neither private nor final, so it can be replaced
	 * after construction.
	 */
	RouteStepsFrame.FrameListener routeStepsListener;
	private final RelatedAdventureGestureListener relatedAdventureMarkerGestureListener;
	private final UserLocationGestureListener userLocationMarkerGestureListener;
	private final SitesGestureListener sitesGestureListener;
	private final AdventurePhotoGestureListener adventurePhotoMarkerGestureListener;
	private final RouteStepsMarkerGestureListener routeStepsMarkerGestureListener;

	// ***************************************** handlers and tasks ****************************

	private final Handler navigatorHandler;
	private final Runnable navigatorTask;
	private final Handler directionNavigatorHandler;
	private final Runnable directionNavigatorTask;
	private final Handler distanceHandler;
	private final Runnable distanceTask;
	private final Handler photoHandler;
	private final Runnable photoTask;
	private final Handler poiHandler;
	private final Runnable poiTask;
}
