/*
 * Supplies two raster layers from a national WMTS service, a topographic map and orthophotos, each
 * an IgnMap. Each template is assembled from a root, a per-layer key, a layer name and the shared
 * tile-matrix parameters. The provider as a whole reports itself valid only when AppBase accepts
 * the "ign" key, and each layer is further gated by its own filter id.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class Ign extends Map {
    private static final String ROOT_URL = "http://wxs.ign.fr/";
    private static final String EXTEND_URL = "/geoportail/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=";
    /**
     * IgnMap.getTileUrl fills {Z}, {Y} and {X}. TILEROW takes the row counted from the top, as
     * WMTS defines it.
     */
    private static final String DETAILS_URL = "&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg";
    private static final String IGN_KEY_GEO = "YOUR_IGN_KEY_GEO";
    private static final String IGN_KEY_ORTHO = "YOUR_IGN_KEY_ORTHO";
    public static final String MAP_KEY = "ign";
    public static final String RASTER_SPAIN = "ign_spain";
    public static final String RASTER_MAP = MAP_KEY + "_map";
    public static final String RASTER_ORTHOS = MAP_KEY + "_orthos";
    private String name, shortName;

    public Ign(Context context) {
        name = context.getString(R.string.map_ign_name);
        shortName = "";
    }

    @Override
    public boolean isValid() { return AppBase.instance().isValidMap(MAP_KEY); }

    @Override
    public String getName() { return name; }
    @Override
    public String getShortName() { return shortName; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        Context context = AppBase.context();

        // Both layers span zoom 1 to 18 and send distinct User-Agent values through
        // IgnMap.setRequestHeaders.
        if (Shared.getConfig().filterMap(RASTER_MAP))
            maps.add(new IgnMap(context, RASTER_MAP, ROOT_URL + IGN_KEY_GEO + EXTEND_URL + "GEOGRAPHICALGRIDSYSTEMS.MAPS" + DETAILS_URL,
                    R.string.map_ign_maps, R.string.map_ign_maps_desc, 1,18, 0, "ubitrek"));
        if (Shared.getConfig().filterMap(RASTER_ORTHOS))
            maps.add(new IgnMap(context, RASTER_ORTHOS, ROOT_URL + IGN_KEY_ORTHO + EXTEND_URL + "ORTHOIMAGERY.ORTHOPHOTOS" + DETAILS_URL,
                    R.string.map_ign_orthos, R.string.map_ign_orthos_desc, 1,18,  1, "ignrando_ubicarta"));

        return maps;
    }
}
