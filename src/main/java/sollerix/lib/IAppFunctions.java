package sollerix.lib;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.search.SearchProvider;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.oscim.android.MapView;

/**
 * Functions an application may add to the library screens.
 */
public interface IAppFunctions {
    /**
     * Null when the application has no search provider of its own.
     */
    SearchProvider createSearch(MapView mapView, SearchPointsLayer pointsLayer, SearchLinesLayer linesLayer);

    /**
     * Null when the standard app information screen is used.
     */
    Intent getAppInfoIntent(Activity activity, String applicationTag);

    /**
     * Zero for the default icon.
     */
    int getStartButtonIcon();

    /**
     * True when the application loaded the adventure itself.
     */
    boolean loadAdventure(Adventure adventure, JSONObject object);
}
