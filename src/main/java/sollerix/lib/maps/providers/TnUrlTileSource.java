/*
 * Describes a URL-based raster tile source whose data source downloads each tile with the
 * configured HTTP engine and decodes it into a bitmap. The builder's defaults are no base URL, a
 * '/{Z}/{X}/{Y}.png' tile path and zoom levels 0 to 17, and the four-argument constructor
 * overrides all of them.
 */
package sollerix.lib.maps.providers;

import java.io.IOException;
import java.io.InputStream;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.LwHttp;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TnUrlTileSource extends UrlTileSource {
    static final Logger log = LoggerFactory.getLogger(LwHttp.class);

    protected TnUrlTileSource(Builder<?> builder) {
        super(builder);
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }

    public TnUrlTileSource(String url, String path, int zmin, int zmax) {
        this(builder().url(url).tilePath(path).zoomMin(zmin).zoomMax(zmax));
    }

    /**
     * Each call creates a new data source with its own decoder instance.
     */
    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSource(this, new BitmapTileDecoder(), getHttpEngine());
    }

    public static class Builder<T extends Builder<T>> extends UrlTileSource.Builder<T> {

        public Builder() {
            super(null, "/{Z}/{X}/{Y}.png", 0, 17);
        }

        @Override
        public TnUrlTileSource build() {
            return new TnUrlTileSource(this);
        }
    }


    /** Decodes the downloaded tile data into a bitmap. */
    public class BitmapTileDecoder implements ITileDecoder {
        /**
         * Returns false without touching the sink when the bytes do not decode into a valid
         * bitmap; otherwise it sets the bitmap as the tile image.
         */
        @Override
        public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {

            Bitmap bitmap = CanvasAdapter.decodeBitmap(is);

            if (!bitmap.isValid()) {
                log.debug("{} invalid bitmap", tile);
                return false;
            }

            sink.setTileImage(bitmap);

            return true;
        }
    }
}
