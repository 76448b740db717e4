package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppMapInfo;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.DefaultMapPosition;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AdventureTagsMenu;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.IBottomSheet;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.MapToolbar;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.SearchBottomDialog;
import sollerix.lib.controls.SearchControl;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.AdventuresContextMenu;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.db.Database;
import sollerix.lib.db.OSMRoutesTable;
import sollerix.lib.db.Signs;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.BoundaryDownload;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.TileDownloadProgress;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.Version;
import sollerix.lib.exchange.CachedFileProvider;
import sollerix.lib.exchange.DialogImport;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.gps.GeoUtm;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.help.HelpProvider;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.ITrip;
import sollerix.lib.maps.data.adventures.MapPoiInfoView;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.data.routes.RoutesStepMarker;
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
import sollerix.lib.maps.layers.PointEditorLayer;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.RelatedAdventuresLayer;
import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.RouteStepsLayer;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.SignMarker;
import sollerix.lib.maps.layers.SignsLayer;
import sollerix.lib.maps.layers.SitesLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TargetMarker;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnGoToOverlay;
import sollerix.lib.maps.layers.TnLineVectorTileLayer;
import sollerix.lib.maps.layers.TnMapScaleBar;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.layers.TrackEditorLayer;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.layers.cluster.ClusterUtils;
import sollerix.lib.maps.layers.cluster.ClusteredAdventure;
import sollerix.lib.maps.layers.cluster.ClusteredAdventures;
import sollerix.lib.maps.layers.cluster.ClusteredWayPoints;
import sollerix.lib.maps.layers.location.TnLocationLayer;
import sollerix.lib.maps.map.MapIndex;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.map.lib.MapFileInfo;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.ShaderTileCache;
import sollerix.lib.maps.providers.TileValidator;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.maps.providers.TnTileCache;
import sollerix.lib.maps.providers.VtmTileCache;
import sollerix.lib.navigation.ActionBarDrawerToggleV7;
import sollerix.lib.navigation.ActivitiesComboValues;
import sollerix.lib.navigation.ComboAdapter;
import sollerix.lib.navigation.ComboNavItem;
import sollerix.lib.navigation.ComboValue;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.navigation.NavDrawerItem;
import sollerix.lib.navigation.NavDrawerListAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.navigation.NavSubMenuItem;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.os.StatusBar;
import sollerix.lib.permissions.Permissions;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.routing.RoutesDialogStartEnd;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.search.SearchProvider;
import sollerix.lib.search.SearchType;
import sollerix.lib.settings.ActivityDebug;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.DialogActivityType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.DialogSelectLqtItem;
import sollerix.lib.signs.DialogSelectMark;
import sollerix.lib.signs.DialogSelectPoint;
import sollerix.lib.signs.DialogSelectWorkItem;
import sollerix.lib.signs.DialogSelectWorkType;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.LqtPoint;
import sollerix.lib.signs.work.LqtPointMarker;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.signs.work.Mark;
import sollerix.lib.signs.work.SignReminder;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SitePoiMarker;
import sollerix.lib.storage.Storage;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.ITrackingHandler;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.TrackSaverTask;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.TripService;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.userlocation.UserLocation;
import sollerix.lib.userlocation.UserLocationPoiMarker;
import sollerix.lib.userlocation.UserLocations;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.SystemDialog;
import sollerix.lib.utils.ThemeColors;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.utils.WakeUp;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.MapEventLayer;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Layers;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.map.Viewport;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.MapRenderer;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.oscim.utils.GeoPointUtils;

@SuppressWarnings("ALL")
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

	/**
	 * The state the adventure controls are set to. onClose resets it to None.
	 * None means no tracking mode is active; route taps are only accepted in this state.
	 */
	public enum TrackStatus {
		/**
		 * Which bottom panel mode the map is in. The field trackStatus starts at None, so no mode
		 * is active until one is set explicitly.
		 */
		None, Track, AdventureSimulation, AdventureTrack, RouteSteps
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
	 * Starts as None, so route selection is available until another mode is set.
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
	private boolean firstPointFixed;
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
	private boolean mapTouchedDown;
	private MapPosition lastMovingPos;
	private long lastEventTime;
	private long lastRequestedAdventure;
	/**
	 * Id of the adventure currently shown. It is kept next to lastRequestedAdventure so that
	 * repeated requests for the same adventure can be detected.
	 * current adventure if any, otherwise 0
	 */
	private long currentAdventure; // id of adventure running
	private int currentAdventureZoomLevel;
	private AdventurePhoto currentPhoto;
	private Poi currentPoi;
	private DialogPdop dialogPdop;
	private long animationTime;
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

	private RelativeLayout frameStatus;
	private RelativeLayout frameCoordinates;
	private TextView txtStatusLatitude;
	private TextView txtStatusLongitude;
	private TextView txtStatusUtm;
	private TextView txtStatusAltitude;
	private StatusGpsInfo frameGpsInfo;
	private StatusStatistics frameStatistics;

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
	private RelativeLayout frameGraphAdventureSimulation;
	private RelativeLayout frameGraphAdventureTrack;
	private RelativeLayout frameGraphTrack;

	private AdventureGraph graphBig;
	private AdventureGraph graphSmall;

	private TextView txtDistanceRunTrack;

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
    //region CONST
    private final long WAIT_FOR_USER_INPUT_SECONDS = 10;
    //endregion
    //region Variables
    private boolean paused = true;
    private boolean flashSearch = true;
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
    /**
     * Unlike the listeners around it, this one is neither private nor final, so it can be replaced
     * after construction.
     */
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
                            double speed = getSpeed(TrackingData.getSpeed(data.getSpeed() * 3.6f));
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

    private static class UserLocationGestureListener implements UserLocationLayer.OnItemGestureListener<UserLocationPoiMarker> {
        public boolean onPoiSingleTapUp(int index, UserLocationPoiMarker item) {
            return false;
        }


        public boolean onPoiLongPress(int index, UserLocationPoiMarker item) {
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



    /**
     * Static entry point for code without a reference to the activity; it does nothing when no
     * ActivityMap has been created, and any exception from the UI work is swallowed so callers are
     * never interrupted.
     */
    public static void stopAdventureSimulation() {
        if (_instance == null) return;
        try {
            _instance.stopAdventureOnUi();
        } catch (Exception ignore) {
        }
    }

    /**
     * Same pattern as stopAdventureSimulation: a no-op without an instance, and failures are
     * ignored.
     */
    public static void refreshVisiblePois() {
        if (_instance == null) return;
        try {
            _instance.refreshVisiblePoisInstance();
        } catch (Exception ignore) {
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Shared.getConfig().fcmLocation()) {
            userLocations = new UserLocations();
        }

        TileValidator.setBoundary(Preferences.instance().getAdventureBoundary());
        meters = " " + super.getString(R.string.meters);
        atMeters = super.getString(R.string.at_meters) + " ";
        timeReceiver = new TimeReceiver(this);

        super.setContentView(R.layout.activity_map);

        appImpl = AppBase.instance().getAppImplementation();
        appImpl.setActivityMap(this);

        setTitles(super.getActionBar());

        AppBase.instance().init();

        setOutlook();
        fillMapsCombo();
        numberFormat = NumberFormat.getInstance();
        createFloatingMenu();
        createNavigation(super.getActionBar());

        super.findViewById(R.id.zoomInMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooms in by a factor of 2 over 300 ms around the map's centre, since the pivot
                // offsets are zero.
                map.animator().animateZoom(300, 2, 0f, 0f);
            }
        });
        super.findViewById(R.id.zoomOutMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scale 0.5 halves the zoom, mirroring the zoom-in button.
                map.animator().animateZoom(300, 0.5, 0f, 0f);
            }
        });

        frameStatus = super.findViewById(R.id.frameBottomStatus);
        frameCoordinates = super.findViewById(R.id.frameStatus1);
        frameGpsInfo = super.findViewById(R.id.frameStatus2);
        frameStatistics = super.findViewById(R.id.frameStatus3);
        txtStatusLatitude = super.findViewById(R.id.txtStatus1);
        txtStatusLongitude = super.findViewById(R.id.txtStatus2);
        txtStatusUtm = super.findViewById(R.id.txtStatus3);
        txtStatusAltitude = super.findViewById(R.id.txtStatus4);
        txtDistance =super.findViewById(R.id.txtDistance);

        frameGraphAdventureSimulation = super.findViewById(R.id.frameGraphAdventureSimulation);
        adventureTouchIntercept = super.findViewById(R.id.adventureTouchIntercept);

        frameGraphAdventureSimulation.setVisibility(View.GONE);
        frameGraphAdventureTrack = super.findViewById(R.id.frameGraphAdventureTrack);
        frameGraphAdventureTrack.setVisibility(View.GONE);
        frameGraphTrack = super.findViewById(R.id.frameGraphTrack);
        frameGraphTrack.setVisibility(View.GONE);
        // The track graph frame is the default graph frame until another one is chosen.
        frameGraph = frameGraphTrack;
        graphBig = super.findViewById(R.id.adventureGraphBig);
        graphBig.setOnTouchListener(this);
        graphBig.setTouchIntercept(adventureTouchIntercept);
        graphSmall = super.findViewById(R.id.adventureGraphSmall);
        graphSmall.setSimple(true);
        routeStepsFrame = super.findViewById(R.id.routeStepsFrame);
        // routeStepsListener is passed as it is at this point; it is not assigned anywhere in
        // onCreate.
        routeStepsFrame.setListener(routeStepsListener);
        imgAdventureType = super.findViewById(R.id.imgAdventureTypeBig);
        // The map's own InputListener and UpdateListener are wired up in createMap(), so nothing
        // here touches the map before it exists.
        imgAdventureSign = super.findViewById(R.id.imgAdventureSign);
        txtAdventureName = super.findViewById(R.id.txtAdventureNameBig);
        StateButton imgAdventureDetailsBig = super.findViewById(R.id.imgAdventureDetailsBig);
        imgAdventureDetailsBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdventureDetails();
            }
        });
        StateButton imgAdventureDetailsSmall = super.findViewById(R.id.imgAdventureDetailsSmall);
        imgAdventureDetailsSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdventureDetails();
            }
        });
        imgAdventureRun = super.findViewById(R.id.imgAdventureRunBig);
        imgAdventureRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdventureEmulation();
            }
        });
        StateButton imgAdventureLock = super.findViewById(R.id.imgAdventureLock);
        imgAdventureLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockAdventure();
            }
        });
        imgAdventureReverse = super.findViewById(R.id.imgAdventureReverse);
        imgAdventureReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reverseAdventure();
            }
        });
        imgAdventurePause = super.findViewById(R.id.imgAdventurePause);
        imgAdventurePause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSimulationPause();
            }
        });
        layoutGraphBig = super.findViewById(R.id.layoutGraphBig);
        imgAdventureHide = super.findViewById(R.id.imgAdventureHide);
        imgAdventureHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdventureInfo();
            }
        });
        imgPhotoLarge = super.findViewById(R.id.imgPhotoLarge);
        // The tags set here are initial values for the photo, POI and search buttons: an empty
        // string, the integer 0 and false.
        imgPhotoLarge.setTag("");
        imgPhotoLarge.setVisibility(View.GONE);
        imgPhotoLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoto();
            }
        });
        imgAvailableAdventures = super.findViewById(R.id.imgAvailableAdventures);
        imgPoiLarge = super.findViewById(R.id.imgPoiLarge);
        imgPoiLarge.setTag(0);
        imgPoiLarge.setVisibility(View.GONE);
        imgPoiLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoi();
            }
        });
        imgPoiSmall = super.findViewById(R.id.imgPoiSmall);
        imgPoiSmall.setTag(0);
        imgPoiSmall.setVisibility(View.GONE);
        imgPoiSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoi();
            }
        });
        btnSearch = super.findViewById(R.id.btnSearch);
        btnSearch.setTag(false);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
        setStatistics(Preferences.instance().getStatisticsType());
        createPopupMenus();
        lineGraphVerticalBig = super.findViewById(R.id.lineGraphVerticalBig);
        lineGraphVerticalSmall = super.findViewById(R.id.lineGraphVerticalSmall);
        adventureSimulationHandlerControl = super.findViewById(R.id.imgSimulationNavigator);
        frameAdventureEmulation = super.findViewById(R.id.frameAdventureEmulationBig);
        // The Run and Left fields are bound to the views with Left and Right ids, so the field
        // names do not match the layout ids.
        txtDistanceRunBig = super.findViewById(R.id.txtDistanceLeftBig);
        txtDistanceLeftBig = super.findViewById(R.id.txtDistanceRightBig);
        txtAltitudeBig = super.findViewById(R.id.txtAltitudeBig);
        txtDistanceRunSmall = super.findViewById(R.id.txtDistanceLeftSmall);
        txtDistanceLeftSmall = super.findViewById(R.id.txtDistanceRightSmall);
        txtAltitudeSmall = super.findViewById(R.id.txtAltitudeSmall);
        txtDistanceRunTrack = super.findViewById(R.id.txtDistanceLeftTrack);
        txtAltitudeTrack = super.findViewById(R.id.txtAltitudeTrack);
        txtAltitudeMax = super.findViewById(R.id.txtAltitudeMax);
        txtAltitudeMin = super.findViewById(R.id.txtAltitudeMin);
        txtSpeed = super.findViewById(R.id.txtSpeed);
        txtSpeedAvg = super.findViewById(R.id.txtSpeedAvg);
        frameAdventureInfo = super.findViewById(R.id.frameAdventureInfo);
        frameAdventureInfo.setVisibility(View.INVISIBLE);
        frameNavigation = super.findViewById(R.id.frameNavigation);
        frameNavigation.setVisibility(View.GONE);
        txtAdventureDirection = super.findViewById(R.id.txtAdventureDirection);
        txtNavigation = super.findViewById(R.id.txtNavigation);
        txtMeters = super.findViewById(R.id.txtMeters);
        imgNavigation = super.findViewById(R.id.imgNavigation);
        imgDirection = super.findViewById(R.id.imgDirection);
        // These controls are looked up only for simple signs, so both fields stay null in every
        // other configuration.
        if (Shared.getConfig().supportsSigns() && Shared.getConfig().signType() == Sign.Type.Simple) {
            pathWorksControl = super.findViewById(R.id.pathWorksControl);
            lqtWorksControl = super.findViewById(R.id.lqtWorksControl);
        }
        imgAdvDirection = super.findViewById(R.id.imgAdventureDirectionBig);
        txtAdvLength = super.findViewById(R.id.txtAdvLength);
        txtAdvTime = super.findViewById(R.id.txtAdvTime);
        txtAdvDifficulty = super.findViewById(R.id.txtAdvDifficult);
        txtAdvStart = super.findViewById(R.id.txtEmulationStart);
        txtAdvEnd = super.findViewById(R.id.txtEmulationStop);
        editTrackControl = super.findViewById(R.id.editControl);
        // Every edit action goes through pathEditor, which is not assigned in onCreate, so it must
        // be set before any of these callbacks fire.
        editTrackControl.setOnStopListener(new EditTrackControl.OnStopListener() {
            @Override
            public void onConvertToTrack() {
                pathEditor.convertToTrack();
            }

            @Override
            public void onGeneralization(long radius) {
                pathEditor.setGeneralization(radius);
            }

            @Override
            public void onSave() {
                pathEditor.save();
            }

            @Override
            public void onStop() {
                pathEditor.reset();
            }
        });
        // The activity registers as an adventure pooler listener before the map is created, so
        // pooler events may come in while the map is still being built.
        AdventureManager.instance().addAdventurePoolerListener(this);
        createMap();
        if (AppBase.isStartedFromStart() || !AppBase.isSollerix()) {
            super.setTransition();
        }
        AppBase.instance().checkLicenseApp(this);
        appImpl.validateApplication(this);
        Vector.checkDefaultMap(this);
        // The static instance is set only near the end of onCreate, so the static helpers above do
        // nothing until the activity has built its views and map.
        _instance = this;
        Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle args = intent.getExtras();
            // Arguments are handled after a one second delay so the map and compass created above
            // are ready; with arguments the compass stays free, without them the map falls back to
            // north-up, locked and centred on the GPS position.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeArgs(intent, args);
                    if (hasArgs) {
                        disableAutoCenterCompass();
                    } else {
                        ActivityMap.super.useGpsSimple();
                        compass.setMode(Compass.Mode.NORTH);
                        lockPositionOnMap(true, false);
                        centerLocation(true);
                    }
                }
            }, 1000);
        } else {
            // Without an intent the same north-up, locked and centred start is applied after the
            // same one second delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.super.useGpsSimple();
                    compass.setMode(Compass.Mode.NORTH);
                    lockPositionOnMap(true, false);
                    centerLocation(true);
                }
            }, 1000);
        }
        // Runs at 750 ms, before the 1000 ms location setup above, so first-start handling comes
        // before the map is centred.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { setFirstStart(); }
        }, 750);
        debug();

        // The floating menu follows the bottom sheet, shown when the sheet opens and hidden when
        // it closes.
        bottomSheetBehavior = new TnBottomSheetBehavior((ViewGroup)super.findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setOnStateChange(new TnBottomSheetBehavior.OnStateChangeListener() {
            @Override
            public void onShow() {
                setFloatingMenu(true);
            }

            @Override
            public void onHide() {
                setFloatingMenu(false);
            }
        });

        flashSearch(0);
        // When the preference asks for GPS centring, the position is locked as soon as onCreate
        // ends, ahead of the delayed setup.
        if (Preferences.instance().getGpsCenterLocation()) lockPositionOnMap(false, true);
    }

    /**
     * Sets the tint of the compass and the zoom buttons to match the chosen map; the color lists
     * are loaded once and reused on later calls.
     */
    private void checkImagesMap(String map) {
        if (csWhite == null) {
            csWhite = AppCompatResources.getColorStateList(this, R.color.white);
            csBlack = AppCompatResources.getColorStateList(this, R.color.black);
        }
        // Imagery based maps get white zoom controls, the rest black ones
        boolean raster = map.equals("g_sat") || map.equals("g_hyb") || map.equals("hl_cad") ||
                map.equals("ms_earth") || map.equals("ms_hybrid");
        // The compass may still be null when the map is set during startup, so only the zoom
        // buttons are re-tinted then.
        if (compass != null) compass.setRasterMap(raster, csWhite);
        if (raster) {
            ImageView img = super.findViewById(R.id.zoomInMap);
            img.setImageTintList(csWhite);
            img = super.findViewById(R.id.zoomOutMap);
            img.setImageTintList(csWhite);
        } else {
            ImageView img = super.findViewById(R.id.zoomInMap);
            img.setImageTintList(csBlack);
            img = super.findViewById(R.id.zoomOutMap);
            img.setImageTintList(csBlack);
        }
    }

    /**
     * Builds the toolbar with the map selector and shortcut buttons; nothing is done without an
     * action bar, or when the app variant supplies its own toolbar.
     */
    private void fillMapsCombo() {
        ActionBar actionBar = super.getActionBar();
        if (actionBar == null) return;
        if (fillMapsComboCustom(actionBar)) return;
        mapToolbar = new MapToolbar(this, new MapToolbar.MapToolbarListener() {
            @Override
            public void onMenuClick(int id) {
                ActivityMap.this.menuAction(id);
            }

            @Override
            public void onMapChange(String map) {
                ActivityMap.this.changeMap(map, true);
            }
        });
        mapToolbar.addButton(R.id.action_app_info, R.string.action_app_info, R.drawable.ic_menu_region_info_color);
        mapToolbar.addButton(R.id.action_pois, R.string.menu_pois, R.drawable.ic_menu_pois_color);
        mapToolbar.addButton(R.id.action_adventures, R.string.menu_adventures, R.drawable.ic_menu_adventures_color);
        // endInit is called after all buttons have been added.
        mapToolbar.endInit();
        // The custom view replaces the title, and the home button stays visible so the navigation
        // drawer can be opened.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mapToolbar);
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem item) {
        if (mainDrawerToggle != null && mainDrawerToggle.onOptionsItemSelectedInner(item)) return true;
        return super.onMenuItemSelected(i, item);
    }

    //
    private RelativeLayout frameGraph; //is track frame or adventure frame depending on current location state
    //
    private TextView txtDistanceRun; //depending on current state
    private TextView txtDistanceLeft; //depending on current state
    private TextView txtAltitude; //depending on current state
    private VerticalLine lineGraphVertical; //depending on current state
    /**
     * left popup menu
     */
    private PopupMenu leftPopupMenu;
    /**
     * update tracked coordinates (automatically or by hand)
     */
    private boolean centerPositionOnMap, centerPositionOnMapByHand, centerPositionOnMapInner;
    /**
     * Bottom sheet behavior, set to the current tracking state
     */
    private TnBottomSheetBehavior bottomSheetBehavior;
    /**
     * Set outlook dimensions for this device when the decoration has been set
     * Holds the measured screen bounds. Check its ok flag before using them.
     */
    private InRect screenRect;

    /**
     * Flashes the search button by rescheduling itself on the main looper, starting the count at
     * the value passed in.
     */
    private void flashSearch(final int count)
    {
        if(!flashSearch)
        {
            btnSearch.setImageResource(R.drawable.ic_menu_search_map);
            return;
        }

        // The search button alternates its icon once per call, so 32 calls (0..31) make 16 on/off
        // cycles before it stops; if flashSearch is cleared mid-run the next tick restores the
        // normal icon and ends the chain.
        if(count > 31)
            return;

        final StateButton btn = btnSearch;
        if(btn == null)
            return;

        // The tag must already hold a Boolean before the first call; a missing tag makes this
        // unboxing throw.
        final boolean active = (Boolean)btn.getTag();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(active)
                    btn.setImageResource(R.drawable.ic_menu_search_map);
                else
                    btn.setImageResource(R.drawable.ic_menu_search_map_white);
                btn.setTag(!active);
                flashSearch(count + 1);
            }
        }, active ? 250 : 500);
    }

    /**
     * Screen rectangle in pixels plus the action bar height. The flag ok is false by default, so a
     * new instance counts as not measured until ok is set.
     */
    private static class InRect
    {
        int top; //status bar and action bar height
        int left;
        int right;
        int bottom; //navigation bar height
        //
        int actionbar;
        boolean ok;
    }

    /**
     * Asks the user to exempt the app from battery optimization; any failure, such as no activity
     * handling the settings action, is swallowed so startup continues.
     */
    private void askForBattery()
    {
        try
        {
            // isIgnoringBatteryOptimizations only exists from API 23, so older systems skip the
            // request entirely.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return ;

            final String packageName = super.getPackageName();
            final PowerManager pm = (PowerManager)super.getSystemService(POWER_SERVICE);
            if(pm == null)
                return ;
            if(pm.isIgnoringBatteryOptimizations(packageName))
                return ;

            Intent intent = new Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + packageName));
            super.startActivity(intent);
        }
        catch(Exception ignore)
        {
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A null intent is just passed to the base class and does nothing else here.
        if(intent == null)
        {
            super.onNewIntent(null);
            return;
        }

        super.setTransition();
        executeArgs(intent, intent.getExtras());
    }

    private void setTitles(ActionBar actionBar)
    {
        if(actionBar == null)
            return;

        try
        {
            actionBar.setIcon(null);
        }
        catch(Exception ignore)
        {
        }

        if(AppBase.instance().needsRegion())
        {
            String prefix = super.getString(R.string.app_name);
            String subTitle = prefix;
            if(mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        }
        else
            setSubTitle();
    }

    private void refreshAppsInstance()
    {
        if(appsLayer == null)
            return;
        appsLayer.refresh();
    }

    public void refreshVisiblePoisInstance()
    {
        if(visiblePoisLayer == null)
            return;
        visiblePoisLayer.refresh();
    }

    private void importData(Uri source)
    {
        Intent intent = new Intent();
        intent.setData(source);
        //
        DialogImport importFile = new DialogImport();
        importFile.setParams(intent, new DialogImport.ResultsListener()
        {
            @Override
            public void onImport(boolean success, Boundary extend)
            {
                refreshImport(success, extend);
            }
        });
        importFile.show(super.getFragmentManager(), "ImportData");
    }

    private void refreshImport(boolean success, Boundary extend)
    {
        if(!success)
            return;

        if(tracksLayer != null)
            tracksLayer.refresh();
        if(waypointsLayer != null)
            waypointsLayer.refresh();

        // Layers are refreshed on any successful import; the map only moves when the import
        // reported an extent.
        if(extend == null)
            return;

        map.animator().animateTo(extend);
    }

    /**
     * process the arguments passed by the caller
     *
     * @param intent can be null
     */
    private void executeArgs(Intent intent, final Bundle args)
    {
        // hasArgs marks that the caller asked to focus something, so automatic centering must not
        // override it; it is cleared again one second later.
        hasArgs = false;

        if(args != null)
        {
            final long adventureId = args.getLong("ADVENTURES_SOURCE", 0);
            if(adventureId != 0)
            {
                hasArgs = true;
                // The adventure is opened after a 500 ms delay and then posted to the UI thread,
                // giving the map time to be ready before it is shown.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showAdventure(adventureId, args.getString("ADVENTURES_POI", ""));
                            }
                        });
                    }
                }, 500);
            }

            // The same key is read as a long here and as a string inside the delayed adventure
            // task; only the form actually stored yields a useful value.
            long id = args.getLong("ADVENTURES_POI", 0);
            if(id != 0)
            {
                hasArgs = true;
                showPoi(id);
            }

            String vars = args.getString("ADVENTURES_POI_STRING");
            if(vars != null  &&  vars.length() > 0)
            {
                hasArgs = true;
                showPoi(new Poi(vars));
            }

            long track = args.getLong("TRACK_FOCUS");
            if(track > 0)
            {
                hasArgs = true;
                showTrack(track);
            }

            long point = args.getLong("POINT_FOCUS");
            if(point > 0)
            {
                hasArgs = true;
                showWayPoint(point);
            }

            long targetOf = args.getLong("POINT_TARGET");
            if(targetOf > 0)
            {
                hasArgs = true;
                setTargetWayPoint(targetOf);
            }

            long routeId = args.getLong("ROUTE_COMMAND");
            if(routeId > 0)
            {
                hasArgs = true;
                Route route = Route.getCurrentRoute();
                if(route == null  ||  route.getId() != routeId)
                    route = new Route(routeId);
                // The route boundary is widened by the factor 1.1 so its ends are not drawn on the
                // screen edge.
                animateMap(1000, route.getBoundary().extendPercent(1.1));
            }

            // Any focus request above turns off automatic centering, otherwise the next location
            // update would move the map away from the requested target.
            if(hasArgs)
                disableAutoCenterCompass();

            double lat = args.getDouble("args_lat");
            double lng = args.getDouble("args_lng");
            // A point lying exactly on the equator or the prime meridian is treated as absent
            // because 0 doubles as "no value".
            if(lat != 0  &&  lng != 0)
            {
                disableAutoCenterCompass();
                hasArgs = true;

                // A non-zero image id shows a marker for the point; otherwise the map only moves
                // there, at the given zoom when it is positive.
                id = args.getInt("args_img", 0);
                if(id == 0)
                {
                    id = args.getInt("args_zoom", 0);
                    if(id > 0)
                        animateMap(1000, new GeoPoint(lat, lng), (int)id);
                    else
                        animateMap(1000, new GeoPoint(lat, lng));
                }
                else
                {
                    String name = args.getString("args_name", "");
                    Poi pt = Poi.dummy(name, lat, lng, (int)id);
                    showPoi(pt);
                }
            }

            FcmMessage userLocation = args.getParcelable("USER_LOCATION");
            if(userLocation != null)
                refreshUserLocationInner(userLocation);

            checkForBoundaryArgs(args);
        }

        // Data attached to the intent is imported independently of the extras, so one intent can
        // both focus an item and import a file.
        if(intent != null  &&  intent.getData() != null)
            importData(intent.getData());

        super.useGpsSimple();

        // After one second hasArgs reverts to false, ending the protection window for the focused
        // item.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hasArgs = false;
            }
        }, 1000);
    }

    private void createPopupMenus()
    {
        leftPopupMenu = super.findViewById(R.id.popupLeft);
        leftPopupMenu.setButtonMenu((StateButton)super.findViewById(R.id.btnLeftMenu));
        leftPopupMenu.addMenu(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
        leftPopupMenu.addMenu(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
        View view = leftPopupMenu.addMenu(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates, R.string.label_settings_position, true);
        view.setTag(ContextMenuType.Coordinates);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showCoordinatesContextMenu();
            }
        });
        view = leftPopupMenu.addMenu(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type, R.string.action_statistics_type, true);
        view.setTag(ContextMenuType.Statistics);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showStatisticsContextMenu();
            }
        });
        leftPopupMenu.addMenu(R.id.action_navigation_show_status_on, R.drawable.ic_popup_btn_statistics_on, R.string.action_navigation_show_status_on);
        leftPopupMenu.addMenu(R.id.action_navigation_show_status_off, R.drawable.ic_popup_btn_statistics_off, R.string.action_navigation_show_status_off);
        //
        leftPopupMenu.setOnClickListener(new PopupMenu.EventListener()
        {
            @Override
            public void onClick(int id)
            {
                menuAction(id);
            }

            @Override
            public void onOpen()
            {
                floatingMenu.close();
            }
        });
        //
        validatePopupMenu();
    }

    /**
     * sets the popup menu items visibility according to the tracking state
     */
    private void validatePopupMenu()
    {
        boolean isTracking = tracker != null  &&  tracker.isTracking();
        leftPopupMenu.setVisibility(R.id.action_location_lock_on, false);
        leftPopupMenu.setVisibility(R.id.action_location_lock_off, false);
        leftPopupMenu.setVisibility(R.id.action_navigation_show_status_on, (!showStatistics  &&  isTracking  &&  !adventureRunning));
        leftPopupMenu.setVisibility(R.id.action_navigation_show_status_off, (showStatistics  &&  isTracking  &&  !adventureRunning));
    }

    private boolean setStatistics(boolean statistics)
    {
        showStatistics = statistics;
        // The graph frame is toggled only while tracking; otherwise the flag is stored and applied
        // by setAdventureControls on the next state change.
        if(tracker != null  &&  tracker.isTracking())
            frameGraph.setVisibility((statistics) ? View.VISIBLE : View.GONE);
        validatePopupMenu();
        return true;
    }

    /**
     * global also stores the choice in preferences; a manual override is reset either way, and
     * locking recenters at once.
     */
    private boolean lockPositionOnMap(boolean lock, boolean global)
    {
        if(global)
            Preferences.instance().setGpsCenterLocation(lock);
        centerPositionOnMapByHand = false;
        centerPositionOnMap = lock;
        centerPositionOnMapInner = lock;
        if(lock)
            centerLocation(false);
        validatePopupMenu();
        return true;
    }

    private void setFirstStart()
    {
        askForBattery();
        showRightMenu();
    }

    private void showRightMenu()
    {
        // Runs at most once per activity instance, and the drawer auto-opens only on the very
        // first start ever, as recorded in preferences.
        if(menuIsShown)
            return;
        menuIsShown = true;
        if(Preferences.instance().getStartUpMenu())
            return;

        Preferences.instance().setStartUpMenu(true);
        if(Shared.getConfig().supportsMapNavigationMenu()  &&  !Shared.getConfig().isNationalParks())
            mainDrawer.openDrawer(mainDrawerFrame);
        setFloatingMenu(true);
    }

    /**
     * Hides every statistics frame, then shows the one for the status and rebinds the shared text
     * and line references to it; fields set to null here are not present in that layout, so
     * callers must check them before use.
     */
    private void setAdventureControls(TrackStatus status)
    {
        this.trackStatus = status;
        //
        frameGraphAdventureSimulation.setVisibility(View.GONE);
        adventureTouchIntercept.setAdventure(null, null);
        //
        frameGraphAdventureTrack.setVisibility(View.GONE);
        //
        frameGraph.setVisibility(View.GONE);
        //
        frameStatus.setVisibility(View.VISIBLE);
        //
        routeStepsFrame.setVisibility(View.GONE);

        if(status == TrackStatus.AdventureTrack)
        {
            if(showStatistics)
                frameGraphAdventureTrack.setVisibility(View.VISIBLE);
            frameGraph = frameGraphAdventureTrack;
            lineGraphVertical = lineGraphVerticalSmall;
            txtDistanceRun = txtDistanceRunSmall;
            txtDistanceLeft = txtDistanceLeftSmall;
            txtAltitude = txtAltitudeSmall;
        }
        else if(status == TrackStatus.AdventureSimulation)
        {
            // Simulation hides the status bar frame and always shows the big graph, regardless of
            // showStatistics.
            frameStatus.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setVisibility(View.VISIBLE);
            frameGraph = frameGraphAdventureSimulation;
            lineGraphVertical = lineGraphVerticalBig;
            txtDistanceRun = txtDistanceRunBig;
            txtDistanceLeft = txtDistanceLeftBig;
            txtAltitude = txtAltitudeBig;
        }
        else if(status == TrackStatus.Track)
        {
            if(showStatistics)
                frameGraphTrack.setVisibility(View.VISIBLE);
            frameGraph = frameGraphTrack;
            lineGraphVertical = null;
            txtDistanceRun = txtDistanceRunTrack;
            txtDistanceLeft = null;
            txtAltitude = txtAltitudeTrack;
        }
        else if(status == TrackStatus.RouteSteps)
        {
            frameGraphTrack.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setVisibility(View.GONE);
            //
            frameStatus.setVisibility(View.VISIBLE);
            //
            routeStepsFrame.setVisibility(View.VISIBLE);
            frameGraph = frameGraphTrack;
            lineGraphVertical = null;
            txtDistanceRun = txtDistanceRunTrack;
            txtDistanceLeft = null;
            txtAltitude = txtAltitudeTrack;
        }
        //
        frameGraphTrack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showTripComputer();
            }
        });
        frameGraphAdventureTrack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showTripComputer();
            }
        });

        bottomSheetBehavior.setTrackState(status);
    }

    private boolean startTripService()
    {
        // Starts the service only when no instance exists; otherwise it just brings back the
        // status bar notification state.
        if(TripService.instance() == null)
        {
            Intent intent = new Intent(this, TripService.class);
            super.startService(intent);
        }
        else
            StatusBar.setStatusBarState(this, true);
        return true;
    }

    private boolean showGpsInfo()
    {
        // When GPS is not available the screen is not opened, but true is still returned so the
        // menu action counts as handled.
        if(!super.useGpsSimple(true))
            return true;

        Intent intent = Shared.createTopIntent(this, ActivityGpsInfo.class);
        super.startActivity(intent);
        return true;
    }

    private boolean showTripComputer()
    {
        if(!super.useGpsSimple(true))
            return true;

        Intent intent = Shared.createTopIntent(this, ActivityTripComputer.class);
        super.startActivity(intent);
        return true;
    }

    private void setStatusBarBackground(int height)
    {
        View view = super.findViewById(R.id.viewStatusBar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }

    private void showAdventureInfo()
    {
        hideMenus();
        if(currentAdventure == 0)
            return;

        DialogAdventure dlg = new DialogAdventure();
        Adventure adventure = new Adventure(currentAdventure);
        dlg.setParams(adventure, false, true);
        dlg.show(super.getFragmentManager(), "Adventure");
    }

    private void showAdventureDetails()
    {
        hideMenus();
        if(currentAdventure == 0)
            return;

        Intent args = new Intent(this, ActivityAdventureDetails.class);
        args.putExtra("adventure_id", currentAdventure);
        super.openActivityForResult(args, REQUEST_ADVENTURES);
    }

    private void lockAdventure()
    {
        if(currentAdventure == 0)
            return;

        hideSelectedAdventure();
    }

    /**
     * @param rect if null, then the rect has already been set
     */
    private void setPaddings(Rect rect)
    {
        if(Shared.getConfig().isNationalParks())
            return;

        if(rect != null)
        {
            if(screenRect.ok)
                return;

            // Only the visible frame's top is used; screenRect.top here is replaced by that top
            // plus the action bar height, dropping the status bar height estimated in
            // getWindowRect.
            screenRect.top = rect.top + screenRect.actionbar;
            screenRect.ok = true;
        }

        RelativeLayout frameControls = super.findViewById(R.id.frameControlsTop);
        frameControls.setPadding(0, screenRect.top, 0, 0);

        mapScaleBarLayer.getRenderer().setOffset(CanvasAdapter.getScale(), screenRect.top);

        if(mainDrawerFrame != null)
            mainDrawerFrame.setPadding(0, screenRect.top, 0, 0);
    }

    /**
     * Adjusts the paddings once the window layout is known
     */
    private void setOutlook()
    {
        ViewTreeObserver observer = super.findViewById(R.id.frameMain).getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                setPaddings(rect);
            }
        });

        // screenRect is assigned after the listener is registered; this works because layout
        // callbacks run later on the UI thread, after this method returns.
        screenRect = getWindowRect();
    }

    public InRect getWindowRect()
    {
        InRect rc = new InRect();

        Resources resources = getResources();
        // The system status bar height is read from the platform dimen; when it is missing top
        // starts at 0 and the status bar background view is not resized.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            rc.top = resources.getDimensionPixelSize(resourceId);
            setStatusBarBackground(rc.top);
        }

        super.getActionBar();
        TypedArray styledAttributes = super.getTheme().obtainStyledAttributes(new int[]
                {
                        android.R.attr.actionBarSize
                });
        rc.actionbar = (int)styledAttributes.getDimension(0, 0f);
        rc.top += rc.actionbar;
        styledAttributes.recycle();

        String resourceName = "navigation_bar_height";
        boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The navigation bar has separate platform dimensions for portrait and landscape; missing
        // resources leave bottom at 0.
        if(!portrait)
            resourceName += "_landscape";
        resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if(resourceId > 0)
            rc.bottom = resources.getDimensionPixelSize(resourceId);

        return rc;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        clearMapTiles();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Tiles are cleared for every trim level except TRIM_MEMORY_MODERATE.
        if(level != TRIM_MEMORY_MODERATE)
            clearMapTiles();
    }


    private enum ContextMenuType
    {
        Compass, Coordinates, Statistics
    }

    public Map getMap() {
        return map;
    }

    private synchronized void clearMapTiles() {
    }

    /**
     * Returns null when the SVG cannot be turned into a bitmap; the marker is anchored at its
     * lower-left corner.
     */
    private MarkerSymbol createMapSymbol(String svgMemory) {
        AndroidBitmap b = SvgBitmap.createMapBitmap(svgMemory, SvgBitmap.ViewType.Medium);
        if (b == null) {
            return null;
        }
        return new MarkerSymbol(b, MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
    }

    /**
     * Always returns true. If an edit is already running, a new measurement is not started. The
     * info dialog is shown without waiting for it, and the measurement starts right away.
     */
    private boolean startMeasurement() {
        if (PathEditor.isInEdit()) {
            return true;
        } else {
            final Preferences prefs = Preferences.instance();
            final boolean msgMeasurement = prefs.getBoolean("suppressInformForMeasurement", false);
            if (!msgMeasurement) {
                final DialogMessage d = new DialogMessage();
                d.setParams(super.getString(R.string.msg_measure_info), R.string.label_ok);
                d.setCheckBox(true, true);
                d.setOnDialogMessageListener(new DialogMessage.DialogMessageInterface() {

                    @Override
                    public void onChecked(boolean isChecked) {
                        // The preference stores the opposite of the checkbox, so a checked box
                        // means the dialog keeps showing.
                        prefs.setBoolean("suppressInformForMeasurement", !isChecked);
                    }

                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onNeutral() {
                    }

                });
                d.show(super.getFragmentManager(), "MsgMeasurement");
            }
            pathEditor.start(PathEditor.EditTypeEnum.Measure);
            return true;
        }
    }

    /**
     * Only while an adventure is active (currentAdventure != 0). Vibration happens only when
     * enableIntercept returns true, and latitude and longitude are not used here.
     */
    private void showMapContextMenu(double latitude, double longitude) {
        if (currentAdventure != 0) {
            final boolean b = adventureTouchIntercept.enableIntercept(true);
            if (b) {
                final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Start immediately, vibrate for 100 ms, then pause for 85 ms
                    long[] pattern = {0, 100, 85};
                    // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
                    vibrator.vibrate(pattern, -1);
                }
            }
        }
    }

    private void onMapContextMenu(final long action, final double latitude, final double longitude) {
        if (action == R.id.action_measure_start) {
            startMeasurement();
        } else if (action == R.id.action_search_near) {
            searchNear(latitude, longitude, true);
        } else if (action == R.id.action_search_map) {
            searchMap(latitude, longitude);
        }
    }

    /**
     * A compass tap cycles OFF to NORTH, NORTH to 2D, 2D to 3D, and 3D back to NORTH. When the
     * compass is OFF, the last mode is used as the starting point, and a toast names the mode that
     * was selected.
     */
    private void showCompassContextMenu() {
        Compass.Mode mode = compass.getMode();
        if (mode == Compass.Mode.OFF) {
            mode = compass.getLastMode(false);
        }
        lockPositionOnMap(true, false);

        // -1 means no known mode matched, so no toast is shown.
        int text = -1;
        if (mode == Compass.Mode.OFF) {
            text = R.string.label_compass_north_up;
            onContextItemSelected(R.id.action_compass_enable_north);
        } else if (mode == Compass.Mode.NORTH) {
            text = R.string.label_compass_enable_2d;
            onContextItemSelected(R.id.action_compass_enable_2d);
        } else if (mode == Compass.Mode.C2D) {
            text = R.string.label_compass_enable_3d;
            onContextItemSelected(R.id.action_compass_enable_3d);
        } else if (mode == Compass.Mode.C3D) {
            text = R.string.label_compass_north_up;
            onContextItemSelected(R.id.action_compass_enable_north);
        }
        if(text != -1){
            NQToast.makeText(this, this.getString(text), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStatisticsContextMenu() {
        hideMenus();

        final ContextMenu menu = new ContextMenu();
        menu.setContext(this);
        menu.add(R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a, (statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b, (statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {

            @Override
            public void onClick(final int action, ContextMenu.CheckState state) {
                onContextItemSelected(action);
            }

        });
        menu.show(super.getFragmentManager(), "Statistics");
    }

    private void showCoordinatesContextMenu() {
        hideMenus();

        final ContextMenu menu = new ContextMenu();
        menu.setContext(this);
        menu.add(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd,
                (coordinatesType == Shared.CoordinatesType.DD ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm,
                (coordinatesType == Shared.CoordinatesType.DMM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms,
                (coordinatesType == Shared.CoordinatesType.DMS ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));

        // The EGSA option is offered only in the Greece configuration and only when Greece is
        // among the installed map regions; it is added at most once.
        if (Shared.getConfig().isTopoguideGreece()) {
            final AppBase app = AppBase.instance();
            final MapRegion[] mapRegions = app.getMapRegions();
            for (final MapRegion region : mapRegions) {
                if (region == MapRegion.Greece) {
                    menu.add(R.id.action_coordinates_type_egsa, 0, R.string.label_settings_position_info_egsa,
                            (coordinatesType == Shared.CoordinatesType.EGSA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
                    break;
                }
            }
        }

        menu.add(R.id.action_coordinates_type_utm, 0, R.string.label_settings_position_info_utm,
                (coordinatesType == Shared.CoordinatesType.UTM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));

        menu.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {

            @Override
            public void onClick(final int action, ContextMenu.CheckState state) {
                onContextItemSelected(action);
            }

        });
        // The same tag as the statistics menu is used here.
        menu.show(super.getFragmentManager(), "Statistics");
    }


    /**
     * UTM uses its own text view, txtStatusUtm; the other coordinate formats use txtStatusLatitude and
     * txtStatusLongitude. A null view is skipped.
     */
    private void setCoordinatesControls(final Shared.CoordinatesType type) {

        final boolean utm = (type == Shared.CoordinatesType.UTM);
        if (txtStatusLatitude != null) {
            txtStatusLatitude.setVisibility((utm ? View.INVISIBLE : View.VISIBLE));
        }
        if (txtStatusLongitude != null) {
            txtStatusLongitude.setVisibility((utm ? View.INVISIBLE : View.VISIBLE));
        }
        if (txtStatusUtm != null) {
            txtStatusUtm.setVisibility((utm ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * The status is refreshed from the tracker's last known data before the choice is saved; the
     * type is stored as its integer value written as a string.
     */
    private boolean setCoordinates(final Shared.CoordinatesType type) {
        coordinatesType = type;
        setCoordinatesControls(coordinatesType);
        showStatus(tracker.getLastKnownLocation(), tracker.getTrackingData(), false);

        final Preferences prefs = Preferences.instance();
        prefs.setCoordinatesOutput(Integer.toString(type.getIntValue()));
        return true;
    }

    /**
     * All three frames are hidden first so that exactly one of them is shown for a known type.
     */
    private boolean setStatistics(final Shared.StatisticsType type) {
        statisticsType = type;
        final Preferences prefs = Preferences.instance();
        prefs.setStatisticsType(type);
        frameCoordinates.setVisibility(View.INVISIBLE);
        frameGpsInfo.setVisibility(View.INVISIBLE);
        frameStatistics.setVisibility(View.INVISIBLE);
        if (type == Shared.StatisticsType.TypeA) {
            frameCoordinates.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeB) {
            frameGpsInfo.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeC) {
            frameStatistics.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * This mirrors onContextItemSelected(MenuItem) for custom menus that give only an action id.
     * Coordinate and statistics ids return early; any other id falls through to the compass
     * handling, so an unknown id still re-saves the current compass mode, recenters or resets the
     * arrow, and refreshes the map.
     */
    public boolean onContextItemSelected(final long action) {
        if (action == R.id.action_coordinates_type_dd) {
            return setCoordinates(Shared.CoordinatesType.DD);
        } else if (action == R.id.action_coordinates_type_dmm) {
            return setCoordinates(Shared.CoordinatesType.DMM);
        } else if (action == R.id.action_coordinates_type_dms) {
            return setCoordinates(Shared.CoordinatesType.DMS);
        } else if (action == R.id.action_coordinates_type_egsa) {
            return setCoordinates(Shared.CoordinatesType.EGSA);
        } else if (action == R.id.action_coordinates_type_utm) {
            return setCoordinates(Shared.CoordinatesType.UTM);
        }

        if (action == R.id.action_statistics_type_a) {
            return setStatistics(Shared.StatisticsType.TypeA);
        } else if (action == R.id.action_statistics_type_b) {
            return setStatistics(Shared.StatisticsType.TypeB);
        } else if (action == R.id.action_statistics_type_c) {
            return setStatistics(Shared.StatisticsType.TypeC);
        }

        // The compass disable action leaves mode as it is and only resets rotation and tilt. North
        // resets both, 2D resets only tilt, and 3D keeps the current rotation and tilt.
        Compass.Mode mode = compass.getMode();
        if (action == R.id.action_compass_disable) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
        } else if (action == R.id.action_compass_enable_north) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
            mode = Compass.Mode.NORTH;
        } else if (action == R.id.action_compass_enable_2d) {
            map.viewport().setTilt(0);
            mode = Compass.Mode.C2D;
        } else if (action == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        }
        compass.setMode(mode);
        Preferences.instance().setCompassMode(mode);
        // When the compass is off, the arrow is reset to zero; for any other mode the view
        // recenters on the location.
        if (mode == Compass.Mode.OFF) {
            compass.adjustArrow(0f, 0f);
        } else {
            centerLocation(true);
        }
        refreshMap();

        return true;
    }

    /**
     * Menu-based twin of onContextItemSelected(long); a change to one should be made in the other
     * too.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int action = item.getItemId();
        if (action == R.id.action_coordinates_type_dd) {
            return setCoordinates(Shared.CoordinatesType.DD);
        } else if (action == R.id.action_coordinates_type_dmm) {
            return setCoordinates(Shared.CoordinatesType.DMM);
        } else if (action == R.id.action_coordinates_type_dms) {
            return setCoordinates(Shared.CoordinatesType.DMS);
        } else if (action == R.id.action_coordinates_type_egsa) {
            return setCoordinates(Shared.CoordinatesType.EGSA);
        } else if (action == R.id.action_coordinates_type_utm) {
            return setCoordinates(Shared.CoordinatesType.UTM);
        }

        if (action == R.id.action_statistics_type_a) {
            return setStatistics(Shared.StatisticsType.TypeA);
        } else if (action == R.id.action_statistics_type_b) {
            return setStatistics(Shared.StatisticsType.TypeB);
        } else if (action == R.id.action_statistics_type_c) {
            return setStatistics(Shared.StatisticsType.TypeC);
        }

        Compass.Mode mode = compass.getMode();
        if (action == R.id.action_compass_disable) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
        } else if (action == R.id.action_compass_enable_north) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
            mode = Compass.Mode.NORTH;
        } else if (action == R.id.action_compass_enable_2d) {
            map.viewport().setTilt(0);
            mode = Compass.Mode.C2D;
        } else if (action == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        }
        compass.setMode(mode);
        Preferences.instance().setCompassMode(mode);
        if (mode != Compass.Mode.OFF) {
            centerLocation(true);
        } else {
            compass.adjustArrow(0f, 0f);
        }
        refreshMap();

        return true;
    }

    private void registerMapView(MapView mapView) {
        map = mapView.map();
        final MapPosition pos = Preferences.getMapPosition();
        // Position 0,0 counts as "no saved position": the saved position is used only when both
        // latitude and longitude are non-zero, so a saved point on the equator or the prime
        // meridian is ignored and falls through to the boundary or default position.
        if (pos.getLatitude() != 0 && pos.getLongitude() != 0) {
            map.setMapPosition(pos);
            firstPointFixed = true;
        } else {
            final Boundary boundary = Preferences.instance().getAdventureBoundary();
            if (boundary != null && boundary.isValid()) {
                // firstPointFixed is set here even though the camera only moves after the delay;
                // the default-position branch below leaves it unchanged.
                firstPointFixed = true;
                // The first animation waits 2000 ms and is then posted to the UI thread, because
                // map animation has to run there; the animation itself lasts 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityMap.this.runOnUiThread(new Runnable() {
                            public void run() {
                                map.animator().animateTo(1000, boundary);
                            }
                        });
                    }
                }, 2000);
            } else {
                final MapPosition p = DefaultMapPosition.getPotition();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityMap.this.runOnUiThread(new Runnable() {
                            public void run() {
                                map.animator().animateTo(1000, p);
                            }
                        });
                    }
                }, 2000);
            }
        }
    }

    private void clearLayers() {
        if (bitmapLayer != null) {
            map.layers().remove(bitmapLayer);
            bitmapLayer.setOnMapTouchEvent(null);
            bitmapLayer.onDetach();
            bitmapLayer = null;
        }

        // This runs after the bitmap layer is detached and before the vector layers are removed,
        // so the reference fields are still set when it runs; each field is set to null right
        // after its layer is removed so later code sees the layer as gone.
        onMapPreparedStart(map, false);
        // The scale bar layer is removed but its field stays set, unlike the other layers.
        if (mapScaleBarLayer != null) {
            map.layers().remove(mapScaleBarLayer);
        }
        removeLayer(gridLayer);
        gridLayer = null;
        removeLayer(shaderLayer);
        shaderLayer = null;
        removeLayer(contoursLayer);
        contoursLayer = null;
        removeLayer(contoursLabelLayer);
        contoursLabelLayer = null;
        removeLayer(baseLayer);
        baseLayer = null;
        removeLayer(lineLayer);
        lineLayer = null;
        removeLayer(buildingLayer);
        buildingLayer = null;
        removeLayer(labelLayer);
        labelLayer = null;

        removeLayer(topoBaseLayer);
        topoBaseLayer = null;
        removeLayer(topoLineLayer);
        topoLineLayer = null;
        removeLayer(topoLabelLayer);
        topoLabelLayer = null;

    }


    private void setTheme() {
        // Raster maps don't have a theme
        if (mapItem.getMapType() == Shared.MapType.Raster) {
            return;
        }

        final Preferences preferences = Preferences.instance();
        Themes theme = preferences.getVectopMapTheme();

        // The theme stored in preferences is made to match the map: an sollerix map always gets an
        // sollerix theme and any other map a non-sollerix one, and the correction is written back
        // so it persists.
        if (mapItem.isSollerix() && !theme.isSollerix()) {
            theme = Themes.SOLLERIX;
            preferences.setVectopMapTheme(theme);
        } else if (!mapItem.isSollerix() && theme.isSollerix()) {
            theme = Themes.DEFAULT;
            preferences.setVectopMapTheme(theme);
        }

        final IRenderTheme renderTheme = ThemeLoader.load(theme);
        // Text is scaled by the font preference from settings before the theme is applied to the
        // map.
        renderTheme.scaleTextSize(Preferences.instance().getVectorMapFont());

        map.setTheme(renderTheme, true);
    }

    /**
     * Builds the map and its layers. Layers are added in drawing order, so each one is drawn above
     * those added before it; moving an add changes what covers what and which layer's markers sit
     * on top.
     */
    private void createMap() {
        mapView = super.findViewById(R.id.mapView);

        registerMapView(mapView);

        // The map has to be chosen before the layers are built, since the layers below take map
        // and mapView.
        changeMap(Preferences.getMapName());

        // symbol shared by markers
        MarkerSymbol markerSymbol = SvgBitmap.createAdventureMapBitmap(null, SvgBitmap.ViewType.Map);
        // The start and stop flag symbols are shared by the adventure sections and route steps
        // layers.
        MarkerSymbol flagStartSymbol = createMapSymbol("adventures/flag_start");
        MarkerSymbol flagStopSymbol = createMapSymbol("adventures/flag_stop");

        //
        // create & add layers in correct order
        //
        allAdventuresLayer = new AdventuresLayer(map, adventuresGestureListener);
        map.layers().add(allAdventuresLayer);

        searchLinesLayer = new SearchLinesLayer(map);
        map.layers().add(searchLinesLayer);

        // add a layer for related adventures
        relatedAdventuresLayer = new RelatedAdventuresLayer(map);
        map.layers().add(relatedAdventuresLayer);

        tracksLayer = new TracksLayer(mapView, tracksGestureListener);
        map.layers().add(tracksLayer);

        routeLayer = new RouteLayer(map, routeGestureListener);
        map.layers().add(routeLayer);

        selectedAdventureLineLayer = new AdventureLayer(map);
        map.layers().add(selectedAdventureLineLayer);

        // add location tracking layer
        trackingLayer = new TrackingLayer(map);
        map.layers().add(trackingLayer);

        // set cross layer
        crossLayer = new CrossOverlay(this);
        map.layers().add(crossLayer);

        TrackEditorLayer trackEditorLayer = new TrackEditorLayer(map);
        map.layers().add(trackEditorLayer);

        waypointsLayer = new WayPointsLayer(mapView, WayPointCategories.all(this, false), waypointGestureListener);
        map.layers().add(waypointsLayer);

        poisLayer = new PoisLayer(mapView, poisGestureListener);
        map.layers().add(poisLayer);

        searchLayer = new SearchLayer(mapView, searchGestureListener);
        map.layers().add(searchLayer);

        appsLayer = new AppsLayer(mapView, appsGestureListener);
        map.layers().add(appsLayer);

        // add selected adventure sections Layer
        selectedAdventureSectionLayer = new AdventureSectionsLayer(mapView, flagStartSymbol, flagStopSymbol, adventurePhotoMarkerGestureListener);
        map.layers().add(selectedAdventureSectionLayer);

        // add selected route
        selectedRouteStepsLayer = new RouteStepsLayer(mapView, flagStartSymbol, flagStopSymbol, routeStepsMarkerGestureListener);
        map.layers().add(selectedRouteStepsLayer);

        // visible pois layer
        visiblePoisLayer = new VisiblePoisLayer(mapView, visiblePoisGestureListener);
        map.layers().add(visiblePoisLayer);

        relatedAdventuresPointsLayer = new RelatedAdventuresPointsLayer(map, markerSymbol, relatedAdventureMarkerGestureListener);
        map.layers().add(relatedAdventuresPointsLayer);

        // adventure points layer
        adventuresLayer = new AdventuresPointsLayer(map, markerSymbol, adventureMarkerGestureListener);
        map.layers().add(adventuresLayer);

        // search points layer
        searchPointsLayer = new SearchPointsLayer(map, markerSymbol);
        map.layers().add(searchPointsLayer);

        // sites layer
        sitesLayer = new SitesLayer(mapView, sitesGestureListener);
        map.layers().add(sitesLayer);
        
        // target layer
        targetLayer = new TargetLayer(mapView, targetGestureListener);
        map.layers().add(targetLayer);

        // signs layer
        if (Shared.getConfig().supportsSigns()) {
            if(Shared.getConfig().signType() == Sign.Type.Simple) {
                // work items & checklist point layer
                workItemsLayer = new WorkItemsLayer(mapView, workItemsGestureListener);
                map.layers().add(workItemsLayer);
                lqtPointsLayer = new LqtPointsLayer(mapView, lqtPointsGestureListener);
                map.layers().add(lqtPointsLayer);
            }
            signsLayer = new SignsLayer(mapView, signsGestureListener);
            map.layers().add(signsLayer);
        }

        // The user location layer is only created when fcmLocation is on; userLocationLayer stays
        // null otherwise.
        if (Shared.getConfig().fcmLocation()) {
            userLocationLayer = new UserLocationLayer(mapView, userLocationMarkerGestureListener);
            userLocationLayer.addLocations(userLocations);
            map.layers().add(userLocationLayer);
        }

        // Layers from the app variant go above the shared layers but below the point editor, goto
        // overlay and compass.
        appImpl.addMapLayers(mapView);

        PointEditorLayer pointEditorLayer = new PointEditorLayer(mapView);
        map.layers().add(pointEditorLayer);

        gotoOverlay = new TnGoToOverlay(this, AndroidGraphics.drawableToBitmap(this.getResources(), R.drawable.ic_pointer_goto));
        // The goto overlay starts hidden.
        gotoOverlay.setEnabled(false);
        map.layers().add(gotoOverlay);

        compass = new Compass(this, map);
        // Compass rotation and tilt changes are forwarded to the map animation.
        compass.set_callback(new Compass.ICompassListener() {
            public void OnRotate(Float bearing, Float tilt) {
                animateMap(bearing, tilt);
            }
        });
        View view = compass.getView();
        view.setTag(ContextMenuType.Compass);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCompassContextMenu();
            }
        });

        // Checking images needs a loaded map item and is skipped when there is none.
        if (mapItem != null)
            checkImagesMap(mapItem.getMapId());

        // map scale bar
        mapScaleBar = new TnMapScaleBar(mapView.map());
        mapScaleBar.setScaleBarMode(TnMapScaleBar.ScaleBarMode.SINGLE);
        mapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_CENTER);

        mapScaleBarLayer = new MapScaleBarLayer(mapView.map(), mapScaleBar);
        // The scale bar renderer is placed at the top left, although the bar's own position is set
        // to bottom centre.
        mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.TOP_LEFT);
        // The scale bar layer is always added; the preference only decides whether it is enabled.
        mapScaleBarLayer.setEnabled(Preferences.instance().getDisplayMapScale());
        mapView.map().layers().add(mapScaleBarLayer);

        setPaddings(null);

        // The location layer is built with the compass, after the scale bar, so it is drawn above
        // everything except the compass.
        locationLayer = new TnLocationLayer(map, compass);
        map.layers().add(locationLayer);

        map.layers().add(compass); // added last so it is drawn above the other layers

        // map events bindings
        map.input.bind(this);
        map.events.bind(this);

        initTracker();

        // The waypoint and work refreshes run after the tracker starts and the layers are in
        // place, because they fill those layers.
        waypointsLayer.refresh();

        refreshWorkInstance();

        setupCrossLayer(null, false);

        loadAdventures();

        // The path editor is made last, from the track and point editor layers created above;
        // pathEditor is null until createMap finishes.
        pathEditor = new PathEditor(trackEditorLayer, pointEditorLayer, this);
    }

    /**
     * Without regions the subtitle falls back from the tag text to the app name, then to the map
     * title when that text is empty; with regions the title is the single selected tag's name, or
     * the app name when there are zero or several tags.
     */
    public void setSubTitle() {
        if (!AppBase.instance().needsRegion()) {
            String subTitle = Shared.getConfig().selectedTags().applicationShortText();
            if(subTitle == null)
                subTitle = super.getString(R.string.app_name);
            // An empty tag text, as opposed to null, makes the map title the subtitle, but only
            // when a map is loaded.
            if(subTitle.length() == 0 && mapItem != null)
                subTitle = mapItem.getTitle();
            if(mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        } else {
            String title;

            // set application header title
            AdventureTag tags[] = Shared.getConfig().selectedTags().tags(true);
            if (tags.length == 1)
                title = tags[0].getName();
            else
                title = super.getString(R.string.app_name);
            if (mainDrawerToggle != null)
                mainDrawerToggle.setTitle(title);

            // set application header subtitle
            String subTitle = mapItem.getTitle();
            if (subTitle != null && mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        }
    }

    private void checkValidBoundary() {
        // Runs only for raster maps while isGreekMap is set; mapItem must be non-null here, as it
        // is read without a check.
        if(mapItem.getMapType() != Shared.MapType.Raster)
            return; //no zoom boundary for vector maps
        if(!isGreekMap)
            return; // no zoom boundary for other than greek maps

        MapPosition mapPosition = map.getMapPosition();
        int z = mapPosition.getZoomLevel();
        GeoPoint geoPoint = mapPosition.getGeoPoint();
        // Only switch back when zoomed in past level 7 and the centre lies inside the Greek area;
        // otherwise a Greek map is swapped for "outdoors" below.
        if(z > 7 && GeoPointUtils.contains(AppMapInfo.greekGeoPoints(), geoPoint)) {
            // The map id saved before leaving the Greek map is restored once and then cleared, so
            // a later pass inside the area does not switch again.
            if (oldMapItem != null) {
                changeMap(oldMapItem, false);
                oldMapItem = null;
            }
        } else if(mapItem.isGreek()) {
            // Remember the Greek map id before swapping, so zooming back in inside the area can
            // return to it.
            oldMapItem = mapItem.getMapId();
            // The false flag is passed the same way on both switches here, unlike changeMapInner
            // and changeMap(String), which pass true.
            changeMap("outdoors", false);
        }
    }

    /**
     * Reloads the map named in the preferences, passing true.
     */
    private void changeMapInner() {
        changeMap(Preferences.getMapName(), true);
    }

    private void changeMap(String map) {
        changeMap(map, true);
    }

    private void changeMap(String id, boolean saveInPrefs)
    {
        // Choosing the map that is already shown does nothing, so layers, caches and the saved
        // preference stay as they are.
        if(mapItem != null && mapItem.getMapId().equals(id))
            return;

        // Tiles of the previous map are dropped before mapItem is replaced, so the old source is
        // cleared while it is still the current one.
        clearMapTiles();

        mapItem = MapSource.instance().getMap(id);
        checkImagesMap(id);
        MapIndex.create(mapItem);
        TileValidator.setMapCanDownloadOutOfRegion(mapItem.downloadOutOfBoubdary());

        if(saveInPrefs)
        {
            isGreekMap = mapItem.isGreek();
            Preferences.setMapName(id);
        }
        // Every layer is removed before the new stack is built, so layers of the old map type are
        // not left on screen.
        clearLayers();

        setSubTitle();

        
        if(mapItem.getMapType() == Shared.MapType.Raster)
        {
        	MapRenderer.setBackgroundColor(0xFFC1C1BE);
        	
        	mapStorage = new TnMapStorage();
            cache = new TnTileCache(mapStorage, mapItem);
            // The cache size passed here is 1024 * 16 = 16384. The vector cache below uses the
            // same value and the shader cache uses 1024 * 4 = 4096.
            cache.setCacheSize(1024L * 16L);
            mapItem.setCache(cache);

            gridLayer = new TileGridLayer(map, 0xFFB6B6B3, 2.4f, 12);

            bitmapLayer = new TnBitmapTileLayer(map, mapItem, 4);
            bitmapLayer.setOnMapTouchEvent(this);
            
            // The grid goes at index 0 and the bitmap tiles at index 1, so raster tiles draw over
            // the grid and under any layer added later.
            addLayer(0, gridLayer);
            addLayer(1, bitmapLayer);

            // The boundary is checked only when the user chose the map, not when the map is
            // restored without saving the preference.
            if(saveInPrefs)
            	checkValidBoundary();
        }
        else
        {
        	if(cache != null)
        		cache = null;
        	
        	if(mapStorage != null)
        		mapStorage = null;
        	
            MapRenderer.setBackgroundColor(0xFFF3F3EF);

            if(mapItem.getMapType() == Shared.MapType.VectorVtm)
            {
            	OSciMap4TileSource source = new OSciMap4TileSource();
            	// This local cache hides the cache field, so the field keeps the null set just
            	// above while the vector source gets its own cache.
            	VtmTileCache cache = new VtmTileCache(this, "osm", Shared.getConfig().applicationTag() + ".map");
            	cache.setCacheSize(1024L * 16L);
            	source.setCache(cache);

                baseLayer = new TnVectorTileLayer(map, source);
                baseLayer.setOnMapTouchEvent(this);
                buildingLayer = new BuildingLayer(map, baseLayer);
                labelLayer = new LabelLayer(map, baseLayer);

                addLayer(baseLayer);
                addLayer(buildingLayer);
                addLayer(labelLayer);
            }
            else
            {
            	String base = mapItem.getPath();
                MapFileTileSource mapSource = mapItem.getMapTileSource();
                mapSource.setPreferredLanguage(LocaleUtils.getLocale().getLanguage());
                mapSource.setMapFile(base);
                mapSource.open();
                MapInfo mapInfo = mapSource.getMapInfo();
                File topoFile = null;
                
                // split maps keep their topographic data in a separate file
                if(mapInfo instanceof MapFileInfo)
            	{
            		if(((MapFileInfo)mapInfo).mapSplit)
            		{
            			topoFile = Vector.getTopoFile(base);
            		}
            	}
                
                MapFileTileSource topoSource = null;
                if(topoFile != null)
                {
                	// getMapTileSource is called a second time here. If it returns the same object
                	// as mapSource, opening the topographic file would redirect the base source as
                	// well.
                	topoSource = mapItem.getMapTileSource();
                	topoSource.setPreferredLanguage(LocaleUtils.getLocale().getLanguage());
                	topoSource.setMapFile(topoFile.getAbsolutePath());
                    topoSource.open();
                }

                File contoursFile = Vector.getContoursFile(base);
                if(contoursFile != null)
                {
                	MapFileTileSource contoursMapSource = new MapFileTileSource();
                	contoursMapSource.setMapFile(contoursFile.getAbsolutePath());
                	contoursLayer = new TnVectorTileLayer(map, contoursMapSource);
                    contoursLabelLayer = new LabelLayer(map, contoursLayer);
                }

                File shaderFile = Vector.getSharderFile(mapItem.getPath());
                if(shaderFile != null)
                {
                	OSciMap4TileSource shaderSource = new OSciMap4TileSource();
                	ShaderTileCache cache = new ShaderTileCache(shaderFile);
                	cache.setCacheSize(1024L * 4L);
                	shaderSource.setCache(cache);
                	shaderLayer = new BitmapTileLayer(map, shaderSource);
                }

                if(topoSource != null)
                {
                	topoBaseLayer = new TnVectorTileLayer(map, topoSource);
                    // The topographic base layer is added before the main base layer, so it draws
                    // underneath everything that follows.
                    addLayer(topoBaseLayer);
                    topoLineLayer = new TnLineVectorTileLayer(map, topoSource);
                    topoLabelLayer = new LabelLayer(map, topoBaseLayer);
                }

                baseLayer = new TnVectorTileLayer(map, mapSource);
                baseLayer.setOnMapTouchEvent(this);
                lineLayer = new TnLineVectorTileLayer(map, mapSource);
                buildingLayer = new BuildingLayer(map, baseLayer);
                labelLayer = new LabelLayer(map, baseLayer);

                // Draw order runs from bottom to top: base, contours, shading, lines, topographic
                // lines, contour labels, topographic labels, buildings, labels. Labels come last
                // so nothing covers them.
                addLayer(baseLayer);
                if(contoursLayer != null)
                	addLayer(contoursLayer);

                if(shaderLayer != null)
                	addLayer(shaderLayer);
                addLayer(lineLayer);

                if(topoLineLayer != null)
                    addLayer(topoLineLayer);

                if(contoursLabelLayer != null)
                	addLayer(contoursLabelLayer);
                

                if(topoLabelLayer != null)
                    addLayer(topoLabelLayer);

                addLayer(buildingLayer);
                addLayer(labelLayer);
                
                MapPosition mp = map.getMapPosition();
                // A zero latitude or longitude is taken to mean that no position is set yet, so
                // the view animates over one second to fit the map's bounding box.
                if(mp.getLatitude() == 0 || mp.getLongitude() == 0)
                	animateMap(1000L, new Boundary(mapSource.getMapInfo().boundingBox));
            }

            if(saveInPrefs)
            	setTheme();
        }


        // The current zoom is clamped to the new map's maximum. For example, zoom 18 on a map
        // whose maximum is 16 is reset to 16 before redrawing.
        MapPosition curPosition = map.getMapPosition();
        if(curPosition.zoomLevel > mapItem.getMaximumZoomLevel())
        {
        	curPosition.setZoomLevel(mapItem.getMaximumZoomLevel());
        	map.setMapPosition(curPosition);
        }

        // After the layers are rebuilt, the map is cleared and the overlays are re-added through
        // onMapPreparedStart. The scale bar is added last so it stays on top.
        map.clearMap();
        onMapPreparedStart(map, true);
        if(mapScaleBarLayer != null)
        	map.layers().add(mapScaleBarLayer);
        map.updateMap(true);
        refreshNavigationMain();
    }

    /**
     * Appends the layer at the end of the list, which places it above every layer already added.
     */
    private void addLayer(Layer layer)
    {
        Layers layers = map.layers();
        layers.add(layers.size(), layer);
    }

    private void addLayer(int index, Layer layer)
    {
        map.layers().add(index, layer);
    }

    /**
     * Disables the layer and then removes it. A null layer is ignored, and any exception during
     * removal is swallowed so teardown can continue.
     */
    private void removeLayer(Layer layer)
    {
    	if(layer == null)
    		return;
    	
        try
        {
        	layer.setEnabled(false);
        	map.layers().remove(layer);
        }
        catch(Exception ex)
        {}
    }

    protected boolean selectMap()
    {
        Intent intent = new Intent(this, ActivitySelectMap.class);
        super.openActivityForResult(intent, REQUEST_MAP);
        return true;
    }

    private boolean showProfiles()
    {
        Intent intent = new Intent(this, ActivityProfiles.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showSigns()
    {
        Intent intent = Shared.createTopIntent(this, ActivitySigns.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showAdventures()
    {
    	// If the viewport bounding box is not available yet, nothing is opened, but the call still
    	// reports true as handled.
    	BoundingBox currentBB = map.getBoundingBox(0);
    	if(currentBB == null)
    		return true;
    	
        Intent intent = Shared.createAdventuresIntent(this);

        intent.putExtra("lat_min", currentBB.getMinLatitude());
        intent.putExtra("lat_max", currentBB.getMaxLatitude());
        intent.putExtra("lon_min", currentBB.getMinLongitude());
        intent.putExtra("lon_max", currentBB.getMaxLongitude());
        super.openActivityForResult(intent, REQUEST_ADVENTURES);
        return true;
    }

    public boolean showSites()
    {
        Intent intent = Shared.createTopIntent(this, ActivitySites.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showFavorites()
    {
        Intent intent = Shared.createTopIntent(this, ActivityFavorites.class);
        super.openActivityForResult(intent, REQUEST_FAVORITES);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(menuAction(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    protected boolean showData()
    {
        Intent intent = Shared.createTopIntent(this, ActivityData.class);
        super.openActivityForResult(intent, REQUEST_DATA);
        return true;
    }

    private boolean showSettings()
    {
        Intent intent = new Intent(this, ActivityPreference.class);
        super.openActivityForResult(intent, 5001);
        return true;
    }
    
	/**
	 * Only acts when the compass is in a centring mode. It turns the mode off, releases the
	 * position lock and tells the user.
	 */
	public void disableAutoCenterCompass()
	{
		if(compass.getMode() != Compass.Mode.OFF)
		{
            compass.setMode(Compass.Mode.OFF);
            lockPositionOnMap(false, false);
            NQToast.makeText(this, getString(R.string.label_compass_center), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * A missing or blank BOUNDARY_COMMAND gives an empty string here. The code only animates when
	 * parsing returns a non-null, valid boundary, and then it stops auto-centring so the compass
	 * does not pull the view back.
	 */
	private void checkForBoundaryArgs(Bundle bundle)
	{
		String boundaryParams = bundle.getString("BOUNDARY_COMMAND", "");
        Boundary boundary = Boundary.fromString(boundaryParams);
		if(boundary != null && boundary.isValid())
		{
			map.animator().animateTo(boundary);
			disableAutoCenterCompass();
		}
		
	}


	private void refreshLqtPointInner(long id) {
		if(lqtPointsLayer == null)
			return;
		
		lqtPointsLayer.replaceItem(id);
		
	}
	
	private void refreshWorkItemInner(long id) {
		if(workItemsLayer == null)
			return;
		
		workItemsLayer.replaceItem(id);
		
	}

	private void deleteWorkItemInner(long id) {
		if(workItemsLayer == null)
			return;
	
		workItemsLayer.removeItem(id);
		
	}

	private void deleteLqtPointInner(long id) {
		if(lqtPointsLayer == null)
			return;
	
		lqtPointsLayer.removeItem(id);
		
	}

	/**
	 * The request codes are handled one after another. The REQUEST_MAP branch returns early, so the
	 * checks after it never run for a map selection.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any child activity clears the paused flag before any result is handled.
        paused = false;
        
        if(resultCode == RESULT_OK && requestCode == 11002)
        {
        	selectAdventureTag(AppBase.instance().getAppImplementation().validatePurchase(data, false));
        }
        
        if(requestCode == REQUEST_SIGN_WORK_ITEM && resultCode == RESULT_OK && data != null)
        {
        	// An id of 0 means no single item was edited. In that case a deleted_id removes that
        	// one item, and if that is also 0 the whole work set is reloaded.
        	long editedId = data.getLongExtra("id", 0);
        	if(editedId == 0)
        	{
    			long deletedId = data.getLongExtra("deleted_id", 0);
    			if(deletedId == 0)
    				refreshWorkInstance();
    			else
    				deleteWorkItemInner(deletedId);
    		}
    		else
    			refreshWorkItemInner(editedId);
        }
        
        // This follows the same edited, deleted or reload rule as request 1005, but applies to the
        // LQT points layer.
        if(requestCode == REQUEST_SIGN_LQT && resultCode == RESULT_OK && data != null)
        {
        	long editedId = data.getLongExtra("id", 0);
        	if(editedId == 0)
        	{
    			long deletedId = data.getLongExtra("deleted_id", 0);
    			if(deletedId == 0)
    				refreshLqtInstance();
    			else
    				deleteLqtPointInner(deletedId);
    		}
    		else
    			refreshLqtPointInner(editedId);
        }
        
        if(requestCode == REQUEST_SIGN_WORKS && resultCode == RESULT_OK)
        {
        	this.refreshWorks();
        }
         
        if(requestCode == REQUEST_MAP && resultCode == RESULT_OK && data != null)
        {
            String s = data.getStringExtra("MAP_SOURCE");
            if(s != null)
            {
                changeMap(s, true);
                mapToolbar.setSelected(s);
            }
            return;
        }
        
        if(requestCode == REQUEST_ADVENTURES && resultCode == RESULT_OK && data != null)
        {
        	Bundle bundle = data.getExtras();
        	if(bundle == null)
        		return;
        	
        	if(bundle.getBoolean("ADVENTURES_FILTER", false))
        		loadAdventures();
        	// ADVENTURES_SHOW reopens the adventure list for the current viewport. Otherwise a
        	// non-zero ADVENTURES_SOURCE focuses that adventure.
        	if(bundle.getBoolean("ADVENTURES_SHOW", false))
        		showAdventures();
        	else
        	{
        		long id = bundle.getLong("ADVENTURES_SOURCE", 0);
        		if(id != 0)
        			showAdventure(id, bundle.getString("ADVENTURES_POI", ""));
        	}
        }
        
        
        if(requestCode == 5001 || requestCode == REQUEST_FAVORITES)
        	refreshSettings();

        if(requestCode == REQUEST_DATA && data != null)
        {
        	Bundle bundle;
        	try
        	{
        		// Reading the extras can throw, so any failure is treated the same as having no
        		// extras.
        		bundle = data.getExtras();
        	}
        	catch(Exception ex)
        	{
        		bundle = null;
        	}
            if(bundle == null)
                return;
            
            if(bundle.getBoolean("TRACK_CHANGE", false) && tracksLayer != null)
                tracksLayer.refresh();
            
            if(bundle.getBoolean("POINT_CHANGE", false) && waypointsLayer != null)
                waypointsLayer.refresh();

            // Ids must be positive to focus, because a missing key reads as 0.
            long trackId = bundle.getLong("TRACK_FOCUS");
            if(trackId > 0)
                showTrack(trackId);

            long pointId = bundle.getLong("POINT_FOCUS");
            if(pointId > 0)
                showWayPoint(pointId);

            checkForBoundaryArgs(bundle);
        }

        // Both adventure request codes pass the result on regardless of resultCode, and data may
        // be null here.
        if(requestCode == REQUEST_ADVENTURES)
            handleRequestAdventure(data);
        
        if(requestCode == 11002)
            handleRequestAdventure(data);
    }

    public void showPoi(long poiId)
    {
        SqlDatabase db = Database.openAdventuresReadable();
        // poiId is a long, so concatenating it can only produce a number in the query.
        Cursor c = db.rawQuery("select * from pois where _id = " + poiId, null);
        Poi poi = null;
        if(c.moveToFirst())
        	poi = new Poi(c);

        c.close();
        db.close();
        // If no row matches, poi stays null and showPoint returns without doing anything.
        showPoi(poi);
    }

    public void showPoi(Poi poi)
    {
        showPoint(poi, 1000, false);
    }

    public void showPoi(Poi poi, boolean manageAllAsActive)
    {
        showPoint(poi, 1000, true, manageAllAsActive);
    }

    /**
     * The addToLayer value passed in is ignored, so this overload always adds the point to the
     * layer.
     */
    public void showPoint(Poi poi, int duration, boolean addToLayer)
    {
    	showPoint(poi, duration, true, false);
    }
    
    public void showPoint(Poi poi, int duration, boolean addToLayer, boolean manageAllAsActive)
    {
    	if(map == null)
    		return;
    	
    	if(poi == null)
            return;

        // A selected adventure is hidden before jumping to a point, except while tracking is
        // running.
        if(currentAdventure != 0 && !tracker.isTracking())
        	hideSelectedAdventure();

        double lat = poi.getLatitude();
        double lon = poi.getLongitude();
        // A zero coordinate is treated as "no location", so a point lying exactly on the equator
        // or the prime meridian is never shown.
        if(lat == 0 || lon == 0)
            return;

        MapPosition mp = map.getMapPosition();
        mp.setPosition(lat, lon);
        // Zoom is raised to at least 16 but never lowered, so a closer view the user chose is
        // kept.
        if(mp.getZoomLevel() < 16)
            mp.setZoomLevel(16);

    	// The animation time is scaled from the requested duration by the distance to the target.
    	// With manageAllAsActive, the POI layer gets the same duration.
    	long newDuration = getAnimationDiff(mp, mp.getGeoPoint(), duration);
        // Only named POIs are added to the layer, so unnamed ones just move the map.
        if(poi.getName() != null && poi.getName().length() > 0 && addToLayer && poisLayer != null)
        {
        	if(manageAllAsActive)
        		poisLayer.addPoi(poi, newDuration);
        	else
        		poisLayer.addPoi(poi);
        }
        
        animateMap(newDuration, mp);
    }

    private void showWayPoint(long pointId) {
        SqlDatabase db = Database.openAdventuresReadable();
        WayPoint wayPoint = new WayPoint(db, pointId);
        db.close();

        selectWayPoint(wayPoint);
    }
    
    public void selectWayPoint(WayPoint wayPoint)
    {
        if(wayPoint.getLatitude() == 0 || wayPoint.getLongitude() == 0)
            return;

        MapPosition mp = map.getMapPosition();
        mp.setPosition(wayPoint.getLatitude(), wayPoint.getLongitude());
        if(mp.getZoomLevel() < 16)
            mp.setZoomLevel(16);
        
        long newDuration = getAnimationDiff(mp, mp.getGeoPoint(), 1000);
        animateMap(newDuration, mp);
        
        if(waypointsLayer != null)
        	waypointsLayer.refresh();
    }

    private void setTargetWayPoint(long pointId)
    {
        SqlDatabase db = Database.openAdventuresReadable();
        WayPoint point = new WayPoint(db, pointId);
        db.close();

        if(point.getLatitude() == 0 || point.getLongitude() == 0)
            return;

        addTarget(point);
    }

    private void showTrack(long trackId)
    {
    	Track track = new Track();

        SqlDatabase db = Database.openAdventuresReadable();
        track.load(db, trackId);
        db.close();

        showTrack(track);
    }

    private void showTrack(Track track)
    {
        // A track with no points has no bounding box to fit, so the method returns before reading
        // one.
        if(track.getPoints().size() == 0)
            return;

        if(tracksLayer != null)
            tracksLayer.refresh();


        BoundingBox r = track.getBoundingBox();
        MapPosition	mp	= map.getMapPosition();
        double distanceMeters	= mp.getGeoPoint().distance(r.getCenterPoint());

        // The duration is the distance divided by 35, with a minimum of 1000. For example, 70 km
        // gives 2000 ms, and anything under 35 km is held at 1000 ms.
        long duration = (long) (distanceMeters	/ 35);
        if(duration < 1000)
            duration = 1000;

        animateMap(duration, getBoundingBox(r));
    }

    public void showTrackDialog(Track track)
    {
        DialogTrack tkw = new DialogTrack();
        tkw.setParams(track, false);

        tkw.setOnTrackChangeListener(this);
        tkw.show(super.getSupportFragmentManager(), "Track");
        showTrack(track);
    }

    private void refreshMap()
    {
    	if(map == null)
    		return;

    	refreshMap(false);
        showCrossLayer();
    }

    private void refreshMap(boolean clearBitmapCache)
    {
        // force redraw
        if(clearBitmapCache)
        {
        	// Clearing drops cached tiles so they are rebuilt. updateMap(true) then forces a
        	// redraw in either case.
        	map.clearMap();
        }

        map.updateMap(true);
    }
    /**
     * Set on resume and cleared on destroy, so it is null while no map activity exists.
     */
    public static ActivityMap _instance;

    /**
     * The adventure is refreshed in any case, but the map jumps to it only if it is the one last
     * asked for, so background downloads do not move the view.
     */
    @Override
    public void onAdventureDownloaded(final Adventure adventure)
    {
        onRefreshAdventure(adventure);

        if (lastRequestedAdventure == adventure.getId())
        {
            onTapShowAdventure(adventure);
        }

        refreshMap();
    }

    /**
     * Photo layers are refreshed only for the requested or the current adventure, since other
     * adventures are not shown in detail.
     */
    @Override
    public void onAdventurePhotosDownloaded(Adventure adventure)
    {
        if ((lastRequestedAdventure == adventure.getId()) || (currentAdventure == adventure.getId()))
        {
            selectedAdventureSectionLayer.refreshItems(adventure);
            refreshMap();
        }
    }

    // ------------------------------------------------------------------------
    private void changeToDefaultVectorMapInner()
    {
        // Without a default vector key the map is left as it is.
        String activeMap = new Vector(this).getDefaultVectorKey();
        if (activeMap == null) {
            return;
        }

        // UI thread
        super.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                changeMap(activeMap);
            }
        });
    }

    // ------------------------------------------------------------------------
    private void refreshAllLayersInner(){
        refreshTracksInner();
        refreshPointsInner();
        refreshRoutesInner();
        loadAdventures();
        refreshWorks();
        refreshMap();
    }

    private void refreshMapScaleInner(){
        mapScaleBarLayer.setEnabled(Preferences.instance().getDisplayMapScale());
    }

    // ------------------------------------------------------------------------
    private void refreshTracksInner() {
        if (tracksLayer == null) { return; }
        tracksLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void refreshSitesInner() {
        if (sitesLayer == null) { return; }
        sitesLayer.load();
    }

    // ------------------------------------------------------------------------
    private void refreshPointsInner(){
        if (this.poisLayer == null) { return; }
        this.poisLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void refreshRoutesInner(){
        if (this.routeLayer == null) { return; }
        this.routeLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void loadAdventures()
    {
        if (adventuresLayer != null)
        {
            adventuresLayer.clear();
        }
        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.setEnabled(false);
            allAdventuresLayer.clear();

        }

         new AdventuresLoader(this).post();
    }

    /**
     * Called with the loaded results. Markers are replaced one by one, so a marker with the same
     * identity is updated instead of duplicated.
     */
    private void loadAdventures(AdventuresDetails details)
    {
        if (adventuresLayer != null)
        {
            for (AdventureMarker marker : details.markers)
            {
                adventuresLayer.replaceItem(marker);
            }
        }

        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.setEnabled(true);
            allAdventuresLayer.setAdventures(details.adventures);
        }

        refreshMap();

        // fill types
        fillActivityTypes(details.adventures.filterTypes());
    }

    // -----------------------------------------------------------------------
    private void refreshAdventuresInner(long id, boolean refreshInfo, boolean refreshHeight)
    {
        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.refresh(id, refreshInfo, refreshHeight);
        }
    }
    /**
     * Selects an adventure by id, or shows one of its points of interest when tagKey matches. It
     * does nothing without a map, with id 0, or while an adventure is locked or running, so a
     * running simulation or track is never replaced by a tap.
     */
    private void showAdventure(long id, String tagKey)
    {
        if (map == null) { return; }

        if (adventureIsLocked || adventureRunning)
        {
            return;
        }

        if (id == 0) { return; }

        final Adventure adventure = new Adventure(id);
        // The point-of-interest lookup runs before the "already selected" check, so a tag key can
        // still focus a point inside the adventure that is already shown.
        if (showPoi(adventure, tagKey))
        {
            return;
        }

        if (currentAdventure == id)
        {
            return; // already selected
        }

        this.setAdventureControls(TrackStatus.AdventureSimulation);
        this.showAdventureDetails(adventure);
        this.selectAdventure(adventure);

        // The nearby check needs a known last location. Without a tracker the adventure is shown
        // but no check is started.
        if (tracker != null)
        {
            askForAdventure(adventure, tracker.getLastKnownLocation());
        }
    }

    private void saveLastLocation()
    {
        if (map == null) { return; }

        MapPosition mapPosition = new MapPosition();
        this.map.viewport().getMapPosition(mapPosition);

        Preferences.setMapPosition(mapPosition);
    }

    private void resumeTracking()
    {
        if (this.tracker == null)
        {
            return;
        }
        try
        {
            this.tracker.resume();

            if (!this.tracker.isTracking()) { return; }

            // if tracking is ON, refresh location
            TrackPoint location = this.tracker.getLastKnownLocation();
            this.showStatus(location, this.tracker.getTrackingData(), true);
        }
        catch (Exception ex)
        {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, this.getClass());
        }
    }

    /**
     * The timer and the activity registration are dropped before the map pauses. The position is
     * saved while the map still exists, so the next start restores the current view.
     */
    @Override
    protected void onPause()
    {
        stopTimer(false);

        AppBase.setActivity(null);
        paused = true;

        if (mapView != null)
        {
            mapView.onPause();
        }
        if (this.compass != null)
        {
            this.compass.pause();
        }
        this.saveLastLocation();

        if (tracker != null)
        {
            tracker.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // super.onResume runs first so the base activity is ready before this activity registers
        // itself as the current one.
        super.onResume();

        hasArgs = false;

        _instance = this;

        AppBase.setActivity(this);
        TrackingService.resume();

        try {
            Shared.CoordinatesType pos = Shared.CoordinatesType.getValue(
                Integer.parseInt(Preferences.instance().getCoordinatesOutput()));
            setCoordinates(pos);

            if (this.mapView != null)
            {
                this.mapView.onResume();
            }
            if (this.routeLayer != null) {
                this.routeLayer.refresh();
            }

            if (this.compass != null) {
                this.compass.resume();
            }

            // Tracking resumes 500 ms after resume, so the map and layers are running before a
            // location is drawn.
            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        resumeTracking();
                    }
                }, 500);
        }
        catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeException(ex);
        }

        AppBase.setAppActivityType(Shared.AppActivityType.Map);
        // Both adventure layers are used without a null check here, so they must exist before the
        // first resume.
        allAdventuresLayer.initVisibility();
        adventuresLayer.initVisibility();

        paused = false;

        // Without selected tags there is nothing to download or select, and the update check is
        // skipped too.
        if (Shared.getConfig().selectedTags() == null) { return; }

        boolean updates = downloadAdventure(Shared.getConfig().selectedTags().takeAdventureToDownload());
        // A pending download takes the place of tag selection and the update check for this
        // resume.
        if (updates) { return; }

        // select first tag
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Runs 250 ms later on the main looper. The update check runs only when no adventure tag
        // was selected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectFirstAdventureTag())
                {
                    return;
                }

                // check for application updates
                checkForUpdates();
            }
        }, 250);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        paused = true;
        if (mapView != null)
        {
            mapView.onPause();
        }

        saveLastLocation();
        saveLastLocation();

        this.keepScreenOff(true);
    }

    @Override
    protected void onDestroy()
    {
        cleanAll();
        super.onDestroy();
    }

    /**
     * Layers are cleared before the map is destroyed. The map's input and event listeners are
     * unbound first, so no callback reaches this activity during teardown. The static instance is
     * cleared last.
     */
    private void cleanAll(){
        this.clearLayers();

        if (this.tracker != null) {
            this.tracker.destroy();
            this.tracker = null;
        }

        if (this.tracksLayer != null) {
            this.tracksLayer.clear();
            this.tracksLayer = null;
        }

        if (this.waypointsLayer != null) {
            this.waypointsLayer.removeAllItems();
            this.waypointsLayer = null;
        }

        if (this.poisLayer != null) {
            this.poisLayer.removeAllItems();
            this.poisLayer = null;
        }

        if (this.visiblePoisLayer != null) {
            this.visiblePoisLayer.clear();
            this.visiblePoisLayer = null;
        }

        if (this.map != null) {
            this.map.input.unbind(this);
            this.map.events.unbind(this);
            this.clearMapTiles();
            this.map.clearMap();
            this.map.destroy();
            this.map = null;
        }

        if (this.mapView != null) {
            this.mapView.onPause();
            this.mapView = null;
        }

        if (this.adventuresLayer != null) {
            this.adventuresLayer.clear();
            this.adventuresLayer = null;
        }

        if (this.allAdventuresLayer != null) {
            this.allAdventuresLayer.clear();
            this.allAdventuresLayer = null;
        }

        if (this.mapItem != null) {
            this.mapItem = null;
        }

        this.stopTimer(false);
        this.closeAdventuresThread();

        _instance = null;
    }
    // ------------------------------------------------------------------------

    public void showAdventureDetails(Adventure adventure)
    {
        this.showAdventureDetails(adventure, true);
    }

    private void showAdventureDetails(Adventure adventure, boolean animate)
    {
        if (adventure == null)
        {
            this.setAdventuresPointsVisibility(true);
            this.setAdventureControls(TrackStatus.None);
        }
        else
        {
            this.setAdventuresPointsVisibility(false);

            addSimulationLayer(adventure);

            this.setAdventureControls(TrackStatus.AdventureSimulation);

            txtAdventureName.setText(adventure.getName());

            graphBig.setAdventure(adventure);

            if (lineGraphVertical != null) {
                lineGraphVertical.setValues(0.0, adventure.getLength(),
                    adventureSimulationHandlerControl);
            }

            imgAdvDirection.setImageResource(adventure.getLoop().getIcoLight());
            txtAdvLength.setText(TrackingData.getDistanceString(adventure.getLength()));
            txtAdvTime.setText(getAscentTime(adventure.getAscentTime()));
            txtAdvDifficulty.setText(adventure.getDifficulty() + "/5");

            if (currentAdventureReversed)
            {
                txtAdvStart.setText(adventure.getHeader().getEnd());
                txtAdvEnd.setText(adventure.getHeader().getStart());
            }
            else
            {
                txtAdvStart.setText(adventure.getHeader().getStart());
                txtAdvEnd.setText(adventure.getHeader().getEnd());
            }
            imgAdventureType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adventure, SvgBitmap.ViewType.Small));
            imgAdventureSign.setImageDrawable(TrailSigns.getDrawable(adventure.getMarker()));

            // Without animation only the panel is filled; the map, the distance label and the
            // emulator stay unchanged.
            if (!animate) { return; }

            // --- move map ---
            firstPointFixed = true;

            if (adventure.getBoundingBox() != null)
            {
                MapPosition mapPosition = map.getMapPosition();
                GeoPoint advPoint = adventure.getBoundingBox().getCenterPoint();

                // animation duration follows the distance, kept between 1000 and 3000 ms
                double duration = mapPosition.getGeoPoint().distance(advPoint) / 35.0;
                if (Double.isNaN(duration) || (duration < 1000.0)) { duration = 1000.0; }
                else if (duration > 3000.0) { duration = 3000.0; }

                animateMap((long) duration, getBoundingBox(adventure.getBoundingBox()));
            }

            // ---- show ----
            if (this.txtDistance != null) {
                this.txtDistance.setVisibility(View.VISIBLE);
            }

            // An existing emulator is reused rather than rebuilt. hideSelectedAdventure and
            // reverseAdventure clear it to null.
            if (adventureEmulator == null) {
                adventureEmulator = new AdventureEmulator(this, adventure);
            }
            // Places the simulation marker at 50 along the adventure before touch input is wired
            // to it.
            adventureEmulator.moveTo(50.0);
            adventureTouchIntercept.setAdventure(selectedAdventureLineLayer, adventureEmulator);
        }
    }

    /**
     * Time is in minutes and split into hours and the rest, so 135 gives 2 and 15. Zero is shown
     * as "-" instead of "0 h 0 min".
     */
    private String getAscentTime(long time)
    {
        if (time == 0)
        {
            return "-";
        }

        long hours, minutes;

        hours = (time - time % 60) / 60;
        minutes = time - hours * 60;

        return String.format(super.getString(R.string.label_ascent_time),
            Long.toString(hours), Long.toString(minutes));
    }

    private BoundingBox getBoundingBox(BoundingBox boundingBox)
    {
        double zoom = 2.8;
        GeoPoint point = boundingBox.getCenterPoint();
        double minLatitude = boundingBox.getMinLatitude();
        double maxLatitude = boundingBox.getMaxLatitude();
        double minLongitude = boundingBox.getMinLongitude();
        double maxLongitude = boundingBox.getMaxLongitude();

        double minLat = minLatitude - ((minLatitude - point.getLatitude()) * zoom);
        double maxLat = maxLatitude + ((point.getLatitude() - maxLatitude) * zoom);
        double minLon = minLongitude  - ((minLongitude - point.getLongitude()) * zoom);
        double maxLon = maxLongitude  + ((point.getLongitude()- maxLongitude) * zoom);

        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    /**
     * A running adventure is stopped first. The controls are then kept while the adventure is
     * locked, still running, or a track or route is active, so the panel never vanishes under an
     * active session.
     */
    private void hideSelectedAdventure()
    {
        if (adventureRunning)
        {
            this.stopAdventure();
        }
        if (adventureIsLocked || adventureRunning ||
            (this.trackStatus == TrackStatus.Track) ||
            (this.trackStatus == TrackStatus.RouteSteps))
        {
            return;
        }
        this.setAdventureControls(TrackStatus.None);
        this.showAdventureDetails(null);
        this.deselectAdventure();

        // The emulation layer is removed from the map before the reference is dropped, so it is
        // not left drawing on the map.
        if (adventureEmulationLayer != null)
        {
            map.layers().remove(adventureEmulationLayer);
            adventureEmulationLayer = null;
        }

        if (adventureEmulator == null) { return; }

        adventureEmulator.stop();
        adventureEmulator = null;
    }

    /**
     * A currentAdventure of 0 means none is selected, so there is nothing to check.
     */
    private boolean askForAdventure(TrackPoint location)
    {
        if (this.currentAdventure == 0) { return false; }
        return askForAdventure(new Adventure(this.currentAdventure), location);
    }

    /**
     * Returns false, starting nothing, on a null location, a null adventure, or a location beyond
     * the 1000 limit passed to isNear. Otherwise it checks a one-element list and returns true.
     */
    private boolean askForAdventure(Adventure adventure, TrackPoint location)
    {
        if ((location == null) || (adventure == null))
        {
            return false;
        }

        if (!adventure.isNear(location, 1000.0)) { return false; }

        final ArrayList<Adventure> adventures = new ArrayList<>();
        adventures.add(adventure);
        this.checkForAdventuresInner(adventures);

        return true;
    }

    /**
     * Returns true only when a point was found and shown, which tells the caller to stop there. A
     * null or empty key always returns false.
     */
    private boolean showPoi(Adventure adventure, String key)
    {
        if (adventure == null) { return false; }

        if ((key == null) || (key.length() == 0)) { return false; }

        // the last matching point of interest over all activities is shown
        Iterator<PoiActivity> iterator = adventure.getActivities().iterator();
        Poi found = null;
        while (iterator.hasNext())
        {
            for (Poi poi : iterator.next().getPois())
            {
                if (poi.getKey().equals(key))
                {
                    found = poi;
                    break;
                }
            }
        }

        if (found == null) { return false; }

        showPoint(found, 1000, false);
        return true;
    }

    /**
     * Without tracking this only selects and shows the adventure. With tracking it also starts an
     * adventure track, locks the adventure and hides the other adventures.
     */
    private void onTapShowRelatedAdventure(Adventure adventure)
    {
        if (adventureRunning) { return; }

        this.showAdventureDetails(adventure);
        this.deselectAdventure(true);
        this.selectAdventure(adventure);

        if (!this.tracker.isTracking()) { return; }

        adventure.loadInfo(false);

        // adventure track
        this.tracker.start(adventure, -1, false);

        onTapShowAdventure(adventure);

        setAdventureControls(TrackStatus.AdventureTrack);
        graphSmall.setAdventure(adventure);

        imgAdventureRun.setImageResource(R.drawable.ic_stop);
        imgAdventureRun.setChecked(true);

        adventureIsLocked = true;
        this.setTrackingMenu();

        allAdventuresLayer.setEnabled(false);

        // Stops the timer 1500 ms later on the UI thread, because the delayed runnable runs on the
        // handler's thread.
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopTimer(false);
                        }
                    });
                }
            }, 1500);
    }

    private void showAdventureContextMenu(final ClusteredAdventures adventures)
    {
        AdventuresContextMenu contextMenu = new AdventuresContextMenu();
        contextMenu.setContext(this);
        for(ClusteredAdventure adventure : adventures)
        {
            contextMenu.add(adventure.getAdventure());
        }
        contextMenu.setOnContextMenuListener(new AdventuresContextMenu.ContextMenuListener()
        {
            @Override
            public void onClick(Adventure item)
            {
                onTapShowAdventure(item);
            }
        });

        contextMenu.show(getFragmentManager(), "AdventureMapContextMenu");
    }

    private long getAnimationDiff(MapPosition mapPosition, GeoPoint point)
    {
        return getAnimationDiff(mapPosition, point, 1000L);
    }

    /**
     * Clamps the distance to the range 500 to max. The lower bound is applied last, so a max below
     * 500 still yields 500.
     */
    private long getAnimationDiff(MapPosition mapPosition, GeoPoint point, long max)
    {
        GeoPoint mapPoint = mapPosition.getGeoPoint();
        double distance = mapPoint.distance(point);

        if (distance > max) { distance = max; }
        if (distance < 500) { distance = 500; }

        return (long) distance;
    }

    public void onTapShowAdventure(final Adventure adventure)
    {
        onTapShowAdventure(adventure, 0);
    }
    /**
     * Static, so the value outlives this activity instance; closeApp resets it to false before the
     * process exits.
     */
    private static boolean dontStartTimer = false;

    /**
     * numberclusteredAdventures above 1 means the tap landed on a cluster marker; otherwise the
     * single adventure is selected once its details are loaded.
     */
    private void onTapShowAdventure(Adventure adventure, int numberclusteredAdventures)
    {
        if (!AppBase.instance().getAppImplementation().isAdventureValid(this, adventure))
        {
            return;
        }

        if (numberclusteredAdventures > 1)
        {
            ClusteredAdventures clusteredAdventures =
                    new ClusteredAdventures(adventure,
                            adventuresLayer.getAdvetures(adventure),
                            numberclusteredAdventures,
                            map.getMapPosition().getZoomLevel() >= 17);

            // When the cluster holds the same adventures, a context menu is shown and the map
            // centres on the tapped marker; otherwise the map zooms to the cluster boundary so it
            // can split.
            if (clusteredAdventures.isSame())
            {
                showAdventureContextMenu(clusteredAdventures);

                MapPosition mapPosition = map.getMapPosition();
                mapPosition.setPosition(adventure.getMarkerPoint());
                animateMap(getAnimationDiff(mapPosition, adventure.getMarkerPoint()), mapPosition);
            } else
            {
                animateMap(500L, clusteredAdventures.getBoundary());
            }

        } else
        {
            // Without details the id is only remembered, presumably for selection when the details
            // arrive; the tap itself selects nothing yet.
            if (!adventure.hasDetails())
            {
                lastRequestedAdventure = adventure.getId();
            } else
            {
                lastRequestedAdventure = 0;

                // Tapping the adventure that is already selected does nothing, so its reversed
                // state and controls are kept.
                if (currentAdventure == adventure.getId())
                {
                    return;
                }

                currentAdventure = adventure.getId();

                adventure.refresh();
                currentAdventureReversed = false;

                setAdventureControls(TrackStatus.None);
                showAdventureDetails(adventure);

                selectAdventure(adventure);
                imgAvailableAdventures.setState(false);
            }
        }
    }

    private void toggleAdventureInfo()
    {
        setAdventureInfo(layoutGraphBig.getVisibility() == View.VISIBLE);
    }

    private void setAdventureInfo(boolean hideBig)
    {
        if (hideBig)
        {
            imgAdventureHide.setImageResource(R.drawable.ic_popup_btn_up);
            layoutGraphBig.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else
        {
            imgAdventureHide.setImageResource(R.drawable.ic_popup_btn_down);
            layoutGraphBig.setVisibility(View.VISIBLE);
            frameGraphAdventureSimulation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) super.getResources().getDimension(R.dimen.adventure_info_big)));
        }
    }

    private void reverseAdventure()
    {
        if (currentAdventure == 0)
        {
            return;
        }

        // A running emulation is stopped first, because it was following the old direction. The
        // emulator is dropped too, so showAdventureDetails builds one for the new direction.
        if (adventureEmulator != null && adventureEmulator.isRunning())
        {
            stopAdventure();
        }
        adventureEmulator = null;

        // Each call flips the direction: a forward adventure becomes reversed and a reversed one
        // is rebuilt forward from its id.
        boolean reverseAdventure = false;

        if (currentAdventureReversed)
        {
            currentAdventureReversed = false;
        } else
        {
            reverseAdventure = true;
            currentAdventureReversed = true;
        }

        Adventure adventure = new Adventure(currentAdventure);

        // Deselection sits before the reverse call, and deselectAdventure also resets
        // currentAdventure to 0; the selectAdventure call below sets it again from the reversed
        // adventure.
        deselectAdventure();

        if (reverseAdventure)
        {
            adventure = adventure.reverse();
        }

        setAdventureControls(TrackStatus.None);
        showAdventureDetails(adventure);
        selectAdventure(adventure);
    }

    private void selectAdventure(final Adventure adventure)
    {
        if (!AppBase.instance().getAppImplementation().isAdventureValid(this, adventure))
        {
            return;
        }

        // Any previous selection is cleared first, so at most one adventure line and section layer
        // are shown.
        deselectAdventure();

        setVisiblePois(false);
        setVisibleApps(false);
        lockPositionOnMap(false, false);

        currentAdventure = adventure.getId();
        imgAvailableAdventures.setState(false);

        txtDistance.setVisibility(View.VISIBLE);

        allAdventuresLayer.setEnabled(false);

        selectedAdventureLineLayer.setAdventure(adventure);
        selectedAdventureLineLayer.setSelected(true);
        selectedAdventureSectionLayer.refreshItems(adventure);
        selectedAdventureSectionLayer.setEnabled(true);

        // Related adventures appear half a second after selection, so the selected line is drawn
        // before them.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showRelatedAdventures(adventure);
            }
        }, 500);

        map.updateMap(true);

        setTrackingMenu(false, false);
        txtDistance.setVisibility(View.INVISIBLE);

        setAdventureInfo(false);

        // A second hide after 250 ms repeats the one above, keeping the distance text hidden even
        // if a layout pass in between shows it again.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ActivityMap.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        txtDistance.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, 250);

        // the hint about graph touch events is shown only once
        if (!Preferences.instance().getShowMessageEmulator())
        {
            Preferences.instance().setShowMessageEmulator(true);
            showMessage(R.string.msg_gragh_touch_events);
        }
    }

    private void showRelatedAdventures(Adventure adventure)
    {
        Adventures adventures = new Adventures(adventure.getRelatedAdventures());
        relatedAdventuresLayer.setAdventures(adventures);
        relatedAdventuresLayer.setEnabled(true);

        // Each related adventure gets a small marker; replaceItem swaps in the new marker where
        // one already exists.
        for (Adventure relatedAdventure : adventures)
        {
            AdventureMarker adventureMarker = new AdventureMarker(relatedAdventure);
            adventureMarker.setMarker(SvgBitmap.createAdventureMapBitmap(relatedAdventure, SvgBitmap.ViewType.Small));
            relatedAdventuresPointsLayer.replaceItem(adventureMarker);
        }

        relatedAdventuresPointsLayer.setEnabled(true);
    }

    private void hideRelatedAdventures()
    {
        relatedAdventuresLayer.setEnabled(false);
        relatedAdventuresPointsLayer.removeAllItems();
        relatedAdventuresPointsLayer.setEnabled(false);
    }

    private void deselectAdventure()
    {
        deselectAdventure(false);
    }

    /**
     * Unless force is set, a locked or running adventure keeps its selection; every path that
     * clears the selection during a run has to pass force.
     */
    private void deselectAdventure(boolean force)
    {
        if (!force && (adventureIsLocked || adventureRunning))
        {
            return;
        }

        clearBubbles();

        if (selectedAdventureLineLayer != null)
        {
            selectedAdventureLineLayer.reset();
            selectedAdventureLineLayer.setSelected(false);
        }

        if (selectedAdventureSectionLayer != null)
        {
            selectedAdventureSectionLayer.setEnabled(false);
        }

        adventuresLayer.setEnabled(true);

        hideRelatedAdventures();

        map.updateMap(true);

        // Zero means no adventure is selected; reverseAdventure and runAdventure both return early
        // on it.
        currentAdventure = 0;

        imgAvailableAdventures.setState(true);

        setTrackingMenu(false, false);

        allAdventuresLayer.setEnabled(true);

        setVisiblePois(true);
        setVisibleApps(true);

        // The timer restarts one second after deselection and never straight away, so the map
        // redraw issued above runs first.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startTimer();
            }
        }, 1000);
    }

    private void onRefreshAdventure(Adventure adventure)
    {
        if (adventuresLayer == null)
        {
            return;
        }

        // Adventures without a marker point cannot be placed on the map, so their refresh is
        // ignored.
        if (adventure.getMarkerPoint() == null)
        {
            return;
        }

        AdventureMarker adventureMarker = new AdventureMarker(adventure);
        adventureMarker.setMarker(SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Map));

        adventuresLayer.replaceItem(adventureMarker);

        refreshMap();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleNavigationMenuMain();
            return true;
        }

        return super.onKeyDown(keyCode, e);
    }

    private void toggleNavigationMenuMain()
    {
        if (!Shared.getConfig().supportsMapNavigationMenu())
        {
            return;
        }

        if (mainDrawer.isDrawerOpen(mainDrawerFrame))
            mainDrawer.closeDrawer(mainDrawerFrame);
        else
            mainDrawer.openDrawer(mainDrawerFrame);
    }

    /**
     * Back closes one thing per press, in this order: bottom sheet, search, path editor, drawer,
     * popup menu, info bubbles, floating menu. Nothing further happens while tracking or a
     * simulation is running.
     */
    @Override
    public void onBackPressed()
    {
        if (bottomSheetBehavior != null)
        {
            if (bottomSheetBehavior.getState() != IBottomSheet.ViewEnum.Hidden)
            {
                bottomSheetBehavior.hide();
                return;
            }
        }

        if (searchLayer.cancel())
        {
            return;
        }

        if (searchProvider != null)
        {
            closeSearch();
            return;
        }

        if (PathEditor.isInEdit())
        {
            askForCloseMeasurement();
            return;
        }

        if (Shared.getConfig().supportsMapNavigationMenu())
            if (mainDrawer.isDrawerOpen(mainDrawerFrame))
            {
                mainDrawer.closeDrawer(mainDrawerFrame);
                return;
            }

        if (leftPopupMenu.hide())
        {
            return;
        }
        if (InfoWindow.clearBubbles())
        {
            return;
        }
        if (floatingMenu.close())
        {
            return;
        }
        if ((tracker != null) && tracker.isTracking())
        {
            return;
        }
        if (adventureRunning)
        {
            return;
        }
        // With an adventure selected, Back deselects it unless it is locked; only with no
        // selection can Back close the app.
        if (selectedAdventureLineLayer != null && selectedAdventureLineLayer.isSelected())
        {
            if (adventureIsLocked)
            {
                return;
            } else
            {
                hideSelectedAdventure();
            }
        } else
        {
            // A confirmation is asked only for this build when it was not launched from the start
            // screen; otherwise the app closes at once.
            if (AppBase.isSollerix() && !AppBase.isStartedFromStart())
            {
                final View customTitle = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

                new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                closeApp();
                            }
                        }).setNegativeButton(R.string.label_no, null).setCustomTitle(customTitle).show();
            } else
            {
                closeApp();
            }
        }
    }

    /**
     * terminating is set first, so callbacks arriving during shutdown can see that the activity is
     * closing.
     */
    private void closeApp()
    {
        terminating = true;

        keepScreenOff(true);
        saveLastLocation();

        super.onBackPressed();

        // Saved list positions go back to the top, so the next launch opens the adventure and POI
        // lists at their first item.
        Preferences.instance().setListItemIndex("ActivityAdventures", 0);
        Preferences.instance().setListItemIndex("ActivityPois", 0);

        selectProject(null);

        if (tracker != null)
        {
            tracker.terminate();
        }

        super.finish();

        if (AppBase.isStartedFromStart() || !AppBase.isSollerix())
        {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        // When not launched from the start screen, this screen is the whole app, so the
        // process-wide exit follows the finish.
        if (!AppBase.isStartedFromStart())
        {
            dontStartTimer = false;
            AppBase.instance().exit();
        }
    }

    /**
     * With confirm true this only asks the user; the Yes button calls back with confirm false, so
     * the database rows are removed only on that second pass.
     */
    private void DeleteRoute(final Route route, boolean confirm)
    {
        if (confirm)
        {
            final View customTitle = DialogHelper.setDialogTitle(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(this).setCustomTitle(customTitle).setMessage(getString(R.string.msg_delete_route, route.getName())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    DeleteRoute(route, false);
                }

            }).setNegativeButton(android.R.string.no, null).show();
        } else
        {
            SqlDatabase database = Database.openAdventuresWriteble();
            // The three deletes run as separate statements with no transaction shown, so a failure
            // partway can leave route points or waypoints whose route row is already gone.
            database.execSQL("delete from routes where _id = " + route.getId());
            database.execSQL("delete from routepoints where route_id = " + route.getId());
            database.execSQL("delete from routeswpts where route_id = " + route.getId());
            database.close();

            keepScreenOff(true);

            // After the rows are gone the tracker listener is cleared and navigation ends, so no
            // route-step update arrives for a route that no longer exists.
            tracker.setOnTrackerStatusListener(null);
            routeStepsFrame.setInNavigation(false);
            setAdventureControls(TrackStatus.None);
            refreshRoutes();
        }
    }

    /**
     * With delete true the route on the steps frame is removed after a confirmation; otherwise it
     * opens in the route edit dialog.
     */
    private void EditRoute(boolean delete)
    {
        if (delete)
        {
            DeleteRoute(routeStepsFrame.getRoute(), true);
        } else
        {
            DialogRoute dialogRoute = new DialogRoute();

            Route route = routeStepsFrame.getRoute();
            route.setColor(routeStepsFrame.getColorRouteStart());
            dialogRoute.setParams(route);

            DialogRoute.RouteChangeListener listener =
                    new DialogRoute.RouteChangeListener()
                    {
                        @Override
                        public void onTrackChange(Route route, boolean end)
                        {
                            // The edited colour is saved with the route and kept as the route's
                            // start colour; the layer then draws the route in green.
                            route.save();
                            routeStepsFrame.setColorRouteStart(route.getColor());
                            route.setColor(Color.GREEN);
                            routeLayer.refreshRoute(route);
                        }

                        @Override
                        public void onTrackFocus(Route route)
                        {
                            // Focusing zooms to the route boundary grown by 10% so the ends are
                            // not at the screen edge.
                            animateMap(1000L, route.getBoundary().extendPercent(1.1));
                        }

                        @Override
                        public void onTrackDelete(Route route)
                        {
                            DeleteRoute(route, false);
                        }

                        @Override
                        public void onCancel(Route route)
                        {
                        }
                    };

            dialogRoute.setOnTrackChangeListener(listener);
            dialogRoute.show(super.getSupportFragmentManager(), "Route");
        }
    }

    private void showRouteData(Route route)
    {
        Intent intent = new Intent(this, ActivityData.class);
        intent.putExtra("import_file", route.getId());
        super.startActivity(intent);
    }

    private void onTapShowAdventurePhoto(Adventure adventure, AdventurePhoto adventurePhoto)
    {
        hideMenus();

        if (adventure == null)
            return;
        if (adventurePhoto == null)
            return;

        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", Adventure.getAdventurePhoto(adventurePhoto, false).getAbsolutePath());

        intent.putExtra("image_title", adventurePhoto.getTitle());
        intent.putExtra("image_description", adventurePhoto.getDescription());

        super.startActivity(intent);
    }

    @Override
    public void onSimulationPause()
    {
        if (adventureEmulator == null)
        {
            return;
        }

        adventureEmulator.pause();
    }

    @Override
    public void onSimulationMove(int step)
    {
        if (adventureEmulator == null)
        {
            return;
        }

        adventureEmulator.moveTo(step);
    }

    /**
     * While tracking, this toggle ends both tracking and the simulation; otherwise it starts or
     * stops only the simulation.
     */
    private void toggleAdventureEmulation()
    {
        if (tracker.isTracking())
        {
            stopTracking();
            stopAdventure();
        } else
        {
            if (adventureEmulator != null && adventureEmulator.isRunning())
            {
                stopAdventure();
            } else
            {
                runAdventure();
            }
        }

        setTrackingMenu();
    }

    /**
     * The emulation layer is rebuilt only when the adventure id changes; the same id keeps the
     * existing layer.
     */
    private void addSimulationLayer(Adventure adventure)
    {
        if (adventureEmulationLayer != null && adventure.getId() == adventureEmulationLayer.getId())
        {
            return;
        }

        if (adventureEmulationLayer != null)
        {
            map.layers().remove(adventureEmulationLayer);
        }

        adventureEmulationLayer = new AdventureEmulationLayer(map, SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Emulation), adventure.getId());

        map.layers().add(adventureEmulationLayer);

        refreshMap();
    }

    private void runAdventure()
    {
        hideMenus();

        if (currentAdventure == 0)
        {
            return;
        }

        // An emulator left from an earlier run is rewound to the start, not replaced, so run()
        // begins again from position 0.
        if (adventureEmulator != null)
        {
            adventureEmulator.moveTo(0.0);
        }
        txtDistance.setVisibility(View.INVISIBLE);
        adventureRunning = true;

        Adventure adventure = new Adventure(currentAdventure);
        if (currentAdventureReversed)
        {
            adventure = adventure.reverse();
        }

        runningAdventure = adventure;

        // Screen orientation is held during the run, so a rotation cannot restart the activity mid
        // simulation.
        Shared.orientationPreserve(this);

        // Zoom defaults to 16; adventure types with an int value from 31 to 69 follow at zoom 17.
        currentAdventureZoomLevel = 16;
        int inttype = adventure.getType().getIntValue();
        if (inttype > 30 && inttype < 70)
        {
            currentAdventureZoomLevel = 17;
        }

        centerPositionOnMapInner = true;

        setVisiblePois(true);
        setVisibleApps(true);

        imgAdventurePause.setVisibility(View.VISIBLE);
        imgAdventureReverse.setVisibility(View.INVISIBLE);

        showAdventureArc(adventure.getArc(0));

        addSimulationLayer(adventure);

        // The emulator is built once with the adventure present at that moment; later runs in the
        // same direction reuse it, as the moveTo(0.0) rewind above shows.
        if (adventureEmulator == null)
        {
            adventureEmulator = new AdventureEmulator(this, adventure);
        }

        adventureEmulator.run();

        imgAdventureRun.setImageResource(R.drawable.ic_stop);
        imgAdventureRun.setChecked(true);
        keepScreenOn();

        validatePopupMenu();

        imgAvailableAdventures.setState(false);

        crossLayer.setEnabled(false);
    }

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

	private void showAdventureEmulationProgress(final AdventureEmulator.EmulationPoint point, final Arc arc, final boolean center) {
		super.runOnUiThread(new Runnable() { public void run() { showAdventureEmulationProgressOnUi(point, arc, true, center); } });				
	}
	private static final int ANIM_NONE = 0;	
	private static final int ANIM_MOVE = 1;
	private static final int ANIM_SCALE = 2;
	private static final int ANIM_AZIMUTH = 3;
	private static final int ANIM_TILT = 4;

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

	private boolean startAnimationClock(long durationMs) {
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
			ViewController mapView = map.viewport();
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

    // This section of the ActivityMap class covers tracking start and stop, centring the map on the
    // current location, distance display, and location change handling.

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
                    prefs.setActivityTypeRemember(remember);
                    prefs.setActivityType(activityType);
                    startTrackingResultInner2(adventure, adventureRepeat, pathType, activityType);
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
        Track.decreaseTempTrackId();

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

    private boolean checkGpsPermission(final Adventure adventure, final int adventureRepeat, final PathWorks.PathType pathType) {
        // Below API 30 background location is not asked for separately, so tracking may proceed at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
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
        // Does nothing below API 29; the request result comes back with code REQUEST_PERMISSIONS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        String[] permissions= (new Permissions(this)).getInvalidPermissions();

        super.requestPermissions(permissions, REQUEST_PERMISSIONS);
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
            if ((Calendar.getInstance().getTimeInMillis() / 1000 - this.lastEventTime) < CENTER_ON_USE_ACTION)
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
            if ((Calendar.getInstance().getTimeInMillis() / 1000 - this.lastEventTime) > CENTER_ON_USE_ACTION) { // no user event for 10 seconds: center the map again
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

    private boolean isNearOnMap(TrackPoint point, TrackPoint centerPoint) {
        if (paused)
            return false;

        TrackPoint targetPoint = this.targetLayer.getPoint();
        if (targetPoint != null)
            centerPoint = targetPoint;

        if (point == null || centerPoint == null)
            return false;

        float dist = point.distanceTo(centerPoint);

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
                frameGpsInfo.setStatus(loc);

                // While tracking, the speed comes from the tracking data; otherwise from the raw
                // location.
                if (ActivityMap.this.tracker.isTracking())
                    frameStatistics.setStatus(loc, trackingData.getSpeed());
                else
                    frameStatistics.setStatus(loc, loc.getSpeed() * 3.6f);


                checkValidBoundary();
            }
        } catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, ActivityMap.class);
        }
    }

    @Override
    public void onSatellitesStatusChanged(final Satellites satellites) {
        frameGpsInfo.setStatusSatellites(satellites);
    }
    private boolean importantMessage; // do not show new message
    private boolean coordinatesTypeDirty; // indicated that the coordinatesType change should be updated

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
                if (txtStatusUtm != null) {
                    String xy = GeoUtm.wgs842Utm(lat, lng);
                    txtStatusUtm.setText(xy);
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
                if (txtStatusLatitude != null) {
                    // The stored coordinatesType is passed here rather than the local type, which
                    // at this point can only be EGSA or a non-UTM setting.
                    txtStatusLatitude.setText(GpsUtils.getCoordinate(coordinatesType, lat, true));
                }
                if (txtStatusLongitude != null) {
                    txtStatusLongitude.setText(GpsUtils.getCoordinate(coordinatesType, lng, false));
                }
            }

            if (txtStatusAltitude != null) {
                int alt = (int) trackPoint.getAltitude();
                boolean hasAltitude = trackPoint.hasAltitude();
                // Zero altitude with no altitude flag means the fix carried no height, so the
                // field is blanked instead of showing "0".
                if (alt == 0 && !hasAltitude) {
                    txtStatusAltitude.setText("");
                } else {
                    txtStatusAltitude.setText("" + alt + " " + TrackingData.getAltitudeString());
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
            Bitmap arrowBitmap = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            bitmap = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(trackingDirections.getNextRoutePointBearing(), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
            canvas.drawBitmap(arrowBitmap, 0, 0, null);
            text = super.getString(R.string.nav_go_to,
                    getNavigationBearingString(trackingDirections.getNextRoutePointBearing()),
                    Float.valueOf(trackingDirections.getNextRoutePointDistance()), super.getString(R.string.meters));
            showDirectionNavigator(trackingDirections.getId(), -1);
            informUser(tracker.getNmeaDistance(Tracker.DISTANCE_FROM_POINT, null), trackingDirections.getType());
        } else if (trackingDirections.getType() == TrackingDirections.TrackingTypeEnum.TrackingOut) {
            trackingType = trackingDirections.getType();
            Bitmap arrowBitmap = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            bitmap = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(trackingDirections.getNextRoutePointBearing(), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
            canvas.drawBitmap(arrowBitmap, 0, 0, null);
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

    @Override
    public void onTrackStarted(String trackName) {

        Preferences pref = Preferences.instance();
        if (pref.getNavigationVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibration pattern in milliseconds: wait 0, buzz 100, pause 85, buzz 100, pause
                // 85, buzz 350. A repeat index of -1 plays it once.
                long[] pattern = {0, 100, 85, 100, 85, 350};

                vibrator.vibrate(pattern, -1);
            }
        }
        if (pref.getNavigationSound()) {
            SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
        }

        SystemDialog dlg = new SystemDialog(this);
        dlg.setTitle(trackName);
        dlg.setButtons(R.string.label_ok);
        dlg.setMessage(R.string.msg_adventure_started);
        // The dialog is given a timeout of 10, so it does not need the OK button to go away.
        dlg.setTimeOut(10);

        dlg.show();
    }

    /**
     * The defaults are arrow 0 with string 315. getNavigationBearingResource overwrites both
     * fields on every branch, so the defaults never reach a caller.
     */
    private static class BearingResources {
        int arrowId;
        int stringId;

        public BearingResources() {
            this.arrowId = R.drawable.ic_navigation_arrow_0;
            this.stringId = R.string.label_direction_string_315;
        }
    }
    /**
     * Maps a heading in degrees to one of 16 direction labels, each 22.5 degrees wide and centred
     * on a multiple of 22.5. A negative heading is shifted once by 360, so -45 becomes 315. A
     * heading below -360 stays negative, falls below 11.25 and gets label 1.
     */
    private String getNavigationBearingString(float heading) {
        int id = 0;

        if (heading < 0) {
            heading += 360;
        }
        // Sector 1 covers both [348.75, 360) and [0, 11.25), so north appears twice: here and in
        // the final else.
        if (heading < 11.25) {
            id = R.string.label_direction_1;
        }
        else if (heading < (11.25 + 22.5)) {
            id = R.string.label_direction_2;
        }
        else if (heading < (11.25 + 22.5 + 22.5)) {
            id = R.string.label_direction_3;
        }
        else if (heading < 78.75) {
            id = R.string.label_direction_4;
        }
        else if (heading < 101.25) {
            id = R.string.label_direction_5;
        }
        else if (heading < 123.75) {
            id = R.string.label_direction_6;
        }
        else if (heading < (123.75 + 22.5)) {
            id = R.string.label_direction_7;
        }
        else if (heading < (123.75 + 22.5 + 22.5)) {
            id = R.string.label_direction_8;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_9;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_10;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_11;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_12;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_13;
        }
        else if (heading < 303.75) {
            id = R.string.label_direction_14;
        }
        else if (heading < 326.25) {
            id = R.string.label_direction_15;
        }
        else if (heading < 348.75) {
            id = R.string.label_direction_16;
        }
        else {
            id = R.string.label_direction_1;
        }

        // id is set on every branch, so the empty-string fallback never runs.
        return id == 0 ? "" : super.getString(id);
    }
    /**
     * Picks an arrow drawable and a direction string for a heading. Arrows step every 15 degrees,
     * but the strings only cover eight 45-degree directions. When current is true, the "_now"
     * string for the same direction is used. A negative heading is shifted once by 360.
     */
    private BearingResources getNavigationBearingResource(float heading, boolean current) {
        BearingResources ret = new BearingResources();
        if (heading < 0) {
            heading += 360;
        }
        // North takes the band above 352.5 or below 7.5. The values 352.5 and 7.5 themselves miss
        // this band: 7.5 falls to the next branch, and 352.5 falls to the final else (arrow 345).
        if ((heading > (360 - 7.5)) || (heading < 7.5)) { ret.arrowId = R.drawable.ic_navigation_arrow_0; ret.stringId = current ? R.string.label_direction_string_0_now : R.string.label_direction_string_0; } // North
        else if (heading < 22.5) { ret.arrowId = R.drawable.ic_navigation_arrow_15; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_30; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_45; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_60; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_75; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_90; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_105; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_120; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_135; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 37)) { ret.arrowId = R.drawable.ic_navigation_arrow_150; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < ((360 - 180) + 37.5)) { ret.arrowId = R.drawable.ic_navigation_arrow_210; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_225; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_240; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_255; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_270; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_285; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_300; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_315; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_330; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else { ret.arrowId = R.drawable.ic_navigation_arrow_345; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }

        return ret;
    }

    @Override
    public void onNmeaGpsStatus(GpsListener.Nmea nmea) {
        frameGpsInfo.setStatusNmea(nmea);
    }

    /**
     * Rebuilds the activity-type combo from a filter of allowed types. It is a no-op when the
     * drawer combo was never built (cboTrackType is null), when the variant has no activity types,
     * or when the app needs no region. An empty filter lists every type.
     */
    private void fillActivityTypes(TrackingActivity.ActivityType[] filter) {
        if (cboTrackType == null) {
            return;
        }
        if (!appImpl.supportsActivityType()) {
            return;
        }
        if (!AppBase.instance().needsRegion()) {
            return;
        }
        TrackingActivity.ActivityType actType = Preferences.instance().getActivityType();

        if (filter.length == 0) {
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(actType);
            cboTrackType.setValues(new ComboAdapter(this, browseAdapter), browseAdapter.getSelected());
        }
        else {
            // The stored activity type is added to the filter if missing, so the combo always has
            // an entry to select.
            TrackingActivity.ActivityType[] newFilter = validateTypes(filter, actType);
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(newFilter, actType);
            // A second adapter is built for display, and the selection index is taken from the
            // first. Both come from the same arguments.
            cboTrackType.setValues(new ComboAdapter(this, TrackingActivity.getDataAdapter(newFilter, actType)), browseAdapter.getSelected());
        }
    }

    // Makes sure the selected activity type is part of the filter list
    private TrackingActivity.ActivityType[] validateTypes(TrackingActivity.ActivityType[] filter, TrackingActivity.ActivityType actType) {
        for (TrackingActivity.ActivityType flt : filter) {
            if (flt == actType) {
                return filter;
            }
        }

        TrackingActivity.ActivityType[] newFilter = new TrackingActivity.ActivityType[filter.length + 1];
        System.arraycopy(filter, 0, newFilter, 0, filter.length);
        newFilter[filter.length] = actType;

        return newFilter;
    }

    /**
     * Rebuilds the whole drawer list, including a new cboTrackType when activity types are
     * supported. Call it again after mapItem changes so the legend entry follows hasLegend(). The
     * numbers passed to NavSubMenuItem are fixed per submenu; the region submenu cannot be
     * collapsed.
     */
    private void refreshNavigationMain() {
        if (!Shared.getConfig().supportsMapNavigationMenu()) {
            return;
        }
        // The flag is true for every application type except Ubicarta. It gates
        // the help entry below.
        boolean isNotUbicarta = Shared.getConfig().applicationType() == Shared.AppType.Ubicarta ? false : true;
        // Signs get a drawer entry only when supported and not of the Simple type.
        boolean signs = Shared.getConfig().supportsSigns() && (Shared.getConfig().signType() != Sign.Type.Simple);

        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();

        if (Shared.getConfig().hasRegions()) {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.label_regions_button, 1);
            submenu.setCollapsable(false);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_select_region, R.drawable.ic_select_region_color, R.string.action_select_region));
            main.add(new NavMenuItem(R.id.action_store_region, R.drawable.ic_store_region, R.string.action_my_regions));
            main.add(new NavMenuItem(R.id.action_store, R.drawable.ic_store_color, R.string.action_select_avail_region));

            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_data, 2);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
            main.add(new NavMenuItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));

            if (signs) {
                main.add(new NavMenuItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
            }
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.prefs_map, 3);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
            if (mapItem != null && mapItem.hasLegend()) {
                main.add(new NavMenuItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
            }
            main.add(new NavMenuItem(R.id.action_share_location, R.drawable.ic_share, R.string.action_share_location));
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        if (appImpl.supportsActivityType()) {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_tracking_header, 4);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            Preferences pref = Preferences.instance();
            TrackingActivity.ActivityType actType = pref.getActivityType();
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(actType);
            cboTrackType = new ComboNavItem(new ComboAdapter(this, browseAdapter), browseAdapter.getSelected());

            cboTrackType.setOnComboNavItemListener(new ComboNavItem.ComboNavItemListener() {
                @Override
                public void onSelectedItemChanged(ComboAdapter adapter, int position) {
                    // Changes made while the activity is shutting down are not written back to
                    // Preferences.
                    if (terminating) { return; }
                    ComboValue cmb = (ComboValue)adapter.getItem(position);
                    if (cmb == null) { return; }
                    int value = cmb.getValue();

                    Preferences.instance().setActivityType(TrackingActivity.ActivityType.getValue(value));
                }
            });
            main.add(cboTrackType);
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_utils_header, 5);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
            main.add(new NavMenuItem(R.id.action_trip_computer, R.drawable.ic_menu_trip_computer, R.string.action_trip_computer));
            if (Shared.getConfig().hasTools()) {
                main.add(new NavMenuItem(R.id.action_gps_info, R.drawable.ic_menu_satellites, R.string.menu_gps_info));
                main.add(new NavMenuItem(R.id.action_sun_moon, R.drawable.ic_action_sun_moon, R.string.action_sun_moon));
            }
            if (isNotUbicarta && Shared.getConfig().applicationProvider() != Shared.ProviderType.Api) {
                main.add(new NavMenuItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            }
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }

        navMainAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems, true);

        // setting the nav drawer list adapter
        mainDrawerList.setAdapter(navMainAdapter);
    }

    private void createNavigation(ActionBar actionBar) {
        // Navigation main drawer
        mainDrawer = findViewById(R.id.drawer_layout);
        mainDrawer.setScrimColor(ThemeColors.getColor(this, R.color.nav_dim));
        mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a navigation menu the drawer is locked closed and mainDrawerToggle stays null.
        // That is why onPostCreate and onConfigurationChanged check for null.
        if (!Shared.getConfig().supportsMapNavigationMenu()) {
            mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        createNavigationMain(actionBar);

        mainDrawerToggle = new ActionBarDrawerToggleV7(this, mainDrawer);

        mainDrawerToggle.setOnMenuInvalidateListener(new INavigationDrawer.MenuIvalidate() {
            @Override
            public void invalidateOptionsMenu(int rid, boolean visible) { }
            @Override
            public void onStateChanged(int rid, boolean visible) {
                // Opening the drawer hides the floating menu and the left popup. Closing it shows
                // only the floating menu again.
                setFloatingMenu(visible);
            }
        });

        mainDrawer.setDrawerListener((DrawerLayout.DrawerListener) mainDrawerToggle);
    }

    private void createNavigationMain(ActionBar actionBar) {
        mainDrawerList = findViewById(R.id.list_slidermenu);
        mainDrawerFrame = findViewById(R.id.main_frame);

        // load slide menu items
        refreshNavigationMain();

        // slide menu item click listener
        mainDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mainDrawerToggle != null) {
            mainDrawerToggle.syncStateInner();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mainDrawerToggle != null) {
            mainDrawerToggle.onConfigurationChangedInner(newConfig);
        }
        if (compass != null) {
            compass.resume();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setFloatingMenu(boolean isNavigationVisible) {
        if (isNavigationVisible) {
            // hide menu items
            floatingMenu.hide();
            leftPopupMenu.hide();
        } else {
            // show menu items
            floatingMenu.show();
        }
    }

    private void displayView(int position, long id) {
        // The row id is passed to menuAction as a menu action id. The drawer closes only when the
        // action reports it was handled.
        if (menuAction((int)id)) {
            if (Shared.getConfig().supportsMapNavigationMenu()) {
                mainDrawer.closeDrawer(mainDrawerFrame);
            }
        }
    }

    private void setShareMenu() {
        // Returns early when the entry is already visible, so validate() is not called again.
        if (floatingMenu.isVisibile(R.id.action_share_location)) { return; }

        floatingMenu.setVisibility(R.id.action_share_location, true);
        floatingMenu.validate();
    }
    private void setTrackingMenu(boolean isTracking, boolean isPaused) {
        floatingMenu.setVisibility(R.id.action_tracking_start, !isTracking);

        // Starting an adventure is offered only when not tracking and an adventure is set
        // (currentAdventure != 0).
        floatingMenu.setVisibility(R.id.action_tracking_start_adventure, !isTracking && (currentAdventure != 0));
        floatingMenu.setVisibility(R.id.action_tracking_stop, isTracking);
        // Pause and resume are exclusive, and both are hidden when not tracking.
        floatingMenu.setVisibility(R.id.action_tracking_pause, isTracking && !isPaused);
        floatingMenu.setVisibility(R.id.action_tracking_resume, isTracking && isPaused);
        floatingMenu.validate();
    }

	protected void createFloatingMenu()
	{
		// Simple sign configurations replace the measure entry with a work item sign entry, and
		// list it before add point.
		boolean workItemsOnly = (Shared.getConfig().supportsSigns() && Shared.getConfig().signType() == Sign.Type.Simple);

		floatingMenu = new FloatingMenu(this);
		floatingMenu.addMenu(R.id.action_navigation, R.drawable.ic_start_navigation);
		floatingMenu.addMenu(R.id.action_tracking_start_adventure, R.drawable.ic_float_menu_play_adventure, false);
		floatingMenu.addMenu(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
		floatingMenu.addMenu(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
		floatingMenu.addMenu(R.id.action_tracking_pause, R.drawable.ic_float_menu_pause, false);
		floatingMenu.addMenu(R.id.action_tracking_resume, R.drawable.ic_float_menu_resume, false);
		if (workItemsOnly)
		{
			floatingMenu.addMenu(R.id.action_add_workitem_sign, R.drawable.ic_float_menu_workitem_sign);
			floatingMenu.addMenu(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
		}
		else
		{
			floatingMenu.addMenu(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
			floatingMenu.addMenu(R.id.action_measure_start, R.drawable.ic_menu_measure);
		}
		floatingMenu.setOnItemClickListener(
				new FloatingMenu.FloatingMenuClickListener()
				{
					@Override
					public void onItemClick(int itemId)
					{
						menuAction(itemId);
					}
					@Override
					public void onOpen()
					{
						// Opening the floating menu closes the drawer, the popup menu and bubbles
						// so only one menu is visible at a time.
						if (Shared.getConfig().supportsMapNavigationMenu())
						{
							mainDrawer.closeDrawers();
						}
						leftPopupMenu.hide();
						clearBubbles();
					}
				});
		floatingMenu.validate();
	}

	public GeoPoint getCenterPoint()
	{
		// Center of the current viewport bounds.
		return map.getBoundingBox(0).getCenterPoint();
	}

	///////////////////// SHOW MENUS

	private boolean showNearMe()
	{
		Intent intent = Shared.createTopIntent(this, ActivityFavorites.class);
		intent.putExtra("is_near", true);
		super.startActivity(intent);
		return true;					
	}

	public void hideMenus()
	{
		floatingMenu.close();
		leftPopupMenu.hide();
	}

	protected boolean menuAction(int id)
	{
		// Menu actions are ignored until the map exists, since most handlers use it.
		if (map == null) return true;
		if (Shared.getConfig().supportsMapNavigationMenu()
				&& mainDrawer.isDrawerOpen(mainDrawerFrame))
		{
			mainDrawer.closeDrawer(mainDrawerFrame);
		}
		leftPopupMenu.hide();
		if (id == R.id.action_maps)
		{
			return selectMap();
		}
		if (id == R.id.action_adventures)
		{
			return showAdventures();
		}
		if (id == R.id.action_sites)
		{
			return showSites();
		}
		if (id == R.id.action_add_point)
		{
			return addPoint();
		}
		if (id == R.id.action_add_workitem_sign)
		{
			return addSignSmall();
		}
		if (id == R.id.action_app_info)
		{
			return showAppInfo();
		}
		if (id == R.id.action_legend)
		{
			return showLegend();
		}
		// The map download case has no return and falls through the following checks to the app
		// implementation's menuClick.
		if (id == R.id.action_map_download)
		{
			downloadMapZip();
		}
		if (id == R.id.action_data)
		{
			return showData();
		}
		if (id == R.id.action_settings)
		{
			return showSettings();
		}
		if (id == R.id.action_tracking_start)
		{
			return startTrackingAlone();
		}
		if (id == R.id.action_tracking_start_adventure)
		{
			return startTrackingAdventure();
		}
		if (id == R.id.action_tracking_stop)
		{
			return stopTracking();
		}
		if (id == R.id.action_location_center)
		{
			resetMapPosition();
			return centerLocation(true);
		}
		if (id == R.id.action_navigation)
		{
			return doRouting();
		}
		if (id == R.id.action_about)
		{
			return showAbout();
		}
		if (id == R.id.action_help)
		{
			return showHelp();
		}
		if (id == R.id.action_profile)
		{
			return showProfiles();
		}
		if (id == R.id.action_pois)
		{
			return showPois();
		}
		if (id == R.id.action_sollerix)
		{
			return showApplications();
		}
		if (id == R.id.action_location_lock_on)
		{
			return lockPositionOnMap(true, true);
		}
		if (id == R.id.action_location_lock_off)
		{
			return lockPositionOnMap(false, true);
		}
		if (id == R.id.action_navigation_show_status_on)
		{
			return setStatistics(true);
		}
		if (id == R.id.action_navigation_show_status_off)
		{
			return setStatistics(false);
		}
		if (id == R.id.action_share_location)
		{
			return shareLocation();
		}
		if (id == R.id.action_favorites)
		{
			return showFavorites();
		}
		if (id == R.id.action_nearme)
		{
			return showNearMe();
		}
		if (id == R.id.action_signs)
		{
			return showSigns();
		}
		if (id == R.id.action_select_project)
		{
			return selectProject();
		}
		if (id == R.id.action_projects)
		{
			return showProjects();
		}
		if (id == R.id.action_tracking_pause)
		{
			return setTrackingPause(true);
		}
		if (id == R.id.action_tracking_resume)
		{
			return setTrackingPause(false);
		}
		if (id == R.id.action_measure_start)
		{
			return startMeasurement();
		}
		if (id == R.id.action_trip_computer)
		{
			return showTripComputer();
		}
		if (id == R.id.action_trip_service)
		{
			return startTripService();
		}
		if (id == R.id.action_gps_info)
		{
			return showGpsInfo();
		}
		if (id == R.id.action_search)
		{
			return search();
		}
		if (id == R.id.action_select_region)
		{
			return selectRegion();
		}
		if (id == R.id.action_sun_moon)
		{
			return openSunMoon();
		}
		// The store region case likewise ends in the app implementation's menuClick after opening
		// the selection screen.
		if (id == R.id.action_store_region)
		{
			Intent intent = AppBase.instance().getAppImplementation().getAdventureSelectionClass(this);
			if (intent != null)
			{
				// request code of the adventure selection
				super.openActivityForResult(intent, REQUEST_ADVENTURES);
			}
		}
		else
		if (id == R.id.action_biodiversity)
		{
			return showBiodiversity("");
		}
		return 
				AppBase.instance().getAppImplementation().menuClick(this, id);
	}
	private boolean doRouting()
	{
		Signs.OSMRoutesTableCount r = Signs.create().getRouteCount();
		// Routing is refused once the stored route count reaches the table maximum.
		if (r != null && r.Count >= OSMRoutesTable.MAX)
		{
			NQToast.makeText(this, getString(R.string.no_remaining_routes), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		TrackPoint pt = getCenterPointToMap();
		TrackPoint last = tracker.getLastKnownLocation();
		if (last == null) last = new TrackPoint(0, 0); 
		// Coordinates within 0.00001 degrees (about a metre) count as the same spot; with no fix
		// yet the last position falls back to 0,0, so it normally does not match the center.
		boolean positionIsCenter = ((Math.abs(last.getLatitude() - pt.getLatitude()) < 0.00001) &&
									(Math.abs(last.getLongitude() - pt.getLongitude()) < 0.00001));
		boolean startIsCenter = ptRoutingStart != null &&
								(Math.abs(ptRoutingStart.getLatitude() - pt.getLatitude()) < 0.00001) &&
								(Math.abs(ptRoutingStart.getLongitude() - pt.getLongitude()) < 0.00001);
		
		RoutesDialogStartEnd dlgRoutesStartEnd = new RoutesDialogStartEnd();
		dlgRoutesStartEnd.setParams(ptRoutingStart, ptRoutingEnd, getCenterPointToMap(), positionIsCenter, startIsCenter,
				new RoutesDialogStartEnd.RouteStartEndListener()
				{
					@Override
					public void onActionSelected(int command, TrackPoint pointCenter)
					{
						// Command values come from the start/end dialog: -1 clears, 0 routes from
						// the current position, 1 sets or uses a start, 2 sets or uses an end.
						switch (command)
						{
						case -1: // clear
							ptRoutingStart = ptRoutingEnd = null;
							selectedRouteStepsLayer.clearStartEnd();
							break;
						case 0: // from the current position
							showRoutingDialog(null, pointCenter);
							break;
						case 1: // from ...
							// When the other endpoint is already stored, the route is opened at
							// once; otherwise this point is kept and marked until the second one
							// is chosen.
							if (ptRoutingEnd != null)
							{
								showRoutingDialog(pointCenter, ptRoutingEnd);
							}
							else
							{
								ptRoutingStart = pointCenter;
								selectedRouteStepsLayer.addStartMarker(pointCenter);
							}
							break;
						case 2: // to ...
							if (ptRoutingStart != null)
							{
								showRoutingDialog(ptRoutingStart, pointCenter);
							}
							else
							{
								ptRoutingEnd = pointCenter;
								selectedRouteStepsLayer.addEndMarker(pointCenter);
							}
							break;
						}
					}
				});
		dlgRoutesStartEnd.show(super.getFragmentManager(), "Routes");
		return true;
	}
	private void showRoutingDialog(TrackPoint ptStart, TrackPoint ptEnd)
	{
		RoutesDialog dlgRoutes = new RoutesDialog();
		// A null start means routing from the current position, so only the end is passed.
		if (ptStart == null)
		{
			dlgRoutes.setParams(ptEnd);
		}
		else
		{
			dlgRoutes.setParams(ptStart, ptEnd);
		}
		// The stored endpoints and their markers are cleared whenever the routing dialog opens, so
		// a later request starts from scratch.
		ptRoutingStart = ptRoutingEnd = null;
		selectedRouteStepsLayer.clearStartEnd();
		dlgRoutes.setUseOSMRoute(true);
		dlgRoutes.show(super.getFragmentManager(), "Routes");
	}
	private void resetMapPosition()
	{
		// Centering turns the compass off, stores that choice, and resets rotation and tilt to a
		// flat north-up view.
		Compass.Mode newMode = Compass.Mode.OFF;
		compass.setMode(newMode);
		Preferences.instance().setCompassMode(newMode);
		map.viewport().setRotation(0);
		map.viewport().setTilt(0.0F);
		compass.adjustArrow(0, 0);
		// When the position is locked to the map center the inner and manual centering flags are
		// kept as they are.
		if (centerPositionOnMap) return;
		centerPositionOnMapInner = false;
		centerPositionOnMapByHand = false;
		validatePopupMenu();
	}
	//////////////////////////// APP INFO MENU ///////////////////////////

	private boolean showApplications()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setData(Uri.parse(Preferences.isGreek() ? "http://www.mapapps.example/apps.php" : "http://www.mapapps.example/apps_en.php"));
		startActivity(intent);    		
		return true;
	}
	public boolean showPois()
	{
		Intent intent = Shared.createPoisIntent(this);
		super.startActivity(intent);
		return true;
	}
	private boolean showHelp()
	{
		HelpProvider.showHelp(this);
		return true;
	}
	public boolean showAbout()
	{
		Intent intent = new Intent(this, ActivityDebug.class);
		intent.putExtra("cmd_args", true);	
		super.startActivity(intent);
		return true;					
	}
	
	public boolean showAppInfo()
	{
		Intent intent = AppBase.instance().getAppFunctions().getAppInfoIntent(this, Shared.getConfig().applicationTag());
		if (intent == null)
		{
			HelpProvider.showAppInfo(this);
		}
		else
		{
			super.startActivity(intent);
		}
		return true;
	}
	private boolean showLegend()
	{
		HelpProvider.showAppLegend(this, mapItem);
		return true;
	}
	private void downloadMapZip()
	{
		AppBase.setService(AppBase.instance().getTileDownloadService(true), true);
	}
	private boolean downloadMap()
	{
		Shared.ProviderType appProviderType = Shared.getConfig().applicationProvider();
		// Tile download runs only for the Ubicarta provider in the Sollerix build; other cases
		// report the action as handled without doing anything.
		if (appProviderType != Shared.ProviderType.Ubicarta) return true;
		if (!AppBase.isSollerix()) return true;

		downloadTiles(true);
		return true;
	}
	
	private void hideNavigator()
	{
		// Any pending hide is cancelled so the navigator stays visible for a full 5 s after the
		// last call.
		navigatorHandler.removeCallbacks(navigatorTask);
		navigatorHandler.postDelayed(navigatorTask, 5 * 1000);
	}

	private void informUser(long distance, TrackingDirections.TrackingTypeEnum tte)
	{
		// Nothing is announced when the tracking type matches the last one seen or the distance
		// matches the last announced one; both are stored only when the call gets past these
		// checks.
		if (trackingType == tte) return;
		if (currentInformDistance == distance) return;
		currentInformDistance = distance;
		trackingType = tte;
		informUser(distance);
	}
	private void informUser(long distance)
	{
		informUser(distance, true, true, false);
	}
	private void informUser(long distance, boolean canPlaySound, boolean canVibrate, boolean close)
	{
		Preferences preferences = Preferences.instance();

		// Only the third inform point wakes the device and gets the long pattern; every other
		// distance gets one 250 ms pulse.
		boolean needsToWake = 
				(distance == Tracker.INFORM_POINT_THIRD);
		
		if (needsToWake) WakeUp.wake(this);
		if (canVibrate && preferences.getNavigationVibrate()) 
		{
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null)
			{
				if (distance == Tracker.INFORM_POINT_THIRD)
				{
					// Pattern alternates off/on in milliseconds starting with a zero delay: three
					// pulses of 100, 100 and 350 ms with 85 ms gaps; -1 means play once without
					// repeat.
					vibrator.vibrate(new long[]{ 0, 100, 85, 100, 85, 350 }, -1);
				}
				else					
				{
					vibrator.vibrate(new long[]{ 0, 250 }, -1);
				}
			}
		}
		if (canPlaySound && preferences.getNavigationSound()) 
		{
			SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
		}
	}

	private void showDirectionNavigator(long arcId, long distance)
	{
		showDirectionNavigator(arcId, distance, false);
	}
	private void showDirectionNavigator(long arcId, long distance, boolean isPoint)
	{
		showDirectionNavigator(arcId, distance, true, isPoint);
	}
	private void showDirectionNavigator(long arcId, long distance, boolean canSound, boolean isPoint)
	{
		// A repeat of the same arc and distance is ignored only while the distance is
		// non-negative; a negative distance always passes and refreshes the display.
		if (currentArcId == arcId && currentArcDistance == distance
				&& currentArcDistance >= 0) return;
		currentArcId = arcId;
		currentArcDistance = distance;

		// A point message sets a sticky flag; after that, plain arc updates return before sounding
		// or showing anything, so only another point message gets through until the flag is
		// cleared.
		if (isPoint)
		{
			importantMessage = true;
		}
		else 
		if (importantMessage)
		{
			return;
		}
		// Sound and vibration fire only for a positive distance, so zero or negative distances
		// update the display silently.
		if (canSound && distance > 0) {
			informUser(distance);
		}

		imgNavigation.setVisibility(View.VISIBLE);
		imgDirection.setVisibility(View.INVISIBLE);
		txtNavigation.setVisibility(View.VISIBLE);
		txtMeters.setVisibility(View.INVISIBLE);

		// Point messages stay up 7 s, arc messages 5 s; the pending hide task is removed first so
		// only the latest message's timer runs.
		int waitTime = (isPoint ? 7000 : 5000);
		directionNavigatorHandler.removeCallbacks(directionNavigatorTask);
		directionNavigatorHandler.postDelayed(directionNavigatorTask, waitTime);
	}
	
	private void showDistanceText()
	{
		// While the emulator runs, the real distance text is hidden regardless of the visibility
		// setting.
		if (adventureEmulator != null && adventureEmulator.isRunning())
		{
			txtDistance.setVisibility(View.INVISIBLE);
			return;
		}
		if (!distanceVisibility) return;
		// This dereferences tracker before the null check below, so tracker must already be set
		// whenever currentAdventure is non-zero.
		if (currentAdventure != 0 && !tracker.isTracking()) return;
		if (tracker == null) return;
		if (tracker.getLastKnownLocation() == null) return;
		txtDistance.setVisibility(View.VISIBLE);
		// With no target point the distance text is shown only briefly: the pending task is
		// re-posted so it runs 5 s after the last call.
		if (targetLayer.getPoint() == null)
		{
			distanceHandler.removeCallbacks(distanceTask);
			distanceHandler.postDelayed(distanceTask, 5 * 1000);
		}
	}

	//////////////// Layers //////////

	private void showPhoto()
	{
		hideMenus();
		// When not tracking, the photo belongs to the running adventure rather than the tracker's.
		Adventure adventure = (tracker == null || !tracker.isTracking() ? runningAdventure : tracker.getAdventure()); 
		onTapShowAdventurePhoto(adventure, currentPhoto);
	}
	private void showPoi()
	{
		hideMenus();
		if (currentPoi == null) return;
		PoiLink link = new PoiLink(currentPoi.getLatitude(), currentPoi.getLongitude(), currentPoi.getTnId());
		// Valid links open the POI screen; otherwise a simple dialog shows the POI's image and
		// name.
		if (link.isValid())
		{
			Intent intent = Shared.createLinkPoiIntent(this);				
			intent.putExtra("poi_id", link.getPoiId());
			intent.putExtra("args_lat", link.getLatitude());
			intent.putExtra("args_lng", link.getLongitude());
			intent.putExtra("args_hide_menu", true);
			super.startActivity(intent);
		}
		else
		{
			DialogMapPoi dlg = new DialogMapPoi();
			dlg.setParams(currentPoi.getImage(), currentPoi.getName());
			dlg.show(super.getSupportFragmentManager(), "MapPoi");
		}
	}
	private void hidePhoto()
	{
		imgPhotoLarge.setVisibility(View.GONE);
	}
	private void hidePoi()
	{
		imgPoiLarge.setVisibility(View.GONE);
		imgPoiSmall.setVisibility(View.GONE);
	}

	// region Photos & POI


	public static void refreshSigns() {
		if (_instance == null)
			return;
		_instance.refreshSignsInstance();
	}

	/**
	 * Shows a large adventure photo or a POI image, then hides it 2 seconds after the last call. A
	 * photo takes precedence over a POI, and showing one hides the other. The image is reloaded
	 * only when it differs from the one on screen.
	 */
	@SuppressWarnings("deprecation")
	private void showPhoto(Adventure adventure, AdventurePhoto photo, Poi poi) {
		// The photo bitmap is read through the adventure, so a photo without an adventure is
		// dropped. If no POI is given either, nothing changes.
		if (adventure == null) {
			photo = null;
		}

		if (photo == null && poi == null)
			return;

		boolean photoExists = false;
		boolean poiExists = false;

		if (photo != null && currentPhoto != null && currentPhoto.getAddress().equals(photo.getAddress())) {
			photoExists = true;
		}
		// a given POI decides whether the shown image is kept
		if (poi != null) {
			poiExists = currentPoi != null && currentPoi.getId() == poi.getId();
			photoExists = poiExists;
		}

		if (photo != null) {
			hidePoi();
			if (!photoExists) {
				BitmapDrawable photoBitmap = adventure.getPhoto(photo, false);
				imgPhotoLarge.setImageDrawable(photoBitmap);
				imgPhotoLarge.setVisibility(View.VISIBLE);
			}
			// Removing the pending task before posting keeps one hide timer, so repeated calls
			// extend the display instead of hiding early.
			photoHandler.removeCallbacks(photoTask);
			photoHandler.postDelayed(photoTask, 2000);
			currentPhoto = photo;
		} else {
			hidePhoto();
			if (!poiExists) {
				// A POI with its own photo uses the small view. Otherwise its resource image goes
				// into the large view. Exactly one of the two stays visible.
				BitmapDrawable photoPoi = poi.getPhotoBitmap();
				if (photoPoi == null) {
					Drawable drawable = super.getResources().getDrawable(poi.getImage());
					imgPoiLarge.setImageDrawable(drawable);
					imgPoiLarge.setVisibility(View.VISIBLE);
					imgPoiSmall.setVisibility(View.GONE);
				} else {
					imgPoiSmall.setImageDrawable(photoPoi);
					imgPoiSmall.setVisibility(View.VISIBLE);
					imgPoiLarge.setVisibility(View.GONE);
				}

			}
			poiHandler.removeCallbacks(poiTask);
			poiHandler.postDelayed(poiTask, 2000);
			currentPoi = poi;
		}
	}

	// endregion

	// region Downloads

	public void downloadTiles() {
		// Only raster maps have tiles this service can fetch.
		if (mapItem.getMapType() != Shared.MapType.Raster)
			return;

		// The start is delayed 250 ms and reads the map's bounding box at run time, not at call
		// time. From Android O on, a background start must be a foreground service.
		new Handler().postDelayed(new Runnable() {
		@Override
		public void run() {
		TileDownloadProgress.setCompleted(false, 0);
		Intent intent = AppBase.instance().getTileDownloadService();
		intent.putExtra("args_boundary", new Boundary(map.getBoundingBox(1)).toString());
		intent.putExtra("start_command", 3);
		AppBase base = AppBase.instance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			base.startForegroundService(intent);
		} else {
			base.startService(intent);
		}
			}
		}, 250);


	}

	/**
	 * Decides whether to start the tile download service. Automatic calls (explicitely false) run
	 * at most once per activity and respect the user's stop setting. Explicit calls always reset
	 * the stop flag and restart a completed download.
	 */
	public void downloadTiles(boolean explicitely) {
		if (!AppBase.isSollerix())
			return;

		if (TileDownloadService.isRunning())
			return;

		if (!explicitely && askedForTilesDownload)
			return;

		if (mapItem == null)
			return;

		// Set before the remaining checks, so an automatic attempt that bails out below still
		// counts as the one allowed attempt.
		askedForTilesDownload = true;

		Preferences preferences = Preferences.instance();
		if (!explicitely && preferences.getDownloadIsStopped(false))
			return;

		if (!mapItem.getSupportsDownload()) {
			if (explicitely)
				showMessage(super.getString(R.string.msg_map_no_download));
			return;
		}

		// In region or TopoNavigator mode, automatic downloads are allowed. Otherwise only an
		// explicit request proceeds.
		boolean download = AppBase.instance().needsRegion() || Shared.getConfig().applicationType() == Shared.AppType.TopoNavigator;
		Boundary boundary;

		if (!explicitely) {
			if (!download)
				return;
		} else {
			// The stored adventure boundary is used first. Only outside download mode, and only
			// when none is stored, does the visible map area become the boundary. If the map has
			// no box yet, nothing starts.
			boundary = preferences.getAdventureBoundary();
			if (!download && boundary == null) {
				BoundingBox mapBox = map.getBoundingBox(0);
				if (mapBox == null)
					return;
				boundary = new Boundary(mapBox);
				TileDownloadProgress.init();
				if (TileDownloadProgress.isCompleted())
					preferences.resetLastDownload();
			}
			preferences.setAdventureBoundary(boundary);
			preferences.setDownloadIsStopped(false);
		}

		// init must run before isCompleted so the completion state reflects the current boundary.
		TileDownloadProgress.init();

		if (TileDownloadProgress.isCompleted()) {
			if (!explicitely)
				return;

			preferences.resetLastDownload();
		}

		if (explicitely)
			preferences.setDontDownloadMap(0);

		AppBase.setService(AppBase.instance().getTileDownloadService(), true);
	}

	/**
	 * With adventures already known, only tiles are fetched. With none, the download history is
	 * reset and the adventure list is fetched after 500 ms. Sites builds fetch only when the app
	 * version code is newer than the stored one.
	 */
	private void downloadAdventures() {
		if (!AppBase.isSollerix())
			return;

		if (!AppBase.instance().needsRegion())
			return;

		if (Shared.getConfig().applicationType() == Shared.AppType.Sites) {
			if (Shared.getConfig().versionCode() > Preferences.getAppVersion()) {
				new Handler().postDelayed(downloadTask, 500);
			}
			return;
		}

		if (Adventures.getAdventuresIDs().length > 0) {
			downloadTiles(false);
		} else {
			Preferences.instance().resetLastDownload();
			new Handler().postDelayed(downloadTask, 500);
		}
	}

	/**
	 * The adventure file is deleted first so the existence check in onFileDownload sees only the
	 * new download. A failed delete or mkdirs aborts silently, as does having no internet
	 * connection.
	 */
	private void downloadAdventuresInner() {
		if (!Preferences.instance().hasInternetConnection())
			return;

		File adventuresFile = Storage.getAdventuresFile();
		if (adventuresFile.exists()) {
			if (!adventuresFile.delete())
				return;
		} else if (adventuresFile.getParentFile() != null) {
			if (!adventuresFile.getParentFile().exists()) {
				boolean ok = adventuresFile.getParentFile().mkdirs();
				if (!ok)
					return;
			}
		}

		DownloadType downloadType = new DownloadType(DownloadType.Type.Adventures,
				super.getString(R.string.label_downloading_adventures),
				adventuresFile.getAbsolutePath(), 0,
				LocaleUtils.getLocale().getLanguage());

		if (downloadType.isTagNull())
			return;

		// Orientation is held while the download dialog is open.
		Shared.orientationPreserve(this);

		DialogDownload dialog = new DialogDownload();
		dialog.setParams(downloadType, null);
		dialog.show(super.getSupportFragmentManager(), "DownloadAdventures");
	}

	/**
	 * received on download complete
	 */
	@SuppressWarnings({"Convert2Lambda", "UnnecessaryLocalVariable"})
	@Override
	public void onFileDownload(DownloadType downloadType) {
		File fileName = new File(downloadType.fileName);
		if (!fileName.exists())
			return;

		// Without data, the download only chains services. Pending photos go to the adventure
		// service with the photos flag, and tiles then follow through that service's map flag.
		// Otherwise the tile service starts directly if a map was requested.
		if (!downloadType.downloadData) {
			if (AppBase.instance().getPhotos().size() > 0) {
				Intent intent = AppBase.instance().getAdventureService(downloadType.downloadMap);
				intent.putExtra("photos", true);
				AppBase.setService(intent, true);
				return;
			}

			if (downloadType.downloadMap)
				AppBase.setService(AppBase.instance().getTileDownloadService(), true);
			return;
		}

		switch (downloadType.type) {
			case Adventures:
				// A null result means the file could not be parsed. In that case no service starts
				// and the map does not move.
				BoundaryDownload.DownloadType boundaryType = BoundaryDownload.downloadAdventures(fileName);
				if (boundaryType == null)
					return;

				AppBase.setService(AppBase.instance().getAdventureService(downloadType.downloadMap), true);

				fillActivityTypes(boundaryType.getAdventures().filterTypes());

				final Boundary boundary = boundaryType.getBoundary();
				if (boundary != null && boundary.isValid()) {
					// After 1 s the map flies to the adventures' boundary. firstPointFixed and the
					// disabled compass auto-centering keep the next GPS fix from pulling the view
					// back to the user.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									firstPointFixed = true;
									disableAutoCenterCompass();
									map.animator().animateTo(1000, boundary);
								}
							});
						}
					}, 1000);
				}
			default:
				break;
		}
	}

	/**
	 * Builds the union of all adventure boundaries on the map. With no adventures, nothing is
	 * stored and the view stays put.
	 */
	private void setMapPosition() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				disableAutoCenterCompass();
				Boundary boundary = null;
				for (Adventure adventure : Adventures.fromMap()) {
					boundary = Boundary.addAdventure(boundary, adventure);
				}
				if (boundary == null)
					return;

				Preferences.instance().setAdventureBoundary(boundary);
				map.animator().animateTo(1000, boundary);
			}
		}).start();
	}

	@Override
	public void onDownloadError(String msg) {
		showMessage(msg);
	}

	// endregion

	// region Point & Track & Work

	private boolean addPoint() {
		if (appImpl.addPoint())
			return true;

		if (Shared.getConfig().supportsSigns()) {
			Project project = Project.getSelectedProject();
			if (project == null) {
				showMessage(super.getString(R.string.msg_select_project));
				return true;
			}

			if (project.isReadOnly()) {
				showMessage(super.getString(R.string.msg_project_readonly));
				return true;
			}
		}

		final TrackPoint lastPoint = tracker.getLastKnownLocation();
		// Without a location fix, a sign cannot be placed, so only a waypoint is added.
		if (lastPoint == null || !Shared.getConfig().supportsSigns()) {
			addWayPoint();
			return true;
		}

		DialogSelectPoint dialog = new DialogSelectPoint();
		dialog.setOnDialogSelectPointListener(new DialogSelectPoint.DialogSelectPointListener() {
			@Override
			public void onSelect(int selectedId) {
				// Ids follow the dialog order: 0 waypoint, 1 sign, 2 and 3 work items, the last
				// with the flag set.
				switch (selectedId) {
					case 0:
						addWayPoint();
						break;
					case 1:
						addSign(lastPoint);
						break;
					case 2:
						addWorkItem(false);
						break;
					case 3:
						addWorkItem(true);
						break;
				}
			}
		});
		dialog.show(super.getSupportFragmentManager(), "SelectPoint");

		return true;
	}

	private void addTarget(WayPoint wayPoint) {
		if (wayPoint == null)
			return;

		// Both layers must get the target before status and distance are redrawn. The cross is
		// hidden because a target takes its place.
		targetLayer.setTarget(wayPoint.getPoint());
		waypointsLayer.setTarget(wayPoint);
		if (tracker != null) {
			showStatus(tracker.getLastKnownLocation(), tracker.getTrackingData(), false);
		}
		showDistanceText();
		hideCrossLayer();

		animateMap(500, wayPoint.getMarkerPoint());
	}

	private void hideCrossLayer() {
		if (crossLayer == null)
			return;

		crossLayer.setEnabled(false);
	}

	/**
	 * The cross is shown only when there is no target and the compass is off, so it never competes
	 * with the target or compass modes.
	 */
	private void showCrossLayer() {
		if (crossLayer == null)
			return;

		if (targetLayer.getPoint() != null)
			return;

		crossLayer.setEnabled(compass.getMode() == Compass.Mode.OFF);
	}

	private void removeTarget() {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setContext(this);
		contextMenu.add(1, 0, R.string.label_target_delete);
		contextMenu.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {
			@Override
			public void onClick(int id, ContextMenu.CheckState checkState) {
				removeTargetInner();
			}
		});

		contextMenu.show(super.getFragmentManager(), "TargetContextMenu");
	}

	private void removeTargetInner() {
		waypointsLayer.clearTarget();
		targetLayer.clearTarget();
		if (tracker != null) {
			showStatus(tracker.getLastKnownLocation(), tracker.getTrackingData(), false);
		}
		showDistanceText();
		showCrossLayer();
	}

	public void addSign(TrackPoint point) {
		if (point == null)
			return;

		long adventureId = 0;
		boolean tracking = false;
		if (tracker != null) {
			if (tracker.getAdventure() != null)
				adventureId = tracker.getAdventure().getId();
			tracking = tracker.isTracking();
		}

		// Marks the map as paused while the sign editor is open.
		paused = true;
		Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_tracking", tracking);
		intent.putExtra("args_adventure_id", adventureId);
		intent.putExtra("args_sign_id", 0);
		intent.putExtra("args_sign_point_gps", point);
		// Both the GPS fix and the cross at the map centre are passed, so the sign editor can
		// choose either position. Sign id 0 means a new sign.
		intent.putExtra("args_sign_point_cross", getCenterPointToMap());
		super.startActivity(intent);
	}

	private void editSign(Sign sign) {
		if (sign == null)
			return;

		Intent intent = new Intent(this, ActivitySign.class);

		TrackPoint point = tracker.getLastKnownLocation();

		intent.putExtra("args_sign_id", sign.getId());
		intent.putExtra("args_sign_point_gps", point);
		intent.putExtra("args_sign_point_cross", getCenterPointToMap());
		super.startActivity(intent);
	}

	/**
	 * Refreshes are delayed 250 ms and then moved to the UI thread, so callers on any thread can
	 * trigger them.
	 */
	private void refreshSignsInstance() {
		if (signsLayer != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							signsLayer.refresh();
						}
					});
				}
			}, 250);
		}
	}

	private void refreshWorks() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (signsLayer != null) {
							signsLayer.refresh();
						}
						if (workItemsLayer != null) {
							workItemsLayer.load();
						}
						if (lqtPointsLayer != null) {
							lqtPointsLayer.load();
						}
						if (waypointsLayer != null) {
							waypointsLayer.refresh();
						}
						if (tracksLayer != null) {
							tracksLayer.refresh();
						}

						// A failure in variant layers must not stop the refresh of the shared
						// layers above.
						try {
							appImpl.refreshLayers();
						} catch (Exception ex) {

						}
					}
				});
			}
		}, 250);
	}

	private void refreshWorkInstance() {
		if (workItemsLayer != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							workItemsLayer.load();
						}
					});
				}
			}, 250);
		}
	}

	private void refreshLqtInstance() {
		if (lqtPointsLayer != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lqtPointsLayer.load();
						}
					});
				}
			}, 250);
		}
	}

	/**
	 * Always returns true. Only fixes from the "gps" provider are used. Network fixes are replaced
	 * by the map-centre cross position.
	 */
	private boolean addSignSmall() {
		Project project = Project.getSelectedProject();
		if (project == null) {
			showMessage(super.getString(R.string.msg_select_project));
			return true;
		}

		if (project.isReadOnly()) {
			showMessage(super.getString(R.string.msg_project_readonly));
			return true;
		}

		TrackPoint gpsPoint = null;
		if (tracker != null) {
			gpsPoint = tracker.getLastKnownLocation();
			if (gpsPoint != null && !gpsPoint.getProvider().equals("gps")) {
				gpsPoint = null;
			}
		}

		if (gpsPoint == null) {
			CenterLocation centerLocation = setupCrossLayer(null, false);
			gpsPoint = centerLocation.getPoint();
		}

		// A stored default of 0 means asking each time. Other values are stored one higher than
		// the mark subtype, so 3 selects subtype 2.
		int selectedId = Preferences.instance().getDefaultMarkType();
		if (selectedId == 0) {
			final TrackPoint finalGpsPoint = gpsPoint;
			DialogSelectMark dialog = new DialogSelectMark();
			dialog.setOnDialogSelectPointListener(new DialogSelectMark.DialogSelectPointListener() {
				@Override
				public void onSelect(int selectedId) {
					addSignSmall(selectedId, finalGpsPoint);
				}
			});
			dialog.show(super.getSupportFragmentManager(), "SelectPoint");
		} else {
			addSignSmall(selectedId - 1, gpsPoint);
		}

		return true;
	}

	private void addSignSmall(int selectedId, final TrackPoint point) {
		// Work item type WORKITEM_MARK yields a Mark, as the cast requires. Saving returns the id used to
		// redraw only that item, and the sign reminder restarts.
		Mark mark = (Mark) (WorkItem.create(WorkItem.WORKITEM_MARK, point));
		mark.setSubType(selectedId);
		long id = mark.save();
		refreshWorkItemInner(id);
		SignReminder.reset();
	}

	/**
	 * Uses the same position rule as addSignSmall: a "gps" fix, or else the map centre.
	 */
	public void addLqtItem() {
		TrackPoint gpsPoint = null;
		if (tracker != null) {
			gpsPoint = tracker.getLastKnownLocation();
			if (gpsPoint != null && !gpsPoint.getProvider().equals("gps")) {
				gpsPoint = null;
			}
		}

		if (gpsPoint == null) {
			CenterLocation centerLocation = setupCrossLayer(null, false);
			gpsPoint = centerLocation.getPoint();
		}

		final TrackPoint finalGpsPoint = gpsPoint;
		DialogSelectLqtItem dialog = new DialogSelectLqtItem();
		dialog.setOnDialogSelectPointListener(new DialogSelectLqtItem.DialogSelectPointListener() {
			@Override
			public void onSelect(int selectedId) {
				addLqtItem(selectedId, finalGpsPoint);
			}
		});
		dialog.show(super.getSupportFragmentManager(), "SelectLqtPoint");
	}

	private void addLqtItem(int selectedId, TrackPoint point) {
		Intent intent = new Intent(this, ActivityLqtPoint.class);
		intent.putExtra("type", selectedId);
		addGpsInfoToIntent(intent, point);
		// New and edited LQT points share request code 1007, so one result handler serves both.
		super.openActivityForResult(intent, REQUEST_SIGN_LQT);
	}

	private void editLqtPoint(LqtPoint point) {
		Intent intent = new Intent(this, ActivityLqtPoint.class);
		intent.putExtra("id", point.getId());
		addGpsInfoToIntent(intent, tracker.getLastKnownLocation());
		super.openActivityForResult(intent, REQUEST_SIGN_LQT);
	}

	// endregion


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
		openActivityForResult(intent, REQUEST_SIGN_WORK_ITEM);
	}

	private void addWorkItem(int pointType, TrackPoint lastKnownLocation) {
		Intent intent = new Intent(this, ActivityWorkItem.class);
		intent.putExtra("type", pointType);
		addGpsInfoToIntent(intent, lastKnownLocation);
		openActivityForResult(intent, REQUEST_SIGN_WORK_ITEM);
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
			animateMap(500, new ClusteredWayPoints(s, waypointsLayer.getPoints(s), countNearByPoints, map.getMapPosition().getZoomLevel() >= WayPointsLayer.LAST_LEVEL).getBoundary());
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
				// findNearPointIndex returns -1 when the location is not near; any index of 0 or more counts
				// as a match.
				if (a.findNearPointIndex(location, 250, Adventure.NearType.Search) > -1)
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
	public void onInputEvent(Event mapEvent, MotionEvent event) {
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
		openActivityForResult(i, REQUEST_SIGN_WORKS);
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

    /**
     * Loads a selected App off the UI thread: doInBackground computes the boundary, and
     * onPostExecute applies it and closes the wait dialog. Only the first App in params is used.
     */
    private static class AppLoaderTag extends AsyncTask<App, Void, Boundary> {
        private final ActivityMap activity;
        private DialogWait dialog;

        AppLoaderTag(ActivityMap activity, DialogWait dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        /**
         * The dialog reference is cleared after dismissal so the task holds no fragment past
         * completion.
         */
        protected void onPostExecute(Boundary boundary) {
            this.activity.selectAdventureTagAsyncEnd(boundary);
            this.dialog.dismiss();
            this.dialog = null;
        }

        protected Boundary doInBackground(App... params) {
            return this.activity.selectAdventureTagAsync(params[0]);
        }
    }

    private void selectProject(final Project project) {
        {
            Project lastProject = Project.getSelectedProject();
            if (lastProject != null) {
                SqlDatabase database = Database.openSecondWriteble();
                AppBase.instance().getAppImplementation()
                        .setProjectVisiblility(database, lastProject, lastProject.isVisible());
                database.close();
            }
        }

        Project.setSelectedProject(project);
        // A newly selected project is forced visible so its items show on the map right after
        // selection.
        if (project != null && !project.isVisible()) {
            project.setItemsVisible(true);
        }
        refreshWorks();

        ActionBar actionBar = super.getActionBar();
        if (actionBar != null) {
            String title;
            // With no project selected, the subtitle falls back to the map item's title, or to an
            // empty string when no map item is loaded.
            if (project == null) {
                title = this.mapItem == null ? "" : appImpl.getSubtitle(this.mapItem.getTitle());
            } else {
                title = project.getName();
            }
            actionBar.setSubtitle(title);

            if (mainDrawerToggle != null) {
                mainDrawerToggle.setSubTitle(title);
            }
        }

        if (project == null) {
            return;
        }

        // Runnable.run() is called directly, so loading the project and animating the map happen
        // synchronously on the calling thread.
        new Runnable() {
            public void run() {
                project.load();
                Boundary boundary = Boundary.addProject(null, project);
                // A project that yields no boundary leaves the map where it is.
                if (boundary == null) {
                    return;
                }
                ActivityMap.this.animateMap(1000L, boundary.extendMeters());
            }
        }.run();
    }

    public static void remindForSign() {
        if (_instance == null) {
            return;
        }
        _instance.remindForSignInstance();
    }

    private void remindForSignInstance() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        // The pattern alternates off and on durations in milliseconds, starting with a 0 ms delay.
        // The repeat index -1 plays it once.
        long pattern[] = {0, 100, 85, 100, 85, 350};
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
        SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
    }

    public void onStartEditPoint() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 100}, -1);
        }
        // Map panning is disabled while a point is dragged so the gesture moves the point, not the
        // map. onStopEditPoint re-enables it.
        map.getEventLayer().enableMove(false);

    }

    public void onStopEditPoint() {
        map.getEventLayer().enableMove(true);
    }

    public void onStartEditing(Track track) {
        // Orientation is locked for the editing session and released in onStopEditing.
        Shared.orientationPreserve(this);
        setMeasurementLayout(true, track);
    }

    public void onStopEditing(final Track track) {
        // The layout reset is delayed 250 ms after editing ends. It refreshes the tracks layer
        // only when a track resulted, then restores orientation.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ActivityMap.this.setMeasurementLayout(false, null);
                if (track != null) {
                    ActivityMap.this.tracksLayer.refresh();
                }
                Shared.orientationReset(ActivityMap.this);
            }
        }, 250L);
    }

    public void onMeasurement(double meters) {
        editTrackControl.setDistance(meters);
    }

    public void onConvertToTrack(TrackPoints points) {
        Track newTrack = new Track();
        newTrack.setPoints(points);
        // Track statistics are computed with the tracker's speed cap before the dialog shows them.
        newTrack.calculateTrack(Tracker.MAX_SPEED);

        DialogTrack dialog = new DialogTrack();
        dialog.setParams(newTrack, true);
        dialog.setButtons(false, false);
        dialog.setOnTrackChangeListener(new DialogTrack.TrackChangeListener() {
            public void onTrackChange(Track track, boolean showInfo) {
                saveTrack(track, showInfo, true);
                validatePopupMenu();
            }

            public void onTrackFocus(Track track) {
                showTrack(track.getId());
            }

            public void onTrackEdit(Track track) {
                // Edit and generalize requests are ignored while another path edit is in progress.
                if (PathEditor.isInEdit()) {
                    return;
                }
                pathEditor.start(PathEditor.EditTypeEnum.Edit, track);
            }

            public void onTrackGeneralize(Track track) {
                if (PathEditor.isInEdit()) {
                    return;
                }
                pathEditor.start(PathEditor.EditTypeEnum.Generalize, track);
            }

            public void onCancel(Track track) {
            }

            public void onResume(Track track) {
            }

            public void onTrackDelete(Track track) {
            }

            public boolean supportsTrackEdit() {
                return true;
            }
        });
        dialog.show(super.getSupportFragmentManager(), "NewTrack");
    }

    private void saveTrack(final Track track, boolean showInfo) {
        saveTrack(track, showInfo, false);
    }

    /**
     * manualTrack marks a track built from measured points. For such tracks the tracker's
     * temporary recording is kept; otherwise it is deleted during save.
     */
    private void saveTrack(final Track track, boolean showInfo, final boolean manualTrack) {
        DialogProgress dialog = new DialogProgress();
        dialog.setParams(getString(R.string.progress_track_title));
        dialog.show(getFragmentManager(),"TrackSaving");
        dialog.changeProgressBar(getString(R.string.progress_init_database), 0);

        new TrackSaverTask(this, new TrackSaverTask.TrackSaverListener() {
            public void finishSave() {
                ActivityMap.this.onTrackSaved(track);
            }

            public void deleteTempTrack(SqlDatabase database) {
                if (!manualTrack) {
                    tracker.deleteTempTrack(database);
                }
            }
        }, dialog, showInfo, manualTrack).execute(track);
    }

    private void setMeasurementLayout(final boolean state, final Track track) {
        // Posted to the UI thread because this is called from editor callbacks that may run
        // elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                if (state) {
                    // Measure mode offers conversion to a track; every other edit type shows
                    // generalization controls.
                    editTrackControl.setType(pathEditor.getType() == PathEditor.EditTypeEnum.Measure ? EditTrackControl.EditTypeEnum.Convert : EditTrackControl.EditTypeEnum.Generalization, track);
                }

                setControlVisibility(R.id.editControl, state);
            }
        });
    }

    private void setControlVisibility(int viewId, boolean state) {
        View view = super.findViewById(viewId);
        // Hidden views use INVISIBLE, not GONE, so they keep their layout space.
        view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    // Changes the visibility of the group's children whose ids are not in the list.
    private void setControlVisibilityGroup(int viewId, int[] listIds, boolean state) {
        ViewGroup group = (ViewGroup) super.findViewById(viewId);
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            boolean listed = false;
            for (int j = 0; j < listIds.length; j++) {
                if (view.getId() == listIds[j]) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    private void askForCloseMeasurement() {
        View dialogView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_measure_close) + "\n").setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                pathEditor.reset();
            }
        }).setNegativeButton(R.string.label_no, null).setCustomTitle(dialogView).show();
    }

    public boolean shareLocation() {
        // Every path returns true, which marks the request as handled even when no share happens.
        if (!super.useGpsSimple(true)) {
            return true;
        }
        if (tracker == null) {
            return true;
        }
        TrackPoint location = tracker.getLastKnownLocation();
        // Sharing needs a GPS fix, so without a last known location the user is asked to wait.
        if (location == null) {
            showMessage(R.string.msg_wait_for_gps_fix_share);
            return true;
        }

        centerLocation(true);

        shareLocation = new ShareLocation(this);
        shareLocation.shareLocation(location, coordinatesType);

        return true;
    }


    public Tracker tracker() {
        return tracker;
    }

    public MapView mapView() {
        return mapView;
    }

    public void onEnd() {
        shareLocation = null;
    }

    public boolean search() {
        flashSearch = false;
        // The screen centre is stored before any search starts so either search path can rank or
        // locate results from it.
        SearchLocationPoints.instance().setScreen(getCenterPointToMap());
        if (searchProvider == null) {
            searchProvider = AppBase.instance().getAppFunctions().createSearch(mapView, searchPointsLayer, searchLinesLayer);
        }
        // createSearch may return null, and then the bottom-sheet search is used instead of the
        // provider-driven search layout.
        if (searchProvider == null) {
            searchInner();
        } else {
            final SearchControl control = (SearchControl) super.findViewById(R.id.stopSearch);
            searchProvider.setSearchListener(new SearchProvider.SearchListener() {
                public void onSave(Adventure adventure) {
                    allAdventuresLayer.addAdventure(adventure);
                    adventuresLayer.replaceItem(adventure);
                }

                public void onClose() {
                    setSearchLayout(false);
                }

                public Activity getActivity() {
                    return ActivityMap.this;
                }

                public void onAlertMessage(String message) {
                    showMessage(message);
                    closeSearch();
                }

                public void onMessage(String message) {
                    control.setText(message);
                }
            });

            control.setOnStopListener(new SearchControl.OnStopListener() {
                @Override
                public void onStop() {
                    closeSearch();
                }
            });

            setSearchLayout(true);
            searchProvider.start();
        }
        return true;
    }

    private void closeSearch() {
        // With an active provider, its stop() is expected to lead back to the listener's onClose,
        // which hides the search layout. Without a provider, the layout is reset directly.
        if (searchProvider != null) {
            searchProvider.stop();
        } else {
            setSearchLayout(false);
        }
    }

    private void setSearchLayout(final boolean state) {
        // Dropping the provider on close makes the next search() build a fresh one through
        // createSearch.
        if (!state) {
            searchProvider = null;
        }

        clearBubbles();

        boolean endEventLayer = false;
        for (Layer layer : map.layers()) {
            if (!endEventLayer) {
                if (layer instanceof MapEventLayer) {
                    endEventLayer = true;
                }
            } else if (layer instanceof SearchPointsLayer) {
                layer.setEnabled(state);
                if (!state) {
                    ((SearchPointsLayer) layer).clear();
                }
            } else if (layer instanceof SearchLinesLayer) {
                layer.setEnabled(state);
                if (!state) {
                    ((SearchLinesLayer) layer).clear();
                }
            } else {
                layer.setEnabled(!state);
            }
        }

        setControlVisibility(R.id.frameControlsBottom, !state);
        setControlVisibility(R.id.frameControlsTop, !state);
        setControlVisibility(R.id.stopSearch, state);
    }

    private boolean selectRegion() {
        AdventureTagsMenu dialog = new AdventureTagsMenu();
        dialog.setShowDownlaod(true);
        dialog.setParams(Shared.getConfig().selectedTags().tags(), new AdventureTagsMenu.OnTagSelectListener() {

            public void onClose() {
            }

            public void onBuy(AdventureTag tag) {

            }

            public void onView(AdventureTag tag) {
                showApp(tag);
            }

            public void onTagSelected(AdventureTag tag, boolean showDataMenu) {
                if (showDataMenu) {
                    downloadDataInner(tag);
                } else {
                    selectAdventureTag(tag);
                }
            }

        },false);

        dialog.show(getFragmentManager(), "SelectTag");
        return true;
    }

    public void selectApp(App App) {
        if (App == null) {
            return;
        }
        DialogWait dialog = new DialogWait();
        dialog.setParams(R.string.app_name);
        dialog.show(super.getSupportFragmentManager(),"ChangeTag");
        new AppLoaderTag(this, dialog).execute(App);
    }

    /**
     * Runs on the background thread of AppLoaderTag, so it must not touch views. The UI follow-up
     * happens in selectAdventureTagAsyncEnd.
     */
    private Boundary selectAdventureTagAsync(App App) {
        if (App == null) {
            return null;
        }
        AdventureTags tags = AppBase.instance().getAppImplementation().getTags(this, true);
        if (tags == null) {
            return null;
        }
        // tags.get may return null for an unknown key, and selectedTag is dereferenced right after
        // without a check.
        AdventureTag selectedTag = tags.get(App.getKey());
        Shared.getConfig().selectedTags().setApplicationTag(selectedTag);
        Shared.getConfig().selectedTags().setSelectedTag(selectedTag.getTag());
        Preferences preferences = Preferences.instance();
        preferences.clearSelectedTypes();
        if (preferences.getAdventureRegionFilter(selectedTag.getTag()).length() > 0) {
            SqlDatabase database = Database.openAdventuresWriteble();
            // Region filters for this tag are about to be cleared, so any adventure hidden by them
            // is made visible again. The static app id is included only when regions exist and it
            // differs from the current id.
            String query = "update adventures set visible = 1  where (app_id = " + Shared.getConfig().applicationUniqueId();
            if (Shared.getConfig().hasRegions() && Shared.getConfig().applicationStaticUniqueId() != Shared.getConfig().applicationUniqueId()) {
                query += " or app_id = " + Shared.getConfig().applicationStaticUniqueId();
            }
            database.execSQL(query);
            database.close();
        }
        // The filter is reset even when it was already empty, so the tag always starts unfiltered.
        preferences.setAdventureRegionFilter(selectedTag.getTag(), "");
        Boundary bound = null;
        Adventures adventures = new Adventures(selectedTag.getId());
        for (Adventure adventure : adventures) {
            bound = Boundary.addAdventure(bound, adventure);
        }

        // With no adventures under the tag there is no boundary, so neither the stored boundary
        // nor the tile validator changes, and null reaches selectAdventureTagAsyncEnd.
        if (bound == null) {
            return null;
        }
        preferences.setAdventureBoundary(bound);
        TileValidator.setBoundary(bound);

        return bound;
    }

    private void selectAdventureTagAsyncEnd(final Boundary bound) {
        // Reloading adventures is deferred by 500 ms while the subtitle, apps layer and map
        // animation update at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadAdventures();
            }
        }, 500);
        this.setSubTitle();
        appsLayer.refresh();
        disableAutoCenterCompass();
        // bound may be null when the tag had no adventures.
        animateMap(1000L, bound);
    }

    private void selectAdventureTag(AdventureTag tag) {
        // Purchase type 0 does nothing. Type 1 opens the app page. Other types switch to the tag's
        // app. TopoNavigator always switches directly through the tag's application.
        if (Shared.getConfig().applicationType() == Shared.AppType.TopoNavigator) {
            selectApp(tag.getApplication());
        } else if (tag.getPurchaseType() == 0) {
            return;
        } else if (tag.getPurchaseType() == 1) {
            showApp(tag);
        } else {
            selectAdventureTag(tag.getTag());
        }
    }

    private void selectAdventureTag(String appTag) {
        // Without the apps layer the activity is not ready for a switch, so the request is
        // dropped.
        if (appsLayer == null) {
            return;
        }
        appsLayer.refresh();

        App newApp = Apps.load(true).get(appTag);
        if (newApp == null) {
            return;
        }
        selectApp(newApp);
    }

    private void showApp(AdventureTag tag) {
        App newApp = Apps.load(true).get(tag.getTag());
        if (newApp == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(newApp.getUrl()));
        super.startActivity(intent);
    }

    public void buyApp(AdventureTag tag) {
        App newApp = Apps.load(true).get(tag.getTag());
        if (newApp == null) {
            return;
        }
        buyApp(newApp);
    }

    public void buyApp(App app) {
        AppBase.instance().getAppImplementation().buyApp(this, app);
    }

    private boolean openSunMoon() {
        if (!super.useGpsSimple(true)) {
            return true;
        }
        Intent intent = Shared.createTopIntent(this, ActivityAstro.class);
        TrackPoint trackPoint = tracker.getLastKnownLocation();
        GeoPoint position = trackPoint != null ? trackPoint.getGeoPoint() : null;
        // When there is no GPS fix, the last stored map position is used as the location for the
        // sun and moon view.
        if (position == null) {
            MapPosition mapPosition = Preferences.getMapPosition();
            if (mapPosition != null) {
                position = mapPosition.getGeoPoint();
            }
        }
        if (position == null) {
            showMessage(R.string.msg_wait_for_gps_fix_alone);
            return true;
        }
        intent.putExtra("request_location_latitude", position.getLatitude());
        intent.putExtra("request_location_longitude", position.getLongitude());

        super.startActivity(intent);
        return true;
    }

    private SearchBottomDialog getSearchBottomDialog() {
        // Returns null unless the bottom sheet currently holds a search view, so callers can skip
        // closing it.
        if (bottomSheetBehavior == null || bottomSheetBehavior.getType() != IBottomSheet.TypeEnum.Search) {
            return null;
        }

        return (SearchBottomDialog) bottomSheetBehavior.getView();
    }

    private void closeSearchDialog() {
        SearchBottomDialog view = getSearchBottomDialog();
        if (view == null) {
            return;
        }

        view.hide();
    }

    private void searchInner() {
        final SearchBottomDialog searchBottomDialog;
        // The existing search sheet is reused when one is already loaded. Otherwise a new one
        // replaces the sheet's content.
        if (bottomSheetBehavior.getType() != IBottomSheet.TypeEnum.Search) {
            searchBottomDialog = new SearchBottomDialog(this);
            bottomSheetBehavior.load(searchBottomDialog);
        } else {
            searchBottomDialog = (SearchBottomDialog) bottomSheetBehavior.getView();
        }

        bottomSheetBehavior.hide();

        DialogSearchData dialog = new DialogSearchData();
        dialog.setParams(new DialogSearchData.OnSearchListener() {
            public void onSearch(SearchType type) {
                searchBottomDialog.search(type);
            }
        });
        dialog.show(super.getSupportFragmentManager(),"SearchAllData");
    }
    /**
     * Runs selectAdventureTagAsync, which does database and preference work, off the UI thread,
     * then finishes with selectAdventureTagAsyncEnd on the UI thread and closes the optional wait
     * dialog. Only params[0] is used.
     */
    private static class LoaderTag extends AsyncTask<AdventureTag, Void, Void>
    {
        private final ActivityMap activity;
        private final DialogWait dialog;
        private final boolean update;
        private AdventureTag tag;

        LoaderTag(ActivityMap caller, DialogWait dialog, boolean update)
        {
            this.activity = caller;
            this.dialog = dialog;
            this.update = update;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            this.activity.selectAdventureTagAsyncEnd(update, tag);
            if (this.dialog != null)
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(AdventureTag... params)
        {
            // The tag is kept in a field so that onPostExecute, which gets no arguments, can pass
            // it on.
            this.tag = params[0];
            this.activity.selectAdventureTagAsync(this.tag);
            return null;
        }
    }
    @Override
    public boolean supportsTrackEdit()
    { return true; }
    protected boolean fillMapsComboCustom(ActionBar actionBar)
    { return false; }
    protected void onMapPreparedStart(Map map, boolean staysOnMap)
    { /**/ }
    protected void onMapEventCustome(Event e, MapPosition mapPosition) { /**/ }
    @Override
    public FragmentActivity activity()
    {
        return this;
    }
    @Override
    public FragmentActivity getActivity()
    {
        return this;
    }
    /**
     * Simple GPS is required only when the activity was opened without arguments.
     */
    @Override
    protected boolean requireGpsSimple() { return !hasArgs; }
    @Override
    protected boolean requireGpsAccurated() { return true; }
    @Override
    protected void startGps()
    {
        initTracker();
    }
    @Override
    public void onMapAttached() { /**/ }
    /**
     * Only one point is shown at a time; the layer is cleared before each new one.
     */
    public void addPoint(GeoPoint p)
    {
        poisLayer.clear();
        Poi point = new Poi();
        point.setLatitude(p.getLatitude());
        point.setLongitude(p.getLongitude());
        poisLayer.addPoi(point);
    }
    @Override
    public void onCancel() { /**/ }
    @Override
    public void onCancel(Track track) { /**/ }
    /**
     * On the first call it recenters the map and animates there, then calls itself again with
     * firstTime false once the animation has had time to finish; only that second pass queries
     * pois, so the search uses the bounding box of the new view and not the old one.
     */
    private void searchNear(final double lat, final double lon, boolean firstTime)
    {
        if (firstTime) {
            this.searchLayer.cancel();
            MapPosition position = this.map.getMapPosition();
            position.setPosition(lat, lon);
            MapPosition current = this.map.getMapPosition();
            // Zoom is only raised to 14 and never lowered, so a user who is already closer in
            // keeps that zoom.
            if (current.getZoomLevel() < 14)
                position.setZoomLevel(14);
            animateMap(500L, position);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    searchNear(lat, lon, false);
                }
            }, 550);
        }
        else {
            // SolleRix maps are searched through the map index; every other map type is searched
            // through the adventure pois filtered by the selected tags, and that result is passed
            // with false where the map index result is passed with true.
            if (mapItem.getMapType() == Shared.MapType.SolleRix) {
                searchLayer.addPois(MapIndex.searchNear(
                        ActivityMap.this, map.getBoundingBox(0)), true);
            }
            else {
                searchLayer.addPois(Pois.search(
                        Shared.getConfig().selectedTags().getTags(), map.getBoundingBox(0)), false);
            }
        }
    }
    private void showSearchPoi(sollerix.lib.maps.data.adventures.MapPoiMarker item)
    {
        MapPoiInfoView view = new MapPoiInfoView(mapView);
        item.showBubble(view, mapView);
    }
    /**
     * Unlike searchNear, the name dialog is opened at once and not after the animation, because
     * the bounding box is read only later, when the user confirms a name.
     */
    private void searchMap(final double lat, final double lon)
    {
        MapPosition position = this.map.getMapPosition();
        position.setPosition(lat, lon);
        MapPosition current = this.map.getMapPosition();
        // The minimum zoom here is 10, coarser than the 14 used by searchNear, since a name search
        // covers a wider area.
        if (current.getZoomLevel() < 10)
            position.setZoomLevel(10);
        animateMap(500L, position);
        DialogSearch dlg = new DialogSearch();
        dlg.setParams(new DialogSearch.OnNameListener()
        {
            @Override
            public void onName(String name)
            {
                searchMapInner(name);
            }
        });
        dlg.show(getSupportFragmentManager(), "SearchName");
    }
    private void searchMapInner(String name)
    {
        this.searchLayer.cancel();
        this.searchLayer.addPois(MapIndex.searchMap(
                ActivityMap.this, name, this.map.getBoundingBox(0)), true);
    }
    @Override
    public void onTrackChange(Track track, boolean allowSplit)
    {
        // The center preference is read before tracking ends and restored afterwards, so stopping
        // and saving the track does not change the centering mode.
        boolean center = Preferences.instance().getGpsCenterLocation();
        this.tracker.end();
        stopTrackingInner();
        saveTrack(track, allowSplit);
        this.centerPositionOnMap = center;
        validatePopupMenu();
    }
    @Override
    public void onTrackFocus(Track track)
    {
        showTrack(track.getId());
    }
    @Override
    public void onTrackDelete(Track track)
    {
        // Both the track and its points are removed, then the layers are refreshed and tracking
        // stops, so the deleted track is no longer drawn or recorded.
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("delete from tracks where _id = " + track.getId());
        db.execSQL("delete from trackpoints where track_id = " + track.getId());
        db.close();
        tracksLayer.refresh();
        trackingLayer.clearPath();
        tracker.end();
        stopTrackingInner();
    }
    @Override
    public void onResume(Track track)
    {
        this.tracker.onResume(track);
    }
    @Override
    public void onTrackEdit(Track track)
    {
        // A track is not edited while another edit is open.
        if (PathEditor.isInEdit())
            return;
        this.pathEditor.start(PathEditor.EditTypeEnum.Edit, track);
    }
    @Override
    public void onTrackGeneralize(Track track)
    {
        if (PathEditor.isInEdit())
            return;
        this.pathEditor.start(
                PathEditor.EditTypeEnum.Generalize, track);
    }
    @Override
    public void onCancel(WayPoint point) { /**/ }
    @Override
    public void onDownloadCancel() { /**/ }
    @Override
    public void hasUpdates(boolean hasUpdates) { /**/ }
    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint point) { /**/ }
    @Override
    public void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras) { /**/ }
    @Override
    public void onProviderEnabled(ILocationProvider provider, String providerName) { /**/ }
    @Override
    public void onProviderDisabled(ILocationProvider provider, String providerName) { /**/ }
    @Override
    public void handleBuyRequest(Intent intent)
    {
        super.openActivityForResult(intent, 11002);
    }
    private void handleRequestAdventure(Intent intent)
    {
        String tag = null;
        if (intent != null)
            tag = intent.getStringExtra("adventures");
        handleRequestAdventure(tag, false);
    }
    /**
     * An empty or null tag means no particular adventure was requested, so the next pending update
     * is looked for instead.
     */
    private void handleRequestAdventure(String tag, boolean forceUpdate)
    { // select instance download
        resetVersionTag();
        if (tag == null || tag.length() == 0)
            nextDownloadInner(false);
        else
            selectAdventureTagInstance(tag, forceUpdate);
    }
    private void resetVersionTag()
    {
        Version.setApplicationTag("");
        Version.setApplicationId(0);
    }
    /**
     * Walks through the selected tags with next() until it finds one whose version needs an update
     * and shows it on the updates button; tags that are up to date are skipped by recursion. The
     * walk stops when next() returns null, so it ends only if next() eventually runs out of tags.
     */
    private void nextDownloadInner(boolean serviceStopping)
    {
        // this method will only put on screen the available updates but will not download
        if (paused)
            return;
        // Called with false, so nothing is shown to the user; the call just returns while any
        // download is still running.
        if (appDownloading(false)) {
            // if there is something in download do nothing
            return;
        }
        AdventureTag tag = Shared.getConfig().selectedTags().next();
        if (tag == null)
            return;
        // make sure the tag will be download
        Version.setApplicationTag(tag.getTag());
        // let's check the application update
        Version ver = new Version(null, tag.getTag());
        // While the download service is stopping, the next tag is selected straight away, with the
        // update flag taken from its version; otherwise only the button is changed.
        if (serviceStopping) {
            selectAdventureTagInstance(tag, ver.needsUpdate());
        }
        else {
            if (ver.needsUpdate()) {
                // update the image according to the tag in work
                AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                        super.findViewById(R.id.imgAvailableUpdates);
                if (imgGreenTick == null)
                    return;
                try {
                    imgGreenTick.showUpdates(false, tag.getTag());
                }
                catch (Exception e) {
                    // cannot display the green tic
                    // fail by ignoring
                }
            }
            else
                nextDownloadInner(false);
        }
    }
    /**
     * True while the download dialog, the adventure service or the tile service is running. With
     * msg true the notice is posted to the main looper, so it is safe to call from the LoaderTag
     * background thread.
     */
    private boolean appDownloading(boolean msg)
    {
        if (
                (DialogDownload.isRunning() ||
                AdventureService.isRunning() ||
                TileDownloadService.isRunning()
                )
        )
            // wait for application download to finish
        {
            if (msg)
            {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showDownloadingMessage();
                    }
                };
                mainHandler.post(myRunnable);
            }
            return true;
        }
        return false;
    }
    private void showDownloadingMessage()
    {
        View title = DialogHelper.setDialogTitle(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_download_wait) + "\n")

                .setNegativeButton(
                        R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }
    private void selectAdventureTagInstance()
    { // general download
        // Opening the selection screen while paused is skipped, since it only makes sense on a
        // visible activity.
        if (paused) // do not open on pause since it will view GUI things only on visible
            return;

        Intent intent =
                AppBase.instance().getAppImplementation().getAdventureSelectionClass(this);
        if (intent != null)
            super.openActivityForResult(intent, REQUEST_ADVENTURES);
    }
    private void selectAdventureTagInstance(String tag, boolean update)
    { // instance download
        if (appDownloading(false))
            return;
        AdventureTag atag =
                AppBase.instance().getAppImplementation().getTags(this, false).get(tag);
        if (atag == null)
            return;
        selectAdventureTagInstance(atag, update);
    }
    private void selectAdventureTagInstance(AdventureTag tag, boolean update)
    { // instance download
        if (tag == null)
            return;
        // If the tag is already the current application tag, the load is skipped. Without an
        // update, the scan simply moves on to the next tag.
        if (tag.getTag().equalsIgnoreCase(Version.getApplicationTag())) {
            // already selected
            if (!update)
                nextDownloadInner(false);
            return;
        }
        new LoaderTag(this, null, update).execute(tag);
    }
    /**
     * Runs on a background thread. It checks appDownloading again because a download may have
     * started after the task was queued; in that case the selection is left unchanged.
     */
    private void selectAdventureTagAsync(AdventureTag tag)
    {
        if (appDownloading(false)) // do not change anything
            return;
        Shared.getConfig().selectedTags().setApplicationTag(tag);
        Preferences prefs = Preferences.instance();
        prefs.clearSelectedTypes();
        // clear all regions filter if previously was set
        if (prefs.getAdventureRegionFilter(tag.getTag()).length() > 0) {
            SqlDatabase db = Database.openAdventuresWriteble();
            String stmnt = "update adventures" +
                    " set visible = 1  where (" +
                    "app_id = " + Shared.getConfig().applicationUniqueId();
            if (Shared.getConfig().hasRegions() &&
                    Shared.getConfig().applicationStaticUniqueId() !=
                            Shared.getConfig().applicationUniqueId())
                stmnt += " or app_id = " +
                        Shared.getConfig().applicationStaticUniqueId();
            stmnt += ")";
            db.execSQL(stmnt);
            db.close();
        }
        // The filter is always cleared, even when it was already empty.
        prefs.setAdventureRegionFilter(tag.getTag(), "");
    }
    /**
     * showRegister(true) resets the version tag first; after that, update decides between
     * downloading the tag and carrying on with the update scan.
     */
    private void selectAdventureTagAsyncEnd(boolean update, AdventureTag tag)
    { // runs on ui
        setMapPosition();
        showRegister(true);
        if (ActivityStart.instance() != null)
            ActivityStart.instance().refreshMenu();
        if (update)
            downloadData(tag, false);
        else
            nextDownloadInner(false);
    }
    /**
     * With a null inputTag: no selected tags means nothing to do, exactly one tag is used
     * directly, and two or more open a selection menu. directSelected decides whether a running
     * download is announced to the user.
     */
    private void downloadData(AdventureTag inputTag, boolean directSelected)
    {
        if (appDownloading(directSelected))
            // wait for application download to finish
            return;

        AdventureTag tag = inputTag;
        AdventureTag[] tags = Shared.getConfig().selectedTags().tags(true);
        if (tag == null)
        {
            if (tags.length == 0)
                return;
            else if (tags.length == 1)
            {
                // if there is only one tag then select it as if it came from the list
                tag = tags[0];
            }
        }
        if (tag == null)
        { // show list
            // Any menu that is already open is dismissed first so two menus never stack. A failed
            // dismiss is ignored because the reference is replaced right after.
            if (this.adventureTagsMenu != null)
            {
                try {
                    this.adventureTagsMenu.dismiss();
                } catch (Exception e) {
                    // ignore since it was reset
                }
            }
            this.adventureTagsMenu = new AdventureTagsMenu();
            this.adventureTagsMenu.setParams(tags, new AdventureTagsMenu.OnTagSelectListener()
            {
                @Override
                public void onTagSelected(AdventureTag tag, boolean isUpdate)
                {
                    downloadDataInner(tag);
                }
                @Override
                public void onClose()
                {
                    adventureTagsMenu = null;
                }
                @Override
                public void onBuy(AdventureTag tag) { /**/ }
                @Override
                public void onView(AdventureTag tag) { /**/ }
            }, false);
            try {
                this.adventureTagsMenu.show(getFragmentManager(), "SelectTag");
            }
            catch(Exception e)
            {
                // fail by ignoring
                this.adventureTagsMenu = null;
            }
        }
        else
            downloadDataInner(tag);
    }
    /**
     * Makes the tag the current region, sets the version tag and id and asks the updates button to
     * show them; the download itself is started from that button.
     */
    private void downloadDataInner(AdventureTag tag)
    {
        // The picked region becomes the current one first, as the start screen's pick list does:
        // its user data is filed under the current region's id.
        Shared.getConfig().selectedTags().setApplicationTag(tag);
        Shared.getConfig().selectedTags().setSelectedTag(tag.getTag());
        // make sure the Tag will be download
        Version.setApplicationTag(tag.getTag());
        Version.setApplicationId(tag.getId());
        // trigger the update to start immediate
        AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgGreenTick == null)
            return;
        try {
            imgGreenTick.showUpdates();
        }
        catch (Exception e) {
            // cannot display the green tic
            // fail by ignoring
        }
    }
    /**
     * Static entry point for other components. When no map activity exists, the "+" marker is
     * stored as the adventure to download for later; downloadAdventure treats "+" as "nothing to
     * download".
     */
    public static void nextDownload()
    {
        if (_instance == null)
            Shared.getConfig().selectedTags().setAdventureToDownload("+");
        else {
            android.os.Handler hnd = new Handler(Looper.getMainLooper());
            // The 500 ms delay gives a download that has just finished time to report that it is
            // no longer running before appDownloading is checked again.
            hnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // _instance is read again when the runnable runs, not when it is posted: a map
                    // closed meanwhile leaves the "+" marker, as when there is no map.
                    if (_instance == null)
                        Shared.getConfig().selectedTags().setAdventureToDownload("+");
                    else
                        _instance.nextDownloadInner(false);
                }
            }, 500);
        }
    }
    /**
     * An existing adventures file is deleted before the new download. If it cannot be deleted, or
     * its parent directory cannot be created, the method returns and nothing is downloaded.
     */
    private void downloadAdventuresInner(Version ver)
    {
        if (!Preferences.instance().hasInternetConnection())
            return;

        DownloadType ddt;
        File dbFile = Storage.getAdventuresFile();
        if (dbFile.exists())
        {
            if (!dbFile.delete())
                return;
        }
        else
        {
            File dir = dbFile.getParentFile();
            if (dir == null)
                return;
            if (!dir.exists())
            {
                if (!dir.mkdirs())
                    return;
            }
        }
        // The URL is built from the version tag, which downloadAdventure has just reset.
        Version.setApplicationTag(ver.getTag());
        ddt = new DownloadType(
                DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures),
                dbFile.getAbsolutePath(),
                0L,
                LocaleUtils.getLocale().getLanguage());
        Shared.orientationPreserve(this);

        // A version without a tag has nothing to download.
        if (ddt.isTagNull())
        {
            return;
        }

        Version.setApplicationTag(ver.getTag());
        // make sure Tag will be selected
        AdventureTag tag = Shared.getConfig().selectedTags().getTag(ver.getTag());
        if (tag != null)
        {
            Version.setApplicationId(tag.getId());
        }

        DialogDownload d = new DialogDownload();
        d.setParams(ddt, ver);
        d.show(super.getSupportFragmentManager(), "DownloadAdventures");
    }
    /**
     * Returns false for null or the "+" marker and true once a download has been scheduled. The
     * download starts 500 ms later on the main looper.
     */
    private boolean downloadAdventure(final String tag)
    {
        if (tag == null || tag.equals("+"))
            return false;

        resetVersionTag();

        android.os.Handler hnd = new Handler(Looper.getMainLooper());
        hnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                Version ver = new Version(null, tag);
                Version.setApplicationTag(tag);
                downloadAdventuresInner(ver);
            }
        }, 500);
        return true;
    }
    /**
     * The checks run in order: a running download waits, a first-time tag prompt takes priority,
     * and updatesChecked makes the check run at most once per activity instance.
     */
    private void checkForUpdates()
    {
        if (appDownloading(false))
        {
            // wait for application download to finish
            return;
        }
        if (selectFirstAdventureTag())
        {
            // make sure that the user will select one tag and this will be put on download
            return;
        }
        if (updatesChecked)
        {
            // make sure we will not do this twice
            return;
        }
        AvailableUpdatesButton imgUpdates = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgUpdates == null)
            return;
        imgUpdates.run();
        updatesChecked = true;
    }
    /**
     * Returns true only when the startup prompt was just shown. The "show_startup_message"
     * preference is set before the dialog appears, so the prompt is offered once, even if the user
     * answers no.
     */
    private boolean selectFirstAdventureTag()
    {
        // if tag not selected by user, then select one
        if (!Shared.getConfig().hasRegions())
            return false;
        if (Shared.getConfig().selectedTags().hasSelection())
        {
            // something was selected
            return false;
        }

        AdventureTags tags = getTags();
        if (tags == null || tags.size() == 0)
        {
            // can do nothing about it
            return false;
        }

        Preferences prefs = Preferences.instance();
        if (prefs.getBoolean("show_startup_message", false))
        {
            // was set once
            return false;
        }

        prefs.setBoolean("show_startup_message", true);

        View title = DialogHelper.setDialogTitle(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                super.getString(R.string.app_name));

        // With a single tag the user confirms that tag directly, with forceUpdate true; with
        // several tags the general selection screen opens instead.
        if (tags.size() == 1)
        {
            final AdventureTag tag = tags.get(0);
            new AlertDialog.Builder(this)
                    .setMessage(
                            "\n" +
                            super.getString((tag.getPlayStatus() ==
                                    AdventureTag.PlayStatusEnum.Free ?
                                    R.string.msg_select_tag_one :
                                    R.string.msg_select_tag_one_free),
                            tag.getName()) +
                                    "\n")
                    .setPositiveButton(
                            R.string.label_yes,
                            new DialogInterface.
                                    OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which)
                                {
                                    Version.setApplicationId(tag.getId());
                                    Version.setApplicationTag(tag.getTag());
                                    handleRequestAdventure(tag.getTag(), true);
                                }
                            }
                    )

                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setMessage(
                            "\n" +
                            super.getString(R.string.msg_select_tag_many) +
                                    "\n")
                    .setPositiveButton(
                            R.string.label_yes,
                            new DialogInterface.
                                    OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which)
                                {
                                    selectAdventureTagInstance();
                                }
                            }
                    )

                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }

        return true;
    }
    private void showRegister(boolean resetVersion)
    {
        if (resetVersion) resetVersionTag();
        // update the image according to the tag in work
        AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgGreenTick == null)
            return;
        imgGreenTick.refreshVersion(resetVersion);
    }
    private void refreshSettings()
    {

    }
    @Override
    public void onApplicationsUpdate(Apps registered, Apps updates) { /**/ }
    public boolean showBiodiversity(String tag) { return false; }
    private void debug()
    {

    }

	// Builds the adventure markers on a worker thread and hands them to the activity on the main thread
	private static class AdventuresLoader implements Runnable {
		/**
		 * Static, so the handler below can reach the activity; each new loader overwrites it, and
		 * the last constructed activity receives every result.
		 */
		private static ActivityMap activity;
		/**
		 * Bound to the main looper so loadAdventures always runs on the UI thread, whichever
		 * thread sent the message.
		 */
		private static final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				AdventuresLoader.activity.loadAdventures((AdventuresDetails) message.obj);
			}
		};
		private ExecutorService executor;

		AdventuresLoader(ActivityMap activity) {
			AdventuresLoader.activity = activity;
		}

		private void post() {
			// A new one-thread executor per call; calling post twice before the first run ends
			// replaces the field, and that earlier run then shuts down and clears the newer
			// executor.
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			Adventures adventures = Adventures.fromMap();
			ArrayList<AdventureMarker> markers = new ArrayList<>();
			for (Adventure adventure : adventures) {
				AdventureMarker marker = new AdventureMarker(adventure);
				marker.setMarker(SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Map));
				markers.add(marker);
			}
			// Markers and bitmaps are fully built before the message is sent, so the UI thread
			// only attaches finished objects; the -1 "what" value is not examined by
			// handleMessage.
			handler.sendMessage(handler.obtainMessage(-1, new AdventuresDetails(adventures, markers)));
			// Shutdown from inside the task lets the single worker thread end once this run
			// returns; a later post creates a fresh executor.
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Carries the adventures and their prebuilt markers together in one message object, so both
	 * arrive on the main thread in the same handleMessage call.
	 */
	private static class AdventuresDetails {
		Adventures adventures;
		ArrayList<AdventureMarker> markers;

		AdventuresDetails(Adventures adventures, ArrayList<AdventureMarker> markers) {
			this.adventures = adventures;
			this.markers = markers;
		}
	}


	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Submenu headers only expand or collapse; every other row is handed to displayView
			// with its position and id.
			if (adapterView.getItemAtPosition(position) instanceof NavSubMenuItem) {
				((NavSubMenuItem) adapterView.getItemAtPosition(position)).toggle();
			} else {
				displayView(position, id);
			}
		}
	}

	private static class SitesGestureListener implements SitesLayer.OnItemGestureListener<SitePoiMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, SitePoiMarker item) {

			// Sites, POIs and apps ignore taps, so those taps reach other layers.
			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, SitePoiMarker item) {

			return false;
		}
	}

	private class RelatedAdventureGestureListener implements RelatedAdventuresPointsLayer.OnItemGestureListener<AdventureMarker> {
		@Override
		public boolean onItemSingleTapUp(int index, AdventureMarker item) {
			// Locks before showing, so the tapped related adventure stays selected while its
			// details open.
			lockAdventure();
			// 0 opens the adventure at its first point; the points layer passes the tapped point
			// index instead.
			onTapShowAdventure(item.getAdventure(), 0);
			return true;
		}

		@Override
		public boolean onItemLongPress(int index, AdventureMarker item) {
			return false;
		}
	}

	private class AdventurePhotoGestureListener implements AdventureSectionsLayer.OnItemGestureListener<AdventurePhotoMarker> {
		@Override
		public boolean onPhotoSingleTapUp(int index, AdventurePhotoMarker item) {
			// Photo taps are consumed only while tracking or while an adventure runs; otherwise
			// false lets the tap fall through to other layers.
			if (!tracker.isTracking() && !adventureRunning)
				return false;
			onTapShowAdventurePhoto(item.getAdventure(), item.getPhoto());
			return true;
		}

		@Override
		public boolean onPhotoLongPress(int index, AdventurePhotoMarker item) {
			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, AdventurePoiMarker item) {
			return false;
		}

		@Override
		public boolean onPoiSingleTapUp(int index, AdventurePoiMarker item) {
			return false;
		}
	}

	private class RoutesGestureListener implements RouteLayer.OnItemGestureListener<Route> {

		@Override
		public boolean onItemSingleTapUp(Route item) {
			// Route taps open the steps view only when no other tracking mode is active; the tap
			// is reported as handled even when ignored, so layers below do not see it.
			if (item != null && trackStatus == TrackStatus.None) {
				selectedRouteStepsLayer.refreshItems(item);
				routeStepsFrame.setRoute(item);
				// Switching controls to RouteSteps makes trackStatus non-None, so further route
				// taps are ignored until the status returns to None.
				setAdventureControls(TrackStatus.RouteSteps);
				routeLayer.setFoccusedID(item.getId());
				// Refreshes using the route now held by the steps frame, after the focused id is
				// set, so the focused route is drawn with its highlight.
				routeLayer.refreshRoute(routeStepsFrame.getRoute());
			}
			return true;
		}
	}

	private class RouteStepsMarkerGestureListener implements RouteStepsLayer.OnItemGestureListener<RoutesStepMarker> {

		@Override
		public boolean onPoiSingleTapUp(int index, RoutesStepMarker item) {
			// The condition has no effect; the tap is always passed on.
			if (!tracker.isTracking() && !adventureRunning) {
			}
			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, RoutesStepMarker item) {
			return false;
		}
	}

	/**
	 * A track point together with whether it counts as near; both are fixed at construction.
	 */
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

	/**
	 * The adventure being followed, an index into it and the kind of path; all fields stay
	 * mutable.
	 */
	private static class TrackingAdventure {
		Adventure adventure;
		int index;
		PathWorks.PathType type;

		TrackingAdventure(Adventure adventure, int index, PathWorks.PathType type) {
			this.adventure = adventure;
			this.index = index;
			this.type = type;
		}
	}
}
