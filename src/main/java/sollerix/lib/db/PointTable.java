/*
 * Defines the SQLite table of user points, with position, altitude, symbol, image, time and
 * several flag and owner-id columns. The CREATE statement is tagged with version 4. The
 * constructor then registers, by version, pairs of statements that add a column and fill its cells
 * in the rows that were already present.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class PointTable extends Table {

	public static final String TABLE_NAME = "wpoints";

	public static final String PROJECT_ID = "project_id";
	public static final String APP_ID = "app_id";
	public static final String FOLDER = "folder";
	public static final String TRACK_ID = "track_id";

	public static final String NAME = "name";
	public static final String COMMENT = "comment";

	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lon";
	public static final String ALTITUDE = "alt";

	public static final String SYMBOL = "symbol";
	public static final String SYMBOL_PATH = "symbol_path";
	public static final String IMAGE = "image";

	public static final String TIME = "time";
	public static final String VISIBLE = "visible";
	public static final String CHECKED = "checked";
	public static final String FAVORITE = "favorite";

	@Override
	public String getCreationSql() {
		// Column order here differs from the order of the constants, which does not matter because
		// callers reach columns by name.
		String sql = super.getCreationStartSql()
				+ NAME + " TEXT, " +
				COMMENT + " TEXT, " +
				LATITUDE + " NUMBER, " +
				LONGITUDE + " NUMBER, " +
				ALTITUDE + " NUMBER, " +
				SYMBOL + " NUMBER, " +
				SYMBOL_PATH + " TEXT, " +
				IMAGE + " TEXT, " +
				TIME + " NUMBER, " +
				VISIBLE + " NUMBER, " +
				CHECKED + " NUMBER, " +
				FAVORITE + " NUMBER, " +
				PROJECT_ID + " NUMBER, " +
				APP_ID + " NUMBER, " +
				FOLDER + " NUMBER, " +
				TRACK_ID + " NUMBER " +
				");";
		return sql;
	}

	public PointTable() {
		super(TABLE_NAME);

		// Version 4 carries the full CREATE statement, which already includes FAVORITE,
		// PROJECT_ID, APP_ID, FOLDER and TRACK_ID.
		super.addVersion(4, getCreationSql());
		// This UPDATE has no IS NULL filter, but straight after the ALTER every existing row holds
		// NULL in the new column. The result is the same as the filtered form: every old row gets
		// 0.
		super.addVersion(8, "alter table "+TABLE_NAME+" add column " +FAVORITE+ " NUMBER");
		super.addVersion(8, "update "+TABLE_NAME+" set " +FAVORITE+ " = 0");

		super.addVersion(20, "alter table "+TABLE_NAME+" add column " +PROJECT_ID+ " NUMBER");
		super.addVersion(20, "update "+TABLE_NAME+" set " +PROJECT_ID+ " = 0");

		// From version 35 on, the fill step is limited to NULL cells, so rows that already have a
		// value keep it.
		super.addVersion(35, "alter table "+TABLE_NAME+" add column " +APP_ID+ " NUMBER");
		super.addVersion(35, "update "+TABLE_NAME+" set " +APP_ID+ " = 0 where "+APP_ID+" IS NULL");

		super.addVersion(36, "alter table "+TABLE_NAME+" add column " +FOLDER+ " NUMBER");
		super.addVersion(36, "update "+TABLE_NAME+" set " +FOLDER+ " = 0 where "+FOLDER+" IS NULL");

		super.addVersion(36, "alter table "+TABLE_NAME+" add column " +TRACK_ID+ " NUMBER");
		super.addVersion(36, "update "+TABLE_NAME+" set " +TRACK_ID+ " = 0 where "+TRACK_ID+" IS NULL");

	}
}
