/*
 * Gathers process-wide state and lookups for the library. There is the lazily built AppConfig, a
 * static count of orientation locks that dialogs nest, and the tile zoom limit that purchases
 * raise. Intent builders give every screen the same stacking flags for the map, POI list, link and
 * info screens. The enumerations turn stored ints or keys back into constants, and each falls back
 * to a fixed default for unknown input rather than throwing. ExchangeFile also handles extensions,
 * export folders and MIME types for import and export.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityFavorites;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.store.data.Skus;
import sollerix.lib.utils.LocaleUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: the configuration, the intents of the main screens, orientation locking and
 * the enumerations used across the library.
 */
public class Shared {

    /**
     * NMEA numbers (PRN - 87) of the WAAS and EGNOS satellites, as Garmin receivers show them.
     */
    public static final List<Integer> WAAS_EGNOS_SATELLITES_GARMIN = Arrays.asList(33, 36, 37, 39, 44, 46, 48, 49, 51);

    /**
     * Built on the first getConfig call from the class AppBase reports, then reused for the life
     * of the process.
     */
    private static AppConfig config;
    /**
     * Stays at 20 until initTileDownloadLimit runs.
     */
    private static int tileDownloadLimit = 20;
    /**
     * Static, so one count is shared by every activity; it holds how many orientationPreserve
     * calls are still waiting for a reset.
     */
    private static int orientationLocks;

    public static AppConfig getConfig() {
        if (config == null)
            config = new AppConfig(AppBase.instance().getConfigClass());
        return config;
    }

    // region Intents

    /**
     * Brings an already running screen to the front instead of stacking a second copy; from a
     * service or notification it starts in a new task.
     */
    public static Intent createTopIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // CLEAR_TOP removes screens stacked above an existing instance, and SINGLE_TOP hands the
        // intent to that instance instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createMapIntent(Context context) {
        return createTopIntent(context, ActivityMap.class);
    }

    public static Intent createPoisIntent(Context context) {
        return createTopIntent(context, ActivityPois.class);
    }

    public static Intent createLinkPoiIntent(Context context) {
        // No top flags here, so each link opens a fresh screen on top of the current one.
        Intent intent = new Intent(context, ActivityLinkPoi.class);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The adventures list; the map adds the viewport bounds and reads the chosen adventure back.
     */
    public static Intent createAdventuresIntent(Context context) {
        return new Intent(context, ActivityFavorites.class);
    }

    public static Intent createAppInfoIntent(Context context) {
        return new Intent(context, AppBase.instance().getAppImplementation().getAppInfoClass());
    }

    // endregion

    // region Orientation

    /**
     * The screen orientation the activity shows now, as an ActivityInfo constant.
     */
    public static int getOrientation(Activity activity) {
        // Rotation is relative to the device's natural orientation. Example: in landscape,
        // ROTATION_90 gives SCREEN_ORIENTATION_LANDSCAPE and ROTATION_270 gives REVERSE_LANDSCAPE.
        // In portrait, ROTATION_180 gives REVERSE_PORTRAIT. Covering both pairs handles naturally
        // landscape devices too.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180
                ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Locks the current orientation while a dialog is open, so a rotation does not rebuild it.
     * Locks nest; each preserve needs a reset.
     */
    public static void orientationPreserve(Activity activity) {
        if (activity == null)
            return;
        // Each nested call locks again to whatever orientation is showing at that moment.
        activity.setRequestedOrientation(getOrientation(activity));
        orientationLocks++;
    }

    public static void orientationReset(Activity activity) {
        orientationReset(activity, false);
    }

    /**
     * Releases one lock; with all set every lock is released at once.
     */
    public static void orientationReset(Activity activity, boolean all) {
        // Example: two preserves leave the count at 2. The first reset drops it to 1 and the
        // screen stays locked; the second drops it to 0 and unlocks. Math.max keeps extra resets
        // from driving it negative.
        orientationLocks = all ? 0 : Math.max(0, orientationLocks - 1);
        // A null activity still lowers the count, so the lock balance stays correct even when the
        // screen is already gone.
        if (activity == null || orientationLocks > 0)
            return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // endregion

    // region Language

    public static String getLanguage() {
        return LocaleUtils.getLocale().getLanguage();
    }

    /**
     * Language and country, e.g. "el-GR", as the Bing servers take it.
     */
    public static String getFullLanguage() {
        Locale locale = LocaleUtils.getLocale();
        // Without a country only the language is returned, e.g. "el".
        if (locale.getCountry().length() == 0)
            return locale.getLanguage();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    // endregion

    // region Tile download limit

    /**
     * Highest zoom level that may be downloaded outside the selected regions.
     */
    public static int tileDownloadLimit() {
        return tileDownloadLimit;
    }

    /**
     * Owners of a region or pack (purchased or installed) may download two more levels outside
     * their regions; recomputed after every purchase.
     */
    public static void initTileDownloadLimit() {
        // Any installed or purchased SKU raises the limit from 20 to 22, two extra zoom levels.
        tileDownloadLimit = new Skus().getInstalledOrPurchasedCount() > 0 ? 22 : 20;
    }

    // endregion

    /**
     * A screen that can be switched to another region (adventure tag).
     */
    public interface AdventureTagObject {
        void setApplicationTag(AdventureTag tag);
    }

    /**
     * The running application as the store notifications show it.
     */
    public static class App {
        public static int getId() {
            // The unique id comes from the cached AppConfig.
            return getConfig().applicationUniqueId();
        }

        /**
         * A variant is a selected region other than the application's own root tag.
         */
        public static boolean hasVariant() {
            AppConfig c = getConfig();
            // All three must hold: region support, a selection, and the application tag not being
            // a root tag.
            return c.supportsRegion() && c.selectedTags().hasSelection() && !c.isRootTag(c.applicationTag());
        }

        public static Variant getVariant() {
            // The variant title is the selected tags' application text.
            return new Variant(getConfig().selectedTags().applicationText());
        }

        public static class Variant {
            private final String title;

            Variant(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }
        }
    }

    public enum AppActivityType {None, Start, Map}

    /**
     * Application types; the key is the ApplicationType value of a BuildConfig. Adventures and
     * Sites are region applications.
     */
    public enum AppType {
        /**
         * Each constant carries its numeric id, the key it is matched by, and whether it is a
         * region application.
         */
        None(0, "none", false), Adventures(1, "adventures", true), Sites(2, "sites", true),
        TopoNavigator(3, "toponavigator", false), Ubicarta(4, "ubicarta", false);

        private final int id;
        private final String key;
        private final boolean region;

        AppType(int id, String key, boolean region) {
            this.id = id;
            this.key = key;
            this.region = region;
        }

        public int getId() {
            return id;
        }

        /**
         * Only region types count; with the constants above the result is 2, from Sites.
         */
        public static int getMaxRegionId() {
            int max = 0;
            for (AppType t : values()) {
                if (t.region && t.id > max)
                    max = t.id;
            }
            return max;
        }

        /**
         * Matching ignores case; a null or unknown key fails every equalsIgnoreCase and gives
         * None.
         */
        public static AppType fromKey(String key) {
            for (AppType t : values()) {
                if (t.key.equalsIgnoreCase(key))
                    return t;
            }
            return None;
        }
    }

    public enum ProviderType {
        Sollerix("sollerix"), Api("api"), Ubicarta("ubicarta");

        private final String key;

        ProviderType(String key) {
            this.key = key;
        }

        /**
         * Unknown or null keys give Sollerix.
         */
        public static ProviderType fromKey(String key) {
            for (ProviderType t : values()) {
                if (t.key.equalsIgnoreCase(key))
                    return t;
            }
            return Sollerix;
        }
    }

    public enum MapType {Raster, MapsForge, VectorVtm, SolleRix}

    public enum MapFormat {
        Tiles("tiles"), ZipTiles("ziptiles");

        private final String key;

        MapFormat(String key) {
            this.key = key;
        }

        /**
         * Unknown or null keys give Tiles.
         */
        public static MapFormat fromKey(String key) {
            for (MapFormat f : values()) {
                if (f.key.equalsIgnoreCase(key))
                    return f;
            }
            return Tiles;
        }
    }

    public enum CoordinatesType {
        DD(0, R.string.label_settings_position_info_dd), DMM(1, R.string.label_settings_position_info_dmm),
        DMS(2, R.string.label_settings_position_info_dms), UTM(3, R.string.label_settings_position_info_utm),
        EGSA(4, R.string.label_settings_position_info_egsa);

        private final int value;
        private final int stringId;

        CoordinatesType(int value, int stringId) {
            this.value = value;
            this.stringId = stringId;
        }

        public int getIntValue() {
            return value;
        }

        public int getStringId() {
            return stringId;
        }

        /**
         * Unknown values give DD.
         */
        public static CoordinatesType getValue(int value) {
            for (CoordinatesType t : values()) {
                if (t.value == value)
                    return t;
            }
            return DD;
        }
    }

    public enum StatisticsType {
        TypeA(0), TypeB(1), TypeC(2);

        private final int value;

        StatisticsType(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        /**
         * Unknown values give TypeA.
         */
        public static StatisticsType getValue(int value) {
            for (StatisticsType t : values()) {
                if (t.value == value)
                    return t;
            }
            return TypeA;
        }
    }

    /**
     * Track colouring: one colour, or a gradient over speed, slope, altitude, pace or accuracy.
     * The id is also the position in the colour spinner.
     */
    public enum TrackColor {
        Solid(0), Speed(1), Slope(2), Altitude(3), Pace(4), Accuracy(5);

        private final int id;

        TrackColor(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Unknown ids give Solid, the first spinner entry.
         */
        public static TrackColor fromId(int id) {
            for (TrackColor c : values()) {
                if (c.id == id)
                    return c;
            }
            return Solid;
        }
    }

    /**
     * Track simplification levels; the value is the Douglas-Peucker tolerance in metres.
     */
    public enum GeneralizationTypeEnum {
        None(0, R.string.generalization_none), Mild(2, R.string.generalization_mild),
        Middle(5, R.string.generalization_middle), Heavy(10, R.string.generalization_heavy);

        private final int value;
        private final int stringId;

        GeneralizationTypeEnum(int value, int stringId) {
            this.value = value;
            this.stringId = stringId;
        }

        public int value() {
            return value;
        }

        public int stringId() {
            return stringId;
        }

        /**
         * The long is compared with the int tolerances; an unlisted value such as 3 gives None.
         */
        public static GeneralizationTypeEnum fromValue(long value) {
            for (GeneralizationTypeEnum g : values()) {
                if (g.value == value)
                    return g;
            }
            return None;
        }
    }

    /**
     * Exchange file formats with their extension, export folder and MIME type. The id is one
     * based; commonExport lists the formats the export dialog offers, in id order.
     */
    public enum ExchangeFile {
        /**
         * A zero text or description id means the constant has no string resource for that part.
         */
        None(0, "", "", "application/octet-stream", 0, 0),
        KML(1, ".kml", "KML", "application/vnd.google-earth.kml+xml", R.string.label_import_file_type_kml, R.string.exchange_kml_desc),
        KMZ(2, ".kmz", "KML", "application/vnd.google-earth.kmz", R.string.label_import_file_type_kmz, R.string.exchange_kmz_desc),
        GPX(3, ".gpx", "GPX", "application/gpx+xml", R.string.label_import_file_type_gpx, R.string.exchange_gpx_desc),
        ZIP(4, ".zip", "KML", "application/zip", 0, 0),
        TML(5, ".tml", "TML", "application/xml", 0, 0),
        DBK(6, ".dbk", "TML", "application/octet-stream", R.string.label_import_file_type_dbk, 0),
        DBX(7, ".dbx", "TML", "application/octet-stream", R.string.label_import_file_type_dbx, 0),
        DBZ(8, ".dbz", "TML", "application/zip", 0, 0);

        private final int id;
        private final String extension;
        private final String folder;
        private final String mime;
        private final int textId;
        private final int descriptionId;

        ExchangeFile(int id, String extension, String folder, String mime, int textId, int descriptionId) {
            this.id = id;
            this.extension = extension;
            this.folder = folder;
            this.mime = mime;
            this.textId = textId;
            this.descriptionId = descriptionId;
        }

        public String getExtension() {
            return extension;
        }

        public String getFolder() {
            return folder;
        }

        public String getMime() {
            return mime;
        }

        public int getTextId() {
            return textId;
        }

        public int getDescriptionId() {
            return descriptionId;
        }

        /**
         * Adds the extension unless the name already ends with it.
         */
        public String getFileName(String name) {
            // Only the name is lowercased, since every extension constant is lowercase. Example:
            // "Route.GPX" with GPX stays unchanged. None's empty extension matches every name, so
            // names pass through.
            if (name.toLowerCase(Locale.ROOT).endsWith(extension))
                return name;
            return name + extension;
        }

        /**
         * Replaces the extension of a file name (or adds it when there is none).
         */
        public String changeExtention(String fileName) {
            // Comparing with the last separator ignores dots in folder names. Example:
            // "maps.v2/track" with KML has dot < sep, so the result is "maps.v2/track.kml". With
            // neither a dot nor a separator both indices are -1 and the extension is simply
            // appended.
            int dot = fileName.lastIndexOf('.');
            int sep = fileName.lastIndexOf(File.separatorChar);
            if (dot > sep)
                fileName = fileName.substring(0, dot);
            return fileName + extension;
        }

        public static ExchangeFile[] commonExport() {
            return new ExchangeFile[]{KML, KMZ, GPX};
        }

        public static ExchangeFile fromInt(int id) {
            for (ExchangeFile f : values()) {
                if (f.id == id)
                    return f;
            }
            return None;
        }

        /**
         * The extension is taken with its dot, e.g. ".kml"; case is ignored.
         */
        public static ExchangeFile fromExtention(String extension) {
            if (extension == null)
                return None;
            // Adding the dot lets "kml" and ".kml" both match.
            if (!extension.startsWith("."))
                extension = "." + extension;
            for (ExchangeFile f : values()) {
                // None is skipped so it is only ever returned as the fallback.
                if (f != None && f.extension.equalsIgnoreCase(extension))
                    return f;
            }
            return None;
        }

        public static ExchangeFile fromFile(File file) {
            if (file == null)
                return None;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Only the text after the last dot counts: "trail.backup.kmz" gives KMZ, and a name
            // with no dot gives None.
            return dot < 0 ? None : fromExtention(name.substring(dot));
        }
    }
}
