/*
 * Turns a tile coordinate into a request URL for a quadkey-based raster service. The tile's x, y
 * and zoom are folded into one digit string, then substituted into the template together with the
 * language, a fixed version value and a rotating server label.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import org.oscim.core.Tile;

public class BingMap extends MapItem {
    private final String url, servers[];
    /**
     * Shared by every getTileUrl call on this instance and advanced before each read.
     */
    private int currentServer = 0;

    public BingMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type, String[] servers) {
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, type, 0);
        name = context.getString(nameId);
        description = context.getString(descId);
        mapId = id;
        this.url = url;
        this.servers = servers;
    }

    @Override
    public int getIcon() { return R.drawable.ic_microsoft; }

    /**
     * Pre-increments then wraps, so four labels come back as servers[1], [2], [3], [0], [1] and so
     * on.
     */
    private String getServer() {
        currentServer++;
        if (currentServer >= servers.length)
            currentServer = 0;
        return servers[currentServer];
    }

    // Bing quadkey: one digit per zoom level, x bit adds 1, y bit adds 2
    private String quadTree(int tx, int ty, int zoom){
        String tileNum = "";
        // Reads bits from most to least significant, so the first digit is the coarsest cell. For
        // tx=3, ty=5, zoom=3 the digits are 2, 1, 3, giving "213", and zoom 0 gives an empty
        // string.
        for (int i = zoom; i > 0; i--){
            int cell = 0;
            int mask = 1 << (i - 1);
            if ((tx & mask) != 0)
                cell += 1;
            if ((ty & mask) != 0)
                cell += 2;
            tileNum+=""+cell;
        }
        return tileNum;
    }

    @Override
    public String getTileUrl(Tile tile) {
        // Every call advances the server rotation, even when the same tile is requested twice.
        return url.replace("{T}", quadTree(tile.tileX, tile.tileY, tile.zoomLevel))
                .replace("{L}", Shared.getFullLanguage()).replace("{V}", "999").replace("{S}", getServer());
    }

    @Override
    public MapRegion[] getMapRegions() {
        return new MapRegion[]{MapRegion.Global};
    }

    @Override
    public Shared.MapType getMapType() { return Shared.MapType.Raster; }
}
