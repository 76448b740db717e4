/*
 * Stores downloaded tile bytes on disk under the map folder from Preferences and reads them back.
 * Writes use a compact layout with one data file per zoom, map type and 16 by 16 block of tile
 * columns and rows, plus an '.idx' file of 256 offset and length entries; new tile bytes are
 * appended to the data file. Reads try the compact layout first and fall back to a single file per
 * tile, whose leading bytes are skipped. Reading never creates directories, while writing does.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.oscim.core.Tile;

public class TnMapStorage {
    /**
     * Only its length is used here: the single-file reader skips that many leading bytes of each
     * tile file.
     */
    private final byte bufferDummy[] = new byte[]{(byte) 0xef, (byte) 0x3e, (byte) 0xe3, (byte) 0xfe};
    private final static boolean newFormat = true;

    /**
     * Tries to open the file up to three times, sleeping 10 ms between tries, and returns null if
     * all three fail; a null file fails every try as well, so it also ends in null.
     */
    private RandomAccessFile getRandomFile(File file, String m){
        int retryCount = 3;
        for(int i = 0; i < retryCount; i++){
            try{
                return new RandomAccessFile(file, m);
            }
            catch (Exception e){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {

                }
            }

        }
        return null;
    }

    private static String getPath(final int zoom, final int x){
        return Preferences.getMapPath() + Preferences.getMapName() + "/" + encodeInt(zoom, 2) + "/" + encodeInt(x, 3);
    }

    public static String getPath(final int zoom, final String mapName){
        return Preferences.getMapPath() + mapName + "/" + encodeInt(zoom, 2);
    }

    private static String getFName(final int x, final int y){
        return "" + encodeInt(x, 4) + encodeInt(y, 4) + ".cti";
    }

    /**
     * Rounds the column down to a multiple of 16, e.g. x = 37 gives 32, so 16 neighbouring columns
     * share one directory.
     */
    private static String getCompactPath(final int zoom, final int x){
        int px = x;
        px -= px % 16;
        return Preferences.getMapPath() + Preferences.getMapName() + "/" + encodeInt(zoom, 2) + "/" + encodeInt(px, 3);
    }

    /**
     * Rounds the row down the same way, e.g. y = 18 gives 16; the first argument is placed in the
     * name unchanged.
     */
    private static String getCompactFName(final int x, final int y){
        int py = y;
        py -= py % 16;
        return "" + encodeInt(x, 4) + encodeInt(py, 4) + ".ctb";
    }

    /**
     * Returns null when the directory is missing and create is false, or when mkdirs fails.
     */
    private File getFileDir(final String path, final String fName, final boolean create){
        final boolean res = checkPath(path + "/" , create);
        if (!res) {
            return null;
        }
        return new File(path, fName);
    }

    // XOR-masks each byte of the value and writes it as 8 hex digits; len is not used
    private static String encodeInt(int in, final int len){
        return String.format("%02X%02X%02X%02X", (in & 0xff ) ^ 0xaa ,((in >> 8) & 0xff ) ^ 0xbb,((in >> 16) & 0xff ) ^ 0xcc,((in >> 24) & 0xff ) ^ 0xaa );
    }

    /**
     * Static and synchronized, so only one thread at a time checks or creates a directory.
     */
    private static synchronized boolean checkPath(final String path, final boolean create)
    {	final File dir = new File(path);
        if (!dir.isDirectory()) {
            if(create){
                return dir.mkdirs();
            }
            else
                return false;
        }
        return true;
    }

    public boolean isFileExists(final int mapType, final int z, final int x, final int y){
        final String path = getPath(z, x);
        return new File(path, getFName(mapType, y)).exists();
    }

    public boolean saveFileToDisc(MapItem mapItem, Tile tile, final ByteArrayOutputStream stream) {
        return saveFileToDisc(stream.toByteArray(), mapItem.getType(), tile.zoomLevel, tile.tileX, tile.tileY);
    }

    /**
     * Returns false for a null or empty buffer, when either file cannot be opened, or on an I/O
     * error. The whole update runs inside synchronized(this), so writes through one instance do
     * not interleave.
     */
    public boolean saveFileToDisc(byte[] buffer, final int mapType, final int z, final int x, final int y) {
        if(buffer == null || buffer.length == 0)
            return false;
        int size = buffer.length;

        boolean result = true;
        RandomAccessFile raidx, radat;

        synchronized(this) {
            raidx = getRandomFile(getFileDir(getCompactPath(z, x), getCompactFName(mapType, y) + ".idx", true), "rw");
            radat = getRandomFile(getFileDir(getCompactPath(z, x), getCompactFName(mapType, y), true), "rw");
            if (raidx != null && radat != null) {
                try {

                    final int end = (int) radat.length(); //new position
                    int fSize = (int) raidx.length();    //fsize index file, 256 entries of 8 bytes
                    // Example: x = 37 and y = 18 give ix = 5 * 16 + 2 = 82, so the entry starts at
                    // byte o = 656.
                    final int ix = (x % 16) * 16 + (y % 16);   //position in index array
                    final int o = ix * 8;                   //offset in index array

                    // An index shorter than 2048 bytes is treated as new: all 256 entries are
                    // written from the start of the file, and only this tile's entry gets a
                    // length, with its offset written as 0, which is where its bytes go when the
                    // data file is empty.
                    if(fSize < 2048){
                        for(int i = 0; i < 256; i++){
                            if(i == ix){
                                raidx.writeInt(0); //offset
                                raidx.writeInt(size); //length
                            }
                            else{
                                raidx.writeInt(0); //offset
                                raidx.writeInt(0); //length
                            }
                        }
                    }
                    else{
                        // Otherwise only this tile's 8-byte entry is overwritten to point at the
                        // current end of the data file; earlier bytes for the same tile remain in
                        // the data file but are no longer referenced.
                        raidx.seek(o);
                        raidx.seek(o);
                        raidx.writeInt(end);
                        raidx.writeInt(size);
                    }

                    raidx.getFD().sync();
                    raidx.close();

                    // The bytes are appended at the old end of the data file, the same position
                    // just stored in the index entry.
                    radat.seek(end);
                    radat.write(buffer, 0, size);
                    radat.getFD().sync();
                    radat.close();

                } catch (IOException e) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public ByteArrayInputStream readFileFromDisc(MapItem mapItem, Tile tile){
        return readFileFromDisc(mapItem.getType(), tile.zoomLevel, tile.tileX, tile.tileY);
    }

    /**
     * The compact layout takes precedence; the single-file layout is read only when the compact
     * read returns null.
     */
    private ByteArrayInputStream readFileFromDisc(final int mapType, final int z, final int x, final int y) {
        ByteArrayInputStream inputStream = readCompactFileFromDisc(mapType, z, x, y);
        if(inputStream != null)
            return inputStream;
        else
            return readSingleFileFromDisc(mapType, z, x, y);
    }

    /**
     * Returns null for negative coordinates, a missing directory or file, an index shorter than
     * 2048 bytes, an entry outside the data file, or an I/O error; the opened files are closed
     * before returning.
     */
    private ByteArrayInputStream readCompactFileFromDisc(final int mapType, final int z, final int x, final int y) {
        if(x < 0 || y < 0)
            return null;

        boolean error = false;

        RandomAccessFile raidx = null;
        RandomAccessFile radat = null;

        try {

            // create is false, so a lookup never makes directories.
            File indexFile = getFileDir(getCompactPath(z, x), getCompactFName(mapType, y) + ".idx", false);
            File dataFile = getFileDir(getCompactPath(z, x), getCompactFName(mapType, y), false);
            if (indexFile != null && dataFile != null){
                raidx = getRandomFile(indexFile, "r");
                radat = getRandomFile(dataFile, "r");
                if(raidx == null || radat == null){
                    error = true;
                }
            }
            else
                error = true;

        } catch (Exception e) {
            error = true;
        }

        ByteArrayInputStream inputStream = null;
        boolean loadOK = true;

        if(!error){
            try {
                final long dataFSize = radat.length();
                final long indexFSize = raidx.length();

                if(indexFSize < 2048){
                    System.out.print("invalid Index size");
                    loadOK = false;
                }
                
                if(loadOK){
                    final int ix = (x % 16) * 16 + (y % 16);   //position in index array
                    final int o = ix * 8;                   //offset in index array

                    raidx.seek(o);
                    final int offset = raidx.readInt();         //data offset
                    final int size = raidx.readInt();           //data length

                    // A size of 0 means the tile was never stored, since new index files are
                    // filled with zero entries. The offset plus size must also fit in the data
                    // file, e.g. offset 1000 and size 500 need at least 1500 bytes.
                    if(offset < 0 || size <= 0 || offset + size > dataFSize){
                        System.out.print("invalid position");
                        loadOK = false;  //invalid position
                    }

                    if(loadOK){
                        radat.seek(offset);
                        byte[] data = new byte[size];
                        radat.read(data);
                        inputStream = new ByteArrayInputStream(data);
                    }
                }
            } catch (IOException e) {
            }
        }

        try {
            if(radat != null)
                radat.close();

            if(raidx != null)
                raidx.close();

        } catch (IOException e) {

        }

        return inputStream;
    }

    /**
     * Reads a whole per-tile file after skipping its leading header bytes, and returns null when
     * the file is missing or reading fails.
     */
    private ByteArrayInputStream readSingleFileFromDisc(final int mapType, final int z, final int x, final int y) {

        File file = new File(getPath(z, x), getFName(mapType, y));

        try {
            if (file.exists()) {

                InputStream is = new FileInputStream(file);

                is.skip(bufferDummy.length);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteChunk = new byte[16384]; // Or whatever size you want to read in at a time.
                int n;

                while ((n = is.read(byteChunk, 0, 16384)) != -1) {
                    baos.write(byteChunk, 0, n);
                }

                baos.flush();
                is.close();

                return new ByteArrayInputStream(baos.toByteArray());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
