package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * The <code>Trips</code> class keeps all the stored Trips.
 * 
 * This class queries the database once and keep the result set in memory.
 * 
 */

@SuppressWarnings("serial")
public class Trips extends ArrayList<Trip>
{
	/**
	 * Reads every row once, at construction, newest start time first. Later database changes are
	 * not seen, and an empty table gives an empty list.
	 */
	public Trips()
	{
		SqlDatabase db = Database.openAdventuresReadable();
		String sql = "select * from trips order by time_start desc";
		Cursor cursor = db.rawQuery(sql, null);
		
		while (cursor.moveToNext() == true)
		{
			super.add(new Trip(cursor));			
		}
		
		cursor.close();
		db.close();
	}
}
