/*
 * Wraps one project row together with the items that belong to it across the two databases.
 * Instances come either from a cursor row or from the name constructor, and save() inserts or
 * updates the row. The load methods fill the in-memory item collections, getCounts counts items
 * without loading them, setItemsVisible copies the visibility flag onto every item, and
 * deleteItems removes the items. The static selection is shared by the whole app, and
 * WayPoint.save reads getSelectedId to give new points a project. Methods open and close their own
 * connections, except the overloads that take a SqlDatabase, which leave the caller's connection
 * open.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.db.Database;
import sollerix.lib.db.SignsWorks;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.signs.work.LqtPoints;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItems;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A survey project, one row of the "works" table in the second database. Tracks and waypoints (first
 * database) and signs, work items and LQT points (second database) belong to it through their
 * project_id column. One project at a time is the selected one: new items join it, and the map
 * shows only its items. The selection lives for the running app only.
 */
public class Project {

	/**
	 * Null when nothing is selected. setSelectedProject changes only this field, not any row's
	 * selected column.
	 */
	private static Project selectedProject;

	/**
	 * 0 until save inserts the row. save, the loads, the counts, the visibility update and the
	 * deletes all key on it, so an unsaved project matches only items whose project_id is 0.
	 */
	private long id;
	private String name = "";
	private String comments = "";
	private long created;
	private boolean visible = true;
	/**
	 * Stored in the selected column by save, independently of the static selectedProject.
	 */
	private boolean selected;
	private boolean closed;
	private boolean readOnly;

	// Empty until one of the load methods fills them.
	private Tracks tracks = Tracks.empty();
	private WayPoints points = WayPoints.empty();
	private Signs signs = new Signs();
	private WorkItems workItems = WorkItems.empty();
	private LqtPoints lqtPoints = LqtPoints.empty();

	/**
	 * Item counts of one project, read from both databases by getCounts.
	 */
	public static class Counts {
		/**
		 * Filled directly by getCounts; a count whose query returns no row stays 0.
		 */
		private int tracks, points, signs, works, repairs, marks, lqts;

		public int getTracks() { return tracks; }
		public int getPoints() { return points; }
		public int getSigns() { return signs; }
		public int getWorks() { return works; }
		public int getRepairs() { return repairs; }
		public int getMarks() { return marks; }
		public int getLqts() { return lqts; }
	}

	public static Project getSelectedProject() {
		return selectedProject;
	}

	public static void setSelectedProject(Project project) {
		selectedProject = project;
	}

	/**
	 * 0 when no project is selected; layers then show the items of every project.
	 */
	public static long getSelectedId() {
		return selectedProject == null ? 0 : selectedProject.id;
	}

	/**
	 * Reads the read-only flag of the project with this id; items without a project are writable.
	 */
	public static boolean isReadOnly(long id) {
		// Ids of 0 or below are answered without opening the database.
		if (id <= 0)
			return false;
		SqlDatabase db = Database.openSecondReadable();
		Cursor cursor = db.rawQuery("select " + SignsWorks.READ_ONLY + " from works where _id = ?", args(id));
		// A missing row reads as writable, the same as a 0 in the column.
		boolean readOnly = cursor.moveToFirst() && cursor.getInt(0) != 0;
		cursor.close();
		db.close();
		return readOnly;
	}

	/**
	 * The cursor must be positioned on a works row that has all of these columns.
	 */
	public Project(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex(SignsWorks.NAME));
		comments = cursor.getString(cursor.getColumnIndex(SignsWorks.COMMENTS));
		created = cursor.getLong(cursor.getColumnIndex(SignsWorks.CREATED));
		visible = cursor.getInt(cursor.getColumnIndex(SignsWorks.VISIBLE)) != 0;
		selected = cursor.getInt(cursor.getColumnIndex(SignsWorks.SELECTED)) != 0;
		closed = cursor.getInt(cursor.getColumnIndex(SignsWorks.CLOSED)) != 0;
		readOnly = cursor.getInt(cursor.getColumnIndex(SignsWorks.READ_ONLY)) != 0;
	}

	/**
	 * A new, visible and writable project created now; save() inserts it.
	 */
	public Project(String name, String comments) {
		this.name = name;
		this.comments = comments;
		this.created = System.currentTimeMillis();
	}

	/**
	 * Inserts the project when it has no id yet, otherwise updates its row.
	 */
	public long save() {
		ContentValues values = new ContentValues();
		values.put(SignsWorks.NAME, name);
		values.put(SignsWorks.COMMENTS, comments);
		values.put(SignsWorks.CREATED, created);
		values.put(SignsWorks.VISIBLE, visible ? 1 : 0);
		values.put(SignsWorks.SELECTED, selected ? 1 : 0);
		values.put(SignsWorks.CLOSED, closed ? 1 : 0);
		values.put(SignsWorks.READ_ONLY, readOnly ? 1 : 0);
		// After an insert the new row id is kept in id, so the next save on the same object
		// updates instead of inserting again.
		SqlDatabase db = Database.openSecondWriteble();
		if (id <= 0)
			id = db.insert(SignsWorks.TABLE_NAME, null, values);
		else
			db.update(SignsWorks.TABLE_NAME, values, "_id = ?", args(id));
		db.close();
		return id;
	}

	/**
	 * Loads all items of the project from both databases.
	 */
	public void load() {
		SqlDatabase adventures = Database.openAdventuresReadable();
		SqlDatabase second = Database.openSecondReadable();
		load(adventures, second);
		adventures.close();
		second.close();
	}

	/**
	 * Loads all items through the caller's open databases, which stay open.
	 */
	public void load(SqlDatabase adventures, SqlDatabase second) {
		// Tracks and waypoints come from the first database; the rest below comes from the second.
		load(adventures, true, true);
		String[] where = args(id);

		// Each collection is replaced rather than appended to, so loading twice does not duplicate
		// items.
		signs = new Signs();
		// Only top-level signs (parent 0) are listed; each one loads its details through the same
		// connection.
		Cursor cursor = second.rawQuery("select * from signs where parent = 0 and project_id = ?", where);
		while (cursor.moveToNext())
			signs.add(new Sign(cursor).loadDetails(second));
		cursor.close();

		workItems = WorkItems.empty();
		cursor = second.rawQuery("select * from workitems where parent_id = 0 and project_id = ?", where);
		while (cursor.moveToNext()) {
			WorkItem item = WorkItem.create(cursor);
			// Rows for which WorkItem.create returns null are skipped; the others load their
			// children before being added.
			if (item == null)
				continue;
			item.loadChildren(second);
			workItems.add(item);
		}
		cursor.close();

		lqtPoints = LqtPoints.loadFromDb(second, id);
	}

	/**
	 * Loads the tracks (with their points) and/or the waypoints of the project from the caller's
	 * open first database, newest first; the database stays open.
	 */
	public void load(SqlDatabase db, boolean loadTracks, boolean loadPoints) {
		if (loadTracks) {
			tracks = Tracks.empty();
			Cursor cursor = db.rawQuery("select * from tracks where project_id = ? order by time desc", args(id));
			while (cursor.moveToNext()) {
				Track track = new Track(cursor);
				// Reads the track's points through the same connection.
				track.load(db);
				tracks.add(track);
			}
			cursor.close();
		}
		if (loadPoints) {
			points = WayPoints.empty();
			Cursor cursor = db.rawQuery("select * from wpoints where project_id = ? order by time desc", args(id));
			while (cursor.moveToNext())
				points.add(new WayPoint(cursor, false));
			cursor.close();
		}
	}

	/**
	 * Counts the project's items; works, repairs and marks count top-level work items only, by the
	 * same type ranges as WorkItems.fromProject.
	 */
	public Counts getCounts() {
		Counts counts = new Counts();
		SqlDatabase db = Database.openAdventuresReadable();
		counts.tracks = count(db, "tracks", "project_id = ?", id);
		counts.points = count(db, "wpoints", "project_id = ?", id);
		db.close();

		db = Database.openSecondReadable();
		// Shared prefix that limits counts to top-level items of the project; its trailing "and"
		// needs a type condition after it.
		String items = "project_id = ? and parent_id = 0 and ";
		// The sign total adds the sign rows to the work items of the sign type.
		counts.signs = count(db, "signs", "project_id = ? and parent = 0", id)
				+ count(db, "workitems", items + "item_type = ?", id, WorkItem.WORKITEM_SIGN);
		counts.marks = count(db, "workitems", items + "item_type = ?", id, WorkItem.WORKITEM_MARK);
		// Works are the types strictly between the sign type and the fallen-tree type; repairs are
		// the fallen-tree type and above.
		counts.works = count(db, "workitems", items + "item_type > ? and item_type < ?", id, WorkItem.WORKITEM_SIGN, WorkItem.WORKITEM_FALLEN_TREE);
		counts.repairs = count(db, "workitems", items + "item_type >= ?", id, WorkItem.WORKITEM_FALLEN_TREE);
		counts.lqts = count(db, "lqt_points", "project_id = ?", id);
		db.close();
		return counts;
	}

	private static int count(SqlDatabase db, String table, String where, long... values) {
		// The table and the condition become part of the SQL text, while the values are bound to
		// the ? marks in order. For example, count(db, "tracks", "project_id = ?", 7) runs "select
		// count(*) from tracks where project_id = ?" with ["7"].
		Cursor cursor = db.rawQuery("select count(*) from " + table + " where " + where, args(values));
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	/**
	 * Gives every item of the project the project's visibility, in both databases.
	 */
	public void setItemsVisible() {
		ContentValues values = new ContentValues();
		// Every one of the five tables below has a column named "visible", so one ContentValues
		// serves them all.
		values.put("visible", visible ? 1 : 0);
		String[] where = args(id);
		SqlDatabase db = Database.openSecondWriteble();
		db.update("signs", values, "project_id = ?", where);
		db.update("workitems", values, "project_id = ?", where);
		db.update("lqt_points", values, "project_id = ?", where);
		db.close();
		db = Database.openAdventuresWriteble();
		db.update("tracks", values, "project_id = ?", where);
		db.update("wpoints", values, "project_id = ?", where);
		db.close();
	}

	/**
	 * Sets and saves the project's visibility, then applies it to all its items.
	 */
	public void setItemsVisible(boolean visible) {
		this.visible = visible;
		// The project row is saved first, and then the same flag is written to its items.
		save();
		setItemsVisible();
	}

	/**
	 * Deletes every item of the project: signs with their sign items, work items and LQT points
	 * from the second database, tracks with their points and waypoints from the first. The caller
	 * removes the project row itself through db, which is also handed to the app variant.
	 */
	public void deleteItems(SqlDatabase db) {
		String[] where = args(id);
		// A null helper skips that database entirely, so its items are left in place.
		SQLiteDatabase second = openWritable(Database.getSecond());
		if (second != null) {
			// Sign items are deleted before their signs because the subquery finds sign ids
			// through the signs rows; deleting the signs first would leave those sign items
			// unreachable. Track points before tracks follow the same rule.
			second.delete("sign_items", "sign_id in (select _id from signs where project_id = ?)", where);
			second.delete("signs", "project_id = ?", where);
			second.delete("workitems", "project_id = ?", where);
			second.delete("lqt_points", "project_id = ?", where);
			second.close();
		}
		SQLiteDatabase first = openWritable(Database.getFirst());
		if (first != null) {
			first.delete("trackpoints", "track_id in (select _id from tracks where project_id = ?)", where);
			first.delete("tracks", "project_id = ?", where);
			first.delete("wpoints", "project_id = ?", where);
			first.close();
		}
		// The caller's connection and the id go to the app-specific delete, which runs after both
		// databases are cleared.
		AppBase.instance().getAppImplementation().deleteProject(db, id);
	}

	private static SQLiteDatabase openWritable(SQLiteHelper helper) {
		return helper == null ? null : helper.getWritableDatabase();
	}

	/**
	 * Turns ids into bind arguments, e.g. args(5, 2) gives {"5", "2"}.
	 */
	private static String[] args(long... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = Long.toString(values[i]);
		return args;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public long getCreated() {
		return created;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public Tracks getTracks() {
		return tracks;
	}

	public WayPoints getPoints() {
		return points;
	}

	public Signs getSigns() {
		return signs;
	}

	public WorkItems getWorkItems() {
		return workItems;
	}

	public LqtPoints getLqtPoints() {
		return lqtPoints;
	}
}
