/*
 * Raster layer for WMTS services whose requests carry a custom User-Agent. It marks itself
 * downloadable and fills {X}, {Y} and {Z} straight from the tile. The row is not flipped, since
 * WMTS rows count from the top like tile.tileY.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import java.net.HttpURLConnection;

import org.oscim.core.Tile;

public class IgnMap extends MapItem {
    private String url, userAgent;


    public IgnMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type, String userAgent) {
        // Calls the five-argument MapItem constructor, unlike the other layers in this package.
        super("https://wxs.ign.fr", minZoom, maxZoom, type, 0);

        super.setSupportsDownload(true);

        name = context.getString(nameId);
        description = context.getString(descId);
        mapId = id;

        this.url = url;
        this.userAgent = userAgent;
    }

    @Override
    public String getTileUrl(Tile tile) {
        return url.replace("{X}", Integer.toString(tile.tileX))
                .replace("{Y}", Integer.toString(tile.tileY))
                .replace("{Z}", Integer.toString(tile.zoomLevel));
    }

    @Override
    public MapRegion[] getMapRegions() { return new MapRegion[]{MapRegion.France}; }

    @Override
    public Shared.MapType getMapType() { return Shared.MapType.Raster; }

    @Override
    public void setRequestHeaders(HttpURLConnection connection)
    {
        // Any exception while setting the header is discarded, so the request goes ahead without
        // it rather than failing.
        try { connection.addRequestProperty("User-Agent", userAgent); }
        catch (Exception e) {
        }
    }
}
