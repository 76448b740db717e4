/*
 * Defines a two-column text table of search entries, a type and a value, created at version 4.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SearchTable extends Table {
	public static final String TABLE_NAME = "search";
	
	public static final String TYPE = "search_type";
	public static final String VALUE = "search_value";

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ TYPE + " TEXT, " 
		+ VALUE + " TEXT " 
		+ ");";

		return sql;
	}
	
	public SearchTable() {
		super(TABLE_NAME);
		
		super.addVersion(4, getCreationSql());
	}
}
