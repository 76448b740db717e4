/*
 * Passes the tile source, decoder and HTTP engine unchanged to UrlTileDataSource and adds no
 * behaviour of its own.
 */
package sollerix.lib.maps.providers;

import org.oscim.tiling.source.HttpEngine;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

public class TnUrlTileDataSource extends UrlTileDataSource{
    public TnUrlTileDataSource(UrlTileSource source, ITileDecoder tileDecoder, HttpEngine cnxFactory) {
        super(source, tileDecoder, cnxFactory);
    }
}
