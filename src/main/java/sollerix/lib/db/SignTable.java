/*
 * Defines the signs table: a position, owner ids for track, adventure and project, type and
 * parent, direction, two names, a comment, an icon, a photo, and several flags. The constructor
 * registers only upgrade pairs, at versions 3, 5, 8 and 11. Each pair adds a column and then sets
 * a value in every existing row.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SignTable extends Table {
	public static final String TABLE_NAME = "signs";
	
	public static final String ADVENTURE_ID = "adv_id";
	public static final String TRACK_ID = "track_id";
	public static final String CREATED = "created";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lng";
	public static final String TYPE = "type";
	public static final String PARENT = "parent";
	public static final String DIRECTION = "direction";
	public static final String NAME_EN = "name_en";
	public static final String NAME_NATURE = "name_nat";
	public static final String COMMENT = "comment";
	public static final String ICON = "icon";
	public static final String PHOTO = "photo";
	public static final String VISIBLE = "visible";
	public static final String SELECTED = "selected";
	public static final String PROJECTED = "projected";
	public static final String HEIGHT = "height";
	public static final String PROJECT_ID = "project_id";
	public static final String WHERE = "where_to";
	

	
	@Override
	public String getCreationSql() {
		// The CREATE statement already has the four columns that the upgrade steps add, so those
		// steps matter only for tables created with the older column set.
		String sql = super.getCreationStartSql()
		+ TRACK_ID +" NUMBER, "
		+ CREATED +" NUMBER, "
		+ ADVENTURE_ID +" NUMBER, "
		+ LATITUDE +" NUMBER, "
		+ LONGITUDE +" NUMBER, "
		+ TYPE +" NUMBER, "
		+ PARENT +" NUMBER, "
		+ DIRECTION +" NUMBER, "
		+ NAME_EN +" TEXT, "
		+ NAME_NATURE +" TEXT, "
		+ COMMENT +" TEXT, "
		+ ICON +" NUMBER, "
		+ PHOTO +" TEXT, "
		+ VISIBLE +" NUMBER, "
		+ SELECTED +" NUMBER, "
		+ PROJECTED +" NUMBER, "
		+ HEIGHT +" NUMBER, "
		+ PROJECT_ID +" NUMBER, "
		+ WHERE +" NUMBER "
		+ ");";

		return sql;
	}
	
	public SignTable() {
		super(TABLE_NAME);
		
		// These UPDATEs have no IS NULL filter, but each runs right after its ALTER, when every
		// existing row holds NULL. As a result, all old rows get the listed value.
		super.addVersion(3, "alter table "+TABLE_NAME+" add column "+PROJECTED+" NUMBER");
		super.addVersion(3, "update "+TABLE_NAME+" set " +PROJECTED+ " = 0");

		super.addVersion(5, "alter table "+TABLE_NAME+" add column "+HEIGHT+" NUMBER");
		super.addVersion(5, "update "+TABLE_NAME+" set " +HEIGHT+ " = 0");

		super.addVersion(8, "alter table "+TABLE_NAME+" add column "+PROJECT_ID+" NUMBER");
		super.addVersion(8, "update "+TABLE_NAME+" set " +PROJECT_ID+ " = 0");

		super.addVersion(11, "alter table "+TABLE_NAME+" add column "+WHERE+" NUMBER");
		// WHERE is filled with 1, not 0, in rows that existed before version 11.
		super.addVersion(11, "update "+TABLE_NAME+" set " +WHERE+ " = 1");

	}
}
