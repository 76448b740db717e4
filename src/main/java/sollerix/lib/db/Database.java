/*
 * Holds the app's SQLite helpers as static singletons: the adventures database, a second one
 * supplied by the app implementation, an optional sites database and a temp database. init must
 * run first; it returns at once when the config disables databases, and otherwise creates each
 * helper still missing. Until then the getters return null and the open methods return
 * SqlDatabase.empty(). Each open method wraps a readable or writable handle in SqlDatabase, or the
 * empty one when its helper is absent, so callers need no null check.
 */
package sollerix.lib.db;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.SQLiteHelper;

public class Database {
	private static Adventures first = null;
	private static SQLiteHelper second = null;
	private static TempDb temp = null;
	private static Sites sites = null;
	
	
	public static void init() {
		if( !Shared.getConfig().supportsDatabase() ) {
			return;
		}
		
		if( first == null ) 
			first = Adventures.create();
		
		if( second == null ) {
			AppBase myapp = AppBase.instance();
			second = myapp.getAppImplementation().createDatabase();
			
		}
		
		// The sites helper is created only for the Sites application type; for other types it
		// stays null.
		if( sites == null && Shared.getConfig().applicationType() == Shared.AppType.Sites )
			sites = Sites.create();
		
		// Unlike the other helpers, temp is recreated on every init call rather than kept once
		// set.
		temp = TempDb.create();
		
		
	}
	
	
	
	/**
	 * Always returns two slots, adventures then second; a helper that is not set leaves null in
	 * its slot, and the sites and temp paths are not included.
	 */
	public static String[] getDataPaths() {
		String[] paths = new String[2];
		if( first != null )
			paths[0] = first.getPath();
		
		if( second != null )
			paths[1] = second.getPath();
		
		
		return paths;
	}
	
	/**
	 * Deletes the files of the adventures and second databases only; the static fields still hold
	 * the same helper objects afterwards.
	 */
	public static void deleteDatabases() {
		if( first != null ) 
			first.deleteFile();

		if( second != null )
			second.deleteFile();
		
		
	}
	
	/**
	 * Creates the adventures helper if needed even when init returned early, so settings can be
	 * used whether or not databases are enabled in the config.
	 */
	public static DbSettings createSettings() {
		if( first == null )
			first = Adventures.create();
		return new DbSettings(getFirst());
	}
	
	////First database
	/**
	 * @return The first database (Adventures, search, profiles)
	 */
	public static Adventures getFirst() {
		return first;
	}
	
	public static SqlDatabase openAdventuresReadable() {
		if( first == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(first.getReadableDatabase());
	}
	
	public static SqlDatabase openAdventuresWriteble() {
		if( first == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(first.getWritableDatabase());
	}
	
	public static TempDb getTempDb() {
		return temp;
	}
	
	////Temp database
	public static SqlDatabase openTempReadable() {
		if( temp == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(temp.getReadableDatabase());
	}
	
	public static SqlDatabase openTempWriteble() {
		if( temp == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(temp.getWritableDatabase());
	}
	/////Second database
	/**
	 * @return The second database, created by the app implementation
	 */
	public static SQLiteHelper getSecond() {
		return second;
	}
	
	public static SqlDatabase openSecondReadable() {
		if( second == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(second.getReadableDatabase());
	}
	
	public static SqlDatabase openSecondWriteble() {
		if( second == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(second.getWritableDatabase());
	}
	
	/**
	 * Any exception from resetTrackId is caught and dropped, so callers see no failure; with no
	 * second helper nothing happens.
	 */
	public static void resetSignsTrackId() {
		if( second == null )
			return;

		try {
			second.resetTrackId();	
		}catch( Exception e ) {
		}
		
	}
    
	/////Sites database
	/**
	 * @return The sites database
	 */
	public static Sites getSites() {
		return sites;
	}
	
	public static SqlDatabase openSitesReadable() {
		// Checks the application type before the helper, so a non-Sites app always gets the empty
		// database.
		if( Shared.getConfig().applicationType() != Shared.AppType.Sites ) {
			return SqlDatabase.empty();
			
		}
		
		if( sites == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(sites.getReadableDatabase());
	}
	
	public static SqlDatabase openSitesWriteble() {
		if( Shared.getConfig().applicationType() != Shared.AppType.Sites ) {
			return SqlDatabase.empty();
		}
		
		if( sites == null )
			return SqlDatabase.empty();
		
		return SqlDatabase.open(sites.getWritableDatabase());
	}
	
	

}
