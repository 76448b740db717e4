/*
 * Builds the list of storage folders usable for data or media; construction fills it and refresh
 * rebuilds it. When the validator returns null permissions, folders come from public external
 * directories with the default names, and only for the Data or Both types. Otherwise each
 * persisted grant that passes the access checks becomes one folder. accessWrite decides whether
 * write or read access is required. Ids are 1-based positions in the list. Afterwards, default
 * names that no folder matches are queued for nextFolder, and each refresh builds a new adapter
 * that selects ifSelected by name.
 */
package sollerix.lib.exchange;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.UriPermission;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StorageFolders extends ArrayList<StorageFolder> {
    /**
     * Id for "no folder", shared with the adapter's empty placeholder row.
     */
    public static long CMD_FOLDER_NONE = -1;

    private final Context context;
    private final StorageValidator validator;
    private final ArrayList<String> otherFolders = new ArrayList<>();
    private final String[] defaultDataFolders = {Environment.DIRECTORY_DOCUMENTS, "sollerix"};
    private final String[] defaultMediaFolders = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM};
    private final boolean accessWrite;
    private StorageFolderAdapter adapter;

    public StorageFolders(final StorageValidator validator, boolean accessWrite) {
        this(AppBase.context(), validator, accessWrite);
    }

    public StorageFolders(final Context context, final StorageValidator validator, boolean accessWrite) {
        this.context = context;
        this.validator = validator;
        this.accessWrite = accessWrite;

        refresh(null);
    }

    public void refresh(String ifSelected) {
        super.clear();

        // With no context the list stays empty and no new adapter is built, so getAdapter keeps
        // returning the previous one, or null on the first build.
        if (context == null) {
            return;
        }

        ArrayList<String> folderNames = getDefaultDataFolderNames();
        List<UriPermission> permissions = validator.getPermissions();

        if (permissions == null) {
            // A Media-only validator gets no folders here, because getDefaultDataFolders resolves
            // names only for Data or Both.
            for (File file : getDefaultDataFolders(folderNames)) {
                StorageFolder folder = new StorageFolder(file);
                if (!folder.isValid()) {
                    continue;
                }

                addFolder(folder);
            }
        } else {
            for (UriPermission permission : permissions) {
                if (!isValid(permission)) {
                    continue;
                }

                DocumentFile document = null;
                try {
                    // fromTreeUri can throw for a URI that is not a tree; such grants are skipped.
                    document = DocumentFile.fromTreeUri(context, permission.getUri());
                } catch (Exception ignored) {
                }

                if (!isValid(document)) {
                    continue;
                }

                StorageFolder folder = new StorageFolder(document);
                if (!folder.isValid()) {
                    continue;
                }

                addFolder(folder);
            }
        }

        validate(folderNames);

        adapter = new StorageFolderAdapter(context, this);
        adapter.setSelected(ifSelected);
    }

    /**
     * Matches folders by exact name. For example, with the Data type and only a "Documents" folder
     * present, "sollerix" is queued in otherFolders.
     */
    private void validate(ArrayList<String> validNames) {
        for (String name : validNames) {
            boolean isValid = false;
            for (StorageFolder folder : this) {
                if (folder.getName().equals(name)) {
                    isValid = true;
                    break;
                }
            }

            if (!isValid) {
                otherFolders.add(name);
            }
        }
    }

    private void addFolder(StorageFolder folder) {
        // Ids run 1, 2, 3 in the order folders are added, so an id equals its index plus one and
        // never equals CMD_FOLDER_NONE.
        folder.setId(super.size() + 1);
        super.add(folder);
    }

    private ArrayList<String> getDefaultDataFolderNames() {
        ArrayList<String> result = new ArrayList<>();

        StorageValidator.DataTypeEnum type = validator.getDataType();

        if (type == StorageValidator.DataTypeEnum.Data ||
                type == StorageValidator.DataTypeEnum.Both) {
            result.addAll(Arrays.asList(defaultDataFolders));
        }

        if (type == StorageValidator.DataTypeEnum.Media ||
                type == StorageValidator.DataTypeEnum.Both) {
            Collections.addAll(result, defaultMediaFolders);
        }

        return result;
    }

    private ArrayList<File> getDefaultDataFolders(ArrayList<String> names) {
        ArrayList<File> result = new ArrayList<>();
        StorageValidator.DataTypeEnum type = validator.getDataType();

        if (type == StorageValidator.DataTypeEnum.Data ||
                type == StorageValidator.DataTypeEnum.Both) {
            for (String name : names) {
                File file = Environment.getExternalStoragePublicDirectory(name);
                if (isValid(file)) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    private boolean isValid(File file) {
        if (file != null && file.exists()) {
            return this.accessWrite ? file.canWrite() : file.canRead();
        }

        return false;
    }

    private boolean isValid(DocumentFile document) {
        if (document != null && document.exists()) {
            return this.accessWrite ? document.canWrite() : document.canRead();
        }

        return false;
    }

    /**
     * In read mode a grant with only write permission is also accepted; in write mode a write
     * grant is required.
     */
    private boolean isValid(UriPermission permission) {
        return accessWrite ? permission.isWritePermission() :
                permission.isWritePermission() || permission.isReadPermission();
    }

    public StorageFolderAdapter getAdapter() {
        return adapter;
    }

    /**
     * Removes and returns the first queued name, in default-name order, or null when none remain.
     */
    public String nextFolder() {
        if (otherFolders.size() == 0) {
            return null;
        }

        String result = otherFolders.get(0);
        otherFolders.remove(0);
        return result;
    }

    /**
     * Supplied by the caller. Returning null from getPermissions switches refresh to the direct
     * public-directory paths.
     */
    public interface StorageValidator {
        List<UriPermission> getPermissions();

        DataTypeEnum getDataType();

        enum DataTypeEnum {
            Data,
            Media,
            Both
        }
    }
}
