/*
 * Offers a single WMS raster layer limited to zoom 6 through 21, added only when the filter
 * accepts KTIMA_NET.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class KtimaNet extends Map {
    public static final String KTIMA_NET = "hl_cad";
    private String name;
    private String shortName;

    public KtimaNet(Context context) {
        this.name = context.getString(R.string.map_ktimanet_name);
        this.shortName = "";
    }

    @Override
    public String getName() { return name; }
    @Override
    public String getShortName() { return shortName; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        Context context = AppBase.context();

        // The template ends in "BBOX=", so KtimaNetMap appends a longitude/latitude box for each
        // tile. EPSG:4326 with a fixed 256×256 size makes each request return exactly one tile
        // image.
        if (Shared.getConfig().filterMap(KTIMA_NET))
            maps.add(new KtimaNetMap(context, KTIMA_NET, "http://gis.ktimanet.gr/wms/wmsopen/wmsserver.aspx?VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&LAYERS=KTBASEMAP&TRANSPARENT=TRUE&FORMAT=image/jpg&WIDTH=256&HEIGHT=256&BBOX=",
                    R.string.map_ktimanet, R.string.map_ktimanet_desc, 6, 21, 21));

        return maps;
    }

}
