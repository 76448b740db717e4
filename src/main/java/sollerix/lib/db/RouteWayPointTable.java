/*
 * Defines the table of waypoints within a route: a route id, name, info text, duration, length, a
 * waypoint type, and FROM_PT and TO_PT numbers. Its only schema step is the CREATE statement
 * tagged with version 37.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class RouteWayPointTable extends Table {
	public static final String TABLE_NAME = "routeswpts";

	public static final String ROUTE_ID = "route_id";
	public static final String NAME = "name";
	public static final String INFO = "info";
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";
	public static final String WPT_TYPE = "wpt_type";
	public static final String FROM_PT = "from_pt";
	public static final String TO_PT = "to_pt";
	

	
	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ ROUTE_ID +" NUMBER, "
		+ NAME +" TEXT, "
				+ INFO +" TEXT, "
		+ DURATION +" NUMBER, "
		+ LENGTH +" NUMBER, "
		+ WPT_TYPE +" NUMBER, "
		+ FROM_PT +" NUMBER, "
		+ TO_PT +" NUMBER "
		+ ");";

		return sql;
	}
	
	public RouteWayPointTable() {
		super(TABLE_NAME);
		
		// Version 37 is the one step, so the table exists only from that version on.
		super.addVersion(37, getCreationSql());
	}
}
