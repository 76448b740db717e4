/*
 * Lists the mapsforge files in the vector folder as map entries and marks the app's default file
 * among them. The folder path is cached in a static field that init fills from preferences and
 * getPath fills lazily, so every static helper sees the same folder. supportsVector is false when
 * preferences give no folder. initMaps lists plain .map files sorted by path and skips the _topo
 * and _contours companions. companion locates those companions next to a base file by swapping its
 * extension. The downloaded version of the default map is kept in a preference, and
 * checkDefaultMap resets it once the file is gone.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.map.lib.MapItems;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import org.oscim.core.Tile;

/**
 * Provider for the mapsforge vector maps (*.map) kept in the vector folder of the map path. The
 * app's own map, &lt;application static tag&gt;.map as VectorMapDownloader stores it, is the default
 * vector map. A map may come with companion files beside it: &lt;name&gt;_topo.map (topographic
 * data of a split map), &lt;name&gt;_contours.map and &lt;name&gt;_shader.db (hill shading tiles).
 */
public class Vector extends Map {

    /**
     * Prefix of every vector map id. getId adds it, and VectorMap strips it again to get the
     * display name.
     */
    public static final String VECTOR_PREFIX = "vector_";
    private static final String EXTENSION = ".map";
    private static final String TOPO = "_topo";
    private static final String CONTOURS = "_contours";
    private static final String SHADER = "_shader.db";
    /**
     * Preference key for the version of the downloaded default map; 0 means no version is
     * recorded.
     */
    private static final String PREFS_DEFAULT_VERSION = "vector_default_map_version";

    /**
     * Shared by all instances and static callers. It is null until init runs, and stays null when
     * no map folder is configured.
     */
    private static String path;
    private final String name;

    public Vector(Context context) {
        name = context.getString(R.string.map_vector_name);
    }

    @Override
    public String getName() { return name; }

    /**
     * Re-reads the vector folder from the map path preference and creates it.
     */
    public static void init() {
        // Overwrites the cached path on every call, so calling init again picks up a changed
        // preference. mkdirs also creates missing parent folders.
        path = Preferences.getMapVectorPath();
        if (path != null)
            new File(path).mkdirs();
    }

    public static String getPath() {
        // A null path triggers init. init can leave the path null when no folder is configured,
        // and then null is returned.
        if (path == null)
            init();
        return path;
    }

    /**
     * Vector maps need a map folder to live in.
     */
    public static boolean supportsVector() {
        return getPath() != null;
    }

    public static void setDefaultMapVersion(int version) {
        Preferences.instance().setInt(PREFS_DEFAULT_VERSION, version);
    }

    private static File getDefaultFile() {
        // The file name comes from the configuration's application static tag: tag "abc" gives
        // <folder>/abc.map.
        return new File(getPath(), Shared.getConfig().applicationStaticTag() + EXTENSION);
    }

    /**
     * Id of the default vector map, or null while it is not on the device.
     */
    public static String getDefaultMap() {
        // Folder support is checked first, so getDefaultFile is only reached when a folder exists.
        if (!supportsVector() || !getDefaultFile().exists())
            return null;
        return getId(getDefaultFile());
    }

    /**
     * A recorded default map whose file is gone (deleted, or the map folder changed) is
     * forgotten, so its version no longer counts as downloaded.
     */
    public static void checkDefaultMap(ActivityMap activity) {
        // Only a recorded non-zero version is reset, so nothing is written when no version was
        // ever recorded.
        if (Preferences.instance().getInt(PREFS_DEFAULT_VERSION, 0) != 0 && getDefaultMap() == null)
            setDefaultMapVersion(0);
    }

    public static File getTopoFile(String base) {
        return companion(base, TOPO + EXTENSION);
    }

    public static File getContoursFile(String base) {
        return companion(base, CONTOURS + EXTENSION);
    }

    public static File getSharderFile(String base) {
        return companion(base, SHADER);
    }

    /**
     * A companion shares the base path without its .map extension: /maps/alps.map with "_topo.map"
     * gives /maps/alps_topo.map. A null base, a base not ending in .map, or a companion that does
     * not exist all give null.
     */
    private static File companion(String base, String suffix) {
        if (base == null || !base.endsWith(EXTENSION))
            return null;
        File file = new File(base.substring(0, base.length() - EXTENSION.length()) + suffix);
        return file.exists() ? file : null;
    }

    private static String getId(File file) {
        String fileName = file.getName();
        // Expects a name ending in .map, as all callers' files do: alps.map becomes vector_alps.
        return VECTOR_PREFIX + fileName.substring(0, fileName.length() - EXTENSION.length());
    }

    /**
     * Id of the default map among this provider's maps, or null when it is not listed.
     */
    public String getDefaultVectorKey() {
        // Finds the entry whose sollerix flag initMaps set from the default-file match.
        for (MapItem item : getMaps()) {
            if (item.isSollerix())
                return item.getMapId();
        }
        return null;
    }

    @Override
    protected MapItems initMaps() {
        MapItems maps = new MapItems();
        // listFiles returns null for a missing folder or a read error, which yields an empty list.
        File[] files = supportsVector() ? new File(getPath()).listFiles() : null;
        if (files == null)
            return maps;
        // Sorting gives a stable order between calls, because listFiles guarantees none.
        Arrays.sort(files);
        File defaultFile = getDefaultFile();
        for (File file : files) {
            String fileName = file.getName();
            // Skips directories, files that are not .map, and the topo and contours companions.
            // Shader databases already fail the .map test.
            if (!file.isFile() || !fileName.endsWith(EXTENSION) || fileName.endsWith(TOPO + EXTENSION) || fileName.endsWith(CONTOURS + EXTENSION))
                continue;
            // File.equals compares abstract paths, so the default is recognised only when both
            // paths are spelled the same way.
            maps.add(new VectorMap(file, file.equals(defaultFile)));
        }
        return maps;
    }

    /**
     * One mapsforge file, read by VTM's map file source.
     */
    private static class VectorMap extends MapItem {
        private final String file;

        VectorMap(File file, boolean sollerix) {
            super("http://tile.openstreetmap.org", "", 0, 20, 0, 0);
            // Stored as an absolute path; getPath returns it and the description shows it.
            this.file = file.getAbsolutePath();
            this.sollerix = sollerix;
            mapId = getId(file);
            // The display name is the id without its prefix, which is the file name without .map.
            name = mapId.substring(VECTOR_PREFIX.length());
            description = this.file;
        }

        @Override
        public int getIcon() { return R.drawable.ic_menu_map; }

        @Override
        public String getPath() { return file; }

        /**
         * Tiles come from the file, not from a server.
         */
        @Override
        public String getTileUrl(Tile tile) { return null; }

        @Override
        public MapRegion[] getMapRegions() { return new MapRegion[]{MapRegion.Global}; }

        @Override
        public Shared.MapType getMapType() { return Shared.MapType.MapsForge; }
    }
}
