/*
 * Loads every row of the sign_paths table into Path objects, sorted by path number and then
 * sub-name, once when built and again on each refresh. refresh clears the list first, so reloading
 * never duplicates rows, and it closes the cursor and the database after reading.
 */
package sollerix.lib.signs;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class Paths extends ArrayList<Path> {
	private static final long serialVersionUID = -5742870501400582970L;

	public Paths() {
		refresh();
	}

	public void refresh() {
		super.clear();
		
		SqlDatabase sql = Database.openSecondReadable(); 
		Cursor cursor = sql.rawQuery("select * from sign_paths order by path_number, path_sub", null);
        int idId = cursor.getColumnIndex("_id");
        int idName = cursor.getColumnIndex("path_number");
        int idSub = cursor.getColumnIndex("path_sub");
		while (cursor.moveToNext()) {
			Path path = new Path(cursor.getLong(idId),
					cursor.getInt(idName), cursor.getString(idSub));
			super.add(path);
		}
		cursor.close();
		sql.close();
	}
}
