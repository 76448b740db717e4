/*
 * Builds Android bitmaps and vtm marker symbols from SVG assets. Every path ends in
 * createAndroidBitmap, which renders an asset stream at a pixel size that getSize picks from a
 * ViewType. Adventure icons are looked up as "adventures/" plus a prefix, type id and difficulty,
 * with a fallback to type 0. POI icons come from PoiResources and the "pois/" or "symbols/"
 * folders, depending on the static poiType. Missing assets or render failures give null, which the
 * symbol builders pass on.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.pois.PoiResource;
import sollerix.lib.pois.PoiResources;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.oscim.android.AndroidAssets;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidSvgBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.marker.MarkerSymbol;

public class SvgBitmap {
    /**
     * Global setting read by createPoiAndroidBitmap; changing it affects every later POI icon
     * lookup.
     */
    private static PoiType poiType = PoiType.Osm;

    public static PoiType getPoiType() {
        return poiType;
    }

    public static void setPoiType(PoiType value) {
        poiType = value;
    }

    /**
     * Pixel size for each view type; any value not listed, including null, gives 20.
     */
    public static float getSize(ViewType viewType)
    {
        if (viewType == ViewType.VerySmall)
            return 15;
        if (viewType == ViewType.Small)
            return 25;
        if (viewType == ViewType.Emulation)
            return 40;
        if (viewType == ViewType.Map)
            return 30;
        if (viewType == ViewType.RoundMap)
            return 35;
        if (viewType == ViewType.Big)
            return 60;
        if (viewType == ViewType.App)
            return 144;
        if (viewType == ViewType.Medium)
            return 30;
        if (viewType == ViewType.SiteButton)
            return 350;
        return 20;
    }

    public static AndroidBitmap createMapBitmap(String name) { return createMapBitmap(name, ViewType.Small); }
    public static AndroidBitmap createMapBitmap(String name, ViewType viewType) {
        // Null when the asset is missing or fails to render.
        Bitmap bmp = createAdventureAndroidBitmap(name, viewType);
        if (bmp != null)
            return new AndroidBitmap(bmp);
        return null;
    }
    /**
     * Same as the method above, but with an explicit size instead of a view type.
     */
    public static AndroidBitmap createMapBitmap(String name, float size) {
        Bitmap bmp = createAdventureAndroidBitmap(name, size);
        if (bmp != null)
            return new AndroidBitmap(bmp);
        return null;
    }

    public static Bitmap createAndroidBitmap(InputStream in, ViewType viewType) {
        return createAndroidBitmap(in, getSize(viewType));
    }

    /**
     * Returns null for a null stream or a failed render. The stream is closed here either way, so
     * callers must not reuse it. Scaling uses CanvasAdapter.dpi / 160, for example 2.0 at 320 dpi.
     */
    public static Bitmap createAndroidBitmap(InputStream in, float size)
    {
        if (in == null)
            return null;
        Bitmap bitmap = null;
        try {
            bitmap = AndroidSvgBitmap.getResourceBitmap(in, CanvasAdapter.dpi / 160.0f, size * size ,0,0, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            in.close();
        }
        catch (Exception ex) {}


        return bitmap;
    }

    /**
     * Emulation markers anchor at the bottom centre, all others at the centre.
     */
    public static MarkerSymbol createAdventureMapBitmap(Adventure adventure, ViewType viewType) {
        Bitmap bmp = createAdventureAndroidBitmap(adventure, viewType);
        if (bmp == null)
            return null;
        MarkerSymbol.HotspotPlace place = (viewType == ViewType.Emulation) ? MarkerSymbol.HotspotPlace.BOTTOM_CENTER : MarkerSymbol.HotspotPlace.CENTER;        

        AndroidBitmap bmp2;

        bmp2 = new AndroidBitmap(bmp);

        return new MarkerSymbol(bmp2, place);
    }

    public static MarkerSymbol createPoiMapBitmap(Poi poi, ViewType viewType) {
        Bitmap bmp = createPoiAndroidBitmap(poi, viewType);
        if (bmp == null)
            return null;

        AndroidBitmap bmp2;

        bmp2 = new AndroidBitmap(bmp);

        return new MarkerSymbol(bmp2, MarkerSymbol.HotspotPlace.CENTER);
    }

    public static Bitmap createAdventureAndroidBitmap(String name) { return createAdventureAndroidBitmap(name, ViewType.Small); }
    
    /**
     * name is an asset path without extension; ".svg" is appended here.
     */
    public static Bitmap createAdventureAndroidBitmap(String name, float size) {
        InputStream in = AndroidAssets.readFileAsStream(name + ".svg");
        return createAndroidBitmap(in, size);
    }

    public static Bitmap createAdventureAndroidBitmap(String name, ViewType viewType)
    {
        return createAdventureAndroidBitmap(name, getSize(viewType));
    }

    /**
     * Picks the icon file from the adventure. No adventure gives type 11, an adventure with
     * children gives 999, and otherwise its type value is used, plus its difficulty outside
     * Emulation; Emulation always uses difficulty 0. Example: type 3, difficulty 2, view Map reads
     * "adventures/map_3_2.svg" at size 30.
     */
    public static Bitmap createAdventureAndroidBitmap(Adventure adv, ViewType viewType) {
        int difficulty = 1;
        if (viewType == ViewType.Emulation)
            difficulty = 0;
        int typeId = 11;
        if (adv != null)
        {
            if (adv.getChildren())
                typeId = 999;
            else
            {
                typeId = adv.getType().getIntValue();
                if (viewType != ViewType.Emulation)
                    difficulty = adv.getDifficulty();
            }
        }
        // If that file is missing, type 0 with the same difficulty and view is tried.
        Bitmap bmp = createAdventureAndroidBitmap(typeId, difficulty, viewType);
        if (bmp == null)// fall back to the default adventure icon
            return createAdventureAndroidBitmap(0, difficulty, viewType);
        
        return bmp;
    }

    public static Bitmap createPoiAndroidBitmap(Poi poi, ViewType viewType)
    {
        // Unknown POI types yield null.
        PoiResource resource = PoiResources.get(poi.getType());
        if (resource == null)
            return null;
        return createPoiAndroidBitmap(resource.getPath(), viewType);
    }

    public static Bitmap createPoiAndroidBitmap(String name, ViewType viewType) {
        // Sollerix mode reads from "pois/" and falls back to "symbols/". Osm mode reads "symbols/"
        // only.
        Bitmap bmp = createAdventureAndroidBitmap(((poiType == PoiType.Sollerix) ? "pois/" : "symbols/") + name, viewType);
        if (bmp == null)// fall back to the symbols icon set
        {            
            if ((poiType == PoiType.Sollerix))
                return createAdventureAndroidBitmap("symbols/" + name, viewType);
        }
        return bmp;
    }

    /**
     * Prefix and size both follow viewType: Big uses "view_" at size 60, the others use "map_".
     */
    public static Bitmap createAdventureAndroidBitmap(int typeId, int difficulty, ViewType viewType)
    {
        return createAdventureAndroidBitmap("adventures/" + getAdventurePrefix(viewType) + typeId + "_" + difficulty, viewType);
    }

    /**
     * Uses the "view_" file set but renders it at Small size, 25.
     */
    public static Bitmap createAdventureAndroidBitmap(int typeId, int difficulty)
    {
        return createAdventureAndroidBitmap("adventures/" + getAdventurePrefix(ViewType.Big) + typeId + "_" + difficulty, ViewType.Small);
    }

    private static String getAdventurePrefix(ViewType viewType)
    {
        if (viewType == ViewType.Big)
            return "view_";
        return "map_";
    }

    public enum ViewType { Big, Medium, Small, VerySmall, Map, RoundMap, Emulation, App, SiteButton }
    public enum PoiType { Sollerix, Osm}
}
