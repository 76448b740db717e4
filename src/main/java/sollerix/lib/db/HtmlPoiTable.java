/*
 * Schema for the htmlpois table: an app id, two text columns, latitude, longitude and a poi id.
 * Version 5 creates the table, and version 12 upgrades existing tables.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class HtmlPoiTable extends Table
{
	public static final String TABLE_NAME = "htmlpois";
	public static final String APP_ID = "app_id";
	public static final String TEXT_LOCAL = "name_local";
	public static final String TEXT_EN = "name_en";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lon";
	public static final String POI_ID = "poi_id";

	public HtmlPoiTable()
	{
		super(TABLE_NAME);
		super.addVersion(5, getCreationSql());
		// Adds poi_id to tables created before version 12. The next statement sets the null values
		// in old rows to an empty string, so they match rows written later.
		super.addVersion(12, "alter table " + TABLE_NAME + " add column " + POI_ID + " TEXT");
		super.addVersion(12, "update " + TABLE_NAME + " set " + POI_ID + " = '' where " + POI_ID + " IS NULL");
	}
	
	@Override
	public String getCreationSql()
	{
		String sqlCreate = super.getCreationStartSql();
		sqlCreate += APP_ID + " TEXT, ";
		sqlCreate += TEXT_LOCAL + " TEXT, ";
		sqlCreate += TEXT_EN + " TEXT, ";
		sqlCreate += LATITUDE + " NUMBER, ";
		sqlCreate += LONGITUDE + " NUMBER, ";
		sqlCreate += POI_ID + " TEXT ";
		sqlCreate += ");";
		return sqlCreate;
	}

}
