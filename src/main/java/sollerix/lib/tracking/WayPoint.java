/*
 * Holds one waypoint in memory and maps it to and from its table row. A point is built new from
 * coordinates or a TrackPoint, read from a cursor, or loaded by id through a caller's connection.
 * save(db) writes through that caller's connection, while delete opens and closes its own on the
 * first database. The first insert fills in the selected project and the application id, and
 * getFolder turns the stored folder id into a Folder when it is first asked for. distance and
 * hotspotPlace live only in memory and are never saved.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.db.Adventures;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.PointTable;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.Project;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * A user waypoint, one row of the "wpoints" table: position, icon (symbol), name, notes, photo,
 * folder and the track it was recorded with.
 */
public class WayPoint {

	/**
	 * 0 until the first save inserts the row; save uses it to choose between insert and update.
	 */
	private long id;
	private long appId;
	/**
	 * Project id, 0 for none; an unsaved point with 0 takes the selected project on its first
	 * save.
	 */
	private long project;
	private long trackId;
	private long folderId;
	/**
	 * Cached folder; when set, its id is what save stores, in place of folderId.
	 */
	private Folder folder;
	private String name = "";
	private String comment = "";
	private String image = "";
	private double latitude;
	private double longitude;
	private int altitude;
	private int symbol;
	private long time;
	private boolean visible = true;
	private boolean checked;
	private boolean favorite;
	/**
	 * Held in memory only; neither read nor save touches it.
	 */
	private MarkerSymbol.HotspotPlace hotspotPlace;
	/**
	 * Set by initBearing for sorting, and not stored.
	 */
	private float distance;

	/**
	 * A new point at the given coordinates, created now; it gets a row on its first save.
	 */
	public WayPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = System.currentTimeMillis();
	}

	/**
	 * A new point at a GPS fix or map position; the altitude is kept in whole metres.
	 */
	public WayPoint(TrackPoint point) {
		this(point.getLatitude(), point.getLongitude());
		// The cast truncates toward zero, e.g. 123.9 m becomes 123.
		this.altitude = (int) point.getAltitude();
	}

	public WayPoint(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * Reads the current row. Databases of the older application have no folder and track_id
	 * columns, so their points land in the root folder without a track.
	 */
	public WayPoint(Cursor cursor, boolean oldDatabase) {
		read(cursor, oldDatabase);
	}

	/**
	 * Loads the row with this id through the caller's connection; an id with no row leaves a point
	 * at 0,0, which callers treat as missing.
	 */
	public WayPoint(SqlDatabase db, long pointId) {
		Cursor cursor = db.rawQuery("select * from " + PointTable.TABLE_NAME + " where _id = ?", new String[]{Long.toString(pointId)});
		if (cursor.moveToFirst()) {
			read(cursor, false);
		}
		cursor.close();
	}

	private void read(Cursor cursor, boolean oldDatabase) {
		id = cursor.getLong(cursor.getColumnIndex(PointTable._ID));
		name = text(cursor.getString(cursor.getColumnIndex(PointTable.NAME)));
		comment = text(cursor.getString(cursor.getColumnIndex(PointTable.COMMENT)));
		image = text(cursor.getString(cursor.getColumnIndex(PointTable.IMAGE)));
		latitude = cursor.getDouble(cursor.getColumnIndex(PointTable.LATITUDE));
		longitude = cursor.getDouble(cursor.getColumnIndex(PointTable.LONGITUDE));
		altitude = cursor.getInt(cursor.getColumnIndex(PointTable.ALTITUDE));
		symbol = cursor.getInt(cursor.getColumnIndex(PointTable.SYMBOL));
		time = cursor.getLong(cursor.getColumnIndex(PointTable.TIME));
		// Only a stored 1 counts as true; any other value reads as false.
		visible = cursor.getInt(cursor.getColumnIndex(PointTable.VISIBLE)) == 1;
		checked = cursor.getInt(cursor.getColumnIndex(PointTable.CHECKED)) == 1;
		favorite = cursor.getInt(cursor.getColumnIndex(PointTable.FAVORITE)) == 1;
		project = cursor.getLong(cursor.getColumnIndex(PointTable.PROJECT_ID));
		appId = cursor.getLong(cursor.getColumnIndex(PointTable.APP_ID));
		// For an old database these stay 0, so the point lands in the root folder without a track.
		if (!oldDatabase) {
			folderId = cursor.getLong(cursor.getColumnIndex(PointTable.FOLDER));
			trackId = cursor.getLong(cursor.getColumnIndex(PointTable.TRACK_ID));
		}
	}

	private static String text(String value) {
		// Applied in read and in the setters, so name, comment and image are never null.
		return value == null ? "" : value;
	}

	/**
	 * Inserts the point when its id is 0 (filling a missing project and application id) and
	 * updates its row otherwise. Returns the row id.
	 */
	public long save(SqlDatabase db) {
		// Project and application defaults are applied only on insert, so an update never
		// reassigns them.
		if (id == 0) {
			if (project == 0) {
				project = Project.getSelectedId();
			}
			if (appId == 0) {
				appId = Shared.getConfig().applicationStaticUniqueId();
			}
		}
		ContentValues values = new ContentValues();
		values.put(PointTable.NAME, name);
		values.put(PointTable.COMMENT, comment);
		values.put(PointTable.LATITUDE, latitude);
		values.put(PointTable.LONGITUDE, longitude);
		values.put(PointTable.ALTITUDE, altitude);
		values.put(PointTable.SYMBOL, symbol);
		values.put(PointTable.IMAGE, image);
		values.put(PointTable.TIME, time);
		values.put(PointTable.VISIBLE, visible ? 1 : 0);
		values.put(PointTable.CHECKED, checked ? 1 : 0);
		values.put(PointTable.FAVORITE, favorite ? 1 : 0);
		values.put(PointTable.PROJECT_ID, project);
		values.put(PointTable.APP_ID, appId);
		// A folder set or resolved on this object wins over the raw id.
		values.put(PointTable.FOLDER, folder != null ? folder.getId() : folderId);
		values.put(PointTable.TRACK_ID, trackId);
		if (id == 0) {
			id = db.insert(PointTable.TABLE_NAME, null, values);
		} else {
			db.update(PointTable.TABLE_NAME, values, "_id = ?", new String[]{Long.toString(id)});
		}
		return id;
	}

	public void delete() {
		Adventures helper = Database.getFirst();
		SQLiteDatabase db = helper == null ? null : helper.getWritableDatabase();
		// Without a first database helper nothing is deleted; the connection opened here is closed
		// afterwards.
		if (db == null) {
			return;
		}
		db.delete(PointTable.TABLE_NAME, "_id = ?", new String[]{Long.toString(id)});
		db.close();
	}

	/**
	 * Distance in metres from the given position, read back by getDistance for sorting.
	 */
	public void initBearing(TrackPoint point) {
		// A null position keeps the previously computed distance.
		if (point == null) {
			return;
		}
		distance = point.distanceTo(getPoint());
	}

	public float getDistance() {
		return distance;
	}

	public TrackPoint getPoint() {
		// Each call builds a new TrackPoint, so changing it does not change this waypoint.
		TrackPoint point = new TrackPoint(latitude, longitude, altitude);
		point.setTime(time);
		return point;
	}

	public GeoPoint getMarkerPoint() {
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * Points without a stored folder belong to the root folder; the folder is read on first use.
	 */
	public Folder getFolder() {
		if (folder == null) {
			// Once resolved, the folder is cached, and save stores its id from then on.
			folder = folderId > 0 ? new Folder(folderId) : Folder.root();
		}
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
		// Clearing the folder resets the id to 0, so the next getFolder gives the root folder.
		this.folderId = folder == null ? 0 : folder.getId();
	}

	public void invertVisibility() {
		visible = !visible;
	}

	public void invertChecked() {
		checked = !checked;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getAppId() { return appId; }
	public void setAppId(long appId) { this.appId = appId; }
	public long getProject() { return project; }
	public void setProject(long project) { this.project = project; }
	public long getTrackId() { return trackId; }
	public void setTrackId(long trackId) { this.trackId = trackId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = text(name); }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = text(comment); }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = text(image); }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public int getAltitude() { return altitude; }
	public void setAltitude(int altitude) { this.altitude = altitude; }
	public int getSymbol() { return symbol; }
	public void setSymbol(int symbol) { this.symbol = symbol; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public boolean getVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean getChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }
	public boolean isFavorite() { return favorite; }
	public void setFavorite(boolean favorite) { this.favorite = favorite; }
	public MarkerSymbol.HotspotPlace getHotspotPlace() { return hotspotPlace; }
	public void setHotspotPlace(MarkerSymbol.HotspotPlace hotspotPlace) { this.hotspotPlace = hotspotPlace; }
}
