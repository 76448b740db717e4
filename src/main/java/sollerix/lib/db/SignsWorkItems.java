/*
 * Defines the table of items that belong to a work, with a parent id and size, a name and type, a
 * position, dimensions, slope, size and rail, sub-types, visibility, comments, a project id, a
 * photo, progress, priority and extra data. The CREATE statement is tagged with version 6, and
 * versions 7 to 16 each add one column with a fill step for the rows already present.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SignsWorkItems extends Table {
	public static final String TABLE_NAME = "workitems";

	public static final String PARENT = "parent_id";
	public static final String PARENT_SIZE = "parent_size";
	public static final String NAME = "name";
	public static final String TYPE = "item_type";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lon";
	public static final String ALTITUDE = "alt";
	
	public static final String LENGTH = "length";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String DEPTH = "depth";
	public static final String SLOPE = "slope";
	
	public static final String SIZE = "size";
	public static final String RAIL = "rail";
	
	public static final String SUBTYPE = "sub_type";
	public static final String THIRDTYPE = "third_type";
	
	
	public static final String VISIBLE = "visible";
	public static final String COMMENTS = "comments";
	public static final String PROJECT_ID = "project_id";
	
	public static final String PHOTO = "photo";
	
	public static final String PROGRESS = "progress";
	
	public static final String PRIORITY = "priority";
	
	public static final String ADDITIONAL_DATA = "add_data";

	/**
	 * The public constructor passes TABLE_NAME to the protected one, where all schema steps are
	 * registered.
	 */
	public SignsWorkItems() {
		this(TABLE_NAME);
	}

	/**
	 * The table name is given as a parameter, so a subclass can supply its own name while reusing
	 * the same columns and steps.
	 */
	protected SignsWorkItems(String table) {
		super(table);
		
		// The version 6 CREATE statement already has every column that the steps below add.
		super.addVersion(6, getCreationSql());
		
		// Rows that existed before version 7 hold NULL in RAIL, and the UPDATE sets them to 0.
		super.addVersion(7, "alter table "+TABLE_NAME+" add column " +RAIL+ " NUMBER");
		super.addVersion(7, "update "+TABLE_NAME+" set " +RAIL+ " = 0 where "+RAIL+" IS NULL");

		super.addVersion(8, "alter table "+TABLE_NAME+" add column " +PROJECT_ID+ " NUMBER");
		super.addVersion(8, "update "+TABLE_NAME+" set " +PROJECT_ID+ " = 0 where "+PROJECT_ID+" IS NULL");

		super.addVersion(9, "alter table "+TABLE_NAME+" add column " +THIRDTYPE+ " NUMBER");
		super.addVersion(9, "update "+TABLE_NAME+" set " +THIRDTYPE+ " = 0 where "+THIRDTYPE+" IS NULL");
		
		super.addVersion(10, "alter table "+TABLE_NAME+" add column " +PHOTO+ " TEXT");
		super.addVersion(10, "update "+TABLE_NAME+" set " +PHOTO+ " = '' where "+PHOTO+" IS NULL");
		
		// PROGRESS is a TEXT column, so its fill value is the empty string, not 0.
		super.addVersion(13, "alter table "+TABLE_NAME+" add column " +PROGRESS+ " TEXT");
		super.addVersion(13, "update "+TABLE_NAME+" set " +PROGRESS+ " = '' where "+PROGRESS+" IS NULL");

		// PRIORITY is filled with 1, not 0, in rows that existed before version 14.
		super.addVersion(14, "alter table "+TABLE_NAME+" add column " +PRIORITY+ " NUMBER");
		super.addVersion(14, "update "+TABLE_NAME+" set " +PRIORITY+ " = 1 where "+PRIORITY+" IS NULL");

		super.addVersion(16, "alter table "+TABLE_NAME+" add column " +ADDITIONAL_DATA+ " TEXT");
		super.addVersion(16, "update "+TABLE_NAME+" set " +ADDITIONAL_DATA+ " = '' where "+ADDITIONAL_DATA+" IS NULL");

	}

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ PARENT +" NUMBER, "
		+ PARENT_SIZE +" NUMBER, "
		+ NAME +" TEXT, "
		+ TYPE +" NUMBER, "
		+ LATITUDE +" NUMBER, "
		+ LONGITUDE +" NUMBER, "
		+ ALTITUDE +" NUMBER, "
		+ LENGTH +" NUMBER, "
		+ WIDTH +" NUMBER, "
		+ HEIGHT +" NUMBER, "
		+ DEPTH +" NUMBER, "
		+ SLOPE +" NUMBER, "
		+ SIZE +" NUMBER, "
		+ RAIL +" NUMBER, "
		+ SUBTYPE +" NUMBER, "
		+ THIRDTYPE +" NUMBER, "
		+ VISIBLE +" NUMBER, "
		+ COMMENTS +" TEXT, "
		+ PROJECT_ID +" NUMBER, "
		+ PHOTO +" TEXT, "
		+ PROGRESS +" TEXT, "
		+ PRIORITY +" NUMBER, "
		+ ADDITIONAL_DATA +" TEXT "
		+ ");";

		return sql;
	}
}
