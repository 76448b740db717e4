/*
 * File helpers built on java.io: folder creation, copying, recursive delete and size, whole-file
 * UTF-8 read and write, a shareable content Uri, and media-scanner notices. copyFile and saveFile
 * call createFolder first, so a missing parent folder does not make the stream fail to open.
 * readFile and saveFile absorb I/O errors, while copyFile passes them on to its caller.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.exchange.CachedFileProvider;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * A content Uri that other apps can be granted to read the file through, or null when the
     * app's file provider does not cover the file's folder.
     */
    public static Uri getUri(Context context, File file) {
        try {
            // FileProvider throws IllegalArgumentException when none of its configured paths holds
            // the file; that case becomes null, so callers must check the result.
            return androidx.core.content.FileProvider.getUriForFile(context, CachedFileProvider.getAuthority(), file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Creates the folder that will hold the file.
     */
    public static void createFolder(File file) {
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            // The result of mkdirs is not checked; if it fails, the FileOutputStream opened
            // afterwards throws instead.
            folder.mkdirs();
        }
    }

    public static void createFolder(String fileName) {
        createFolder(new File(fileName));
    }

    public static void copyFile(File source, File destination) throws IOException {
        createFolder(destination);
        // Both streams are closed on exit even when a read or write throws, and an existing
        // destination is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file, which ends the recursion. Children go first
        // because File.delete only removes empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Total size in bytes of a file, or of all files below a folder.
     */
    public static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // A plain file counts its length. For example, a folder with files of 10 and 20 bytes
            // and an empty subfolder gives 30.
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    /**
     * The file's text (UTF-8); "" when it is missing or unreadable.
     */
    public static String readFile(File file) {
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length up front. The loop reads until the buffer is
            // full or the stream ends early, and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes the text (UTF-8) over the file; failures are ignored.
     */
    public static void saveFile(File file, String text) {
        createFolder(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the media scanner that the file was written or deleted, so it shows up (or
     * disappears) when the device is browsed from a computer.
     */
    public static void refreshFile(File file) {
        Context context = AppBase.context();
        if (context == null) {
            return;
        }
        // Without an app context nothing is scanned. The null MIME type lets the scanner infer the
        // type from the file extension.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
