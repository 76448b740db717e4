/*
 * Opens the SQLite database named temp at schema version 37, whose only table, the track points
 * table, is built on the first getTables call and then cached.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;

public class TempDb extends SQLiteHelper {

    public static TempDb create() {
        return new TempDb();
    }

    private Tables tables;

    private TempDb() {
        super("temp", 37);
    }


    @Override
    protected Tables getTables() {
        if(tables == null){
            tables = new Tables();
            tables.add(new TrackPointsTable());
        }


        return tables;
    }
}
