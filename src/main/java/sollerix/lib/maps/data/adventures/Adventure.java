/*
 * Models one route: its catalogue fields, its geometry (points, arcs, nodes and milestones), its
 * photos and its POI activities. Catalogue fields come from a database cursor, from a JSON object
 * through the annotated fields and methods of the base class, or from both. Geometry comes from a
 * per-id storage file that loadInfo parses and validate post-processes. The navigation methods
 * (contains, findNearPointIndex, getProjectedPoint, getDistanceLeft, isNear) work on that
 * geometry, and several of them call loadInfo(false) first, so geometry is loaded on demand. save
 * writes the scalar fields to the "adventures" table and the milestones to their own files, while
 * the download methods fetch the route JSON, photos and external POIs into storage files that
 * later loads read back.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.db.lib.LanguageString;
import sollerix.lib.db.lib.Projection;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.Version;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.gps.utils.MapUtils;
import sollerix.lib.help.HelpContent;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebRequest;
import sollerix.lib.net.WebResponse;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.photos.Photos;
import sollerix.lib.pois.PoiResources;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.NavigationSegment;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Fields tagged with JsonProperty and JsonMethod are filled by the JsonDataObject base class from
 * a JSON object. The lists (points, arcs, nodes, photos, activities) stay empty until loadInfo
 * reads the per-id detail file.
 */
public class Adventure extends JsonDataObject implements Cloneable {

    /**
     * Returns a fixed version number. It does not depend on any field of an instance.
     */
    public static int getDatabaseVersion(){
        return 37;
    }

    /**
     * Called by raiseOnDownload when a DownloadTask finishes, whether the download succeeded,
     * failed or was cancelled early.
     */
    public interface AdventureListener {
        void onDataDownloaded(Adventure adventure);
    }

    /**
     * Called by downloadExtPois after every response, including responses whose status is not OK.
     */
    public interface DownloadPoisEventListener {
        void onTrackNearPois();
    }

    /**
     * Integer codes for list sort orders. fromInt turns a stored code back into a constant.
     */
    public enum SortType {
        Region(0),
        Difficulty(1),
        Distance(2),
        Type(3),
        RegionName(4),
        Length(5);

        private final int value;

        SortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. A code that matches none of them, such as 9, yields
         * Region.
         */
        public static SortType fromInt(int value) {
            for (SortType type : SortType.values()) {
                if (type.getValue() == value)
                    return type;
            }
            return SortType.Region;
        }
    }

    /**
     * Length bands given in kilometres and converted to metres by the constructor. Each band is
     * tested against a route length in metres.
     */
    public enum DistanceType {
        Type1(0, 5, R.string.label_distance_type_1),
        Type2(5, 10, R.string.label_distance_type_2),
        Type3(10, 25, R.string.label_distance_type_3),
        Type4(25, 50, R.string.label_distance_type_4),
        Type5(50, 100, R.string.label_distance_type_5),
        Type6(100, 10000000, R.string.label_distance_type_6);

        private final long minDistance;
        private final long maxDistance;

        private final int textId;

        /**
         * The constructor stores metres and adds one metre to the upper bound. For example, Type2
         * becomes min 5000 and max 10001. Neighbouring bands therefore overlap at their shared
         * bound, and the first band in declaration order wins.
         */
        DistanceType(int minDistance, int maxDistance, int textId) {
            this.minDistance = 1000L * minDistance;
            this.maxDistance = 1000L * maxDistance + 1;
            this.textId = textId;
        }

        public long getMinDistance() {
            return minDistance;
        }

        public long getMaxDistance() {
            return maxDistance;
        }

        public int getTextId() {
            return textId;
        }

        /**
         * Both bounds are inclusive and bands are tried in declaration order. For example, 7500
         * returns Type2, while 5000 returns Type1 because Type1 runs to 5001 and is tried first. A
         * negative length, or one above Type6's bound, falls through to Type1.
         */
        public static DistanceType fromDistance(long distance) {
            for (DistanceType type : DistanceType.values()) {
                if (distance > type.getMaxDistance() || distance < type.getMinDistance())
                    continue;
                return type;
            }
            return DistanceType.Type1;
        }
    }


    /**
     * Return modes of a route. The integer value is the code persisted in the "assistance" column.
     * Each mode has a light icon, a dark icon and a label, and No uses the same icon for both
     * themes.
     */
    public enum LoopType {
        No(0, R.drawable.ic_path_return_no, R.drawable.ic_path_return_no, R.string.label_assistance_no),
        OneWay(1, R.drawable.ic_path_return_oneway, R.drawable.ic_path_return_oneway_dark, R.string.label_assistance_oneway),
        Loop(2, R.drawable.ic_path_return_loop, R.drawable.ic_path_return_loop_dark, R.string.label_assistance_loop),
        Bus(3, R.drawable.ic_path_return_bus, R.drawable.ic_path_return_bus_dark, R.string.label_assistance_bus),
        Boat(4, R.drawable.ic_path_return_boat, R.drawable.ic_path_return_boat_dark, R.string.label_assistance_boat)
        ;

        private final int intValue;
        private final int icoLight;
        private final int icoDark;
        private final int stringId;

        LoopType(final int intValue, final int icoLight, final int icoDark, final int stringId){
            this.intValue = intValue;
            this.icoLight = icoLight;
            this.icoDark = icoDark;
            this.stringId = stringId;
        }

        public int getIntValue(){
            return intValue;
        }

        public int getIcoDark() {
            return icoDark;
        }

        public int getIcoLight(){
            return icoLight;
        }

        public int getStringId() {
            return stringId;
        }

        /**
         * Maps a stored assistance code back to a constant. Unknown codes give No.
         */
        public static  LoopType getValue(int intValue){
            for(LoopType loopType : LoopType.values()){
                if(loopType.getIntValue() == intValue)
                    return loopType;
            }
            return LoopType.No;
        }

    }

    /**
     * A secondary activity with its own difficulty and duration. Optional text overrides replace
     * the labels that would otherwise be generated from resources.
     */
    public static class AdditionalType {

        public static AdditionalType create(ActivityType type, int difficulty, long duration){
            return new AdditionalType(type, difficulty, duration);
        }

        private final ActivityType type;
        private final int difficulty;
        private final long duration;
        private String typeText = "";
        private String difficultyText = "";

        private AdditionalType(ActivityType type, int difficulty, long duration){
            this.type = type;
            this.difficulty = difficulty;
            this.duration = duration;
        }

        public ActivityType getType(){
            return type;
        }

        public int getDifficulty(){
            return difficulty;
        }

        public long getDuration(){
            return duration;
        }

        /**
         * When no override text is set, returns the localized name of the activity type. This
         * needs AppBase.context() to be available.
         */
        public String getTypeText(){
            if(typeText.length() == 0 )
                return AppBase.context().getString(type.getResId());
            return typeText;
        }

        /**
         * Normalizes the override text. Null becomes empty, the text is trimmed, and trailing
         * commas are removed repeatedly together with the spaces before them. For example,
         * "Hiking, ," becomes "Hiking".
         */
        public void setTypeText(String text ) {
            if(text == null)
                text = "";
            text = text.trim();
            while(text.endsWith(",")){
                text = text.substring(0, text.length() - 1).trim();
            }
            this.typeText = text;
        }

        /**
         * Without an override, maps difficulty codes 2 to 5 to their labels. Code 1 and any code
         * outside 2 to 5 (0, negative or above 5) keep the "easy" label.
         */
        public String getDifficultyText(){
            if(difficultyText.length() == 0 ) {
                int stringId = R.string.label_difficulty_easy;
                switch(difficulty){
                    case 2:
                        stringId = R.string.label_difficulty_moderate;
                        break;
                    case 3:
                        stringId = R.string.label_difficulty_difficult;
                        break;
                    case 4:
                        stringId = R.string.label_difficulty_very_difficult;
                        break;
                    case 5:
                        stringId = R.string.label_difficulty_experts;
                        break;
                }
                return AppBase.context().getString(stringId);
            }
            return difficultyText;
        }

        /**
         * Null is stored as empty so that getDifficultyText falls back to the generated label.
         */
        public void setDifficultyText(String text ) {
            if(text == null)
                text = "";
            text = text.trim();
            this.difficultyText = text;
        }
    }

    /**
     * Activity kinds. The integer value is the code stored in the "type" column and used in
     * getSort, getRelatedHtml icon names and related lookups. Codes are grouped in tens by family,
     * and each constant carries a label resource, a tolerance factor and a maximum speed.
     */
    public enum ActivityType {
        Unknown(0, R.string.adventure_unknown, 1.0D, 50F),

        Car(11, R.string.adventure_scenic, 2.0D, 250F),
        CampingCar(12, R.string.adventure_camping_car, 1.5D, 180F),
        Suv(13, R.string.adventure_suv, 1.8D, 200F),
        X4Normal(14, R.string.adventure_4x4, 1.5D, 180F),
        X4Extreme(15, R.string.adventure_4x4_extreme, 1.2D, 180F),

        Motocross(21, R.string.adventure_motorbike, 1.2D, 180F),
        Motorbike(22, R.string.adventure_motocross, 1.2D, 180F),
        Atv(24, R.string.adventure_atv, 1.2D, 180F),
        InlineSkating(25, R.string.adventure_inline_skating, 1.2D, 20F),

        Walking(31, R.string.adventure_walking, 1.0D, 15F),
        Hiking(32, R.string.adventure_hiking, 1.0D, 10F),
        Mountaineering(33, R.string.adventure_mountaineering, 1.0D, 8F),
        RockClimbing(34, R.string.adventure_rock_climbing, 1.0D, 6F),
        Running(35, R.string.adventure_running, 1.2D, 25F),
        MountainRunning(36, R.string.adventure_mountain_running, 1.1D, 20F),
        ViaFerrata(37, R.string.adventure_via_ferrata, 1.0D, 5F),

        MountainBike(41, R.string.adventure_mountain_bike, 1.2D, 50F),
        RoadBike(42, R.string.adventure_road_bike, 1.2D, 80F),
        CityBike(43, R.string.adventure_city_bike, 1.2D, 60F),
        BikeTouring(46, R.string.adventure_bike_touring, 1.2D, 50F),
        BikeTrekking(47, R.string.adventure_bike_trekking, 1.2D, 30F),

        SkiAlpine(51, R.string.adventure_ski_alpine, 1.0D, 10F),
        SkiBackcountry(52, R.string.adventure_ski_backcountry, 1.0D, 30F),
        SkiCrosscountry(53, R.string.adventure_ski_crosscountry, 1.0D, 15F),
        SnowShoeing(54, R.string.adventure_snowshoeing, 1.0D, 10F),
        Sledge(55, R.string.adventure_sledge, 1.0D, 10F),
        SledgeDogs(56, R.string.adventure_sledge_dogs, 1.0D, 20F),
        SnowMobile(57, R.string.adventure_snow_mobile, 1.0D, 20F),

        GeoForms(71, R.string.adventure_geoforms, 1.2D, 120F),
        Volcanos(72, R.string.adventure_volcanos, 1.2D, 120F),
        Karst(73, R.string.adventure_karts, 1.2D, 120F),
        CanoeKayak(82, R.string.adventure_canoe_kayak, 1.0D, 10F),
        Nature(91, R.string.adventure_nature, 1.0D, 10F),

        Birds(92, R.string.adventure_birds, 1.0D, 10F),
        Mammals(93, R.string.adventure_mammals, 1.0D, 10F),
        Reptiles(94, R.string.adventure_reptiles, 1.0D, 10F),
        Butterflies(95, R.string.adventure_butterflies, 1.0D, 10F),
        Flora(96, R.string.adventure_flora, 1.0D, 10F),
        Mushrooms(97, R.string.adventure_mushrooms, 1.0D, 10F),

        Boat(101, R.string.adventure_boat, 1.0D, 30F),
        Sailing(102, R.string.adventure_sailing, 1.0D, 30F),
        Rowing(104, R.string.adventure_rowing, 1.0D, 10F),
        Swimming(105, R.string.adventure_swimming, 1.0D, 5F),
        Diving(106, R.string.adventure_diving, 1.0D, 5F),
        Fishing(107, R.string.adventure_fishing, 1.0D, 5F),

        RopesCourse(111, R.string.adventure_ropes_course, 1.0D, 10F),
        Hunting(112, R.string.adventure_hunting, 1.0D, 10F),
        OrienteeringRace(113, R.string.adventure_orienteering_race, 1.0D, 10F),
        Geocaching(114, R.string.adventure_geocaching, 1.0D, 10F),
        NordicWalking(115, R.string.adventure_nordic_walking, 1.0D, 10F),

        CombinedDriving(121, R.string.adventure_combined_driving, 1.0D, 20F),
        HorseRiding(122, R.string.adventure_horse_riding, 1.0D, 10F),
        Donkeys(123, R.string.adventure_donkeys, 1.0D, 5F),

        LightAircraft(131, R.string.adventure_light_aircraft, 1.0D, 300F),
        HangGlider(132, R.string.adventure_hang_glider, 1.0D, 200F),
        HotAirBallooning(133, R.string.adventure_hot_air_ballooning, 1.0D, 200F),
        Skydiving(134, R.string.adventure_skydiving, 1.0D, 200F),
        Paragliding(135, R.string.adventure_paragliding, 1.0D, 200F),
        UltralightAviation(136, R.string.adventure_ultralight_aviation, 1.0D, 200F),

        TouristRailway(141, R.string.adventure_tourist_railway, 1.0D, 200F),
        ;

        private final int intValue;
        private final int resId;
        private final double tollerance;
        private final float maxSpeed;

        ActivityType(final int intValue, final int resId, final double tollerance, final float maxSpeed) {
            this.intValue = intValue;
            this.resId = resId;
            this.tollerance = tollerance;
            this.maxSpeed = maxSpeed;
        }

        public int getIntValue() {
            return intValue;
        }

        public int getResId() {
            return resId;
        }

        public double getTollerance() {
            return tollerance;
        }

        public float getMaxSpeed() {
            return maxSpeed;
        }

        public boolean isFoot() {
            return ActivityType.isFoot(this);
        }

        public boolean isRunning() {
            return ActivityType.isRunning(this);
        }

        public boolean isCar() {
            return isCar(this);
        }

        public boolean isBicycle(){
            return ActivityType.isBicycle(this);
        }

        /**
         * Maps a stored type code to a constant by linear search. Unknown codes give Unknown.
         */
        public static ActivityType fromInt(int typeValue) {
            for (ActivityType type : ActivityType.values()) {
                if (type.getIntValue() == typeValue)
                    return type;
            }
            return Unknown;
        }

        /**
         * True only for MountainBike, RoadBike, CityBike and BikeTouring.
         */
        public static boolean isBicycle(ActivityType type){
            switch(type){
                case MountainBike:
                case RoadBike:
                case CityBike:
                case BikeTouring:
                    return true;
            }
            return false;
        }

        public boolean hasRelation() {
            return hasRelation(this);
        }

        /**
         * Only Walking, Hiking and Mountaineering return true. This gate decides whether
         * loadRelated reads related routes and whether getRelatedHtml renders them.
         */
        public static boolean hasRelation(ActivityType type) {
            switch (type) {
                case Walking:
                case Hiking:
                case Mountaineering:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * True for the four foot activities: Walking, Hiking, Mountaineering and RockClimbing.
         */
        public static boolean isFoot(ActivityType type) {
            switch (type) {
                case Walking:
                case Hiking:
                case Mountaineering:
                case RockClimbing:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isRunning(ActivityType type) {
            switch (type) {
                case Running:
                case MountainRunning:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isCar(ActivityType type) {
            return false;
        }

        /**
         * Converts a tracking activity to the closest adventure type. Walk, Running, Bike and Car
         * map directly, and any other tracking activity falls back to Hiking.
         */
        public static ActivityType getType(TrackingActivity.ActivityType type){
            switch(type){
                case Walk:
                    return Walking;
                case Running:
                    return Running;
                case Bike:
                    return RoadBike;
                case Car:
                    return Car;
            }
            return Hiking;
        }
    }

    /**
     * Parses one "x y" coordinate pair from the bbox text. If there is no space, both values stay
     * 0. If one half is not a number, that half becomes 0. For example, "23.7 37.9" gives x=23.7
     * and y=37.9.
     */
    private class SerializablePoint {
        public double x, y;

        public SerializablePoint(String text) {
            int index = text.indexOf(" ");
            if(index < 0)
                return;
            this.x = parseDouble(text.substring(0, index));
            this.y = parseDouble(text.substring(index + 1));
        }

        private double parseDouble(String text){
            try {
                return Double.parseDouble(text);
            }catch(Exception ex){
            }
            return 0.0;
        }
    }

    /**
     * List type of the additionalTypes field. getType consults it when the main type is Unknown.
     */
    public class AdditionalTypes extends ArrayList<AdditionalType> {
    }

    /**
     * Chooses the search strategy of findNearPointIndex. Start tests both ends of the route,
     * Search uses the caller's distance as the segment threshold, and None uses
     * Tracker.DISTANCE_FROM_ROUTE_OUT.
     */
    public enum NearType {
        None,
        Start,
        Search
    }

    /**
     * Difficulty codes 1 to 5, the same range setDifficulty clamps to. fromInt returns Easy for
     * any other code.
     */
    public enum DifficultyType {
        Easy(1, R.string.label_difficulty_easy),
        Moderate(2, R.string.label_difficulty_moderate),
        Difficult(3, R.string.label_difficulty_difficult),
        VeryDifficult(4, R.string.label_difficulty_very_difficult),
        Experts(5, R.string.label_difficulty_experts);

        private final int value;
        private final int textId;

        DifficultyType(int value, int textId) {
            this.value = value;
            this.textId = textId;
        }

        public int getTextId() {
            return textId;
        }

        public int getValue() {
            return value;
        }

        public static DifficultyType fromInt(int value) {
            for (DifficultyType type : DifficultyType.values()) {
                if (type.getValue() == value)
                    return type;
            }
            return DifficultyType.Easy;
        }
    }

    /**
     * Background download of the detail JSON. It streams the URL into downloadType.fileName and
     * then parses that file into the adventure with loadInfo(false). The timeouts are read from
     * Preferences once, when the task is built.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Void> {
        private final Adventure adventure;
        private final DownloadType downloadType;
        private final int connectionTimeout;
        private final int scriptTimeOut;

        public DownloadTask(Adventure adventure, DownloadType downloadType) {
            this.adventure = adventure;
            this.downloadType = downloadType;
            Preferences preferences = Preferences.instance();
            connectionTimeout = preferences.getConnectionTimeOut();
            scriptTimeOut = preferences.getScriptTimeOut();
        }

        @Override
        protected Void doInBackground(String... urls) {
            // Held as nulls so the finally block closes only what was actually opened.
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                urlConnection = WebClient.createConnection(new URL(urls[0]), connectionTimeout, scriptTimeOut, WebClient.ActionType.None);
                urlConnection.connect();
                // A non-OK status returns before any file is written. The finally block still runs
                // and onPostExecute still fires, but loadInfo is skipped.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                // getContentLength reports -1 when the length is unknown, so progress is published
                // only for a positive length. For example, 1024 of 4096 bytes gives 25.
                int fileLength = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
                outputStream = new FileOutputStream(downloadType.fileName);
                byte[] data = new byte[2048];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // A cancelled task stops copying and returns without parsing the file.
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (100L * total / fileLength));
                    outputStream.write(data, 0, count);
                }
            } catch (Exception ex) {
                // Any exception (bad URL, connection or write failure) ends the task without
                // loading the detail file.
                return null;
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ex) {
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Reached only after a complete copy. It parses the freshly written file into this
            // adventure.
            adventure.loadInfo(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground returns on every path, so listeners cannot tell success
            // from failure by this call alone.
            raiseOnDownload();
        }
    }

    private final AdditionalTypes additionalTypes = new AdditionalTypes();
    /**
     * Null until set from the "cat_length" text. save substitutes an empty instance before
     * writing.
     */
    private AdventureLengths adventureLengths;
    /**
     * Application id of the stored row. save takes it from an existing row, otherwise from
     * Version.getApplicationId(), and uses 1 when that is also 0.
     */
    private long appId;
    private boolean appPurchase;
    @JsonProperty(Name = "ascent")
    private int ascent;
    @JsonProperty(Name = "ascent_time")
    private long ascentTime;
    /**
     * Bearing and distance from the last point passed to initBearing to the route centre. Both
     * stay 0 until initBearing is called.
     */
    private float bearing;
    /**
     * Parsed from the bbox text, and null when that text is empty. isNear uses it as a cheap
     * pre-filter before any point distances are computed.
     */
    private Boundary boundingBox;
    @JsonProperty(Name = "y")
    private double centerLatitude;
    @JsonProperty(Name = "x")
    private double centerLongitude;
    @JsonProperty(Name = "connections")
    private int connections;
    /**
     * Row _id in the adventures table. 0 means no row yet, so save inserts; any other value makes
     * save update that row.
     */
    private long dbId;
    @JsonProperty(Name = "descent")
    private int descent;
    @JsonProperty(Name = "descent_time")
    private long descentTime;
    private float distance;
    /**
     * Set on the first loadExternalPois call so that the external POI file is not appended twice
     * to the same activity list.
     */
    private boolean externalPoisLoaded;
    /**
     * External route id (the tn_id column) that also keys every storage file. While it is 0,
     * database lookups and save are skipped.
     */
    @JsonProperty(Name = "id")
    private long id;
    /**
     * Set after a successful parse of the detail file. loadInfo(false) parses only while it is
     * false, and downloadPhoto clears it to force a reload.
     */
    private boolean infoLoaded;
    private long lastUpdate;
    @JsonProperty(Name = "length")
    private long length;
    private AdventureListener listener;
    /**
     * Map marker position. It is built from the centre coordinates by init(Cursor) or lazily by
     * initedComplete, and stays null while either coordinate is 0.
     */
    private GeoPoint markerPoint;
    @JsonProperty(Name = "maxelev")
    private int maxElevation;
    @JsonProperty(Name = "minelev")
    private int minElevation;
    private boolean navigating;
    private String[] relatedAdventures;
    /**
     * Built once by getStatistics from the loaded points and then cached.
     */
    private AdventureStatistics statistics;
    /**
     * Value of the "date" column, written back unchanged by save.
     */
    private long update;

    public AdditionalTypes getAdditionalTypes() {
        return additionalTypes;
    }

    /**
     * Picks a preview colour by difficulty for codes 1 to 4. Any other code, including 5 and 0,
     * gets the last colour.
     */
    public int getPreviewColor(){
        int difficulty = getDifficulty();
        if(difficulty == 1)
            return 0xFF00A651;
        if(difficulty == 2)
            return 0xFF00AEEF;
        if(difficulty == 3)
            return 0xFFA54686;
        if(difficulty == 4)
            return 0xFFF58220;
        return 0xFFED1C24;
    }

    public static int[] getSort(TrackingActivity.ActivityType type){
        return getSort(ActivityType.getType(type));
    }

    /**
     * Returns activity type codes in order of preference for the given type, with the type's own
     * code (or its closest family) first. For example, Hiking starts with 32, 31, 33. Types
     * without a case get an empty array.
     */
    public static int[] getSort(ActivityType type){
        switch(type){
            case Car:
                return new int[] { 11, 12, 71, 72, 73, 101, 13, 14, 41, 42, 35, 36, 31, 32, 33  };
            case CampingCar:
                return new int[] { 12, 11, 31, 41, 42, 32, 33, 35, 36, 71, 72, 73, 101, 13, 14 };
            case Suv:
                return new int[] { 13, 14, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33 };
            case X4Normal:
            case X4Extreme:
                return new int[] { 14, 13, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33 };
            case Boat:
            case Sailing:
                return new int[] { 101, 11, 12, 41, 42, 73, 71, 72, 31, 32, 33, 35, 36, 13, 14 };
            case Walking:
                return new int[] { 31, 32, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101 };
            case Hiking:
                return new int[] { 32, 31, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101 };
            case Mountaineering:
            case RockClimbing:
                return new int[] { 33, 32, 31, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101 };
            case Running:
                return new int[] { 36, 35, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101 };
            case MountainRunning:
                return new int[] { 35, 36, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101 };
            case MountainBike:
                return new int[] { 41, 42, 31, 32, 33, 36, 35, 71, 72, 73, 101, 11, 12, 13, 14 };
            case RoadBike:
            case CityBike:
            case BikeTouring:
                return new int[] { 42, 41, 32, 33, 31, 35, 36, 71, 72, 73, 101, 11, 12, 13, 14 };
            case GeoForms:
                return new int[] { 71, 72, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14 };
            case Volcanos:
                return new int[] { 72, 71, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14 };
            case Karst:
                return new int[] { 73, 71, 72, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14 };
        }
        return new int[]{};
    }

    /**
     * Photos described by the route JSON or by the separate photo file. reverse shares this list
     * with the reversed copy.
     */
    private AdventurePhotos photos = new AdventurePhotos();
    private final Photos trackPhotos = new Photos();
    private Points points = new Points();
    private Arcs arcs = new Arcs();
    private PoiActivities activities = new PoiActivities();
    private Nodes nodes = new Nodes();
    /**
     * Forward and reverse milestone points, each persisted in its own file under the route id.
     * reverse installs revMilleStones as the milestones of the reversed copy.
     */
    private Points milleStones = new Points();
    private Points revMilleStones = new Points();
    private AdventureHeader header = new AdventureHeader();
    /**
     * Flags parsed from the '#' separated "region" text and stored as 0 or 1 columns.
     */
    private boolean children = false;
    private boolean coast = false;
    private boolean swim = false;
    private AdventureExtent extent = new AdventureExtent();

    @JsonProperty(Name = "author")
    private String author = "";
    @JsonProperty(Name = "name_GR")
    private String nameGr = "";
    @JsonProperty(Name = "name_EN")
    private String nameEn = "";
    @JsonProperty(Name = "name_FR")
    private String nameFr = "";
    @JsonProperty(Name = "description_GR")
    private String descriptionGr = "";
    @JsonProperty(Name = "description_EN")
    private String descriptionEn = "";
    @JsonProperty(Name = "description_FR")
    private String descriptionFr = "";
    /**
     * The LanguageString annotations tie the three detail texts to the languages el, en and fr
     * under the common name "detail".
     */
    @JsonProperty(Name = "detail_gr")
    @LanguageString(Language = "el", Name = "detail")
    private String detailGr = "";
    @JsonProperty(Name = "detail_en")
    @LanguageString(Language = "en", Name = "detail")
    private String detailEn = "";
    @JsonProperty(Name = "detail_fr")
    @LanguageString(Language = "fr", Name = "detail")
    private String detailFr = "";
    @JsonProperty(Name = "path")
    private String webPath = "";
    /**
     * The default is OneWay until a stored or JSON value replaces it.
     */
    @JsonProperty(Name = "assistance")
    private LoopType loop = LoopType.OneWay;
    @JsonProperty(Name = "difficulty")
    private int difficulty = 1;
    @JsonProperty(Name = "scenic_value")
    private int scenicValue = 1;
    @JsonProperty(Name = "marker")
    private String marker = "";
    @JsonProperty(Name = "level")
    private int mapLevel = 1;
    @JsonProperty(Name = "link_logo")
    private String linkLogo = "";
    @JsonProperty(Name = "link_ref")
    private String linkRef = "";
    /**
     * Persisted as a '#' separated string in the "elev_zones" column.
     */
    private int[] elevationZones = new int[]{};
    private int sort = 0;
    @JsonProperty(Name = "important")
    private boolean important = false;
    /**
     * The JSON constructor forces this to true, and the stored row may override it.
     */
    private boolean visible = true;
    private boolean checked = false;

    /**
     * User state kept only in the database row, namely favourite, done and notes. The JSON
     * constructor that takes a database reads these back so that a catalogue refresh does not drop
     * them.
     */
    private boolean favorite = false;
    private boolean done;
    private String notes = "";
    /**
     * True only on copies produced by reverse.
     */
    private boolean reversed = false;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteIcon(){
        if(favorite)
            return R.drawable.ic_favorite_on;
        return R.drawable.ic_favorite_off;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isReversed() {
        return reversed;
    }

    public Adventure() {
    }

    /**
     * Uses the description of the first arc. It returns empty until loadInfo has filled the arcs.
     */
    public String getStartingDirections() {
        if (arcs.size() == 0)
            return "";
        return arcs.get(0).getDescription();
    }

    /**
     * Builds the adventure from the current row of the cursor; the cursor must already be
     * positioned on a row.
     */
    public Adventure(Cursor cursor) {
        init(cursor);
    }

    /**
     * The base-class init maps the annotated JSON fields. The "region" flags are then applied
     * explicitly, and visibility is forced on regardless of the JSON.
     */
    public Adventure(JSONObject object) {
        this();
        init(object);
        String region = super.getString(object, "region");
        setLocalProperties(region);
        visible = true;
    }

    /**
     * Adds the user state from the table row with the same tn_id to the JSON-built adventure. When
     * there is no database or the id is 0, it returns before milestones are read.
     */
    public Adventure(SqlDatabase database, JSONObject object) {
        this(object);
        if (database == null || id == 0)
            return;
        // The id is a long, so the formatted query contains only digits for the value.
        String query = String.format("SELECT * FROM %s WHERE %s = %s", "adventures", "tn_id", id);
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            // Favourite accepts any nonzero value, while done requires exactly 1, matching what
            // save writes.
            favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
            visible = super.getBoolean(cursor, "visible");
            done = cursor.getInt(cursor.getColumnIndex("is_done")) == 1;
            notes = super.getString(cursor, "notes");
        }
        cursor.close();
        // Milestone files are keyed by id, so this must come after the JSON has set id.
        openMilleStones();
    }

    public boolean hasCenterPoint() {
        return markerPoint != null;
    }

    /**
     * Fills in the marker position once. If points are loaded and either the configuration
     * disables stored centre points or no latitude is known, the middle point is used: with 9
     * points that is index 4, and with 10 points index 5. No marker is created while either
     * coordinate is 0.
     */
    @Override
    public void initedComplete() {
        if (markerPoint != null)
            return;
        if (points.size() > 0)
            if (!Shared.getConfig().centerPoint() || centerLatitude == 0) {
                int index = points.size() / 2;
                Point point = points.get(index);
                centerLatitude = point.getY();
                centerLongitude = point.getX();
            }
        if (centerLatitude != 0 && centerLongitude != 0)
            markerPoint = new GeoPoint(centerLatitude, centerLongitude);
    }

    /**
     * Maps each table column to its field, mirroring the values written by save. It then loads the
     * milestone and photo files, which are keyed by id, so id must be read before those calls.
     */
    private void init(Cursor cursor) {
        type = ActivityType.fromInt(super.getInt(cursor, "type"));
        dbId = super.getLong(cursor, "_id");
        id = super.getLong(cursor, "tn_id");
        update = super.getLong(cursor, "date");
        nameGr = super.getString(cursor, "name_gr");
        nameEn = super.getString(cursor, "name_en");
        descriptionGr = super.getString(cursor, "descr_gr");
        descriptionEn = super.getString(cursor, "descr_en");
        webPath = super.getString(cursor, "web_path");
        author = super.getString(cursor, "author");
        loop = LoopType.getValue(super.getInt(cursor, "assistance"));
        difficulty = super.getInt(cursor, "difficulty");
        scenicValue = super.getInt(cursor, "scenic_value");
        length = super.getLong(cursor, "length");
        ascentTime = super.getLong(cursor, "ascent_time");
        descentTime = super.getLong(cursor, "descent_time");
        marker = super.getString(cursor, "marker");
        ascent = super.getInt(cursor, "ascent");
        descent = super.getInt(cursor, "descent");
        maxElevation = super.getInt(cursor, "maxelev");
        minElevation = super.getInt(cursor, "minelev");
        linkLogo = super.getString(cursor, "link_logo");
        linkRef = super.getString(cursor, "link_ref");
        connections = super.getInt(cursor, "connections");
        // The elevation zones, category lengths and bbox columns hold text that the string setters
        // parse.
        setElevationZones(super.getString(cursor, "elev_zones"));
        setAdventureLengths(super.getString(cursor, "cat_length"));
        setBoundingBox(super.getString(cursor, "bbox"));
        header.setSubRegionGr(super.getString(cursor, "subregion_gr"));
        header.setSubRegionEn(super.getString(cursor, "subregion_en"));
        // The boolean columns are read directly. Any nonzero value counts as true, except is_done,
        // which must be exactly 1.
        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
        children = cursor.getInt(cursor.getColumnIndex("children")) != 0;
        coast = cursor.getInt(cursor.getColumnIndex("coast")) != 0;
        swim = cursor.getInt(cursor.getColumnIndex("swim")) != 0;
        centerLatitude = super.getDouble(cursor, "center_lat");
        centerLongitude = super.getDouble(cursor, "center_lon");
        // The marker is built straight from the stored centre only when both coordinates are
        // nonzero. Otherwise initedComplete can derive it later from the points.
        if (centerLatitude != 0 && centerLongitude != 0)
            markerPoint = new GeoPoint(centerLatitude, centerLongitude);
        visible = super.getBoolean(cursor, "visible");
        lastUpdate = super.getLong(cursor, "last_update");
        sort = super.getInt(cursor, "sort_id");
        appPurchase = (super.getInt(cursor, "app_purchase") == 1);
        appId = super.getLong(cursor, "app_id");
        done = cursor.getInt(cursor.getColumnIndex("is_done")) == 1;
        notes = super.getString(cursor, "notes");

        openMilleStones();
        loadPhotos();
    }

    public Photos getTrackPhotos() {
        return trackPhotos;
    }

    private File getAdventureMilleStones() {
        return Storage.getAdventureFile(id, "millestones");
    }

    private File getAdventureRevMilleStones() {
        return Storage.getAdventureFile(id, "revmillestones");
    }

    /**
     * Photo list file for a route id, separate from the detail file.
     */
    private static File getAdventurePhotoFile(long address) {
        return Storage.getAdventureFile(address, "photos");
    }

    public static File getAdventureFile(long id) {
        return Storage.getAdventureFile(id, "adventure");
    }

    public static File getAdventureExtPoisFile(long id) {
        return Storage.getAdventureFile(id, "ext_pois");
    }

    /**
     * Per-photo image file named from the photo address with "_t" for the thumbnail or "_p" for
     * the full image.
     */
    public static File getAdventurePhoto(AdventurePhoto photo, boolean isThumbNail) {
        return Storage.getAdventurePhotoFile(photo.getAddress() + (isThumbNail ? "_t" : "_p"));
    }

    /**
     * Calls initedComplete first, so the marker may be computed here from the points. It is null
     * when no coordinates are known.
     */
    public GeoPoint getMarkerPoint() {
        initedComplete();
        return markerPoint;
    }

    public AdventureHeader getHeader() {
        return header;
    }

    public Arcs getArcs() {
        return arcs;
    }

    public AdventurePhotos getPhotos() {
        return photos;
    }

    public Points getPoints() {
        return points;
    }

    /**
     * On first use, tries loadInfo(false) so that points exist, then builds statistics from the
     * type, length and points. The result is cached, so later geometry changes do not reach it.
     */
    public AdventureStatistics getStatistics() {
        if (statistics == null) {
            loadInfo(false);
            statistics = new AdventureStatistics(AdventureStatistics.TrackType.getType(type), length, points);
        }
        return statistics;
    }

    /**
     * Builds a new list on every call from the currently loaded points.
     */
    public ArrayList<GeoPoint> getGeoPoints(){
        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        for(Point point : points){
            geoPoints.add(point.getPoint());
        }
        return geoPoints;
    }

    public PoiActivities getActivities() {
        return activities;
    }

    public Nodes getNodes() {
        return nodes;
    }

    public Points getMilleStones() {
        return milleStones;
    }

    public void setMilleStones(Points value) {
        milleStones = value;
    }

    /**
     * Empty or null text keeps the current milestones, so a missing file does not clear values
     * already set.
     */
    @JsonMethod(Name = "millestones")
    public void setMilleStones(String text) {
        if (text == null || text.length() == 0)
            return;
        milleStones = new Points(text);
    }

    @JsonMethod(Name = "revmillestones")
    public void setRevMilleStones(String text) {
        if (text == null || text.length() == 0)
            return;
        revMilleStones = new Points(text);
    }

    /**
     * Reads positional '#' flags: index 0 is children, index 1 coast and index 2 swim. For
     * example, "1#0#1" sets children and swim. Missing positions become false, and null leaves all
     * three unchanged.
     */
    @JsonMethod(Name = "region")
    public void setLocalProperties(String region) {
        if (region == null)
            return;
        String[] localProperties = region.split("#");
        children = readBoolean(localProperties, 0);
        coast = readBoolean(localProperties, 1);
        swim = readBoolean(localProperties, 2);
    }

    /**
     * Only the exact text "1" counts as true. An out-of-range index gives false.
     */
    private boolean readBoolean(String[] localProperties, int index) {
        if (localProperties == null || index >= localProperties.length)
            return false;
        return localProperties[index].equals("1");
    }

    public boolean getChildren() {
        return children;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }

    public boolean getCoast() {
        return coast;
    }

    public void setCoast(boolean coast) {
        this.coast = coast;
    }

    public boolean getSwim() {
        return swim;
    }

    public void setSwim(boolean swim) {
        this.swim = swim;
    }

    public AdventureExtent getExtent() {
        return extent;
    }

    /**
     * Mapped from the JSON key "activity_type".
     */
    @JsonProperty(Name = "activity_type")
    private ActivityType type = ActivityType.Unknown;

    /**
     * When the main type is Unknown, returns the first additional type that is not Unknown. If
     * there is none, Unknown is returned.
     */
    public ActivityType getType() {
        if(type == ActivityType.Unknown){
            for(AdditionalType additionalType : additionalTypes){
                if(additionalType.getType() != ActivityType.Unknown)
                    return additionalType.getType();
            }
        }
        return type;
    }

    public void setType(ActivityType value) {
        type = value;
    }


    public long getDbId() {
        return dbId;
    }

    public void setDbId(long value) {
        dbId = value;
    }


    public long getId() {
        return id;
    }

    public void setId(long value) {
        id = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        author = value;
    }


    public String getName() {
        return getName(false);
    }

    /**
     * The base class chooses one of the three language variants. Unless the complete name is
     * requested, everything up to and including the first colon is cut. For example, "Crete:
     * Gorge" gives " Gorge" with its leading space kept. A colon at position 0 is not cut.
     */
    public String getName(boolean completeName) {
        String result = super.getString(nameGr, nameEn, nameFr);
        if (!completeName) {
            int index = result.indexOf(":");
            if (index > 0)
                result = result.substring(index + 1);
        }
        return result;
    }

    /**
     * Writes the Greek name when the preference language is Greek, and the English name otherwise.
     * The French name is never written here.
     */
    public void setName(String value) {
        if (Preferences.isGreek())
            nameGr = value;
        else
            nameEn = value;
    }


    public String getDescription() {
        return super.getString(descriptionGr, descriptionEn, descriptionFr);
    }

    /**
     * Writes the Greek or the English description by the same rule as setName.
     */
    public void setDescription(String value) {
        if (Preferences.isGreek())
            descriptionGr = value;
        else
            descriptionEn = value;
    }


    /**
     * The raw bbox text is kept so that save writes back exactly what was parsed.
     */
    private String boundingBoxString = "";


    /**
     * Splits the header sub-region on commas. Empty text gives a one-element array holding an
     * empty string, never an empty array.
     */
    public String[] getSubRegion() {
        String subRegion = header.getSubRegion();
        if (subRegion.length() == 0)
            return new String[]{""};
        return subRegion.split(",");
    }

    /**
     * Builds the detail HTML. Non-empty notes come first as a section. The chosen language detail
     * follows, with legend asset paths turned into inline PNG data, "{poi_...}" placeholders
     * turned into image tags and trail sign keys replaced by their image tags. The related routes
     * list is appended last, and HelpContent.getHtml wraps the whole text.
     */
    public String getDetail(Resources resources){

        String detail = "";
        String notes = getNotes();
        if(notes == null) notes = "";
        notes = notes.trim();
        if(notes.length() > 0){
            // Notes are trimmed and their newlines become line breaks inside a bold block.
            detail = "<div class=\"section_header\">" + resources.getString(R.string.action_notes) + "</div><br/><b>" + notes.replace("\n", "<br/>") + "</b>";
        }

        String tag = "file:///android_asset/legend/";
        String endTag = ".png";
        String detailText = super.getString(detailGr, detailEn, detailFr);

        // A null detail text returns empty, which also drops the notes section built above.
        if (detailText == null)
            return "";
        int start = -1;
        int end;
        // Each pass replaces the first legend path that has a ".png" after it. The inserted data
        // URI does not contain the asset prefix, so the loop ends once every such path is replaced
        // or removed.
        while( (start = detailText.indexOf(tag)) >= 0 && (end = detailText.indexOf(endTag, start)) >= 0){
            detailText = getPoiAssetIcon(resources, detailText, start, end);
        }

        tag = "{poi_";
        endTag = "}";
        // The placeholder text between the braces is passed on. For example, "{poi_water}" hands
        // "poi_water" to getPoiIcon.
        while( (start = detailText.indexOf(tag)) >= 0 && (end = detailText.indexOf(endTag, start)) >= 0){
            detailText = getPoiIcon(resources, detailText, start, end);
        }

        // Trail sign keys are matched against a lowercase copy, and every edit is applied to both
        // strings at the same offsets so that positions found in the copy stay valid for the
        // original.
        String lowCaseDetailText = detailText.toLowerCase(LocaleUtils.getLocale());
        for(TrailSign trailSign : TrailSigns.getSigns()){
            String key = trailSign.getItemKey();
            // The loop ends only when the key no longer appears in the lowercase copy, which
            // receives imgTag unchanged.
            while( (start = lowCaseDetailText.indexOf(key)) > -1){
                String imgTag = trailSign.getImgTag();
                detailText = detailText.substring(0, start) + imgTag + detailText.substring(start + key.length());
                lowCaseDetailText = lowCaseDetailText.substring(0, start) + imgTag + lowCaseDetailText.substring(start + key.length());
            }
        }

        detailText += getRelatedHtml();
        return HelpContent.getHtml(detail + detailText);
    }

    public void setDetail(String value) {
        if (Preferences.isGreek())
            detailGr = value;
        else
            detailEn = value;
    }


    private String getRelatedHtml(){
        if(!type.hasRelation())
            return "";
        Adventures related = new Adventures(getRelatedAdventures());
        if(related.size() == 0)
            return "";
        StringBuilder builder = new StringBuilder();
        builder.append("<div class=\"section_header\">");
        builder.append(AppBase.context().getString(R.string.label_related_adventures));
        builder.append("</div><br/>");
        builder.append(AppBase.context().getString(R.string.label_related_adventures_info));
        builder.append("<br/><table style=\"margin:10px 0px;\">");
        for(Adventure adventure : related){
            String iconFileName = "view_" + adventure.type.getIntValue() + "_" + adventure.getDifficulty() + ".svg";
            builder.append("<tr style=\"height:36px;max-height:36px;vertical-align:middle;\">");
            builder.append("<td style=\"background-color:#F2E6B0;\">");
            builder.append("<a  href=\"adv://");
            builder.append(adventure.getId());
            builder.append("\"><img src=\"file:///android_asset/adventures/");
            builder.append(iconFileName);
            builder.append("\" style=\"width:26px;height:26px;padding:7px;\"/></a></td><td style=\"width:5px\"/>");
            builder.append("<td style=\"background-color:#4F8750;width:100%;padding:0px 10px;\">");
            builder.append("<a  href=\"adv://");
            builder.append(adventure.getId());
            builder.append("\" style=\"color:#FFFFFF;text-decoration:none;\">");
            builder.append(adventure.getName());
            builder.append("</a></td>");
            builder.append("</tr>");
        }
        builder.append("</table>");
        return builder.toString();
    }
    /**
     * The span runs from the asset prefix up to ".png"; endText skips the four characters of
     * ".png". The icon name is the part after the last '/', lowercased and looked up as an
     * ic_pois_ drawable. For example, ".../legend/Spring.png" gives ic_pois_spring. If no drawable
     * exists, the path is removed. Otherwise it is replaced by a base64 PNG data URI.
     */
    private String getPoiAssetIcon(Resources resources, String text, final int start, final int end){
        String startText = text.substring(0, start);
        String endText = text.substring(end + 4) ;
        text = text.substring(start + 1, end);
        int resId = text.lastIndexOf("/");
        String iconName = text.substring(resId + 1);
        resId = resources.getIdentifier("ic_pois_" + iconName.toLowerCase(), "drawable", AppBase.context().getPackageName());
        if(resId == 0)
            return startText + endText;
        // Assumes the drawable resource is a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(resId);
        Bitmap bitmap = drawable.getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
        text = startText + encoded + endText;
        return text;

    }

    /**
     * The name between the braces is rendered as a small SVG bitmap when PoiResources knows it.
     * Otherwise the drawable "ic_pois_" plus the name is tried. With no bitmap, the placeholder is
     * simply removed. A found bitmap becomes an inline base64 PNG image tag.
     */
    private String getPoiIcon(Resources resources, String text, final int start, final int end){
        String startText = text.substring(0, start);
        String endText = text.substring(end + 1) ;
        text = text.substring(start + 1, end);
        Bitmap bitmap = null;
        String encoded = "";
        if(PoiResources.get(text) == null) {
            int resId = resources.getIdentifier("ic_pois_" + text, "drawable", AppBase.context().getPackageName());
            if(resId != 0) {
                BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(resId);
                bitmap = drawable.getBitmap();
            }
        }
        else{
            bitmap = SvgBitmap.createAdventureAndroidBitmap(text, SvgBitmap.ViewType.Small);
        }
        if(bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            encoded = "<img class=\"inlineImg\" src=\"data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT) + "\"/>";
        }
        text = startText + encoded + endText;
        return text;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Measures from the given point to the stored centre coordinates and keeps both the bearing
     * and the distance. A null point leaves the previous values.
     */
    public void initBearing(TrackPoint fromPoint) {
        if (fromPoint == null)
            return;
        TrackPoint toPoint = new TrackPoint(centerLatitude, centerLongitude);
        bearing = fromPoint.bearingTo(toPoint);
        distance = fromPoint.distanceTo(toPoint);
    }

    public float getDistance() {
        return distance;
    }


    public String getWebPath() {
        return webPath;
    }

    public void setWebPath(String value) {
        webPath = value;
    }

    public LoopType getLoop() {
        return loop;
    }

    public void setLoop(LoopType value) {
        loop = value;
    }


    public int getDifficulty() {
        return difficulty;
    }

    /**
     * 0 becomes 1 and values above 5 become 5. For example, 7 is stored as 5. Negative values are
     * kept as given.
     */
    public void setDifficulty(int value) {
        difficulty =  value == 0 ? 1 : value;
        difficulty = difficulty > 5 ? 5 : difficulty;
    }

    public DifficultyType getDifficultyType() {
        return DifficultyType.fromInt(difficulty);
    }


    public int getScenicValue() {
        return scenicValue;
    }

    public void setScenicValue(int value) {
        scenicValue = value;
    }


    public long getLength() {
        return length;
    }

    public void setLength(long value) {
        length = value;
    }


    /**
     * Classifies the route length in metres with DistanceType.fromDistance.
     */
    public DistanceType getDistanceType() {
        return DistanceType.fromDistance(length);
    }

    public long getAscentTime() {
        return ascentTime;
    }

    public void setAscentTime(long value) {
        ascentTime = value;
    }


    public long getDescentTime() {
        return descentTime;
    }

    public void setDescentTime(long value) {
        descentTime = value;
    }


    public String getMarker() {
        return marker;
    }

    public void setMarker(String value) {
        marker = value;
    }


    public int getMapLevel() {
        return mapLevel;
    }

    public void setMapLevel(int value) {
        mapLevel = value;
    }


    public int getAscent() {
        return ascent;
    }

    public void setAscent(int value) {
        ascent = value;
    }


    public int getDescent() {
        return descent;
    }

    public void setDescent(int value) {
        descent = value;
    }


    public int getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(int value) {
        maxElevation = value;
    }


    public int getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(int value) {
        minElevation = value;
    }


    public String getLinkLogo() {
        return linkLogo;
    }

    public void setLinkLogo(String value) {
        linkLogo = value;
    }


    public String getLinkRef() {
        return linkRef;
    }

    public void setLinkRef(String value) {
        linkRef = value;
    }



    public int getConnections() {
        return connections;
    }

    public void setConnections(int value) {
        connections = value;
    }


    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(double value) {
        centerLatitude = value;
    }


    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(double value) {
        centerLongitude = value;
    }


    public int[] getElevationZones() {
        return elevationZones;
    }

    public void setElevationZones(int[] value) {
        elevationZones = value;
    }

    /**
     * Splits on '#' into a new array. Items that are not integers stay 0, and empty text keeps the
     * current zones.
     */
    @JsonMethod(Name = "elev_zones")
    public void setElevationZones(String text){
        if(TextUtils.isEmpty(text))
            return;
        String[] items = text.split("#");
        elevationZones = new int[items.length];
        for(int i = 0; i < items.length; ++i){
            String item = items[i];
            try {
                elevationZones[i] = Integer.parseInt(item);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Joins the zones with '#', the format setElevationZones reads. For example, {200, 400} gives
     * "200#400", and an empty array gives "".
     */
    private String getElevationZonesAsString(){
        String result = "";
        for(int value : elevationZones){
            result += value + "#";
        }
        if(result.length() > 0)
            result = result.substring(0, result.length() - 1);
        return result;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int value) {
        sort = value;
    }

    public boolean getAppPurchase() {
        return appPurchase;
    }

    public void setAppPurchase(boolean value) {
        appPurchase = value;
    }


    public AdventureLengths getAdventureLengths() {
        return adventureLengths;
    }

    public void setAdventureLengths(AdventureLengths value) {
        adventureLengths = value;
    }

    /**
     * Always replaces the lengths, even for null or empty text, leaving their parsing to
     * AdventureLengths.
     */
    @JsonMethod(Name = "cat_length")
    public void setAdventureLengths(String text) {
        adventureLengths = new AdventureLengths(text);
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(Boundary value) {
        boundingBox = value;
    }

    /**
     * Wraps the box as a Boundary without touching boundingBoxString, so save keeps writing the
     * previously parsed bbox text.
     */
    public void setBoundingBox(BoundingBox value) {
        boundingBox = new Boundary(value);
    }

    public Boundary getBoundary() {
        return boundingBox;
    }

    /**
     * Takes the text between the first "(" and the next ")" and reads its first two "x y" pairs,
     * ordering them into min and max. For example, "BOX(20 35,25 40)" gives min y 35, x 20 and max
     * y 40, x 25. The raw text is kept even when parsing stops early, and in that case the
     * previous box is not replaced.
     */
    @JsonMethod(Name = "bbox")
    public void setBoundingBox(String text) {
        if (TextUtils.isEmpty(text)) {
            boundingBox = null;
            boundingBoxString = "";
            return;
        }
        boundingBoxString = text;
        int index = text.indexOf("(");
        if (index < 0)
            return;
        text = text.substring(index + 1);
        index = text.indexOf(")");
        if (index < 0)
            return;
        text = text.substring(0, index);
        String[] items = text.split(",");
        if (items.length < 2)
            return;
        SerializablePoint item1 = new SerializablePoint(items[0]);
        SerializablePoint item2 = new SerializablePoint(items[1]);
        double minY = item1.y < item2.y ? item1.y : item2.y;
        double minX = item1.x < item2.x ? item1.x : item2.x;
        double maxY = item2.y > item1.y ? item2.y : item1.y;
        double maxX = item2.x > item1.x ? item2.x : item1.x;
        boundingBox = new Boundary(minY, minX, maxY, maxX);
    }


    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean value) {
        important = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }


    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    /**
     * Opens a readable database just for this load and closes it afterwards. An id of 0 builds an
     * empty adventure without touching the database.
     */
    public Adventure(long tn_id) {
        if (tn_id == 0)
            return;
        SqlDatabase database = Database.openAdventuresReadable();
        init(database, tn_id);
        database.close();
    }

    public Adventure(SqlDatabase database, long tn_id) {
        init(database, tn_id);
    }

    /**
     * Sets the id even without a database so that file-based loads still work. The row is applied
     * only if found, while the photo and detail files are read whether or not a row exists.
     */
    private void init(SqlDatabase database, long tn_id) {
        if (tn_id == 0)
            return;
        id = tn_id;
        if (database == null)
            return;
        String[] args = new String[]{"adventures", "tn_id", "" + tn_id};
        String query = String.format("SELECT * FROM %s WHERE %s = %s", args);
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            init(cursor);
        }
        cursor.close();
        loadPhotos();
        loadInfo(false);
    }

    /**
     * Reloads from storage, clones the scalar fields through the base class and builds reversed
     * geometry. Points are added last to first, with each distance replaced by its absolute
     * difference from the last point's value. Arc bounds are mirrored as size minus bound, with
     * size equal to point count plus one. For example, with 10 points an arc 1..4 becomes 10..7.
     * validate then recomputes per-point data on the copy.
     */
    public Adventure reverse() {
        refresh();
        Adventure reversed = (Adventure) super.clone(new Adventure());
        // If the clone fails, the original is returned unchanged.
        if (reversed == null)
            return this;
        // Photos and activities are shared with the original, not copied.
        reversed.photos = photos;
        reversed.reversed = true;
        Points points = reversed.getPoints();
        points.clear();
        int pointsSize = this.points.size() - 1;
        if (pointsSize < 0)
            return reversed;
        double maxDistance = this.points.get(this.points.size() - 1).getDistance();
        for (int index = pointsSize; index >= 0; --index) {
            Point point = this.points.get(index).clone();
            point.setDistance(Math.abs(point.getDistance() - maxDistance));
            points.add(point);
        }
        Arcs arcs = reversed.getArcs();
        arcs.clear();
        int size = pointsSize + 2;
        for (int index = this.arcs.size() - 1; index >= 0; --index) {
            Arc arc = this.arcs.get(index);
            arc = arc.clone();
            arc.setReversed(true);
            arc.setLowerBound(Math.abs(arc.getLowerBound() - size));
            arc.setUpperBound(Math.abs(arc.getUpperBound() - size));
            arcs.add(arc);
        }
        reversed.milleStones = revMilleStones;
        reversed.activities = activities;
        reversed.validate();
        return reversed;
    }

    public Point getFirstPoint() {
        if (points == null || points.size() == 0)
            return null;
        return points.get(0);
    }

    public Point getLastPoint() {
        if (points == null || points.size() == 0)
            return null;
        return points.get(points.size() - 1);
    }

    /**
     * Projects the location onto the route, then sums the straight line from that projection to
     * point pointIndex and the segments from there to the end. The result is capped at the stored
     * length. An out-of-range index gives 0.
     */
    public long getDistanceLeft(Location location, int pointIndex) {
        if (pointIndex < 0 || pointIndex >= points.size())
            return 0;
        Location lastPoint = getProjectedPoint(new TrackPoint(location));
        double distance = 0;
        for (int i = pointIndex; i < points.size(); ++i) {
            Location point = points.get(i).getLocation();
            distance += lastPoint.distanceTo(point);
            lastPoint = point;
        }
        if (distance > length)
            distance = length;
        return (long) distance;
    }

    /**
     * Sums the route segments from point 0 up to point pointIndex minus 1, then adds the straight
     * line to the location. For example, index 3 sums p0-p1 and p1-p2, then p2 to the location. An
     * out-of-range index gives 0.
     */
    public long getDistanceRun(Location location, int pointIndex) {
        if (pointIndex < 0 || pointIndex >= points.size())
            return 0;
        Location lastPoint = points.get(0).getLocation();
        double distance = 0;
        for (int i = 1; i < pointIndex; ++i) {
            Location point = points.get(i).getLocation();
            distance += lastPoint.distanceTo(point);
            lastPoint = point;
        }
        distance += lastPoint.distanceTo(location);
        return (long) distance;
    }

    /**
     * A bounding box widened by the distance rejects far locations early. Milestones are then
     * tested, and only after that are the points loaded so that the two route ends can be tested.
     * Fewer than two points give false.
     */
    public boolean isNear(TrackPoint location, double distance){
        if(boundingBox != null && !boundingBox.extendMeters(distance).contains(location))
            return false;
        for (Point point : milleStones) {
            if (point.distanceTo(location) <= distance) {
                return true;
            }
        }
        loadInfo(false);
        if (points.size() < 2)
            return false;
        if (points.get(0).distanceTo(location) <= distance)
            return true;
        if (points.get(points.size() - 1).distanceTo(location) <= distance)
            return true;
        return false;
    }

    /**
     * Returns the index of the start of the first segment within range, or -1 when there is none.
     * Start mode first compares the first segment with the last one (the last only when there are
     * more than three points) and can return 0 or the last index directly. The other modes first
     * test the distance to point 0.
     */
    public int findNearPointIndex(TrackPoint location, double distance, NearType searchType) {
        if (location == null)
            return -1;
        if (points == null || points.size() == 0)
            return -1;
        TrackPoint segmentStart = Tracker.createLocation(points.get(0));
        double minDistance;
        if (searchType == NearType.Start) {
            int index = 0;
            int lastIndex = points.size() - 1;
            // The first segment runs from point 0 to point 1. The last segment is measured
            // backwards from the last point to the one before it.
            minDistance = getDistance(location, segmentStart, Tracker.createLocation(points.get(1)), distance);
            double lastDistance = Double.MAX_VALUE;
            if (lastIndex > 2) {
                lastDistance = getDistance(location, points.get(lastIndex), points.get(lastIndex - 1), distance);
            }
            if (minDistance > lastDistance) {
                index = lastIndex;
                minDistance = lastDistance;
            }
            if (minDistance < distance)
                return index;
        } else {
            minDistance = segmentStart.distanceTo(location);
            if (minDistance < distance)
                return 0;
        }
        // a start search keeps the nearest end distance as the segment threshold
        if (searchType == NearType.Search)
            minDistance = distance;
        else if (searchType != NearType.Start)
            minDistance = Tracker.DISTANCE_FROM_ROUTE_OUT;
        // Stays -1 and is the result when no segment passes the threshold.
        int fromIndex = -1;
        for (int index = 1; index < points.size(); ++index) {
            TrackPoint segmentEnd = Tracker.createLocation(points.get(index));
            // getDistance returns Double.MAX_VALUE for rejected segments, so only accepted
            // segments can fall under the threshold.
            double toDistance = getDistance(location, segmentStart, segmentEnd, minDistance);
            if (toDistance < minDistance)
                return index - 1;
            segmentStart = segmentEnd;
        }
        return fromIndex;
    }

    /**
     * Distance to the nearer end of the route, after loading the geometry. Double.MAX_VALUE is
     * returned when there are no points.
     */
    double distaceToPoint(TrackPoint location) {
        loadInfo(false);
        if (points.size() == 0)
            return Double.MAX_VALUE;
        double first = distace(location, points.get(0));
        double last = distace(location, points.get(points.size() - 1));
        return first < last ? first : last;
    }

    /**
     * A NaN distance is reported as Double.MAX_VALUE so that comparisons treat it as unreachable.
     */
    private double distace(TrackPoint po1, Point po2) {
        double distance = po1.distanceTo(Tracker.createLocation(po2));
        if (Double.isNaN(distance))
            return Double.MAX_VALUE;
        return distance;
    }

    private double getDistance(TrackPoint current, Point from, Point to, double minDistance) {
        return getDistance(current, Tracker.createLocation(from), Tracker.createLocation(to), minDistance);
    }

    /**
     * Distance from the location to its projection on the segment. It is kept when it is under
     * minDistance, or when the projection lies closer to the segment end than the segment start
     * does. For example, with from and to 100 m apart, a projection 40 m from the end is accepted.
     * Otherwise Double.MAX_VALUE is returned.
     */
    private double getDistance(TrackPoint current, TrackPoint from, TrackPoint to, double minDistance) {
        TrackPoint projection = Projection.getProjectedPoint(current, from, to);
        double distance1 = current.distanceTo(projection);
        if (Double.isNaN(distance1))
            return Double.MAX_VALUE;
        if (distance1 < minDistance || projection.distanceTo(to) < from.distanceTo(to))
            return distance1;
        return Double.MAX_VALUE;
    }

    /**
     * Finds where the location sits on the route and returns a NavigationSegment describing the
     * route ahead, or null. A forward pass picks the nearest segment but stops at the first close
     * approach, within DISTANCE_FROM_POINT, once a later close segment is farther. When that pass
     * finds no usable segment or is too far away, a backward pass searches again. The segment then
     * runs from just past the nearest point to the next point carrying an arc.
     */
    public NavigationSegment contains(int startIndex, TrackPoint location) {
        if (points.size() < 2)
            return null;
        // A negative start index is resolved with a Start search. If that finds nothing, there is
        // no segment.
        if (startIndex < 0) {
            startIndex = findNearPointIndex(location, Tracker.DISTANCE_FROM_POINT, NearType.Start);
            if (startIndex < 0)
                return null;
        }
        // When starting at the beginning, the last point is left out of the forward scan.
        int limitIndex = points.size();
        if (startIndex <= 0)
            --limitIndex;
        TrackPoint from = Tracker.createLocation(points.get(0));
        double minDistance = Double.MAX_VALUE;
        double minLimit = minDistance;
        int minIndex = -1;
        int realLimit = -1;
        boolean stopped = false;
        for (int index = 1; index < limitIndex; ++index) {
            TrackPoint current = Tracker.createLocation(points.get(index));
            TrackPoint projection = Projection.getProjectedPoint(location, from, current);
            double distance = location.distanceTo(projection);
            if (distance < minDistance) {
                minDistance = distance;
                minIndex = index - 1;
            }
            // Within DISTANCE_FROM_POINT, a second close segment that is farther than the
            // remembered close one ends the scan and restores the remembered minimum. As a result,
            // the first close pass over a spot wins over a later one on the same route.
            if (distance <= Tracker.DISTANCE_FROM_POINT) {
                if (realLimit > -1 && minLimit < distance) {
                    minDistance = minLimit;
                    stopped = true;
                    break;
                }
                realLimit = minIndex;
                minLimit = minDistance;
            }

            from = current;
        }
        // a full pass keeps the nearest segment found
        if (!stopped)
            realLimit = minIndex;
        // The backward pass runs when no segment past the first was found or the best distance
        // exceeds DISTANCE_FROM_ROUTE_OUT. It starts from the current minimum, so only strictly
        // nearer segments replace the result.
        if (realLimit < 1 || minDistance > Tracker.DISTANCE_FROM_ROUTE_OUT) {
            from = Tracker.createLocation(points.get(limitIndex - 1));
            for (int index = limitIndex - 1; index >= 0; --index) {
                TrackPoint current = Tracker.createLocation(points.get(index));
                TrackPoint projection = Projection.getProjectedPoint(location, from, current);
                double distance = location.distanceTo(projection);
                if (distance < minDistance) {
                    minDistance = distance;
                    realLimit = index - 1;
                }

                from = current;
            }
        }
        if (realLimit < 0)
            return null;
        int fromIndex = realLimit + 1;
        // The segment ends at the first point from fromIndex onwards that carries an arc. validate
        // guarantees that the last point does, and the index is clamped to the last point.
        int toIndex = getArcNext(fromIndex);
        if (toIndex >= points.size())
            toIndex = points.size() - 1;
        TrackPoint nearestPoint = Tracker.createLocation(points.get(realLimit));
        Arc nearestArc = getArcPrevious(realLimit);
        TrackPoint segmentFrom = Tracker.createLocation(points.get(fromIndex));
        TrackPoint toReverse = Tracker.createLocation(points.get(toIndex - 1));
        TrackPoint segmentTo = Tracker.createLocation(points.get(toIndex));
        Arc segmentArc = points.get(toIndex).getArc();
        float nextBearing = 0;
        // Turn angle at the segment end, meaning the outgoing bearing minus the incoming one,
        // normalized into 0 to 360. For example, incoming 350 and outgoing 10 give -340, which
        // becomes 20. It stays 0 when there is no point after the next one.
        if (toIndex + 1 < points.size() - 1) {
            float fromBearing = toReverse.bearingTo(segmentTo);
            float toBearing = segmentTo.bearingTo(points.get(toIndex + 1).getLocation());
            nextBearing = toBearing - fromBearing;
            while (nextBearing > 360)
                nextBearing -= 360;
            while (nextBearing < 0)
                nextBearing += 360;
            if (nextBearing > 360)
                nextBearing -= 360;
            if (nextBearing < 0)
                nextBearing += 360;
        }
        // The location is projected onto the stretch from the nearest point to segmentFrom.
        // nearestMeters is the distance from that projection to segmentFrom plus the route length
        // from fromIndex to toIndex.
        TrackPoint pointReverse = Projection.getProjectedPoint(location, nearestPoint, segmentFrom, true);
        double nearestMeters = pointReverse.distanceTo(segmentFrom);
        for (int index = fromIndex; index < toIndex; ++index) {
            Point currentPoint = points.get(index);
            Point nextPoint = points.get(index + 1);
            nearestMeters += currentPoint.getLocation().distanceTo(nextPoint.getLocation());
        }
        double meters = pointReverse.distanceTo(segmentFrom);
        float currentBearing = 0;
        // Turn angle at segmentFrom, from the incoming stretch to the bearing towards the point
        // after it, normalized the same way as nextBearing.
        if (realLimit + 2 < points.size()) {
            float toAverge = segmentFrom.bearingTo(Tracker.createLocation(points.get(realLimit + 2)));
            float fromAverge = nearestPoint.bearingTo(segmentFrom);
            currentBearing = toAverge - fromAverge;
            while (currentBearing > 360)
                currentBearing -= 360;
            while (currentBearing < 0)
                currentBearing += 360;
            if (currentBearing > 360)
                currentBearing -= 360;
            if (currentBearing < 0)
                currentBearing += 360;
        }
        // Also attaches the photo and POI that the photo and activity lists return for the
        // projected point.
        return new NavigationSegment(realLimit, toIndex + 1, nearestPoint, segmentFrom, pointReverse, minDistance, segmentTo, meters, currentBearing, nearestMeters, nextBearing, nearestArc, segmentArc, photos.getPhoto(pointReverse), activities.getPoi(pointReverse));
    }

    /**
     * Exceptions and NaN from MapUtils are both reported as 0.
     */
    private double getOrthogonalDistance(TrackPoint one, TrackPoint two, TrackPoint three) {
        double lat1 = one.getLatitude(), lon1 = one.getLongitude(), lat2 = two.getLatitude(), lon2 = two.getLongitude(), lat3 = three.getLatitude(), lon3 = three.getLongitude();
        double distance = 0;
        try {
            distance = MapUtils.getOrthogonalDistance(lat1, lon1, lat2, lon2, lat3, lon3);
        } catch (Exception ex) {
        }
        if (Double.isNaN(distance))
            return 0;
        return distance;
    }

    /**
     * Walks back from the index to the nearest point carrying an arc. Without one, it returns
     * point 0's arc, which may be null. An out-of-range index gives null.
     */
    private Arc getArcPrevious(int pointIndex) {
        if (pointIndex < 0 || pointIndex >= points.size())
            return null;
        for (int index = pointIndex; index >= 0; --index) {
            Point point = points.get(index);
            Arc arc = point.getArc();
            if (arc != null)
                return arc;
        }
        return points.get(0).getArc();
    }

    /**
     * Index of the first point at or after the given one that carries an arc. An out-of-range
     * index, or no such point, gives the last index.
     */
    private int getArcNext(int pointIndex) {
        int result = points.size() - 1;
        if (pointIndex < 0 || pointIndex >= points.size())
            return result;
        for (int index = pointIndex; index < points.size(); ++index) {
            Point point = points.get(index);
            Arc arc = point.getArc();
            if (arc != null)
                return index;
        }
        return result;
    }

    /**
     * Loads the geometry if no points are present and returns the location itself if there are
     * still none. Otherwise it starts with the distance to point 0 and keeps whichever segment
     * projection is closer.
     */
    public TrackPoint getProjectedPoint(TrackPoint location) {
        if (points.size() == 0)
            loadInfo(false);
        if (points.size() == 0)
            return location;
        TrackPoint reference = Tracker.createLocation(points.get(0));
        double nearestDistance = location.distanceTo(reference);
        TrackPoint nearestPoint = reference;
        for (int index = 1; index < points.size(); ++index) {
            TrackPoint point = Tracker.createLocation(points.get(index));
            TrackPoint projection = Projection.getProjectedPoint(location, reference, point, true);
            double distance = location.distanceTo(projection);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestPoint = projection;
            }
            reference = point;
        }
        return nearestPoint;
    }

    /**
     * When the detail file is missing and onlyOffline is false, it returns at once without
     * loading. When the file is missing and onlyOffline is true, it starts the asynchronous
     * download before trying to parse. An existing file is parsed once, unless onlyOffline forces
     * a fresh parse.
     */
    public Adventure loadInfo(boolean onlyOffline) {
        if (!hasDetails()) {
            if (!onlyOffline)
                return this;
            downloadDetails(Shared.getConfig().selectedTags().applicationTag());
        }
        if (!infoLoaded || onlyOffline)
            loadInfo();
        return this;
    }

    public String loadInfo() {
        return loadInfo(getAdventureFile(getId()));
    }

    /**
     * Returns the parsed JSON text without "fotos", or empty when the file gives no object. When
     * the application functions handle the object themselves, that text is returned and none of
     * the fields below change, including infoLoaded.
     */
    public String loadInfo(File file) {
        JSONObject object = getJson(AdventureLoader.loadJson(file));
        if (object == null)
            return "";
        if (AppBase.instance().getAppFunctions().loadAdventure(this, object))
            return object.toString();
        header = new AdventureHeader(super.getObject(object, "header"));
        extent = new AdventureExtent(super.getObject(object, "extent"));
        detailGr = super.getTextFromObject(object, "detail_gr");
        detailEn = super.getTextFromObject(object, "detail_en");
        detailFr = super.getTextFromObject(object, "detail_fr");
        JSONObject photosObject = super.getObject(object, "fotos");
        // Photos are replaced only when the detail JSON carries them, so photos read from the
        // photo file survive otherwise.
        if (photosObject != null)
            photos = new AdventurePhotos(photosObject);
        activities = new PoiActivities(super.getObject(object, "activities"));
        // Runs after activities were replaced, so external POIs are appended to the new first
        // activity, subject to the externalPoisLoaded guard.
        loadExternalPois();
        JSONObject dataObject = super.getObject(object, "data");
        points = new Points(super.getObject(dataObject, "coor"));
        arcs = new Arcs(super.getObject(dataObject, "arcs"));
        nodes = new Nodes(super.getObject(dataObject, "nodes"));
        loadRelated(object);
        // Removing the photos keeps them out of the returned text, which downloadAdventureInfo
        // writes back as the detail file while the photos go to their own file.
        object.remove("fotos");
        // Must run after points, arcs and nodes are all replaced, because it links them together.
        validate();
        infoLoaded = true;
        try {
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * A missing or unreadable photo file leaves the current photos untouched.
     */
    private void loadPhotos() {
        JSONObject object = getJson(AdventureLoader.loadJson(getAdventurePhotoFile(getId())));
        if (object == null)
            return;
        photos = new AdventurePhotos(object);
    }

    public void refresh() {
        loadInfo(false);
        loadPhotos();
    }

    /**
     * Clears the geometry and header but not infoLoaded. Callers that need a reload clear it
     * themselves, as downloadPhoto does.
     */
    public void reset() {
        header = new AdventureHeader();
        extent = new AdventureExtent();
        points = new Points();
        arcs = new Arcs();
        nodes = new Nodes();
    }

    /**
     * Post-processes the loaded geometry. It assigns arc indexes, copies node corine codes onto
     * their 1-based points and forward-fills missing codes. It stores each point's distance to the
     * previous point, attaches arcs to their first point and spreads each arc's category, track
     * type and per-point corine codes. Finally it gives the last point an arc if it has none.
     */
    public void validate() {
        arcs.setIndexes();
        for (Node node : nodes) {
            // Node positions are 1-based. Positions outside the point list are skipped.
            int index = node.getArrId() - 1;
            if (index < 0 || index >= points.size())
                continue;
            points.get(index).setCorine(node.getCorine());
        }
        // A zero code takes the previous point's code. For example, 5, 0, 0, 7 becomes 5, 5, 5, 7.
        for (int index = 1; index < points.size(); ++index) {
            if (points.get(index).getCorine() == 0)
                points.get(index).setCorine(points.get(index - 1).getCorine());
        }
        Point previousPoint = null;
        double minElevation = Double.MAX_VALUE;
        double maxElevation = Double.MIN_VALUE;
        for (Point point : points) {
            if (point.getZ() < minElevation) {
                minElevation = point.getZ();
            }
            if (point.getZ() > maxElevation) {
                maxElevation = point.getZ();
            }
            if (previousPoint != null) {
                double distance = point.distanceTo(previousPoint);
                if (Double.isNaN(distance))
                    distance = 0;
                // This stores the length of the step from the previous point, not a running total.
                // Point 0 keeps whatever distance it already had.
                point.setDistance(distance);
            }
            previousPoint = point;
        }
        final Points points = getPoints();
        for (Arc arc : getArcs()) {
            // Arc lower bounds are 1-based. An arc starting at point 0 is flagged first, one
            // starting at the last point is flagged last, and bounds outside the list are skipped.
            int index = arc.getLowerBound() - 1;
            if (index < 0 || index >= points.size())
                continue;
            if (index == 0)
                arc.setFirst(true);
            if (index == points.size() - 1)
                arc.setLast(true);
            points.get(index).setArc(arc);
            String[] corine = arc.getCorine();
            // Covers 0-based indexes from the lower bound up to upperBound minus 1. The corine
            // list is read at offset i minus index, and indexes past either list are swallowed by
            // the catch blocks.
            for (int i = index; i < arc.getUpperBound(); ++i) {
                try {
                    this.points.get(i).setCategory(arc.getCategory());
                    this.points.get(i).setTrackType(TrackType.TrackTypeEnum.fromInt(arc.getCategory()));
                } catch (Exception ex) {
                }
                try {
                    if (corine.length > 0)
                        this.points.get(i).setCorine(Integer.parseInt(corine[i - index]));
                } catch (Exception ex) {
                }

            }
        }

        // The last point always ends with an arc, synthesized and flagged last if needed.
        // getArcNext and contains rely on this to close the final segment.
        if (this.points.size() == 0)
            return;
        Points points1 = this.points;
        Point point = points1.get(points1.size() - 1);
        if (point.getArc() != null)
            return;
        Arc lastArc = new Arc();
        lastArc.setLast(true);
        point.setArc(lastArc);
    }

    /**
     * Timestamps in seconds. The writable database is opened just for this call.
     */
    public void save() {
        SqlDatabase database = Database.openAdventuresWriteble();
        long now = new Date().getTime() / 1000;
        save(database, now);
        database.close();
    }

    /**
     * An id of 0 is not saved. The existing row is loaded through a temporary adventure, which
     * also reads its photo and detail files, so that its _id, app id and sub-region names are
     * kept. The stored sub-regions overwrite the ones in the header.
     */
    public void save(SqlDatabase database, long now) {
        if (id == 0)
            return;
        Adventure adventure = new Adventure(database, id);
        if (adventure.dbId != 0) {
            dbId = adventure.dbId;
            appId = adventure.appId;
            header.setSubRegionEn(adventure.getHeader().getSubRegionEn());
            header.setSubRegionGr(adventure.getHeader().getSubRegionGr());
        }
        if (appId == 0) {
            appId = Version.getApplicationId();
            if (appId == 0)
                appId = 1;
        }
        // Makes sure the centre coordinates are derived before they are written.
        initedComplete();
        if (adventureLengths == null)
            adventureLengths = new AdventureLengths();
        ContentValues values = new ContentValues();
        lastUpdate = now;
        values.put("tn_id", id);
        values.put("type", type.getIntValue());
        values.put("date", update);
        values.put("name_gr", nameGr);
        values.put("name_en", nameEn);
        values.put("descr_gr", descriptionGr);
        values.put("descr_en", descriptionEn);
        values.put("web_path", webPath);
        values.put("author", author);
        values.put("assistance", loop.getIntValue());
        values.put("difficulty", difficulty);
        values.put("scenic_value", scenicValue);
        values.put("length", length);
        values.put("ascent_time", ascentTime);
        values.put("descent_time", descentTime);
        values.put("marker", marker);
        values.put("ascent", ascent);
        values.put("descent", descent);
        values.put("maxelev", maxElevation);
        values.put("minelev", minElevation);
        values.put("link_logo", linkLogo);
        values.put("link_ref", linkRef);
        values.put("connections", connections);
        values.put("elev_zones", getElevationZonesAsString());
        values.put("cat_length", adventureLengths.toString());
        values.put("bbox", boundingBoxString);
        values.put("center_lat", centerLatitude);
        values.put("center_lon", centerLongitude);
        values.put("visible", visible);
        values.put("last_update", lastUpdate);
        // Every save resets the photo timestamp. downloadPhotos sets it again once photos are
        // fetched.
        values.put("photo_update", 0);
        values.put("favorite", favorite ? 1 : 0);
        values.put("children", children ? 1 : 0);
        values.put("coast", coast ? 1 : 0);
        values.put("swim", swim ? 1 : 0);
        values.put("app_type", Shared.getConfig().applicationType().getId());
        values.put("app_id", appId);
        values.put("sort_id", sort);
        values.put("app_purchase", appPurchase ? 1 : 0);
        values.put("is_done", done ? 1 : 0);
        values.put("notes", notes);
        values.put("subregion_gr", header.getSubRegionGr());
        values.put("subregion_en", header.getSubRegionEn());
        // Makes up to five attempts, pausing 100 ms after each exception. When all five fail, the
        // row is left unwritten without any error, and the milestone files are still rewritten.
        for (int i = 0; i < 5; ++i) {
            try {
                if (dbId == 0) {
                    dbId = database.insert("adventures", null, values);
                } else {
                    database.update("adventures", values, "_id=" + this.dbId, null);
                }
                break;
            } catch (Exception ex) {
                try {
                    Thread.sleep(100);
                } catch (Exception t) {
                }
            }
        }
        saveMilleStones();
    }

    /**
     * Loads the detail file first so that photos listed in it are known. It then deletes the row
     * by _id, the detail file, and every listed photo's thumbnail and full image. A failing row
     * delete is ignored.
     */
    public void delete(SqlDatabase database) {
        if (database == null)
            return;
        loadInfo();
        try {
            database.execSQL("delete from adventures where _id = " + dbId);
            dbId = 0;
        } catch (Exception ex) {
        }
        File file = getAdventureFile(getId());
        if (file.exists())
            file.delete();
        for (AdventurePhoto photo : photos) {
            file = getAdventurePhoto(photo, true);
            if (file.exists())
                file.delete();
            file = getAdventurePhoto(photo, false);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * A missing file yields empty text, which the setters ignore, so existing milestones stay.
     */
    private void openMilleStones() {
        setMilleStones(openMilleStones(getAdventureMilleStones()));
        setRevMilleStones(openMilleStones(getAdventureRevMilleStones()));
    }

    /**
     * Joins all lines without separators. A read error returns whatever was read before it.
     */
    private String openMilleStones(File file) {
        if (!file.exists())
            return "";
        FileReader fileReader = null;
        BufferedReader bufferedReader;
        StringBuilder builder = new StringBuilder();
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
            fileReader.close();
        } catch (Exception ex) {
        }
        return builder.toString();
    }

    private void saveMilleStones() {
        saveMilleStones(milleStones, getAdventureMilleStones());
        saveMilleStones(revMilleStones, getAdventureRevMilleStones());
    }

    /**
     * The old file is deleted first, so an empty list leaves no file behind. The text written is
     * the list's toString, which the Points(String) constructor reads back.
     */
    private void saveMilleStones(Points milleStones, File file) {
        if (file.exists()) {
            file.delete();
        }
        if (milleStones.size() == 0)
            return;
        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();
        OutputStreamWriter outputStreamWriter;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(milleStones.toString());
            outputStreamWriter.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the first arc whose bounds contain the index inclusively. Bounds are compared as
     * stored, without the 1-based shift used in validate.
     */
    public Arc getArc(int pointIndex) {
        if (arcs == null)
            return null;
        for (Arc arc : arcs) {
            if (arc.getLowerBound() <= pointIndex && pointIndex <= arc.getUpperBound())
                return arc;
        }
        return null;
    }

    public String[] getRelatedAdventures() {
        return relatedAdventures;
    }

    public void setRelatedAdventures(String[] relatedAdventures) {
        this.relatedAdventures = relatedAdventures;
    }

    /**
     * Reads the "r_adv" value of each entry under "related", in key iteration order. Types without
     * relations get null. An exception while reading is printed, and an empty result is stored as
     * null.
     */
    private void loadRelated(JSONObject value){
        if(!type.hasRelation()){
            relatedAdventures = null;
            return;
        }
        String[] relatedItems = null;
        try {
            JSONObject relatedObject = value.getJSONObject("related");
            JsonKeys related = new JsonKeys(relatedObject.keys());
            relatedItems = new String[related.size()];
            int i = 0;
            Iterator<String> keys = related.iterator();
            while(keys.hasNext()) {
                JSONObject relatedItem = relatedObject.getJSONObject(keys.next());
                if (relatedItem != null)
                    relatedItems[i] = relatedItem.getString("r_adv");
                i += 1;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        relatedAdventures = relatedItems == null || relatedItems.length == 0 ? null : relatedItems;
    }

    public long getUpdate() {
        return update;
    }

    public void setUpdate(long update) {
        this.update = update;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * Details count as present once the per-id detail file exists, whatever its contents.
     */
    public boolean hasDetails() {
        File file = getAdventureFile(getId());
        return file.exists();
    }

    public long getAppId() {
        return appId;
    }



    /**
     * Removes any existing detail file, or creates its folder. It then starts a DownloadTask that
     * refills the file and notifies the listener. If the download type reports a null tag, it
     * returns without downloading, and the old file stays deleted. The web path is inserted
     * without URL encoding.
     */
    public void downloadDetails(String appTag) {
        File file = getAdventureFile(getId());
        if(file.exists())
            file.delete();
        else{
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }
        final Context context = AppBase.context();
        String language = LocaleUtils.getLocale().getLanguage();
        DownloadType downloadType = new DownloadType(DownloadType.Type.Adventure, context.getString(R.string.label_downloading_adventures), file.getAbsolutePath(), id, language);
        if(downloadType.isTagNull())
            return;
        String path = String.format("https://adventures.example/php/read_adventure.php?name=%s", webPath);
        DownloadTask downloadTask = new DownloadTask(this, downloadType);
        downloadTask.execute(path);
    }

    private void raiseOnDownload() {
        if (listener == null)
            return;
        listener.onDataDownloaded(this);
    }

    public void setAdventureListener(final AdventureListener adventureListener) {
        listener = adventureListener;
    }

    /**
     * Synchronous download that does network and file I/O on the calling thread. The web path is
     * URL-encoded, or used raw if encoding throws. On success the file is parsed, rewritten
     * without photos, the photos go to their own file and the row is saved. Any failure returns
     * before the parse.
     */
    public void downloadAdventureInfo() {
        File file = getAdventureFile(getId());
        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        Preferences preferences = Preferences.instance();
        String encodedPath = webPath;
        try{
            encodedPath = URLEncoder.encode(encodedPath, "utf-8");
        }catch(Exception ex){}
        String path = String.format("https://adventures.example/php/read_adventure.php?name=%s", encodedPath);
        if (!downloadAdventureInfo(path, file.getAbsolutePath(), preferences.getConnectionTimeOut(), preferences.getScriptTimeOut()))
            return;
        saveJson(file, this.loadInfo());
        file = getAdventurePhotoFile(getId());
        saveJson(file, photos.getJsonString());
        this.save();
    }

    public void saveJson(File file, String json) {
        AdventureLoader.saveJson(file, json);
    }

    /**
     * Returns false without an internet connection, on a non-OK status or on any exception.
     * Otherwise it copies the whole response into the file and returns true.
     */
    private boolean downloadAdventureInfo(String urlString, String fileName, int timeout, int requestTimeout) {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if(!Preferences.instance().hasInternetConnection())
            return false;
        try {
            url = new URL(urlString);
            urlConnection = WebClient.createConnection(url, timeout, requestTimeout, WebClient.ActionType.None);
            urlConnection.connect();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            inputStream = urlConnection.getInputStream();
            outputStream = new FileOutputStream(fileName);
            byte[] data = new byte[2048];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ex) {
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Appends the saved external POI file to the first activity. The guard skips repeats only
     * while activities exist, so a fresh, empty activity list lets the file be read again.
     * "places" become CITY_ POIs and "pois" become POI_ POIs.
     */
    public void loadExternalPois() {
        if (externalPoisLoaded && getActivities().size() > 0)
            return;
        externalPoisLoaded = true;
        File file = getAdventureExtPoisFile(getId());
        if(!file.exists())
            return;
        String json = AdventureLoader.loadJson(file);
        if(json == null || json.length() == 0)
            return;
        JSONObject root = null;
        try{
            root = new JSONObject(json);
        }catch(Exception ex){}
        if(root == null)
            return;
        PoiActivity poiActivity = getActivity(this);
        loadExtPois(poiActivity, "CITY", super.getArray(root, "places"));
        loadExtPois(poiActivity, "POI", super.getArray(root, "pois"));
    }

    /**
     * Each entry becomes a POI at latitude "y" and longitude "x", typed as prefix, underscore,
     * then the JSON type. For example, POI plus "cafe" gives "POI_cafe". An entry that cannot be
     * read stops the whole list.
     */
    private void loadExtPois(PoiActivity poiActivity, String poiPrefix, JSONArray extPois) {
        if(extPois == null || extPois.length() == 0)
            return;
        for(int i = 0; i < extPois.length(); ++i){
            JSONObject placeObject = null;
            try{
                placeObject = extPois.getJSONObject(i);
            }catch(Exception ex){}
            if(placeObject == null)
                return;
            Poi poi = new Poi(super.getDouble(placeObject, "y"), super.getDouble(placeObject, "x"));
            poi.setName(super.getString(placeObject, "name"));
            String type = poiPrefix + "_" + super.getString(placeObject, "type");
            poi.setType(type);
            poiActivity.getPois().add(poi);
        }
    }

    /**
     * Creates and adds an empty activity when there is none, so the external POIs always have a
     * list to join.
     */
    private static PoiActivity getActivity(final Adventure adventure){
        PoiActivities activities = adventure.getActivities();
        PoiActivity activity;
        if(activities.size() == 0){
            activity = new PoiActivity("", "");
            activities.add(activity);
        }else{
            activity = activities.get(0);
        }
        return activity;
    }

    /**
     * Posts the simplified track as form data. An OK response is only saved to the external POI
     * file, and the listener is called after every response. The activities change only when
     * loadExternalPois later reads that file.
     */
    public void downloadExtPois(final DownloadPoisEventListener listener){
        final WebClient webClient = new WebClient();
        WebClient.OnResponseListener responseListener = new WebClient.OnResponseListener() {
            @Override
            public void onResponse(WebResponse webResponse) {
                if(webResponse.getStatusCode() == WebResponse.StatusCodeType.OK){
                    initExtPois(webResponse.getResponseString());
                }
                if(listener != null)
                    listener.onTrackNearPois();
            }
        };
        webClient.setOnResponseListener(responseListener);
        webClient.setType(WebClient.ActionType.Form);
        String postData = getExtPointsData();
        String url = "http://203.0.113.10/wms/mobileApps/getPoisOfPath.php";
        webClient.post(url, new WebRequest(), postData);

    }

    private void initExtPois(final String json){
        saveJson(getAdventureExtPoisFile(getId()), json);
    }

    /**
     * Simplifies the track with a tolerance of 3.0, then writes each point as [lon,lat,alt].
     * Coordinates keep up to six fraction digits and altitude is rounded to a whole number, so a
     * point gives for example [23.123456,37.5,120]. The points are wrapped into a "data=" buffer
     * request with the exclusion filter appended.
     */
    private String getExtPointsData(){
        TrackPoints trackPoints = DouglasPeucker.simplifyTrack(3.0F, getPoints().getTrackPoints());
        NumberFormat xFormat = createFormat(6, false);
        NumberFormat yFormat = createFormat(0, true);
        String data = "";
        for(TrackPoint point : trackPoints){
            if(data.length() > 0)
                data += ",";
            String xValue = xFormat.format(point.getLongitude());
            String yValue = xFormat.format(point.getLatitude());
            String zValue = yFormat.format(point.getAltitude());
            data += "[" + xValue + "," + yValue + "," + zValue + "]";
        }
        String exclusion = getExtPointsDataExclusion();
        data = "data={\"type\":\"buffer\",\"radius\":0.001,\"coordinates\":[" + data + "]," + exclusion + "}";
        return data;
    }

    /**
     * Builds the "exclude" JSON object. Each name in the list is quoted and comma-separated inside
     * "osm_type", next to the fixed "type" list.
     */
    private String getExtPointsDataExclusion(){
        StringBuilder builder = new StringBuilder();

        String range = "plant_nursery,motor,florist,car,tennis,video,horse_racing,sailing,tobacco,hearing_aids,gift,tackle,garden_centre,"
                + "computer,hifi,pet,mobile_phone,doityourself,motorcycle,music,toys,hairdresser,jewelry,cricket,minature_golf,baseball,"
                + "snooker,iceskating,soccer,department_store,shooting,archery,photo,copyshop,driving_school";
        String[] values = range.split(",");

        builder.append("\"exclude\":{\"points\":{\"type\":[60,64],\"osm_type\":[");
        boolean addComma = false;
        for (String value : values) {
            if (addComma)
                builder.append(",");
            builder.append("\"");
            builder.append(value);
            builder.append("\"");
            addComma = true;
        }
        builder.append("]}}");
        return builder.toString();
    }

    /**
     * Locale.US forces '.' as the decimal separator, and grouping is off, so values such as 1234.5
     * never gain a thousands separator.
     */
    private NumberFormat createFormat(int digits, boolean setMin) {
        NumberFormat format;
        format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(digits);
        if (setMin) {
            format.setMinimumFractionDigits(digits);
        }
        return format;
    }

    /**
     * Synchronized so that concurrent calls do not download the same photo list at once. After
     * trying every photo, it stamps photo_update in seconds on the row with this _id.
     */
    public synchronized void downloadPhotos() {
        Preferences preferences = Preferences.instance();
        for (AdventurePhoto photo : photos) {
            downloadPhoto(photo, preferences.getConnectionTimeOut(), preferences.getScriptTimeOut());
        }
        long now = (new DateTime()).getTime() / 1000;
        SqlDatabase database = Database.openAdventuresWriteble();
        database.execSQL("update adventures set photo_update = " + now + " where _id = " + dbId);
        database.close();
    }

    /**
     * Skips photos whose full image already exists. After a successful save it clears the geometry
     * and infoLoaded, so the next loadInfo(false) parses the detail file again.
     */
    private void downloadPhoto(AdventurePhoto photo, int timeout, int requestTimeout){
        File file = getAdventurePhoto(photo, false);
        if(file.exists())
            return;
        if(!AdventureLoader.savePhoto(photo, file, timeout, requestTimeout))
            return;
        reset();
        infoLoaded = false;
    }

    /**
     * A missing thumbnail is generated from the full image. A missing full image gives null, and
     * so does an empty file.
     */
    public BitmapDrawable getPhoto(AdventurePhoto photo, boolean isThumbNail){
        if(photo == null)
            return null;
        File file = getAdventurePhoto(photo, isThumbNail);
        if(!file.exists()) {
            if(isThumbNail)
                return createThumbnail(photo);
            return null;
        }
        byte[] photoBytes = Photo.loadPhoto(file);
        if(photoBytes == null || photoBytes.length == 0)
            return null;
        Bitmap bitmap= null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        return new BitmapDrawable(AppBase.context().getResources(), bitmap);
    }

    /**
     * Uses the thumbnail size from preferences and writes the result to the thumbnail file.
     */
    public BitmapDrawable createThumbnail(AdventurePhoto photo){
        final Preferences preferences = Preferences.instance();
        int thumbSize = preferences.getThumpnailSize();
        return createThumbnail(photo, thumbSize, true);
    }

    /**
     * Decodes the full image and scales it to fit a maxSize square with the aspect ratio kept. For
     * example, 4000x3000 at 200 gives 200x150. With saveToDisk set, the result is also written as
     * JPEG to the thumbnail file, and write errors are ignored.
     */
    private BitmapDrawable createThumbnail(AdventurePhoto photo, int maxSize, boolean saveToDisk){
        File file = getAdventurePhoto(photo, false);
        byte[] photoBytes = Photo.loadPhoto(file);
        if(photoBytes == null || photoBytes.length == 0)
            return null;
        Bitmap bitmap= null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        if(bitmap == null)
            return null;

        int maxWidth = maxSize;
        int maxHeight = maxSize;
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        // keep the aspect ratio, the longer side gets maxSize
        if (imgWidth != imgHeight) {
            if (imgWidth > imgHeight) {
                maxHeight = imgHeight * maxSize / imgWidth;
            } else {
                maxWidth = imgWidth * maxSize / imgHeight;
            }
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
        if(saveToDisk){
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            file = getAdventurePhoto(photo, true);
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(bytes, 0, bytes.length);
            } catch (Exception ex){
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return new BitmapDrawable(AppBase.context().getResources(), bitmap);
    }

    /**
     * Scales to the given size without writing any file.
     */
    public BitmapDrawable getThumbnail(AdventurePhoto photo, int width) {
        return createThumbnail(photo, width, false);
    }

    /**
     * Orientation values 2 to 8 select a flip, a rotation or both. Any other value returns the
     * source unchanged. On success the source bitmap is recycled and the new one returned, while
     * an OutOfMemoryError or other exception gives null.
     */
    private Bitmap rotateBitmap(Bitmap source, int orientation) {
        try{
            Matrix matrix = new Matrix();
            switch (orientation) {
                case 2:
                    matrix.setScale(-1, 1);
                    break;
                case 3:
                    matrix.setRotate(180);
                    break;
                case 4:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case 5:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case 6:
                    matrix.setRotate(90);
                    break;
                case 7:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case 8:
                    matrix.setRotate(-90);
                    break;
                default:
                    return source;
            }
            try {
                Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                source.recycle();
                return bmRotated;
            }catch(OutOfMemoryError ex){
                ex.printStackTrace();
                return null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

}
