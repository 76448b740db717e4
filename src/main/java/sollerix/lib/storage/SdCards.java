/*
 * Lists one SdCard for each app files folder the platform reports and flattens their folders into
 * parallel arrays. getPaths and getPathInfos walk the cards and folders in the same order, so
 * entry i of each array describes the same folder.
 */
package sollerix.lib.storage;

import sollerix.lib.AppBase;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * The mounted storage volumes (internal first, then SD cards) with their map folders.
 */
public class SdCards extends ArrayList<SdCard> {
    private static final long serialVersionUID = 1L;

    public SdCards(String mapPath) {
        Context context = AppBase.context();
        // getExternalFilesDirs can return null entries for volumes that are not available; these
        // are skipped.
        for (File appFolder : ContextCompat.getExternalFilesDirs(context, null)) {
            if (appFolder != null) {
                add(new SdCard(appFolder, mapPath, context.getResources()));
            }
        }
    }

    /** The map folders of all volumes, each with a trailing separator. */
    public String[] getPaths() {
        ArrayList<String> result = new ArrayList<>();
        for (SdCard card : this) {
            for (StoragePath path : card.getPaths()) {
                // The trailing separator matches the form that SdCard compares against mapPath.
                result.add(path.getFile().getAbsolutePath() + File.separator);
            }
        }
        return result.toArray(new String[0]);
    }

    /** Free and total space of each folder of getPaths, e.g. "1.5 GB / 32.0 GB". */
    public String[] getPathInfos() {
        ArrayList<String> result = new ArrayList<>();
        for (SdCard card : this) {
            for (StoragePath path : card.getPaths()) {
                // Uses the same loop order as getPaths, so the index lines up with it.
                result.add(path.getFreeBytesString() + " / " + path.getTotalBytesString());
            }
        }
        return result.toArray(new String[0]);
    }
}
