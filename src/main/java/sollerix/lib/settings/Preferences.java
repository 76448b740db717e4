/*
 * Keeps the app's persistent settings in the default SharedPreferences of a context and exposes
 * them as typed getters and setters. The keys are the string constants at the end of the class,
 * and some are extended with a caller key, the current tile source or a map path. One instance is
 * created lazily by instance() or replaced by init(Context); the static helpers read the shared
 * preferences field directly, so one of those two must have run first. Single-value writes go
 * through setInt, setLong, setFloat, setBoolean or setString, which apply the edit in the
 * background, and getString turns an empty stored value into the default. The map path, mask, tile
 * source, app mask, adventure boundary, unit and speed systems are also cached in fields that
 * their setters keep in step.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.AppMapInfo;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.providers.TileValidator;
import sollerix.lib.routing.Route;
import sollerix.lib.store.data.Skus;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.oscim.core.MapPosition;

/**
 * Class that stores application settings.
 */
public class Preferences {

    /**
     * Areas limit returned by getAreasLimit when nothing is stored; stored and new values are
     * capped at maxAreaLimit, or at maxAreaLimitNP when the configuration is national-parks.
     */
    private static final int defaultAreaLimit = 5;
    /**
     * Default text for the sign reminder interval, also parsed as the fallback when the stored
     * text is not an integer.
     */
    private static final String defSignReminderInterval = "50";
    /**
     * Default scale text for vector map fonts; getVectorMapFont parses it and uses 1.0f if parsing
     * fails.
     */
    private static final String defVectorMapFont = "1.0";
    private static final int maxAreaLimit = 15;
    private static final int maxAreaLimitNP = 1000;
    /**
     * Default for getAppMask, fixed once in the constructor from the configuration's application
     * id.
     */
    private final int defAppMask;
    /**
     * Width in pixels of the settings menu icon, measured once in the constructor and returned by
     * getThumpnailSize.
     */
    private final int thumpnailSize;
    private final Context context;
    /**
     * Backing store that every typed getter and setter below reads and writes.
     */
    private final SharedPreferences settings;
    /**
     * Key of the map mask setting; unlike the other keys it is an instance field.
     */
    private final String mapMaskString = "mapMask";
    /**
     * These PDOP defaults are public ints, but the settings themselves are stored as text, so the
     * getters convert them with Integer.toString before reading.
     */
    public final static int defGpsPdopLimitTracking = 10;
    public final static int defGpsPdopLimitRouting = 20;
    /**
     * Raw default step for the off-track tolerance; getOffTrackingTollerance turns 0 into a factor
     * of 1.0.
     */
    public final static int defOffTrackingTollelarce = 0;
    /**
     * Single shared instance, written by instance() and init(Context) and read directly by the
     * static helpers.
     */
    private static Preferences preferences;
    /**
     * Cache for getMapMask; null or empty means the stored value is read again on the next call.
     */
    private String mapMask = null;
    /**
     * Cache for getAdventureBoundary, filled on first read and replaced or cleared by
     * setAdventureBoundary.
     */
    private Boundary adventureBoundary = null;

    /**
     * Instance for preference.
     */
    public static Preferences instance() {
        // Built on first use from the application context; later calls return the same object
        // until init replaces it.
        if (preferences == null) {
            preferences = new Preferences(AppBase.context());
        }
        return preferences;
    }

    /**
     * Acts as a once-per-day gate for each key: the first call on a given day stores that day's
     * number and returns false, and later calls on the same day return true. Only the day number
     * is compared, so a value stored on the same day a year earlier also counts as today. The
     * default 0 never matches, because day of year starts at 1.
     */
    public static boolean itemDownloaded(String key) {
        Preferences preferences = instance();
        int day = getDayOfYear();
        if (preferences.getInt(key, 0) == day) {
            return true;
        } else {
            preferences.setInt(key, day);
        }
        return false;
    }

    //region Map data

    public static void init(Context context) {
        // Replaces any existing instance, so the cached fields of the old one are dropped and the
        // constructor reruns its language and route source setup.
        preferences = new Preferences(context);
    }

    /**
     * This and the static helpers that follow use the preferences field without calling
     * instance(), so instance() or init must already have run.
     */
    public static String getMapName() {
        return preferences.getTileSource();
    }

    public static void setMapName(String value) {
        preferences.setTileSource(value);
    }

    public static String getMapPath() {
        return preferences.getMapPathInner();
    }

    public static void setMapPath(String path) {
        preferences.setMapPathInner(path);
    }

    /**
     * Appends "vector" with no separator, so a stored path "maps/" gives "maps/vector"; an unset
     * or empty path gives null rather than a bare "vector".
     */
    public static String getMapVectorPath() {
        String value = preferences.getMapPathInner();
        if (value == null || value.length() == 0) {
            return null;
        }
        return value + "vector";
    }

    public static String readMask() {
        return preferences.getMapMask();
    }

    public static boolean isGreek() {
        return preferences.isGreekLanguage();
    }

    public static boolean isFrench() {
        return preferences.isFrenchLanguage();
    }

    public static boolean isGerman() {
        return preferences.isGermanLanguage();
    }

    /**
     * A latitude or longitude of exactly 0, which is also what an unset value reads as, is taken
     * as no saved position, and the startup position from AppMapInfo is returned instead.
     */
    public static MapPosition getMapPosition() {
        double mapLatitude = preferences.getMapLatitude();
        double mapLongitude = preferences.getMapLongitude();
        double mapScale = preferences.getMapScale();
        if ((mapLatitude == 0) || (mapLongitude == 0)) {
            return AppMapInfo.getStartupMapPosition();
        }
        MapPosition mapPosition = new MapPosition();
        mapPosition.setPosition(mapLatitude, mapLongitude);
        mapPosition.setScale(mapScale);
        return mapPosition;
    }

    /**
     * Latitude, longitude and scale are written through setDouble, so they are stored as floats
     * and come back with float precision.
     */
    public static void setMapPosition(MapPosition mapPosition) {
        preferences.setMapLatitude(mapPosition.getLatitude());
        preferences.setMapLongitude(mapPosition.getLongitude());
        preferences.setMapScale(mapPosition.getScale());
    }

    /**
     * Day of year in the device's default time zone, from 1 to 366.
     */
    public static int getDayOfYear() {
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_YEAR);
    }


    /**
     * A null boundary clears the stored string and the cached adventureBoundary field, so
     * getAdventureBoundary then reads the cleared string and returns null.
     */
    public void setAdventureBoundary(Boundary boundary) {
        // The validator is given the new boundary, or null, before the stored text and cache
        // change.
        TileValidator.setBoundary(boundary);
        if (boundary == null) {
            setString(Preferences.adventureBoundaryString, "");
            adventureBoundary = null;
            return;
        }
        setString(Preferences.adventureBoundaryString, boundary.toString());
        adventureBoundary = boundary;
        // Passes the object just cached, because getAdventureBoundary returns the non-null field
        // without parsing again.
        TileValidator.setBoundary(getAdventureBoundary());
    }

    public Boundary getAdventureBoundary() {
        // Lazy load: the stored text is parsed once, and "0,0,0,0" is parsed when nothing or an
        // empty string is stored.
        if (adventureBoundary == null) {
            adventureBoundary = Boundary.fromString(getString(Preferences.adventureBoundaryString, "0,0,0,0"));
        }
        return adventureBoundary;
    }

    public void setLastDownload(String value) {
        // Keyed by tile source, as "<source>_lastDownload", so changing the map changes which
        // download record is read and written.
        setString(getTileSource() + "_" + lastDownloadString, value);
    }

    public String getLastDownload() {
        // The unset default ends in 1, while resetLastDownload writes a value ending in 0, so a
        // reset record differs from one that was never written.
        return getString(getTileSource() + "_" + lastDownloadString, "0,0,0,0,1");
    }

    public void setSelectedTag(String tag) {
        setString(Preferences.selectedTagString, tag);
    }

    public String geSelectedTag() {
        return getString(Preferences.selectedTagString, "");
    }

    /**
     * Unlike the last-download text, the max zoom key is not tied to the tile source, so all
     * sources share one value.
     */
    public void setLastDownloadMaxZoom(int value) {
        setInt(lastDownloadMaxZoomString, value);
    }

    public int getLastDownloadMaxZoom() {
        return getInt(lastDownloadMaxZoomString, 0);
    }

    public void resetLastDownload() {
        setLastDownload("0,0,0,0,0");
        setLastDownloadMaxZoom(0);
    }

    public void setDownloadIsStopped(boolean value) {
        setBoolean(getTileSource() + "_" + downloadIsStoppedString, value);
        // The stop time, in seconds since the epoch, is saved only when stopping; clearing the
        // flag leaves the previous time in place.
        if (value) {
            setLong(getTileSource() + "_" + downloadIsStoppedTimeString, new Date().getTime() / 1000);
        }
    }

    /**
     * Unless forced, a stop older than 600 seconds counts as expired and false is returned
     * whatever the flag holds. Example: stopped at t=1000 s and asked at t=1700 s gives dt=700 >
     * 600, so false; asked at t=1500 s gives dt=500, so the stored flag is returned. A stored time
     * of 0 skips the expiry check, and a forced call always reads the flag.
     */
    public boolean getDownloadIsStopped(boolean forceDownnload) {
        if (!forceDownnload) {
            long ts = getLong(getTileSource() + "_" + downloadIsStoppedTimeString, 0);
            if (ts > 0) {
                long dt = (new Date().getTime() / 1000) - ts;
                if (dt > 600) {
                    return false;
                }
            }
        }
        return getBoolean(getTileSource() + "_" + downloadIsStoppedString, false);
    }

    public void setWorkIntensity(boolean value) {
        setBoolean(workIntensityString, value);
    }

    public boolean getWorkIntensity() {
        return getBoolean(workIntensityString, false);
    }

    public void setUserDataLimitToAppString(boolean value) {
        setBoolean(userDataLimitToAppString, value);
    }

    public boolean getUserDataLimitToAppString() {
        return getBoolean(userDataLimitToAppString, true);
    }

    /**
     * Counts calls that pass the purchase check and reports true on every tenth count. A missing
     * counter is read here as 1 but advanced from 0, so 1 is stored; each later call reads the
     * stored value and then adds 1. The count therefore reaches 10 on the eleventh counted call,
     * then 20, and so on. A negative count, set by resetRate, stops both showing and counting.
     * Nothing is counted while no product is installed or purchased.
     */
    public boolean mustShowReate() {
        int count = getInt(rateCountString, 1);
        if (count < 0) {
            return false;
        }
        if (new Skus().getInstalledOrPurchasedCount() == 0) {
            return false;
        }
        advanceRateCount();
        if (count <= 0) {
            return false;
        }
        return (count % 10 == 0);
    }

    public void advanceRateCount() {
        // A missing key starts from 0, so the first advance stores 1.
        setInt(rateCountString, getInt(rateCountString, 0) + 1);
    }

    public void resetRate() {
        // The negative value makes mustShowReate return before it advances the counter, so prompts
        // stay off until the key is overwritten.
        setInt(rateCountString, -1);
    }

    //endregion

    //region Map download

    public void setDontDownloadMap(int value) {
        // Raw int flag with 0 as the unset value; this class gives the numbers no other meaning.
        setInt(dontDownloadMapString, value);
    }

    public int getDontDownloadMap() {
        return getInt(dontDownloadMapString, 0);
    }

    //endregion

    //region Application

    public void setAppLanguage(String value) {
        setString(appLanguageString, value);
    }

    public String getAppLanguage() {
        // "sys" is returned when the key is missing or empty.
        return getString(appLanguageString, "sys");
    }


    /**
     * The three language flags reflect the locale at construction or at the last initLanguage
     * call, not the stored app language text.
     */
    public boolean isGreekLanguage() {
        return greekLanguage;
    }

    public boolean isFrenchLanguage() {
        return frenchLanguage;
    }

    public boolean isGermanLanguage() {
        return germanLanguage;
    }


    public int getAppMask() {
        // 0 marks the mask as not loaded, so a stored mask of 0 is read again on every call;
        // resetAppMask sets the field back to 0 to force a reload.
        if (appMask == 0) {
            appMask = getInt(appMaskString, defAppMask);
        }
        return appMask;
    }

    public void resetAppMask() {
        appMask = 0;
    }

    public Route.RouteSource getRouteSource() {
        // Stored as text, and text that does not parse falls back to id 0 before the enum lookup.
        String value = getString(routeSourceString, "0");
        int id = 0;
        try {
            id = Integer.parseInt(value);
        } catch (Exception ignore) {
        }
        return Route.RouteSource.fromInt(id);
    }

    public void setRouteSource(Route.RouteSource value) {
        setString(routeSourceString, Integer.toString(value.getId()));
    }

    /**
     * Stores a default route source unless one has already been chosen;
     * Greek regions use the SolleRix router.
     */
    public void setDefaultRouteSource() {
        String value = getString(routeSourceString, "0");
        int id = 0;
        try {
            id = Integer.parseInt(value);
        } catch (Exception ignore) {
        }
        // Any positive stored id means a source was already chosen, and it is kept.
        if (id > 0) {
            return;
        }
        // Starts from the library default and switches only when Greece is one of the app's map
        // regions.
        Route.RouteSource source = Route.RouteSource.getDefault();
        MapRegion[] regions = AppBase.instance().getMapRegions();
        for (MapRegion region : regions) {
            if (region == MapRegion.Greece) {
                source = Route.RouteSource.SolleRix;
                break;
            }
        }
        setRouteSource(source);
    }

    /**
     * Cache for getAppMask; 0 means not yet loaded.
     */
    private int appMask;

    private boolean greekLanguage;
    private boolean frenchLanguage;
    private boolean germanLanguage;

    private Preferences(Context context) {
        this.context = context;
        // Assigned before setDefaultRouteSource runs, because that method reads the store.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default mask depends only on whether the configured application id is above 1000.
        defAppMask = Shared.getConfig().applicationUniqueId() > 1000 ? 1048560 : 65535;
        initLanguage();
        // Runs on every construction, so a missing or non-positive route source is filled in as
        // soon as the instance exists.
        setDefaultRouteSource();

        // The icon is decoded only to measure its width and is recycled right after.
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_settings);
        thumpnailSize = src.getWidth();
        src.recycle();
    }

    public void initLanguage() {
        // Compares the language code of LocaleUtils' current locale; call this again after a
        // locale change so the flags follow it.
        String current = LocaleUtils.getLocale().getLanguage();
        greekLanguage = current.equals("el");
        frenchLanguage = current.equals("fr");
        germanLanguage = current.equals("de");
    }


    /**
     * Allows the splash at most once per 300 seconds, and only when the stored app version equals
     * the configured version code. Example: last shown at 1000 s and now 1200 s gives a gap of 200
     * < 300, so false and the time is not updated; at 1400 s the gap is 400, so true if the
     * versions match, and 1400 is stored. A stored time of 0 always passes the time test.
     */
    public static boolean needSplashScreen() {
        long lastSplashTime = instance().getLong(lastSplashTimeString, 0);
        long newSplashTime = (new Date()).getTime() / 1000;
        boolean result = false;
        if ((lastSplashTime > 0) && ((newSplashTime - lastSplashTime) < 300)) {
            result = false;
        } else {
            result = true;
        }
        if (result) {
            if (getAppVersion() != Shared.getConfig().versionCode()) {
                result = false;
            }
        }

        if (result) {
            instance().setLong(lastSplashTimeString, newSplashTime);
        }
        return result;
    }

    /**
     * Keyed per caller, as key + "_adventureRegionFilter"; empty text when unset.
     */
    public String getAdventureRegionFilter(String key) {
        return getString(key + "_" + adventureRegionFilterString, "");
    }

    public void setAdventureRegionFilter(String key, String filerIDs) {
        setString(key + "_" + adventureRegionFilterString, filerIDs);
    }


    /**
     * Stored app version, 0 when unset; needSplashScreen compares it with the configured version
     * code.
     */
    public static int getAppVersion() {
        return instance().getInt(appVersionString, 0);
    }

    public static void setAppVersion(int appVersion) {
        instance().setInt(appVersionString, appVersion);
    }

    /**
     * The key text is "lastRunVersion", separate from the appVersion key above; 0 when unset.
     */
    public static int getLastRunVersion() {
        return instance().getInt(lassRunVersionString, 0);
    }

    public static void setLastRunVersion(int appVersion) {
        instance().setInt(lassRunVersionString, appVersion);
    }

    public static int getMaxAreaLimit() {
        return Shared.getConfig().isNationalParks() ? maxAreaLimitNP : maxAreaLimit;
    }

    /**
     * A missing or empty value gives 5. Otherwise the parsed value is capped, so "20" reads as 15
     * unless the configuration is national-parks, where the cap is 1000. Text that is not an
     * integer makes Integer.parseInt throw.
     */
    public static int getAreasLimit() {
        String areasLimitCount = instance().getString(areasLimitString, "");
        if (areasLimitCount.length() == 0) {
            return defaultAreaLimit;
        }
        int result = Integer.parseInt(areasLimitCount);
        if (result > getMaxAreaLimit()) {
            result = getMaxAreaLimit();
        }
        return result;
    }

    public static void setAreasLimit(int value) {
        setAreasLimit(value, true);
    }

    /**
     * Caps the value in the same way as getAreasLimit and stores it as text. When validateSelected
     * is true, the selected tags then check their count against the new limit.
     */
    public static void setAreasLimit(int value, boolean validateSelected) {
        if (value > getMaxAreaLimit()) {
            value = getMaxAreaLimit();
        }
        instance().setString(areasLimitString, Integer.toString(value));
        if (validateSelected) {
            Shared.getConfig().selectedTags().validateCount();
        }
    }

    public static boolean getFirebaseValidatedToken() {
        return instance().getBoolean(firebaseTokenValidatedString, false);
    }

    public static void setFirebaseValidatedToken(boolean value) {
        instance().setBoolean(firebaseTokenValidatedString, value);
    }


    /**
     * Each startup or help flag from here on has its own key; among these flags only showStartUp
     * defaults to true, and the others default to false.
     */
    public void setStartUp(boolean value) {
        setBoolean(showStartUpString, value);
    }

    public boolean getStartUp() {
        return getBoolean(showStartUpString, true);
    }

    public void setShowLicenseAgreement(boolean value) {
        setBoolean(showLicenseAgrrementString, value);
    }

    public boolean getShowLicenseAgreement() {
        return getBoolean(showLicenseAgrrementString, false);
    }

    public void setStartUpFolderPermission(boolean value) {
        setBoolean(showStartUpFolderPermissionString, value);
    }

    public boolean getStartUpFolderPermission() {
        return getBoolean(showStartUpFolderPermissionString, false);
    }

    public void setStartUpMenu(boolean value) {
        setBoolean(showStartUpMenuString, value);
    }

    public boolean getStartUpMenu() {
        return getBoolean(showStartUpMenuString, false);
    }

    public void setStartUpStoreMenu(boolean value) {
        setBoolean(showStartUpStoreMenuString, value);
    }

    public boolean getStartUpStoreMenu() {
        return getBoolean(showStartUpStoreMenuString, false);
    }

    public void setStartUpHelp(boolean value) {
        setBoolean(showStartUpHelpString, value);
    }

    public boolean getStartUpHelp() {
        return getBoolean(showStartUpHelpString, false);
    }


    public void setStartUpLinesHelp(boolean value) {
        setBoolean(showStartUpLinesHelpString, value);
    }

    public boolean getStartUpLinesHelp() {
        return getBoolean(showStartUpLinesHelpString, false);
    }

    public void setStartUpHelpInstance(boolean value) {
        setBoolean(showStartUpHelpInstanceString, value);
    }

    public boolean getStartUpHelpInstance() {
        return getBoolean(showStartUpHelpInstanceString, false);
    }


    public void setAdventuresVisible(boolean value) {
        setBoolean(adventuresVisibleString, value);
    }

    public boolean getAdventuresVisible() {
        // Adventures are visible by default.
        return getBoolean(adventuresVisibleString, true);
    }

    public void setAskForSystemAlerts(boolean value) {
        setBoolean(askForSystemAlertsString, value);
    }

    public boolean getAskForSystemAlerts() {
        return getBoolean(askForSystemAlertsString, false);
    }

    /**
     * Keyed per caller, as key + "_adventuresDoneFilter"; false when unset.
     */
    public void setAdventuresDoneFilter(String key, boolean value) {
        setBoolean(key + "_" + adventuresDoneFiltertring, value);
    }

    public boolean getAdventuresDoneFilter(String key) {
        return getBoolean(key + "_" + adventuresDoneFiltertring, false);
    }

    public int getDatabaseImportCheck() {
        return instance().getInt(databaseImportCheckString, 0);
    }

    public void setDatabaseImportCheck(int value) {
        instance().setInt(databaseImportCheckString, value);
    }

    public boolean getGoToMap() {
        return instance().getBoolean(gotoMapString, false);
    }

    public void setGoToMap(boolean value) {
        instance().setBoolean(gotoMapString, value);
    }

    public Shared.StatisticsType getStatisticsType() {
        // Stored as the enum's int value; StatisticsType.getValue maps it back, starting from 0
        // when unset.
        return Shared.StatisticsType.getValue(getInt(statisticsTypeString, 0));
    }

    public void setStatisticsType(Shared.StatisticsType value) {
        setInt(statisticsTypeString, value.getIntValue());
    }


    public int getWebFontSize() {
        String fontSize = getString(webFontSizeString, "0");
        int result = 0;
        try {
            result = Integer.parseInt(fontSize);
        } catch (Exception ignore) {
        }
        return result;
    }

    public void setWebFontSize(int value) {
        setInt(webFontSizeString, value);
    }

    public String getMapMask() {
        // The cache is filled on the first non-empty read, so an empty stored mask is read again
        // on every call.
        if (TextUtils.isEmpty(mapMask)) {
            mapMask = getString(mapMaskString, "");
        }
        return mapMask;
    }

    public void setMapMask(String value) {
        // Stores first and then updates the cache, so later reads skip the store.
        setString(mapMaskString, value);
        mapMask = value;
    }


    public ImportTypeEnum getImportAdventuresStatus() {
        // Stored numbers that match no constant map to None through fromValue.
        return ImportTypeEnum.fromValue(getInt(importAdventuresStatusString, 0));
    }

    public void setImportAdventuresStatus(ImportTypeEnum value) {
        setInt(importAdventuresStatusString, value.getValue());
    }


    public void setNationalParksBookFile(String areaCode, String language, String fileName) {
        // The key joins prefix, area code and language with no separator; area "A1" with language
        // "en" gives "nationalParksBook_A1en".
        setString(nationalParksBookPrefix + areaCode + language, fileName);
    }

    public String getNationalParksBookFile(String areaCode, String language) {
        return getString(nationalParksBookPrefix + areaCode + language, "");
    }

    public void setNationalParksPoiFile(String areaCode, String fileName) {
        // Same scheme without a language part, "nationalParksPoi_" followed by the area code.
        setString(nationalParksPoiPrefix + areaCode, fileName);
    }

    public String getNationalParksPoiFile(String areaCode) {
        return getString(nationalParksPoiPrefix + areaCode, "");
    }

    public ImportTypeEnum getImportTopoNavigatorStatus() {
        return ImportTypeEnum.fromValue(getInt(importTopoNavigatorStatusString, 0));
    }

    public void setImportTopoNavigatorStatus(ImportTypeEnum value) {
        setInt(importTopoNavigatorStatusString, value.getValue());
    }

    public int getListItemIndex(String key) {
        // The prefix is followed directly by the caller key, so key "Tracks" gives
        // "listItemIndexTracks".
        return getInt(listItemIndexString + key, 0);
    }

    public void setListItemIndex(String key, int value) {
        setInt(listItemIndexString + key, value);
    }

    public String getCurrentPoisTag() {
        // "0" when unset or empty.
        return getString(currentPoisTagString, "0");
    }

    public void setCurrentPoisTag(String value) {
        setString(currentPoisTagString, value);
    }

    public int getDefaultMarkType() {
        // Stored as text; text that is not an integer makes Integer.parseInt throw.
        return Integer.parseInt(getString(defaultMarkTypeString, "0"));
    }

    public void setDefaultMarkType(int value) {
        setString(defaultMarkTypeString, Integer.toString(value));
    }

    /**
     * Returns the group position in x and the child position in y, each -1 when unset. The keys
     * are "p" or "c" + "listItemExpanded" + the caller key.
     */
    public Point getListItemExpandedIndex(String key) {
        Point result = new Point();
        result.x = instance().getInt("p" + listItemExpanded + key, -1);
        result.y = instance().getInt("c" + listItemExpanded + key, -1);
        return result;
    }

    public void setListItemExpandedIndex(String key, int value, int child) {
        instance().setInt("p" + listItemExpanded + key, value);
        instance().setInt("c" + listItemExpanded + key, child);
    }

    /**
     * Clears the selections stored by setSelectedTypes under every caller key.
     */
    public void clearSelectedTypes() {
        // Blanks each matching entry rather than removing it; getSelectedTypes reads a blank value
        // as an empty array.
        for (String key : settings.getAll().keySet()) {
            if (key.endsWith("_" + selectedTypesString)) {
                setString(key, "");
            }
        }
    }

    /**
     * Joins the types' int values with commas, so values 2 and 5 give "2,5"; an empty array stores
     * "", which reads back as no selection.
     */
    public void setSelectedTypes(String key, Adventure.ActivityType[] values) {
        StringBuilder result = new StringBuilder();
        for (Adventure.ActivityType item : values) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(item.getIntValue());
        }
        setString(key + "_" + selectedTypesString, result.toString());
    }

    public Adventure.ActivityType[] getSelectedTypes(String key) {
        String list = getString(key + "_" + selectedTypesString, "");
        if (list == null || list.length() == 0) {
            return new Adventure.ActivityType[0];
        }
        // Each item must be an integer or Integer.parseInt throws; ActivityType.fromInt maps each
        // number back to a type.
        String[] items = list.split(",");
        Adventure.ActivityType[] result = new Adventure.ActivityType[items.length];
        for (int i = 0; i < items.length; i++) {
            int idx = Integer.parseInt(items[i]);
            result[i] = Adventure.ActivityType.fromInt(idx);
        }
        return result;
    }


    /**
     * Return visibility state for given category.
     *
     * @param mapPath      File name for current map
     * @param categoryName Category name
     */
    public Boolean getVisiblePoiCategory(String mapPath, String categoryName) {
        // Key example: map "a.map" with category "Food" gives "a.map_Food_visiblePoiCategory";
        // false when unset.
        return getBoolean(mapPath + "_" + categoryName + "_" + Preferences.visiblePoiCategoryString, false);
    }

    /**
     * Set visibility state for given category.
     *
     * @param mapPath      File name for current map
     * @param categoryName Category name
     * @param value        Visibility state for given category.
     */
    public void setVisiblePoiCategory(String mapPath, String categoryName, Boolean value) {
        setBoolean(mapPath + "_" + categoryName + "_" + Preferences.visiblePoiCategoryString, value);
    }

    public int getMapFirstDownload() {
        return getInt(mapFirstDownloadString, 0);
    }

    public void setMapFirstDownload(int value) {
        setInt(mapFirstDownloadString, value);
    }

    public String getExternalContentPath() {
        return getString(externalContentPathString, "");
    }

    public void setExternalContentPath(String value) {
        setString(externalContentPathString, value);
    }

    public String getMapPathInner() {
        // An empty cache triggers a read, which returns "" again while nothing is stored, so the
        // read repeats on later calls.
        if (TextUtils.isEmpty(mapPath)) {
            mapPath = getString(mapPathString, "");
        }
        return mapPath;
    }

    public void setMapPathInner(String value) {
        // The cache and store are updated before Vector.init runs.
        mapPath = value;
        setString(mapPathString, value);
        Vector.init();
    }

    public Compass.Mode getCompassMode() {
        return Compass.Mode.getValue(getInt(Preferences.compassModeString, 0));
    }

    public void setCompassMode(Compass.Mode value) {
        setInt(Preferences.compassModeString, value.getIntValue());
    }

    public String getTileSource() {
        // Reads the store on every call and does not use the tileSource cache; the default comes
        // from AppBase and depends on the Greek language flag.
        return getString(tileSourceString, AppBase.instance().getDefaultMap(isGreekLanguage()));
    }

    public String getTileSource(String defaultString) {
        // Uses the cache once it is non-empty, so the default argument matters only until a value
        // has been read or set.
        if (TextUtils.isEmpty(tileSource)) {
            tileSource = getString(tileSourceString, defaultString);
        }
        return tileSource;
    }

    public void setTileSource(String value) {
        setString(tileSourceString, value);
        tileSource = value;
    }


    // Vector maps

    public Themes getVectopMapTheme() {
        // "default" is passed to Themes.fromString when nothing is stored.
        return Themes.fromString(getString(vectorMapTheme, "default"));
    }

    public void setVectopMapTheme(Themes themeId) {
        // Stores the theme's key text, the form that getVectopMapTheme parses back.
        setVectopMapTheme(themeId.getKey());
    }

    public void setVectopMapTheme(String id) {
        setString(vectorMapTheme, id);
    }

    public String getVectorMapFontString() {
        return getString(vectorMapFontString, defVectorMapFont);
    }

    /**
     * Example: stored "1.25" gives 1.25f, and text that does not parse gives 1.0f.
     */
    public float getVectorMapFont() {
        String size = getVectorMapFontString();
        float result = 1.0f;
        try {
            result = Float.parseFloat(size);
        } catch (Exception ignore) {
        }
        return result;
    }

    public void setVectorMapFont(String size) {
        setString(vectorMapFontString, size);
    }

    // Map data

    public void setShareLocation(boolean value) {
        setBoolean(shareLocationString, value);
    }

    public boolean getShareLocation() {
        return getBoolean(shareLocationString, false);
    }

    public void setShareLocationInterval(int value) {
        setString(shareLocationIntervalString, Integer.toString(value));
    }

    public int getShareLocationInterval() {
        // Stored as text; 5 is returned both when unset and when the text does not parse.
        try {
            return Integer.parseInt(getString(shareLocationIntervalString, "5"));
        } catch (Exception ex) {
        }
        return 5;
    }

    public void setShareLocationCondition(int value) {
        setString(shareLocationConditionString, Integer.toString(value));
    }

    public int getShareLocationCondition() {
        // Same pattern with 1 as both the unset value and the parse-failure value.
        try {
            return Integer.parseInt(getString(shareLocationConditionString, "1"));
        } catch (Exception ex) {
        }
        return 1;
    }

    public int getZoomLevel() {
        // Zoom level 6 when unset.
        return getInt(Preferences.zoomLevelString, 6);
    }

    public void setZoomLevel(int value) {
        setInt(Preferences.zoomLevelString, value);
    }

    public double getMapScale() {
        // Scale, latitude and longitude are floats underneath, and each reads 0.0 when unset;
        // getMapPosition treats a zero coordinate as no saved position.
        return getDouble(mapScaleString, 0.0);
    }

    public void setMapScale(double value) {
        setDouble(mapScaleString, value);
    }

    public double getMapLatitude() {
        return getDouble(mapLatitudeString, 0.0);
    }

    public void setMapLatitude(double value) {
        setDouble(mapLatitudeString, value);
    }

    public double getMapLongitude() {
        return getDouble(mapLongitudeString, 0.0);
    }

    public void setMapLongitude(double value) {
        setDouble(mapLongitudeString, value);
    }

    public boolean getLocationEnabled() {
        return getBoolean(locationEnabledString, true);
    }

    public void setLocationEnabled(boolean value) {
        setBoolean(locationEnabledString, value);
    }

    public boolean getCompassEnabled() {
        return getBoolean(compassEnabledString, true);
    }

    public void setCompassEnabled(boolean value) {
        setBoolean(compassEnabledString, value);
    }

    public boolean getStayOnRoad() {
        return getBoolean(stayOnRoadString, true);
    }

    public void setStayOnRoad(boolean value) {
        setBoolean(stayOnRoadString, value);
    }

    public boolean getNavigationSound() {
        return getBoolean(navigationSoundString, true);
    }

    public void setNavigationSound(boolean value) {
        setBoolean(navigationSoundString, value);
    }

    public boolean getNavigationVibrate() {
        return getBoolean(navigationVibrateString, true);
    }

    public void setNavigationVibrate(boolean value) {
        setBoolean(navigationVibrateString, value);
    }

    public boolean getKeepScreenOn() {
        return getBoolean(keepScreenOnString, false);
    }

    public void setKeepScreenOn(boolean value) {
        setBoolean(keepScreenOnString, value);
    }

    public boolean getPermissionAsked(String name) {
        // The key is "permissionAsked" followed directly by the permission name.
        return getBoolean(permissionAskedString + name, false);
    }

    public void setPermissionAsked(String name, boolean value) {
        setBoolean(permissionAskedString + name, value);
    }


    public Adventure.SortType getAdventuresSortType() {
        return Adventure.SortType.fromInt(getInt(adventuresSortTypeString, 0));
    }

    public void setAdventuresSortType(Adventure.SortType value) {
        setInt(adventuresSortTypeString, value.getValue());
    }

    public Adventure.SortType getSitesSortType() {
        // Sites default to sort type 3, while adventures default to 0.
        return Adventure.SortType.fromInt(getInt(sitesSortTypeString, 3));
    }

    public void setSitesSortType(Adventure.SortType value) {
        setInt(sitesSortTypeString, value.getValue());
    }

    public String getTopoGuideMail() {
        String value = getString(topoGuideMailString, "");
        // An empty or unset mail becomes null for callers.
        if (value != null && value.length() == 0) {
            value = null;
        }
        return value;
    }

    public void setTopoGuideMail(String value) {
        setString(topoGuideMailString, value);
    }

    public void setConnectionTimeOut(int value) {
        setString(connectionTimeOutString, Integer.toString(value));
    }

    public int getConnectionTimeOut() {
        // Timeouts are stored as text and parsed with no fallback, with 30 and 60 as the unset
        // defaults.
        return Integer.parseInt(getString(connectionTimeOutString, "30"));
    }

    public void setScriptTimeOut(int value) {
        setString(scriptTimeOutString, Integer.toString(value));
    }

    public int getScriptTimeOut() {
        return Integer.parseInt(getString(scriptTimeOutString, "60"));
    }


    public boolean getUseOnlyWiFi() {
        return getBoolean(useOnlyWiFiString, false);
    }

    public void setUseOnlyWiFi(boolean value) {
        setBoolean(useOnlyWiFiString, value);
    }

    public TrackingActivity.ActivityType getActivityType() {
        // 31 is used when unset; ActivityType.getValue maps the stored number to the enum.
        return TrackingActivity.ActivityType.getValue(getInt(activityTypeString, 31));
    }

    public void setActivityType(TrackingActivity.ActivityType value) {
        setInt(activityTypeString, value.getValue());
    }

    public boolean getActivityTypeRemember() {
        return getBoolean(activityTypeRememberString, false);
    }

    public void setActivityTypeRemember(boolean value) {
        setBoolean(activityTypeRememberString, value);
    }

    public boolean getActivityTypeShowUserData() {
        return getBoolean(activityTypeShowUserDataString, false);
    }

    public void setActivityTypeShowUserData(boolean value) {
        setBoolean(activityTypeShowUserDataString, value);
    }

    public boolean getActivityTypeShowPoisAdvs() {
        return getBoolean(activityTypeShowPoisAdvsString, false);
    }

    public void setActivityTypeShowPoisAdvs(boolean value) {
        setBoolean(activityTypeShowPoisAdvsString, value);
    }

    public Shared.TrackColor getTrackColor() {
        String value = getString(trackColorString, "0");
        try {
            // Text that does not parse falls back to Solid; numbers that parse are mapped by
            // fromId.
            return Shared.TrackColor.fromId(Integer.parseInt(value));
        } catch (Exception ignore) {
            return Shared.TrackColor.Solid;
        }
    }

    public void setTrackColor(Shared.TrackColor value) {
        setString(trackColorString, Integer.toString(value.getId()));
    }


    public int getNextPhotoNumber() {
        // Increments and persists before returning, so the first call returns 1 and numbers are
        // not reused while the key survives.
        int count = getInt(photoNumberString, 0) + 1;
        setInt(photoNumberString, count);
        return count;
    }

    /**
     * Result of getConnectionState; Mobile covers any connected network whose type is not Wi-Fi.
     */
    public enum ConnectionStateEnum {
        None,
        Wifi,
        Mobile
    }

    public ConnectionStateEnum getConnectionState() {
        // Takes the first connected network from getAllNetworks. A Wi-Fi network returns at once,
        // and any other type stops the scan and is classified below. With no connected network the
        // result is None.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = null;
        Network[] nets = cm.getAllNetworks();
        for (Network currentNet : nets) {
            NetworkInfo netInfo = cm.getNetworkInfo(currentNet);
            if (netInfo.isConnected()) {
                info = netInfo;
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return ConnectionStateEnum.Wifi;
                }
                break;
            }
        }
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return ConnectionStateEnum.Wifi;
                } else {
                    return ConnectionStateEnum.Mobile;
                }
            }
        }
        return ConnectionStateEnum.None;
    }

    public boolean hasInternetConnection() {
        // Wi-Fi always counts as a usable connection; a mobile connection counts only when the
        // Wi-Fi-only setting is off.
        boolean result = false;
        ConnectionStateEnum current = getConnectionState();
        if (current == ConnectionStateEnum.None) {
            return false;
        }
        if (current == ConnectionStateEnum.Wifi) {
            return true;
        }
        result = !getUseOnlyWiFi();
        return result;
    }

    public int getThumpnailSize() {
        return thumpnailSize;
    }

    public void setGpsGeoIDFix(boolean value) {
        setBoolean(gpsGeoIDFixString, value);
    }

    public boolean getGpsGeoIDFix() {
        return getBoolean(gpsGeoIDFixString, true);
    }

    public void setGpsUseCoarseLocation(boolean value) {
        setBoolean(gpsUseCoarseLocationString, value);
    }

    public boolean getGpsUseCoarseLocation() {
        return getBoolean(gpsUseCoarseLocationString, true);
    }

    public void setGpsCenterLocation(boolean value) {
        setBoolean(gpsCenterLocationString, value);
    }

    public boolean getGpsCenterLocation() {
        return getBoolean(gpsCenterLocationString, false);
    }

    public void setGpsIdleTimeInterval(int value) {
        setString(gpsIdleTimeIntervalString, Integer.toString(value));
    }

    public int getGpsIdleTimeInterval() {
        // GPS intervals are stored as text with no parse fallback; the unset defaults are 30 for
        // idle time, 1 for time and 5 for distance.
        return Integer.parseInt(getString(gpsIdleTimeIntervalString, "30"));
    }

    public void setGpsTimeInterval(int value) {
        setString(gpsTimeIntervalString, Integer.toString(value));
    }

    public int getGpsTimeInterval() {
        return Integer.parseInt(getString(gpsTimeIntervalString, "1"));
    }

    public void setGpsPdopLimitTracking(int value) {
        setString(gpsPdopLimitTrackingString, Integer.toString(value));
    }

    public int getGpsPdopLimitTracking() {
        // PDOP limits use the public defaults, 10 for tracking and 20 for routing, when unset.
        return Integer.parseInt(getString(gpsPdopLimitTrackingString, Integer.toString(defGpsPdopLimitTracking)));
    }

    /**
     * Maps the stored step count to a factor of value × 0.25 + 1, so 0 gives 1.0, 2 gives 1.5 and
     * 4 gives 2.0.
     */
    public float getOffTrackingTollerance() {
        String value = getString(offTrackingTolleranceString, Integer.toString(defOffTrackingTollelarce));
        int externalValue = Integer.parseInt(value);
        return (externalValue * 0.25f) + 1.0f;
    }

    public void setGpsPdopLimitRouting(int value) {
        setString(gpsPdopLimitRoutingString, Integer.toString(value));
    }

    public int getGpsPdopLimitRouting() {
        return Integer.parseInt(getString(gpsPdopLimitRoutingString, Integer.toString(defGpsPdopLimitRouting)));
    }

    public void setGpsDistanceInterval(int value) {
        setString(gpsDistanceIntervalString, Integer.toString(value));
    }

    public int getGpsDistanceInterval() {
        return Integer.parseInt(getString(gpsDistanceIntervalString, "5"));
    }

    public void setGpsGeneralization(int value) {
        setString(gpsGeneralizationString, Integer.toString(value));
    }

    public int getGpsGeneralization() {
        // Track generalization for recording and for display use separate keys, both 0 when unset.
        return Integer.parseInt(getString(gpsGeneralizationString, "0"));
    }

    public void setDisplayMapScale(boolean value) {
        setBoolean(displayMapScaleString, value);
    }

    public boolean getDisplayMapScale() {
        return getBoolean(displayMapScaleString, true);
    }

    public void setTrackGeneralization(int value) {
        setString(trackGeneralizationString, Integer.toString(value));
    }

    public int getTrackGeneralization() {
        return Integer.parseInt(getString(trackGeneralizationString, "0"));
    }

    public void setGpsPointerColor(int value) {
        setInt(gpsPointerColorString, value);
    }

    public int getGpsPointerColor() {
        return getInt(gpsPointerColorString, defGpsPointerColor);
    }

    public void setGpsPointerRotation(boolean value) {
        setBoolean(gpsPointerRotationString, value);
    }

    public boolean getGpsPointerRotation() {
        return getBoolean(gpsPointerRotationString, false);
    }

    public void setGpsPointerType(int value) {
        setString(gpsPointerTypeString, Integer.toString(value));
    }

    public int getGpsPointerType() {
        // 1 when unset or when the text does not parse.
        try {
            return Integer.parseInt(getString(gpsPointerTypeString, "1"));
        } catch (Exception ignore) {
        }
        return 1;
    }

    public void setGpsPointerAccuracy(boolean value) {
        setBoolean(gpsPointerAccuracyString, value);
    }

    public boolean getGpsPointerAccuracy() {
        return getBoolean(gpsPointerAccuracyString, true);
    }

    public void setUnitSystem(int value) {
        // Updates the cached field and stores the value as text.
        unitSystem = value;
        setString(unitSystemString, String.valueOf(value));
    }

    public int getUnitSystem() {
        // Each read parses the stored text, "0" when unset, and refreshes the cached field.
        String temp = getString(unitSystemString, "0");
        if (temp == null) {
            return unitSystem;
        }
        unitSystem = Integer.parseInt(temp);
        return unitSystem;
    }

    /**
     * Cache kept in step with getUnitSystem and setUnitSystem.
     */
    private int unitSystem = 0;

    public void setCoordinatesOutput(String value) {
        setString(coordinatesOutputString, value);
    }

    public String getCoordinatesOutput() {
        return getString(coordinatesOutputString, "0");
    }

    public void setShowMessageEmulator(boolean value) {
        setBoolean(showMessageEmulatorString, value);
    }

    public boolean getShowMessageEmulator() {
        return getBoolean(showMessageEmulatorString, false);
    }

    public void setSmartGps(boolean value) {
        setBoolean(smartGpsString, value);
    }

    public boolean getSmartGps() {
        return getBoolean(smartGpsString, true);
    }

    public void setLastPointIcon(int value) {
        setInt(lastPointIconString, value);
    }

    public int getLastPointIcon() {
        return getInt(lastPointIconString, 5);
    }

    public void setSpeedSystem(int value) {
        speedSystem = value;
        setString(speedSystemString, String.valueOf(value));
    }

    public int getSpeedSystem() {
        // Same scheme as the unit system: parsed from text, "0" when unset, and cached on each
        // read.
        String temp = getString(speedSystemString, "0");
        if (temp == null) {
            return speedSystem;
        }
        speedSystem = Integer.parseInt(temp);
        return speedSystem;
    }

    private int speedSystem = 0;

    public void setGpsScreenPinning(boolean value) {
        setBoolean(gpsScreenPinningString, value);
    }

    public boolean getGpsScreenPinning() {
        return getBoolean(gpsScreenPinningString, false);
    }

    public void setSignReminder(boolean value) {
        setBoolean(signReminderString, value);
    }

    public boolean getSignReminder() {
        return getBoolean(signReminderString, false);
    }

    public void setSignReminderInterval(int value) {
        setString(signReminderIntervalString, Integer.toString(value));
    }

    public int getSignReminderInterval() {
        // Falls back to the parsed default of 50 when the stored text is not an integer.
        String temp = getString(signReminderIntervalString, defSignReminderInterval);
        int result;
        try {
            result = Integer.parseInt(temp);
        } catch (Exception ignore) {
            result = Integer.parseInt(defSignReminderInterval);
        }
        return result;
    }

    public boolean getSubmenuExpanded(int index) {
        boolean result = true;
        // The key comes from subMenuExpandFormat, so index 3 gives "subMenuExpand_3". Unset reads
        // as "1", which means expanded; any other integer collapses the submenu, and text that
        // does not parse leaves it expanded.
        String value = getString(String.format(subMenuExpandFormat, index), "1");
        try {
            if (Integer.parseInt(value) != 1) {
                result = false;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public void setSubmenuExpanded(int index, boolean value) {
        setString(String.format(subMenuExpandFormat, index), value ? "1" : "0");
    }


    //endregion

    //region Storage helpers

    public void ClearPreferencesData() {
        // Clears every key and writes at once with commit. The cached fields, such as map path,
        // mask, tile source, app mask and boundary, keep their values.
        settings.edit().clear().commit();
    }

    public int getInt(String key, int defaultValue) {
        // A missing key returns the default before the store is asked for an int.
        if (!settings.contains(key)) {
            return defaultValue;
        }
        return settings.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read right after sees the new value.
        editor.apply();
    }

    public long getLong(String key, long defaultValue) {
        return settings.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Doubles are stored as floats.
     */
    public double getDouble(String key, double defaultValue) {
        // Values pass through float, so precision drops to about seven significant digits; a
        // latitude near 38 comes back in steps of about 0.000004 degrees. A NaN read falls back to
        // the default.
        double value = getFloat(key, (float) defaultValue);
        return !Double.isNaN(value) ? value : defaultValue;
    }

    public void setDouble(String key, double value) {
        setFloat(key, (float) value);
    }

    public float getFloat(String key, float defaultValue) {
        // A stored NaN is replaced by the default.
        float value = settings.getFloat(key, defaultValue);
        return !Float.isNaN(value) ? value : defaultValue;
    }

    public void setFloat(String key, float value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns the stored string, or the default value when it is missing or empty.
     */
    public String getString(String key, String defaultValue) {
        String value = settings.getString(key, defaultValue);
        // Empty text counts as missing, so "" is returned only when the default itself is "".
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return value;
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int getIntFromString(String value) {
        return getIntFromString(value, 0);
    }

    /**
     * null, "" and text that is not an integer all give the default.
     */
    public int getIntFromString(String value, int defaultValue) {
        if (value == null || value.equals("")) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignore) {
            return defaultValue;
        }
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void resetError() {
        errorMessage = "";
    }

    //endregion

    private static final String appMaskString = "appMask";
    public static final String lastDownloadString = "lastDownload";
    public static final String lastDownloadMaxZoomString = "lastDownloadMaxZoom";
    public static final String adventureBoundaryString = "adventureBoundary";

    private static final String downloadIsStoppedString = "downloadIsStopped";
    private static final String downloadIsStoppedTimeString = "downloadIsStoppedTime";


    private static final String adventureRegionFilterString = "adventureRegionFilter";
    private static final String appVersionString = "appVersion";
    private static final String lassRunVersionString = "lastRunVersion";
    public static final String areasLimitString = "areasLimitCount";
    private static final String firebaseTokenValidatedString = "firebaseTokenValidated";

    private static final String lastSplashTimeString = "lastSplashTime";

    private static final String listItemExpanded = "listItemExpanded";
    private static final String selectedTypesString = "selectedTypes";

    private static final String showStartUpString = "showStartUp";

    private static final String showLicenseAgrrementString = "showLicenseAgrrement";

    private static final String showStartUpFolderPermissionString = "showStartUpFolderPermission";

    private static final String showStartUpMenuString = "showStartUpMenu";

    private static final String showStartUpStoreMenuString = "showStartUpStoreMenu";

    private static final String showStartUpHelpString = "showStartUpHelp";

    private static final String showStartUpLinesHelpString = "showStartUpLinesHelp";

    private static final String showStartUpHelpInstanceString = "showStartUpHelpInstance";
    public static final String adventuresVisibleString = "adventuresVisible";

    public static final String askForSystemAlertsString = "askForSystemAlerts";

    public static final String adventuresDoneFiltertring = "adventuresDoneFilter";

    private static final String databaseImportCheckString = "databaseImportCheck";

    private static final String gotoMapString = "gotoMap";

    private static final String statisticsTypeString = "statisticsType";

    private static final String webFontSizeString = "webFontSize";

    private static final String mapFirstDownloadString = "mapFirstDownload";

    public static final String mapPathString = "map_path";

    private static final String externalContentPathString = "externalContentPath";
    public static final String vectorMapTheme = "vectorMapTheme";
    public static final String vectorMapFontString = "vectorMapFontSize";

    private static final String importAdventuresStatusString = "importAdventuresStatus";

    private static final String nationalParksBookPrefix = "nationalParksBook_";
    private static final String nationalParksPoiPrefix = "nationalParksPoi_";

    private static final String importTopoNavigatorStatusString = "importTopoNavigatorStatus";

    public static final String currentPoisTagString = "currentPoisTag";
    public static final String defaultMarkTypeString = "defaultMarkType";
    private static final String visiblePoiCategoryString = "visiblePoiCategory";
    private static final String listItemIndexString = "listItemIndex";
    public static final String selectedTagString = "selectedTag";

    public static final String shareLocationString = "shareLocation";
    public static final String shareLocationIntervalString = "shareLocationInterval";
    public static final String shareLocationConditionString = "shareLocationCondition";
    private static final String compassModeString = "compassMode";

    private static final String tileSourceString = "tileSource";
    /**
     * Cache used only by getTileSource(String) and setTileSource.
     */
    private String tileSource = null;
    private static final String zoomLevelString = "zoomLevel";

    private static final String mapScaleString = "mapScale";
    private static final String mapLatitudeString = "mapLatitude";
    private static final String mapLongitudeString = "mapLongitude";
    private static final String locationEnabledString = "locationEnabled";
    private static final String compassEnabledString = "compassEnabled";
    public static final String gpsGeoIDFixString = "gps_geoid_fix";
    public static final String gpsUseCoarseLocationString = "gps_use_coarse";
    public static final String gpsCenterLocationString = "centerLocation";
    public static final String gpsIdleTimeIntervalString = "gps_idle_time_interval";
    public static final String gpsTimeIntervalString = "gps_time_interval";
    public static final String gpsPdopLimitTrackingString = "gps_pdop_limit_tracking";
    public static final String offTrackingTolleranceString = "gps_off_tracking_tollerance";
    public static final String gpsPdopLimitRoutingString = "gps_pdop_limit_routing";
    public static final String gpsDistanceIntervalString = "gps_distance_interval";
    public static final String gpsGeneralizationString = "gps_track_generalization";
    public static final String displayMapScaleString = "displayMapScale";
    public static final String trackGeneralizationString = "view_track_generalization";
    public static final String gpsPointerColorString = "gpsPointerColor";
    public static final int defGpsPointerColor = 0xff3333cc;
    public static final String gpsPointerRotationString = "gpsPointerRotation";
    public static final String gpsPointerTypeString = "gpsPointerType";
    public static final String gpsPointerAccuracyString = "gpsPointerAccuracy";

    private static final String navigationSoundString = "gps_navigation_sound";
    private static final String navigationVibrateString = "gps_navigation_vibrate";
    private static final String stayOnRoadString = "gps_stay_on_road";

    private static final String keepScreenOnString = "screen_always_on";
    private static final String permissionAskedString = "permissionAsked";

    public static final String appLanguageString = "app_language";
    private static final String adventuresSortTypeString = "adventuresSortType";
    private static final String sitesSortTypeString = "sitesSortType";

    /**
     * String.format pattern with one integer, the submenu index, used by getSubmenuExpanded and
     * setSubmenuExpanded.
     */
    public static final String subMenuExpandFormat = "subMenuExpand_%d";
    private static final String topoGuideMailString = "topoGuideMail";
    public static final String connectionTimeOutString = "connectionTimeOut";
    public static final String scriptTimeOutString = "scriptTimeOut";

    private static final String useOnlyWiFiString = "useOnlyWiFi";
    private static final String activityTypeString = "activityType";
    private static final String activityTypeRememberString = "activityTypeRemember";
    private static final String activityTypeShowUserDataString = "activityTypeShowUserData";
    private static final String activityTypeShowPoisAdvsString = "activityTypeShowPoisAdvs";

    private static final String trackColorString = "trackColorType";

    private static final String photoNumberString = "photoNumber";
    public static final String coordinatesOutputString = "coordinatesOutput";
    public static final String showMessageEmulatorString = "showMessageEmulator";
    public static final String smartGpsString = "smartGps";

    public static final String lastPointIconString = "lastPointIcon";
    public static final String unitSystemString = "unitSystem";
    public static final String speedSystemString = "speedSystem";
    public static final String gpsScreenPinningString = "gps_screen_pin";

    public static final String signReminderString = "signReminder";
    public static final String signReminderIntervalString = "signReminderInterval";

    public static final String userDataLimitToAppString = "db_user_data_limit_app";
    private static final String workIntensityString = "workIntensity";

    private static final String rateCountString = "rateCount";

    private static final String dontDownloadMapString = "dontDownloadMap";

    public static final String routeSourceString = "routeSource";

    /**
     * Persisted as its int value; the import status getters and setters convert through fromValue
     * and getValue.
     */
    public enum ImportTypeEnum {
        None(0),
        No(1),
        Yes(2);
        private final int value;

        ImportTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; a number that matches none gives None.
         */
        public static ImportTypeEnum fromValue(int value) {
            for (ImportTypeEnum item : ImportTypeEnum.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }
            return None;
        }
    }

    /**
     * Cache for getMapPathInner, empty until it is read or set.
     */
    private String mapPath = "";
    private String errorMessage = "";
}
