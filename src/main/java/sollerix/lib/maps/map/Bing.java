/*
 * Registers up to three raster tile layers from one provider, each a BingMap built from a URL
 * template. initMaps asks the shared configuration's filterMap about each layer id and adds the
 * layer only when that check passes. The returned MapItems can therefore hold zero to three
 * entries, in the order road, aerial, hybrid, all spanning zoom 0 to 19.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class Bing extends Map {

    public static final String BING_MAPS = "ms_maps";
    public static final String BING_HYBRID = "ms_hybrid";
    public static final String BING_EARTH = "ms_earth";
    private String name;

    public Bing(Context context) {
        name = context.getString(R.string.map_bing_name);
    }

    @Override
    public String getName() { return name; }
    @Override
    public String getShortName() { return name; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        Context context = AppBase.context();
        // This one array of subdomain labels is shared by all three layers. BingMap only reads it
        // and keeps its own rotation index, so each layer rotates on its own.
        String servers[] = {"0", "1", "2", "3"};

        // raster: Bing
        if (Shared.getConfig().filterMap(BING_MAPS))
            maps.add(new BingMap(context, BING_MAPS, "http://ecn.t{S}.tiles.virtualearth.net/tiles/r{T}.jpeg?g={V}&mkt={L}",
                    R.string.map_bing_maps, R.string.map_bing_maps_desc, 0, 19, 18, servers));

        if (Shared.getConfig().filterMap(BING_EARTH))
            maps.add(new BingMap(context, BING_EARTH, "http://ecn.t{S}.tiles.virtualearth.net/tiles/a{T}.jpeg?g={V}&mkt={L}",
                    R.string.map_bing_sat, R.string.map_bing_sat_desc, 0, 19, 19, servers));

        if (Shared.getConfig().filterMap(BING_HYBRID))
            maps.add(new BingMap(context, BING_HYBRID, "http://ecn.t{S}.tiles.virtualearth.net/tiles/h{T}.jpeg?g={V}&mkt={L}",
                    R.string.map_bing_hybrid, R.string.map_bing_hybrid_desc, 0, 19, 20, servers));

        return maps;
    }
}
