/*
 * Describes the SQLite table "sites": string constants name its columns, the constructor registers
 * upgrade statements with the Table base class by version number, and getCreationSql builds the
 * full create statement. The version 2 entries add seven TEXT columns and the version 3 entries
 * add seven more, each add column followed by an update that fills the new column with an empty
 * string. getCreationSql already lists every one of those columns, so a new table and an upgraded
 * one hold the same set of columns, though not in the same order.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SiteTable extends Table {
    /**
     * Passed to the base constructor and spliced into every upgrade statement below.
     */
    public static final String TABLE_NAME = "sites";
    public static final String DBID = "dbid";
    public static final String SUB_TYPE = "sub_type";
    public static final String REGION_ID = "region_id";
    public static final String NAME_GR = "name_gr";
    public static final String NAME_EN = "name_en";
    public static final String REGION_GR = "region_gr";
    public static final String REGION_EN = "region_en";
    /**
     * Coordinates are stored as lat and lng here, while TrackPointsTable spells its longitude
     * column lon, so constants are not interchangeable across tables.
     */
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String HTML_GR = "html_gr";
    public static final String HTML_EN = "html_en";
    public static final String ELEVATION = "elevation";
    public static final String TITLE_GR = "title_gr";
    public static final String TITLE_EN = "title_en";
    public static final String DESCRIPTION_GR = "desc_gr";
    public static final String DESCRIPTION_EN = "desc_en";
    public static final String LEVEL = "level";
    public static final String PAGE_GR = "page_gr";
    public static final String PAGE_EN = "page_en";
    public static final String PHOTOS = "photos";
    public static final String URL_GR = "url_gr";
    public static final String URL_EN = "url_en";
    public static final String FAVORITE = "favorite";
    /**
     * The Java name TYPE maps to the column poi_type, so queries must use the constant rather than
     * the word type.
     */
    public static final String TYPE = "poi_type";
    public static final String TOWN_GR = "town_gr";
    public static final String TOWN_EN = "town_en";
    public static final String TELEPHONE_GR = "tel_gr";
    public static final String TELEPHONE_EN = "tel_en";
    public static final String ADDRESS_GR = "address_gr";
    public static final String ADDRESS_EN = "address_en";
    public static final String FIRM = "firm";
    public static final String TERRAIN_GR = "terrain_gr";
    public static final String TERRAIN_EN = "terrain_en";
    public static final String INFO_GR = "info_gr";
    public static final String INFO_EN = "info_en";
    public static final String ACCESS_GR = "access_gr";
    public static final String ACCESS_EN = "access_en";

    public SiteTable() {
        super(TABLE_NAME);

        // Each add column is paired with an update that has no where clause, so '' is written into
        // every existing row and the new column reads as an empty string rather than NULL.
        // Example: a site stored before version 2 has poi_type NULL right after the alter, then
        // ''.
        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + TYPE + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + TYPE + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + TOWN_GR + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + TOWN_GR + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + TOWN_EN + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + TOWN_EN + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + TELEPHONE_GR + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + TELEPHONE_GR + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + TELEPHONE_EN + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + TELEPHONE_EN + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + ADDRESS_GR + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + ADDRESS_GR + " = ''");

        super.addVersion(2, "alter table " + TABLE_NAME + " add column " + ADDRESS_EN + " TEXT");
        super.addVersion(2, "update " + TABLE_NAME + " set " + ADDRESS_EN + " = ''");

        // Version 3 repeats the version 2 pattern for firm and the terrain, info and access pairs;
        // each alter must stay before its update, because the update names a column that exists
        // only after the alter.
        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + FIRM + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + FIRM + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + TERRAIN_GR + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + TERRAIN_GR + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + TERRAIN_EN + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + TERRAIN_EN + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + INFO_GR + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + INFO_GR + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + INFO_EN + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + INFO_EN + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + ACCESS_GR + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + ACCESS_GR + " = ''");

        super.addVersion(3, "alter table " + TABLE_NAME + " add column " + ACCESS_EN + " TEXT");
        super.addVersion(3, "update " + TABLE_NAME + " set " + ACCESS_EN + " = ''");
    }


    @Override
    public String getCreationSql() {
        // The column list is appended to the text from getCreationStartSql and closed with ');',
        // so every entry except the last must end with a comma and a space.
        String sql = super.getCreationStartSql();

        // SQLite gives NUMBER columns numeric affinity and TEXT columns text affinity; the NUMBER
        // columns here are dbid, region_id, lat, lng, elevation, level and favorite.
        sql += DBID + " NUMBER, ";
        sql += REGION_ID + " NUMBER, ";
        sql += SUB_TYPE + " TEXT, ";
        // poi_type sits fourth in a new table, but the version 2 alter appends it after the older
        // columns because ADD COLUMN appends, so rows should be read by column name, not position.
        sql += TYPE + " TEXT, ";
        sql += NAME_GR + " TEXT, ";
        sql += NAME_EN + " TEXT, ";
        sql += REGION_GR + " TEXT, ";
        sql += REGION_EN + " TEXT, ";
        sql += LATITUDE + " NUMBER, ";
        sql += LONGITUDE + " NUMBER, ";
        sql += HTML_GR + " TEXT, ";
        sql += HTML_EN + " TEXT, ";
        sql += ELEVATION + " NUMBER, ";
        sql += TITLE_GR + " TEXT, ";
        sql += TITLE_EN + " TEXT, ";
        sql += DESCRIPTION_GR + " TEXT, ";
        sql += DESCRIPTION_EN + " TEXT, ";
        sql += LEVEL + " NUMBER, ";
        sql += PAGE_GR + " TEXT, ";
        sql += PAGE_EN + " TEXT, ";
        sql += PHOTOS + " TEXT, ";
        sql += URL_GR + " TEXT, ";
        sql += URL_EN + " TEXT, ";
        sql += FAVORITE + " NUMBER, ";
        // Adding a column later takes both a new addVersion pair in the constructor and a matching
        // entry in this list.
        sql += TOWN_GR + " TEXT, ";
        sql += TOWN_EN + " TEXT, ";
        sql += TELEPHONE_GR + " TEXT, ";
        sql += TELEPHONE_EN + " TEXT, ";
        sql += ADDRESS_GR + " TEXT, ";
        sql += ADDRESS_EN + " TEXT, ";
        sql += FIRM + " TEXT, ";
        sql += TERRAIN_GR + " TEXT, ";
        sql += TERRAIN_EN + " TEXT, ";
        sql += INFO_GR + " TEXT, ";
        sql += INFO_EN + " TEXT, ";
        sql += ACCESS_GR + " TEXT, ";
        sql += ACCESS_EN + " TEXT);";

        return sql;
    }

}
