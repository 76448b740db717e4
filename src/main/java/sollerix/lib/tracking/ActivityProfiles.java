/*
 * Builds one ActivityProfile per ActivityType in the enum's declaration order, all reading from
 * one readable database that is closed once every profile is loaded.
 */
package sollerix.lib.tracking;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import java.util.ArrayList;

public class ActivityProfiles extends ArrayList<ActivityProfile> {

	private static final long serialVersionUID = 1225575851025705354L;

	public ActivityProfiles() {
		final SqlDatabase sqlDatabase = Database.openAdventuresReadable();

		for (TrackingActivity.ActivityType t : TrackingActivity.ActivityType.values()) {
			super.add(new ActivityProfile(t, sqlDatabase));
		}

		sqlDatabase.close();
	}

}
