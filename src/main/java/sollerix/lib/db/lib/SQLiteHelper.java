/*
 * Base class for a versioned SQLite file whose schema comes from the subclass's getTables list.
 * Each constructor resolves the file path and calls createFile, which creates the file when absent
 * and, when asked, builds or upgrades the schema in one transaction by comparing the stored user
 * version with the requested one. Afterwards callers open connections through getWritableDatabase
 * or getReadableDatabase, which wait out a locked file and return null on other failures; the
 * caller closes each returned connection.
 */
package sollerix.lib.db.lib;

import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;
import java.util.Locale;

public abstract class SQLiteHelper {
    private int version;
    /**
     * Absolute file path; it stays null when the file-name constructor finds no file, and then
     * every connection getter returns null.
     */
    private String path;
    private String name;

    /**
     * Called afresh by onCreate, onUpgrade and getTable; getTable treats a null result as having
     * no tables.
     */
    protected abstract Tables getTables();

    public SQLiteHelper(String name, int version) {
        this(Storage.getDataPath(), name, version);
    }

    public SQLiteHelper(String path, String name, int version) {
        super();

        // A brand-new file stores version 0, which marks it for onCreate, so requested versions
        // start at 1.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        // Ensures a trailing separator so that path and name join correctly, e.g. "/data" plus
        // "app.db" gives "/data/app.db".
        path = path.endsWith(File.separator)
                ? path
                : path + File.separator;

        this.name = name;
        this.version = version;

        createFile(path + name, true);
    }

    public SQLiteHelper(String fileName) {
        super();

        File input = new File(fileName);

        // A missing file is not created here, so path stays null and the helper hands out no
        // connections.
        if (!input.exists())
            return;

        this.name = input.getName();
        this.version = 1;

        // false: the existing file is opened as it is, with no schema work; version is only
        // recorded as 1.
        createFile(input.getAbsolutePath(), false);
    }

    private void createFile(String path, boolean checkDB) {
        SQLiteDatabase db;
        int oldVersion;
        File file = new File(path);
        File pathFile = file.getParentFile();

        if (pathFile != null && !pathFile.exists())
            pathFile.mkdir();

        // Opening with CREATE_IF_NECESSARY and closing at once leaves an empty file whose stored
        // version is 0, and refreshFile is then told about it.
        if (!file.exists()) {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.CREATE_IF_NECESSARY);
            db.close();
            FileUtils.refreshFile(file);
        }

        this.path = file.getAbsolutePath();

        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        oldVersion = db.getVersion();

        // Cases for version 3: stored 0 runs onCreate and then sets 3; stored 1 runs onUpgrade
        // with the steps above 1 and then sets 3; stored 3 or higher changes nothing. The commit
        // happens only if setTransactionSuccessful is reached, so an exception from onCreate rolls
        // the whole schema back.
        if (checkDB && oldVersion < this.version) {
            db.beginTransaction();

            try {
                if (oldVersion == 0) {
                    onCreate(db);
                    db.setVersion(this.version);
                } else if (oldVersion <= this.version) {
                    onUpgrade(db, oldVersion, this.version);
                    db.setVersion(this.version);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        db.close();
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Deletes the file and recreates it empty and without tables, since createFile runs with
     * checkDB false. Any exception is swallowed and skips the remaining steps.
     */
    public void deleteFile() {
        try {
            if (this.path == null || this.path.length() == 0)
                return;

            File file = new File(this.path);

            if (!file.exists())
                return;

            if (!file.delete())
                return;

            FileUtils.refreshFile(file);
            createFile(file.getAbsolutePath(), false);
        } catch (Exception e) {
            // ignored
        }
    }

    public synchronized void optimized() {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null)
            return;

        try {
            db.execSQL("VACUUM");
        } catch (Exception e) {
        }

        db.close();
    }

    public int getVersion() {
        return this.version;
    }

    public String getDatabaseName() {
        return this.name;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return getDatabase(SQLiteDatabase.OPEN_READWRITE);
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return getDatabase(SQLiteDatabase.OPEN_READONLY);
    }

    private synchronized SQLiteDatabase getDatabase(int open) {
        if (this.path == null)
            return null;

        // Up to 10 attempts 250 ms apart, so a locked file is waited on for roughly 2.5 seconds
        // before null is returned. Any other open error gives up at once.
        for (int i = 0; i < 10; i++) {
            try {
                return SQLiteDatabase.openDatabase(this.path, null, open);
            } catch (SQLiteDatabaseLockedException e) {
                try {
                    Thread.sleep(250);
                } catch (Exception ex) {
                    // ignored
                }
            } catch (Exception e) {
                // ignored
                break;
            }
        }
        return null;
    }

    public synchronized void onCreate(SQLiteDatabase db) {
        for (Table table : getTables()) {
            db.execSQL(table.getCreationSql());
            table.executeCustomSqls(db);
        }
    }

    /**
     * Steps are chosen by oldVersion alone: for each table, every TableVersion above it runs in
     * list order. A failing statement is printed and skipped, so the surrounding transaction still
     * commits the rest.
     */
    private synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int i, count;
        TableVersion version;

        for (Table table : getTables()) {
            TableVersions versions = table.getVersions(oldVersion);

            for (i = 0, count = versions.size(); i < count; i++) {
                version = versions.get(i);
                try {
                    db.execSQL(version.getSql());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Table getTable(String name) {
        if (getTables() == null)
            return null;

        if (name == null)
            return null;

        // Normalised the same way Table stores its name, so " Users " matches the table users.
        String tableName = name.trim().toLowerCase(Locale.ENGLISH);

        for (Table table : getTables()) {
            if (table.getName().equals(tableName))
                return table;
        }
        return null;
    }

    public void resetTrackId() {
        this.updateTrackId(0);
    }

    public void updateTrackId(long path_id) {
    }
}
