/*
 * Reads and writes named values in the settings table of one helper, whose rows hold a name, an
 * integer in n_value and a string in s_value. Each call opens the database, runs one query or one
 * insert or update, and closes it again. With a null helper, reads return 0 or "" and saves do
 * nothing.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.SQLiteHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbSettings {
	private SQLiteHelper helper;
	
	DbSettings(SQLiteHelper adv) {
		helper = adv;
	}
	
	public int getInt(String setting) {
		if( helper == null )
			return 0;
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		int retval = 0;


		// Only the first matching row is read; when no row has this name the result stays 0.
		Cursor cur = db.rawQuery("select n_value from settings where name = ?", new String[] { String.valueOf(setting) });
		if( cur.moveToFirst() )
			retval = cur.getInt(0);
		
			
		cur.close();
		db.close();
		
		return retval;

		
		
		
	}
	
	public String getString(String setting) {
		if( helper == null )
			return "";
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String retval = "";
		
		Cursor cur = db.rawQuery("select s_value from settings where name = ?", new String[] { String.valueOf(setting) });
		// When no row has this name the result stays the empty string.
		if( cur.moveToFirst() ) 
			retval = cur.getString(0);
		
			
		cur.close();
		db.close();
		
		return retval;
		
	}
	
	public void saveInt(String setting, int value) {
		save(setting,value, "");
	}
	
	public void saveString(String setting, String value) {
		save(setting,0, value);
		
	}
	
	/**
	 * Writes both value columns on every save: saveInt stores "" as the string and saveString
	 * stores 0 as the integer, so reading a setting through the other getter returns that default.
	 */
	private void save(String setting, int value_n, String value_s) {
		if( helper == null )
			return;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		long id = getId(db,setting);
		
		
		ContentValues values = new ContentValues();
		
		values.put("name", setting);
		values.put("s_value", value_s);
		values.put("n_value", value_n);
		
		// getId returns 0 when no row has this name, so this inserts a new row; otherwise the
		// existing row is updated by its _id, keeping one row per name.
		if( id == 0 ) {
			db.insert("settings", null,values);
			
		}else{
			db.update("settings", values, "_id=" + id,null);
			
		}
		
		db.close();
		
	}
	

	/**
	 * Returns the _id of the first row with this name, or 0 if none; it closes only its cursor,
	 * because the database belongs to the caller.
	 */
	private long getId(SQLiteDatabase db, String setting) {
		long retval = 0;
		Cursor cur = db.rawQuery("select _id from settings where name = ?", new String[] { String.valueOf(setting) });
		if( cur.moveToFirst() ) 
			retval = cur.getLong(0);
		
		cur.close();

		return retval;
		
	}

}
