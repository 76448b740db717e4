/*
 * Defines a key-value settings table in which each row has a name with a text value and a numeric
 * value. It is created at version 27 and has no later steps.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SettingsTable extends Table {
	public static final String TABLE_NAME = "settings";
	
	/**
	 * Names are not declared unique, so the table itself does not stop two rows from sharing a
	 * name.
	 */
	public static final String NAME = "name";
	public static final String STRING_VALUE = "s_value";
	public static final String NUMBER_VALUE = "n_value";

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ NAME + " TEXT, "
		+ STRING_VALUE + " TEXT, "
		+ NUMBER_VALUE + " NUMBER "
		+ ");";

		return sql;
	}
	
	public SettingsTable() {
		super(TABLE_NAME);
		
		super.addVersion(27, getCreationSql());
	}
}
