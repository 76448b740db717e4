/*
 * Opens the SQLite database named geosites at schema version 4 through the SQLiteHelper base
 * class, which gets its table set from getTables.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;

public class Sites extends SQLiteHelper {

    public static final int DATABASE_VERSION = 4;

    public static Sites create() {
        return new Sites();
    }

    private Tables tables;

    private Sites() {
        super("geosites", DATABASE_VERSION);
    }

    @Override
    protected Tables getTables() {
        // Built on the first call and reused afterwards; SiteRegionTable is added before
        // SiteTable.
        if (tables == null){
            tables = new Tables();
            tables.add(new SiteRegionTable());
            tables.add(new SiteTable());
        }

        return tables;
    }
}
