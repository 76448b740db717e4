/*
 * Registers the tile download service under its own service name, which is all this subclass adds
 * to TileDownloadService.
 */
package sollerix.topoguide.greece;

import sollerix.lib.download.TileDownloadService;

public class TileDownloadServiceToponavigator extends TileDownloadService {
    public static final String SERVICE_NAME = "sollerix.toponavigator.maps.TILE_DOWNLOAD_SERVICE";

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }
}
