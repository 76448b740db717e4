/*
 * Keeps a list of StoragePath entries, accepting only folders that exist and passed the .nomedia
 * test, and ignoring any whose absolute path is already listed, so each folder appears once.
 */
package sollerix.lib.storage;

import java.util.ArrayList;

public class StoragePaths extends ArrayList<StoragePath>  {
    
    private static final long serialVersionUID = 3108337490201809059L;

    public void addPath(StoragePath path) {
                                       
        if (!path.getFile().exists()) {
            return;
        }
        
        if (!path.isValid()) {
            return;
        }

        for (StoragePath item : this) {
            if (item.getFile().getAbsolutePath().equals(path.getFile().getAbsolutePath())) {
                return;
            }
        }
        super.add(path);
        
    }
    
}
