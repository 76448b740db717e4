/*
 * Application subclass that records itself in a static field, so static accessors such as
 * context() and getActivity() work from any screen or service without a Context being passed
 * around. Static fields carry the front screen, its type, the start flag and the last track point
 * between screens. Instance fields hold helpers that are created on first use: the variant
 * implementation, the default functions, the crash handler, the push validator and the photo
 * queue. Start-up runs onCreate first, then init() (possibly more than once), then
 * validateProducts(), which puts the store status into the shared configuration. Abstract hooks
 * let each variant supply its config class, service classes, regions and start screen.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityLicense;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.db.Database;
import sollerix.lib.fcm.FcmValidator;
import sollerix.lib.log.CustomExceptionHandler;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.Ign;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.SolleRix;
import sollerix.lib.photos.Photos;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.search.SearchProvider;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.storage.Storage;
import sollerix.lib.store.LicensingServiceControler;
import sollerix.lib.store.data.Skus;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.utils.LocaleUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.json.JSONObject;
import org.oscim.android.MapView;

import org.oscim.android.AndroidAssets;
import org.oscim.android.canvas.AndroidGraphics;

/**
 * The application: holds the variant's implementation, the foreground activity, the crash logger
 * and the services the screens start. A variant names its BuildConfig, services, regions and
 * start screen by overriding the abstract hooks.
 */
public abstract class AppBase extends Application {

    /**
     * Assigned in the constructor and again in onCreate; instance() and context() return null only
     * before the platform has constructed the application.
     */
    private static AppBase instance;
    /**
     * Set only through setActivity and cleared by exit(); as a static it keeps the screen
     * referenced until one of these replaces it.
     */
    private static FragmentActivity activity;
    /**
     * Starts as None and goes back to None in exit().
     */
    private static Shared.AppActivityType appActivityType = Shared.AppActivityType.None;
    private static boolean startedFromStart;
    private static TrackPoint lastTrackPoint;

    private AppImplementation appImplementation;
    private IAppFunctions appFunctions;
    private CustomExceptionHandler customExceptionHandler;
    private FcmValidator fcmValidator;
    private Photos photos;
    /**
     * Becomes true after the first init(); later init calls then skip the tile-limit setup, which
     * validateProducts still refreshes on its own.
     */
    private boolean initialized;

    public AppBase() {
        super();
        // Assigned before onCreate too, so code that runs between construction and onCreate
        // already finds a non-null instance.
        instance = this;
    }

    // region Variant hooks

    public abstract Class<?> getConfigClass();

    /**
     * The service class that getAdventureService wraps in an Intent.
     */
    public abstract Class<?> getAppAdventureService();

    /**
     * The service class that getTileDownloadService wraps in an Intent, together with the force
     * flag.
     */
    public abstract Class<?> getAppTileDownloadService();

    /**
     * isValidMap and getDefaultMap scan this array in order, so the first matching region decides
     * the default map.
     */
    public abstract MapRegion[] getMapRegions();

    public abstract Class<?> getStartUpActivity();

    /**
     * Called by getAppImplementation on first use; if it returns null it is called again on the
     * next access.
     */
    protected abstract AppImplementation createAppImplementation();

    public abstract int getStartActivityResource();

    // endregion

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // VTM's graphics and assets backend, used by the map icons before any map view exists
        AndroidGraphics.init();
        // The assets backend gets the application context, which lives as long as the process,
        // rather than any screen.
        AndroidAssets.init(this);
        LocaleUtils.updateConfig(this);
        // The trail signs of the assets, which trail descriptions and the map's trail panel show.
        TrailSigns.init(this);
        // Built before it is installed, so it keeps the platform handler and passes crashes on.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(getCustomExceptionHandler());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change hands the app a new Configuration, so the locale update made in
        // onCreate is repeated here.
        LocaleUtils.updateConfig(this);
    }

    // region Static access

    public static AppBase instance() {
        return instance;
    }

    public static Context context() {
        return instance;
    }

    /**
     * System.gc is only a request; the runtime may ignore it.
     */
    public static void gc() {
        System.gc();
    }

    public static FragmentActivity getActivity() {
        return activity;
    }

    public static void setActivity(FragmentActivity value) {
        activity = value;
    }

    public static Shared.AppActivityType getAppActivityType() {
        return appActivityType;
    }

    public static void setAppActivityType(Shared.AppActivityType value) {
        appActivityType = value;
    }

    public static boolean isStartedFromStart() {
        return startedFromStart;
    }

    public static void setStartedFromStart(boolean value) {
        startedFromStart = value;
    }

    public static void setLastTrackPoint(TrackPoint point) {
        lastTrackPoint = point;
    }

    /**
     * True for the maker's own builds, whose package names start with "sollerix.".
     */
    public static boolean isSollerix() {
        return context().getPackageName().startsWith("sollerix.");
    }

    /**
     * Uses the application context's window manager, so it works without any screen open.
     */
    public static Display getdDeviceDisplay() {
        WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return context().getResources().getDisplayMetrics();
    }

    /**
     * Pixels per dp; for example 2.0 on a 320 dpi screen, where 24 dp becomes 48 px.
     */
    public static float getDisplayDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * Starts a service; a foreground start is needed from Android O on when the app may be in the
     * background, and the service then calls startForeground itself.
     */
    public static void setService(Intent intent, boolean foreground) {
        // A null intent is ignored, so callers can pass a hook's result directly.
        if (intent == null)
            return;
        Context c = context();
        // startForegroundService exists only from API 26, so the version check also keeps older
        // devices on startService. For example, foreground true on API 25 takes startService, and
        // foreground false always does.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.startForegroundService(intent);
        else
            c.startService(intent);
    }

    // endregion

    // region Start-up and licence

    /**
     * Opens the databases and the first-run state. Called again after the permissions are granted,
     * since the databases live in storage that needs them.
     */
    public void init() {
        Preferences.instance().initLanguage();
        // Opened on every call; only the tile-limit setup below is limited to the first call.
        Database.init();
        // the offline maps live in the private maps/ folder until the user picks another (DialogMapPath)
        if (Preferences.getMapPath().length() == 0)
            Preferences.setMapPath(Storage.getPrivatePath() + "maps" + File.separator);
        // Only on the first call; afterwards validateProducts recomputes the limit whenever the
        // store status changes.
        if (!initialized)
            Shared.initTileDownloadLimit();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Start-up check of the products: the variant validates its store (starting the licensing
     * service when nothing is known yet), the periodic catalogue refresh is scheduled, and the
     * feature flags and tile limit follow the store.
     */
    public void validateProducts() {
        // setStoreStatus ignores null, so if validateStore returns null the previous store, and
        // with it the product flags, stays in place.
        Shared.getConfig().setStoreStatus(getAppImplementation().validateStore());
        new LicensingServiceControler(context()).run();
        // Runs after setStoreStatus so the limit is computed from the updated product flags.
        Shared.initTileDownloadLimit();
    }

    /**
     * The map screen can be reached without the start screen; it asks for the licence agreement
     * when it was never accepted, and otherwise takes the stored purchases as the store status.
     */
    public void checkLicenseApp(Activity activity) {
        // The licence screen opens only when getShowLicenseAgreement returns false. Its answer
        // reaches this activity's onActivityResult under ARGS_LICENSE_AGREEMENT, and the store
        // status is left unchanged on that path.
        if (!Preferences.instance().getShowLicenseAgreement()) {
            activity.startActivityForResult(new Intent(activity, ActivityLicense.class), ActivityLicense.ARGS_LICENSE_AGREEMENT);
            return;
        }
        // A null store from Skus leaves the previous status, because setStoreStatus skips null.
        Shared.getConfig().setStoreStatus(new Skus().getStore());
    }

    /**
     * Ends the process when the map was the whole app; a running recording keeps it alive.
     */
    public void exit() {
        // Cleared before the tracking check, so even when a recording keeps the process alive, no
        // finished screen stays referenced.
        activity = null;
        appActivityType = Shared.AppActivityType.None;
        if (Tracker.tracking())
            return;
        // Ends the process at once, services included, without the normal activity and service
        // callbacks.
        Process.killProcess(Process.myPid());
    }

    // endregion

    // region Variant objects

    public AppImplementation getAppImplementation() {
        // Created on first use and then reused for the life of the process.
        if (appImplementation == null)
            appImplementation = createAppImplementation();
        return appImplementation;
    }

    public IAppFunctions getAppFunctions() {
        if (appFunctions == null)
            appFunctions = createAppFunctions();
        return appFunctions;
    }

    /**
     * The base functions add nothing: no own search provider (the bottom-sheet search is used), no
     * own info screen (the standard app info opens), the default start icon, and the standard
     * adventure loading.
     */
    protected IAppFunctions createAppFunctions() {
        return new IAppFunctions() {
            @Override
            public SearchProvider createSearch(MapView mapView, SearchPointsLayer points, SearchLinesLayer lines) {
                return null;
            }

            @Override
            public Intent getAppInfoIntent(Activity activity, String applicationTag) {
                return null;
            }

            @Override
            public int getStartButtonIcon() {
                return 0;
            }

            @Override
            public boolean loadAdventure(Adventure adventure, JSONObject object) {
                return false;
            }
        };
    }

    public CustomExceptionHandler getCustomExceptionHandler() {
        if (customExceptionHandler == null)
            customExceptionHandler = new CustomExceptionHandler(this, Storage.getDataPath() + File.separator + "logs");
        return customExceptionHandler;
    }

    public FcmValidator getFcmValidator() {
        if (fcmValidator == null)
            fcmValidator = new FcmValidator();
        return fcmValidator;
    }

    /**
     * The photos queued for download, shared by the download screens and the adventure manager.
     */
    public Photos getPhotos() {
        if (photos == null)
            photos = new Photos();
        return photos;
    }

    public Site createSite() {
        return new Site();
    }

    public SvgBitmap.ViewType getSitesMapIconSize() {
        return SvgBitmap.ViewType.Map;
    }

    public int getStartPoisIcon() {
        return R.drawable.ic_menu_pois_color;
    }

    /**
     * Base address of the sites data; a variant declares it as SiteUrl in its BuildConfig.
     */
    public String getSiteUrl() {
        return Shared.getConfig().siteUrl();
    }

    /**
     * Returns the key under which a list screen stores its positions.
     */
    public String addListActivity(Object list) {
        // Only the runtime class's simple name is used, so every list of the same class shares one
        // key; a null list throws NullPointerException.
        return list.getClass().getSimpleName();
    }

    /**
     * Regions are chosen only where the variant supports them.
     */
    public boolean needsRegion() {
        return Shared.getConfig().supportsRegion();
    }

    /**
     * The IGN maps cover France; they are offered only when the app manages that region.
     */
    public boolean isValidMap(String key) {
        // Ign.MAP_KEY.equals(null) is false, so a null key also counts as valid.
        if (Ign.MAP_KEY.equals(key)) {
            for (MapRegion region : getMapRegions()) {
                if (region == MapRegion.France)
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The configured default map, else the region's own map (the paid SolleRix maps only when the
     * maps product is available), else "outdoors".
     */
    public String getDefaultMap(boolean greek) {
        // Example: with no DefaultMap and regions {Greece, France}, productMaps false skips Greece
        // and France yields Ign.RASTER_MAP; with productMaps true, Greece wins and greek picks
        // RASTER_GREEK.
        String map = Shared.getConfig().defaultMap();
        // The default for a missing DefaultMap field is an empty string, which falls through to
        // the region scan.
        if (map != null && map.length() > 0)
            return map;
        for (MapRegion region : getMapRegions()) {
            if (region == MapRegion.Greece && Shared.getConfig().productMaps())
                return greek ? SolleRix.RASTER_GREEK : SolleRix.RASTER_ENGLISH;
            if (region == MapRegion.France)
                return Ign.RASTER_MAP;
        }
        return "outdoors";
    }

    // endregion

    // region Services

    public Intent getTrackingService() {
        return new Intent(this, TrackingService.class);
    }

    public Intent getAdventureService(boolean withMap) {
        Intent intent = new Intent(this, getAppAdventureService());
        // The extra is stored inverted: withMap true puts REQUEST_SKIP_MAP false.
        intent.putExtra(AdventureService.REQUEST_SKIP_MAP, !withMap);
        return intent;
    }

    public Intent getTileDownloadService() {
        // A plain request is not forced.
        return getTileDownloadService(false);
    }

    public Intent getTileDownloadService(boolean force) {
        Intent intent = new Intent(this, getAppTileDownloadService());
        intent.putExtra(TileDownloadService.ARGS_FORCE, force);
        return intent;
    }

    // endregion
}
