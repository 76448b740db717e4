/*
 * Describes the autocomplete table, whose four text columns hold native and English text each in a
 * normal and an upper-case form, and builds its creation SQL after the base prefix; no upgrade
 * steps are registered.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class AutoCompleteTable extends Table {
	public static final String TABLE_NAME = "autocomplete";
	public static final String 
		NATIVE_NORMAL = "nat_normal",
		NATIVE_UPPER = "nat_upper",
		ENGLISH_NORMAL = "en_normal",
		ENGLISH_UPPER = "en_upper";
	
	
	public AutoCompleteTable() {
		super(TABLE_NAME);
	}
	
	@Override
	public String getCreationSql() {
		String sql="";
		sql += super.getCreationStartSql();
		
		sql += NATIVE_NORMAL + " TEXT, ";
		sql += NATIVE_UPPER + " TEXT, ";
		sql += ENGLISH_NORMAL + " TEXT, ";
		sql += ENGLISH_UPPER + " TEXT );";

		return sql;
	}	
	
	

	

	

}
