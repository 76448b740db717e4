/*
 * Downloads one map tile over HTTP for the tile loader and holds its bytes until they are handed
 * on. sendRequest builds the URL and request headers from the MapItem, reads the whole body into
 * the data array after skipping the item's leading offset bytes, and can wrap those bytes in the
 * stream that read returns. The raw bytes can then be written to a cache stream through setCache,
 * and requestCompleted or close releases the stream. Each cleared buffer adds to a static counter,
 * shared by all instances, that periodically calls AppBase.gc().
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.oscim.core.Tile;
import org.oscim.tiling.source.HttpEngine;
import org.oscim.utils.IOUtils;

public class TnHttpClient implements HttpEngine {

    private InputStream inputStream;
    private byte[] data;
    private final MapItem mapItem;
    private final Preferences prefs;

    /**
     * Counts cleared buffers across all instances; when it reaches 101 it is reset to 0 and
     * AppBase.gc() is called.
     */
    private static int gcCount = 0;


    public TnHttpClient(MapItem mapItem) {
        this.mapItem = mapItem;
        prefs = Preferences.instance();
    }

    public InputStream read() throws IOException {
        return inputStream;
    }

    public void sendRequest(Tile tile) throws IOException {
        sendRequest(tile, true);

    }
    /**
     * Returns without touching any field when there is no connection or the tile fails validation,
     * so read may still return an earlier stream or null. With readData false only data is filled,
     * for use through getData or setCache.
     */
    public void sendRequest(Tile tile, boolean readData) throws IOException {
        if (!prefs.hasInternetConnection()) {
            return;
        }
        if (tile == null) {
            throw new IllegalArgumentException("Tile cannot be null.");
        }
        if(!TileValidator.validate(tile)){
            return;
        }

        URL getUrl = new URL(mapItem.getTileUrl(tile));

        HttpURLConnection urlConnection = (HttpURLConnection) getUrl.openConnection();
        mapItem.setRequestHeaders(urlConnection);

        // This is a JVM-wide static setting, so it applies to connections created from here on,
        // not only to this one.
        HttpURLConnection.setFollowRedirects(false);

        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);

        try {
            // getByteArray returns null on any read error, so a null result is reported as an
            // I/O error.
            data = getByteArray(urlConnection.getInputStream());
            if (data == null)
                throw new IOException("Failed to read tile data");
            if(readData)
                inputStream = new ByteArrayInputStream(data);
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException for 4xx statuses such as 404, so it
            // is rethrown as an IOException carrying the status code and message.
            throw new IOException("ERROR " + urlConnection.getResponseCode()
                    + ": " + urlConnection.getResponseMessage());
        }
    }

    public byte[] getData(){
        return this.data;
    }

    /**
     * The field is cleared first, and the old stream is then closed on a separate thread so the
     * caller does not wait for it.
     */
    public void close() {
        final InputStream is = inputStream;
        if (is == null)
            return;

        inputStream = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOUtils.closeQuietly(is);
            }
        }).start();
    }
    private byte[] getByteArray(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteChunk = new byte[16384];
        int n;
        try{
            // skip the provider specific header bytes
            for( int i = 0; i < mapItem.getOffset(); i++){
                // Each call drops one byte; at end of stream read returns -1 and the loop simply
                // continues.
                is.read();
            }

            while ((n = is.read(byteChunk, 0, 16384)) != -1) {
                baos.write(byteChunk, 0, n);
            }
            baos.flush();
            return baos.toByteArray();
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * An IOException while writing is ignored, and the buffer is cleared either way, so a second
     * call writes nothing.
     */
    public synchronized void setCache(OutputStream os) {
        if (data == null ||  os == null)
            return;

        try {

            os.write(data, 0, data.length);
            os.flush();

        } catch (IOException e) {
        }

        clearData();
    }

    @Override
    public boolean requestCompleted(boolean success) {
        IOUtils.closeQuietly(inputStream);
        inputStream = null;
        clearData();
        return success;
    }

    /**
     * A null buffer does not count toward gcCount, so only real releases move it toward the gc
     * call.
     */
    private void clearData(){
        if(data == null)
            return;

        data = null;
        gcCount++;
        if(gcCount > 100){
            gcCount = 0;
            AppBase.gc();
        }
    }
}
