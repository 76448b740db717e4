/*
 * Works out the root folder of the storage volume that holds a given folder, for SdCard.
 */
package sollerix.lib.storage;

import java.io.File;

public class ExternalStorage {

    /**
     * The root folder of the storage volume that holds the given folder: the part before the
     * app's "/Android/data/" folder, else the topmost readable parent that still lies on the same
     * volume (has the same total size).
     */
    public static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        // For example, "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0".
        int appFolderIndex = file.getAbsolutePath().indexOf("/Android/data/");
        // A match at index 0 would give an empty root, so that case falls through to the parent
        // walk instead.
        if (appFolderIndex > 0) {
            return file.getAbsolutePath().substring(0, appFolderIndex);
        }
        long totalSpace = file.getTotalSpace();
        while (true) {
            File parent = file.getParentFile();
            // The walk stops at the last folder before a parent that is missing, lies on another
            // volume or cannot be read.
            if (parent == null || parent.getTotalSpace() != totalSpace || !parent.canRead()) {
                return file.getAbsolutePath();
            }
            file = parent;
        }
    }
}
