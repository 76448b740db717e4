/*
 * Defines the table of points that belong to a route, keyed by a route id, with position,
 * altitude, speed and a direction id. Its only schema step is the CREATE statement tagged with
 * version 10.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class RoutePointsTable extends Table {
	public static final String TABLE_NAME = "routepoints";

	public static final String ROUTE_ID = "route_id";
	public static final String LATITUDE = "lat";
	/**
	 * The longitude column is named lng here, unlike the lon used by PoiTable, so queries must go
	 * through this constant.
	 */
	public static final String LONGITUDE = "lng";
	public static final String ALTITUDE = "alt";
	public static final String SPEED = "speed";
	
	public static final String DIRECTION_ID = "direction_id";

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ ROUTE_ID	+" NUMBER, "
		+ LATITUDE	+" NUMBER, "
		+ LONGITUDE	+" NUMBER, "
		+ ALTITUDE	+" NUMBER, "
		+ SPEED		+" NUMBER, "
		+ DIRECTION_ID	+" NUMBER "
		+ ");";

		return sql;
	}
	
	public RoutePointsTable() {
		super(TABLE_NAME);
		
		// The CREATE statement is the only step, tagged with version 10.
		super.addVersion(10, getCreationSql());

	}
}
