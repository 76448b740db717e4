/*
 * Loads saved tracks from the adventures database into a list. The constructors differ only in the
 * filter they pass to one private query builder: visible, favourite or closed tracks, a project, a
 * folder, or all tracks. Each query is ordered by newest time first. That builder opens, reads and
 * closes the database it is given. getCheckedTracks reads from a database the caller passes in and
 * leaves it open. Other methods search or total the loaded tracks and sort them by name.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.settings.Preferences;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Tracks extends ArrayList<Track> {
	
	private static final long serialVersionUID = -1643069407263938393L;
	private boolean oldDatabase = false;
	
	// Creates an empty list without querying the database
	private Tracks(int ignored) {
		oldDatabase = false;
	}
	
	public static Tracks fromFolder(long folderId) {
		return new Tracks(Database.openAdventuresReadable(), false, false, 0, false, true, folderId, false);
	}
	
	public Tracks() {
		this(false, false, 0);
	}
	
	public Tracks(SqlDatabase db) {
		this(db, false);
	}

	public Tracks(SqlDatabase db, boolean oldDatabase) {
		this(db, false, false, 0, true, true, -1, oldDatabase);
	}

	public Tracks(long project) {
		this(false, false, project);
	}
	
	public Tracks(long project, boolean loadProperties) {
		this(Database.openAdventuresReadable(), false, false, project, loadProperties, false, -1, false);
	}
	
	public Tracks(boolean visible) {
		this(visible, false, 0);
	}

	public Tracks(boolean visible, boolean favorites) {
		this(visible, favorites, 0);
	}
	
	private Tracks(boolean visible, boolean favorites, long project) {
		this(Database.openAdventuresReadable(), visible, favorites, project, true, false, -1, false);
	}
	
	/**
	 * With all false the SQL already has a WHERE clause, so nolimit makes the folder filter join
	 * with AND. With all true it starts a WHERE; fromFolder(7) gives "select * from tracks where
	 * (folder = 7) order by time desc".
	 */
	private Tracks(SqlDatabase db, boolean visible, boolean favorites, long project, boolean loadProperties, boolean all, long folderId, boolean oldDatabase) {
		this.oldDatabase = oldDatabase;
		String sql = null;

		boolean nolimit = false;
		if (!all) {
			if (project == 0) {
				if (visible) {
					sql = "select * from tracks where visible = 1 AND closed = 1";
				}
				else {
					sql = "select * from tracks where closed = 1";
				}
				if (favorites) {
					sql += " and favorite = 1";
				} 
			}
			else {
				sql = "select * from tracks where project_id = " + project;
			}
			// Any negative folderId means no folder filter; the callers shown pass -1 for this.
			nolimit = true;
		}
		else {
			sql = "select * from tracks";
		}

		if (folderId >= 0) {
			if (nolimit)
				sql += " and ";
			else
				sql += " where ";
			sql += "(folder = " + folderId + ")";
		}
			
		Cursor c = db.rawQuery(sql + " order by time desc", null);
		while (c.moveToNext()) {
			final Track track = new Track(c, oldDatabase);
			// Loading properties runs a further read per track on the same database before it is
			// closed.
			if (loadProperties)
				track.load(db);
			super.add(track);
		}
		c.close();
		// The database is closed here, so callers must not use the passed SqlDatabase after
		// construction.
		db.close();		
	}
	
	public boolean contains(long id) {
		for (Track t : this) {
			if (t.getId() == id)
				return true;
		}
		return false;		
	}
	
	public void initWayPoints() {
		for (Track t : this) {
			t.initWayPoints();
		}
	}
	
	public float getTotalLength() {
		float length = 0;
		
		for (Track t : this) {
			length += t.getDistance();
		}
		return length;
	}
	
	public static Tracks getFavorites() {
		return new Tracks(false, true, 0);
	}
	
	/**
	 * A null database yields an empty list. The cursor is closed, but the database stays open for
	 * the caller.
	 */
	public static Tracks getCheckedTracks(SqlDatabase database) {
		Tracks tracks = new Tracks(0);
		if (database == null)
			return tracks;
		
		Preferences settings = Preferences.instance();
		// When the preference limits user data to this app, rows with this app's id or app id 0
		// are included.
		String sql = settings.getUserDataLimitToAppString() ? "select * from tracks where checked = 1 and closed = 1 and (app_id = " + Shared.getConfig().applicationStaticUniqueId() + " or app_id = 0)" :
			"select * from tracks where checked = 1 and closed = 1";
		Cursor c = database.rawQuery(sql, null);
		while (c.moveToNext()) {
			Track track = new Track(c);
			tracks.add(track);
		}
		c.close();
		return tracks;
	}

	public boolean containsWayPoint(long id) {
		for (Track t : this) {
			WayPoints wayPoints = t.getWayPoints();
			if (t == null)
				continue;
			for (WayPoint w : wayPoints) {
				if (w.getId() == id)
					return true;
			}
		}
		return false;
	}

	public static Tracks empty() { 
		return new Tracks(0); 
	}
	
	/**
	 * Sorts by name ignoring case, replacing the newest-first order from the query.
	 */
	public void sort() {
		Collections.sort(this, new Sorter());
	}
	
    private static class Sorter implements Comparator<Track> {

		@Override
		public int compare(Track lhs, Track rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
    	
    }
}
