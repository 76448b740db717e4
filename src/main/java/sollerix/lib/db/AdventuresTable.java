/*
 * Describes the adventures table: column-name constants, the CREATE statement for a fresh
 * database, and a list of ALTER and UPDATE statements registered with the base Table under the
 * version that introduced each column. Each added column is paired with an UPDATE that fills rows
 * already present, so older rows get a default instead of NULL. getNameField picks the Greek or
 * English name column from a locale.
 */
package sollerix.lib.db;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.Table;
import sollerix.lib.utils.LocaleUtils;

import java.util.Locale;

public class AdventuresTable extends Table {
	public static final String TABLE_NAME = "adventures";
	
	/**
	 * Column names used by both the creation SQL and callers; the constant name and column text
	 * differ in places, such as LOOP stored as assistance, so queries should go through the
	 * constants.
	 */
	public static final String 
		TYPE = "type",
		DATE = "date",
		NAME_GR = "name_gr",
		DESCRIPTION_GR = "descr_gr",
		NAME_EN = "name_en",
		DESCRIPTION_EN = "descr_en",
		AUTHOR = "author",
		SUB_REGION_EN = "subregion_en",
		SUB_REGION_GR = "subregion_gr",
		LOOP = "assistance",
		DIFFICULTY = "difficulty",
		SCENIC_VALUE = "scenic_value",
		LENGTH = "length",
		ASCENT_TIME = "ascent_time",
		DESCENT_TIME = "descent_time",
		MARKER = "marker",
		ASCENT = "ascent",
		DESCENT = "descent",
		MAXELEV = "maxelev",
		MINELEV = "minelev",
		TN_ID = "tn_id",
		LINK_REF = "link_ref",
		LINK_LOGO = "link_logo",
		CONNECTIONS = "connections",
		ELEV_ZONES = "elev_zones",
		WEB_PATH = "web_path",
		CAT_LENGTH = "cat_length",
		BBOX = "bbox",
		CENTER_LATITUDE = "center_lat",
		CENTER_LONGITUDE = "center_lon",
		VISIBLE = "visible",
		LAST_UPDATE = "last_update",
		PHOTO_UPDATE = "photo_update",
		FAVORITE = "favorite",
		CHILDERN = "children",
		COAST = "coast",
		SWIM = "swim",
		APP_TYPE = "app_type",
		APP_ID = "app_id",
		SORT_ID = "sort_id",
		APP_PURCHASE = "app_purchase",
		IS_DONE = "is_done",
		NOTES = "notes"
		
		;
	
	public AdventuresTable() {
		super(TABLE_NAME);
		
		
		// Version 3 adds both subregion columns and gives existing rows an empty value; each ALTER
		// is registered before its UPDATE, because the UPDATE needs the column to exist.
		super.addVersion(3, "alter table adventures add column subregion_gr TEXT" );
		super.addVersion(3, "update adventures set subregion_gr = \"\"" );
		super.addVersion(3, "alter table adventures add column subregion_en TEXT" );
		super.addVersion(3, "update adventures set subregion_en = \"\"" );	
		
		super.addVersion(8, "alter table adventures add column favorite NUMBER" );
		super.addVersion(8, "update adventures set favorite = 0" );
	
	
		super.addVersion(9, "alter table adventures add column children NUMBER" );
		super.addVersion(9, "update adventures set children = 0" );
		
		super.addVersion(9, "alter table adventures add column coast NUMBER" );
		super.addVersion(9, "update adventures set coast = 0" );
		
		super.addVersion(9, "alter table adventures add column swim NUMBER" );
		super.addVersion(9, "update adventures set swim = 0" );
		
		super.addVersion(14, "alter table adventures add column app_type NUMBER" );
		// From here on the UPDATEs only touch rows where the new column is NULL; app_type defaults
		// to 1 while the later flags default to 0.
		super.addVersion(14, "update adventures set app_type = 1 where app_type IS NULL" );
		
		super.addVersion(17, "alter table adventures add column app_id NUMBER" );
		super.addVersion(17, "update adventures set app_id = 0 where app_id IS NULL" );

		super.addVersion(28, "alter table adventures add column sort_id NUMBER" );
		super.addVersion(28, "update adventures set sort_id = 0 where sort_id IS NULL" );

		super.addVersion(32, "alter table adventures add column app_purchase NUMBER" );
		super.addVersion(32, "update adventures set app_purchase = 0 where app_purchase IS NULL" );
		
		super.addVersion(34, "alter table adventures add column is_done NUMBER" );
		super.addVersion(34, "update adventures set is_done = 0 where is_done IS NULL" );
		
		// Two columns share version 34; they are registered in order, each ALTER followed by its
		// own UPDATE.
		super.addVersion(34, "alter table adventures add column notes TEXT" );
		super.addVersion(34, "update adventures set notes = '' where notes IS NULL" );
		
	}
	
	
	

	
	
	
	
	@Override
	public String getCreationSql() {
		// Lists every column, including all those added by the version steps, so a freshly created
		// table has the same columns as an upgraded one, though not in the same order; lookups by
		// column name are unaffected.
		String sql="";
		sql += super.getCreationStartSql();
		sql += TN_ID + " NUMBER, ";
		sql += TYPE + " TEXT, ";
		sql += DATE + " NUMBER, ";
		
		sql += NAME_GR + " TEXT, ";
		sql += DESCRIPTION_GR + " TEXT, ";
		
		sql += NAME_EN + " TEXT, ";
		sql += DESCRIPTION_EN + " TEXT, ";
		sql += WEB_PATH + " TEXT, ";
		sql += AUTHOR + " TEXT, ";
		
		sql += LOOP + " NUMBER, ";
		sql += DIFFICULTY + " NUMBER, ";
		sql += SCENIC_VALUE + " NUMBER, ";
		sql += LENGTH + " NUMBER, ";
		sql += ASCENT_TIME + " NUMBER, ";
		sql += DESCENT_TIME + " NUMBER, ";
		
		sql += MARKER + " TEXT, ";
		sql += ASCENT + " NUMBER, ";
		sql += DESCENT + " NUMBER, ";
		sql += MAXELEV + " NUMBER, ";
		sql += MINELEV + " NUMBER, ";
		
		sql += LINK_LOGO + " TEXT, ";
		sql += LINK_REF + " TEXT, ";
		sql += CONNECTIONS + " NUMBER, ";
		sql += ELEV_ZONES + " TEXT, ";
		
		sql += CAT_LENGTH + " TEXT, ";
		
		sql += BBOX + " TEXT, ";
		sql += CENTER_LATITUDE + " NUMBER, ";
		sql += CENTER_LONGITUDE + " NUMBER, ";
		sql += VISIBLE + " NUMBER, ";
		sql += LAST_UPDATE + " NUMBER, ";
		sql += PHOTO_UPDATE + " NUMBER, ";
		sql += SUB_REGION_GR + " TEXT, ";
		sql += SUB_REGION_EN + " TEXT, ";
		sql += FAVORITE + " NUMBER, ";
		
		sql += CHILDERN + " NUMBER, ";
		sql += COAST + " NUMBER, ";
		sql += SWIM + " NUMBER, ";
		sql += APP_TYPE + " NUMBER, ";
		sql += APP_ID + " NUMBER, ";
		sql += SORT_ID + " NUMBER, ";
		sql += APP_PURCHASE + " NUMBER, ";
		sql += IS_DONE + " NUMBER, ";
		// The last column closes the column list and the statement with ");" instead of a trailing
		// comma.
		sql += NOTES + " TEXT );";
		
		return sql;
	}	
	
	
	
	/**
	 * Uses the locale returned by LocaleUtils, so the result follows the app's current language.
	 */
	public static String getNameField() {
		Locale currentLocale = LocaleUtils.getLocale();
		return getNameField(currentLocale);	
	}
	
	/**
	 * Only the language code matters: "el" selects name_gr, so el_CY also gives Greek, while any
	 * other language, such as "en" or "de", falls back to name_en.
	 */
	public static String getNameField(Locale info) {
		CharSequence lang = info.getLanguage();
		
		if( lang.equals("el")) {
			return AdventuresTable.NAME_GR;
		}
		
		
		return AdventuresTable.NAME_EN;
		
		
	
	}
	
	public static void update() {

		if( !Shared.getConfig().supportsRegion()) {
			return;
		}
		
	}



}
