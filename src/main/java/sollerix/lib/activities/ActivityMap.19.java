package sollerix.lib.activities;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.data.routes.RoutesStepMarker;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.AppMarker;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.PoisLayer;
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
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.navigation.NavSubMenuItem;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.work.LqtPointMarker;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.sites.SitePoiMarker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.TimeReceiver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer,
		MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener,
		AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener, DialogDownload.DownloaderListener,
		DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener, Map.UpdateListener,
		DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
		PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener,
		DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {

	/**
	 * None means no tracking mode is active; route taps are only accepted in this state.
	 */
	public enum TrackStatus {
		None,
		Track,
		AdventureSimulation,
		AdventureTrack,
		RouteSteps
	}

	/**
	 * Starts as None, so route selection is available until another mode is set.
	 */
	private TrackStatus trackStatus = TrackStatus.None;

	private boolean adventureRunning;

	private Tracker tracker;
	private RouteLayer routeLayer;
	private RouteStepsLayer selectedRouteStepsLayer;
	private RouteStepsFrame routeStepsFrame;

	private static class LoaderTag extends AsyncTask<AdventureTag, Void, Void> {
		private final ActivityMap activity;
		private final DialogWait dialog;
		private final boolean update;
		private AdventureTag tag;

		LoaderTag(ActivityMap activity, DialogWait dialog, boolean update) {
			this.activity = activity;
			this.dialog = dialog;
			this.update = update;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The end callback runs before the wait dialog is dismissed, so the dialog stays up
			// until the activity has applied the tag.
			activity.selectAdventureTagAsyncEnd(update, tag);
			// The dialog is optional for tag loads, unlike AppLoaderTag, which always dismisses
			// its dialog.
			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		protected Void doInBackground(AdventureTag... adventureTags) {
			// Only the first tag is used; the field keeps it for onPostExecute, which runs after
			// this on the main thread.
			tag = adventureTags[0];
			activity.selectAdventureTagAsync(tag);
			return null;
		}
	}

	private static class AppLoaderTag extends AsyncTask<App, Void, Boundary> {
		private final ActivityMap activity;
		private DialogWait dialog;

		AppLoaderTag(ActivityMap activity, DialogWait dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		protected void onPostExecute(Boundary boundary) {
			activity.selectAdventureTagAsyncEnd(boundary);
			// Assumes a non-null dialog; the field is cleared afterwards so the task no longer
			// holds the dismissed dialog.
			dialog.dismiss();
			dialog = null;
		}

		@Override
		protected Boundary doInBackground(App... apps) {
			// Only the first app is loaded; the returned boundary reaches onPostExecute on the
			// main thread.
			return activity.selectAdventureTagAsync(apps[0]);
		}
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

	private static class InRect {
		boolean ok;
		int left;
		int right;
		int top;
		int bottom;
		int actionbar;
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

	private enum ContextMenuType {Compass, Coordinates, Statistics}

	private class SignsGestureListener implements SignsLayer.OnItemGestureListener<SignMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, SignMarker item) {
			// Single taps on signs open the editor and are consumed; long presses pass through.
			editSign(item.sign());
			return true;
		}

		@Override
		public boolean onPoiLongPress(int index, SignMarker item) {
			return false;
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

	private static class PoisGestureListener implements PoisLayer.OnItemGestureListener<AdventurePoiMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, AdventurePoiMarker item) {

			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, AdventurePoiMarker item) {

			return false;
		}
	}

	private static class AppsGestureListener implements AppsLayer.OnItemGestureListener<AppMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, AppMarker item) {

			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, AppMarker item) {

			return false;
		}
	}

	private class SearchGestureListener implements SearchLayer.OnItemGestureListener<sollerix.lib.maps.data.adventures.MapPoiMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, sollerix.lib.maps.data.adventures.MapPoiMarker item) {
			// A tapped search result is shown and the tap is consumed.
			showSearchPoi(item);
			return true;
		}

		@Override
		public boolean onPoiLongPress(int index, sollerix.lib.maps.data.adventures.MapPoiMarker item) {
			return false;
		}
	}

	private class LqtPointsGestureListener implements LqtPointsLayer.OnItemGestureListener<LqtPointMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, LqtPointMarker item) {
			// Single taps on LQT points open the point editor and are consumed.
			editLqtPoint(item.getPoi());
			return true;
		}

		@Override
		public boolean onPoiLongPress(int index, LqtPointMarker item) {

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

	private class AdventuresGestureListener implements AdventuresLayer.OnItemGestureListener<Adventure> {
		@Override
		public boolean onItemSingleTapUp(int index, Adventure item) {
			onTapShowAdventure(item, 0);
			return true;
		}
	}

	private class AdventureGestureListener implements AdventuresPointsLayer.OnItemGestureListener<AdventureMarker> {
		@Override
		public boolean onItemSingleTapUp(int index, int pointIndex, AdventureMarker item) {
			onTapShowAdventure(item.getAdventure(), pointIndex);
			return true;
		}

		@Override
		public boolean onItemLongPress(int index, int pointIndex, AdventureMarker item) {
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

	private class TracksGestureListener implements TracksLayer.OnItemGestureListener<Track> {
		@Override
		public boolean onItemSingleTapUp(int index, Track item) {
			// A tapped track opens its dialog and the tap is consumed.
			showTrackDialog(item);
			return true;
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


	private class TargetGestureListener implements TargetLayer.OnItemGestureListener<AdventurePoiMarker> {
		@Override
		public boolean onPoiSingleTapUp(int index, TargetMarker item) {
			// Any tap on the target removes it; returning false still lets other layers handle the
			// same tap.
			removeTarget();
			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, TargetMarker item) {
			return false;
		}
	}

	private static class BearingResources {
		/**
		 * Defaults used until a bearing sets other values.
		 */
		int arrowId = R.drawable.ic_navigation_arrow_0;
		int stringId = R.string.label_direction_string_315;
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
