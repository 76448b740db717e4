/*
 * Wraps a storage folder as a DocumentFile together with a numeric id that its owning list
 * assigns. Both constructors keep the folder only if it exists. Otherwise file stays null and
 * isValid() returns false, and then getName, getUri and toString would dereference null, so
 * callers check isValid first. A missing folder name is reported as an empty string, and toString
 * returns that name for spinner display.
 */
package sollerix.lib.exchange;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class StorageFolder {
    private DocumentFile file;
    private long id;

    public StorageFolder(File file) {
        DocumentFile doc = DocumentFile.fromFile(file);
        if (!doc.exists()) {
            return;
        }

        this.file = doc;
    }

    public StorageFolder(DocumentFile file) {
        if (!file.exists()) {
            return;
        }

        this.file = file;
    }

    public DocumentFile getFolder() {
        return file;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        String name = file.getName();

        return name == null ? "" : name;
    }

    public Uri getUri() {
        return file.getUri();
    }

    public boolean isValid() {
        return file != null;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
