/*
 * Creates or opens a SQLite tile store under a root folder. It holds a tiles table keyed by zoom,
 * y and x with a data blob, plus a key/value settings table. All schema work happens once in the
 * constructor, which compares the file's stored version with the requested one inside a
 * transaction. Afterwards the getters hand out fresh connections, or null when opening fails, and
 * the caller closes them.
 */
package sollerix.lib.db.lib;

import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SQLiteMapHelper {
    // Constants for db schema
    public final static String TABLE_NAME = "tiles";
    public final static String COLUMN_DATA = "data";
    private final static String TILE_SCHEMA = "CREATE TABLE tiles(tilez LONG NOT NULL," +
            "tilex LONG NOT NULL," +
            "tiley LONG NOT NULL," +
            "data BLOB," +
            "PRIMARY KEY(tilez,tiley,tilex));";
    private final int version;
    private final String path;
    private final String name;

    public SQLiteMapHelper(String dstDir, String name, int version) {
        // Uses the vector map folder from Preferences as the root.
        this(Preferences.getMapVectorPath(), dstDir, name, version);
    }

    public SQLiteMapHelper(String rootDir, String dstDir, String name, int version) {
        super();

        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        rootDir = rootDir.endsWith(File.separator)
                ? rootDir
                : rootDir + File.separator;

        // Example: root "/maps", dstDir "osm" and name "t.db" give the folder "/maps/osm/",
        // created with its parents, and the file "/maps/osm/t.db".
        rootDir = rootDir + dstDir;
        File pathFile = new File(rootDir);

        if (!pathFile.exists())
            pathFile.mkdirs();

        this.name = name;
        this.version = version;

        rootDir += File.separator + name;

        SQLiteDatabase db;
        int oldVersion;
        File file = new File(rootDir);

        if (!file.exists()) {
            db = SQLiteDatabase.openDatabase(rootDir, null, SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.CREATE_IF_NECESSARY);
            db.close();
            FileUtils.refreshFile(file);
        }

        this.path = file.getAbsolutePath();

        db = SQLiteDatabase.openDatabase(rootDir, null, SQLiteDatabase.OPEN_READWRITE);

        oldVersion = db.getVersion();

        // Any difference triggers work: a stored 0 builds the schema, and a lower stored version
        // drops and rebuilds the tiles table. A higher stored version only has its number
        // overwritten, with no schema change. Committing only after setVersion keeps the schema
        // and the version in step.
        if (oldVersion != this.version) {
            db.beginTransaction();

            try {
                if (oldVersion == 0) {
                    onCreate(db);
                } else if (oldVersion <= this.version) {
                    onUpgrade(db, oldVersion, this.version);
                }
                db.setVersion(this.version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        db.close();
    }

    public int getVersion() {
        return this.version;
    }

    public String getDatabaseName() {
        return this.name;
    }

    /**
     * A single attempt with no lock retry; every exception yields null.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (path == null) {
            return null;
        } else {
            try {
                return SQLiteDatabase.openDatabase(this.path, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                // ignored
            }
            return null;
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (path == null) {
            return null;
        } else {
            try {
                return SQLiteDatabase.openDatabase(this.path, null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                // ignored
            }
            return null;
        }
    }

    public synchronized void onCreate(SQLiteDatabase db) {
        // Dropping tiles in onUpgrade also drops these indexes, so recreating them without IF NOT
        // EXISTS does not clash.
        db.execSQL(TILE_SCHEMA);

        // create indexes on the tile coordinates
        db.execSQL("CREATE INDEX pk_tilez ON " + TABLE_NAME + " (tilez ASC)");
        db.execSQL("CREATE INDEX pk_tilex ON " + TABLE_NAME + " (tilex ASC)");
        db.execSQL("CREATE INDEX pk_tiley ON " + TABLE_NAME + " (tiley ASC)");

        //Create the table to store the settings
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY, key, value TEXT)");
    }

    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the tiles table is dropped, so every cached tile is lost. The settings table,
        // created with IF NOT EXISTS, keeps its rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Handled exactly like an upgrade: the tiles table is rebuilt from scratch.
     */
    public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
