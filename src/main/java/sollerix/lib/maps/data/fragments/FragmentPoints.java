/*
 * Shows waypoints either as a flat list or, when the configuration supports signs, as an
 * expandable list grouped by project, and keeps their checked and visible flags in the wpoints
 * table matched to the points in memory. getLayoutId picks the layout and sets the complex flag,
 * which initData and refresh then read to choose the click listener and the loader. Each loader
 * builds its adapter in doInBackground and hands it to setData or setComplexData, which attach it,
 * restore the saved scroll index and clear the wait status. Bulk actions walk whichever adapters
 * are loaded, change each point in memory and issue one UPDATE or DELETE per point.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogPoint;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Projects;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class FragmentPoints extends DataBaseFragment implements DialogPoint.PointChangeListener,
		PointsAdapter.PointAction
{

	/**
	 * Key under which the list's item index is stored in Preferences and read back; it comes from
	 * registering this fragment with AppBase.
	 */
	private final String className = AppBase.instance().addListActivity(this);

	/**
	 * Loads the points of one project for the flat list; the id passed to execute selects the
	 * project.
	 */
	private class LoaderTask extends AsyncTask<Long, Void, PointsAdapter>
	{

		private Activity activity;
		private FragmentPoints fragment;

		public LoaderTask(Activity activity, FragmentPoints fragment)
		{
			super();
			this.activity = activity;
			this.fragment = fragment;
		}

		protected void onPostExecute(PointsAdapter adapter)
		{
			fragment.setData(adapter);
		}

		@Override
		protected PointsAdapter doInBackground(Long... params)
		{
			// With no argument the id is 0 and the adapter's flag is false; any id above 0, say 7,
			// makes the flag true.
			long projectId = params.length > 0 ? params[0] : 0;
			WayPoints points = new WayPoints(projectId);
			return new PointsAdapter(activity, points, projectId > 0);
		}

	}

	/**
	 * Loads every project with its points for the grouped list; the argument passed to execute is
	 * ignored.
	 */
	private class ComplexLoaderTask extends AsyncTask<Long, Void, ProjectPointsAdapter>
	{

		private Activity activity;
		private FragmentPoints fragment;

		public ComplexLoaderTask(Activity activity, FragmentPoints fragment)
		{
			super();
			this.activity = activity;
			this.fragment = fragment;
		}

		protected void onPostExecute(ProjectPointsAdapter adapter)
		{
			fragment.setComplexData(adapter);
		}

		@Override
		protected ProjectPointsAdapter doInBackground(Long... params)
		{
			Projects projects = Projects.loadAll();
			SqlDatabase database;

			// One readable connection serves all projects and is closed before the adapter is
			// built, so the adapter receives projects that are already loaded.
			database = Database.openAdventuresReadable();
			for (Project project : projects)
				project.load(database, false, true);
			database.close();

			return new ProjectPointsAdapter(activity, projects);
		}

	}

	private PointsAdapter adapter;
	private ProjectPointsAdapter projectAdapter;
	/**
	 * True when the grouped layout is in use; it is assigned only in getLayoutId and is false
	 * until then, so refresh and initData must run after that call to pick the matching list type
	 * and adapter.
	 */
	private boolean complex;

	@Override
	public void refresh()
	{
		// projectId comes from the base class; the wait status stays on until setData or
		// setComplexData clears it.
		super.setWaitStatus(true);
		if (complex)
			new ComplexLoaderTask(getActivity(), this).execute(projectId);
		else
			new LoaderTask(getActivity(), this).execute(projectId);
	}

	@Override
	protected void initData()
	{
		ListView list = super.getList();

		if (complex)
		{
			((ExpandableListView) list).setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
						int childPosition, long id)
				{
					onPointFocus((WayPoint) projectAdapter.getChild(groupPosition, childPosition));
					// Returning true marks the child click as handled.
					return true;
				}
			});
		}
		else
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onPointFocus((WayPoint) adapter.getItem(position));
				}
			});

		refresh();
	}

	@Override
	public String getTitle()
	{
		return super.getAppContext().getString(R.string.label_data_points);
	}

	@Override
	protected int getLayoutId()
	{
		// Projects with signs switch the fragment to the grouped (expandable) list
		return (complex = Shared.getConfig().supportsSigns()) ? R.layout.activity_pois : super.getLayoutId();
	}

	private void setData(PointsAdapter adapter)
	{
		this.adapter = adapter;
		adapter.setOnAPointAction(this);

		super.getList().setAdapter(adapter);
		// Restores the index that edit saved under className, so the list returns to the last
		// point edited.
		super.getList().setSelection(Preferences.instance().getListItemIndex(className));

		super.raiseLoaded();
		super.setWaitStatus(false);
	}

	private void setComplexData(ProjectPointsAdapter adapter)
	{
		this.projectAdapter = adapter;
		adapter.setOnAPointAction(this);

		((ExpandableListView) super.getList()).setAdapter(adapter);
		super.getList().setSelection(Preferences.instance().getListItemIndex(className));

		super.raiseLoaded();
		super.setWaitStatus(false);
	}

	/**
	 * Reports the point's id to listeners and saves its position so the next load scrolls back to
	 * it; onItemSelected calls this.
	 */
	public void edit(WayPoint point, int currentPosition)
	{
		super.raiseOnItemFocus(point.getId());
		Preferences.instance().setListItemIndex(className, currentPosition);
	}

	@Override
	public void onPointChange(WayPoint point, boolean unused)
	{
		// If no writable database is returned the change is dropped: nothing is saved, and neither
		// the adapter nor the listeners are notified.
		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		point.save(database);
		database.close();

		// Only the adapter that matches the current layout is refreshed.
		if (complex)
			projectAdapter.notifyDataSetChanged();
		else
			adapter.notifyDataSetChanged();

		super.raiseOnItemChange();
	}

	@Override
	public void onPointTarget(WayPoint point)
	{
		super.raiseOnItemTarget(point.getId());
	}

	@Override
	public void onPointFocus(WayPoint point)
	{
		// The dialog reports back through onPointChange or onCancel, since this fragment is its
		// listener.
		DialogPoint dialog = new DialogPoint();
		dialog.setParams(point, false);
		dialog.setOnTrackChangeListener(this);
		dialog.show(super.getFragmentManager(), "Point");
	}

	@Override
	public void onPointDelete(WayPoint point)
	{
		// Only listeners and the in-memory list are updated here; no database statement is issued.
		super.raiseOnItemChange();
		if (complex)
			projectAdapter.remove(point.getId());
		else
			adapter.remove(point.getId());
	}

	@Override
	public void onVisibilityChange(WayPoint point)
	{
		// The flag is flipped in memory first and the new value is written; for example, a visible
		// point becomes hidden and the statement sets visible = 0 for its _id.
		point.invertVisibility();

		SqlDatabase database = Database.openAdventuresWriteble();
		database.execSQL("update wpoints set visible = " + (point.getVisible() ? 1 : 0) + " where _id = " + point.getId());
		database.close();

		super.raiseOnItemChange();
	}

	@Override
	public void onCheckChange(WayPoint point)
	{
		// Same order as the visibility toggle, but listeners get a check event instead of a change
		// event.
		point.invertChecked();

		SqlDatabase database = Database.openAdventuresWriteble();
		database.execSQL("update wpoints set checked = " + (point.getChecked() ? 1 : 0) + " where _id = " + point.getId());
		database.close();

		super.raiseOnItemCheck();
	}

	@Override
	public void onCancel(WayPoint poi)
	{
	}

	@Override
	public void selectAll(boolean select, boolean all)
	{
		// The grouped and the flat adapter are handled in turn, each only if loaded; every point
		// gets the same value, written as 1 or 0.
		if (projectAdapter != null)
		{
			SqlDatabase database = Database.openAdventuresWriteble();

			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
				{
					point.setChecked(select);
					database.execSQL("UPDATE wpoints SET checked = " + (select ? 1 : 0) + " WHERE _id = " + point.getId());
				}
			projectAdapter.notifyDataSetChanged();
			database.close();
		}

		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (WayPoint poi : adapter.getPoints())
		{
			poi.setChecked(select);
			database.execSQL("UPDATE wpoints SET checked = " + (select ? 1 : 0) + " WHERE _id = " + poi.getId());
		}

		database.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void revertSelection(boolean all)
	{
		if (projectAdapter != null)
		{
			SqlDatabase database = Database.openAdventuresWriteble();

			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
				{
					// Each point is flipped on its own, so a mixed selection stays mixed but
					// reversed: checked, unchecked becomes unchecked, checked.
					point.invertChecked();
					database.execSQL("UPDATE wpoints SET checked = " + (point.getChecked() ? 1 : 0) + " WHERE _id = " + point.getId());
				}
			projectAdapter.notifyDataSetChanged();
			database.close();
		}

		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (WayPoint poi : adapter.getPoints())
		{
			poi.invertChecked();
			database.execSQL("UPDATE wpoints SET checked = " + (poi.getChecked() ? 1 : 0) + " WHERE _id = " + poi.getId());
		}

		database.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean areAllSelected(boolean wantedValue)
	{
		// With neither adapter loaded the answer is false; a grouped list alone is judged by its
		// own points.
		if (projectAdapter != null)
			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
					if (point.getChecked() != wantedValue)
						return false;

		// Reaching here with only the grouped list means every grouped point matched; a loaded
		// flat list with no points also yields true.
		if (adapter == null)
			return projectAdapter != null;

		for (WayPoint point : adapter.getPoints())
			if (point.getChecked() != wantedValue)
				return false;

		return true;
	}

	@Override
	public boolean supportsVisibility()
	{
		return true;
	}

	@Override
	public boolean areAllVisible(boolean wantedValue)
	{
		// For grouped points the test is on visibility, like the flat loop below.
		if (projectAdapter != null)
			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
					if (point.getVisible() != wantedValue)
						return false;

		if (adapter == null)
			return projectAdapter != null;

		for (WayPoint point : adapter.getPoints())
			if (point.getVisible() != wantedValue)
				return false;

		return true;
	}

	@Override
	public boolean hasVisibility()
	{
		// Grouped points and the flat list both return true on the first visible point.
		if (projectAdapter != null)
			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
					if (point.getVisible())
						return true;

		if (adapter == null)
			return false;

		for (WayPoint point : adapter.getPoints())
			if (point.getVisible())
				return true;

		return false;
	}

	@Override
	public void visibleAll(boolean visible, boolean all)
	{
		if (projectAdapter != null)
		{
			SqlDatabase database = Database.openAdventuresWriteble();

			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
				{
					point.setVisible(visible);
					database.execSQL("UPDATE wpoints SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + point.getId());
				}
			projectAdapter.notifyDataSetChanged();
			database.close();
		}

		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (WayPoint poi : adapter.getPoints())
		{
			poi.setVisible(visible);
			database.execSQL("UPDATE wpoints SET visible = " + (visible ? 1 : 0) + " WHERE _id = " + poi.getId());
		}

		database.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void revertVisiblility(boolean all)
	{
		if (projectAdapter != null)
		{
			SqlDatabase database = Database.openAdventuresWriteble();

			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
				{
					point.invertVisibility();
					database.execSQL("UPDATE wpoints SET visible = " + (point.getVisible() ? 1 : 0) + " WHERE _id = " + point.getId());
				}
			database.close();
		}

		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (WayPoint poi : adapter.getPoints())
		{
			poi.invertVisibility();
			database.execSQL("UPDATE wpoints SET visible = " + (poi.getVisible() ? 1 : 0) + " WHERE _id = " + poi.getId());
		}

		database.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean hasSelection()
	{
		if (projectAdapter != null)
			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
					if (point.getChecked())
						return true;

		if (adapter == null)
			return false;

		for (WayPoint point : adapter.getPoints())
			if (point.getChecked())
				return true;

		return false;
	}

	@Override
	public boolean hasItems()
	{
		// Grouped points count as items as soon as any project holds one.
		if (projectAdapter != null)
			for (Project project : projectAdapter.getProjects())
				if (project.getPoints().size() > 0)
					return true;

		if (adapter == null)
			return false;

		// The flat list is counted through the adapter rather than by walking its points.
		return adapter.getCount() > 0;
	}

	@Override
	public int getDeleteMsgId()
	{
		return R.string.menu_delete_data_msg_pois;
	}

	@Override
	public void delete()
	{
		// Only checked points are deleted, one statement per _id; afterwards the list is reloaded
		// and the map is asked to refresh its points.
		if (projectAdapter != null)
		{
			SqlDatabase database = Database.openAdventuresWriteble();

			for (Project project : projectAdapter.getProjects())
				for (WayPoint point : project.getPoints())
					if (point.getChecked())
						database.execSQL("DELETE FROM wpoints WHERE _id = " + point.getId());

			database.close();
			// refresh reloads from the database, so the deleted rows drop out of the list once the
			// loader finishes.
			refresh();
			ActivityMap.refreshPoints();
			super.raiseOnItemChange();
		}

		if (adapter == null)
			return;

		SqlDatabase database = Database.openAdventuresWriteble();
		if (database == null)
			return;

		for (WayPoint poi : adapter.getPoints())
			if (poi.getChecked())
				database.execSQL("DELETE FROM wpoints WHERE _id = " + poi.getId());

		database.close();
		refresh();
		ActivityMap.refreshPoints();
		super.raiseOnItemChange();
	}

	@Override
	public void onItemSelected(WayPoint item, int position)
	{
		edit(item, position);
	}

	@Override
	public boolean hasFolders()
	{
		return false;
	}

}
