/*
 * Builds the raster layers offered by one tile provider: road map, satellite, hybrid and terrain,
 * each a GoogleMap over a URL template. A layer is added only when Shared.getConfig().filterMap
 * accepts its id, so the result holds zero to four layers in that order. Satellite and hybrid are
 * created with the prefix-rotation flag set. Terrain stops at zoom 15, while the others reach 20.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class Google extends Map {

    public static final String GOOGLE_MAPS = "g_maps";
    public static final String GOOGLE_HYBRID = "g_hyb";
    public static final String GOOGLE_EARTH = "g_sat";
    public static final String GOOGLE_TERRAIN = "g_terr";
    private String name;


    public Google(Context context) {
        name = context.getString(R.string.map_google_name);
    }

    @Override
    public String getName() { return name; }
    @Override
    public String getShortName() { return name; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        Context context = AppBase.context();
        // All four layers read this one array of subdomain labels, and each GoogleMap keeps its
        // own rotation index into it.
        String servers[] = {"0", "1", "2", "3"};


        // raster: Google Maps
        if (Shared.getConfig().filterMap(GOOGLE_MAPS))
            maps.add(new GoogleMap(context, GOOGLE_MAPS, "http://mt{S}.google.com/vt/lyrs=m@121&hl={L}&x={X}&y={Y}&z={Z}",
                    R.string.map_google_maps, R.string.map_google_maps_desc, 0, 20, 23, false, servers));

        // raster: Google Satellite
        if (Shared.getConfig().filterMap(GOOGLE_EARTH))
            maps.add(new GoogleMap(context, GOOGLE_EARTH, "https://mts{S}.googleapis.com/vt?pb=!1m4!1m3!1i{Z}!2i{X}!3i{Y}!2m2!1e1!2sm",
                    R.string.map_google_sat, R.string.map_google_sat_desc, 0, 20, 24, true, servers));

        // raster: Google Hybrid
        if (Shared.getConfig().filterMap(GOOGLE_HYBRID))
            maps.add(new GoogleMap(context, GOOGLE_HYBRID, "http://mt{S}.google.com/vt/lyrs=s,m&hl={L}&x={X}&y={Y}&z={Z}&s={G}",
                    R.string.map_google_hybrid, R.string.map_google_hybrid_desc, 0, 20, 25, true, servers));

        // raster: Google Terrain
        if (Shared.getConfig().filterMap(GOOGLE_TERRAIN))
            maps.add(new GoogleMap(context, GOOGLE_TERRAIN,"http://mt{S}.google.com/vt/lyrs=t,r&hl={L}&x={X}&y={Y}&z={Z}",
                    R.string.map_google_terrain, R.string.map_google_terrain_desc, 0, 15, 26, false, servers));

        // A placeholder a template lacks, such as {L} in the satellite one, is left untouched by
        // GoogleMap's string replacement.
        return maps;
    }
}
