/*
 * A list of sign items with direction lookup and filtering, filled from the sign_items rows of one
 * parent sign.
 */
package sollerix.lib.signs;

import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class SignItems extends ArrayList<SignItem> {

	private static final long serialVersionUID = 7777918770761875786L;

	public boolean contains(Sign.Direction direction) {
		for (SignItem item : this) {
			if (item.getDirection() == direction) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends without clearing, ordered by sort_pos. Nothing is loaded when db is null or parentId
	 * is 0.
	 */
	public void loadDetails(SqlDatabase db, long parentId) {
		if (db != null && parentId != 0) {
			Cursor cursor = db.rawQuery("select * from sign_items where sign_id = " + parentId + " order by sort_pos", null);
			while (cursor.moveToNext()) {
				super.add(new SignItem(cursor));
			}
			cursor.close();
		}
	}

	/**
	 * Returns a new list that shares the same item objects, in their current order.
	 */
	public SignItems filter(Sign.Direction dir) {
		SignItems filtered = new SignItems();

		for (SignItem item : this) {
			if (item.getDirection() == dir) {
				filtered.add(item);
			}
		}

		return filtered;
	}

}
