/*
 * Defines a regions table with a numeric id, Greek and English names, and a numeric sort column.
 * The constructor registers no schema versions. A nested helper opens a database from a given path
 * with an empty table list.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Table;
import sollerix.lib.db.lib.Tables;

public class SiteRegionTable extends Table {
	public static final String TABLE_NAME = "regions";
	public static final String DBID = "dbid";
	public static final String NAME_GR = "name_gr";
	public static final String NAME_EN = "name_en";
	/**
	 * The constant is named SORT_ID, but the column text is region_gr, so queries must use the
	 * constant.
	 */
	public static final String SORT_ID = "region_gr";

	
	public SiteRegionTable() {
		super(TABLE_NAME);
	}


	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ DBID +" NUMBER, "
		+ NAME_GR +" TEXT, "
		+ NAME_EN +" TEXT, "
		+ SORT_ID +" NUMBER "
		+ ");";

		return sql;
	}

	/**
	 * This helper is built from a path alone, and getTables returns a new, empty Tables on every
	 * call. As a result, it declares no tables of its own.
	 */
	public static class DynamicDatabase extends SQLiteHelper {
		public DynamicDatabase(String path) {
			super(path);
		}
		@Override
		protected Tables getTables() {
			return new Tables();
		}
			
	}
	
}
