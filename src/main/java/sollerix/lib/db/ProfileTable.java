/*
 * Defines the SQLite profiles table, which stores a profile id, time and distance intervals, a
 * color and a width, all as numbers. Its single CREATE statement is tagged with version 4.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class ProfileTable extends Table {
	public static final String TABLE_NAME = "profiles";
	
	public static final String PROFILE_ID = "profile_id";
	public static final String TIME_INTERVAL = "t_interval";
	public static final String DISTANCE_INTERVAL = "d_interval";
	public static final String COLOR = "color";
	public static final String WIDTH = "width";

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ PROFILE_ID +" NUMBER, "
		+ TIME_INTERVAL +" NUMBER, "
				+ DISTANCE_INTERVAL +" NUMBER, "
				+ COLOR +" NUMBER, "
				+ WIDTH +" NUMBER "
		+ ");";

		return sql;
	}
	
	public ProfileTable() {
		super(TABLE_NAME);
		
		// There are no later steps, so the version 4 CREATE statement is the whole schema of this
		// table.
		super.addVersion(4, getCreationSql());
	}
}
