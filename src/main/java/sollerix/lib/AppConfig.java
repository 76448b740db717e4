/*
 * Reads a variant's build constants by reflection, looking up each public static field by name on
 * every call and giving it a typed default when the field is missing or has another type. The
 * product flags combine a build constant with the store status; that status starts with every flag
 * on and is replaced only by a non-null setStoreStatus. The selected region's tags are loaded
 * lazily, and where regions are supported they override the application's own tag and id. The
 * account settings are built once and cached.
 */
package sollerix.lib;

import sollerix.lib.appvariant.SelectedTags;
import sollerix.lib.appvariant.Store;
import sollerix.lib.signs.Sign;

import java.lang.reflect.Field;

/**
 * The variant's configuration, read from its BuildConfig (named by AppBase.getConfigClass()).
 * A field a variant does not declare takes the default given here. The store status from the
 * purchases narrows the product flags.
 */
public class AppConfig {

    /**
     * Account server of the apps; a variant may name its own as AccountUrl.
     */
    private static final String ACCOUNT_URL = "https://www.maps-provider.example/apps/account.php";

    /**
     * Every public static field read below comes from this class; if it is null, each lookup fails
     * inside field() and every answer is its default.
     */
    private final Class<?> buildConfig;
    /**
     * Default status until setStoreStatus receives a non-null store; productMaps and
     * productNavigation read it on every call.
     */
    private Store store = new Store(true, true, true);
    private SelectedTags selectedTags;
    /**
     * Set only while SelectedTags is being constructed inside tags().
     */
    private boolean loadingTags;
    private AccountSettings accountSettings;

    public AppConfig(Class<?> buildConfig) {
        this.buildConfig = buildConfig;
    }

    // region BuildConfig fields

    private Object field(String name) {
        // Any failure yields null and so the default: a missing field, a field that is not public,
        // or an instance field, where get(null) throws NullPointerException.
        try {
            Field f = buildConfig.getField(name);
            return f.get(null);
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean bool(String name, boolean def) {
        Object v = field(name);
        // A field of the wrong type also falls back; for example, a String "true" under a boolean
        // name returns def.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    private int integer(String name, int def) {
        Object v = field(name);
        return v instanceof Integer ? (Integer) v : def;
    }

    private String string(String name, String def) {
        Object v = field(name);
        return v instanceof String ? (String) v : def;
    }

    // endregion

    // region Application

    public String applicationId() {
        // Without APPLICATION_ID, the running package name is used.
        return string("APPLICATION_ID", AppBase.context().getPackageName());
    }

    public String applicationName() {
        return AppBase.context().getString(R.string.app_name);
    }

    public String versionName() {
        return string("VERSION_NAME", "");
    }

    public int versionCode() {
        return integer("VERSION_CODE", 0);
    }

    public String libVersion() {
        // Without LibVersion, the variant's own VERSION_NAME (or an empty string) is returned.
        return string("LibVersion", versionName());
    }

    public String vtmVersion() {
        return string("VtmVersion", "0.21.0");
    }

    public Shared.AppType applicationType() {
        return Shared.AppType.fromKey(string("ApplicationType", "none"));
    }

    public Shared.ProviderType applicationProvider() {
        return Shared.ProviderType.fromKey(string("ApplicationProvider", "sollerix"));
    }

    /**
     * The application's own tag, whatever region is selected.
     */
    public String applicationStaticTag() {
        return string("ApplicationTag", "");
    }

    public int applicationStaticUniqueId() {
        return integer("ApplicationUniqueId", 0);
    }

    /**
     * The tag of the selected region where regions are supported, else the application's own tag.
     */
    public String applicationTag() {
        // Example: with SupportsRegion false, the tags are never consulted and ApplicationTag is
        // returned. When tags() is null during loading, or the selected tag is null, the static
        // tag is returned as well.
        SelectedTags tags = supportsRegion() ? tags() : null;
        String tag = tags == null ? null : tags.applicationTag();
        return tag == null ? applicationStaticTag() : tag;
    }

    /**
     * The id of the selected region where one is selected, else the application's own id.
     */
    public int applicationUniqueId() {
        SelectedTags tags = supportsRegion() ? tags() : null;
        // Unlike applicationTag, which falls back only on a null tag, this falls back whenever
        // nothing is selected.
        if (tags == null || !tags.hasSelection())
            return applicationStaticUniqueId();
        return tags.applicationUniqueId();
    }

    /**
     * The root tag is the application's own tag (no region of its own chosen).
     */
    public boolean isRootTag(String tag) {
        // A null tag counts as root, and case is ignored, so "ABC" matches a static tag "abc".
        return tag == null || tag.equalsIgnoreCase(applicationStaticTag());
    }

    public boolean isTopoguideGreece() {
        return "sollerix.topoguide.greece".equals(applicationId());
    }

    public boolean isNationalParks() {
        return bool("NationalParks", false);
    }

    public boolean isDemo() {
        return bool("Demo", false);
    }

    public boolean goToMap() {
        return bool("GoToMap", false);
    }

    public boolean hasTools() {
        return bool("HasTools", true);
    }

    public int infoVersion() {
        return integer("InfoVersion", 1);
    }

    // endregion

    // region Regions and tags

    public boolean hasRegions() {
        return bool("HasRegions", false);
    }

    public boolean supportsRegion() {
        return bool("SupportsRegion", false);
    }

    public String regionsSourceUrl() {
        return string("RegionsSource", "");
    }

    public SelectedTags selectedTags() {
        return tags();
    }

    /**
     * Built on first use; while it loads, the tag answers fall back to the application's own.
     */
    private synchronized SelectedTags tags() {
        // If the constructor throws, finally clears the flag and selectedTags stays null, so the
        // next call tries again; the exception reaches the caller.
        if (selectedTags == null && !loadingTags) {
            loadingTags = true;
            try {
                // Built while holding the lock, so concurrent callers wait and receive the same
                // instance. A nested call from inside the constructor on this thread gets past the
                // re-entrant lock but sees loadingTags and gets null.
                selectedTags = new SelectedTags();
            } finally {
                loadingTags = false;
            }
        }
        return selectedTags;
    }

    public boolean adventuresSorted() {
        return bool("AdventuresSorted", false);
    }

    public String adventuresSortList() {
        return string("AdventuresSortList", "");
    }

    public boolean centerPoint() {
        return bool("CenterPoint", false);
    }

    // endregion

    // region Products and store

    public void setStoreStatus(Store store) {
        // Null is ignored, so a failed store check cannot clear a known status.
        if (store != null)
            this.store = store;
    }

    public boolean productMaps() {
        // Both must hold; for example, ProductMaps true with store.maps() false gives false.
        return bool("ProductMaps", false) && store.maps();
    }

    public boolean productNavigation() {
        return bool("ProductNavigation", false) && store.navigation();
    }

    // endregion

    // region Maps

    public String defaultMap() {
        return string("DefaultMap", "");
    }

    public String vectorMap() {
        return string("VectorMap", "");
    }

    /**
     * A variant may list the map ids it offers (comma separated) as Maps; without it every map is
     * offered.
     */
    public boolean filterMap(String mapId) {
        // The default is null rather than an empty string, so a missing field, like an empty one,
        // offers every map.
        String maps = string("Maps", null);
        if (maps == null || maps.length() == 0)
            return true;
        // Entries are trimmed but the comparison is case-sensitive and mapId itself is not
        // trimmed; "a, b" offers "a" and "b", and not "B".
        for (String id : maps.split(",")) {
            if (id.trim().equals(mapId))
                return true;
        }
        return false;
    }

    public Shared.MapFormat mapFormat() {
        return Shared.MapFormat.fromKey(string("MapFormat", "tiles"));
    }

    public boolean mapRegionDownload() {
        return bool("MapRegionDownload", false);
    }

    public boolean mapOverrideRegionDownload() {
        return bool("MapOverrideRegionDownload", false);
    }

    public boolean mapAdditionalDownload() {
        return bool("MapAdditionalDownload", false);
    }

    public boolean mapFirstDownload() {
        return bool("MapFirstDownload", false);
    }

    public boolean mapLimitToBoundary() {
        return bool("MapLimitToBoundary", true);
    }

    public boolean supportsMapNavigationMenu() {
        return bool("SupportsMapNavigationMenu", true);
    }

    // endregion

    // region Data

    public boolean supportsDatabase() {
        return bool("SupportsDatabase", true);
    }

    public String databaseAdventures() {
        return string("DatabaseAdventures", "adventures.db");
    }

    public String databaseSecond() {
        return string("DatabaseSecond", "signs.db");
    }

    public boolean supportsSigns() {
        return bool("SupportsSigns", false);
    }

    public Sign.Type signType() {
        // Only "complex", in any case, selects Complex; any other value, or a missing field, gives
        // Simple.
        return "complex".equalsIgnoreCase(string("SignType", "simple")) ? Sign.Type.Complex : Sign.Type.Simple;
    }

    public boolean tripService() {
        return bool("TripService", false);
    }

    public String siteUrl() {
        return string("SiteUrl", "");
    }

    // endregion

    // region Account and push messages

    public AccountSettings accountSettings() {
        // Built on the first call and reused; a missing AccountUrl falls back to ACCOUNT_URL.
        if (accountSettings == null)
            accountSettings = new AccountSettings(bool("AccountLogin", false), string("AccountUrl", ACCOUNT_URL));
        return accountSettings;
    }

    public boolean fcmConnect() {
        return bool("FcmConnect", true);
    }

    public String fcmAppId() {
        // Defaults to applicationId(), which itself falls back to the package name.
        return string("FcmAppId", applicationId());
    }

    public boolean fcmLocation() {
        return bool("FcmLocation", true);
    }

    public boolean fcmMailRequired() {
        return bool("FcmMailRequired", false);
    }

    public boolean locationSharing() {
        return bool("LocationSharing", true);
    }

    /**
     * Immutable pair of the login requirement and the server address.
     */
    public static class AccountSettings {
        private final boolean needsLogin;
        private final String url;

        public AccountSettings(boolean needsLogin, String url) {
            this.needsLogin = needsLogin;
            this.url = url;
        }

        public boolean needsLogin() {
            return needsLogin;
        }

        public String url() {
            return url;
        }
    }

    // endregion
}
