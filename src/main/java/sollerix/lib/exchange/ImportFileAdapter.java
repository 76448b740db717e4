/*
 * Finds files with one import extension and shows their names in a list. Before Android 11 (API R)
 * it scans three fixed storage folders recursively through java.io.File and records each scanned
 * directory in info. From R on it walks document trees instead, using either the tree given to the
 * constructor or every persisted read grant. show() clears the old results, gathers new ones, puts
 * a header in front of info and then calls sort(), which also notifies the view. An empty result
 * becomes a single null entry that getView renders as the "no files" message.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportFileAdapter extends BaseAdapter {
    private final Context context;
    private final String defInfo;
    private final String noFiles;
    private final ArrayList<ImportFile> files;
    private final LayoutInflater inflater;
    /**
     * The tree root scanned on API R and later. Null means every persisted read grant is scanned.
     */
    private final DocumentFile file;
    /**
     * Newline-separated list of scanned directories. It is filled only by the java.io.File scan,
     * so on API R and later it stays empty.
     */
    private String info = "";

    public ImportFileAdapter(Context context) {
        this(context, null);
    }

    public ImportFileAdapter(Context context, DocumentFile file) {
        this.context = context;
        this.file = file;
        this.inflater = LayoutInflater.from(context);
        this.defInfo = context.getString(R.string.action_import_inform_dirs);
        this.noFiles = context.getString(R.string.action_import_no_files);
        this.files = new ArrayList<>();
    }

    /**
     * sortionOrder is passed on to ImportFile.sortFiles: 0 sorts by name and any other value sorts
     * newest first.
     */
    public void show(ImportType importType, int sortionOrder) {
        this.info = "";
        this.files.clear();
        String ext = importType.getExtention();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            show(new File(Storage.getExportPath() + File.separator + importType.getFolder()), ext);
            show(new File(Storage.getDownloadPath()), ext);
            show(new File(Storage.getDocumentsPath()), ext);
        } else {
            show(ext);
        }

        // The header is added only if some path was recorded. For example, "\n/a\n/b" becomes
        // defInfo followed by "\n/a\n/b".
        if (this.info.length() > 0) {
            this.info = this.defInfo + this.info;
        }

        sort(sortionOrder);
    }

    public void sort(int sortionOrder) {
        // The null placeholder gives the list one row, which getView turns into the noFiles text.
        if (this.files.size() == 0) {
            this.files.add(null);
        } else {
            ImportFile.sortFiles(this.files, sortionOrder, false);
        }

        super.notifyDataSetChanged();
    }

    private void show(String ext) {
        if (file == null) {
            // Each persisted read grant is treated as a tree root. A grant is skipped when
            // fromTreeUri throws or returns null.
            List<UriPermission> permissions = this.context.getContentResolver().getPersistedUriPermissions();
            DocumentFile file1;
            for (UriPermission permission : permissions) {
                if (permission.isReadPermission()) {
                    file1 = null;

                    try {
                        file1 = DocumentFile.fromTreeUri(context, permission.getUri());
                    } catch (Exception ignored) {
                    }

                    if (file1 == null) {
                        continue;
                    }

                    show(file1, ext);
                }
            }
        } else {
            show(file, ext);
        }
    }

    /**
     * Recursive walk of a document tree. Entries with a null name are skipped, and so are subtrees
     * named adventures, info or maps in any letter case. A file matches when the text from its
     * last dot, lowercased, is a suffix of ext; for example, "Route.KMZ" gives ".kmz", which
     * matches the KMZ extension.
     */
    private void show(DocumentFile file1, String ext) {
        if (file1 == null) {
            return;
        }

        if (file1.isDirectory()) {
            for (DocumentFile doc : file1.listFiles()) {
                String s = doc.getName();
                if (s != null && !s.equalsIgnoreCase("adventures") && !s.equalsIgnoreCase("info") && !s.equalsIgnoreCase("maps")) {
                    show(doc, ext);
                }
            }
            return;
        }

        String name1 = file1.getName();
        if (name1 == null) {
            return;
        }

        int i = name1.lastIndexOf(".");
        if (i < 0) {
            return;
        }

        String fileExt = name1.substring(i);
        if (ext.endsWith(fileExt.toLowerCase(LocaleUtils.getLocale()))) {
            this.files.add(new ImportFile(file1));
        }
    }

    /**
     * Every directory visited is appended to info, including a root that does not exist.
     * Subdirectories are recursed into. A file is accepted only if it is readable,
     * FileUtils.getUri returns a non-null URI and its extension matches in the same way as in the
     * document walk.
     */
    private void show(File file1, String ext) {
        if (file1 == null) {
            return;
        }

        this.info = this.info + "\n" + file1.getAbsolutePath();

        if (file1.exists() && file1.isDirectory()) {
            Locale locale = LocaleUtils.getLocale();
            File[] listFiles = file1.listFiles();
            // listFiles returns null when the directory cannot be listed, so nothing below it is
            // added.
            if (listFiles == null) {
                return;
            }

            for (File file2 : listFiles) {
                if (file2.isDirectory()) {
                    show(file2, ext);
                } else if (file2.canRead() && FileUtils.getUri(context, file2) != null) {
                    String name = file2.getName();
                    int i = name.lastIndexOf(".");
                    if (i >= 0 && ext.endsWith(name.substring(i).toLowerCase(locale))) {
                        files.add(new ImportFile(file2));
                    }
                }
            }
        }
    }

    public String getInfo() {
        return this.info;
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int position) {
        return this.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * A recycled view is reused only if its holder was built for the same position; otherwise a
     * new row is inflated. The text is set again on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        ImportFile item = this.files.get(position);

        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            if (holder.id != ((long) position)) {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_simple, null);
            holder = new Holder();
            holder.id = (long) position;
            holder.text = convertView.findViewById(R.id.txtValue);
            convertView.setTag(holder);
        }

        if (item == null) {
            holder.text.setText(this.noFiles);
        } else {
            holder.text.setText(item.getName());
        }

        return convertView;
    }

    private static class Holder {
        long id;
        TextView text;
    }

    /**
     * Each type holds an id, a label string resource, a dotted lowercase extension, the export
     * subfolder scanned before API R and an advanced flag that filter() uses to hide the type.
     */
    public enum ImportType {
        KML(0, R.string.label_import_file_type_kml, ".kml", "KML", false),
        KMZ(1, R.string.label_import_file_type_kmz, ".kmz", "KML", false),
        GPX(2, R.string.label_import_file_type_gpx, ".gpx", "GPX", false),
        DBK(3, R.string.label_import_file_type_dbk, ".dbk", "TML", true),
        DBX(4, R.string.label_import_file_type_dbx, ".dbx", "TML", true);

        private final String extention;
        private final int id;
        private final String folder;
        private final int textId;
        private final boolean advanced;

        ImportType(int id, int textId, String extention, String folder, boolean advanced) {
            this.id = id;
            this.textId = textId;
            this.extention = extention;
            this.folder = folder;
            this.advanced = advanced;
        }

        /**
         * The extension is taken from the last dot, or is the whole name when there is no dot,
         * lowercased with Locale.ROOT and compared exactly. For example, "track.GPX" gives ".gpx",
         * which is true, and "gpx" stays "gpx", which is false.
         */
        public static boolean hasValidExtention(String name) {
            if (name == null || name.length() == 0) {
                return false;
            }

            int i = name.lastIndexOf(".");
            String ext = (i >= 0 ? name.substring(i) : name).toLowerCase(Locale.ROOT);

            for (ImportType it : values()) {
                if (it.extention.equals(ext)) {
                    return true;
                }
            }

            return false;
        }

        public int getId() {
            return this.id;
        }

        public int getTextId() {
            return this.textId;
        }

        public String getExtention() {
            return this.extention;
        }

        public String getFolder() {
            return this.folder;
        }

        public boolean isAdvanced() {
            return this.advanced;
        }

        /**
         * An unknown id falls back to KML.
         */
        public static ImportType fromInt(int id) {
            for (ImportType it : ImportType.values()) {
                if (it.id == id) {
                    return it;
                }
            }

            return KML;
        }

        /**
         * Returns the non-advanced types in declaration order: KML, KMZ, GPX.
         */
        public static ImportType[] filter() {
            ArrayList<ImportType> types = new ArrayList<>();
            for (ImportType type : ImportType.values()) {
                if (!type.isAdvanced()) {
                    types.add(type);
                }
            }

            ImportType[] list = new ImportType[types.size()];
            types.toArray(list);
            return list;
        }
    }
}
