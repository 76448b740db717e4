/*
 * Resolves tile coordinates into request URLs by substituting zoom, column and row, then a
 * rotating subdomain label, an optional rotating prefix of a fixed word, and the current language.
 * Both rotations are per-instance counters advanced on every getTileUrl call. Two requests for the
 * same tile can therefore differ in those parts of the URL.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import org.oscim.core.Tile;

public class GoogleMap extends MapItem {
    private final String url, servers[];
    private int currentServer = 0, currentGalileo = 0;
    private boolean supportsGalileo = false;

    public GoogleMap(Context context, String id, String url, int nameId, int descId, int minZoom, int maxZoom, int type, boolean supportsGalileo, String[] servers) {
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, type, 0);
        name = context.getString(nameId);
        description = context.getString(descId);
        mapId = id;
        this.url = url;
        this.servers = servers;
        this.supportsGalileo = supportsGalileo;
    }

    @Override
    public int getIcon() { return R.drawable.ic_google; }

    /**
     * The counter runs 1 to 6 and then 0, so successive calls give "G", "Ga", up to "Galile", then
     * "" and back to "G". The full seven-letter word is never returned.
     */
    private String getGalileo() {
        currentGalileo++;
        if (currentGalileo == 7)
            currentGalileo = 0;
        return "Galileo".substring(0, currentGalileo);
    }

    private String getServer() {
        currentServer++;
        if (currentServer >= servers.length)
            currentServer = 0;
        return servers[currentServer];
    }

    @Override
    public String getTileUrl(Tile tile) {

        String tileUrl = url.replace("{Z}", Integer.toString(tile.zoomLevel))
                .replace("{X}", Integer.toString(tile.tileX))
                .replace("{Y}", Integer.toString(tile.tileY));
        // A null array skips this step and leaves {S} in place.
        if (servers != null)
            tileUrl = tileUrl.replace("{S}", getServer());
        if (supportsGalileo)
            tileUrl = tileUrl.replace("{G}", getGalileo());
        // Uses Shared.getLanguage, where BingMap uses the full-language form.
        return tileUrl.replace("{L}", Shared.getLanguage());
    }

    @Override
    public MapRegion[] getMapRegions() { return new MapRegion[]{MapRegion.Global}; }

    @Override
    public Shared.MapType getMapType() { return Shared.MapType.Raster; }
}
