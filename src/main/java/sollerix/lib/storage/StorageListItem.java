/*
 * Formats byte counts for the entries of a storage list.
 */
package sollerix.lib.storage;

import java.util.Locale;

/**
 * Base of the entries of a storage list.
 */
public class StorageListItem {

    /**
     * The largest unit is TB, so bigger sizes stay in TB with a larger number.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * A byte count as text, e.g. 1536 gives "1.5 KB".
     */
    public String getSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 per step while another unit is left; e.g. 3221225472 bytes takes three
        // steps and gives "3.0 GB".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Values below 1024 print as a whole number, e.g. "512 B". Locale.US keeps a dot as the
        // decimal separator whatever the device language.
        return unit == 0 ? bytes + " " + UNITS[0] : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
