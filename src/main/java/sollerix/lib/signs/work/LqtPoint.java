/*
 * Models one row of the lqt_points table, plus its type's localized name, description and map
 * icon. Instances come from a row id, a cursor row, or a type code for a new point; the cursor
 * path then overwrites project and creation time with the stored values. save() inserts while id
 * is 0 and updates after that. Icons are built from SVG assets on first use and cached in a static
 * map shared by all instances, and count is filled on demand by calculateCount.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Project;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.sites.SiteIcons;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.oscim.android.canvas.AndroidBitmap;

public class LqtPoint {
    /**
     * Point types are built as group*10+index by LqtPoints; type 0 serves as the icon fallback.
     */
    private int type;

    private long id;
    protected long project;
    private long created;

    private boolean visible;

    private String name;
    private String typeName;
    private TrackPoint trackPoint;
    private String typeDescription;
    private String photo;

    private final String PATH_PREFFIX = "signs/lqt_point_";
    private final String PATH_DEFAULT = PATH_PREFFIX + "00";
    /**
     * Shared by every instance and kept apart per view type, so each type's bitmap is built once
     * per process and view type and then reused.
     */
    private static final Map<SvgBitmap.ViewType, SiteIcons> icons = new HashMap<>();

    /**
     * Stays -1 until calculateCount runs; the adapter shows its progress bar while it is negative.
     */
    private int count;

    /**
     * When no row matches, init is skipped, so id stays 0 and the type name and location stay
     * null.
     */
    public LqtPoint(long id) {
        name = "";
        photo = "";
        count = -1;

        SqlDatabase db = Database.openSecondReadable();
        Cursor crs = db.rawQuery("select * from lqt_points where _id = " + id, null);

        if (crs.moveToFirst()) init(crs);

        crs.close();
        db.close();
    }

    public LqtPoint(Resources res, int type) {
        name = "";
        photo = "";
        count = -1;
        init(res, type, null);
    }

    public LqtPoint(Resources res, int type, TrackPoint trackPoint) {
        name = "";
        photo = "";
        count = -1;
        init(res, type, trackPoint);
    }

    public LqtPoint(Cursor crs) {
        name = "";
        photo = "";
        count = -1;
        init(crs);
    }

    /**
     * project and created are read after init(Resources, …) because that call sets them to the
     * selected project and the current time, which would otherwise replace the stored values.
     */
    private void init(Cursor crs) {
        id = crs.getLong(crs.getColumnIndex("_id"));
        init(null, crs.getInt(crs.getColumnIndex("item_type")),
                new TrackPoint(
                        crs.getDouble(crs.getColumnIndex("lat")),
                        crs.getDouble(crs.getColumnIndex("lon")),
                        crs.getDouble(crs.getColumnIndex("alt"))));
        name = crs.getString(crs.getColumnIndex("name"));
        project = crs.getLong(crs.getColumnIndex("project_id"));
        created = crs.getLong(crs.getColumnIndex("created"));
        visible = crs.getInt(crs.getColumnIndex("visible")) != 0;
        photo = crs.getString(crs.getColumnIndex("photo"));
    }

    /**
     * Writes every field to lqt_points and returns the row id; a missing location is stored as 0,
     * 0, 0.
     */
    public long save() {
        SqlDatabase db = Database.openSecondWriteble();
        ContentValues cv = new ContentValues();

        cv.put("name", name);
        cv.put("project_id", project);
        cv.put("created", created);
        cv.put("item_type", type);
        cv.put("visible", visible ? 1 : 0);
        cv.put("photo", photo);

        if (trackPoint == null) {
            cv.put("lat", 0);
            cv.put("lon", 0);
            cv.put("alt", 0);
        } else {
            cv.put("lat", trackPoint.getLatitude());
            cv.put("lon", trackPoint.getLongitude());
            cv.put("alt", trackPoint.getAltitude());
        }

        // A new point takes the id returned by insert, so a second save() of the same instance
        // updates that row instead of adding another.
        if (id == 0) {
            id = db.insert("lqt_points", null, cv);
        } else {
            db.update("lqt_points", cv, "_id=" + id, null);
        }
        db.close();
        return id;
    }

    /**
     * Null resources fall back to the application context's. Labels come from string resources
     * named by the type, e.g. type 23 reads lqt_name_23 and lqt_desc_23 in the configured
     * application package.
     */
    private void init(Resources res, int type, TrackPoint trackPoint) {
        if (res == null) res = AppBase.context().getResources();
        this.type = type;

        try {
            typeName = res.getString(res.getIdentifier("lqt_name_"+type, "string", Shared.getConfig().applicationId()));
            typeDescription = res.getString(res.getIdentifier("lqt_desc_"+type, "string", Shared.getConfig().applicationId()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.trackPoint = trackPoint;
        project = Project.getSelectedId();
        created = new DateTime().getTime();
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public TrackPoint getTrackPoint() {
        return trackPoint;
    }

    public void setTrackPoint(TrackPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Turns the round-map icon into a Drawable by PNG-encoding it and decoding the bytes; null
     * when neither this type nor the type 0 fallback yields a bitmap.
     */
    public Drawable getDrawable() {
        AndroidBitmap bp = getAndroidBitmap(SvgBitmap.ViewType.RoundMap);
        if (bp==null) return null;
        byte[] png = bp.getPngEncodedData();
        return Drawable.createFromStream(new ByteArrayInputStream(png), "articleImage");
    }

    public AndroidBitmap getAndroidBitmap(SvgBitmap.ViewType viewType) {
        AndroidBitmap bp = getAndroidBitmap(viewType, type);
        return bp == null ? getAndroidBitmap(viewType, 0) : bp;
    }

    /**
     * Looks in the shared cache first and builds from the SVG path on a miss; addIcon ignores
     * null, so a type whose image fails is tried again on every call.
     */
    private AndroidBitmap getAndroidBitmap(SvgBitmap.ViewType viewType, int type) {
        AndroidBitmap bp = getIcon(viewType, type);
        if (bp == null) {
            bp = SvgBitmap.createMapBitmap(getImagePath(type), viewType);
            addIcon(viewType, type, bp);
        }
        return bp;
    }

    /**
     * E.g. type 23 gives signs/lqt_point_23.
     */
    public String getImagePath(int type) {
        return PATH_PREFFIX + type;
    }

    private AndroidBitmap getIcon(SvgBitmap.ViewType viewType, int type) {
        if (icons.get(viewType) == null) return null;
        return icons.get(viewType).getIcon(type);
    }

    private void addIcon(SvgBitmap.ViewType viewType, int type, AndroidBitmap bp) {
        if (bp == null) return;
        if (icons.get(viewType) == null) icons.put(viewType, SiteIcons.empty());
        icons.get(viewType).add(new SiteIcon(type, bp));
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Counts stored points of this type in the given project on a database the caller opens and
     * closes; an empty result sets 0.
     */
    public void calculateCount(SqlDatabase db, long project) {
        Cursor crs = db.rawQuery("select count(_id) from lqt_points where item_type = "+type+
                                        " and project_id = "+project, null);

        if (crs.moveToFirst()) {
            count = crs.getInt(0);
        } else {
            count = 0;
        }
        crs.close();
    }
}
