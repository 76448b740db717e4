/*
 * Base for one table definition: a normalised name, the CREATE statement a subclass provides, and
 * an ordered list of upgrade steps that SQLiteHelper filters by the stored version.
 */
package sollerix.lib.db.lib;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

public abstract class Table implements BaseColumns {
    private String name = "";
    private final TableVersions versions = new TableVersions();

    protected Table(String name) {
        // A null name becomes empty; " Users " becomes "users".
        this.name = (name == null ? "" : name).trim().toLowerCase(Locale.ENGLISH);
    }

    protected String getCreationStartSql() {
        return getCreationStartSql(this.name);
    }

    /**
     * Returns an open column list ending in a comma, e.g. "CREATE TABLE users (_id INTEGER PRIMARY
     * KEY AUTOINCREMENT ,", so getCreationSql must append the remaining columns and the closing
     * parenthesis.
     */
    protected String getCreationStartSql(String tableName) {
        return "CREATE TABLE "
                + tableName
                + " ("
                + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT ,";
    }

    protected void addVersion(int version, String sqlText) {
        this.versions.add(new TableVersion(version, sqlText));
    }

    public String getName() {
        return this.name;
    }

    public abstract String getCreationSql();

    public TableVersions getVersions() {
        return this.versions;
    }

    /**
     * Keeps insertion order. With steps 2, 3 and 4 and oldVersion 2, it returns steps 3 and 4 in a
     * new list.
     */
    public TableVersions getVersions(int oldVersion) {
        TableVersions versions = new TableVersions();

        for (TableVersion version : this.versions) {
            if (version.getVersion() > oldVersion)
                versions.add(version);
        }
        return versions;
    }

    /**
     * No-op hook that SQLiteHelper.onCreate runs right after this table's CREATE statement.
     */
    public void executeCustomSqls(SQLiteDatabase db) {
    }
}
