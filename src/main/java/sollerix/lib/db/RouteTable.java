/*
 * Defines the routes table. It holds a route's name, time, duration, length and type, its start
 * and end coordinates, a bounding box given as minimum and maximum latitude and longitude, display
 * settings, and flag and folder columns. The CREATE statement is tagged with version 10, and a
 * later version adds FOLDER to tables created before it.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class RouteTable extends Table {
	public static final String TABLE_NAME = "routes";

	public static final String NAME = "name";
	public static final String TIME = "time";
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";

	public static final String ROUTE_TYPE = "route_type";
	public static final String FROM_LATITUDE = "from_lat";
	public static final String FROM_LONGITUDE = "from_lng";
	public static final String TO_LATITUDE = "to_lat";
	public static final String TO_LONGITUDE = "to_lng";
	public static final String MAX_LATITUDE = "max_lat";
	public static final String MAX_LONGITUDE = "max_lng";
	public static final String MIN_LATITUDE = "min_lat";
	public static final String MIN_LONGITUDE = "min_lng";
	public static final String COLOR = "color";
	public static final String ELEVATION_LIMIT = "ele_limit";
	/**
	 * The constant name and its column text differ; SQL must use the constant's value,
	 * avoid_tolls.
	 */
	public static final String AVOID_TOOLS = "avoid_tolls";
	public static final String WIDTH = "width";
	
	public static final String VISIBLE = "visible";
	public static final String CHECKED = "checked";
	public static final String FAVORITE = "favorite";
	public static final String FOLDER = "folder";

	@Override
	public String getCreationSql() {
		// The bounding-box columns come after the display and flag columns here, in a different
		// order from the constants, which is harmless for access by name.
		String sql = super.getCreationStartSql()
		+ NAME	+" TEXT, "
		+ TIME	+" NUMBER, "
		+ DURATION	+" NUMBER, "
		+ LENGTH	+" NUMBER, "
		+ ROUTE_TYPE +" NUMBER, "
		+ FROM_LATITUDE +" NUMBER, "
		+ FROM_LONGITUDE +" NUMBER, "
		+ TO_LATITUDE	+" NUMBER, "
		+ TO_LONGITUDE	+" NUMBER, "
		+ COLOR	+" NUMBER, "
		+ ELEVATION_LIMIT	+" NUMBER, "
		+ AVOID_TOOLS	+" NUMBER, "
		+ WIDTH	+" NUMBER, "
		+ VISIBLE	+" NUMBER, "
		+ CHECKED	+" NUMBER, "
		+ FAVORITE	+" NUMBER, "
		+ MAX_LATITUDE	+" NUMBER, "
		+ MIN_LATITUDE	+" NUMBER, "
		+ MAX_LONGITUDE	+" NUMBER, "
		+ MIN_LONGITUDE	+" NUMBER, "
		+ FOLDER	+" NUMBER "
		+ ");";

		return sql;
	}
	
	public RouteTable() {
		super(TABLE_NAME);
		
		// Version 10 carries the CREATE statement, which already contains the FOLDER column.
		super.addVersion(10, getCreationSql());

		// At version 36, FOLDER is added, and rows that existed before it, which hold NULL, are
		// set to 0.
		super.addVersion(36, "alter table "+TABLE_NAME+" add column " +FOLDER+ " NUMBER");
		super.addVersion(36, "update "+TABLE_NAME+" set " +FOLDER+ " = 0 where "+FOLDER+" IS NULL");


	}
}
