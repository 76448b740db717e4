/*
 * Requests tiles from a WMS server by converting each tile's x, y and zoom into a geographic
 * bounding box in degrees and appending it to a fixed GetMap URL. The conversion inverts the Web
 * Mercator tile grid: columns map linearly to longitude, and rows map to latitude through
 * atan(sinh).
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import org.oscim.core.Tile;

public class KtimaNetMap extends MapItem {

    private final String url;

    public KtimaNetMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type) {
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, type, 0);

        super.setSupportsDownload(true);

        name = context.getString(nameId);
        description = context.getString(descId);
        greek = true;
        mapId = id;

        this.url = url;
    }

    @Override
    public int getIcon() { return R.drawable.ic_ktimanet; }

    public static double getPowZoom(float zoom) {
        // A non-negative zoom whose fraction is under 0.05 takes the integer shift, dropping the
        // fraction, so 3.04 gives 8. Any other value uses Math.pow.
        if (zoom < 0 || zoom - Math.floor(zoom) >= 0.05f)
            return Math.pow(2, zoom);
        else
            return 1 << (int)zoom;
    }

    private double getLongitudeFromTile(float zoom, double x) { return x/getPowZoom(zoom)*360.0-180; }
    private double getLatitudeFromTile(float zoom, double y) {
        double siny = 0;
        if (y < 0)
            siny = -1;
        else
            siny = 1;
        // For zoom 1, y=0 gives atan(sinh(π)) ≈ 85.0511°, y=1 gives 0° and y=2 gives −85.0511°. A
        // negative y only flips the sign.
        siny *= Math.sinh(Math.PI * (1 - 2*y/getPowZoom(zoom)));
        return Math.atan(siny) * 180.0 / Math.PI;
    }


    private String getBBox(int zoom, int x, int y) {
        // Row y+1 is the tile's lower edge because rows grow southward. The output order is west,
        // south, east, north, so zoom 1, x=1, y=0 yields about "0.0,0.0,180.0,85.0511".
        double top = getLatitudeFromTile(zoom, y), bottom = getLatitudeFromTile(zoom, y+1);
        return "" + getLongitudeFromTile(zoom, x) + "," +
                bottom + "," +
                getLongitudeFromTile(zoom, x+1) +","
                + top;
    }

    @Override
    public String getTileUrl(Tile tile) {

        return url + getBBox(tile.zoomLevel, tile.tileX, tile.tileY);
    }

    @Override
    public MapRegion[] getMapRegions() { return new MapRegion[]{MapRegion.Greece}; }

    @Override
    public Shared.MapType getMapType() { return Shared.MapType.Raster; }
}
