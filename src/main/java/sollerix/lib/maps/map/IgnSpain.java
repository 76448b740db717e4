/*
 * Offers a single topographic raster layer from a WMTS endpoint, reusing IgnMap so it gets that
 * class's download flag, User-Agent header and unflipped rows. Unlike Ign, it reports itself valid
 * unconditionally. The layer is added only when the filter accepts RASTER_SPAIN.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class IgnSpain extends Map {
    private static final String ROOT_URL = "http://wxs.ign.fr/YOUR_IGN_KEY/geoportail/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=";
    private static final String DETAILS_URL = "&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg";
    private static final String IGN_KEY = "YOUR_IGN_KEY";
    public static final String MAP_KEY = "ign";
    public static final String RASTER_SPAIN = "ign_spain";
    public static final String RASTER_MAP = MAP_KEY + "_map";
    public static final String RASTER_ORTHOS = MAP_KEY + "_orthos";
    private String name, shortName;

    public IgnSpain(Context context) {
        // The display name comes from the same string resource that Ign uses.
        name = context.getString(R.string.map_ign_name);
        shortName = "";
    }

    @Override
    public String getName() { return name; }
    @Override
    public String getShortName() { return shortName; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        Context context = AppBase.context();

        // The template uses the GoogleMapsCompatible matrix set, so TILEMATRIX, TILEROW and
        // TILECOL take the tile's zoom, row and column unchanged. The layer spans zoom 1 to 18
        // with type 2.
        if (Shared.getConfig().filterMap(RASTER_SPAIN))
            maps.add(new IgnMap(context, RASTER_SPAIN, "https://www.ign.es/wmts/mapa-raster?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=MTN&STYLE=normal&TILEMATRIXSET=GoogleMapsCompatible&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg",
                    R.string.map_ign_spain_topo, R.string.map_ign_spain_topo_desc, 1,18, 2, "ubitrek"));

        return maps;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
