/*
 * Defines the main adventures SQLite database as a helper subclass whose private constructor
 * passes the configured database name and version 37 to the base helper, so create is the only way
 * to build one. getTables builds the list of sixteen table definitions on its first call and
 * caches it in a field, so every later call returns the same instance.
 */
package sollerix.lib.db;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;

public class Adventures extends SQLiteHelper {
	public static final int DATABASE_VERSION = 37;
	public static final int DATABASE_OLD_VERSION = 35;
	
	
	
	private Tables tables;
	

	public static Adventures create() {
		return new Adventures();
	}
	
	private Adventures() {
		super(Shared.getConfig().databaseAdventures(),DATABASE_VERSION);
		
	
	}


	@Override
	protected Tables getTables() {
		// The list is built only once per helper; later calls skip the adds and return the cached
		// object.
		if( tables == null ) {
			tables = new Tables();

			tables.add(new AdventuresTable());
			tables.add(new TrackTable());
			tables.add(new TrackPointsTable());
			tables.add(new PointTable());
			tables.add(new ProfileTable());
			tables.add(new PoiTable());
			tables.add(new PoiGroupTable());
			tables.add(new HtmlPoiTable());
			tables.add(new SearchTable());
			tables.add(new RouteTable());
			tables.add(new RoutePointsTable());
			tables.add(new RouteWayPointTable());
			tables.add(new FcmMessagesTable());
			tables.add(new SettingsTable());
			tables.add(new TripTable());
			tables.add(new FolderTable());
			
		}
		
		
		return tables;
		
	}




}
