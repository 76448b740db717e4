/*
 * Wraps either a plain java.io.File or a DocumentFile behind one type, so lists of importable
 * files can mix direct storage paths and document-tree entries. The enum tag chosen by the public
 * constructor decides which field every accessor reads, and the other field stays null. When the
 * chosen field is null, accessors return an empty string, null or 0 instead of failing. sortFiles
 * reorders a list in place, either by name or path or by modification time with the newest first.
 */
package sollerix.lib.exchange;

import sollerix.lib.AppBase;
import sollerix.lib.utils.FileUtils;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImportFile {

    public enum FileTypeEnum {
        File, DocumentFile
    }

    private final File file;
    private final DocumentFile documentFile;
    private final FileTypeEnum type;

    public ImportFile(File file) {
        this(FileTypeEnum.File, file, null);
    }

    public ImportFile(final DocumentFile file) {
        this(FileTypeEnum.DocumentFile, null, file);
    }

    /**
     * Each public constructor sets exactly one of file or documentFile, and type always names the
     * one that was set.
     */
    private ImportFile(final FileTypeEnum type, final File file, final DocumentFile documentFile) {
        this.type = type;
        this.file = file;
        this.documentFile = documentFile;
    }

    public FileTypeEnum getType() {
        return type;
    }

    public File getFile1() {
        return file;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public String getName() {
        String result = "";

        if (type == FileTypeEnum.File) {
            if (file != null) {
                result = file.getName();
            }
        } else {
            if (documentFile != null) {
                result = documentFile.getName();
            }
        }

        return result;
    }

    /**
     * For a DocumentFile this returns the URI string, not a filesystem path, so full-name sorting
     * compares URI text for those entries.
     */
    public String getAbsolutePath() {
        String result = "";

        if (type == FileTypeEnum.File) {
            if (file != null) {
                result = file.getAbsolutePath();
            }
        } else {
            if (documentFile != null) {
                result = documentFile.getUri().toString();
            }
        }

        return result;
    }

    /**
     * The File branch builds its URI through FileUtils with the app-wide context from AppBase, not
     * a caller-supplied one.
     */
    public Uri getUri() {
        Uri result = null;

        if (type == FileTypeEnum.File) {
            if (file != null) {
                result = FileUtils.getUri(AppBase.context(), file);
            }
        } else {
            if (documentFile != null) {
                result = documentFile.getUri();
            }
        }

        return result;
    }

    public long lastModified() {
        long result = 0;

        if (type == FileTypeEnum.File) {
            if (file != null) {
                result = file.lastModified();
            }
        } else {
            if (documentFile != null) {
                result = documentFile.lastModified();
            }
        }

        return result;
    }

    /**
     * A type of 0 sorts by name, or by absolute path when fullNames is true, and any other value
     * sorts newest first. Entries must be non-null because compare calls their accessors.
     */
    public static void sortFiles(ArrayList<ImportFile> files, int type, boolean fullNames) {
        Collections.sort(files, new FileSorter(type, fullNames));
    }

    private static class FileSorter implements Comparator<ImportFile> {
        private final int type;
        private final boolean full;

        FileSorter(int type, boolean full) {
            this.type = type;
            this.full = full;
        }

        @Override
        public int compare(ImportFile f1, ImportFile f2) {

            int result;

            if (this.type == 0) {
                if (this.full) {
                    result = f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
                } else {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    result = f1.getName().compareTo(f2.getName());
                }
            } else {
                // The operands are swapped on purpose to get descending order: if f1 has time 100
                // and f2 has 200, then 200 compared to 100 is positive, so f2 comes first.
                Long d1 = f2.lastModified();
                Long d2 = f1.lastModified();
                result = d1.compareTo(d2);
            }

            return result;
        }
    }
}
