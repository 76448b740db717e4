/*
 * Defines the trackpoints table: constants name its columns, the constructor registers upgrade
 * statements with the Table base class under versions 19, 22, 23 and 25, and getCreationSql
 * returns a create statement whose columns are all NUMBER. Each upgrade adds a column and then
 * sets it to 0 where it is NULL, so points recorded before the column existed read as 0.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class TrackPointsTable extends Table
{
    public static final String TABLE_NAME = "trackpoints";

    public static final String TRACK_ID = "track_id";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    public static final String ALTITUDE = "alt";
    public static final String BEARING = "bearing";
    public static final String SPEED = "speed";
    public static final String TIME = "time";
    public static final String ACCURACY = "accuracy";
    public static final String PDOP = "pdop";

    /**
     * The column names p_a to p_g and lqt_1 to lqt_3 do not match the constant names, so always go
     * through the constants.
     */
    public static final String	BUSH = "p_a";
    public static final String	PRUNNING = "p_b";
    public static final String	BROACHING = "p_c";
    public static final String	WIDENING = "p_d";
    public static final String	LEVELING = "p_e";
    public static final String	FORMATION = "p_f";
    public static final String	COBBLED = "p_g";

    public static final String	LQT_AX = "lqt_1";
    public static final String	LQT_A5X = "lqt_2";
    public static final String	LQT_A7 = "lqt_3";


    public TrackPointsTable() {
        super(TABLE_NAME);

        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + BUSH + " NUMBER");
        // After ADD COLUMN without a default, SQLite leaves every existing row NULL, and this
        // update turns those values into 0. Example: a point stored at version 18 has p_a NULL
        // after the alter and 0 after the update, while rows inserted later keep the value they
        // were given.
        super.addVersion(19, "update " + TABLE_NAME + " set " + BUSH + " = 0 where " + BUSH + " IS NULL");
        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + PRUNNING + " NUMBER");
        super.addVersion(19, "update " + TABLE_NAME + " set " + PRUNNING + " = 0 where " + PRUNNING + " IS NULL");
        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + BROACHING + " NUMBER");
        super.addVersion(19, "update " + TABLE_NAME + " set " + BROACHING + " = 0 where " + BROACHING + " IS NULL");
        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + WIDENING + " NUMBER");
        super.addVersion(19, "update " + TABLE_NAME + " set " + WIDENING + " = 0 where " + WIDENING + " IS NULL");
        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + LEVELING + " NUMBER");
        super.addVersion(19, "update " + TABLE_NAME + " set " + LEVELING + " = 0 where " + LEVELING + " IS NULL");
        super.addVersion(19, "alter table " + TABLE_NAME + " add column " + FORMATION + " NUMBER");
        super.addVersion(19, "update " + TABLE_NAME + " set " + FORMATION + " = 0 where " + FORMATION + " IS NULL");

        // Version 22 adds only p_g, with the same fill-with-0 step.
        super.addVersion(22, "alter table " + TABLE_NAME + " add column " + COBBLED + " NUMBER");
        super.addVersion(22, "update " + TABLE_NAME + " set " + COBBLED + " = 0 where " + COBBLED + " IS NULL");

        // if exists makes this step a no-op when no trackpoints_temp table is present, so it
        // cannot fail on a database that never had one.
        super.addVersion(23, "drop table if exists " + TABLE_NAME + "_temp");

        // Version 25 adds the three lqt columns in the same way.
        super.addVersion(25, "alter table " + TABLE_NAME + " add column " + LQT_AX + " NUMBER");
        super.addVersion(25, "update " + TABLE_NAME + " set " + LQT_AX + " = 0 where " + LQT_AX + " IS NULL");
        super.addVersion(25, "alter table " + TABLE_NAME + " add column " + LQT_A5X + " NUMBER");
        super.addVersion(25, "update " + TABLE_NAME + " set " + LQT_A5X + " = 0 where " + LQT_A5X + " IS NULL");
        super.addVersion(25, "alter table " + TABLE_NAME + " add column " + LQT_A7 + " NUMBER");
        super.addVersion(25, "update " + TABLE_NAME + " set " + LQT_A7 + " = 0 where " + LQT_A7 + " IS NULL");
    }



    @Override
    public String getCreationSql() {
        // This table passes its name to the getCreationStartSql overload, while the other tables
        // here call the form with no argument; the column list is then appended and closed with '
        // );'.
        String sql = super.getCreationStartSql(TABLE_NAME);

        sql += TRACK_ID + " NUMBER, ";
        sql += LATITUDE + " NUMBER, ";
        sql += LONGITUDE + " NUMBER, ";
        sql += ALTITUDE + " NUMBER, ";
        sql += BEARING + " NUMBER, ";
        sql += SPEED + " NUMBER, ";
        sql += TIME + " NUMBER, ";
        sql += ACCURACY + " NUMBER, ";
        sql += PDOP + " NUMBER, ";
        // The columns from versions 19, 22 and 25 are listed here in the order the upgrades append
        // them, so upgraded and new tables end with the same column sequence after pdop.
        sql += BUSH + " NUMBER, ";
        sql += PRUNNING + " NUMBER, ";
        sql += BROACHING + " NUMBER, ";
        sql += WIDENING + " NUMBER, ";
        sql += LEVELING + " NUMBER, ";
        sql += FORMATION + " NUMBER, ";
        sql += COBBLED + " NUMBER, ";
        sql += LQT_AX + " NUMBER, ";
        sql += LQT_A5X + " NUMBER, ";
        sql += LQT_A7 + " NUMBER );";

        return sql;
    }

}
