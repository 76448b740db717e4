/*
 * Picks the last non-global region the application reports and turns it into a start position.
 * Greece reuses the configured startup position, France gets a fixed point at zoom 6, and anything
 * else shows the whole world at zoom 2.
 */
package sollerix.lib;

import sollerix.lib.maps.map.MapRegion;

import org.oscim.core.MapPosition;

/**
 * The overview position of the application's main region, shown when no region boundary is known.
 */
public class DefaultMapPosition {

    public static MapPosition getPotition() {
        MapRegion main = MapRegion.Global;
        // With several regions the last one in the list wins; with only Global, main stays Global
        // and the world view is returned.
        for (MapRegion region : AppBase.instance().getMapRegions()) {
            if (region != MapRegion.Global)
                main = region;
        }
        if (main == MapRegion.Greece)
            return AppMapInfo.getStartupMapPosition();
        MapPosition position = new MapPosition();
        if (main == MapRegion.France) {
            position.setPosition(46.60, 2.40);
            position.setZoomLevel(6);
        } else {
            position.setPosition(0, 0);
            position.setZoomLevel(2);
        }
        return position;
    }
}
