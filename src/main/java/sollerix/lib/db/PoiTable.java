/*
 * Defines the SQLite table of points of interest: column-name constants that callers use in
 * queries, a CREATE statement built on the base class's opening fragment, and SQL steps tagged
 * with schema versions and registered in the constructor. Each later step adds one column and then
 * fills the rows that existed before it, whose new cells start as NULL, with 0, 1 or an empty
 * string. Steps that share a version are registered in the order listed, so each ALTER comes just
 * before the UPDATE that needs its column.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class PoiTable extends Table {
	public static final String TABLE_NAME = "pois";

	public static final String APP_ID = "app_id";
	public static final String GROUP_ID = "group_id";
	public static final String TYPE = "poi_type";
	public static final String LEVEL = "level";

	public static final String NAME_GR = "name_gr";
	public static final String NAME_GR_CAP = "name_gr_cap";
	public static final String NAME_EN = "name_en";
	public static final String NAME_EN_CAP = "name_en_cap";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lon";
	public static final String HASINFO = "hasinfo";
	public static final String FAVORITE = "favorite";
	public static final String TN_ID = "tn_id";
	public static final String NAME_FR="name_fr";
	public static final String NAME_FR_CAP="name_fr_fap";
	public static final String NAME_DE="name_de";
	public static final String NAME_DE_CAP="name_de_fap";
	public static final String APP_TYPE = "app_type";
	public static final String AREA = "area";
	public static final String IS_SIGN = "is_sign";
	

	@Override
	public String getCreationSql() {
		// The columns are appended to the base opening fragment, and the closing parenthesis is
		// added at the end. SQLite gives the NUMBER columns NUMERIC affinity, because that type
		// name matches none of its other affinity rules.
		String sql = super.getCreationStartSql()
				+ APP_ID + " TEXT, " +
				TYPE + " TEXT, " +
				NAME_GR + " TEXT, " +
				NAME_GR_CAP + " TEXT, " +
				NAME_EN + " TEXT, " +
				NAME_EN_CAP + " TEXT, " +
				NAME_FR+ " TEXT, " +
				NAME_FR_CAP+ " TEXT, " +
				NAME_DE+ " TEXT, " +
				NAME_DE_CAP+ " TEXT, " +
				LATITUDE + " NUMBER, " +
				LONGITUDE + " NUMBER, " +
				LEVEL + " NUMBER, " +
				HASINFO + " NUMBER, " +
				FAVORITE + " NUMBER, " +
				TN_ID + " TEXT, " +
				GROUP_ID + " TEXT, " +
				APP_TYPE + " NUMBER, " +
				AREA + " TEXT, " +
				IS_SIGN + " NUMBER " +
				");";
		return sql;
	}

	/**
	 * Only the table name goes to the base class; all schema steps are registered afterwards
	 * through addVersion.
	 */
	public PoiTable() {
		super(TABLE_NAME);

		// The full CREATE statement is tagged with version 4, and it already lists every column
		// that the later ALTER steps add.
		super.addVersion(4, getCreationSql());
		// ALTER leaves the new cell NULL in existing rows. The UPDATE that follows sets those
		// cells to 0 and leaves any row that already has a value unchanged.
		super.addVersion(6, "alter table "+TABLE_NAME+" add column " +HASINFO+ " NUMBER");
		super.addVersion(6, "update "+TABLE_NAME+" set " +HASINFO+ " = 0 where "+HASINFO+" IS NULL");
		super.addVersion(8, "alter table "+TABLE_NAME+" add column " +FAVORITE+ " NUMBER");
		super.addVersion(8, "update "+TABLE_NAME+" set " +FAVORITE+ " = 0 where "+FAVORITE+" IS NULL");
		super.addVersion(8, "alter table "+TABLE_NAME+" add column " +TN_ID+ " TEXT");
		super.addVersion(8, "update "+TABLE_NAME+" set " +TN_ID+ " = '' where "+TN_ID+" IS NULL");
		super.addVersion(11, "alter table "+TABLE_NAME+" add column " +GROUP_ID+ " TEXT");
		super.addVersion(11, "update "+TABLE_NAME+" set " +GROUP_ID+ " = '' where "+GROUP_ID+" IS NULL");
		super.addVersion(13, "alter table "+TABLE_NAME+" add column " +NAME_FR+ " TEXT");
		super.addVersion(13, "update "+TABLE_NAME+" set " +NAME_FR+ " = '' where "+NAME_FR+" IS NULL");

		super.addVersion(13, "alter table "+TABLE_NAME+" add column " +NAME_FR_CAP+ " TEXT");
		super.addVersion(13, "update "+TABLE_NAME+" set " +NAME_FR_CAP+ " = '' where "+NAME_FR_CAP+" IS NULL");
		
		super.addVersion(13, "alter table "+TABLE_NAME+" add column " +NAME_DE+ " TEXT");
		super.addVersion(13, "update "+TABLE_NAME+" set " +NAME_DE+ " = '' where "+NAME_DE+" IS NULL");

		super.addVersion(13, "alter table "+TABLE_NAME+" add column " +NAME_DE_CAP+ " TEXT");
		super.addVersion(13, "update "+TABLE_NAME+" set " +NAME_DE_CAP+ " = '' where "+NAME_DE_CAP+" IS NULL");

		// Unlike the other numeric columns, APP_TYPE is filled with 1 rather than 0 in rows that
		// existed before the column was added.
		super.addVersion(14, "alter table "+TABLE_NAME+" add column " +APP_TYPE+ " NUMBER");
		super.addVersion(14, "update "+TABLE_NAME+" set " +APP_TYPE+ " = 1 where "+APP_TYPE+" IS NULL");

		super.addVersion(15, "alter table "+TABLE_NAME+" add column " +AREA+ " TEXT");
		super.addVersion(15, "update "+TABLE_NAME+" set " +AREA+ " = '' where "+AREA+" IS NULL");

		super.addVersion(16, "alter table "+TABLE_NAME+" add column " +IS_SIGN+ " NUMBER");
		super.addVersion(16, "update "+TABLE_NAME+" set " +IS_SIGN+ " = 0 where "+IS_SIGN+" IS NULL");


	}



}
