/*
 * Stores and reloads driving, cycling and walking routes in three tables: route headers in
 * "routes", ordered points in "routepoints", and turn steps in "routeswpts". A Route is built from
 * a type and endpoints, from a stored id, or from a cursor row. receive() parses text through a
 * RouteImporter and then saves it. save() inserts or updates the header and, when asked, rewrites
 * the child rows while reporting progress. loadPoints() and loadSteps() read the child rows
 * lazily, and the proximity checks load points first and use a bounding box cached from them.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.Projection;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.Boundary;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.importer.RouteImporter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.oscim.core.BoundingBox;

public class Route {
    /**
     * Shared by the whole process; getVisible() consults it before querying.
     */
    public static Route currentRoute;
    public static Route getCurrentRoute() { return currentRoute; }
    public static void clearCurrentRoute() {currentRoute = null;}
    public static void setCurrentRoute(Route route,boolean persistent){ }
    /**
     * Returns every stored route with visible = 1, but only while no current route is set;
     * otherwise the list is empty. Each row is built through Route(Cursor), so points and steps
     * are not loaded.
     */
    public static ArrayList<Route> getVisible(){
        ArrayList<Route> stopPoints = new ArrayList<>();
        if (Route.getCurrentRoute()==null) {
            SqlDatabase db = Database.openAdventuresReadable();
            Cursor c = db.rawQuery("select * from routes where visible = 1", null);
            while (c.moveToNext())
                stopPoints.add(new Route(c));
            db.close();
        }
        return stopPoints;
    }
    /**
     * Same as getVisible() for the checked flag, without the current-route condition.
     */
    public static ArrayList<Route> getChecked(){
        ArrayList<Route> stopPoints = new ArrayList<>();
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery("select * from routes where checked = 1", null);
        while (c.moveToNext())
            stopPoints.add(new Route(c));
        db.close();
        return stopPoints;
    }

    /**
     * An inner class, so each instance belongs to an enclosing Route. Offset() needs steps to be
     * set, since it loops over the array directly.
     */
    public class Segment {
        double distance=0.0, duration=0.0;
        Step [] steps;
        public void Offset(int N){
            for (Step step:steps){
                step.Offset(N);
            }
        }
        public double getDistance(){return distance;};
        public double getDuration(){return duration;};
        public Step [] getSteps() {return steps;};
    }
    /**
     * One routing instruction; its two way point indices are stored as from_pt and to_pt by
     * save().
     */
    public class Step {
        double distance  = 0.0, duration=0.0;
        int type=0;
        String instruction ="", name="";
        int [] way_points;
        /**
         * Optional overrides. getDistToTurn() falls back to distance and getNavText() falls back
         * to instruction while these are unset.
         */
        Double distToTurn = null;
        String navText = null;
        public Step(){}
        /**
         * Packs wpIn and wpOut into a two-element array; save() reads exactly indices 0 and 1.
         */
        public Step(double d, double t, int ty, String inst, String nm, int wpIn, int wpOut ){
            distance=d;
            duration=t;
            type=ty;
            instruction=inst;
            name=nm;
            way_points = new int[]{wpIn,wpOut};
        }
        public double getDistance() { return distance; }
        public void setDistance(double distance) { this.distance = distance; }
        public double getDuration() { return duration; }
        public int getType() { return type; }
        public String getInstruction() { return instruction; }
        public String getName() { return name; }
        public int[] getWay_points() { return way_points; }
        /**
         * Shifts each index in place, e.g. [3,7] with N = 10 becomes [13,17]; a null array is left
         * as is.
         */
        public void Offset(int N){
            if (way_points!=null)
                for(int i=0; i<way_points.length; i++)
                    way_points[i]+=N;
        }
        public Double getDistToTurn() { return (distToTurn==null)? distance: distToTurn; }
        public void setDistToTurn(Double distToTurn) { this.distToTurn = distToTurn; }
        /**
         * An empty navText counts as unset, so the instruction is shown instead.
         */
        public String getNavText() { return (navText==null || navText.length()==0)? instruction : navText; }
        public void setNavText(String navText) { this.navText = navText; }
        /**
         * Stays null until updateImage() has run.
         */
        public Drawable getImage() { return drawable;}

        /**
         * Maps the type code to an icon: 11 is the start flag and 10 the stop flag. Codes 7 and 8,
         * and any code outside 0 to 13, give the pointer circle.
         */
        public int getImageID() {
            switch(type){
                case 0:
                    return R.drawable.ic_navigation_arrow_270;
                case 1:
                    return R.drawable.ic_navigation_arrow_90;
                case 2:
                    return R.drawable.ic_navigation_arrow_225;
                case 3:
                    return R.drawable.ic_navigation_arrow_135;
                case 4:
                    return R.drawable.ic_navigation_arrow_300;
                case 5:
                    return R.drawable.ic_navigation_arrow_60;
                case 6:
                    return R.drawable.ic_navigation_arrow_0;
                case 7:
                    return R.drawable.ic_pointer_circle;
                case 8:
                    return R.drawable.ic_pointer_circle;
                case 9:
                    return R.drawable.ic_navigation_arrow_210;
                case 10:
                    return R.drawable.ic_flag_stop;
                case 11:
                    return R.drawable.ic_flag_start;
                case 12:
                    return R.drawable.ic_navigation_arrow_345;
                case 13:
                    return R.drawable.ic_navigation_arrow_15;
            }
            return R.drawable.ic_pointer_circle;
        }
        Drawable drawable=null;
        /**
         * Loads the drawable once; later calls, even with another context, keep the first one.
         */
        public void updateImage(Context context){
            if (drawable == null)
                drawable = ContextCompat.getDrawable (context, this.getImageID());
        }
    }
    /**
     * Null until set or until loadSteps() reads them.
     */
    public Step[] getSteps() { return steps; }
    public void setSteps(Step[] steps) { this.steps = steps; }
    private Step [] steps;

    /**
     * The integer and text codes are looked up by fromInt and fromString. Any unknown value falls
     * back to Tml, and the text match is case-sensitive, so "kml" gives Tml.
     */
    public enum FileType {
        Tml(0, "TML"), Kml(1,"KML");

        private int value;
        private String text;
        FileType(int value, String text) {
            this.value = value;
            this.text = text;
        }

        public int getValue() { return value; }
        public String getText() { return text; }
        public static FileType fromInt(int i) {
            for (FileType type : FileType.values()) {
                if (type.getValue() == i) { return type; }
            }
            return Tml;
        }
        public static FileType fromString(String i) {
            for (FileType type : FileType.values()) {
                if (type.getText().equals(i)) { return type; }
            }
            return Tml;
        }
    }

    //region Route Type
    public enum RouteType {
        /**
         * Each constant holds its stored code, label resource, ARGB color, key, icon and valid
         * flag. The color becomes a new route's initial color. Keys are not unique: DrivingCar
         * shares "FASTEST" with Fastest, and OSMHiking shares "HIKING" with Hiking.
         */
        Fastest	(0,  R.string.route_type_1,  0xFF004A91, "FASTEST",    R.drawable.routing_faster, true),
        Shortest(1,  R.string.route_type_2,  0xFF00A3E4, "SHORTEST",   R.drawable.routing_shorter, true),
        SUV     (2,  R.string.route_type_3,  0xFFAF4F87, "SUV",        R.drawable.routing_suv, true),
        OffRoad (3,  R.string.route_type_4,  0xFFDD137B, "4X4",        R.drawable.routing_4x4, true),
        Extreme (4,  R.string.route_type_5,  0xFFDA251D, "EXTREME",    R.drawable.routing_extreme4x4, true),
        Hiking  (5,  R.string.route_type_6,  0xFF84C225, "HIKING",     R.drawable.routing_hiking, true),
        DrivingCar (6, R.string.route_type_7, 0xFF84C225, "FASTEST",    R.drawable.routing_osm_fastest, true),
        DrivingHGV(7, R.string.route_type_8, 0xFF84C225, "HGV",        R.drawable.routing_osm_campervan, true),
        CyclingGeneric(8, R.string.route_type_9, 0xFF84C225, "CYCLING",    R.drawable.routing_shorter, true),
        CyclingRoad(9, R.string.route_type_10, 0xFF84C225, "CYCLINGROAD", R.drawable.routing_hiking, true),
        CyclingMountain(10, R.string.route_type_11, 0xFF84C225,"CYCLINGMTB",  R.drawable.routing_osm_mtb, true),
        CyclingElectric(11,   R.string.route_type_12, 0xFF84C225,"CYCLINGELEC",  R.drawable.routing_hiking, true),
        Walking (12, R.string.route_type_13, 0xFF84C225,"WALKING",  R.drawable.routing_hiking, true),
        OSMHiking(13,   R.string.route_type_14, 0xFF84C225, "HIKING",  R.drawable.routing_osm_hiking, true),
        WheelChair(14, R.string.route_type_15, 0xFF84C225, "WHEELCHAIR", R.drawable.routing_hiking, true);

        /**
         * Public mutable fields on enum constants, so every user of a constant sees the same
         * values; both start at -2.0.
         */
        public double dur=-2.0, dist=-2.0;
        private int value;
        private int textId;
        private int color;
        private int imageId;
        private String key;
        private boolean valid;

        RouteType(int value, int textId, int color, String key, int imageid, boolean valid) {
            this.value = value;
            this.textId = textId;
            this.color = color;
            this.key = key;
            this.imageId = imageid;
            this.valid = valid;
        }

        public int getValue() { return value; }
        public int getTextId() { return textId; }
        public int getColor() { return color; }
        public int getImageId() { return imageId; }
        public String getKey(){return key;}
        public boolean isValid() { return valid; }
        /**
         * Unknown codes map to Fastest, which is also what a Route built by the default
         * constructor gets (code 0).
         */
        public static RouteType fromInt(int i) {
            for (RouteType type : RouteType.values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }
            return Fastest;
        }
    }
    //endregion

    //region Heights Type
    public enum HeightType {
        /**
         * The texts are four-digit zero-padded strings, the same format getElevationLimit(int)
         * produces.
         */
        Type0(0, "0000"), Type500(1, "0500"), Type1000(2, "1000"), Type1500(3, "1500");

        private int value;
        private String text;

        HeightType(int value, String text) {
            this.value = value;
            this.text = text;
        }
        public int getValue() { return value; }
        public String getText() { return text; }

        /**
         * Unknown codes fall back to Type0, as fromString does for unknown text.
         */
        public static HeightType fromInt(int i) {
            for (HeightType type : HeightType.values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }
            return Type0;
        }
        public static HeightType fromString(String i) {
            for (HeightType type : HeightType.values()) {
                if (type.getText().equals(i)) {
                    return type;
                }
            }
            return Type0;
        }
    }
    //endregion

    //region Route Source

    public interface MatrixResponseListener {
        /**
         * Called with the distance and duration found for one route type; Route.getMatrixResponse
         * passes the listener to the importer.
         */
        void OnDistDurReceived(RouteType routeType, double dist, double dur);
    }

    /**
     * Ids start at 1, and an unknown id resolves to getDefault(), Yours. Two constants share the
     * display name "Open Route Service".
     */
    public enum RouteSource {
        SolleRix (1, "TopoNavigator", MapRegion.Greece),
        OpenRouteService (2, "Open Route Service", MapRegion.Global),
        Yours (3, "Y.O.U.R.S.", MapRegion.Global),
        OSMOpenRouteService (4, "Open Route Service", MapRegion.Global);

        private int id;
        private String name;
        private MapRegion region;
        RouteSource(int id, String name, MapRegion region) {
            this.id = id;
            this.name = name;
            this.region = region;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public MapRegion getRegion() { return region; }
        public static RouteSource fromInt(int id) {
            for (RouteSource source : RouteSource.values()) {
                if (source.getId() == id) { return source; }
            }
            return getDefault();
        }
        public static RouteSource getDefault() { return Yours; }
    }
    //endregion

    //region Members
    private long id;
    private String name = "";
    /**
     * Not among the columns save() writes or init(Cursor) reads, so it does not survive a reload.
     */
    private RouteSource routeSource;
    private TrackPoint from;
    private TrackPoint to;
    /**
     * Written to column "length"; init(Cursor) reads it back with getInt, so a reloaded value has
     * no fraction.
     */
    private double length;
    /**
     * Stored in column "duration", while the creation timestamp goes to column "time".
     */
    private int time;
    private RouteType routeType;
    private TrackPoints points = new TrackPoints();
    private int color;
    private int width;
    private boolean visible;
    private boolean checked;
    private int elevationLimit;
    private boolean favorite;
    private boolean avoidTolls;
    /**
     * Starts as an all-zero box rather than null, so validateData() replaces it only after
     * setBoundary(null). Its four edges are written to the min and max columns.
     */
    private Boundary boundary = new Boundary(0, 0, 0, 0);
    private long creation;
    public RouteSaveListener saveListener;
    private String lang = "";
    /**
     * Computed from points on the first getBoundingBox() call and then kept. It is not saved and
     * is separate from boundary.
     */
    private Boundary boundingBox;
    //endregion

    //region Constructors
    public Route() { this(0, null, null, ""); }

    /**
     * linfo is split at its first hyphen into length and time: "1200-300" gives 1200 and 300, and
     * "abc-5" gives 0 and 5. A null linfo or one with no hyphen leaves both at 0.
     */
    public Route(int routeType, TrackPoint from, TrackPoint to, String linfo) {
        this(RouteType.fromInt(routeType), from, to);
        if(linfo==null) return;
        int j = linfo.indexOf("-");
        if(j<0) return;
        length=getInt(linfo.substring(0, j));
        time  =getInt(linfo.substring(j+1));
    }

    /**
     * Null, empty or unparsable text yields 0 instead of throwing.
     */
    private int getInt(String s){
        if(s==null || s.length()==0) return 0;
        try{ return Integer.parseInt(s); }
        catch (Exception ex){ return 0; }
    }

    /**
     * id stays 0, so the first save() inserts a new row; width defaults to 8 and the color comes
     * from the route type.
     */
    public Route(RouteType routeType, TrackPoint from, TrackPoint to) {
        this.routeType = routeType;
        this.color = routeType.getColor();
        this.creation = new DateTime().getTime();
        this.width = 8;
        this.from = from;
        this.to = to;
    }

    /**
     * If no row has this id, every field keeps its default, including a null routeType.
     */
    public Route(long id) {
        this.init(id);
    }

    /**
     * Uses the caller's database and leaves it open.
     */
    public Route(long routeId, SqlDatabase database) {
        init(routeId, database);
    }

    /**
     * Reads the row the cursor is on without moving it, so the caller must position it first.
     */
    public Route(Cursor c) {
        init(c);
    }
    //endregion

    //region Public Methods
    public void receive(String routeData, RouteSaveListener listener) {
        if (routeData == null || routeData.length() == 0) { return; }

        saveListener = listener;

        //parse it
        RouteImporter importer = RouteImporter.getImporter(this);
        importer.read(routeData);
        importer.calculate();
        if (this.points.size() == 0) { return; }
        save(true);
    }

    public long save() { return save(true); }
    /**
     * Opens and closes its own writable database and returns the id, which is the new row id after
     * a first save.
     */
    public long save(boolean includePoints) {
        SqlDatabase db = Database.openAdventuresWriteble();
        save(db, includePoints);
        db.close();
        return id;
    }

    public long save(SqlDatabase db) { return save(db, true, null); }
    public long save(SqlDatabase db, boolean includePoints) { return save(db, includePoints, null); }

    public long save(SqlDatabase db, boolean includePoints, PointsSaveListener pointsListener) {

        // Before this route is written as visible, every stored row is set invisible. After saving
        // through this path, at most this route is visible.
        if (this.visible) {
            db.execSQL("update routes set visible = 0");
        }

        // from and to are dereferenced below, so they must either be set already or be derivable
        // here from the first and last point.
        validateData();

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("time", creation);
        cv.put("duration", time);
        cv.put("length", length);
        cv.put("route_type", routeType.getValue());
        cv.put("from_lat", from.getLatitude());
        cv.put("from_lng", from.getLongitude());
        cv.put("to_lat", to.getLatitude());
        cv.put("to_lng", to.getLongitude());
        cv.put("color", color);
        cv.put("ele_limit", elevationLimit);
        cv.put("avoid_tolls", avoidTolls ? 1 : 0);
        cv.put("width", width);
        cv.put("visible", visible ? 1 : 0);
        cv.put("checked", checked ? 1 : 0);
        cv.put("favorite", favorite ? 1 : 0);
        cv.put("max_lat", boundary.getMaxLatitude());
        cv.put("min_lat", boundary.getMinLatitude());
        cv.put("max_lng", boundary.getMaxLongitude());
        cv.put("min_lng", boundary.getMinLongitude());

        // An id of 0 means the route was never stored: the row is inserted and its row id adopted.
        // Otherwise the existing row is updated by _id.
        boolean isUpdate = true;
        if (id == 0)
        {
            id = db.insert("routes", null, cv);
            isUpdate = false;
        } else {
            db.update("routes", cv, "_id = " + id, null);
        }

        // Progress counts points and steps together, so it reaches 100 only on the last step row.
        // With 90 points and 10 steps, the 45th point reports 50.
        if (includePoints) {
            int totalPoints = this.points.size();
            if (steps!= null) { totalPoints += steps.length; }
            // When updating, the old point rows are removed first so that re-saving the same route
            // does not append duplicates. Step rows in routeswpts are removed too when steps are set.
            if (isUpdate) { db.execSQL("delete from routepoints where route_id = " + id); }
            if (isUpdate && steps != null) { db.execSQL("delete from routeswpts where route_id = " + id); }
            int saved = 0;
            for (TrackPoint point: this.points) {
                cv = new ContentValues();
                cv.put("route_id", id);
                cv.put("lat", point.getLatitude());
                cv.put("lng", point.getLongitude());
                cv.put("alt", point.getAltitude());
                cv.put("speed", point.getSpeed());
                // Always written as 0; loadPoints() does not read this column back.
                cv.put("direction_id", 0);
                db.insert("routepoints", null, cv);

                ++saved;
                raiseOnSave(totalPoints, saved);

                if (pointsListener != null) { pointsListener.onSaveTrackPoint(totalPoints, saved); }
            }
            // Step rows follow the point rows and continue the same saved counter.
            if (this.steps != null)
                for (Step pt: this.steps){
                    cv = new ContentValues();
                    cv.put("route_id", id);
                    cv.put("name", pt.name);
                    cv.put("info", pt.getInstruction());
                    cv.put("duration", pt.getDuration());
                    cv.put("length", pt.getDistance());
                    cv.put("wpt_type",pt.getType());
                    cv.put("from_pt",pt.getWay_points()[0]);
                    cv.put("to_pt",pt.getWay_points()[1]);
                    db.insert("routeswpts", null, cv);
                    ++saved;
                    raiseOnSave(totalPoints, saved);
                    if (pointsListener != null) { pointsListener.onSaveTrackPoint(totalPoints, saved); }
                }
        }

        return id;
    }

    /**
     * Does nothing without points; otherwise fills a missing start or end from the first or last
     * point.
     */
    private void validateData() {
        if (this.points.size() == 0) { return; }
        if (this.boundary == null) { this.boundary = getBoundary(); }
        if (this.from == null) { this.from = this.points.get(0); }
        if (this.to == null) { this.to = this.points.get(this.points.size() - 1); }
        //TODO: calculate elevation limit
    }

    /**
     * Reads only while the list is empty, so points already in memory are never replaced. Rows are
     * selected by the current id, which for an unsaved route is 0.
     */
    public void loadPoints() {
        if (points == null) { points = new TrackPoints(); }
        if (points.size() > 0) { return; }
        SqlDatabase db = Database.openAdventuresWriteble();
        Cursor c = db.rawQuery("select * from routepoints where route_id = " + id, null);
        while (c.moveToNext()) {
            TrackPoint point = new TrackPoint(
                    c.getDouble(c.getColumnIndex("lat")),
                    c.getDouble(c.getColumnIndex("lng")));
            point.setAltitude(c.getDouble(c.getColumnIndex("alt")));
            point.setSpeed(c.getFloat(c.getColumnIndex("speed")));
            points.add(point);
        }
        c.close();
        db.close();
    }

    /**
     * A non-null steps array counts as loaded. No rows still yields an empty array, so later calls
     * do not query again.
     */
    public void loadSteps() {
        if (steps != null) { return; }
        ArrayList<Step> steps = new ArrayList<>();
        SqlDatabase db = Database.openAdventuresWriteble();
        Cursor c = db.rawQuery("select * from routeswpts where route_id = " + id, null);
        while (c.moveToNext()) {
            Step step = new Step(
                    c.getDouble(c.getColumnIndex("length")),
                    c.getDouble(c.getColumnIndex("duration")),
                    c.getInt(c.getColumnIndex("wpt_type")),
                    c.getString(c.getColumnIndex("info")),
                    c.getString(c.getColumnIndex("name")),
                    c.getInt(c.getColumnIndex("from_pt")),
                    c.getInt(c.getColumnIndex("to_pt"))
                    );
            steps.add(step);
        }
        c.close();
        db.close();
        // Converting to an array also marks the steps as loaded for the early return above.
        this.steps= steps.toArray(new Step[0]);
    }

    /**
     * Has no effect until the route has an id, because there is no row to update.
     */
    public void setVisibility() {
        if (id == 0) {return; }
        SqlDatabase db = Database.openAdventuresWriteble();
        setVisibility(db);
        db.close();
    }

    /**
     * Writes only this row's visible column and, unlike save(), does not clear other routes.
     */
    public void setVisibility(SqlDatabase db) {
        if (id == 0) {return; }
        String sql = "update routes set visible = " + (this.visible ? "1" : "0") + " where _id = " + id;
        db.execSQL(sql);
    }

    /**
     * Every RouteType constant is built with valid true, so the result depends on length and time
     * both being positive.
     */
    public boolean isValid() {
        if(!routeType.isValid()) return false;
            return length > 0 && time > 0 ;
    }

    /**
     * Does nothing while the download service is already running. The route id is passed as the
     * "route_command" extra, and on Android O and later the service is started as a foreground
     * service.
     */
    public void downloadTiles(Context context) {
        if (AdventureTileDownloadService.isRunning()) { return; }
        Intent intent = new Intent(context, AdventureTileDownloadService.class);
        intent.putExtra ("route_command", this.getId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public interface RouteSaveListener {
        /**
         * Receives whole percentages computed by raiseOnSave().
         */
        void onSave(int percent);
    }

    public interface PointsSaveListener {
        /**
         * Receives raw counts of saved rows, points and steps together.
         */
        void onSaveTrackPoint(int total, int saved);
    }
    //endregion

    //region Private Methods
    private void init(long id) {
        SqlDatabase db = Database.openAdventuresReadable();
        init(id, db);
        db.close();
    }

    /**
     * Only the first matching row is used; with no match the fields stay unchanged.
     */
    private void init(long id, SqlDatabase db) {
        String sql = "select * from routes where _id = " + id;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            init(c);
        }
        c.close();
    }

    private void init(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        creation = c.getLong(c.getColumnIndex("time"));
        time = c.getInt(c.getColumnIndex("duration"));
        length = c.getInt(c.getColumnIndex("length"));
        routeType = RouteType.fromInt(c.getInt(c.getColumnIndex("route_type")));
        from = new TrackPoint(
                c.getDouble(c.getColumnIndex("from_lat")),
                c.getDouble(c.getColumnIndex("from_lng")));
        to = new TrackPoint(
                c.getDouble(c.getColumnIndex("to_lat")),
                c.getDouble(c.getColumnIndex("to_lng")));
        color = c.getInt(c.getColumnIndex("color"));
        elevationLimit = c.getInt(c.getColumnIndex("ele_limit"));
        avoidTolls = c.getInt(c.getColumnIndex("avoid_tolls")) != 0;
        width = c.getInt(c.getColumnIndex("width"));
        visible = c.getInt(c.getColumnIndex("visible")) != 0;
        checked = c.getInt(c.getColumnIndex("checked")) != 0;
        favorite = c.getInt(c.getColumnIndex("favorite")) != 0;
        // The Boundary constructor takes the minimum latitude and longitude first, then the
        // maximum ones.
        boundary = new Boundary(
                c.getDouble(c.getColumnIndex("min_lat")),
                c.getDouble(c.getColumnIndex("min_lng")),
                c.getDouble(c.getColumnIndex("max_lat")),
                c.getDouble(c.getColumnIndex("max_lng")));
    }
    //endregion

    //region Getter Setters etc
    public long getId() { return id; }

    public RouteSource getRouteSource() { return routeSource; }
    public void setRouteSource(RouteSource routeSource) { this.routeSource = routeSource; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public TrackPoint getFrom() { return from; }
    public void setFrom(TrackPoint from) { this.from = from; }
    public TrackPoint getTo() { return to; }
    public void setTo(TrackPoint to) { this.to = to; }
    public double getLength() { return length; }
    public void setLength(double length) { this.length = length; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public RouteType getRouteType() { return routeType; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isVisible() { return visible; }
    /**
     * Writes to the database at once through setVisibility(), which does nothing while id is 0.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        setVisibility();
    }
    public long getCreation() { return creation; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public int getElevationLimit() { return elevationLimit; }
    public void setElevationLimit(int elevationLimit) { this.elevationLimit = elevationLimit; }
    public boolean getAvoidTolls() { return avoidTolls; }
    public void setAvoidTolls(boolean avoidTolls) { this.avoidTolls = avoidTolls; }
    public Boundary getBoundary() { return boundary; }
    public void setBoundary(Boundary boundary) { this.boundary = boundary; }
    /**
     * Recreates the list if setPoints(null) cleared it.
     */
    public void addPoint(TrackPoint point) {
        if (points == null) { points = new TrackPoints(); }
        points.add(point);
    }
    public TrackPoints getPoints() { return points; }
    public void setPoints(TrackPoints points) { this.points = points; }

    /**
     * Left-pads with zeros to four characters, e.g. 500 gives "0500", which matches
     * HeightType.Type500's text. Longer numbers are returned unchanged.
     */
    public static String getElevationLimit(int elevationLimit) {
        String elv = Integer.toString(elevationLimit);
        while (elv.length() < 4) { elv = "0" + elv; }
        return elv;
    }

    /**
     * Writes the new flag at once, whereas setChecked() only changes the field until the next
     * save().
     */
    public void invertChecked() {
        checked = ! checked;
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update routes set checked = " + (checked ? 1 : 0) + " where _id = " + id);
        db.close();
    }

    public void invertVisibility() { setVisible(!isVisible()); }
    /**
     * Each of these calls gets a fresh importer for this route through
     * RouteImporter.getImporter(this).
     */
    public String getDownloadUrl() { return RouteImporter.getImporter(this).getRouteDownloadUrl(this); }
    public String getRouteDownloadBody() {  return RouteImporter.getImporter(this).getRouteDownloadBody(this); }
    public String getRouteAuthHeader() {  return RouteImporter.getImporter(this).getRouteAuthHeader(); }

    public boolean supportsMatrix() { return RouteImporter.getImporter(this).supportsMatrix(this); }
    public void getMatrixResponse(RouteType rp, MatrixResponseListener listener) { RouteImporter.getImporter(this).getMatrixResponse(this, rp, listener); }

    /**
     * Integer division truncates the percentage: 1 saved of 3 reports 33, and 3 of 3 reports 100.
     */
    private void raiseOnSave(int total, int saved) {
        if (saveListener == null) { return; }
        saveListener.onSave((saved * 100) / total);
    }

    public void setOnRouteSaveListener(RouteSaveListener listener) { this.saveListener = listener; }

    /**
     * Loads points, then checks only the first and last point against distInMt, in the units
     * distanceTo returns. A route with no points is never near.
     */
    public boolean isNear(TrackPoint tp, int distInMt) {
        loadPoints();
        if (points.size() > 0) {
            if(points.get(0).distanceTo(tp)<=distInMt)
                return true;
            if (points.size() > 1)
                if(points.get(points.size() - 1).distanceTo(tp)<=distInMt)
                    return true;
        }
        return false;
    }

    public String getLang() {return lang;}
    public void setLang(String lang) {this.lang = lang;}

    /**
     * Loads points, then tests the projection of the location onto each pair of consecutive
     * points. A single-point route has no pair and returns false.
     */
    public boolean isPointNear(TrackPoint location, int distInMt) {
        loadPoints();
        if (points.size() > 0){
            // A location farther than distInMt from the points' bounding box returns false without
            // testing any segment.
            Boundary box = getBoundingBox();
            // Clamps the location onto the box: with latitudes 10 to 11 and a location at 12,
            // nearLat becomes 11. The distance to that clamped point is the location's distance to
            // the box.
            double nearLat = Math.max(box.getMinLatitude(), Math.min(box.getMaxLatitude(), location.getLatitude()));
            double nearLng = Math.max(box.getMinLongitude(), Math.min(box.getMaxLongitude(), location.getLongitude()));
            if (!box.contains(location) && new TrackPoint(nearLat, nearLng).distanceTo(location) > distInMt)
                return false;
            for (int i = 1; i < points.size(); i++) {
                TrackPoint proj = Projection.getProjectedPoint(location, points.get(i - 1), points.get(i));
                if(proj.distanceTo(location) <=distInMt)
                    return true;
                }
            }
        return false;
    }

    /**
     * Built from points on first use; points added or replaced later do not change the cached box.
     */
    public Boundary getBoundingBox() {
        if (boundingBox == null)
            createBoundingBox(); //todo check for update when points update
        return boundingBox;
    }

    private void createBoundingBox() {
        // Double.MAX_VALUE marks an edge not yet seen, so the first point seeds all four edges.
        // With no points, all four stay at MAX_VALUE.
        double minLat=Double.MAX_VALUE, minLon=minLat, maxLat=minLat, maxLon=minLat;
        for (TrackPoint p: points) {
            if (minLat == Double.MAX_VALUE)
                minLat = p.getLatitude();
            else
                if (minLat > p.getLatitude())
                    minLat = p.getLatitude();
            if (maxLat == Double.MAX_VALUE)
                maxLat = p.getLatitude();
             else
                if (maxLat < p.getLatitude())
                    maxLat = p.getLatitude();
            if (minLon == Double.MAX_VALUE)
                minLon = p.getLongitude();
            else
                if (minLon > p.getLongitude())
                    minLon = p.getLongitude();
            if (maxLon == Double.MAX_VALUE)
                maxLon = p.getLongitude();
            else
                if (maxLon < p.getLongitude())
                    maxLon = p.getLongitude();
        }
        // The oscim BoundingBox is built from the four edges and then wrapped in a Boundary.
        boundingBox = new Boundary(new BoundingBox(minLat,minLon,maxLat,maxLon));
    }
    //endregion
}
