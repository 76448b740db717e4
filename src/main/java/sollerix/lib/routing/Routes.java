/*
 * Loads stored routes from the adventures database, newest first by time. load returns all rows
 * and getFavorites the rows with favorite = 1. Both go through one helper that builds a Route from
 * each cursor row.
 */
package sollerix.lib.routing;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * List of routes: the summaries a routing server offers, the routes of an imported file, or the
 * stored rows of the routes table, newest first.
 */
public class Routes extends ArrayList<Route> {

    private static final long serialVersionUID = 2817349251763214370L;

    public static Routes load() {
        return load("select * from routes order by time desc", null);
    }

    public static Routes getFavorites() {
        return load("select * from routes where favorite = ? order by time desc", new String[]{"1"});
    }

    private static Routes load(String sql, String[] args) {
        Routes routes = new Routes();
        SqlDatabase db = Database.openAdventuresReadable();
        // args fill the ? placeholders, and are null for the query that has none.
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext())
            routes.add(new Route(c));
        // The cursor is closed before the database, after every row has become a Route.
        c.close();
        db.close();
        return routes;
    }
}
