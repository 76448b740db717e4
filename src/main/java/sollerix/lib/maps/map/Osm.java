/*
 * Offers the OpenStreetMap entries to the map framework. initMaps builds a new MapItems list. The
 * raster outdoors map is always in it, and the vector map is added when the configuration's
 * filterMap accepts its id. Each entry is an OsmMap that carries its own tile URL template and map
 * type, and fills the {Z}, {X} and {Y} tokens for each tile.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

import org.oscim.core.Tile;

/**
 * Provider for OpenStreetMap: the raster map "outdoors", which MapSource also uses as its last
 * fallback and so is never filtered out, and the online vector map that VTM draws on the device.
 */
public class Osm extends Map {

    public static final String OSM_OUTDOORS = "outdoors";
    public static final String OSM_VECTOR = "osm_vector";
    private final String name;

    public Osm(Context context) {
        // The display name is resolved once here, so getName needs no context later.
        name = context.getString(R.string.map_osm_name);
    }

    @Override
    public String getName() { return name; }

    @Override
    protected MapItems initMaps() {

        MapItems maps = new MapItems();
        // The entries take their strings from the application context, not from the context given
        // to the constructor.
        Context context = AppBase.context();

        // This entry is added unconditionally, with a zoom range of 0 to 19.
        maps.add(new OsmMap(context, OSM_OUTDOORS, "http://tile.openstreetmap.org/{Z}/{X}/{Y}.png",
                R.string.map_osm_outdoors, R.string.map_osm_outdoors_desc, 0, 19, 17, Shared.MapType.Raster));

        // filterMap alone decides whether the vector entry is listed.
        if (Shared.getConfig().filterMap(OSM_VECTOR))
            maps.add(new OsmMap(context, OSM_VECTOR, "",
                    R.string.map_osm_vector, R.string.map_osm_vector_desc, 0, 18, 27, Shared.MapType.VectorVtm));

        return maps;
    }

    private static class OsmMap extends MapItem {
        private final String url;
        private final Shared.MapType mapType;

        OsmMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type, Shared.MapType mapType) {
            super("http://tile.openstreetmap.org", "", minZoom, maxZoom, type, 0);
            name = context.getString(nameId);
            description = context.getString(descId);
            mapId = id;
            this.url = url;
            this.mapType = mapType;
        }

        @Override
        public int getIcon() { return R.drawable.ic_menu_map; }

        @Override
        public String getTileUrl(Tile tile) {
            // The tokens are filled by plain text replacement: zoom 5, column 17 and row 10 turn
            // ".../{Z}/{X}/{Y}.png" into ".../5/17/10.png". The vector entry's empty template
            // stays an empty string.
            return url.replace("{Z}", Integer.toString(tile.zoomLevel))
                    .replace("{X}", Integer.toString(tile.tileX)).replace("{Y}", Integer.toString(tile.tileY));
        }

        @Override
        public MapRegion[] getMapRegions() { return new MapRegion[]{MapRegion.Global}; }

        @Override
        public Shared.MapType getMapType() { return mapType; }
    }
}
