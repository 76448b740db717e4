/*
 * Runs in one of two modes chosen in onCreate. With an area from the intent it builds the
 * adventures list; otherwise it builds the favourites or near-me list. Each mode has its own
 * background task that hands a ready adapter back on the UI thread. Which adapter field is set
 * decides what a tap does in showItem, and every tap leads elsewhere: the map, a POI link, trail
 * details, or a result returned to the caller. While the screen is resumed, a GPS listener and the
 * orientation sensor keep the favourites adapter updated with the current position and heading.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.maps.data.adapters.AdventureRegionAdapter;
import sollerix.lib.maps.data.adapters.AdventureRegionAdapter2;
import sollerix.lib.maps.data.adapters.FavoriteListItem;
import sollerix.lib.maps.data.adapters.FavoritesAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.AdventuresSubRegions;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchType;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.Orientation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * The favourite POIs, trails, waypoints, tracks and routes; with the extra is_near, everything
 * within NEAR_METERS of a point instead (extras latitude and longitude, else the GPS position).
 * As the adventures list (extras lat_min, lat_max, lon_min, lon_max) it lists the trails of that
 * area by sub-region; the chosen trail goes back as ADVENTURES_SOURCE.
 */
public class ActivityFavorites extends BaseActivity implements ILocationConsumer, Orientation.onChangeListener,
        FavoritesAdapter.OnItemClickListener, AdventureRegionAdapter.AdventureAction, RoutesDialog.RoutesDialogListener {

    /** Radius of "near me", the same default as the map's search near a point. */
    private static final int NEAR_METERS = 2000;

    private ExpandableListView list;
    /**
     * Set only in the favourites modes, once the loader finishes. It is null before that, so GPS
     * and compass updates don't reach a list until then.
     */
    private FavoritesAdapter adapter;
    /**
     * Non-null only in the adventures mode; showItem checks it first to pick that mode.
     */
    private AdventureRegionAdapter2 adventuresAdapter;
    /**
     * Non-null exactly when the intent carries lat_min, which also selects the adventures mode.
     */
    private BoundingBox area;
    /**
     * Null when simple GPS is not in use, so onResume and onPause check it.
     */
    private GpsListener gpsProvider;
    /**
     * The latest accepted fix, replaced only after moving at least 10 m.
     */
    private TrackPoint point;
    private Orientation orientation;
    private boolean isNear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        // Called before the intent is read, so the last known point, if any, is already available
        // as the start position below.
        startGps();
        super.setContentView(R.layout.fragment_data_expandable);
        super.setHomeButtonEnabled();

        Intent intent = super.getIntent();
        isNear = intent.getBooleanExtra("is_near", false);
        // Only lat_min is checked; any of the other three bounds that is missing becomes 0.
        if (intent.hasExtra("lat_min"))
            area = new BoundingBox(intent.getDoubleExtra("lat_min", 0), intent.getDoubleExtra("lon_min", 0),
                    intent.getDoubleExtra("lat_max", 0), intent.getDoubleExtra("lon_max", 0));
        super.setTitle(R.string.app_name);
        super.setSubtitle(area != null ? R.string.menu_adventures : isNear ? R.string.label_near_me : R.string.action_favorites);

        // Without a fix the last position known to the map (GPS, else its centre) is used.
        TrackPoint from = point != null ? point : SearchLocationPoints.getPoint(true);
        // Explicit coordinates from the intent always override the GPS or map position.
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude"))
            from = new TrackPoint(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        // Only the near-me list needs a position; the plain favourites list loads even with a null
        // start.
        if (isNear && from == null) {
            super.showMessage(R.string.msg_wait_for_gps_fix_alone);
            super.finish();
            return;
        }

        list = (ExpandableListView) super.findViewById(R.id.list);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showItem(groupPosition, childPosition);
                return true;
            }
        });
        // Created in both modes, though only the favourites adapter receives the heading.
        orientation = new Orientation(this, this, 5.0f);
        if (area != null)
            new AdventuresTask(this).execute();
        else
            new LoaderTask(this, from).execute();
    }

    /**
     * The trails of the selected regions that cross the area, grouped by sub-region.
     */
    private static class AdventuresTask extends AsyncTask<Void, Void, AdventuresSubRegions> {
        private final ActivityFavorites activity;

        AdventuresTask(ActivityFavorites activity) {
            this.activity = activity;
        }

        @Override
        protected AdventuresSubRegions doInBackground(Void... voids) {
            Adventures adventures = new Adventures();
            for (Adventure adventure : new Adventures(true)) {
                BoundingBox box = adventure.getBoundingBox();
                // Trails with a bounding box are kept when it overlaps the area, the rest when
                // their centre lies inside it. This reads activity.area on the background thread;
                // onCreate set it before starting the task.
                if (box != null ? activity.area.intersects(box)
                        : activity.area.contains(new GeoPoint(adventure.getCenterLatitude(), adventure.getCenterLongitude())))
                    adventures.add(adventure);
            }
            return new AdventuresSubRegions(adventures, Adventure.SortType.Region, Shared.getConfig().selectedTags().applicationUniqueId());
        }

        @Override
        protected void onPostExecute(AdventuresSubRegions result) {
            activity.loadAdventures(result);
        }
    }

    private void loadAdventures(AdventuresSubRegions subRegions) {
        adventuresAdapter = new AdventureRegionAdapter2(this, subRegions);
        adventuresAdapter.setOnActionListener(new AdventureRegionAdapter2.ActionListener() {
            @Override
            public void onGotoMap() {
                // Returns RESULT_OK with an intent that has no extras.
                closeForm(RESULT_OK, new Intent());
            }

            @Override
            public void onDownload(long id) {
                downloadTiles(id);
            }
        });
        list.setAdapter(adventuresAdapter);
        // All sub-region groups are opened, whereas the favourites list opens only non-empty
        // groups.
        for (int i = 0; i < adventuresAdapter.getGroupCount(); i++)
            list.expandGroup(i);
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    private void load(FavoritesAdapter adapter) {
        this.adapter = adapter;
        adapter.setOnItemClickListener(this);
        // Hands over the position known now, which may be null; later fixes arrive through
        // onLocationChanged.
        adapter.setTrackPoint(point);
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getChildrenCount(i) > 0)
                list.expandGroup(i);
        }
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    /**
     * Reads the items from the database off the UI thread.
     */
    private static class LoaderTask extends AsyncTask<Void, Void, FavoritesAdapter> {
        private final ActivityFavorites activity;
        private final TrackPoint from;

        LoaderTask(ActivityFavorites activity, TrackPoint from) {
            this.activity = activity;
            this.from = from;
        }

        @Override
        protected FavoritesAdapter doInBackground(Void... voids) {
            // The flag is true only for the plain favourites list. Near-me sorts by distance from
            // the start point with the NEAR_METERS radius, the others by name.
            return new FavoritesAdapter(activity, !activity.isNear, from, NEAR_METERS,
                    activity.isNear ? SearchType.SortTypeEnum.Distance : SearchType.SortTypeEnum.Name);
        }

        @Override
        protected void onPostExecute(FavoritesAdapter result) {
            activity.load(result);
        }
    }

    /**
     * Groups: 0 POIs, 1 trails, 2 waypoints, 3 tracks, 4 routes. The placeholder row of an empty
     * group does nothing.
     */
    private void showItem(int group, int child) {
        if (adventuresAdapter != null) {
            // In the adventures list every child is a trail, always shown with position 0.
            onShowDetails((Adventure) adventuresAdapter.getChild(group, child), 0);
            return;
        }
        FavoriteListItem item = (FavoriteListItem) adapter.getChild(group, child);
        // Rows without an item, and the placeholder rows of empty groups, are ignored.
        if (item == null || item.isDummy())
            return;
        Object value = item.getValue();
        if (value instanceof Poi) {
            showPoi((Poi) value);
        } else if (value instanceof Adventure) {
            adapter.showDetails((Adventure) value);
        } else {
            // POIs and trails were handled above, so only map objects reach here. Group 2 focuses
            // a waypoint, 3 a track, and any other group, such as 4, runs a route.
            String key = group == 2 ? "POINT_FOCUS" : group == 3 ? "TRACK_FOCUS" : "ROUTE_COMMAND";
            Intent intent = Shared.createMapIntent(this);
            intent.putExtra(key, item.getId());
            super.startActivity(intent);
        }
    }

    private void showPoi(Poi poi) {
        PoiLink link = new PoiLink(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
        // A POI whose link is not valid is shown on the map by its id instead of the link screen.
        if (!link.isValid()) {
            onShowOnMap(poi);
            return;
        }
        Intent intent = Shared.createLinkPoiIntent(this);
        intent.putExtra(ActivityLinkPoi.ARGS_POI_ID, link.getPoiId());
        intent.putExtra(ActivityLinkPoi.ARGS_LATITUDE, link.getLatitude());
        intent.putExtra(ActivityLinkPoi.ARGS_LONGITUDE, link.getLongitude());
        super.startActivity(intent);
    }

    @Override
    public void onShowOnMap(Poi poi) {
        Intent intent = Shared.createMapIntent(this);
        intent.putExtra("ADVENTURES_POI", poi.getId());
        super.startActivity(intent);
    }

    @Override
    public void onShowAdventure(Adventure adventure) {
        Intent intent = new Intent(this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", adventure.getId());
        super.startActivity(intent);
    }

    @Override
    public void onShowInfo(Adventure adventure) {
        DialogAdventure dialog = new DialogAdventure();
        dialog.setParams(adventure, true, true);
        dialog.show(super.getFragmentManager(), "Adventure");
    }

    // region Adventures list

    /**
     * Shows the trail on the map: as the result for the map, otherwise by opening the map.
     */
    @Override
    public void onShowDetails(Adventure adventure, int position) {
        if (adventure == null)
            return;
        // getCallingActivity is non-null only when this screen was started for a result. In that
        // case the trail id goes back to the caller instead of opening the map.
        boolean forResult = super.getCallingActivity() != null;
        Intent intent = forResult ? new Intent() : Shared.createMapIntent(this);
        intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
        if (forResult) {
            super.closeForm(RESULT_OK, intent);
        } else {
            super.startActivity(intent);
            // Finishing here means going back from the opened map does not return to this list.
            super.finish();
        }
    }

    /**
     * Plans a route to the start of the trail (its centre when the path is not loaded).
     */
    @Override
    public void onNavigate(Adventure adventure, int position) {
        Point first = adventure.getFirstPoint();
        RoutesDialog dialog = new RoutesDialog();
        dialog.setUseOSMRoute(true);
        // Uses the trail's first point, falling back to its centre when it has none.
        dialog.setParams(first != null ? new TrackPoint(first) : new TrackPoint(adventure.getCenterLatitude(), adventure.getCenterLongitude()));
        dialog.show(super.getFragmentManager(), "Routes");
    }

    @Override
    public void onRouteArrived(Route route) {
        // A null route means none was found.
        if (route == null) {
            super.showMessage(R.string.msg_no_routes);
            return;
        }
        Intent intent = Shared.createMapIntent(this);
        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);
    }

    @Override
    public void onCancel() {
    }

    // The adapter itself stores the favourite flag and tells the map.
    @Override
    public void addToFavorites(Adventure adventure) {
    }

    @Override
    public void removeFromFavorites(Adventure adventure) {
    }

    private void downloadTiles(long adventureId) {
        // Only one tile download at a time; a tap while the service runs does nothing.
        if (AdventureTileDownloadService.isRunning())
            return;
        Intent intent = new Intent(this, AdventureTileDownloadService.class);
        intent.putExtra(AdventureTileDownloadService.ADVENTURE_COMMAND, adventureId);
        super.startForegroundService(intent);
    }

    // endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            return super.closeForm();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the listener only if onPause stopped it, so the first resume after onCreate
        // doesn't start it twice.
        if (gpsProvider != null && !gpsProvider.isRunning())
            gpsProvider.startLocationProvider(this);
        if (orientation != null)
            orientation.start();
    }

    @Override
    protected void onPause() {
        if (gpsProvider != null)
            gpsProvider.stopLocationProvider();
        if (orientation != null)
            orientation.stop();
        super.onPause();
    }

    @Override
    protected boolean requireGpsSimple() {
        return true;
    }

    @Override
    protected void startGps() {
        if (!super.useGpsSimple())
            return;
        gpsProvider = new GpsListener(this);
        gpsProvider.startLocationProvider(this, 0, 0);
        point = gpsProvider.getLastKnownPoint();
    }

    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint location) {
        // Moves under 10 m are ignored, as in the POI list.
        if (point != null && point.distanceTo(location) < 10.0)
            return;
        point = location;
        // Before the loader finishes, the fix is kept only in point, and load passes it to the
        // adapter.
        if (adapter != null)
            adapter.setTrackPoint(location);
    }

    @Override
    public void onOrientationChange(final float degrees) {
        // The heading is applied on the UI thread, where the adapter is also assigned and attached
        // to the list.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.setOrientation(degrees);
            }
        });
    }

    @Override
    public void onProviderDisabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onProviderEnabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onSatellitesStatusChanged(Satellites satellites) {
    }

    @Override
    public void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras) {
    }
}
