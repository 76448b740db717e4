/*
 * Schema for the poi_group table: a group key, three name columns and an icon, created at schema
 * version 11.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class PoiGroupTable extends Table
{
	public static final String TABLE_NAME = "poi_group";
	public static final String KEY = "group_key";
	public static final String NAME_GR = "name_gr";
	public static final String NAME_EN = "name_en";
	public static final String NAME_FR = "name_fr";
	public static final String ICON = "icon";
	
	public PoiGroupTable()
	{
		super(TABLE_NAME);
		super.addVersion(11, getCreationSql());
	}

	@Override
	public String getCreationSql()
	{
		String sqlCreate = super.getCreationStartSql();
		sqlCreate += KEY + " TEXT, ";
		sqlCreate += NAME_GR + " TEXT, ";
		sqlCreate += NAME_EN + " TEXT, ";
		sqlCreate += NAME_FR + " TEXT, ";
		// The icon is the final column, so it has no trailing comma before the closing
		// parenthesis.
		sqlCreate += ICON + " TEXT ";
		sqlCreate += ");";
		return sqlCreate;
	}

}
