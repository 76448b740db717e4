/*
 * Defines a table of sign paths, each a path number with a text subtitle. It overrides the base
 * custom-SQL hook to seed the table with numbered rows.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SignPathTable extends Table {
	public static final String TABLE_NAME = "sign_paths";
	/**
	 * This is the number of rows the seeding step inserts, numbered 1 to 20.
	 */
	private final int MAX_COUNT = 20;

	public static final String PATH_NUMBER = "path_number";
	public static final String PATH_SUB = "path_sub";

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ PATH_NUMBER + " NUMBER, "
		+ PATH_SUB + " TEXT "
		+ ");";

		return sql;
	}
	
	public SignPathTable() {
		super(TABLE_NAME);
	}
	
	@Override
	public void executeCustomSqls(SQLiteDatabase dbase) {
		for(int i=1; i<=MAX_COUNT; i++) {
			ContentValues values = new ContentValues();
			values.put(PATH_NUMBER, i);
			values.put(PATH_SUB, "");
			dbase.insert(SignPathTable.TABLE_NAME, null, values);
		}
	}

}
