/*
 * Builds the map folders of one volume when it is constructed: the shared maps folder under the
 * volume root, then the app's own folder, in that order. Each folder becomes a StoragePath, and
 * the one whose path equals mapPath is flagged. A volume always yields its entries in this order,
 * which SdCards relies on when it lists paths.
 */
package sollerix.lib.storage;

import android.content.res.Resources;

import java.io.File;

/**
 * One storage volume and the folders on it where maps can be kept: the shared "sollerix/maps"
 * folder and the app's own folder on the volume (private). Only existing, writable folders are
 * listed.
 */
public class SdCard {

    private final String path;
    private final StoragePaths paths = new StoragePaths();

    public SdCard(File appFolder, String mapPath, Resources resources) {
        this.path = ExternalStorage.getRootOfInnerSdCardFolder(appFolder);
        // The shared folder "sollerix/maps" under the volume root, added as not private.
        add(new File(path, "sollerix" + File.separator + "maps"), mapPath, resources, false);
        add(appFolder, mapPath, resources, true);
    }

    private void add(File folder, String mapPath, Resources resources, boolean _private) {
        // A separator is appended before the case-insensitive comparison, so mapPath must end with
        // one to match. For example, "/storage/x/sollerix/maps/" flags the shared folder of that
        // volume; the third argument is true only for the matching folder.
        String folderPath = folder.getAbsolutePath() + File.separator;
        paths.addPath(new StoragePath(folder, resources, folderPath.equalsIgnoreCase(mapPath), _private));
    }

    /** The root folder of the volume. */
    public String getPath() {
        return path;
    }

    public StoragePaths getPaths() {
        return paths;
    }
}
