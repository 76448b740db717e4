/*
 * Opens the second database named by the shared config at schema version 21 and lists the tables
 * it holds. It also has helpers that write to and read from the osmroutes table. Each helper opens
 * its own database handle and closes it before returning. The route helpers first delete rows
 * older than OSMRoutesTable.PERIOD, so both the stored rows and the count cover only that recent
 * window.
 */
package sollerix.lib.db;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Signs extends SQLiteHelper {
	/**
	 * This is passed to the base helper as the schema version; the highest step version among the
	 * tables listed below is 16.
	 */
	public static final int DATABASE_VERSION = 21;
	
	private Tables tables;
	/**
	 * The constructor is private, so instances are obtained through this factory.
	 */
	public static Signs create() {
		return new Signs();
	}
	
	private Signs() {
		super(Shared.getConfig().databaseSecond(), DATABASE_VERSION);
	}
	
	@Override
	protected Tables getTables() {
		// The set is built once and cached, so later calls return the same Tables instance. The
		// order of the add calls is the order in which the tables are listed.
		if(tables==null) {
			tables = new Tables();
			tables.add(new SignTable());
			tables.add(new SignItemTable());
			tables.add(new AutoCompleteTable());
			tables.add(new SignPathTable());
			tables.add(new SignsWorks());
			tables.add(new SignsWorkItems());
			tables.add(new LqtPointTable());
			tables.add(new OSMRoutesTable());
		}
		return tables;
	}

	@Override
	public void updateTrackId(long current) {
		SQLiteDatabase dbase = getWritableDatabase();
		String newValue = SignTable.TRACK_ID+" = "+current;
		String where = SignTable.TRACK_ID+" = -1";
		dbase.execSQL("update " +SignTable.TABLE_NAME +" set "+newValue+ " where "+ where);
		dbase.close();
	}
	
	public void addOSMRoute(double startLat, double startLon, double endLat, double endLon, int type) {
		SQLiteDatabase dbase = getWritableDatabase();
		if(dbase==null) { 
			return;
		}
		// Drop routes older than the retention period before recording the new one
		long DateLimit = System.currentTimeMillis()-OSMRoutesTable.PERIOD.longValue();
		// For example, if PERIOD is 3,600,000 and the clock reads 10,000,000, rows with a date
		// below 6,400,000 are deleted. The new row then gets the current time as its date.
		dbase.execSQL("delete from osmroutes where date < "+DateLimit);
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("routeType", type);
		values.put("latstart", startLat);
		values.put("lonstart", startLon);
		values.put("latend", endLat);
		values.put("lonend", endLon);
		dbase.insert("osmroutes", null, values);

		dbase.close();
		
		
	}

	public OSMRoutesTableCount getRouteCount() {
		SQLiteDatabase dbase = getWritableDatabase();
		if(dbase==null) { 
			return null;
		}
		// The same pruning as in addOSMRoute runs on a writable handle, which is closed before a
		// readable one is opened for the query.
		long DateLimit = System.currentTimeMillis()-OSMRoutesTable.PERIOD.longValue();
		dbase.execSQL("delete from osmroutes where date < "+DateLimit);
		dbase.close();
		
		dbase = getReadableDatabase();
		if(dbase==null) { 
			return null;
		}
		
		OSMRoutesTableCount c = new OSMRoutesTableCount();
		
		// An aggregate without GROUP BY returns exactly one row, even when the table is empty. The
		// second column is the earliest remaining date, which is stored in DateLast.
		Cursor cursor = dbase.rawQuery("select count(_id),min (date) from osmroutes", null);
		if(cursor.moveToFirst()) {
			c.Count = cursor.getInt(0);
			c.DateLast = cursor.getLong(1);
		}
		else
			c.Count = 0;
		
		cursor.close();
		
		dbase.close();
		
		return c;
		
	}
	
	/**
	 * This holds the count result. Both fields default to 0, and they stay 0 when the query
	 * returns no row.
	 */
	public static class OSMRoutesTableCount {
		public long DateLast = 0;
		public long Count = 0;
	}

}
