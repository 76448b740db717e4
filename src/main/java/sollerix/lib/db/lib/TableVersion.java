/*
 * Immutable pair of a target database version and the SQL that upgrades a table to it. Both are
 * fixed in the constructor and only read afterwards.
 */
package sollerix.lib.db.lib;

/**
 * One upgrade step of a table: the SQL that brings it to the given database version.
 */
public class TableVersion {
    private final int version;
    private final String sql;

    public TableVersion(int version, String sql) {
        this.version = version;
        this.sql = sql;
    }

    public int getVersion() {
        return this.version;
    }

    public String getSql() {
        return this.sql;
    }
}
