/*
 * Base of the work item types: each subclass gives an export type, and savePhoto checks that a
 * stored photo reference still resolves.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public abstract class BaseWorkItem {
    public abstract int getExportType();

    protected boolean supportsPhoto() {
        return true;
    }

    /**
     * Null gives "", empty stays empty, and a URI that DocumentFile cannot resolve or that no
     * longer exists gives ""; otherwise the input comes back unchanged.
     */
    protected String savePhoto(final long id, final String photo, double lat, double lng) {
        if (photo == null) return "";
        if (photo.length() == 0) return photo;

        Uri inputFile = Uri.parse(photo);
        DocumentFile docFile = DocumentFile.fromSingleUri(AppBase.context(), inputFile);
        if(docFile == null) return "";
        if(!docFile.exists()) return "";

        return photo;
    }
}
