/*
 * Schema for the folders table, holding a name and a numeric parent id per row, created at schema
 * version 36.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class FolderTable extends Table
{
	public static final String TABLE_NAME	= "folders";
	public static final String NAME			= "name";
	public static final String PARENT		= "parent";
	
	FolderTable()
	{
		super(TABLE_NAME);
		super.addVersion(36, getCreationSql());
	}
	
	@Override
	public String getCreationSql()
	{
		String sqlCreate =	super.getCreationStartSql();
		sqlCreate +=		NAME			+ " TEXT, ";
		// The last column has no trailing comma, so the closing parenthesis can follow it
		// directly.
		sqlCreate +=		PARENT			+ " NUMBER ";
		sqlCreate += ");";
		return sqlCreate;
	}
	
}
