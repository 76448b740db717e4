/*
 * Tracks, per application tag, the version numbers of the map, book, data and help content held on
 * the device and on the server, and decides which of them need downloading. A shared static
 * instance is created or refreshed through load, and the public constructor builds standalone
 * instances for a given tag. A refresh first reads the local numbers from database settings and
 * preferences. It then either fetches the version JSON from the web (only with a listener, and
 * only on a new day or when forced) or reuses the cached response file, fills the web numbers from
 * it and notifies the listener. The needs methods and the lazily built Update compare web numbers
 * against local ones, and the save methods copy a web number into local and persist it.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.DbSettings;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Data version information
 *
 * static instance usage anytime
 *
 *   Version:load().getUpdate()  [Update] => update flags of map/book/data
 *   Version:load().getLocal  [Versions] local version numbers map/book/data
 *   Version:load().getWeb  [WebVersions] web version numbers map/book/data
 *
 */
public class Version {

	/**
	 * The map, book, data and day keys are stored with the tag and an underscore in front (tag
	 * "abc" gives "abc_prefs_version_map"), while the help key is used bare, so one help version
	 * is shared by all tags.
	 */
	private static final String PREFS_VERSION_MAP = "prefs_version_map";
	private static final String PREFS_VERSION_BOOK = "prefs_version_book";
	private static final String PREFS_VERSION_DATA = "prefs_version_data";
	private static final String PREFS_VERSION_DAY = "prefs_version_day";
	private static final String PREFS_VERSION_HELP = "prefs_version_help";

	/**
	 * When unset, getApplicationTag reports an empty string, which isMainTag treats as the main
	 * tag.
	 */
	private static String applicationTag;

	public static String getApplicationTag() {
		return applicationTag == null ? "" : applicationTag;
	}

	public static void setApplicationTag(String value) {
		applicationTag = value;
	}

	private static int applicationId;

	public static int getApplicationId() {
		return applicationId;
	}

	public static void setApplicationId(int value) {
		applicationId = value;
	}

	// static
	private static Version instance;

	public static Version load() {
		return load((VersionListener) null);
	}

	/**
	 * Goes through the listener-less branch of the two-argument load, so force only matters when
	 * an existing instance is not yet loaded for the current tag.
	 */
	public static Version load(boolean force) {
		return load(null, force);
	}

	/**
	 * async create and update
	 *
	 * @param versionListener
	 * @return Version
	 */
	public static Version load(VersionListener versionListener) {
		return load(versionListener, false);
	}

	/**
	 * async create and update
	 *
	 * @param versionListener
	 * @return Version
	 */
	public static Version load(VersionListener versionListener,
			boolean force) {

		// An existing instance is reused only when no listener is given: it is re-tagged and
		// marked unloaded if the application tag changed, then either re-notifies with its
		// listener cleared, so nothing is called, or refreshes. Passing a listener replaces the
		// shared instance with a new one whose constructor refreshes without force, so force is
		// not applied in that branch.
		if (instance != null && versionListener == null) {
			String tag = getApplicationTag();
			if (!tag.equals(instance.tag)) {
				instance.setTag(tag);
				instance.loaded = false;
			}
			if (instance.loaded) {
				instance.listener = null;
				instance.raiseEvents();
			} else {
				instance.refresh(force);
			}
		} else {
			instance = new Version(versionListener);
		}

		return instance;
	}

    /**
     * Creates the shared instance, or replaces it with a listener-less one when its tag differs
     * from the application tag, so the static save methods write under the current tag.
     */
    private static void validateInstance(){
        String tag = getApplicationTag();
        if(instance == null) {
            instance = new Version(null, tag);
        }else{
            if(!instance.tag.equals(tag)){
                instance = new Version(null,tag);
            }
        }
    }

	/**
	 * A null or empty tag counts as main in both modes; with checkStaticFlag the configured static
	 * tag also counts. needsMap passes true, needsBook and needsData pass false.
	 */
	public boolean isMainTag(boolean checkStaticFlag) {
		if (tag == null || tag.length() == 0)
			return true;

		if (checkStaticFlag)
			return tag.equals(Shared.getConfig().applicationStaticTag());
		return false;
	}

	/**
	 * Copies the book, data and map web numbers into local and persists them; help and the version
	 * JSON are not saved here.
	 */
	public void save() {
		saveBook(this);
		saveData(this);
		saveMap(this);
	}

	public static void saveBook() {
        validateInstance();
        saveBook(instance);
    }

	/**
	 * After this, readLocal returns the stored web number, so needsBook stays false until the web
	 * book number grows past it; saveData and saveMap follow the same pattern with their own keys.
	 */
	public static void saveBook(Version version) {
		if(version == null)
            return;
		version.local.book = version.web.book;
		DbSettings dbSettings = Database.createSettings();
		dbSettings.saveInt(version.getTag()+"_"+PREFS_VERSION_BOOK, version.web.book);
	}


	public static void saveData() {
        validateInstance();
		saveData(instance);

	}

	public static void saveData(Version version) {
		if(version == null)
            return;
		version.local.data = version.web.data;
		DbSettings dbSettings = Database.createSettings();
		dbSettings.saveInt(version.getTag()+"_"+PREFS_VERSION_DATA, version.web.data);
	}

	public static void saveMap() {
        validateInstance();
		saveMap(instance);
	}

	public static void saveMap(Version version) {
		if(version == null)
            return;
		version.local.map = version.web.map;
		DbSettings dbSettings = Database.createSettings();
		dbSettings.saveInt(version.getTag()+"_"+PREFS_VERSION_MAP, version.web.map);
	}

    public static void saveVersionJson(){
        validateInstance();
        saveVersionJson(instance);
    }

    /**
     * Writes under the same tag-prefixed JSON key that readLocal parses back into
     * local.versionData.
     */
    public static void saveVersionJson(Version version) {
        Gson gson = new Gson();
        String json = gson.toJson(version.web.versionData);
        DbSettings dbSettings = Database.createSettings();
        dbSettings.saveString(version.getTag()+"_"+PREFS_VERSION_DATA+"_json", json);
    }


	/**
	 * Unlike the other static saves it does not validate the instance, so it does nothing before
	 * one exists, and it writes the unprefixed help key.
	 */
	public static void saveHelp() {
		if(instance == null)
            return;

		instance.local.help = instance.web.help;
		DbSettings dbSettings = Database.createSettings();
		dbSettings.saveInt(PREFS_VERSION_HELP, instance.web.help);
	}


	private String tag;

	public String getTag() {
		return tag;
	}

	/**
	 * A null value falls back to the configured selected application tag; if that is null too, the
	 * current tag is kept.
	 */
	public void setTag(String value) {

		if (value == null) {
			value = Shared.getConfig().selectedTags().applicationTag();
		}
        if(value == null)
            return;
		tag = value;
	}

	private VersionListener listener;

	public void setListener(VersionListener listener) {
		this.listener = listener;
	}

	private Version(VersionListener listener) {
		this(listener, getApplicationTag());
	}

	/**
	 * The refresh runs at once, so when no web fetch is needed the listener is called before the
	 * constructor returns.
	 */
	public Version(VersionListener listener, String tag) {
		this.listener = listener;
		this.setTag(tag);
		this.refresh();
	}

	// load internal
	private boolean loaded;

	public void refresh() {
		refresh(false);
	}

	/**
	 * Local numbers are read first in both branches; the fetching branch leaves the web numbers to
	 * the response handler.
	 */
	public synchronized void refresh(boolean force) {
		readLocal();
		Preferences prefs = Preferences.instance();
		int day = Preferences.getDayOfYear();
		String versionKey = this.tag+"_"+PREFS_VERSION_DAY;
		// The stored day is compared with today, so a refresh with a listener fetches from the web
		// at most once a day unless forced.
		int lastDay = prefs.getInt(versionKey,-1);

		// Without a listener the web is never queried. For example, a stored day of 41 and a
		// current day of 42 start a fetch, while a stored day of 42 does not.
		if (listener != null && (force || lastDay != day)) {

			WebClient http = new WebClient();
			http.setOnResponseListener(new WebClient.OnResponseListener() {

				public void onResponse(WebResponse response) {
					try {
						// On success readWeb has already notified the listener, so only the day
						// stamp and the JSON are stored here; on failure the listener is notified
						// once with whatever web numbers are present.
						if (readWeb(response)) {

							// The day is written only after a valid response, so a failed fetch is
							// tried again on the next refresh that same day.
							prefs.setInt(versionKey, day);

							saveVersionJson(Version.this);
						} else {
							raiseEvents();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			http.get("https://versions.example/wms/mobileApps/dataVersion.php?tag=" + tag);
		} else {
			// Seeding web from local makes the numbers compare equal, so nothing is reported as
			// due unless the cached file holds newer values or the force flag is set.
			web.book = local.book;
			web.data = local.data;
			web.map = local.map;
			web.help = local.help;
			web.versionData = local.versionData;
			// The file holds the raw response saved by readWeb; readVersion ignores a null or
			// empty string.
			readVersion(FileUtils.readFile(this.getLocalFile()));
			this.loaded = true;
			this.raiseEvents();
		}

	}

	// force
	private boolean force;

	/**
	 * This flag is separate from refresh's force argument: it makes needsMap, needsBook and
	 * needsData report true whatever the numbers are, and it takes effect only when those checks
	 * run, since getUpdate keeps its first result.
	 */
	public void force(boolean force) {
		this.force = force;
	}

	/**
	 * The body is parsed into web before validation, so an invalid response still leaves its
	 * parsed values in web. Only a valid one is written to the cache file, marks the instance
	 * loaded, notifies the listener and is added to the selected tags.
	 */
	private boolean readWeb(WebResponse response) {

		if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
			return false;
		}

		String result = response.getResponseString();

		readVersion(result);

		// isValid rejects a response only when the book (html.v) or data version was set to 0.
		if (!web.isValid())
			return false;

		FileUtils.saveFile(this.getLocalFile(), result);

		this.loaded = true;
		this.raiseEvents();

		Shared.getConfig().selectedTags().addVersion(this);

		return true;
	}

    /**
     * Maps the Gson result onto the web fields: map from map.v and map.size narrowed to int, book
     * from html.v, data from data.v, and help from help.android. Any exception, such as a missing
     * section giving a null, is printed and leaves the fields assigned so far.
     */
    private void readVersion(String json){
        if(json == null || json.length() == 0)
            return;
        try {
            Gson gson = new Gson();

            VersionData data = gson.fromJson(json, VersionData.class);
            web.versionData = data;

            web.map = data.getMap().getV();
            web.mapLength = (int)data.getMap().getSize();
            web.book = data.getHtml().getV();
            web.data  = data.getData().getV();
            web.help = data.getHelp().getAndroid().getV();
            // Builds a format template with one %s slot, e.g. path "help/guide" and type "pdf"
            // give "help/guide_%s.pdf".
            web.helpPath = data.getHelp().getAndroid().getPath()+ "_%s." + data.getHelp().getAndroid().getType();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * A stored 0 is treated like a missing or unreadable key: {"n":0}, or no "n" at all, with a
	 * default of 5 both return 5, and a null object returns the default directly.
	 */
	private int getInt(JSONObject json, String name, int defaultValue) {
		if (json == null)
			return defaultValue;

		int result = 0;
		try {
			result = json.getInt(name);
		} catch (Exception ex) {
		}
		return result == 0 ? defaultValue : result;

	}

	/**
	 * @return local file version
	 */
	private File getLocalFile() {
		// One cache file per tag, named after the tag plus "_version"; refresh reads it and
		// readWeb overwrites it.
		return Storage.getCacheFile(this.tag+"_version");
	}

	private void raiseEvents() {
		if (listener != null) {
			listener.onVersionUpdate(this);
		}
	}

	// read from preference
	private void readLocal() {

		// For map, book and data, a tagged value of 0 falls back to the unprefixed preference
		// (default 0), and that value is copied to the tagged key. For example, with no tagged map
		// value and a preference of 7, the value 7 is stored and used.
		Preferences preferences = Preferences.instance();
		DbSettings dbSettings = Database.createSettings();

		local.map = dbSettings.getInt(this.tag+"_"+ PREFS_VERSION_MAP);

		if (local.map == 0) {
			local.map = preferences.getInt(PREFS_VERSION_MAP, 0);
			dbSettings.saveInt(this.tag+"_"+ PREFS_VERSION_MAP, local.map);
		}

		local.book = dbSettings.getInt(this.tag+"_"+ PREFS_VERSION_BOOK);

		if (local.book == 0) {
			local.book =  preferences.getInt(PREFS_VERSION_BOOK, 0);
			dbSettings.saveInt(this.tag+"_"+ PREFS_VERSION_BOOK, local.book);
		}

		local.data = dbSettings.getInt(this.tag+"_"+ PREFS_VERSION_DATA);

		if (local.data == 0) {
			local.data = preferences.getInt(PREFS_VERSION_DATA, 0);
			dbSettings.saveInt(this.tag+"_"+ PREFS_VERSION_DATA, local.data);
		}

		// The JSON uses the same fallback, to the unprefixed database string; it is copied back
		// even when empty, and only a non-empty string is parsed.
		String dataJson = dbSettings.getString(this.tag+"_"+ PREFS_VERSION_DATA + "_json");
        if(dataJson == null || dataJson.length() == 0){
            dataJson = dbSettings.getString(PREFS_VERSION_DATA + "_json");
            dbSettings.saveString(this.tag+"_"+ PREFS_VERSION_DATA + "_json", dataJson);
        }

        if(dataJson != null && dataJson.length() > 0){
            Gson gson = new Gson();
            local.versionData = gson.fromJson(dataJson, VersionData.class);
        }


		// Help is read only from the unprefixed key, which matches saveHelp.
		local.help = Database.createSettings().getInt(PREFS_VERSION_HELP);
	}

	/**
	 * Checks map, book, data and help in that order and stops at the first one that is due; unlike
	 * getUpdate, it is worked out anew on each call.
	 */
	public boolean needsUpdate() {

		if (needsMap())
			return true;
		if (needsBook())
			return true;
		if (needsData())
			return true;
		return needsHelp();
	}

	public boolean needsMap() {
		if (this.isMainTag(true))
			return false;

		// By operator precedence this is force || (newer map && no tile download running), so
		// force wins even while tiles are downloading; with web 5, local 4, force off and the
		// service running, it gives false.
		return force || this.web.map > this.local.map
				&& !TileDownloadService.isRunning();
	}

	/**
	 * Only a null or empty tag is skipped here, unlike needsMap, which also skips the static tag;
	 * needsData uses the same check.
	 */
	public boolean needsBook() {
		if (isMainTag(false))
			return false;

		return force || this.web.book > this.local.book;
	}

	public boolean needsData() {
		if (isMainTag(false))
			return false;

		return force || this.web. data > this.local.data;
	}

	/**
	 * There is no tag or force check, so help is judged by the numbers alone.
	 */
	public boolean needsHelp() {
		return this.web.help > this.local.help;
	}

	/**
	 * Filled from the web response or the cache file; the defaults of 1 from Versions remain until
	 * refresh writes to it.
	 */
	private final WebVersions web = new WebVersions();

	public WebVersions getWeb() {
		return web;
	}

	/**
	 * readLocal overwrites the map, book, data and help numbers on every refresh, and versionData
	 * only when a stored JSON string exists.
	 */
	private final Versions local = new Versions();

	public Versions getLocal() {
		return local;
	}

	private Update update;

	/**
	 * Built on the first call from the needs checks and then returned unchanged, so later
	 * refreshes or force changes are not reflected.
	 */
	public Update getUpdate() {
		if (update == null) {
			update = new Update();
			update.setBook(needsBook());
			update.setData(needsData());
			update.setMap(needsMap());
			update.setHelp(needsHelp());
		}
		return update;
	}

	public interface VersionListener {
		void onVersionUpdate(Version version);
	}

	// Web versions
	public static class WebVersions extends Versions {

		private int mapLength;
        private String helpPath;

		public int getMapLength() {
			return this.mapLength;
		}

        public String getHelpPath(){
            return this.helpPath;
        }

		private boolean isValid() {

			return this.book != 0 && this.data != 0;
		}

        /**
         * This hides the inherited versionData field: assignments through a WebVersions reference,
         * as in refresh and readVersion, write this field, and getVersionData returns it.
         */
        private VersionData versionData;

        public VersionData getVersionData() {
            return this.versionData;
        }
    }

	// local versions
	public static class Versions {

		protected int map = 1;
		protected int book = 1;
		protected int data = 1;
		protected int help = 1;

		protected VersionData versionData = null;

		public Versions() {
		}
	}

	// result versions
	public static class Update {
		private boolean book;
		private boolean data;
		private boolean map;
		private boolean help;

		/**
		 * True when any flag is set; hasDataUpdate covers book, data and help, and map is checked
		 * last.
		 */
		public boolean hasUpdate() {
			if (hasDataUpdate())
				return true;

			return getMap();
		}

		public boolean hasDataUpdate() {
			if (getBook())
				return true;

			if (getData())
				return true;

			return getHelp();
		}

		public boolean getBook() {
			return book;
		}

		public void setBook(boolean value) {
			book = value;
		}

		public boolean getData() {
			return data;
		}

		public void setData(boolean value) {
			data = value;
		}

		public boolean getMap() {
			return map;
		}

		public void setMap(boolean value) {
			map = value;
		}

		public boolean getHelp() {
			return help;
		}

		public void setHelp(boolean value) {
			help = value;
		}

		public Update() {
		}

	}

    /**
     * This is the shape of the version JSON read by Gson. The field names map, html, data and help
     * are the JSON keys, and each section carries a version number v along with size, date, path
     * and msg from basicInfo.
     */
    public class VersionData{
        private map map;
        private html html;
        private data data;
        private help help;

        public map getMap(){
            return map;
        }
        public html getHtml(){
            return html;
        }

        public data getData(){
            return data;
        }

        public help getHelp(){
            return help;
        }

        public class basicInfo{
            private long size;
            private int v;
            private String date;
            private String path;
            private String msg;

            public int getV() { return v; }

            public String getDate() {
                return date;
            }

            public long getSize() {
                return size;
            }


            public String getPath(){
                return path;
            }

            public String getMsg() {
                return msg;
            }

        }

        public class map extends basicInfo{
            private double[] extend;
            private mapMeta meta;
            private int mut;



            public double[] getExtend() {
                return extend;
            }

            public mapMeta getMeta() {
                return meta;
            }

            public int getMut() {
                return mut;
            }

            /**
             * Uses the part of the language before any underscore. A meta item whose name matches
             * it, ignoring case, supplies the path; otherwise the section's own path is used. For
             * example, language "el" with an item named "EL" returns that item's path.
             */
            public String getPath(){
                String language = Locale.getDefault().getLanguage();
                String[] languageSplit = language.split("_");
                if (languageSplit.length > 1)
                    language = languageSplit[0];


                String path = meta.getPath(language);
                if(path != null)
                    return path;

                return super.getPath();
            }


        }

        public class metaBasicItem{
            private int v;
            private String name;
            private String path;

            public String getName() {
                return name;
            }

            public String getPath(){
                return path;
            }

            public int getV() {
                return v;
            }

        }

        public class mapMeta{
            private int mut;

            private mapMetaItem[] item;

            public mapMetaItem[] getItem() {
                return item;
            }

            public int getMut() {
                return mut;
            }

            /**
             * Returns the path of the first item whose name equals the language ignoring case, or
             * null when none does.
             */
            public String getPath(String language){
                for (mapMetaItem item: item){
                    if(item.getName().equalsIgnoreCase(language))
                        return item.getPath();
                }
                return null;
            }
        }

        public class mapMetaItem extends metaBasicItem{
            int[] zoom;

            int mut;

            public int[] getZoom() {
                return zoom;
            }

            public int getMut() {
                return mut;
            }
        }

        public class html extends basicInfo{

        }

        public class data extends basicInfo{
            dataMeta meta;

        }
        public class dataMeta{

            dataExtraInfo[] external;
            dataExtraInfo[] xxx;
            dataMetaItem[] item;

        }

        public class dataMetaItem extends metaBasicItem{

        }

        public class dataExtraInfo{
            String name;

            String action;

            String label_en;

            String label_el;

            String patj;

            int v;

            public String getName() {
                return name;
            }

            public String getAction() {
                return action;
            }

            public String getLabel_en() {
                return label_en;
            }

            public String getLabel_el() {
                return label_el;
            }

            public String getPatj() {
                return patj;
            }

            public int getV() {
                return v;
            }
        }

        public class help{

            /**
             * Only the android entry is read by readVersion, for the help number, path and type.
             */
            private helpItem ios;
            private helpItem android;

            public helpItem getIos() {
                return ios;
            }

            public helpItem getAndroid() {
                return android;
            }
        }

        public class helpItem{
            String date;
            long size;
            int v;
            String path;
            String type;

            public int getV() {
                return v;
            }

            public String getDate() {
                return date;
            }

            public long getSize() {
                return size;
            }

            public String getPath(){
                return path;
            }

            public String getType(){
                return type;
            }
        }
    }
}
