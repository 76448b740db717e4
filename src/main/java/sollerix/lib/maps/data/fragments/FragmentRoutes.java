/*
 * Lists stored routes and lets the user open, check, delete or focus them, writing changes to the
 * routes table and to the linked routepoints and routeswpts rows. A background loader builds the
 * adapter from Routes.load and hands it to setData, which attaches it, restores the saved scroll
 * index and shows any route that was requested before loading finished. Routes support checking
 * but not visibility, so the visibility actions do nothing.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogRoute;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

public class FragmentRoutes extends DataBaseFragment implements DialogRoute.RouteChangeListener,
		RoutesAdapter.OnItemSelectedInterface
{

	private RoutesAdapter adapter;
	/**
	 * Position of the route last opened by edit; onTrackFocus saves it as the list index.
	 */
	private int currentPosition;
	/**
	 * -1 means no route is pending; any other id is shown by setData once the adapter exists.
	 */
	private long routeToShow = -1;
	private String className = AppBase.instance().addListActivity(this);

	private class LoaderTask extends AsyncTask<Void, Void, RoutesAdapter>
	{

		private Activity activity;
		private FragmentRoutes fragment;

		public LoaderTask(Activity activity, FragmentRoutes fragment)
		{
			super();
			this.activity = activity;
			this.fragment = fragment;
		}

		@Override
		protected void onPostExecute(RoutesAdapter adapter)
		{
			fragment.setData(adapter);
		}

		@Override
		protected RoutesAdapter doInBackground(Void... params)
		{
			return new RoutesAdapter(activity, Routes.load());
		}

	}

	@Override
	public void refresh()
	{
		super.setWaitStatus(true);
		new LoaderTask(getActivity(), this).execute();
	}

	@Override
	protected void initData()
	{
		super.getList().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Route route = (Route) adapter.getItem(position);
				// A hidden route is made visible through the adapter before it is focused.
				if (!route.isVisible())
					adapter.toogleVisibility(position);
				onTrackFocus(route);
			}
		});

		refresh();
	}

	private void setData(RoutesAdapter adapter)
	{
		this.adapter = adapter;
		adapter.setOnItemSelectedInterface(this);

		super.getList().setAdapter(adapter);
		super.getList().setSelection(Preferences.instance().getListItemIndex(className));

		super.raiseLoaded();
		super.setWaitStatus(false);

		// A route requested through ShowRoute before loading finished is shown now, and the
		// request is cleared.
		if (routeToShow != -1)
		{
			ShowRoute(routeToShow);
			routeToShow = -1;
		}
	}

	@Override
	public String getTitle()
	{
		return super.getAppContext().getString(R.string.label_routes);
	}

	public void edit(Route route, int currentPosition)
	{
		this.currentPosition = currentPosition;
		DialogRoute dialog = new DialogRoute();
		dialog.setParams(route);
		dialog.setOnTrackChangeListener(this);
		dialog.show(super.getFragmentManager(), "Route");
	}

	@Override
	public void onCancel(Route route)
	{

	}

	@Override
	public void onTrackChange(Route rt, boolean isNew)
	{
		SqlDatabase database = Database.openAdventuresWriteble();
		rt.save(database, false);
		database.close();

		adapter.notifyDataSetChanged();
		super.raiseOnItemChange();
	}

	@Override
	public void onTrackFocus(Route rt)
	{
		rt.setVisible(true);
		super.raiseOnItemFocus(rt.getId());
		// The saved index is currentPosition, which only edit sets, so a click that did not go
		// through edit stores the position of the last route edited.
		Preferences.instance().setListItemIndex(className, currentPosition);
	}

	@Override
	public void onTrackDelete(Route rt)
	{
		SqlDatabase database = Database.openAdventuresWriteble();
		// The route's own row and its rows in routepoints and routeswpts, linked by route_id, are
		// removed together.
		database.execSQL("delete from routes where _id = " + rt.getId());
		database.execSQL("delete from routepoints where route_id = " + rt.getId());
		database.execSQL("delete from routeswpts where route_id = " + rt.getId());
		database.close();

		super.raiseOnItemChange();
		// Listeners are told before the route leaves the adapter.
		adapter.remove(rt.getId());
	}

	public void ShowRoute(long id)
	{
		// Until the list is loaded, remember the route and show it in setData
		if (adapter != null)
			adapter.showRoute(id);
		else
			routeToShow = id;
	}

	@Override
	public void selectAll(boolean select, boolean all)
	{
		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		// Each route is set in memory and written as 1 or 0; listeners get a check event before
		// the list redraws.
		for (Route route : adapter.getRoutes())
		{
			route.setChecked(select);
			database.execSQL("UPDATE routes SET checked = " + (select ? 1 : 0) + " WHERE _id = " + route.getId());
		}

		database.close();
		super.raiseOnItemCheck();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void revertSelection(boolean all)
	{
		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (Route route : adapter.getRoutes())
		{
			// After the flip, the route's new checked value is written.
			route.invertChecked();
			database.execSQL("UPDATE routes SET checked = " + (route.isChecked() ? 1 : 0) + " WHERE _id = " + route.getId());
		}

		database.close();
		super.raiseOnItemCheck();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean areAllSelected(boolean wantedValue)
	{
		if (adapter == null)
			return false;

		for (Route route : adapter.getRoutes())
			if (route.isChecked() != wantedValue)
				return false;

		return true;
	}

	@Override
	public boolean hasSelection()
	{
		if (adapter == null)
			return false;

		for (Route route : adapter.getRoutes())
			if (route.isChecked())
				return true;

		return false;
	}

	/**
	 * Routes report no visibility support, so this and the other visibility actions do nothing and
	 * the visibility queries return false.
	 */
	@Override
	public void visibleAll(boolean visible, boolean all)
	{
	}

	@Override
	public boolean areAllVisible(boolean wantedValue)
	{
		return false;
	}

	@Override
	public boolean supportsVisibility()
	{
		return false;
	}

	@Override
	public boolean hasVisibility()
	{
		return false;
	}

	@Override
	public void revertVisiblility(boolean all)
	{
	}

	@Override
	public boolean hasItems()
	{
		if (adapter == null)
			return false;

		return adapter.getCount() > 0;
	}

	@Override
	public int getDeleteMsgId()
	{
		return R.string.menu_delete_data_msg_routes;
	}

	@Override
	public void delete()
	{
		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();

		// Only checked routes are removed, each with its linked rows; the list is then reloaded
		// the same way refresh does, and the map refreshes its routes.
		for (Route route : adapter.getRoutes())
			if (route.isChecked())
			{
				database.execSQL("DELETE FROM routes WHERE _id = " + route.getId());
				database.execSQL("delete from routepoints where route_id = " + route.getId());
				database.execSQL("delete from routeswpts where route_id = " + route.getId());
			}

		database.close();

		super.setWaitStatus(true);
		new LoaderTask(getActivity(), this).execute();
		ActivityMap.refreshRoutes();
	}

	@Override
	public void onItemSelected(Route item, int position)
	{
		edit(item, position);
	}

	@Override
	public void onItemChecked(Route item, int position)
	{
		// No database write happens here; listeners only get a check event.
		super.raiseOnItemCheck();
	}

	@Override
	public boolean hasFolders()
	{
		return false;
	}

}
