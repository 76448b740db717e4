/*
 * Reads lists of signs from the second database. The static getSigns variants load top-level signs
 * (parent 0), optionally narrowed by project or by an adventure or track container. loadDetails
 * appends the child signs of one parent, each passed through Sign.loadDetails. The instance
 * methods look signs up by direction or compass degrees.
 */
package sollerix.lib.signs;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class Signs extends ArrayList<Sign> {

	private static final long serialVersionUID = -8141102287628007754L;

	public static Signs getSigns() {
		return getSigns(0);
	}

	public static Signs getSigns(long projectId) {
		Signs sigs = new Signs();
		SqlDatabase db = Database.openSecondReadable();
		// A null connection yields an empty list rather than an error.
		if (db == null) return sigs;
		String stmt = "select * from signs where parent = 0";
		// Only a positive project id narrows the query; 0, as used by getSigns(), returns every
		// top-level sign.
		if (projectId > 0) {
			stmt = stmt + " and project_id = " + projectId;
		}
		Cursor cursor = db.rawQuery(stmt, null);

		while (cursor.moveToNext()) {
			sigs.add(new Sign(cursor));
		}
		db.close();
		return sigs;
	}

	public static Signs getSigns(SignContainer.ContainerType containerType, long containerId) {		
		Signs signs = new Signs();
		String stmt;
		
		if (containerType == SignContainer.ContainerType.Adventure) {
			stmt = "select * from signs where parent = 0 and adv_id = " + containerId;
		} 
		else if (containerType == SignContainer.ContainerType.Track) {
			stmt = "select * from signs where parent = 0 and track_id = " + containerId;
		}
		else {
			stmt = "select * from signs where parent = 0 and adv_id = 0 and track_id = 0";
		}
		
		SqlDatabase db = Database.openSecondReadable();
		if (db == null) return signs;

		Cursor cursor = db.rawQuery(stmt, null);
		while (cursor.moveToNext()) {
			signs.add(new Sign(cursor));
		}
		cursor.close();
		db.close();
		return signs;
	}

	public void loadDetails(SqlDatabase db, long parentId) {
		if (db != null && parentId != 0) {
			Cursor cursor = db.rawQuery("select * from signs where parent = " + parentId, null);
			while (cursor.moveToNext()) {
				super.add(new Sign(cursor).loadDetails(db));
			}
			cursor.close();
		}
	}

	/**
	 * Direction Null never matches. Otherwise this returns the first sign with that direction, or
	 * null if none has it.
	 */
	public Sign getSign(Sign.Direction dir) {
		if (dir == Sign.Direction.Null) return null;
		for (Sign sign : this) {
			if (sign.getDirection() == dir) return sign;
		}
		return null;
	}

	public Sign getSign(int degrees) {
		return getSign(Sign.Direction.fromDegrees(degrees));
	}

	/**
	 * Skips a sign whose id is already present, so adding the same stored sign twice keeps one
	 * copy.
	 */
	public synchronized void addItem(Sign sign) {		
		for (Sign sig : this) {
			if (sig.getId() == sign.getId()) {
				return;
			}
		}
		super.add(sign);
	}

	public boolean contains(Sign.Direction direction) {
		for (Sign sig : this) {
			if (sig.getDirection() == direction) {
				return true;
			}
		}
		return false;
	}

	public Signs filter(Sign.Direction dir) {
		Signs filtered = new Signs();

		for (Sign sign : this) {
			if (sign.getDirection() == dir) {
				filtered.add(sign);
			}
		}

		return filtered;
	}
}
