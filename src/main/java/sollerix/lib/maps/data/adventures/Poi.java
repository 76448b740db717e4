/*
 * Holds one point of interest: position, zoom level, type code, names in four languages, area,
 * photo, favorite flag and derived category. It can be filled from single-letter JSON properties,
 * from a row of the pois table, or from a slash-separated string. The JSON and cursor paths both
 * end in endInit, which parses the area, derives the category from the type and assigns a fresh
 * random serial. save and delete write the row back. getImage, getPhotoBitmap and initBearing
 * supply the icon, the photo and the bearing and distance that markers and lists read.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.Text;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Poi extends JsonDataObject {
    /**
     * Resource id of the drawable named ic_pois_none, looked up once when the class loads. It
     * stays 0 if the lookup throws. getImage falls back to it when no type-specific drawable
     * exists.
     */
    public static int defImage;

    static {
        try {
            String name = "ic_pois_none";
            defImage = AppBase.context().getResources().
                    getIdentifier(name, "drawable", AppBase.context().getPackageName());
        } catch (Exception e) {
        }
    }

    /**
     * Builds an unsaved POI with only the English name, position and icon id. Because image is
     * preset, getImage returns this icon without a type lookup, unless icon is 0.
     */
    public static Poi dummy(String name, double lat, double lng, int icon) {
        Poi p1 = new Poi();
        p1.nameEn = name;
        p1.latitude = lat;
        p1.longitude = lng;
        p1.image = icon;
        return p1;
    }

    private String serial = "";
    private long id;
    private String appId = "";
    /**
     * The single-letter names are the JSON keys filled by JsonDataObject.init. The "n" value lands
     * in tempName as one $-joined string that validateName later splits into the four languages.
     */
    @JsonProperty(Name = "t")
    protected String type = "";
    @JsonProperty(Name = "y")
    private double latitude = 0.0;
    @JsonProperty(Name = "x")
    private double longitude = 0.0;
    @JsonProperty(Name = "l")
    private int level = 0;
    private boolean sign;
    @JsonProperty(Name = "n")
    private String tempName;
    private String nameEn = "";
    private String nameEnCap = "";
    private String nameGr = "";
    private String nameGrCap = "";
    private String nameFr = "";
    private String nameFrCap = "";
    private String nameDe = "";
    private String nameDeCap = "";
    private String description;
    @JsonProperty(Name = "a")
    private String areaString;
    /**
     * Final and always present. endInit fills it from areaString, so it stays empty for instances
     * that never reach endInit.
     */
    private final Area area = new Area();
    @JsonProperty(Name = "m")
    private int info = 1;
    private boolean favorite;
    @JsonProperty(Name = "id")
    private String tnId;
    @JsonProperty(Name = "g")
    private String groupId;
    @JsonProperty(Name = "p")
    private String photo = "";
    private File photoFile;
    private PoiLink poiLink;

    /**
     * 0 means not yet derived. getCategoryId and setType recompute the category while it is 0.
     */
    protected int categoryId;
    protected PoiCategory category;

    /**
     * Set only by initBearing, from the TrackPoint bearing and distance methods, measured from the
     * point passed in to this POI.
     */
    private float bearing;
    private float distance;

    /**
     * Cached drawable resource id. It stays 0 until getImage resolves it, or until dummy presets
     * it.
     */
    private int image = 0;

    /**
     * Produces longitude/latitude/level/type in the same order that Poi(String) parses. For
     * example, longitude 23.7, latitude 37.9, level 16 and type POI_105 give
     * "23.7/37.9/16/POI_105".
     */
    public String getStringArgs() {
        String result = this.longitude + "/";
        result += this.latitude + "/";
        result += this.level + "/";
        result += this.type;
        return result;
    }

    private String key;

    /**
     * The key and numeric id come from the caller rather than from the JSON. endInit runs after
     * the properties are bound, so area and category see the parsed values.
     */
    public Poi(JSONObject jsonObject, String key, int id) {
        super.init(jsonObject);
        this.key = key;
        this.id = id;
        endInit();
    }

    public Poi(Cursor cursor) {
        this.init(cursor);
    }

    /**
     * Loads the row whose _id equals the argument. If no row matches, every field keeps its
     * default and endInit never runs: the category stays null and the serial stays empty.
     */
    public Poi(long id) {
        SqlDatabase db = Database.openAdventuresReadable();
        StringBuilder query = new StringBuilder();
        query.append("select * from pois where _id = ");
        query.append(id);
        Cursor cursor = db.rawQuery(query.toString(), null);
        if (cursor.moveToFirst()) {
            this.init(cursor);
        }
        cursor.close();
        db.close();
    }

    /**
     * Looks the row up by exact coordinates, each formatted in US locale with exactly seven
     * fraction digits, so 37.9 becomes 37.9000000 with a dot separator. Afterwards, a zero
     * coordinate is replaced by the argument, so a missing row still yields a POI at the requested
     * position.
     */
    public Poi(double lat, double lon) {
        SqlDatabase db = Database.openAdventuresReadable();
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(7);
        nf.setMinimumFractionDigits(7);
        StringBuilder query = new StringBuilder();
        query.append("select * from pois where lat = ");
        query.append(nf.format(lat));
        query.append(" and lon = ");
        query.append(nf.format(lon));
        Cursor cursor = db.rawQuery(query.toString(), null);
        if (cursor.moveToFirst()) {
            this.init(cursor);
        }
        cursor.close();
        db.close();
        if (this.latitude == 0) {
            this.latitude = lat;
        }
        if (this.longitude == 0) {
            this.longitude = lon;
        }
    }

    public Poi() {

    }

    /**
     * A string without a slash is treated as a tn_id and loaded from the database. A string with
     * two parts sets nothing. With three or more parts, the order is longitude, latitude, level,
     * then an optional type. A non-numeric part throws NumberFormatException. The parsed path
     * never calls endInit, so its category is derived lazily by the getters.
     */
    public Poi(String str) {
        if (str == null) {
            return;
        }
        String[] params = str.split("/");
        if (params.length == 1) {
            SqlDatabase db = Database.openAdventuresReadable();
            StringBuilder query = new StringBuilder();
            query.append("select * from pois where tn_id = ?");
            Cursor cursor = db.rawQuery(query.toString(), new String[]{params[0]});
            if (cursor.moveToFirst()) {
                this.init(cursor);
            }
            cursor.close();
            db.close();
            return;
        }
        if (params.length < 3) {
            return;
        }
        this.longitude = Double.parseDouble(params[0]);
        this.latitude = Double.parseDouble(params[1]);
        this.level = Integer.parseInt(params[2]);
        if (params.length < 4) {
            return;
        }
        this.type = params[3];
    }

    /**
     * loadDefaults clears all eight name fields first, then each column is read by name. Favorite
     * and is_sign are stored as int flags, where nonzero means true. Must be given a cursor
     * already positioned on a row. It ends with endInit, so areaString and type are set before the
     * category is derived.
     */
    public void init(Cursor cursor) {
        this.loadDefaults();
        this.appId = cursor.getString(cursor.getColumnIndex("app_id"));
        this.type = cursor.getString(cursor.getColumnIndex("poi_type"));
        this.nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
        this.nameGrCap = cursor.getString(cursor.getColumnIndex("name_gr_cap"));
        this.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        this.nameEnCap = cursor.getString(cursor.getColumnIndex("name_en_cap"));
        this.nameFr = cursor.getString(cursor.getColumnIndex("name_fr"));
        this.nameFrCap = cursor.getString(cursor.getColumnIndex("name_fr_fap"));
        this.nameDe = cursor.getString(cursor.getColumnIndex("name_de"));
        this.nameDeCap = cursor.getString(cursor.getColumnIndex("name_de_fap"));
        this.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
        this.level = cursor.getInt(cursor.getColumnIndex("level"));
        this.info = cursor.getInt(cursor.getColumnIndex("hasinfo"));
        int inf = cursor.getInt(cursor.getColumnIndex("favorite"));
        this.favorite = inf != 0;
        this.tnId = cursor.getString(cursor.getColumnIndex("tn_id"));
        this.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        this.areaString = cursor.getString(cursor.getColumnIndex("area"));
        this.sign = cursor.getInt(cursor.getColumnIndex("is_sign")) != 0;
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.endInit();
    }

    @Override
    public void initedComplete() {

    }

    /**
     * Needs areaString and type assigned before the call. Each call draws a new UUID, so loading
     * the same row twice gives two different serials.
     */
    public void endInit() {
        this.area.init(this.areaString);
        this.category = this.getCategory(this.type);
        this.serial = UUID.randomUUID().toString();
    }

    /**
     * The type is expected as PREFIX_number. If there is no underscore, the category is None. If
     * the number cannot be parsed, a sub-number of 0 is used.
     */
    private PoiCategory getCategory(String strType) {
        PoiCategory result = PoiCategory.None;
        if (strType == null) {
            return result;
        }
        // For example, POI_105 splits into prefix POI and number 105, which falls in Monuments
        // (100 to 199), so categoryId becomes 4. The early None returns leave categoryId
        // unchanged.
        int pos = strType.indexOf("_");
        if (pos < 0) {
            return result;
        }
        String sCategory = strType.substring(0, pos).toUpperCase();
        String sSubCategory = strType.substring(pos + 1);
        int nSubCategory = 0;
        try {
            nSubCategory = Integer.parseInt(sSubCategory);
        } catch (Exception e) {
        }
        result = PoiCategory.getValue(sCategory, nSubCategory);
        categoryId = result.getOrderId();
        return result;
    }

    /**
     * Also records appId on the instance and stores the application type from the shared config.
     * An id of 0 means insert, and the new row id returned by insert becomes this.id. Any other id
     * updates the row with that _id.
     */
    public void save(SqlDatabase db, String appId) {
        ContentValues values = new ContentValues();
        int count = 5;
        this.appId = appId;
        values.put("app_id", appId);
        values.put("poi_type", this.type);
        values.put("name_gr", this.nameGr);
        values.put("name_gr_cap", this.nameGrCap);
        values.put("name_en", this.nameEn);
        values.put("name_en_cap", this.nameEnCap);
        values.put("name_fr", this.nameFr);
        values.put("name_fr_fap", this.nameFrCap);
        values.put("name_de", this.nameDe);
        values.put("name_de_fap", this.nameDeCap);
        values.put("lat", this.latitude);
        values.put("lon", this.longitude);
        values.put("level", this.level);
        values.put("hasinfo", this.info);
        values.put("favorite", this.favorite ? 1 : 0);
        values.put("tn_id", this.tnId);
        values.put("group_id", this.groupId);
        values.put("app_type", Shared.getConfig().applicationType().getId());
        values.put("area", this.areaString);
        values.put("is_sign", this.sign ? 1 : 0);
        // retry a few times, pausing briefly after each failure
        for (int i = 0; i < count; i++) {
            try {
                // With count 5 and a 100 ms sleep after each exception, at most five attempts are
                // made. If all of them throw, the method returns with id unchanged and no signal
                // to the caller.
                if (this.id == 0) {
                    this.id = db.insert("pois", null, values);
                    return;
                } else {
                    db.update("pois", values, "_id=" + this.id, null);
                    return;
                }
            } catch (Exception e) {
                try {
                    int time = 100;
                    Thread.sleep(time);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Removes the pois row and, when tnId is set, the htmlpois rows keyed by that tnId, which is
     * quoted with sqlEscapeString. Resetting id to 0 makes a later save insert a new row. If
     * either statement throws, the id is left as it was.
     */
    public void delete(SqlDatabase db) {
        if (db == null) {
            return;
        }
        try {
            db.execSQL("delete from pois where _id = " + this.id);
            if (this.tnId != null) {
                db.execSQL("delete from htmlpois where poi_id = " + DatabaseUtils.sqlEscapeString(this.tnId));
            }
            this.id = 0;
        } catch (Exception e) {

        }
    }

    public long getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTnId() {
        return this.tnId;
    }

    public void setTnId(String s) {
        this.tnId = s;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getKey() {
        return this.key;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setGroupId(String s) {
        this.groupId = s;
    }

    /**
     * Covers instances that skipped endInit by deriving the category from type with the public
     * parser. A null type would throw there.
     */
    public PoiCategory getCategory() {
        if (this.category == null) {
            this.category = PoiCategory.getValue(type);
            this.categoryId = this.category.getOrderId();
        }
        return this.category;
    }

    /**
     * Because None has order id 0, a POI whose type maps to None recomputes its category on every
     * call.
     */
    public int getCategoryId() {
        if (this.categoryId == 0) {
            this.category = PoiCategory.getValue(type);
            this.categoryId = this.category.getOrderId();
        }
        return this.categoryId;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The category is re-derived only while categoryId is 0. Changing the type of a POI that
     * already has a category leaves the old category in place.
     */
    public void setType(String type) {
        this.type = type;
        if (this.categoryId == 0) {
            this.category = PoiCategory.getValue(type);
            this.categoryId = this.category.getOrderId();
        }
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Clamps the stored level to at least 16 and keeps the clamped value. A level of 12, or 0 from
     * a missing value, becomes 16 from then on.
     */
    public int getLevel() {
        int minLevel = 16;
        if (this.level < minLevel) {
            this.level = minLevel;
        }
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isSign() {
        return this.sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public String getTempName() {
        return this.tempName;
    }

    /**
     * Upper-cases with the app locale, where the other language setters use Text.capitalize. A
     * null name throws on toUpperCase.
     */
    public void setNameEn(String name) {
        this.nameEn = name;
        this.nameEnCap = name.toUpperCase(LocaleUtils.getLocale());
    }

    /**
     * Ignores null or empty input, so the previous Greek name and its capitalized form are kept.
     */
    public void setNameGr(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        this.nameGr = name;
        this.nameGrCap = Text.capitalize(name);
    }

    public void setNameFr(String name) {
        this.nameFr = name;
        this.nameFrCap = Text.capitalize(name);
    }

    public void setNameDe(String name) {
        this.nameDe = name;
        this.nameDeCap = Text.capitalize(name);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getAreaString() {
        return this.areaString;
    }

    public void setAreaString(String areaString) {
        this.areaString = areaString;
    }

    public Area getArea() {
        return this.area;
    }

    public boolean hasInfo() {
        return this.info != 0;
    }

    public void setInfo(boolean hasInfo) {
        this.info = hasInfo ? 1 : 0;
    }

    /**
     * Passes the four names to the base class's getString in Greek, English, French, German order;
     * the same order is used for the capitalized forms.
     */
    public String getName() {
        return super.getString(this.nameGr, this.nameEn, this.nameFr, this.nameDe);
    }

    /**
     * Writes only the Greek name when the Greek preference is on, otherwise only the English one.
     * The capitalized forms are not updated.
     */
    public void setName(String name) {
        if (Preferences.isGreek()) {
            this.nameGr = name;
            return;
        }

        this.nameEn = name;
    }

    public String getNameCap() {
        return super.getString(this.nameGrCap, this.nameEnCap, this.nameFrCap, this.nameDeCap);
    }

    /**
     * Splits tempName on $ into Greek, English, French and German, in that order. For example,
     * "Kastro$Castle" sets the Greek name to Kastro and the English name to Castle, and leaves
     * French and German empty after loadDefaults. The Greek capital form goes through
     * Text.capitalize, the others through toUpperCase. tempName is then cleared, so a second call
     * resets all names to empty and returns.
     */
    public void validateName() {
        this.loadDefaults();
        if (this.tempName == null || this.tempName.length() == 0) {
            return;
        }
        String[] names = this.tempName.split("\\$");
        this.tempName = "";
        if (names.length == 0) {
            return;
        }
        Locale locale = LocaleUtils.getLocale();
        this.nameGr = names[0];
        this.nameGrCap = Text.capitalize(locale, this.nameGr);
        if (names.length > 1) {
            this.nameEn = names[1];
            this.nameEnCap = this.nameEn.toUpperCase(locale);
        }
        if (names.length > 2) {
            this.nameFr = names[2];
            this.nameFrCap = this.nameFr.toUpperCase(locale);
        }
        if (names.length > 3) {
            this.nameDe = names[3];
            this.nameDeCap = this.nameDe.toUpperCase(locale);
        }
    }

    private void loadDefaults() {
        this.nameGr = "";
        this.nameGrCap = "";
        this.nameEn = "";
        this.nameEnCap = "";
        this.nameFr = "";
        this.nameFrCap = "";
        this.nameDe = "";
        this.nameDeCap = "";
    }

    public String getPhoto() {
        return this.photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Caches the resolved file after the first non-empty photo. Everything up to the last slash is
     * stripped, so "photos/a.jpg" becomes "a.jpg" inside the adventure photo storage. Because the
     * check is pos > 0, "/a.jpg" keeps its leading slash.
     */
    public File getPhotoFile() {
        if (this.photoFile != null) {
            return this.photoFile;
        }
        if (this.photo == null || this.photo.length() == 0) {
            return null;
        }
        String filename = this.photo;
        int pos = filename.lastIndexOf("/");
        if (pos > 0) {
            filename = filename.substring(pos + 1);
        }
        this.photoFile = Storage.getAdventurePhotoFile(filename);
        return this.photoFile;
    }

    /**
     * Returns null when there is no photo, the file does not exist, or loadPhoto gives no bytes.
     * Otherwise it decodes the whole byte array on each call, with no caching, and wraps it with
     * the app resources.
     */
    public BitmapDrawable getPhotoBitmap() {
        Bitmap bm;
        BitmapDrawable result = null;
        File file = this.getPhotoFile();
        if (file == null || !file.exists()) {
            return result;
        }

        byte[] bytes = Photo.loadPhoto(file);
        if (bytes == null || bytes.length == 0) {
            return result;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Resources res = AppBase.context().getResources();
        result = new BitmapDrawable(res, bm);
        return result;
    }

    /**
     * Resolves a drawable named ic_pois_ plus the lower-cased type, so POI_105 looks up
     * ic_pois_poi_105. A 0 from getIdentifier, or an exception such as a null type, falls back to
     * defImage. A nonzero result is cached, so later type changes do not refresh it.
     */
    public int getImage() {
        if (this.image == 0) {
            try {
                String name = "ic_pois_" + this.type.toLowerCase();
                this.image = AppBase.context().getResources().
                        getIdentifier(name, "drawable", AppBase.context().getPackageName());
            } catch (Exception e) {
            }

        }
        if (this.image == 0) {
            this.image = defImage;
        }
        return this.image;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(this.latitude, this.longitude);
    }

    public TrackPoint getPoint() {
        return new TrackPoint(this.latitude, this.longitude);
    }

    public float getBearing() {
        return this.bearing;
    }

    /**
     * Measures from the given point to this POI and keeps both values until the next call. A null
     * point leaves the previous bearing and distance untouched.
     */
    public void initBearing(TrackPoint point) {
        if (point == null) {
            return;
        }
        TrackPoint mPoint = new TrackPoint(this.latitude, this.longitude);
        this.bearing = point.bearingTo(mPoint);
        this.distance = point.distanceTo(mPoint);
    }

    public float getDistance() {
        return this.distance;
    }

    public PoiLink getPoiLink() {
        return this.poiLink;
    }

    public void setPoiLink(PoiLink poiLink) {
        this.poiLink = poiLink;
    }

    /**
     * Each constant holds an order id, an inclusive range of type sub-numbers, a label string
     * resource and an ARGB color as a signed int. The numeric lookup checks the ranges in
     * declaration order.
     */
    public enum PoiCategory {
        None(0, 0, 0, R.string.label_poi_category_misc, -16777216),
        City(1, 0, 0, R.string.label_poi_category_city, -12303791),
        Water(2, 1, 10, R.string.label_poi_category_water, -16733221),
        Various(3, 11, 99, R.string.label_poi_category_misc, -10393520),
        Monuments(4, 100, 199, R.string.label_poi_category_monuments, -10073086),
        Religion(5, 200, 299, R.string.label_poi_category_religion, -6591744),
        Activities(6, 300, 399, R.string.label_poi_category_activities, -16681209),
        Infrastructures(7, 400, 499, R.string.label_poi_category_infrastructures, -9305470),
        Culture(8, 500, 599, R.string.label_poi_category_culture, -7126528),
        Services(9, 600, 699, R.string.label_poi_category_services, -13280365),
        Buildings(10, 700, 899, R.string.label_poi_category_buildings, -9334639),
        Sea(11, 900, 999, R.string.label_poi_category_marine, -15242047),
        Topo(12, 0, 0, R.string.label_poi_category_topo, -12298695);

        private final int orderId;
        private final int limitDown;
        private final int limitUp;
        private final int textId;
        private final int color;

        PoiCategory(final int id, final int limitDown, final int limitUp, final int text_id, final int color) {
            this.orderId = id;
            this.limitDown = limitDown;
            this.limitUp = limitUp;
            this.textId = text_id;
            this.color = color;
        }

        /**
         * Only the prefixes CITY and TOPO are checked, case-sensitively. Any other prefix is
         * ignored, and the first constant whose range contains the number wins. For example, 250
         * gives Religion and 0 gives None, which is declared before City and Topo with the same 0
         * to 0 range. 1000 matches no range and also gives None.
         */
        public static PoiCategory getValue(String sCategory, int nSubCategory) {
            PoiCategory result = PoiCategory.None;
            if (sCategory == null) {
                return result;
            }
            if (sCategory.equals("CITY")) {
                return PoiCategory.City;
            }
            if (sCategory.equals("TOPO")) {
                return PoiCategory.Topo;
            }
            PoiCategory[] valuesArray = PoiCategory.values();
            for (PoiCategory category : valuesArray) {
                if (nSubCategory >= category.getLimitDown() && nSubCategory <= category.getLimitUp()) {
                    return category;
                }
            }
            return result;
        }

        /**
         * Without an underscore after the first character, the whole string is parsed as the
         * number under prefix POI, so "305" gives Activities. The prefix is not upper-cased here,
         * so "city_1" resolves by number 1 to Water. A non-numeric part parses to 0, giving None,
         * and a null string throws.
         */
        public static PoiCategory getValue(String strType) {
            String sCategory = "POI";
            String sSubCategory = strType;
            int pos = strType.indexOf("_");
            int nSubCategory = 0;
            if (pos > 0) {
                sCategory = strType.substring(0, pos);
                sSubCategory = strType.substring(pos + 1);
            }
            try {
                nSubCategory = Integer.parseInt(sSubCategory);
            } catch (Exception e) {
            }
            return PoiCategory.getValue(sCategory, nSubCategory);
        }

        public int getOrderId() {
            return this.orderId;
        }

        public int getLimitDown() {
            return this.limitDown;
        }

        public int getLimitUp() {
            return this.limitUp;
        }

        public int getTextId() {
            return this.textId;
        }

        public int getColor() {
            return this.color;
        }
    }
}
