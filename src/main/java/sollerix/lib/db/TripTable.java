/*
 * Defines the trips table with start and stop times, two endpoint positions, speed, altitude,
 * distance and time totals, and a folder column. The constructor registers the full create
 * statement as a version 30 entry and a folder column pair as version 36 entries with the Table
 * base class. getCreationSql builds that create statement.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class TripTable extends Table {

    public static final String TABLE_NAME = "trips";

    public static final String NAME = "name";

    public static final String TIME_START = "time_start";
    public static final String TIME_STOP = "time_stop";

    public static final String POINT_A_LAT = "point_a_lat";
    public static final String POINT_A_LNG = "point_a_lng";
    public static final String POINT_A_ALT = "point_a_alt";

    public static final String POINT_B_LAT = "point_b_lat";
    public static final String POINT_B_LNG = "point_b_lng";
    public static final String POINT_B_ALT = "point_b_alt";

    public static final String SPEED_MAX = "speed_max";
    public static final String SPEED_MIN = "speed_min";
    public static final String SPEED_AVG = "speed_avg";
    public static final String ALT_MAX = "alt_max";
    public static final String ALT_MIN = "alt_min";
    public static final String ALT_ASC = "alt_asc";
    public static final String ALT_DESC = "alt_desc";

    public static final String DIST_2D = "dist_2d";
    public static final String DIST_3D = "dist_3d";

    public static final String TIME_RUN = "time_run";
    public static final String TIME_STILL = "time_still";

    public static final String FOLDER = "folder";



    /**
     * The constructor has package access, so only code in sollerix.lib.db can build this table.
     */
    TripTable(){
        super(TABLE_NAME);
        // getCreationSql runs here during construction, and its result, which already lists
        // folder, is stored as the version 30 statement.
        super.addVersion(30, getCreationSql());

        super.addVersion(36, "alter table " + TABLE_NAME + " add column " + FOLDER + " NUMBER");
        // Sets folder to 0 on rows where it is NULL, so existing trips read 0.
        super.addVersion(36, "update "+ TABLE_NAME +" set "+FOLDER+" = 0 where "+FOLDER+" IS NULL");
    }

    @Override
    public String getCreationSql() {
        // Each column entry ends with a comma, and the final folder entry closes the statement
        // with ' );'.
        String sql = super.getCreationStartSql();

        sql += NAME + " TEXT, ";

        sql += TIME_START + " NUMBER, ";
        sql += TIME_STOP + " NUMBER, ";

        sql += POINT_A_LAT + " NUMBER, ";
        sql += POINT_A_LNG + " NUMBER, ";
        sql += POINT_A_ALT + " NUMBER, ";

        sql += POINT_B_LAT + " NUMBER, ";
        sql += POINT_B_LNG + " NUMBER, ";
        sql += POINT_B_ALT + " NUMBER, ";

        sql += SPEED_MAX + " NUMBER, ";
        sql += SPEED_MIN + " NUMBER, ";
        sql += SPEED_AVG + " TEXT, ";

        sql += ALT_MAX + " TEXT, ";
        sql += ALT_MIN + " NUMBER, ";
        sql += ALT_ASC + " NUMBER, ";
        sql += ALT_DESC + " NUMBER, ";

        sql += DIST_2D + " NUMBER, ";
        sql += DIST_3D + " NUMBER, ";

        sql += TIME_RUN + " NUMBER, ";
        sql += TIME_STILL + " NUMBER, ";

        sql += FOLDER + " NUMBER );";

        return sql;
    }

}
