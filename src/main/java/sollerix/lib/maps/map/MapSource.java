/*
 * Assembles the available map sources and resolves a map id to a map item, falling back through
 * configured, preferred and region-based defaults. instance builds a fresh MapSource from the
 * application context on every call. The order in which sources are added matters, because getMap
 * walks them in that order and its last resort is the first item of the first source.
 * getDownloadLink picks a download location from the app's regions.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.map.lib.Maps;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import org.oscim.core.Tile;

public class MapSource {

    public static MapSource instance() {

        return new MapSource(AppBase.context());
    }

    private Maps maps;

    private MapSource(Context context) {

        // Sets the shared tile size before any source is constructed.
        Tile.SIZE = 256;

        maps = new Maps();

        // Some sources are added only under the product configuration and others only when their
        // own check passes; the rest are always added.
        if (Shared.getConfig().productMaps()) {

            maps.add(new SolleRix(context));
            maps.add(new KtimaNet(context));
        }

        Ign ign = new Ign(context);

        if (ign.isValid())
            maps.add(ign);

        IgnSpain ignSpain = new IgnSpain(context);

        if (ignSpain.isValid())
            maps.add(ignSpain);

        if (Vector.supportsVector())
            maps.add(new Vector(context));

        maps.add(new Osm(context));
        maps.add(new Google(context));
        maps.add(new Bing(context));
        maps.add(new WikiMapia(context));


    }

    public Maps getMaps() {

        return maps;
    }


    public MapItem getMap(String s) {

        return getMap(s, true);
    }

    /**
     * Tries, in order: s, or the configured default when s is empty; the vector default; the saved
     * preference; the first item covering Global or one of the app's regions; a fixed id for
     * Greece or France; and outdoors.
     */
    private MapItem getMap(String s, boolean checkPreference) {

        if (s == null || s.length() == 0)
            s = Shared.getConfig().defaultMap();

        if (s != null && s.length() > 0) {

            for (Map map : maps) {

                for (MapItem item : map.getMaps()) {

                    if (item.getMapId().equals(s))
                        return item;
                }
            }
        }

        String defaultMap = Vector.getDefaultMap();
        if (defaultMap != null && defaultMap.length() > 0) {

            for (Map map : maps) {

                for (MapItem item : map.getMaps()) {

                    if (item.getMapId().equals(defaultMap))
                        return item;
                }
            }
        }

        MapItem item = null;

        String mapName = Preferences.getMapName();
        // The inequality test stops the recursion: the nested call gets mapName as s, so it
        // doesn't try the preference again.
        if (mapName != null && !mapName.equals(s) && checkPreference)
            item = getMap(Preferences.getMapName());

        if (item == null) {

            MapRegion[] regions = AppBase.instance().getMapRegions();

            for (Map map : maps) {

                for (MapRegion region : regions) {

                    for (MapItem mitem : map.getMaps()) {

                        for (MapRegion mregion : mitem.getMapRegions()) {

                            // Returns at the first item whose regions include Global or the
                            // current region, so the order of the sources decides the choice.
                            if (mregion == MapRegion.Global || mregion == region)
                                return mitem;
                        }
                    }
                }
            }

            for (MapRegion region : regions) {

                if (region == MapRegion.Greece)
                    item = getMap(Preferences.isGreek() ? "tn_gr" : "tn_gr");

                if (region == MapRegion.France)
                    item = getMap("ign_map", false);

            }

            if (item == null)
                item = getMap("outdoors");
        }


        // With checkPreference false, a failed lookup falls back to the first item of the first
        // source; the public form can return null.
        return item == null && !checkPreference ? maps.get(0).getMaps().get(0) : item;
    }

    /**
     * Takes the last non-Global region of the app, or Global when there is none, and returns its
     * download location; regions other than Greece and France get the general one.
     */
    public static String getDownloadLink() {

        MapRegion[] regions = AppBase.instance().getMapRegions();
        MapRegion mainRegion = null;

        for (MapRegion region : regions) {

            if (region != MapRegion.Global)
                mainRegion = region;
        }

        if (mainRegion == null)
            mainRegion = MapRegion.Global;

        if (mainRegion == MapRegion.Greece)
            return "http://download.mapsforge.org/maps/v4/europe/greece.map";

        if (mainRegion == MapRegion.France)
            return "http://download.mapsforge.org/maps/v4/europe/france/";

        return "http://download.mapsforge.org/maps/v4/";
    }

}
