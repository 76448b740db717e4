/*
 * Builds tile URLs in one of two ways, chosen by version. Version 1 fills {B} with a spherical
 * Mercator box in metres and {P} with an encoded file path. Any other version fills {X}, {Y}, {Z}
 * and {T} after flipping the row. The constructor marks the layer downloadable and attaches legend
 * parameters, and the static helpers use no instance state.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import java.util.Formatter;
import java.util.Locale;

import org.oscim.core.Tile;

public class SolleRixMap extends MapItem {
    private final String url;
    private int version;
    private boolean sollerix_2;

    public SolleRixMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type, int extra) {
        super("http://94.70.240.214", minZoom, maxZoom, type, extra);

        super.setSupportsDownload(true);
        sollerix_2 = true;
        greek = true;
        name = context.getString(nameId);
        description = context.getString(descId);
        mapId = id;

        this.url = url;
        // The legend keys are passed as one "!!"-joined string together with a string resource for
        // their headers.
        super.setLegendParams("legend_roads!!legend_points!!legend_water", R.string.app_legend_headers);
    }

    @Override
    public int getIcon() { return R.drawable.ic_sollerix; }

    private static String getBBoxTopo(int zoom, int x, int y) {
        // The constants are the world width and half-width of the spherical Mercator plane in
        // metres, and down is the tile's top edge. For zoom 1, x=0, y=0 this gives
        // "-20037508.340000,0.000000,0.000000,20037508.340000".
        double tileSize = 4.007501668E07 / Math.pow(2, zoom),
                left = -2.003750834E07 + x * tileSize,
                down = 2.003750834E07 - y * tileSize;
        Formatter formatter = new Formatter();
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        formatter.format(Locale.ENGLISH,"%8f,%8f,%8f,%8f", left, down - tileSize, left + tileSize, down);
        String output = formatter.toString();
        formatter.close();
        return output;
    }

    public static String getCleanFilePath(int imageType, int zoom, int i, int j)
    {
        String zHex = encodeInt(zoom, 2), xHex = encodeInt(i, 3), yHex = encodeInt(j, 4), imageTypeHex = encodeInt(imageType, 4);
        // With all four inputs 0 the path is "AABBCCAA/AABBCCAA/AABBCCAAAABBCCAA.cti".
        return zHex + "/" + xHex + "/" + imageTypeHex +yHex + ".cti";
    }

    private static String encodeInt(int t, int l)
    {
        // Each byte of t, lowest first, is XORed with a fixed mask and printed as two uppercase
        // hex digits. t=1 yields "ABBBCCAA".
        int n1 = (t & 0xff) ^ 0xAA, n2 = (t  >> 8 & 0xff) ^ 0xBB, n3 = (t  >> 16 & 0xff) ^ 0xCC, n4 = (t  >> 24 & 0xff) ^ 0xAA;
        return String.format("%02X%02X%02X%02X", n1, n2, n3, n4);
    }


    @Override
    public String getTileUrl(Tile tile) {

        if (version == 1)
            return url.replace("{B}", getBBoxTopo(tile.zoomLevel, tile.tileX, tile.tileY))
                .replace("{P}", getCleanFilePath(getType(), tile.zoomLevel, tile.tileX, tile.tileY));
        else {
            // TMS rows are counted from the bottom
            int y = (int) (Math.pow(2, tile.zoomLevel) - tile.tileY - 1);
            // Zoom 2 has 4 rows, so tileY 0 becomes 3. {T} takes the layer's type number.
            return url.replace("{X}", Integer.toString(tile.tileX))
                    .replace("{Y}", Integer.toString(y))
                    .replace("{Z}", Integer.toString(tile.zoomLevel))
                    .replace("{T}", Integer.toString(getType()));
        }
    }

    @Override
    public MapRegion[] getMapRegions() {
        return new MapRegion[]{MapRegion.Greece};
    }

    @Override
    public Shared.MapType getMapType() { return Shared.MapType.Raster; }

    @Override
    public boolean downloadOutOfBoubdary() { return false; }
}
