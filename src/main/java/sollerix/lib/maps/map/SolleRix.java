/*
 * Registers two raster layers over TMS URL templates that differ only in id, template path, string
 * resources and type number.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

/**
 * Provider for the Sollerix raster layers; each layer is added only when the configuration filter
 * accepts its id.
 */
public class SolleRix extends Map {
    public static final String RASTER_PREFIX = "tn_";
    public static final String RASTER_GREEK = "tn_gr";
    public static final String RASTER_ENGLISH = "tn_en";
    public static final String RASTER_MAP = "sollerix";
    private final String name, shortName;

    public SolleRix(Context context) {
        name = context.getString(R.string.map_sollerix_name);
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

        // raster: Sollerix
        if (Shared.getConfig().filterMap(RASTER_MAP)) {
            // Both layers hang on the single RASTER_MAP check. The filter is never asked about
            // RASTER_GREEK or RASTER_ENGLISH, so the two layers appear or vanish together.
            maps.add(new SolleRixMap(context, RASTER_GREEK, "https://m1.sollerix.fr/tms/1.0.0/ntn_combo/{Z}/{X}/{Y}.png",
                    R.string.map_sollerix_map_terrain_gr, R.string.map_sollerix_map_terrain_gr_desc, 1, 18, 15, 0));
            // Same zoom range and extra value as the first layer; only the type (16 vs 15) and the
            // path differ.
            maps.add(new SolleRixMap(context, RASTER_ENGLISH, "https://m1.sollerix.fr/tms/1.0.0/ntn_combo_en/{Z}/{X}/{Y}.png",
                    R.string.map_sollerix_map_terrain_en, R.string.map_sollerix_map_terrain_en_desc, 1, 18, 16, 0));
        }

        return maps;
    }
}
