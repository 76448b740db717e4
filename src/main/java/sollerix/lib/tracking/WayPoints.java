/*
 * Loads way points from the wpoints table into a list and sorts them in memory. One private
 * constructor builds a select statement by appending conditions for visibility, favourites,
 * project, application id, name and folder, and every other constructor and factory delegates to
 * it. It creates a WayPoint from each cursor row, then closes the cursor and the database.
 * getCheckedTracks runs its own query on a caller's database and leaves it open. The Sorter
 * comparator orders by symbol then name, by distance, or by name alone.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.Text;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WayPoints extends ArrayList<WayPoint>
{
	private static final long serialVersionUID = -4844831514617020110L;
	
	/**
	 * Passed to the WayPoint constructor for each row read by the main constructor.
	 */
	private boolean oldDatabase = false;
	
	private WayPoints(int dummy)
	{
		// empty list
	}


	/**
	 * Sets all to true, so only the folder condition applies: the result holds the points in that
	 * folder with track_id 0, newest first.
	 */
	public static WayPoints fromFolder(long folderId)
	{
		return new WayPoints(Database.openAdventuresReadable(), false, false, 0, true, true, "", folderId, false);
	}
	
	/**
	 * Creates a list with all WayPoints.
	 */
	public WayPoints()
    {
	   this(false, false, 0, false);
    }
	
	/**
	 * Creates a list with all visible WayPoints whose name matches.
	 * The items do not have a specific order.
	 * @param name the name to match
	 */
	public WayPoints(String name)
    {
	   this(true, false, 0, false, name);
    }
	
	public WayPoints(SqlDatabase database)
    {
	   this(database, false);
    }
	
	public WayPoints(SqlDatabase database, boolean oldDatabase)
    {
	   this(database, false, false, 0, false, true, null, -1, oldDatabase);
    }
	
	public WayPoints(long projectId)
    {
	   // Only a projectId above 0 adds a project condition; 0 or a negative value loads every way
	   // point, newest first.
	   this(false, false, projectId, true);
    }

	
	/**
	 * @param visibleOnly If true, creates a list with all visible WayPoints. 
	 * If false, creates a list with all WayPoints.
	 */
	public WayPoints(boolean visibleOnly)
    {
	   this(visibleOnly, false, 0, false);
    }
	
	private WayPoints(boolean visibleOnly, boolean favoritesOnly, long projectId, boolean sortByTime)
    {
	   this(Database.openAdventuresReadable(), visibleOnly, favoritesOnly, projectId, sortByTime, false, null, -1, false);
    }

	private WayPoints(boolean visibleOnly, boolean favoritesOnly, long projectId, boolean sortByTime, String name)
    {
	   this(Database.openAdventuresReadable(), visibleOnly, favoritesOnly, projectId, sortByTime, false, name, -1, false);
    }

	/**
	 * The database passed in is closed after loading, so a caller's SqlDatabase cannot be reused
	 * after this constructor returns.
	 */
	private WayPoints(SqlDatabase database, boolean visibleOnly, boolean favoritesOnly, long projectId, boolean sortByTime, boolean all, String name, long folderId, boolean oldDatabase)
	{
		this.oldDatabase = oldDatabase;

		String sql;
		String[] selectionArgs = null;
		boolean hasCondition = false;

		// A name that is non-empty after trimming sets all to false, so the filters below apply
		// even when all was requested.
		if (name != null)
		{
			name = name.trim();
			if (name.length() > 0)
			{
				all = false;
			}
		}

		sql = "select * from wpoints";

		// Each condition adds " where " if it is the first and " and " otherwise; visibleOnly with
		// favoritesOnly gives "select * from wpoints where visible = 1 and favorite = 1".
		if (!all)
		{
			if (visibleOnly)
			{
				sql += " where visible = 1";
				hasCondition = true;
			}
			if (favoritesOnly)
			{
				if (hasCondition)
					sql += " and ";
				else
					sql += " where ";

				sql += "favorite = 1";
				hasCondition = true;
			}

			if (projectId > 0)
			{
				if (hasCondition)
					sql += " and ";
				else
					sql += " where ";

				sql += "project_id = " + projectId;
				hasCondition = true;
			}

			// Keeps rows tagged with this application's id or with app_id 0.
			if (Preferences.instance().getUserDataLimitToAppString())
			{
				if (hasCondition)
					sql += " and ";
				else
					sql += " where ";

				sql += "(app_id = " + Shared.getConfig().applicationStaticUniqueId() + " or app_id = 0)";
				hasCondition = true;

			}
			if (name != null && name.length() > 0)
			{
				if (hasCondition)
					sql += " and ";
				else
					sql += " where ";

				sql += "(name like ?)";
				// The name is bound as a parameter rather than joined into the SQL text, and the
				// sort form of the name is wrapped in % so it matches anywhere in the column.
				selectionArgs = new String[] { "%" + Text.getSortName(name) + "%" };
				hasCondition = true;
			}
		}

		// Applied outside the all check, so a folderId of 0 or more also filters lists built with
		// all set to true; -1 disables it.
		if (folderId >= 0)
		{
			if (hasCondition)
				sql += " and ";
			else
				sql += " where ";

			sql += "(folder = " + folderId + " and track_id = 0)";
		}

		if (sortByTime)
		{
			sql += " order by time desc";
		}

		Cursor cursor = database.rawQuery(sql, selectionArgs);

		while (cursor.moveToNext())
		{
			WayPoint wayPoint = new WayPoint(cursor, oldDatabase);
			super.add(wayPoint);
		}

		cursor.close();
		database.close();
	}
	
	/**
	 * Returns a list of all favorite WayPoints, latest first.
	 */
	public static WayPoints getFavorites()
    {
	   return new WayPoints(false, true, 0, true);
    }
	
	/**
	 * Returns a list of all checked WayPoints.
	 */
	public static WayPoints getCheckedTracks(SqlDatabase database)
	{
		// Built through the private constructor, which runs no query, so a null database yields an
		// empty list.
		WayPoints wayps = new WayPoints(0);

		if (database == null)
			return wayps;

		String sql = "select * from wpoints where checked = 1";
		if (Preferences.instance().getUserDataLimitToAppString())
		{
			sql += " and (app_id = " + Shared.getConfig().applicationStaticUniqueId() + " or app_id = 0)";
		}

		Cursor cursor = database.rawQuery(sql, null);

		while (cursor.moveToNext())
		{
			// Uses the one-argument WayPoint constructor, and the database is left open for the
			// caller.
			WayPoint wayp = new WayPoint(cursor);
			wayps.add(wayp);
		}

		cursor.close();

		return wayps;

	}

	/**
	 * Returns an empty list of elements
	 */
    public static WayPoints empty() 
    {
    	return new WayPoints(0);
	}

	public void sort()
	{
		// Sorts by distance when no order is given.
		Collections.sort(this, new Sorter(Pois.SortOrder.Distance));
	}

	public void sort(Pois.SortOrder sortOrder)
	{
		Collections.sort(this, new Sorter(sortOrder));
	}

	private static class Sorter implements Comparator<WayPoint>
	{
		private final Pois.SortOrder sortOrder;

		Sorter(Pois.SortOrder order)
		{
			this.sortOrder = order;
		}

		@Override
		public int compare(WayPoint item1, WayPoint item2)
		{
			// Category and Type both sort by symbol number ascending, breaking ties by name
			// ignoring case.
			if (sortOrder == Pois.SortOrder.Category || sortOrder == Pois.SortOrder.Type)
			{
				int category1 = item1.getSymbol();
				int category2 = item2.getSymbol();

				int result = Integer.compare(category1, category2);
				if (result == 0)
				{
					// when the category is the same, sort by name
					return item1.getName().compareToIgnoreCase(item2.getName());
				}

				return result;
			}
			else if (sortOrder == Pois.SortOrder.Distance)
			{
				// A distance of 0 is treated as unknown. Unknown distances sort after known ones,
				// and pairs of unknown distances are compared by name.
				if (item1.getDistance() == 0 || item2.getDistance() == 0)
				{
					if (item1.getDistance() != 0)
						return -1;
					if (item2.getDistance() != 0)
						return 1;
					// if both distances are unknown, sort by name
					return item1.getName().compareToIgnoreCase(item2.getName());
				}
				// Both distances are known here; equal distances return 0, so a stable sort keeps
				// their current order.
				if (item1.getDistance() < item2.getDistance())
					return -1;
				if (item1.getDistance() > item2.getDistance())
					return 1;
				return 0;
			}
			else // Name is default
			{
				return item1.getName().compareToIgnoreCase(item2.getName());
			}
		}
	}

}
