/*
 * Returns an identifier for the device. It gives the system's ANDROID_ID when there is one.
 * Otherwise it gives a UUID that is made on the first call and kept in a private preferences file,
 * so later calls return the same value until the app's data is cleared.
 */
package sollerix.lib.validation;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stable identifiers of this device.
 */
public class DeviceIDFactory {

    /**
     * This is the name of the preferences file; the key below has the same text but names the
     * entry inside that file.
     */
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * The system's ANDROID_ID; where the system gives none, the stored device UUID.
     */
    public static String getAndroidId() {
        Context context = AppBase.context();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? getDeviceUuid(context) : id;
    }

    /**
     * A UUID made once from ANDROID_ID (random when there is none) and kept in the preferences, so
     * it stays the same for the life of the installation.
     */
    public static synchronized String getDeviceUuid(Context context) {
        // The class-level lock stops two threads from both finding no entry and storing different
        // UUIDs. apply writes to disk later but updates the in-memory preferences at once, so the
        // next call sees the value.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREFS_DEVICE_ID, null);
        if (uuid != null) {
            return uuid;
        }

        // Reached only while nothing is stored. A name-based UUID turns the same ANDROID_ID into
        // the same value every time, while a random one differs on each run.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        uuid = (androidId == null || androidId.length() == 0)
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        prefs.edit().putString(PREFS_DEVICE_ID, uuid).apply();
        return uuid;
    }
}
