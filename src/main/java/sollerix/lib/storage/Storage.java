/*
 * Resolves the app's folders as paths or files under the private files folder. Every folder is
 * created the first time it is asked for through folder(), so callers can write to the result at
 * once. Some getters return a trailing separator and others do not, which callers must keep in
 * mind when they append names.
 */
package sollerix.lib.storage;

import sollerix.lib.AppBase;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files. Everything lives in the app's private files folder
 * (Context.getFilesDir()), which the app's file provider serves to other apps:
 * data/ (databases, help data, the regions list), info/ (region info books), backup/, export/,
 * cache/ and adventures/ (adventure list, adventure files, photos/, panoramas/).
 */
public class Storage {

    /** Name of the regions list, both as bundled asset and as downloaded file in the data folder. */
    public static final String APPS_XML_FILE = "topoguide_greece_apps.xml";

    /** The private files folder, with a trailing separator. */
    public static String getPrivatePath() {
        // The same as getInnerPath plus a separator.
        return getInnerPath() + File.separator;
    }

    /** The private files folder. */
    public static String getInnerPath() {
        return AppBase.context().getFilesDir().getAbsolutePath();
    }

    public static String getDataPath() {
        return folder("data").getAbsolutePath();
    }

    public static String getInfoPath() {
        return folder("info").getAbsolutePath();
    }

    public static String getBackupPath() {
        return folder("backup").getAbsolutePath();
    }

    /** Folder of exported files, with a trailing separator. */
    public static String getExportPath() {
        return folder("export").getAbsolutePath() + File.separator;
    }

    /** The shared Download folder (read below Android 11 only). */
    public static String getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /** The shared Documents folder (read below Android 11 only). */
    public static String getDocumentsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    public static String getAppsXmlPath() {
        // Adds its own separator because getDataPath returns none.
        return getDataPath() + File.separator + APPS_XML_FILE;
    }

    public static File getCacheFile(String name) {
        // The cache folder is created if missing; the file itself is not.
        return new File(folder("cache"), name);
    }

    /** The downloaded list of adventures. */
    public static File getAdventuresFile() {
        return new File(folder("adventures"), "adventures.json");
    }

    /** A file of one adventure, e.g. type "adventure", "photos" or "ext_pois". */
    public static File getAdventureFile(long id, String type) {
        // For example, id 12 with type "photos" gives "adventures/12_photos".
        return new File(folder("adventures"), id + "_" + type);
    }

    public static File getAdventurePhotoFile(String name) {
        return getAdventurePhotoFile(name, false);
    }

    /**
     * A photo file of the adventures, in photos/ or, for the views of a panorama, in panoramas/.
     * The name may be a link: its ':' and '/' become '_', so every photo is a file of that folder.
     */
    public static File getAdventurePhotoFile(String name, boolean panorama) {
        File folder = folder("adventures" + File.separator + (panorama ? "panoramas" : "photos"));
        // The pattern replaces ':', '/' and '\', e.g. "a:b/c.jpg" becomes "a_b_c.jpg", so the name
        // cannot reach into a subfolder.
        return new File(folder, name.replaceAll("[:/\\\\]", "_"));
    }

    private static File folder(String name) {
        File folder = new File(AppBase.context().getFilesDir(), name);
        // mkdirs also creates missing parents, e.g. adventures for adventures/photos.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
