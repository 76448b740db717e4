/*
 * Shows the points of interest for the selected adventure tag in an expandable list grouped by
 * category, with search, sorting, filtering and hand-off to the map, link and route screens. When
 * more than one tag exists, onCreate builds an action-bar drop-down whose selection reaches
 * onNavigationItemSelected. That method records the tag and posts a LoaderTask, which builds
 * PoiCategories off the main thread and passes it to loadPois. The full list lives in adapter,
 * while tempAdapter is whatever the list currently shows: the full adapter, or one that FilterTask
 * built from a search query. Location and compass updates go to the full adapter only.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.Boundary;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adapters.PoiAdapter;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiCategories;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.navigation.ActionbarNavigationAdapter;
import sollerix.lib.navigation.ActionbarNavigationItem;
import sollerix.lib.navigation.ActionbarNavigationItems;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchData;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.MenuTools;
import sollerix.lib.utils.Orientation;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.core.view.MenuCompat;

/**
 * Implements the location, list-item, route-dialog, orientation, action-bar navigation and
 * filter-dialog callbacks itself, so all of them read and change the same fields below.
 */
public class ActivityPois extends BaseActivity implements ILocationConsumer, PoiAdapter.OnItemClickListener,
	RoutesDialog.RoutesDialogListener, Orientation.onChangeListener, ActionBar.OnNavigationListener, DialogFilterPois.PoisFilterListener {

	/**
	 * Passed to SearchData so this screen's search history is kept under its own key.
	 */
	private static final String SEARCH_KEY = "pois";

	private ExpandableListView list;
	/**
	 * Last complete set from LoaderTask; FilterTask always filters this set, not a previous
	 * filtered result.
	 */
	private PoiCategories pois;
	/**
	 * adapter holds the full list; tempAdapter is the one set on the list, and showPoi reads
	 * children from it, so group and child positions match what is on screen.
	 */
	private PoiAdapter adapter, tempAdapter;
	/**
	 * Last accepted location; onLocationChanged replaces it only after a move of 10 m or more.
	 */
	private TrackPoint point;
	private GpsListener gpsProvider;
	private String appTag, appName, className;
	/**
	 * Id of the tag being shown; it is 0 until the first selection, and picking the same tag again
	 * does not reload.
	 */
	private int appId;
	private MenuItem menuItem, mnuClearFilter;
	private Orientation orientation;
	private SearchView search;
	private Pois.SortOrder sortOrder;
	private SearchData searchData;
	private View wait;
	/**
	 * Id of the POI opened through showPoi's link screen; onResume refreshes its favorite flag and
	 * then resets it to 0.
	 */
	private long editId;
	private AdventureTag[] tags;
	private ActionbarNavigationAdapter actionbarNavigationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTransition();

		sortOrder = Pois.SortOrder.Name;

		// Runs before any list is loaded, so with adapter still null it only stores the last known
		// point.
		startGps();
		// The returned name is part of the preference key that remembers which group and child
		// were last opened.
		className = AppBase.instance().addListActivity(this);

		super.setContentView(R.layout.activity_pois);
        // In national-parks mode the title is forced empty, so the fallback below shows app_name.
        String title = Shared.getConfig().isNationalParks() ? "" : Shared.getConfig().selectedTags().applicationText();

        if (title == null || title.isEmpty())
            super.setTitle(R.string.app_name);
        else
            super.setTitle(title);
        final String Pois = super.getString(R.string.menu_pois);
        final String PoisOne = super.getString(R.string.menu_pois_one);
        super.setSubtitle(Pois);

        tags = Shared.getConfig().selectedTags().tags(true);
        // With several tags, the title is replaced by a drop-down of tags, each labelled with its
        // POI count.
        if (tags.length > 1) {
            final ActionBar actionBar = super.getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ActionbarNavigationItems items = new ActionbarNavigationItems();
            SqlDatabase database = Database.openAdventuresReadable();
            for (AdventureTag tag : tags) {
                // Counts this tag's rows that have a group_id; if the cursor has no row, cnt stays
                // -1 and the label is the plain plural word. For example, cnt 1 gives "1 " plus
                // the singular string and cnt 7 gives "7 " plus the plural.
                Cursor cursor = database.rawQuery("select count(_id) from pois where app_id = ? and group_id is not null", new String[]{tag.getTag()});
                int cnt = -1;
                if (cursor.moveToFirst())
                    cnt = cursor.getInt(0);
                cursor.close();

                String text = Pois;
                if (cnt >= 0)
                    text = cnt + " " + (cnt == 1 ? PoisOne : Pois);
                items.add(new ActionbarNavigationItem(tag.getId(), tag.getName(), text, tag.getIcon()));
            }
            // One readable connection serves every count query and is closed after the loop.
            database.close();

            // The adapter is kept in a field so onNavigationItemSelected can mark the chosen
            // entry.
            actionBar.setListNavigationCallbacks(
                    actionbarNavigationAdapter = new ActionbarNavigationAdapter(this, items, true),
                    this); // listener to get events when an item is selected

            // Restores the stored tag by its position in tags, falling back to index 0 when none
            // is stored or none matches.
            int selected = 0;
            String tag = Shared.getConfig().selectedTags().getSelectedTag();
            if (tag != null) {
                for (int i = 0; i < tags.length; i++) {
                    if (tags[i].getTag().equals(tag)) {
                        selected = i;
                        break;
                    }
                }
            }
            actionBar.setSelectedNavigationItem(selected);
        }
        else
            super.setHomeButtonEnabled();

		list = (ExpandableListView)super.findViewById(R.id.list);
		// A child tap opens that POI; returning true marks the click as handled.
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				showPoi(groupPosition, childPosition);
				return true;
			}
		});

		wait = super.findViewById(R.id.frameWait);

		searchData = new SearchData(SEARCH_KEY);

		orientation = new Orientation(this, this, 5.0f); // +/- 5 degree

        // A single tag gets no drop-down, so it is selected here directly, which sets appTag and
        // posts the delayed load.
        if (tags.length == 1)
            onNavigationItemSelected(0, tags[0].getId());

        if (Shared.getConfig().applicationType() == Shared.AppType.Adventures) {
            // appTag was just set by the call above, so in Adventures mode this loader also starts
            // at once.
            if (tags.length == 1)
                new LoaderTask(this).execute(appTag);
        }
	}

    private void resetSelection() {
    }

    @Override
    public boolean onNavigationItemSelected(final int index, final long id) {
        final AdventureTag tag = tags[index];
        if (appId == tag.getId())
            return true;

        setWaitStatus(true);

        if (actionbarNavigationAdapter != null)
            actionbarNavigationAdapter.setSelected(id);
        appId = tag.getId();
        appTag = tag.getTag();
        appName = tag.getName();
        Shared.getConfig().selectedTags().setSelectedTag(appTag);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new LoaderTask(ActivityPois.this).execute(appTag);
            }
        }, 100);

        return true;
    }

    /**
     * Showing the wait frame also empties the full adapter; hiding it uses INVISIBLE, which keeps
     * the frame's layout space.
     */
    private void setWaitStatus(boolean wait) {
		if (wait) {
			if (adapter != null)
				adapter.clear();
			this.wait.setVisibility(View.VISIBLE);
		}
		else
			this.wait.setVisibility(View.INVISIBLE);
	}

	/**
	 * Does nothing when the order is unchanged. It always returns true, so onAction reports the
	 * menu item as handled.
	 */
	private boolean sort(Pois.SortOrder sort) {
		if (this.sortOrder == sort)
			return true;
		this.sortOrder = sort;

		if (adapter != null)
			adapter.sort(sort);

		setMenus();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.getMenuInflater().inflate(R.menu.pois, menu);

		// Each item gets its icon attached by position.
		int cnt = menu.size();
		for (int i = 0;  i < cnt; i++)
			MenuTools.AddIconToItem(getApplicationContext(), i, menu);

        MenuCompat.setGroupDividerEnabled(menu, true);

        boolean found;
        // The app-info item is always shown for Sollerix app types whose id is below
        // TopoNavigator's; for the others it is shown only when an app-specific info intent
        // exists.
        boolean isSollerix = AppBase.isSollerix() && Shared.getConfig().applicationType().getId() < Shared.AppType.TopoNavigator.getId();
        if (isSollerix)
            found = true;
        else {
            Intent intent = AppBase.instance().getAppFunctions().getAppInfoIntent(this, Shared.getConfig().applicationTag());
            found = intent != null;
        }
        menu.findItem(R.id.action_app_info).setVisible(found);

        // Both items are kept for later use: the search item is collapsed after a query, and the
        // clear-filter item is shown only while a filter is active.
        menuItem = menu.findItem(R.id.action_search);
		mnuClearFilter = menu.findItem(R.id.action_clear_filter);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		search = (SearchView)menuItem.getActionView();
		// With searchable info attached, a submitted query comes back as an ACTION_SEARCH intent,
		// which onNewIntent handles.
		search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                SearchView sView = search;
                Cursor cursor = (Cursor) sView.getSuggestionsAdapter().getItem(position);
                // Column 1 of the suggestion cursor is used as the query text and submitted
                // immediately.
                String query = cursor.getString(1);
                sView.setQuery(query, true); // submit query now
                sView.clearFocus();
                return false;
            }
        });

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submission to SearchView's default, which sends the
				// search intent.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Each keystroke refreshes the history suggestions to match the current text.
				loadHistory(s);
				return true;
			}
		});

		// The close button is looked up by its framework id so that tapping it clears the query
		// and also resets the filter.
		int closeButtonId = super.getResources().getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButtonImage = (ImageView)search.findViewById(closeButtonId);
		closeButtonImage.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearch();
			}
		});

		setMenus();

		return true;
	}

	private void clearSearch() {
		search.setQuery("", false);
		// An empty query makes filter switch back to the full adapter and hide the clear-filter
		// item.
		handleSearch("");
	}

	private void handleSearch(String query) {
		// Works on the string that searchData.add returns, not the raw input; a non-empty result
		// collapses the search view before filtering.
		query = searchData.add(query);
		if (query.length() > 0)
			menuItem.collapseActionView();
		filter(query);
	}

	private void loadHistory(String query) {
		search.setSuggestionsAdapter(searchData.filter(this, query));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleSearch(intent.getStringExtra(SearchManager.QUERY));
		}
		super.setTransition();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// onAction returns null for ids it does not handle, and those fall through to the base
		// class.
		Boolean value = onAction(item.getItemId());
		if (value == null)
			return super.onOptionsItemSelected(item);
		return value;
	}

	@Override
	public Boolean onAction(int actionId) {
		// The current query is written into the box from a posted runnable, so it runs after the
		// current menu event completes.
		if (actionId == R.id.action_search) {
			// put text into search box
			search.post(new Runnable() {
				@Override
				public void run() {
					search.setQuery(searchData.getCurrent(), false);
				}
			});
			return true;
		}
		else if (actionId == android.R.id.home) {
			resetSelection();
			return closeForm(RESULT_CANCELED);
		}
		else if (actionId == R.id.actions_map)
			return showMap();
		else if (actionId == R.id.action_adventures)
			return showAdventures();
        else if (actionId == R.id.action_app_info)
            return showInfo();
		else if (actionId == R.id.action_sort_name)
			return sort(Pois.SortOrder.Name);
		else if (actionId == R.id.action_sort_distance)
			return sort(Pois.SortOrder.Distance);
		else if (actionId == R.id.action_sort_type)
			return sort(Pois.SortOrder.Type);
		else if (actionId == R.id.actions_pois_hideall)
			return showHideAll(false);
		else if (actionId == R.id.actions_pois_showall)
			return showHideAll(true);
		else if (actionId == R.id.actions_pois_filter)
			return showFilterDialog();
		else if (actionId == R.id.action_clear_filter)
			return removeFilters();
        // Null tells onOptionsItemSelected the id was not handled here.
        return null;
	}

	private boolean removeFilters() {
		// Clears the search, collapses the search view and reloads the full list from the
		// database.
		clearSearch();
		search.setIconified(true);
		new LoaderTask(this).execute(appTag);
		return true;
	}

	private boolean showFilterDialog() {
		DialogFilterPois dialog = new DialogFilterPois();
		// Before the first load there is no adapter, so the dialog is told that neither all are
		// shown nor all hidden.
		if (adapter != null)
			dialog.setParams(sortOrder, adapter.isAllShown(), adapter.isAllHidden());
		else
			dialog.setParams(sortOrder, false, false);
        dialog.show(super.getSupportFragmentManager(), "Filters");
		return true;
	}

	private boolean showHideAll(boolean state) {
		if (adapter != null)
			adapter.showHideAll(state);
		return true;
	}

	private boolean showMap() {
		super.startActivity(Shared.createMapIntent(this));
		return true;
	}

	private boolean showAdventures() {
		super.startActivity(Shared.createAdventuresIntent(this));
		return true;
	}

	private boolean showInfo() {
        Intent intent = AppBase.instance().getAppFunctions().getAppInfoIntent(this, Shared.getConfig().applicationTag());
        // Prefers the app-specific info screen and falls back to the generic one.
        if (intent == null)
            intent = Shared.createAppInfoIntent(this);
		super.startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first collapses an expanded search box and only then leaves the screen.
		if (menuItem.isActionViewExpanded())
			menuItem.collapseActionView();
		else
			super.onBackPressed();
	}

	private void loadPois(PoiCategories pois) {
		// A null result, which LoaderTask returns when there is no tag, skips straight to hiding
		// the wait frame.
		if (pois != null) {
			this.pois = pois;

			adapter = new PoiAdapter(this, pois, appTag);
			// The new adapter is given the current location and compass value so distances and
			// bearings can show right away.
			adapter.setTrackPoint(point);
			adapter.setOrientation(orientation.getValue());

			Boundary b = Preferences.instance().getAdventureBoundary();
			boolean sort = false;
			// Distance order is chosen only when the current location lies inside the stored
			// adventure boundary. sort() updates sortOrder, and the next line applies whichever
			// order is now current.
			if (b != null && point != null)
				sort = b.contains(point);
			if (sort)
				sort(Pois.SortOrder.Distance);
			adapter.sort(sortOrder);

			tempAdapter = adapter;
			list.setAdapter(adapter);
			// Restores the remembered position: saved (2,5) expands group 2 and selects child 5;
			// (2,-1), written by onGroupExpanded, only expands group 2; a negative x restores
			// nothing.
			Point index = Preferences.instance().getListItemExpandedIndex(appTag + "_" + className);
			if (index.x >= 0) {
				list.expandGroup(index.x);
				if (index.y >= 0)
					list.setSelectedChild(index.x, index.y, true);
			}

			setAdapterHandler();

			// With no tag the user is told to pick one. With an empty set a download is offered
			// only when the screen was opened from the start screen; otherwise only a notice is
			// shown.
			if (appTag == null || appTag.length() <= 0) {
				View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
				new AlertDialog.Builder(this).
						setMessage("\n" + super.getString(R.string.msg_no_selected_tag) + "\n").
						setPositiveButton(R.string.label_ok, null).
						setCustomTitle(title).
						show();
			}
			else if (pois.size() == 0) {
				View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
				String msg = super.getString(R.string.msg_no_download_2, appName);
				if (!super.isStartedFromStart()) {
					AlertDialog dlg = new AlertDialog.Builder(this).
							setMessage("\n" + msg + "\n").
							setNegativeButton(R.string.label_ok, null).
							setCustomTitle(title).
							show();
				}
				else {
					msg += "\n" + super.getString(R.string.msg_no_download_2_q);
					AlertDialog dlg = new AlertDialog.Builder(this).
							setMessage("\n" + msg + "\n").
							setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ActivityPois.this.downloadData();
								}
							}).
							setNegativeButton(R.string.label_no, null).
							setCustomTitle(title).
							show();
				}
			}
		}
		setWaitStatus(false);
	}

	/**
	 * Starts the region download through the start screen, then closes this one.
	 */
	private void downloadData() {
		ActivityStart.downloadRegion(appTag);
		super.finish();
	}

	private void filterPois(PoiCategories pois) {
		// The filtered adapter gets no location or orientation, and all its groups are expanded.
		// Click handling moves to it through setAdapterHandler.
		tempAdapter = new PoiAdapter(this, pois, appTag);
		list.setAdapter(tempAdapter);
		for (int i = 0; i < tempAdapter.getGroupCount(); i++)
			list.expandGroup(i);

		setAdapterHandler();

		setWaitStatus(false);
	}

	private void filter(String query) {
		// An empty query puts the full adapter back without rebuilding it.
		if (query.length() == 0) {
			tempAdapter = adapter;
			list.setAdapter(adapter);
			setWaitStatus(false);
			mnuClearFilter.setVisible(false);
		}
		else {
			// Shows the wait frame directly instead of calling setWaitStatus, so the full
			// adapter's data is not cleared while the filter runs.
			wait.setVisibility(View.VISIBLE);
			new FilterTask(this, pois).execute(query, appTag);
			mnuClearFilter.setVisible(true);
		}
	}

	/**
	 * A static class that holds the activity only until its result has been delivered, then drops
	 * the reference.
	 */
	private static class LoaderTask extends AsyncTask<String, Void, PoiCategories> {

        private ActivityPois activity;

        public LoaderTask(ActivityPois activity) {
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(PoiCategories item) {
            activity.loadPois(item);
            activity = null;
        }

        @Override
        protected PoiCategories doInBackground(String... params) {
            // No parameter or a null tag yields null, which loadPois treats as nothing to show.
            if (params.length == 0)
                return null;
            String tag = params[0];
            if (tag == null)
                return null;
            return new PoiCategories(tag);
        }
    }

	private static class FilterTask extends AsyncTask<String, Void, PoiCategories> {

		private ActivityPois activity;

		private final PoiCategories pois;

		public FilterTask(ActivityPois activity, PoiCategories pois) {
			this.activity = activity;
			this.pois = pois;
		}

		@Override
		protected void onPostExecute(PoiCategories item) {
			activity.filterPois(item);
			activity = null;
		}

		@Override
		protected PoiCategories doInBackground(String... params) {
			// Filters the full set captured when the task was created by the query in params[0].
			return pois.filter(params[0]);
		}
	}

	private void showPoi(int groupPosition, int childPosition) {
		// Reads from tempAdapter so the position matches the list as shown, filtered or not.
		final Poi poi = (Poi)tempAdapter.getChild(groupPosition, childPosition);
		if (poi == null)
			return;
		final PoiLink link = new PoiLink(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
		// A valid link opens the linked-POI screen with its id and coordinates and remembers
		// editId so the favorite state can be refreshed on return; otherwise the POI is shown on
		// the map. In both cases the position is saved for restoring later.
		if (link.isValid()) {
			editId = poi.getId();
			Intent intent = Shared.createLinkPoiIntent(this);
			intent.putExtra("poi_id", link.getPoiId());
			intent.putExtra("args_lat", link.getLatitude());
			intent.putExtra("args_lng", link.getLongitude());
			super.startActivity(intent);
		}
		else {
			onItemClick(poi);
		}
		Preferences.instance().setListItemExpandedIndex(appTag + "_" + className, groupPosition, childPosition);
	}

	private void resumeEdit() {
		// Reloads the POI by id so the list shows any favorite change made on the screen opened by
		// showPoi; an editId of 0 means nothing is pending.
		if (editId != 0 && adapter != null) {
			Poi poi = new Poi(editId);
			adapter.setFavorite(editId, poi.isFavorite());
		}
	}

	@Override
	protected boolean onBackKey() {
		resetSelection();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(ILocationProvider provider, TrackPoint location) {
		// Updates are ignored until a list is loaded, and so are moves under 10 m from the last
		// accepted point: a 6 m move is dropped, while a 12 m move replaces point.
		if (adapter == null)
			return;
		if (point != null && point.distanceTo(location) < 10.0)
			return;
		point = location;
		adapter.setTrackPoint(location);
		sort(sortOrder);
	}

	@Override
	public void onOrientationChange(final float orientation) {
		if (adapter == null)
			return;
		// The adapter is always updated through runOnUiThread.
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setOrientation(orientation);
			}
		});
	}

	private void setOrientation(float orientation) {
		if (adapter == null)
			return;
		ActivityPois.super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setOrientation(orientation);
			}
		});
	}

	@Override
	protected void onPause() {
		// The GPS listener is stopped only in simple-GPS mode, matching startGps; the compass is
		// always stopped.
		if (super.useGpsSimple() && gpsProvider != null)
			gpsProvider.stopLocationProvider();
		orientation.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts GPS only if it is not already running, then applies any favorite change from
		// the linked-POI screen and clears editId.
		if (super.useGpsSimple() && gpsProvider != null && !gpsProvider.isRunning())
			gpsProvider.startLocationProvider(this);
		orientation.start();
		resumeEdit();
		editId = 0;
	}

	@Override
	protected boolean requireGpsSimple() {
		return true;
	}

	private void setAdapterHandler() {
		// Clicks go to whichever adapter the list currently shows.
		tempAdapter.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(Poi poi) {
		if (poi == null)
			return;
		Intent intent = Shared.createMapIntent(this);
		// Opens the map centred on this POI by passing its id.
		intent.putExtra("ADVENTURES_POI", poi.getId());
		super.startActivity(intent);
	}

	@Override
	public void onNavigate(Poi poi) {
		if (poi == null)
			return;
		// Asks for a route to the POI using OSM routing; the result comes back through
		// onRouteArrived.
		RoutesDialog dlg = new RoutesDialog();
		dlg.setUseOSMRoute(true);
		dlg.setParams(poi);
		dlg.show(super.getFragmentManager(), "Routes");
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Child -1 records that only the group was expanded, with no child selected.
		Preferences.instance().setListItemExpandedIndex(appTag + "_" + className, groupPosition, -1);
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onShowInfo(int groupPosition, int childPosition) {
		showPoi(groupPosition, childPosition);
	}

	@Override
	protected void startGps() {
		if (!super.useGpsSimple())
			return;
		gpsProvider = new GpsListener(this);
		// Starts location updates and stores the last known point as the initial location, which
		// may be null before the first fix.
		gpsProvider.startLocationProvider(this,
				0, 0);
		TrackPoint point = gpsProvider.getLastKnownPoint();
		this.point = point;
		if (adapter != null)
			adapter.setTrackPoint(point);
	}

	@Override
	public void onProviderDisabled(ILocationProvider provider, String providerString) {
	}

	@Override
	public void onProviderEnabled(ILocationProvider provider, String providerString) {
	}

	@Override
	public void onStatusChanged(ILocationProvider provider, String providerString, int status, Bundle extras) {
	}

	@Override
	public void onSatellitesStatusChanged(Satellites satellites) {
	}

	@Override
	public void onRouteArrived(final Route route) {
		// A null route shows a message. If a tile download is already running, the map opens
		// directly. Otherwise the user is asked whether to download the route's tiles first, and
		// either answer ends on the map.
		if (route == null)
			super.showMessage(R.string.msg_no_routes);
		else if (AdventureTileDownloadService.isRunning()) {
			showRouteOnMap(route);
		}
		else {
			View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
			new AlertDialog.Builder(this).
					setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n").
					setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityPois.this.downloadRoute(route);
						}
					}).
					setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityPois.this.showRouteOnMap(route);
						}
					}).
					setCustomTitle(title).
					show();
		}
	}

	private void downloadRoute(Route route) {
		// Starts the tile download for the route, then opens the map with the route.
		route.downloadTiles(this);
		showRouteOnMap(route);
	}

	private void showRouteOnMap(Route route) {
		Intent intent = Shared.createMapIntent(this);
		// The map receives the route by id.
		intent.putExtra("ROUTE_COMMAND", route.getId());
		super.startActivity(intent);
	}

	@Override
	public void addToFavorites(long poiId) {
		// Opens a writable connection, sets favorite to 1 for this id and closes it;
		// removeFromFavorites does the same with 0.
		SqlDatabase db = Database.openAdventuresWriteble();
		String sql = "update pois set favorite = 1 where _id = " + poiId;
		db.execSQL(sql);
		db.close();
	}

	@Override
	public void removeFromFavorites(long poiId) {
		SqlDatabase db = Database.openAdventuresWriteble();
		String sql = "update pois set favorite = 0 where _id = " + poiId;
		db.execSQL(sql);
		db.close();
	}

	@Override
	public void gotoMap(String command) {
		Intent intent = Shared.createMapIntent(this);
		// Hands the boundary command string to the map screen unchanged.
		intent.putExtra("BOUNDARY_COMMAND", command);
		super.startActivity(intent);
	}

    private void setMenus() {

    }
}
