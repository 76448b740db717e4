/*
 * Describes one candidate storage folder and decides at construction whether it can be used. The
 * constructor records free and total space, taken from the parent folder when the folder does not
 * exist yet. It then marks the folder valid if a .nomedia file can exist there, removing anything
 * it created only for that test. Static helpers manage two marker files inside a folder: a
 * .nomedia file and a cd_version file holding a version string. The selected and private flags are
 * plain state that callers toggle later.
 */
package sollerix.lib.storage;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class StoragePath extends StorageListItem {
    
    private final File file;
    /**
     * Free space in bytes, measured once at construction and formatted into freeBytesString by
     * getSize; it is never refreshed.
     */
    private final long freeBytes;
    private final String freeBytesString;
    private final long totalBytes;
    private final String totalBytesString;
    private boolean emulated;
    
    /**
     * Becomes true only if a .nomedia file exists in the folder once the constructor's probe has
     * run.
     */
    private boolean valid = false;
    private boolean _private;
    
    private boolean selected;
        
    public StoragePath(File file, Resources resources, boolean selected, boolean _private) {
        this.file = file;
        this._private = _private;
        
        File f = file;
        boolean temp = false;
        
        if (!file.exists()) {
            // Measure space on the parent and remove the path again at the end
            temp = true;
            f = f.getParentFile();
        }
        
        // For a missing folder these figures describe the parent's filesystem. For example, a
        // missing /sdcard/app/data reports the space of /sdcard/app.
        this.freeBytes = f.getFreeSpace();
        this.freeBytesString = getSize(this.freeBytes);
        this.totalBytes = f.getTotalSpace();
        this.totalBytesString = getSize(this.totalBytes);
        this.selected = selected;
                
        // The path is valid if a .nomedia file can exist in it
        File noMediaFile = getNoMediaFile(file);
        boolean noMediaTemp = false;
        // An existing .nomedia counts as valid at once and is left in place. Otherwise mkdirs on
        // the .nomedia path creates the folder plus a directory named .nomedia. createNoMediaFile
        // then deletes that empty directory and writes an empty file in its place.
        if (!noMediaFile.exists()) {
            
            if (!file.exists()) {
                noMediaFile.mkdirs();
            }
            StoragePath.createNoMediaFile(noMediaFile);
            // noMediaTemp marks a file made only by this probe, so it is deleted again and a
            // user's own .nomedia is never removed.
            if (noMediaFile.exists()) {
                noMediaTemp = true;
            }
            
        }
        
        if (noMediaFile.exists()) {
            valid = true;
            if (noMediaTemp) {
                noMediaFile.delete();
            }
        }
        
        // A folder that did not exist before is deleted again. File.delete removes only an empty
        // directory, and the probe file is already gone by now.
        if (temp) {
            file.delete();
        }
        
    }
    
    public boolean isPrivate() {
        return this._private;
    }
    
    public void setPrivate(boolean value) {
        this._private = value;
    }
    
    public boolean isValid() {
        return this.valid;
    }
        
    public static File getVersionFile(File folder) {
        return new File(folder, "cd_version");
    }
    
    /**
     * Returns true only when the file was written. It returns false when the file already holds
     * the same version or when writing fails.
     */
    public static boolean createVersionFile(String folder, String version) {
        return createVersionFile(getVersionFile(new File(folder)), version);
    }
    
    public static void deleteVersionFile(String folder) {
        File file = getVersionFile(new File(folder));
        
        if (file.exists()) {
           file.delete();
        }
        
    }
    
    /**
     * A file with the same text is kept and reports false, so callers can tell whether anything
     * changed. A different version is deleted and rewritten. IOException is swallowed and yields
     * false.
     */
    private static boolean createVersionFile(File file, String version) {
        boolean result;
        OutputStream outputStream = null;
        
        result = false;
        
        try {
            
            if (file.exists()) {
                
                // readVersionFile joins lines without separators, so a file containing "1.2"
                // followed by a newline still equals "1.2".
                String ver = readVersionFile(file);
                if (ver.equals(version)) {
                    return false;
                }
                
                file.delete();
            } 
            
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            outputStream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            
            writer.write(version);           
            // Closing the writer flushes the text and closes the stream it wraps, so the later
            // stream close has nothing left to do.
            writer.close();
            outputStream.close();
            
            result = true;
        } catch (IOException e) {
        
        }
        
        return result;
    }
    
    /**
     * Yields an empty string both for an empty file and on any read failure, so callers cannot
     * tell the two apart.
     */
    private static String readVersionFile(File file) {
        String result;
        InputStream inputStream = null;
        
        result = "";
        
        try {
                        
            inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString = "";
            while ( (receiveString = reader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            result = stringBuilder.toString();
        } catch (IOException e) {
        
        }
        
        return result;
    }
    
    
    public static File getNoMediaFile(File folder) {
        return new File(folder, ".nomedia");
    }
    
    public static void createNoMediaFile(String folder) {
        File file = getNoMediaFile(new File(folder));
        createNoMediaFile(file);
    }
    
    /**
     * Always ends with a fresh empty file: an existing one is deleted first and missing parent
     * folders are created. Errors are swallowed, so callers must check exists() afterwards, as the
     * constructor does.
     */
    public static void createNoMediaFile(File file) {
        OutputStream outputStream;
        
        try {
            
            if (file.exists()) {
                file.delete();
            }
            
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            outputStream = new FileOutputStream(file);
            outputStream.close();
        } catch (IOException e) {
        
        }
    }
    
    public File getFile() {
        return file;
    }
    
    public long getFreeBytes() {
        return freeBytes;
    }
    
    public String getFreeBytesString() {
        return freeBytesString;
    }
    
    public long getTotalBytes() {
        return this.totalBytes;
    }
    
    public String getTotalBytesString() {
        return this.totalBytesString;
    }

    public boolean isEmulated() {
        return emulated;
    }
    
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    @Override
    public String toString() {
        String result = file.getAbsolutePath() + "\n\n";
        // Write permission is read at call time, not at construction.
        result += "Writable: " + (file.canWrite() ? "True" : "False") + "\n";
        return result;
    }
            
}
