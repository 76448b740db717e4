/*
 * Defines the table of items that belong to a sign, with direction, two names, a comment, an icon,
 * a path text and a sort position. Unlike the other tables, its constructor registers no CREATE
 * step, only a version 4 pair that adds SORT and sets it to 0.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SignItemTable extends Table {
	public static final String TABLE_NAME = "sign_items";
	
	public static final String SIGN_ID = "sign_id";
	public static final String DIRECTION = "direction";
	public static final String NAME_EN = "name_en";
	public static final String NAME_NATURE = "name_nat";
	public static final String COMMENT = "comment";
	public static final String ICON = "icon";
	public static final String PATHS = "paths";
	public static final String SORT = "sort_pos";

	public SignItemTable() {
		super(TABLE_NAME);
		
		// The UPDATE has no filter; right after the ALTER every row's SORT is NULL, so every
		// existing row becomes 0.
		super.addVersion(4, "alter table "+TABLE_NAME+" add column " +SORT+ " NUMBER");
		super.addVersion(4, "update "+TABLE_NAME+" set " +SORT+ " = 0");

	}

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ SIGN_ID + " NUMBER, " 
		+ DIRECTION + " NUMBER, "
		+ NAME_EN + " TEXT, "
		+ NAME_NATURE + " TEXT, "
		+ COMMENT + " TEXT, "
		+ ICON + " NUMBER, "
		+ PATHS + " TEXT, "
		+ SORT + " NUMBER " 
		+ ");";

		return sql;
	}
	
}
