/*
 * Downloads one map type's archive to a file under the map path, then unpacks it into single tiles
 * saved through TnMapStorage, each step on its own background thread. A caller runs download,
 * waits for onStop with isComplete true, then calls extract on the same handler, because download
 * may turn useWebFileFormat off and that flag picks the zip reader or the packed binary reader.
 * Worker threads write app, version and the zoom bounds back into the handler and report through
 * the listener. A static stopped flag, cleared on each start and set by stop, lets any running
 * worker end early.
 */
package sollerix.lib.download;

import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapHandler {

    /**
     * Static, so stop halts the workers of every handler at once; download and extract clear it
     * before starting a thread, so a stop issued before that call has no effect.
     */
    private static boolean stopped = false;
    private String app;
    /**
     * Filled in only by the extract workers; maxZoom is what raiseStop hands to onStop, so it
     * stays zero after a download on a fresh handler.
     */
    private int version, minZoom,maxZoom;
    private Version.VersionData versionData;
    private final MapItem map;
    private ProgressInterface listener;
    /**
     * True means the archive is a zip read by ExtractRunnableNewFormat; DownloadRunnable sets it
     * false when it uses the fallback address, which serves the packed format.
     */
    private boolean useWebFileFormat = true;
    private final String mapFile;
    /**
     * Copied over the first eight bytes of every tile in the packed format.
     */
    private static final byte[] startBytes = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

    public boolean isUseWebFileFormat() {
        return useWebFileFormat;
    }

    public void setUseWebFileFormat(boolean useWebFileFormat) {
        this.useWebFileFormat = useWebFileFormat;
    }

    MapHandler(MapItem map,Version.VersionData versionData) {
        super();
        this.map = map;
        // For map type 3 this gives the application tag plus "_3.map"; the same name is used for
        // the local file and the fallback download path, so download and extract of one type meet
        // at one file.
        this.mapFile = Version.getApplicationTag() + "_"+map.getType()+".map";

        this.versionData= versionData;
    }

    /**
     * Nothing is interrupted; workers only see the flag between tiles or between buffer reads.
     */
    public static void stop(){
        MapHandler.stopped = true;
    }

    private File getMapFile(){
        return new File(Preferences.getMapPath()+File.separator+this.mapFile);
    }

    /**
     * Returns at once after onStart on the calling thread; the outcome arrives later through
     * onStop on the worker thread.
     */
    public void download(ProgressInterface listener){
        MapHandler.stopped = false;
        this.listener = listener;
        this.raiseStart();
        File file = getMapFile();
        if (!file.exists()){
            file.delete();
        }
        DownloadRunnable downloader = new DownloadRunnable(this,file);
        downloader.start();
    }

    public void extract(ProgressInterface listener){
        MapHandler.stopped = false;
        this.listener = listener;
        this.raiseStart();
        File file = getMapFile();
        // With no archive on disk, onStop(false) is sent straight away and no thread starts.
        if (!file.exists()){
            this.raiseStop(false);
            return;
        }
        if (!this.useWebFileFormat) {
            ExtractRunnable extractor = new ExtractRunnable(this, file);
            extractor.start();
        } else{
            ExtractRunnableNewFormat extractor = new ExtractRunnableNewFormat(this, file);
            extractor.start();
        }
    }

    public String getApp() {
        return app;
    }

    public int getVersion() {
        return version;
    }

    public String getMapFileName() {
        return mapFile;
    }

    /**
     * Null when no versionData was given, which makes DownloadRunnable use the fallback address
     * and the packed format.
     */
    public String getDownloadURL(){

        if (this.versionData != null)
            return "https://downloads.example/" + this.versionData.getMap().getPath();
        else
            return null;
    }

    public MapItem getMap() {
        return map;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    private void raiseStart(){
        if (this.listener == null)
            return;

        this.listener.onStart();
    }
    private void raiseChange(long size,long downloaded){
        if (this.listener == null)
            return;

        this.listener.onChange(size,downloaded);
    }
    private void raiseStop(boolean isComplete){
        if (this.listener == null)
            return;

        this.listener.onStop(isComplete,this.maxZoom);
    }

    /**
     * Reads a zip whose entry paths encode the tile position, one tile per entry.
     */
    private static class ExtractRunnableNewFormat extends Thread{
        private final MapHandler handler;
        private final File file;
        ExtractRunnableNewFormat(MapHandler handler,File file){
            this.handler=handler;
            this.file= file;
        }
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            int mapType = handler.map.getType();
            long size = this.file.length();
            boolean complete = false;


            TnMapStorage storage = new TnMapStorage();
            ZipInputStream zin = null;
            FileInputStream finput = null;

            try{
                finput = new FileInputStream(this.file);
                zin = new ZipInputStream(finput);
                ZipEntry ze;
                ze = zin.getNextEntry();

                handler.app = handler.map.getName();
                // Index 0 of the first meta item's zoom array is the minimum and index 1 the
                // maximum; a missing item ends the run through the catch as incomplete.
                handler.minZoom = handler.versionData.getMap().getMeta().getItem()[0].getZoom()[0];
                handler.maxZoom = handler.versionData.getMap().getMeta().getItem()[0].getZoom()[1];

                byte[] buffer = new byte[1024];
                int count;
                while (ze != null) {

                    // Entry path segments carry the zoom level and the digits of x and y
                    String[] pieces = ze.getName().split("/");
                    int z = Integer.parseInt(pieces[1]);
                    // For an entry named "t/12/0/1/5/0/0/7.png", z is 12, x joins "0","1","5" into
                    // 15, and y joins "0","0" and "7" from "7.png" into 7.
                    int x = Integer.parseInt(pieces[2]+pieces[3]+pieces[4]);
                    String[] ints = pieces[7].split("\\.");
                    int y = Integer.parseInt(pieces[5]+pieces[6]+ints[0]);

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Minus one here marks the end of the current entry, not of the archive.
                    while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, count);
                    }

                    // Progress is estimated from how much of the file the zip reader has consumed,
                    // so it can run ahead of the tiles actually saved.
                    handler.raiseChange(size,size-finput.available());

                    storage.saveFileToDisc(output.toByteArray(),mapType,z,x,y);

                    // Checked after saving, so the tile already read is stored before the loop
                    // ends.
                    if (MapHandler.stopped){
                        break;
                    }

                    zin.closeEntry();
                    ze = zin.getNextEntry();
                }

                // True only when the entries ran out without a stop.
                complete= !stopped;

            }catch(Exception e){
                e.printStackTrace();
                complete = false;
            }finally{
                if (zin!=null){
                    try {
                        zin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (finput!=null){
                    try {
                        finput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The archive is removed in every outcome, so a failed or stopped extraction needs a
            // new download.
            this.file.delete();
            handler.raiseStop(complete);


        }
    }

    /**
     * Reads the packed format with big-endian DataInputStream: int version, int name length, UTF-8
     * name, signed byte min zoom, signed byte max zoom, then records of int zoom, int x, int y,
     * int length and tile bytes, ending at a zoom of 0 or at the end of the file.
     */
    private static class ExtractRunnable extends Thread{
        private final MapHandler handler;
        private final File file;
        ExtractRunnable(MapHandler handler,File file){
            this.handler=handler;
            this.file= file;
        }
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            int mapType = handler.map.getType();
            long size = this.file.length();
            boolean complete = false;


            TnMapStorage storage = new TnMapStorage();

            FileInputStream fileInput = null;
            DataInputStream input = null;
            try {
                fileInput = new FileInputStream(this.file);
                input =new DataInputStream(fileInput);

                handler.version = input.readInt();
                int length =input.readInt();
                // A name length of 4096 or more skips all tiles and leaves complete false.
                if (length < 4096){
                    byte[] data = new byte[length];
                    input.read(data,0,length);
                    handler.app = new String(data, StandardCharsets.UTF_8);
                    handler.minZoom = input.readByte();
                    handler.maxZoom = input.readByte();
                    while (fileInput.available() > 0){
                        int zoom = input.readInt();
                        if (zoom == 0)
                            break;
                        int tileX = input.readInt();
                        int tileY = input.readInt();
                        length = input.readInt();
                        // A negative length or one longer than the bytes left stops the run
                        // through the catch, reported as incomplete.
                        if (length < 0 || length > fileInput.available()){
                            throw new IOException("Invalid tile length: " + length);
                        }

                        data = new byte[length];
                        input.read(data,0,length);
                        // Restore the PNG signature at the start of the tile data
                        for (int i=0; i < startBytes.length; i++){
                            // A tile shorter than startBytes throws here and ends the run as
                            // incomplete.
                            data[i] = startBytes[i];
                        }

                        storage.saveFileToDisc(data,mapType,zoom,tileX,tileY);

                        handler.raiseChange(size,size-fileInput.available());

                        if (stopped){
                            break;
                        }
                    }
                    complete= !stopped;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if (input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileInput!=null){
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.file.delete();
            handler.raiseStop(complete);
        }
    }
    
    /**
     * Fetches the archive into the map file, reporting bytes against the server's content length.
     */
    private static class DownloadRunnable extends Thread{
        private final MapHandler handler;
        private final File file;
        DownloadRunnable(MapHandler handler,File file){
            this.handler=handler;
            this.file = file;
        }
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean complete = false;
            try{

                String uri = this.handler.getDownloadURL();
                // An empty or null address switches to the fallback location named after mapFile
                // and to the packed format, which extract then reads.
                if ((uri == null) || (uri.length() == 0)){
                    uri = "http://tiles.example/map_zip/" + handler.mapFile;
                    handler.setUseWebFileFormat(false);
                }

                URL url = new URL(uri);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                HttpURLConnection.setFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(30000);
                HttpURLConnection.setFollowRedirects(true);
                urlConnection.setInstanceFollowRedirects(true);
                // getContentLength is -1 when unknown; at 4096 or less nothing is written and
                // onStop reports false.
                long size = urlConnection.getContentLength();
                if (size > 4096) {

                    InputStream input = url.openStream();
                    FileOutputStream out = new FileOutputStream(this.file);
                    byte[] buffer = new byte[1024];
                    long downloaded = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1)
                    {
                        // Checked after a read, so the chunk just read is dropped and the partial
                        // file is deleted below.
                        if (stopped){
                            break;
                        }
                        downloaded += count;
                        new String(buffer, StandardCharsets.UTF_8);
                        out.write(buffer, 0, count);
                        handler.raiseChange(size,downloaded);
                    }
                    input.close();
                    out.close();
                    if (stopped){
                        this.file.delete();
                    } else{
                        complete = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                complete = false;
            }
            // maxZoom passed here is whatever an earlier extract left, zero on a fresh handler.
            this.handler.raiseStop(complete);
        }
    }

    /**
     * onStart runs on the caller's thread; onChange and onStop run on worker threads.
     */
    public interface ProgressInterface {
        void onStart();
        void onChange(long size,long downloaded);
        void onStop(boolean isComplete,int maxZoom);

    }

}
