/*
 * Defines the tracks table: constants name its columns, the constructor registers upgrade
 * statements with the Table base class, and getCreationSql builds the full create statement.
 * Versions 8, 18, 20, 24, 35 and 36 each add one NUMBER column and then set it to 0 where it is
 * NULL, so tracks stored before a column existed read 0 instead of NULL. name is the only TEXT
 * column; all the others are NUMBER.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class TrackTable extends Table {

    public static final String TABLE_NAME = "tracks";
    public static final String NAME = "name";
    public static final String TIME = "time";
    public static final String DURATION = "duration";
    public static final String ADVENTURE = "adventure";
    public static final String ACTIVITY_TYPE = "act_type";
    public static final String ADVENTURE_TYPE = "adv_type";
    public static final String TYPE_DIFFICULTY = "track_type_dif";
    public static final String POINTS_COUNT = "points_count";
    public static final String ROUTE = "route";
    public static final String SPEED = "speed";
    public static final String SPEED_MAX = "speed_max";
    public static final String SPEED_MIN = "speed_min";
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_3D = "distance3d";
    public static final String ALTITUDE_MAX = "alt_max";
    public static final String ALTITUDE_MIN = "alt_min";
    public static final String ALTITUDE_ASC = "alt_asc";
    public static final String ALTITUDE_DESC = "alt_desc";
    public static final String COLOR = "color";
    public static final String WIDTH = "width";
    public static final String VISIBLE = "visible";
    /**
     * Declared before CHECKED but listed after color_style in getCreationSql, which matches the
     * order in which the version 20 upgrade appends it.
     */
    public static final String PROJECT_ID = "project_id";
    public static final String CHECKED = "checked";
    public static final String CLOSED = "closed";
    public static final String FAVORITE = "favorite";
    public static final String COLOR_STYLE = "color_style";
    public static final String TRACK_TYPE = "track_type";
    public static final String APP_ID = "app_id";
    public static final String FOLDER = "folder";



    public TrackTable() {
        super(TABLE_NAME);
        // Each alter must run before the update that names its column. Example: a track saved at
        // version 7 gets favorite NULL from the alter, then 0 from the update.
        super.addVersion(8, "alter table " + TABLE_NAME + " add column " + FAVORITE + " NUMBER");
        super.addVersion(8, "update "+ TABLE_NAME +" set "+FAVORITE+" = 0 where "+FAVORITE+" IS NULL");

        super.addVersion(18, "alter table " + TABLE_NAME + " add column " + COLOR_STYLE + " NUMBER");
        super.addVersion(18, "update "+ TABLE_NAME +" set "+COLOR_STYLE+" = 0 where "+COLOR_STYLE+" IS NULL");

        super.addVersion(20, "alter table " + TABLE_NAME + " add column " + PROJECT_ID + " NUMBER");
        super.addVersion(20, "update "+ TABLE_NAME +" set "+PROJECT_ID+" = 0 where "+PROJECT_ID+" IS NULL");

        super.addVersion(24, "alter table " + TABLE_NAME + " add column " + TRACK_TYPE + " NUMBER");
        super.addVersion(24, "update "+ TABLE_NAME +" set "+TRACK_TYPE+" = 0 where "+TRACK_TYPE+" IS NULL");

        // Versions 35 and 36 follow the same two-step pattern for app_id and folder.
        super.addVersion(35, "alter table " + TABLE_NAME + " add column " + APP_ID + " NUMBER");
        super.addVersion(35, "update "+ TABLE_NAME +" set "+APP_ID+" = 0 where "+APP_ID+" IS NULL");

        super.addVersion(36, "alter table " + TABLE_NAME + " add column " + FOLDER + " NUMBER");
        super.addVersion(36, "update "+ TABLE_NAME +" set "+FOLDER+" = 0 where "+FOLDER+" IS NULL");
    }

    @Override
    public String getCreationSql() {
        // The column list is appended to the start text from the base class and closed with ' );';
        // every entry except the last ends with a comma.
        String sql = super.getCreationStartSql();

        sql += NAME + " TEXT, ";
        sql += TIME + " NUMBER, ";
        sql += DURATION + " NUMBER, ";
        sql += ADVENTURE + " NUMBER, ";
        sql += ACTIVITY_TYPE + " NUMBER, ";
        sql += ADVENTURE_TYPE + " NUMBER, ";
        sql += TYPE_DIFFICULTY + " NUMBER, ";
        sql += POINTS_COUNT + " NUMBER, ";
        sql += ROUTE + " NUMBER, ";
        sql += SPEED + " NUMBER, ";
        sql += SPEED_MAX + " NUMBER, ";
        sql += SPEED_MIN + " NUMBER, ";
        sql += DISTANCE + " NUMBER, ";
        sql += DISTANCE_3D + " NUMBER, ";
        sql += ALTITUDE_MAX + " NUMBER, ";
        sql += ALTITUDE_MIN + " NUMBER, ";
        sql += ALTITUDE_ASC + " NUMBER, ";
        sql += ALTITUDE_DESC + " NUMBER, ";
        sql += COLOR + " NUMBER, ";
        sql += WIDTH + " NUMBER, ";
        sql += VISIBLE + " NUMBER, ";
        sql += CHECKED + " NUMBER, ";
        sql += CLOSED + " NUMBER, ";
        // favorite through folder are the upgrade columns, listed in the order the upgrades append
        // them, so new and upgraded tables end with the same column sequence.
        sql += FAVORITE + " NUMBER, ";
        sql += COLOR_STYLE + " NUMBER, ";
        sql += PROJECT_ID + " NUMBER, ";
        sql += TRACK_TYPE + " NUMBER, ";
        sql += APP_ID + " NUMBER, ";
        sql += FOLDER + " NUMBER );";

        return sql;
    }


}
