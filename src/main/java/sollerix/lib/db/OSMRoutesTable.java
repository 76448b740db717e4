/*
 * Schema for the osmroutes table: a date, start and end coordinates, and a route type, created at
 * version 21. It also holds period and maximum constants for use elsewhere.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class OSMRoutesTable extends Table
{
	public static final String TABLE_NAME		= "osmroutes";
	public static final String DATE				= "date";
	public static final String LATSTART			= "latstart";
	public static final String LONSTART			= "lonstart";
	public static final String LATEND			= "latend";
	public static final String LONEND			= "lonend";
	public static final String ROUTETYPE		= "routeType";
	
	// Period in hours; PERIOD is the same in milliseconds
	public static final Long PERIODHOURS		= 30l * 24;
	/**
	 * 720 hours times 3,600,000 gives 2,592,000,000 ms, which is above the int maximum of
	 * 2,147,483,647; the l suffix on 30 keeps the whole product in long.
	 */
	public static final Long PERIOD			= PERIODHOURS * 60 * 60 * 1000;
	public static final Long MAX				= 100l;
	
	public OSMRoutesTable()
	{
		super(TABLE_NAME);
		super.addVersion(21, getCreationSql());
	}
	
	@Override
	public String getCreationSql()
	{
		String sqlCreate = super.getCreationStartSql();
		sqlCreate += DATE + " INTEGER, ";
		sqlCreate += LATSTART + " NUMBER, ";
		sqlCreate += LONSTART + " NUMBER, ";
		sqlCreate += LATEND + " NUMBER, ";
		sqlCreate += LONEND + " NUMBER, ";
		sqlCreate += ROUTETYPE + " INTEGER ";
		sqlCreate += ");";
		return sqlCreate;
	}

}
