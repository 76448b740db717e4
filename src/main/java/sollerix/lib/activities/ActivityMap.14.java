package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.db.OSMRoutesTable;
import sollerix.lib.db.Signs;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.help.HelpProvider;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.RouteStepsLayer;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.routing.RoutesDialogStartEnd;
import sollerix.lib.settings.ActivityDebug;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Sign;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.utils.WakeUp;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults 
								implements ILocationConsumer, MapFragment.OnMapFragmentListener, 
											MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface, 
											Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, 
											TimeReceiver.OnTimeChangeListener, Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener,
											ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener
{
	protected DrawerLayout mainDrawer;
	private FrameLayout mainDrawerFrame;
	private Compass compass;

	private MapItem mapItem;
	private Tracker tracker;
	private ShareLocation shareLocation;
	private boolean centerPositionOnMap;
	private boolean centerPositionOnMapInner;
	private boolean centerPositionOnMapByHand;
	private boolean distanceVisibility;

	private PopupMenu leftPopupMenu;
	protected FloatingMenu floatingMenu;

	private AdventureEmulator adventureEmulator;

	private TextView txtDistance;
	private TextView txtMeters;
	private ImageDirection imgNavigation;
	private ImageDirection imgDirection;
	private TextView txtNavigation;
	private StateButton imgPoiLarge;
	private StateButton imgPoiSmall;
	private StateButton imgPhotoLarge;

	private boolean importantMessage;

	private Poi currentPoi;
	private RouteStepsLayer selectedRouteStepsLayer;
	private TargetLayer targetLayer;
	private Map map;

	private AdventurePhoto currentPhoto;
	private Adventure runningAdventure;

	private long currentAdventure;
	private long currentArcId;
	private long currentArcDistance;
	private long currentInformDistance;

	private TrackPoint ptRoutingStart = null;
	private TrackPoint ptRoutingEnd = null;

	private final Handler navigatorHandler;
	private final Runnable navigatorTask;
	private final Handler directionNavigatorHandler;
	private final Runnable directionNavigatorTask;
	private TrackingDirections.TrackingTypeEnum trackingType;
	private final Handler distanceHandler;
	private final Runnable distanceTask;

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
				super.openActivityForResult(intent, 1002);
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
			NQToast.makeText(this, getString(R.string.no_remaining_routes), 0).show();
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
}
