package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.BoundaryDownload;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.TileDownloadProgress;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.SignsLayer;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.DialogSelectLqtItem;
import sollerix.lib.signs.DialogSelectMark;
import sollerix.lib.signs.DialogSelectPoint;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.LqtPoint;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.signs.work.Mark;
import sollerix.lib.signs.work.SignReminder;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import java.io.File;
import org.oscim.core.BoundingBox;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer,
		MapFragment.OnMapFragmentListener,
		MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener,
		AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener,
		DialogDownload.DownloaderListener,
		DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener,
		Map.UpdateListener,
		DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
		PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener,
		DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {
	public static ActivityMap _instance;

	private AppImplementation appImpl;

	private WayPointsLayer waypointsLayer;
	private TracksLayer tracksLayer;
	private WorkItemsLayer workItemsLayer;
	private LqtPointsLayer lqtPointsLayer;
	private SignsLayer signsLayer;
	private TargetLayer targetLayer;
	private CrossOverlay crossLayer;
	private Compass compass;
	private boolean firstPointFixed;

	private Poi currentPoi;
	private AdventurePhoto currentPhoto;

	private org.oscim.map.Map map;
	private MapItem mapItem;
	private boolean askedForTilesDownload;
	private boolean paused;

	private StateButton imgPoiSmall;
	private StateButton imgPoiLarge;
	private StateButton imgPhotoLarge;
	private final Handler photoHandler;
	private final Handler poiHandler;

	private Tracker tracker;

	// region Photos & POI

	private final Runnable photoTask;

	private final Runnable poiTask;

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

	private final Runnable downloadTask;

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
		// Work item type 1 yields a Mark, as the cast requires. Saving returns the id used to
		// redraw only that item, and the sign reminder restarts.
		Mark mark = (Mark) (WorkItem.create(1, point));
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
		super.openActivityForResult(intent, 1007);
	}

	private void editLqtPoint(LqtPoint point) {
		Intent intent = new Intent(this, ActivityLqtPoint.class);
		intent.putExtra("id", point.getId());
		addGpsInfoToIntent(intent, tracker.getLastKnownLocation());
		super.openActivityForResult(intent, 1007);
	}

	// endregion

}
