/*
 * Models one site whose text fields come in Gr and En pairs, and returns one value of each pair
 * through the inherited getString. A site is filled either from a row of the sites table, through
 * loadFromDb and load, or from text. For text input, setName, setPosition and setComments split
 * '$'-separated pairs and '#'-separated lists, and save writes the same columns back. Coordinates
 * are kept both as raw x/y and as a TrackPoint that validatePoint builds when first needed. Icons
 * come from the shared SiteIcons registry when one is registered, and otherwise are rendered from
 * the SVG resource for intType.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.MultiLanguage;
import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.pois.PoiResource;
import sollerix.lib.pois.PoiResources;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;

import org.oscim.android.canvas.AndroidBitmap;

public class Site extends MultiLanguage {

    /**
     * Each constant pairs a numeric id with a lowercase type string, and both lookups fall back to
     * Normal when nothing matches.
     */
    public enum SiteXmlType
    {
        Normal(0, "normal"),
        Custom(1, "custom");

        public String type;
        private int id;

        SiteXmlType(int id, String type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        /**
         * Scans the constants in order, so an id with no constant, such as 7, returns Normal.
         */
        public static SiteXmlType fromId(int id) {
            for( SiteXmlType type : SiteXmlType.values())
                if( type.id == id) return type;
            return Normal;
        }

        /**
         * The input is lowercased before comparing, so "CUSTOM" maps to Custom, while null or an
         * unknown string gives Normal.
         */
        public static SiteXmlType fromType(String value) {
            if( value == null) return Normal;
            value = value.toLowerCase();
            for( SiteXmlType type : SiteXmlType.values())
                if(type.type.equals(value)) return type;
            return Normal;
        }
    }

    public static final String PREFS_SITE_VISIBLE_REGION = "prefs_site_visible_region";
    public static final String PREFS_SITE_VISIBLE_TYPE = "prefs_site_visible_type";
    /**
     * COMMAND_ALL is the command id that getSiteType gives to the "all" entry.
     */
    public static final int COMMAND_REGION = 1001;
    public static final int COMMAND_ALL = 1002;
    /**
     * Static and mutable, so the value set through setXmlType is shared by every Site in the
     * process.
     */
    public static SiteXmlType xmlType = SiteXmlType.Normal;

    public static SiteXmlType getXmlType() {
        return xmlType;
    }
    
    public static void setXmlType(String type) {
        xmlType = SiteXmlType.fromType(type);
    }

    /**
     * type keeps the raw string, and setType parses intType from the text after its first
     * underscore, so "poi_12" gives 12; intType is public and can also be written directly.
     */
    private String type = "";
    public int intType;
    /**
     * id holds the dbid column, while dbId holds the table's own _id, which load reads and save
     * takes from insert.
     */
    private long id;
    private Long region;
    private String nameGr = "";
    private String nameEn = "";
    /**
     * validatePoint builds TrackPoint(y, x), so y is passed as the latitude and x as the
     * longitude.
     */
    private double y;
    private double x;
    private String htmlGr = "";
    private String htmlEn = "";
    private int elevation;
    private String titleGr = "", titleEn = "";
    private float distance;
    private float bearing;
    private String descriptionGr = "", descriptionEn = "";
    private int level;
    private String pageGr, pageEn;
    /**
     * Starts as an empty array, and setPhotos ignores null, so this field stays non-null through
     * these setters.
     */
    private String[] photos = new String[0];
    private String urlGr = "", urlEn = "";
    private boolean favorite;
    private String townGr = "", townEn = "";
    private String telephoneGr = "", telephoneEn = "";
    private String addressGr = "", addressEn = "";
    private String subRegionGr = "", subRegionEn = "";
    private String firm = "";
    private String poiType = "";
    private String terrainGr = "", terrainEn = "";
    private String infoGr = "", infoEn = "";
    private String accessGr, accessEn;
    /**
     * Remains null until load sets it or validatePoint can build it from x and y.
     */
    private TrackPoint point;
    private long dbId;
    private String poiId = "";

    public Site() {
    }

    /**
     * Every view type except SiteButton checks the SiteIcons registry first; SiteButton is always
     * rendered from SVG at its own size.
     */
    public AndroidBitmap getAndroidBitmap(SvgBitmap.ViewType viewType) {
        return getAndroidBitmap(SvgBitmap.getSize(viewType), viewType != SvgBitmap.ViewType.SiteButton);
    }
    public AndroidBitmap getAndroidBitmap(float size) {
        return getAndroidBitmap(size, true);
    }
    /**
     * When onMap is true, a bitmap registered in SiteIcons under intType wins. Otherwise
     * PoiResources maps intType to an SVG path under "pois/", which is rendered at the given size.
     * Returns null when neither source exists.
     */
    public AndroidBitmap getAndroidBitmap(float size, boolean onMap) {
        if( onMap) {
            AndroidBitmap icon = SiteIcons.getBitmap(intType);
            if (icon != null) return icon;
        }

        PoiResource poi = PoiResources.getFromId(intType);
        if( poi == null) return null;
        return SvgBitmap.createMapBitmap("pois/" + poi.getPath(), size);
    }

    /**
     * Null is ignored, and a type without an underscore leaves intType as it was. Only the first
     * underscore counts, so "a_b_3" parses "b_3", which getInt turns into 0.
     */
    public void setType(String type) {
        if( type == null) return;
        this.type = type;
        int index = type.indexOf("_");
        if( index < 0) return;
        String intType = type.substring(index + 1);
        this.intType = getInt(intType);
    }

    /**
     * Changes only the numeric type; the string type keeps its old value.
     */
    public void setType(int intType) {
        this.intType = intType;
    }

    public String getType() {
        return type;
    }

    public int getIntType() {
        return intType;
    }

    /**
     * A null or empty database value leaves type and intType unchanged, so the sub_type value that
     * load read just before is kept.
     */
    private void setDbType(String dbType) {
        if( dbType == null || dbType.length() == 0) return;
        setType(dbType);
    }

    /**
     * Returns 0 when intType has no PoiResource, so callers must treat 0 as "no text".
     */
    public int getTypeTextId() {
        PoiResource poi = PoiResources.getFromId(intType);
        if( poi == null) return 0;
        return poi.getTextId();
    }

    public int getTypeTextIdPlural() {
        PoiResource poi = PoiResources.getFromId(intType);
        if( poi == null) return 0;
        return poi.getTextIdPlural();
    }


    /**
     * Renders "pois/all" at SiteButton size, then decodes its PNG bytes into a Drawable. If
     * rendering fails, the SiteType is still returned, with a null drawable.
     */
    public SiteType getSiteType(int color) {
        Drawable drawable = null;
        AndroidBitmap bitmap = SvgBitmap.createMapBitmap("pois/all",
                SvgBitmap.ViewType.SiteButton);
        if( bitmap != null) {
            byte[] data = bitmap.getPngEncodedData();
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            drawable = Drawable.createFromStream(is, "articleImage");
        }
        return new SiteType(COMMAND_ALL, R.string.site_all, drawable);
    }

    /**
     * The site comes from the AppBase factory, and the method returns null when the factory or the
     * database is unavailable. When no row matches, it returns the site unfilled rather than null.
     * The cursor and the database are both closed before it returns.
     */
    public static Site loadFromDb(long id) {
        Site site = AppBase.instance().createSite();
        if( site == null) return null;
        SqlDatabase db = Database.openSitesReadable();
        if( db == null) return null;

        // Matches on the _id row key, not on the dbid column that getId returns.
        String query = "select * from sites where _id = " + id;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) site.load(cursor);
        cursor.close();
        db.close();
        return site;
    }

    /**
     * Order matters here: sub_type first sets intType, and then a non-empty poi_type string
     * replaces both type and intType through setDbType. The same poi_type column is also stored in
     * poiType further down.
     */
    protected void load(Cursor cursor) {
        dbId = cursor.getLong(cursor.getColumnIndex("_id"));
        id = cursor.getLong(cursor.getColumnIndex("dbid"));
        region = cursor.getLong(cursor.getColumnIndex("region_id"));
        setType(cursor.getInt(cursor.getColumnIndex("sub_type")));
        setDbType(cursor.getString(cursor.getColumnIndex("poi_type")));
        nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        subRegionGr = cursor.getString(cursor.getColumnIndex("region_gr"));
        subRegionEn = cursor.getString(cursor.getColumnIndex("region_en"));
        // The point is built directly from lat/lng, so after a load x and y remain 0.
        point = new TrackPoint(
                cursor.getDouble(cursor.getColumnIndex("lat")),
                cursor.getDouble(cursor.getColumnIndex("lng")));
        htmlGr = cursor.getString(cursor.getColumnIndex("html_gr"));
        htmlEn = cursor.getString(cursor.getColumnIndex("html_en"));
        elevation = cursor.getInt(cursor.getColumnIndex("elevation"));

        titleGr = cursor.getString(cursor.getColumnIndex("title_gr"));
        titleEn = cursor.getString(cursor.getColumnIndex("title_en"));
        descriptionGr = cursor.getString(cursor.getColumnIndex("desc_gr"));
        descriptionEn = cursor.getString(cursor.getColumnIndex("desc_en"));
        level = cursor.getInt(cursor.getColumnIndex("level"));
        pageGr = cursor.getString(cursor.getColumnIndex("page_gr"));
        pageEn = cursor.getString(cursor.getColumnIndex("page_en"));
        setPhotos(cursor.getString(cursor.getColumnIndex("photos")));
        urlGr = cursor.getString(cursor.getColumnIndex("url_gr"));
        urlEn = cursor.getString(cursor.getColumnIndex("url_en"));
        // Only the stored value 1 counts as a favourite; any other number reads as false.
        int fav = cursor.getInt(cursor.getColumnIndex("favorite"));
        favorite = fav == 1;

        townGr = cursor.getString(cursor.getColumnIndex("town_gr"));
        townEn = cursor.getString(cursor.getColumnIndex("town_en"));
        telephoneGr = cursor.getString(cursor.getColumnIndex("tel_gr"));
        telephoneEn = cursor.getString(cursor.getColumnIndex("tel_en"));
        addressGr = cursor.getString(cursor.getColumnIndex("address_gr"));
        addressEn = cursor.getString(cursor.getColumnIndex("address_en"));
        firm = cursor.getString(cursor.getColumnIndex("firm"));
        poiType = cursor.getString(cursor.getColumnIndex("poi_type"));
        terrainGr = cursor.getString(cursor.getColumnIndex("terrain_gr"));
        terrainEn = cursor.getString(cursor.getColumnIndex("terrain_en"));
        infoGr = cursor.getString(cursor.getColumnIndex("info_gr"));
        infoEn = cursor.getString(cursor.getColumnIndex("info_en"));
        accessGr = cursor.getString(cursor.getColumnIndex("access_gr"));
        accessEn = cursor.getString(cursor.getColumnIndex("access_en"));
    }

    /**
     * Does nothing for a null database. It writes the columns that load reads, and lat/lng go
     * through the getters, so a site known only by x/y still stores coordinates, or 0 when no
     * point can be built.
     */
    public void save(SqlDatabase db) {
        if( db == null) return;
        ContentValues values = new ContentValues();
        values.put("dbid", id);
        values.put("region_id", region);
        values.put("sub_type", getIntType());
        values.put("poi_type", type);
        values.put("name_gr", nameGr);
        values.put("name_en", nameEn);
        values.put("region_gr", subRegionGr);
        values.put("region_en", subRegionEn);
        values.put("lat", getLatitude());
        values.put("lng", getLongitude());
        values.put("html_gr", htmlGr);
        values.put("html_en", htmlEn);
        values.put("elevation", elevation);

        values.put("title_gr", titleGr);
        values.put("title_en", titleEn);
        values.put("desc_gr", descriptionGr);
        values.put("desc_en", descriptionEn);
        values.put("level", level);
        values.put("page_gr", pageGr);
        values.put("page_en", pageEn);
        values.put("photos", getPhotoString());
        values.put("url_gr", urlGr);
        values.put("url_en", urlEn);
        values.put("favorite", favorite ? 1 : 0);

        values.put("town_gr", townGr);
        values.put("town_en", townEn);
        values.put("tel_gr", telephoneGr);
        values.put("tel_en", telephoneEn);
        values.put("address_gr", addressGr);
        values.put("address_en", addressEn);
        values.put("firm", firm);
        // poi_type was already put from type above; ContentValues keeps the last put per key, so
        // poiType is the value that is stored.
        values.put("poi_type", poiType);
        values.put("terrain_gr", terrainGr);
        values.put("terrain_en", terrainEn);
        values.put("info_gr", infoGr);
        values.put("info_en", infoEn);
        values.put("access_gr", accessGr);
        values.put("access_en", accessEn);

        // retry a few times, the database may be busy
        for( int i = 0; i < 5; i++)
            try {
                // At most five attempts; each exception waits 100 ms before the next try. After
                // five failures it returns silently and dbId keeps its previous value.
                dbId = db.insert("sites", null, values);
                return;
            } catch (Exception e) {
                try { Thread.sleep(100);
                } catch (Exception e0) {}
            }
    }

    /**
     * Joins photos with '#', the inverse of setPhotos: {"a.jpg","b.jpg"} becomes "a.jpg#b.jpg",
     * and an empty array becomes "".
     */
    private String getPhotoString() {
        if( photos == null) return "";
        String text = "";
        for( String photo : photos) {
            if( text.length() > 0) text += "#";
            text += photo;
        }
        return text;
    }

    public long getDbId() {
        return dbId;
    }

    public long getId() { return id; }
    public void setId(long id) {
        this.id = id;
    }

    public Long getRegion() { return region; }
    public void setRegion(Long region) {
        this.region = region;
    }

    public String getNameGr() {
        return nameGr;
    }

    public void setNameGr(String nameGr) {
        this.nameGr = nameGr;
    }

    /**
     * Splits "gr$en", so "A$B" sets nameGr to "A" and nameEn to "B". Text without '$' changes only
     * nameGr. Because split drops trailing empty strings, "A$" also sets only nameGr, and "$"
     * alone produces an empty array and changes nothing.
     */
    public void setName(String name) {
        if( name == null) return;
        String[] array = name.split("\\$");
        if( array.length == 0) return;
        nameGr = array[0];
        if( array.length < 2) return;
        nameEn = array[1];
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getName() {
        return super.getString(nameGr, nameEn);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Null or text shorter than two characters, "" included, gives an empty array; anything longer
     * is split on '#'.
     */
    public String[] getSubRegionGr() {
        if( subRegionGr == null || subRegionGr.length() < 2) return new String[0];
        return subRegionGr.split("#");
    }

    /**
     * Null is stored as "", so the getters always see a string.
     */
    public void setSubRegionGr(String value) {
        this.subRegionGr = value == null ? "" : value;
    }

    public String[] getSubRegionEn() {
        if( subRegionEn == null || subRegionEn.length() < 2) return new String[0];
        return subRegionEn.split("#");
    }

    public void setSubRegionEn(String value) {
        this.subRegionEn = value == null ? "" : value;
    }

    /**
     * Applies the same two-character rule to whichever value of the pair getString returns.
     */
    public String[] getSubRegion() {
        String value = super.getString(subRegionGr, subRegionEn);
        if( value == null || value.length() < 2) return new String[0];
        return value.split("#");
    }

    /**
     * Uses the same '$' split rule as setName.
     */
    public void setSubRegion(String value) {
        String[] array = value.split("\\$");
        if( array.length == 0) return;
        subRegionGr = array[0];
        if( array.length < 2) return;
        subRegionEn = array[1];
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Tries to build the point from x and y first, but the result can still be null.
     */
    public TrackPoint getPoint() {
        validatePoint();
        return point;
    }

    /**
     * Returns 0 when no point exists or can be built; getLongitude does the same.
     */
    public double getLatitude() {
        validatePoint();
        return point == null ? 0 : point.getLatitude();
    }

    public double getLongitude() {
        validatePoint();
        return point == null ? 0 : point.getLongitude();
    }


    public String getTitleGr() {
        return titleGr;
    }

    public void setTitleGr(String titleGr) {
        this.titleGr = titleGr;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitle() {
        return super.getString(titleGr, titleEn);
    }

    public String getDescriptionGr() {
        return descriptionGr;
    }

    public void setDescriptionGr(String descriptionGr) {
        this.descriptionGr = descriptionGr;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public String getDescription() {
        return super.getString(descriptionGr, descriptionEn);
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getTerrainGr() {
        return terrainGr;
    }

    public void setTerrainGr(String terrainGr) {
        this.terrainGr = terrainGr;
    }

    public String getTerrainEn() {
        return terrainEn;
    }

    public void setTerrainEn(String terrainEn) {
        this.terrainEn = terrainEn;
    }

    public String getTerrain() {
        return super.getString(terrainGr, terrainEn);
    }

    private void setTerrain(String terrain) {
        String[] array = terrain.split("\\$");
        if( array.length == 0) return;
        terrainGr = array[0];
        if( array.length < 2) return;
        terrainEn = array[1];
    }

    public String getInfoGr() {
        return infoGr;
    }

    public void setInfoGr(String infoGr) {
        this.infoGr = infoGr;
    }

    public String getInfoEn() {
        return infoEn;
    }

    public void setInfoEn(String infoEn) {
        this.infoEn = infoEn;
    }

    public String getInfo() {
        return super.getString(infoGr, infoEn);
    }

    private void setInfo(String info) {
        String[] array = info.split("\\$");
        if( array.length == 0) return;
        infoGr = array[0];
        if( array.length < 2) return;
        infoEn = array[1];
    }

    public String getAccessGr() {
        return accessGr;
    }

    public void setAccessGr(String accessGr) {
        this.accessGr = accessGr;
    }

    public String getAccessEn() {
        return accessEn;
    }

    public void setAccessEn(String accessEn) {
        this.accessEn = accessEn;
    }

    public String getAccess() {
        return super.getString(accessGr, accessEn);
    }

    private void setAccess(String info) {
        String[] array = info.split("\\$");
        if( array.length == 0) return;
        accessGr = array[0];
        if( array.length < 2) return;
        accessEn = array[1];
    }

    public String getPoiType() {
        return poiType;
    }

    public void setPoiType(String poiType) {
        this.poiType = poiType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String[] getPhotos() {
        return photos;
    }

    /**
     * Null keeps the previous array, and "" becomes a one-element array holding "". For example,
     * "a#b" gives {"a","b"}.
     */
    public void setPhotos(String photos) {
        if( photos == null) return;
        this.photos = photos.split("#");
    }

    public String getHtmlGr() {
        return htmlGr;
    }

    public void setHtmlGr(String htmlGr) {
        this.htmlGr = htmlGr;
    }

    public String getHtmlEn() {
        return htmlEn;
    }

    public void setHtmlEn(String htmlEn) {
        this.htmlEn = htmlEn;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public String getPageGr() {
        return pageGr;
    }

    public void setPageGr(String pageGr) {
        this.pageGr = pageGr;
    }

    public String getPageEn() {
        return pageEn;
    }

    public void setPageEn(String pageEn) {
        this.pageEn = pageEn;
    }

    /**
     * Same rule as the sub-region getters: values under two characters give an empty array, and
     * longer ones are split on '#'.
     */
    public String[] getUrlGr() {
        if( urlGr == null || urlGr.length() < 2) return new String[0];
        return urlGr.split("#");
    }

    public void setUrlGr(String value) {
        this.urlGr = value;
    }

    public String[] getUrlEn() {
        if( urlEn == null || urlEn.length() < 2) return new String[0];
        return urlEn.split("#");
    }

    public void setUrlEn(String value) {
        this.urlEn = value;
    }

    /**
     * Returns the chosen value still joined with '#', unlike getUrlGr and getUrlEn, which split
     * it.
     */
    public String getUrl() {
        return super.getString(urlGr, urlEn);
    }

    /**
     * Renders at the app's map icon size, with the registry checked first, then round-trips the
     * PNG bytes into a Drawable. Returns null when there is no bitmap.
     */
    public Drawable getDrawable() {
        AndroidBitmap bitmap = getAndroidBitmap(AppBase.instance().getSitesMapIconSize());
        if( bitmap == null) return null;
        byte[] data = bitmap.getPngEncodedData();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        return Drawable.createFromStream(is, "articleImage");
    }

    /**
     * The SiteButton view skips the registry, so this always uses the SVG rendering.
     */
    public Drawable getButtonDrawable() {
        AndroidBitmap bitmap = getAndroidBitmap(SvgBitmap.ViewType.SiteButton);
        if( bitmap == null) return null;
        byte[] data = bitmap.getPngEncodedData();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        return Drawable.createFromStream(is, "articleImage");
    }

    /**
     * An existing point is never rebuilt, so later calls to setX or setY do not move it. If either
     * x or y is exactly 0, the point stays null, so a coordinate lying exactly on 0 gives no
     * point.
     */
    private void validatePoint() {
        if( point != null) return;
        if( x == 0 || y == 0) return;
        point = new TrackPoint(y, x);
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Stores the bearing and distance from the given point to this site. When no point can be
     * built, the previous values stay, which are 0 if none were set.
     */
    public void initBearing(TrackPoint site) {
        validatePoint();
        if( point == null) return;
        bearing = site.bearingTo(point);
        distance = site.distanceTo(point);
    }

    public float getDistance() {
        return distance;
    }

    public String getAddress() {
        return super.getString(addressGr, addressEn);
    }

    public void setAddress(String value) {
        String[] array = value.split("\\$");
        if( array.length == 0) return;
        addressGr = array[0];
        if( array.length < 2) return;
        addressEn = array[1];
    }

    public String getTelephone() {
        return super.getString(telephoneGr, telephoneEn);
    }

    public void setTelephone(String value) {
        String[] array = value.split("\\$");
        if( array.length == 0) return;
        telephoneGr = array[0];
        if( array.length < 2) return;
        telephoneEn = array[1];
    }

    public String getTown() {
        return super.getString(townGr, townEn);
    }

    public void setTown(String value) {
        String[] array = value.split("\\$");
        if( array.length == 0) return;
        townGr = array[0];
        if( array.length < 2) return;
        townEn = array[1];
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    /**
     * Expects "x#y#elevation", so "23.7#37.9#120" gives x 23.7, y 37.9 and elevation 120. Missing
     * or unparsable parts become 0. validatePoint then builds a point only if none exists yet.
     */
    public void setPosition(String position) {
        if( TextUtils.isEmpty(position)) return;
        String[] array = position.split("#");
        x = getDouble(array, 0);
        y = getDouble(array, 1);
        elevation = getInt(array, 2);
        validatePoint();
    }

    /**
     * Parses '#'-separated key=value entries, splitting each at its first '=' and skipping entries
     * without '=' and unknown keys. Values for paired fields may hold "gr$en", but no value can
     * contain '#'. For example, "region=5#tel=1$2" sets region to 5, telephoneGr to "1" and
     * telephoneEn to "2".
     */
    public void setComments(String line) {
        if( TextUtils.isEmpty(line)) return;
        String[] array = line.split("#");
        for( String value : array) {
            int index = value.indexOf("=");
            if( index < 0) continue;
            String key = value.substring(0, index);
            value = value.substring(index + 1);
            if( key.equals("region")) region = getLong(value);
            else if( key.equals("address")) setAddress(value);
            else if( key.equals("tel")) setTelephone(value);
            else if( key.equals("subregion")) setSubRegion(value);
            else if( key.equals("town")) setTown(value);
            else if( key.equals("firm")) setFirm(value);
            else if( key.equals("type")) setPoiType(value);
            else if( key.equals("terrain")) setTerrain(value);
            else if( key.equals("info")) setInfo(value);
            else if( key.equals("access")) setAccess(value);
        }
    }

    /**
     * An index out of range, an empty string or non-numeric text all give 0, so a caller cannot
     * tell a real 0 from a missing value.
     */
    private int getInt(String[] array, int index) {
        if( index < 0 || index >= array.length) return 0;
        return getInt(array[index]);
    }

    private int getInt(String value) {
        if( TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rule for long values: an index out of range or text that is empty or unparsable gives
     * 0.
     */
    private long getLong(String[] array, int index) {
        if( index < 0 || index >= array.length) return 0;
        return getLong(array[index]);
    }

    private long getLong(String value) {
        if( TextUtils.isEmpty(value)) return 0;
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rule for double values; an empty string throws inside parseDouble and is caught, giving
     * 0.
     */
    private double getDouble(String[] array, int index) {
        if( index < 0 || index >= array.length) return 0;
        try {
            return Double.parseDouble(array[index]);
        } catch (Exception e) {
            return 0;
        }
    }
}
