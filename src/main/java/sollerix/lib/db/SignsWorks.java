/*
 * Defines the works table, with a name, a creation time, closed, selected, visible and read-only
 * flags, and comments. It is created at version 6, and a version 12 step adds READ_ONLY to older
 * tables.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class SignsWorks extends Table {
	public static final String TABLE_NAME = "works";

	public static final String NAME = "name";
	public static final String CREATED = "created";
	public static final String VISIBLE = "visible";
	public static final String SELECTED = "selected";
	public static final String COMMENTS = "comments";
	public static final String CLOSED = "closed";
	public static final String READ_ONLY = "read_only";
	

	@Override
	public String getCreationSql() {
		String sql = super.getCreationStartSql()
		+ NAME +" TEXT, "
		+ CREATED +" NUMBER, "
		+ CLOSED +" NUMBER, "
		+ SELECTED +" NUMBER, "
		+ VISIBLE +" NUMBER, "
		+ COMMENTS +" TEXT, "
		+ READ_ONLY +" NUMBER "
		+ ");";

		return sql;
	}
	
	public SignsWorks() {
		super(TABLE_NAME);
		
		// The CREATE statement tagged with version 6 already includes READ_ONLY.
		super.addVersion(6, getCreationSql());
		
		// The ALTER adds READ_ONLY as NULL, and the UPDATE then sets those cells to 0.
		super.addVersion(12, "alter table "+TABLE_NAME+" add column " +READ_ONLY+ " NUMBER");
		super.addVersion(12, "update "+TABLE_NAME+" set " +READ_ONLY+ " = 0 where "+READ_ONLY+" IS NULL");

	}
}
