package sollerix.topoguide.greece;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sollerix.topoguide.greece";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "greece";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.25";
  // Field from flavor: greece
  public static final String ApplicationType = "toponavigator";
  public static final String ApplicationTag = "greece";
  public static final String ApplicationProvider = "sollerix";
  public static final int ApplicationUniqueId = 1;
  public static final String RegionsSource = "topoguide_greece_apps.xml";
  public static final boolean FilterAdventures = false;
  public static final boolean ProductSearch = false;
  public static final boolean ProductMaps = true;
  public static final boolean HasRegions = true;
  public static final boolean ProductNavigation = false;
  public static final boolean ProductSupportsStore = true;
  public static final boolean ProductSupportsDeviceID = false;
  public static final boolean TripService = false;
  public static final boolean SupportsRegion = true;
  public static final boolean MapRegionDownload = true;
  public static final String MapFormat = "ziptiles";
}
