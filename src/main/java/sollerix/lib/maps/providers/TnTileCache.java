/*
 * Connects the tile loader's cache interface to TnMapStorage for a single MapItem. writeTile hands
 * out a writer that collects the tile bytes in memory, and the writer's complete call saves them
 * to disk only when the download succeeded. getTile reads stored bytes back and wraps them in a
 * reader, or returns null when neither storage layout holds the tile.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.lib.MapItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class TnTileCache implements ITileCache {
    private final TnMapStorage mapStorage;
    private final MapItem mapItem;

    public TnTileCache(TnMapStorage mapStorage, MapItem mapItem){
        this.mapStorage = mapStorage;
        this.mapItem = mapItem;
    }

    public void setCacheSize(long sizeLimit) {
    }

    @Override
    public TileWriter writeTile(Tile tile) {
        // Starts with an 8 KiB buffer that grows as needed; nothing reaches the disk until
        // complete is called.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8 * 1024);
        return new CacheTileWriter(tile, outputStream);
    }

    /**
     * The tile is stored only when the download completed.
     */
    private void saveTile(Tile tile, ByteArrayOutputStream stream, boolean completed){
        if(!completed)
            return;
        this.mapStorage.saveFileToDisc(this.mapItem, tile, stream);
    }

    @Override
    public TileReader getTile(Tile tile) {
        ByteArrayInputStream inputStream = this.mapStorage.readFileFromDisc(this.mapItem, tile);
        if(inputStream == null)
            return null;

        return new CacheTileReader(tile, inputStream);
    }

    class CacheTileWriter implements ITileCache.TileWriter {
        final Tile mTile;
        final ByteArrayOutputStream mOutputStream;

        CacheTileWriter(Tile tile, ByteArrayOutputStream outputStream) {
            mTile = tile;
            mOutputStream = outputStream;
        }

        @Override
        public Tile getTile() {
            return mTile;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        /**
         * Success decides whether the buffered bytes are saved; after a failure the buffer is
         * dropped and nothing is written.
         */
        @Override
        public void complete(boolean success) {
            saveTile(mTile, mOutputStream, success);
        }
    }

    class CacheTileReader implements ITileCache.TileReader {
        final Tile mTile;
        final InputStream mInputStream;

        public CacheTileReader(Tile tile, InputStream inputStream) {
            mTile = tile;
            mInputStream = inputStream;
        }

        public Tile getTile() {
            return mTile;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }
    }
}
