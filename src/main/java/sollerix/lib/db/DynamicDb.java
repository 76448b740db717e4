/*
 * SQLite helper opened at a caller-given path, passing no version, with no predefined tables.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;

public class DynamicDb extends SQLiteHelper {

	public DynamicDb(String path) {
		super(path);
		
	}

	@Override
	protected Tables getTables() {
		//No predefined tables
		return null;
	}

}
