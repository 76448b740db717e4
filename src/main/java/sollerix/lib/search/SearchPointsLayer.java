/*
 * Reuses the related-trails marker layer as it is, passing null as its third constructor argument;
 * SearchProvider installs the tap listener that handles its markers.
 */
package sollerix.lib.search;

import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;

import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * Start markers of the trails a SearchProvider finds; taps go to the provider's listener. It draws
 * nothing while disabled, and clear() empties it when the search closes.
 */
public class SearchPointsLayer extends RelatedAdventuresPointsLayer {

    public SearchPointsLayer(Map map, MarkerSymbol defaultMarker) {
        super(map, defaultMarker, null);
    }
}
