/*
 * Schema for the lqt_points table: name, creation value, project id, item type, position,
 * altitude, visibility and photo. Version 15 creates the table, and versions 17 and 18 add columns
 * to existing tables.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class LqtPointTable extends Table
{
	public static final String TABLE_NAME = "lqt_points";
	public static final String NAME = "name";
	public static final String CREATED = "created";
	public static final String PROJECT_ID = "project_id";
	public static final String TYPE = "item_type";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lon";
	public static final String ALTITUDE = "alt";
	public static final String VISIBLE = "visible";
	public static final String PHOTO = "photo";

	public LqtPointTable()
	{
		super(TABLE_NAME);
		super.addVersion(15, getCreationSql());
		// Old rows get visible set to 1 by the following update, so rows from before version 17
		// show as visible rather than holding null.
		super.addVersion(17, "alter table " + TABLE_NAME + " add column " + VISIBLE + " NUMBER");
		super.addVersion(17, "update " + TABLE_NAME + " set " + VISIBLE + " = 1 where " + VISIBLE + " IS NULL");
		// Old rows get an empty photo string rather than null, which matches the pattern used for
		// visible.
		super.addVersion(18, "alter table " + TABLE_NAME + " add column " + PHOTO + " TEXT");
		super.addVersion(18, "update " + TABLE_NAME + " set " + PHOTO + " = '' where " + PHOTO + " IS NULL");
	}

	@Override
	public String getCreationSql()
	{
		String sqlCreate = super.getCreationStartSql();
		sqlCreate += NAME + " TEXT, ";
		sqlCreate += CREATED + " NUMBER, ";
		sqlCreate += PROJECT_ID + " NUMBER, ";
		sqlCreate += TYPE + " NUMBER, ";
		sqlCreate += LATITUDE + " NUMBER, ";
		sqlCreate += LONGITUDE + " TEXT, ";
		sqlCreate += ALTITUDE + " NUMBER, ";
		// The creation SQL already contains visible and photo, while tables from older versions
		// receive them through the alter statements above.
		sqlCreate += VISIBLE + " NUMBER, ";
		sqlCreate += PHOTO + " TEXT ";
		sqlCreate += ");";
		return sqlCreate;
	}
}
