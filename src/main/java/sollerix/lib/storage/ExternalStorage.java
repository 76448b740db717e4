package sollerix.lib.storage;

import java.io.File;

public class ExternalStorage {

    /**
     * The root folder of the storage volume that holds the given folder: the topmost readable
     * parent that still lies on the same volume (has the same total size).
     */
    public static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        long totalSpace = file.getTotalSpace();
        while (true) {
            File parent = file.getParentFile();
            if (parent == null || parent.getTotalSpace() != totalSpace || !parent.canRead()) {
                return file.getAbsolutePath();
            }
            file = parent;
        }
    }
}
