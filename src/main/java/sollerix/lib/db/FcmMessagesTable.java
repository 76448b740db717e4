/*
 * Describes the app_messages table, which holds messages with a date, read flag, sender,
 * recipient, title, text, numeric type and a latitude, longitude and altitude. The constructor
 * registers the full creation SQL as the table's version-26 step, the same statement used to build
 * it in a new database.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.Table;

public class FcmMessagesTable extends Table {
	public static final String TABLE_NAME = "app_messages";
	public static final String 
		DATE = "date",
		READ = "read",
		FROM = "m_from",
		TO = "m_to",
		TITLE = "title",
		MSG = "message",
		TYPE = "m_type",
		LATITUDE = "lat",
		LONGITUDE = "lng",
		ALTITUDE = "alt";
		
	
	
	public FcmMessagesTable() {
		super(TABLE_NAME);
		
		super.addVersion(26, getCreationSql());
		
	}
	
	@Override
	public String getCreationSql() {
		String sql="";
		sql += super.getCreationStartSql();
		sql += DATE + " NUMBER, ";
		sql += READ + " NUMBER, ";
		
		sql += FROM + " TEXT, ";
		sql += TO + " TEXT, ";
		sql += TITLE + " TEXT, ";
		sql += MSG + " TEXT, ";
		
		sql += LATITUDE + " NUMBER, ";
		sql += LONGITUDE + " NUMBER, ";
		sql += TYPE + " NUMBER, ";
		sql += ALTITUDE + " NUMBER );";
		
		
		return sql;
	}


	
	
	

}
