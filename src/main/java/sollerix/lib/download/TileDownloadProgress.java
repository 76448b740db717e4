/*
 * Keeps the position of the last tile download and whether a full download finished, in static
 * fields mirrored into one preference string "zoom,x,y,completed,lastBuild". init parses that
 * string back, set writes the current position with the current completed flag and build, and
 * setCompleted stores either a finished marker or an empty string. A stored completion is dropped
 * once the app's versionCode is above the build that recorded it.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;

public class TileDownloadProgress {

    private static int zoom = 1;
    private static int x= 0;
    private static int y = 0;

    /**
     * The versionCode recorded at the last setCompleted; zero or less turns off the staleness
     * check in init.
     */
    private static int lastBuild = 1;

    private static boolean completed = false;

    public static void set(int zoom,int x,int y){
        TileDownloadProgress.zoom = zoom;
        TileDownloadProgress.x = x;
        TileDownloadProgress.y = y;

        String sCompleted = completed ? "1" : "0";

        // set(14, 8000, 5000) with completed false and lastBuild 1 stores "14,8000,5000,0,1".
        Preferences.instance().setLastDownload(TileDownloadProgress.zoom+","+TileDownloadProgress.x+","+TileDownloadProgress.y+","+sCompleted+","+lastBuild);
    }

    public static void reset(){
        TileDownloadProgress.zoom = 0;
        TileDownloadProgress.x = 0;
        TileDownloadProgress.y = 0;

        TileDownloadProgress.completed = false;
    }

    public static void init(){
        String progress = Preferences.instance().getLastDownload();
        // A null string leaves every field as it was.
        if (progress==null)
            return;
        String[] values = progress.split(",");
        // The empty string written by setCompleted(false) splits into one element, so the next
        // init resets.
        if (values.length < 4){
            TileDownloadProgress.reset();
            return;
        }
        TileDownloadProgress.zoom = getValue(values[0]);
        TileDownloadProgress.x = getValue(values[1]);
        TileDownloadProgress.y = getValue(values[2]);
        TileDownloadProgress.completed = getValue(values[3]) == 1;
        // Strings with only four fields keep the lastBuild already in memory.
        if (values.length > 4)
            lastBuild = getValue(values[4]);

        // A stored "0,0,0,1,40" read under versionCode 41 loads completed as false.
        if ((lastBuild > 0)&& (Shared.getConfig().versionCode() > lastBuild))
            TileDownloadProgress.completed = false;

    }
    public static boolean isValid(){
        // Any zero coordinate counts as invalid, so the completion marker never reads as a usable
        // position.
        if (zoom == 0)
            return false;
        if (x == 0)
            return false;
        if (y == 0)
            return false;

        return true;
    }

    /**
     * Unparsable text becomes 0, which isValid then rejects.
     */
    private static int getValue(String value){
        try
        {
            return Integer.parseInt(value);
        } catch(Exception e)
        {
            return 0;
        }
    }

    public static int getZoom() {
        // Reloads from preferences only when zoom is negative, which reset never produces.
        if (TileDownloadProgress.zoom<0)
            TileDownloadProgress.init();
        return TileDownloadProgress.zoom;
    }

    public static int getX() {
        if (TileDownloadProgress.zoom<0)
            TileDownloadProgress.init();
        return TileDownloadProgress.x;
    }

    /**
     * Not persisted until the next set call.
     */
    public static void setX(int x) {
        TileDownloadProgress.x = x;
    }

    public static int getY() {
        if (TileDownloadProgress.zoom<0)
            TileDownloadProgress.init();
        return TileDownloadProgress.y;
    }

    public static void setY(int y) {
        TileDownloadProgress.y = y;
    }

    public static boolean isCompleted() {
        return TileDownloadProgress.completed;
    }

    /**
     * false clears the stored string and max zoom, so init afterwards resets all fields.
     */
    public static void setCompleted(boolean completed,int maxZoom) {
        TileDownloadProgress.completed = completed;
        TileDownloadProgress.lastBuild = Shared.getConfig().versionCode();
        if (completed) {
            Preferences.instance().setLastDownload("0,0,0,1,"+lastBuild);
            Preferences.instance().setLastDownloadMaxZoom(maxZoom);
        }
        else {
            Preferences.instance().setLastDownload("");
            Preferences.instance().setLastDownloadMaxZoom(0);
        }
    }

    public static int getLastBuild() {
        return lastBuild;
    }

    public static void setLastBuild(int lastBuild) {
        TileDownloadProgress.lastBuild = lastBuild;
    }


}
