/*
 * Models one recorded GPS track: its header data, the statistics derived from its points, and the
 * points themselves, kept in the tracks and trackpoints tables with linked waypoints in wpoints. A
 * track is created new with a generated name, read from one tracks row, or given points loaded
 * from the database by track id. calculateTrack walks the points once to fill the distance,
 * altitude, slope, pace, accuracy and speed fields. save inserts the row when id is 0 and updates
 * it otherwise, optionally rewriting every point, while delete removes the row and points and then
 * deletes or detaches the waypoints. The class is Parcelable and carries header fields only, not
 * points or waypoints.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * GPS track with its points and statistics.
 */
public class Track implements Parcelable {

	/**
	 * Fully opaque blue, used until a color is set or read from the database.
	 */
	public final static int DEFAULT_COLOR = Color.argb(255, 0, 92, 230);

	private long appId;
	private long project;
	private long id;
	private String name;
	private boolean favorite;
	private long time;
	private int activityType;
	private int adventureType;
	private int typeDifficulty;
	/**
	 * Stored count; getPointCount falls back to points.size() while this is 0, and simplify resets
	 * it to the simplified size.
	 */
	private int pointCount;
	private long duration; // In seconds
	private float speed;
	private float speedMax;
	private float speedMin;
	private double altitudeMax = 0.0;
	private double altitudeMin = 0.0;
	private double altitudeAscent;
	private double altitudeDescent;
	private float distance;
	private float distance3d;
	private boolean closed;
	private boolean checked;
	private boolean visible = true;
	private int color = DEFAULT_COLOR;
	/**
	 * Instance constant; setWidth keeps widths at 5 or more, so this default passes that floor.
	 */
	public final int DEFAULT_WIDTH = 8;
	private int width = DEFAULT_WIDTH;
	private long adventure;
	/**
	 * Null means no folder: save and toString then use 0, while getFolder swaps in the root
	 * folder.
	 */
	private Folder folder;
	private Shared.TrackColor colorStyle = Shared.TrackColor.Solid;
	private WayPoints wayPoints;
	/**
	 * Built on the first getBoundingBox call and then reused; nothing in this class clears it when
	 * points change.
	 */
	private Boundary boundingBox;
	private long route;
	/**
	 * Starts empty and setPoints keeps it non-null, so loops over it need no null check.
	 */
	private TrackPoints points = new TrackPoints();
	private int trackType;
	/**
	 * The accuracy, slope and pace extremes are written only by calculateTrack and have no
	 * setters.
	 */
	private float accuracyMax;
	private float accuracyMin;
	private double slopeMax;
	private double slopeMin;
	private double paceMax;
	private double paceMin;

    /**
     * Called once per saved point with the total count and the 1-based position of the point just
     * written.
     */
    public interface PointsSaveListener {
        void onSaveTrackPoint(int count, int pos);
    }

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	/**
	 * Static, so one counter is shared by every Track in the process.
	 */
	private static long tempTrackId = 0;

	public static long getTempTrackId() {
		return tempTrackId;
	}

	/**
	 * The id decreases: 0, -1, -2 and so on.
	 */
	public static void decreaseTempTrackId() {
		// Example: from 0, two calls give -2.
		tempTrackId--;
	}

    /**
     * Reads every row of the temp database's trackpoints table, whatever its track id, into a new
     * Track whose id stays 0; synchronized on the class so two callers do not load at once.
     */
    public static synchronized Track loadTemp() {
        Track track = new Track();
        SqlDatabase db = Database.openTempReadable();
        Cursor cursor = db.rawQuery("select * from trackpoints order by _id", null);
        track.getPoints().load(cursor, track.getId());
        cursor.close();
        db.close();
        return track;
    }

	/**
	 * The name is the app name (which string resource depends on whether the provider is Api) plus
	 * "_" plus the short date-time, with slashes, spaces and colons turned into underscores so it
	 * contains none of them.
	 */
	public Track() {
		Context context = AppBase.context();
		DateTime dateTime = new DateTime();
		String sTime = dateTime.toShortDateTimeFormat(context).replace("/", "_").replace(" ", "_").replace(":", "_");
		name = (Shared.getConfig().applicationProvider() == Shared.ProviderType.Api ? context
				.getString(R.string.app_name) : context.getString(R.string.app_name_en))
				+ "_" + sTime;
		time = dateTime.getTime();
	}

	/**
	 * Statistics are computed here with Tracker.MAX_SPEED as the speed cap; since calculateTrack
	 * runs only once per instance, later calls with another cap change nothing.
	 */
	public Track(TrackPoints points, int color) {
		this.points = points;
		this.color = color;
		calculateTrack(Tracker.MAX_SPEED);
		colorStyle = Preferences.instance().getTrackColor();
	}

	/**
	 * Only the id is set and the points loaded; name, statistics and the other header fields keep
	 * their defaults.
	 */
	public Track(long trackId) {
		load(trackId);
	}

	public Track(Cursor cursor) {
        this(cursor, false);
	}

	/**
	 * Reads the current row of a tracks query by column name. With systemTracks the folder column
	 * is not read, so the folder stays null; otherwise a folder object is made only for ids above
	 * 0. track_type goes through TrackTypeEnum.fromInt and back to an id, so the stored value is
	 * normalised by that enum.
	 */
	public Track(Cursor cursor, boolean systemTracks) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		duration = cursor.getLong(cursor.getColumnIndex("duration"));
		adventure = cursor.getLong(cursor.getColumnIndex("adventure"));
		activityType = cursor.getInt(cursor.getColumnIndex("act_type"));
		adventureType = cursor.getInt(cursor.getColumnIndex("adv_type"));
		typeDifficulty = cursor.getInt(cursor.getColumnIndex("track_type_dif"));
		pointCount = cursor.getInt(cursor.getColumnIndex("points_count"));
        adventure = cursor.getLong(cursor.getColumnIndex("adventure"));
		route = cursor.getLong(cursor.getColumnIndex("route"));
		speed = cursor.getFloat(cursor.getColumnIndex("speed"));
		speedMax = cursor.getFloat(cursor.getColumnIndex("speed_max"));
		speedMin = cursor.getFloat(cursor.getColumnIndex("speed_min"));
		distance = cursor.getFloat(cursor.getColumnIndex("distance"));
        distance3d = cursor.getFloat(cursor.getColumnIndex("distance3d"));
		altitudeMax = cursor.getDouble(cursor.getColumnIndex("alt_max"));
		altitudeMin = cursor.getDouble(cursor.getColumnIndex("alt_min"));
		altitudeAscent = cursor.getDouble(cursor.getColumnIndex("alt_asc"));
		altitudeDescent = cursor.getDouble(cursor.getColumnIndex("alt_desc"));
		color = cursor.getInt(cursor.getColumnIndex("color"));
		width = cursor.getInt(cursor.getColumnIndex("width"));
		visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
        checked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
        closed = cursor.getInt(cursor.getColumnIndex("closed")) == 1;
        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
		colorStyle = Shared.TrackColor.fromId(cursor.getInt(cursor.getColumnIndex("color_style")));
        project = cursor.getLong(cursor.getColumnIndex("project_id"));
		trackType = TrackType.TrackTypeEnum.fromInt(cursor.getInt(cursor.getColumnIndex("track_type"))).getId();
        appId = cursor.getLong(cursor.getColumnIndex("app_id"));
        long folderId = systemTracks ? 0L : cursor.getLong(cursor.getColumnIndex("folder"));
        if (folderId > 0) {
            folder = new Folder(folderId);
        }
	}

	/**
	 * Loads points for the current id, so id must be set first.
	 */
	public void load() {
		SqlDatabase db = Database.openAdventuresReadable();
		load(db);
		db.close();
	}

	public void load(SqlDatabase db) {
		load(db, false);
	}

    /**
     * Points are read in _id order, or in reverse with the desc suffix, and handed to
     * TrackPoints.load together with this track's id.
     */
    public void load(SqlDatabase db, boolean reverse) {
        String query = "select * from trackpoints where track_id = " + id + " order by _id";
        if (reverse) {
            query += " desc";
        }
        Cursor cursor = db.rawQuery(query, null);
        points.load(cursor, id);
        cursor.close();
    }

	public void load(long trackId) {
		SqlDatabase db = Database.openAdventuresReadable();
		load(db, trackId);
		db.close();          
	}

	/**
	 * Sets the id before loading because load(db) builds its query from it.
	 */
	public void load(SqlDatabase db, long trackId) {
		this.id = trackId;
		load(db);
	}

	public void load(SqlDatabase db, long trackId, boolean reverse) {
		this.id = trackId;
		load(db, reverse);
	}

	/**
	 * Writes the header row only. In add mode (id 0) an unset project takes the selected project
	 * and an unset appId takes the app's unique id before the values are built. An insert stores
	 * the returned row id in id, so a second save updates instead of inserting again.
	 */
	public long save(SqlDatabase db) {
		ContentValues values = new ContentValues();
		if (id == 0) { // Add mode
			if (project == 0) {
				project = Project.getSelectedId();
			}
			if (appId == 0) {
                appId = Shared.getConfig().applicationStaticUniqueId();
			}
		}
		values.put("name", name);
		values.put("time", time);
		values.put("duration", getDuration());
		values.put("adventure", adventure);
		values.put("act_type", activityType);
		values.put("adv_type", adventureType);
		values.put("track_type_dif", typeDifficulty);
		values.put("points_count", pointCount);
		values.put("route", 0);
        values.put("speed", speed);
        values.put("speed_max", speedMax);
        values.put("speed_min", speedMin);
		values.put("distance", distance);
        values.put("distance3d", distance3d);
		values.put("alt_max", altitudeMax);
		values.put("alt_min", altitudeMin);
        values.put("alt_asc", altitudeAscent);
        values.put("alt_desc", altitudeDescent);
		values.put("color", color);
		values.put("width", width);
		values.put("visible", visible ? 1 : 0);
        values.put("checked", checked ? 1 : 0);
        values.put("closed", 1);
        values.put("favorite", favorite ? 1 : 0);
		values.put("color_style", colorStyle.getId());
		values.put("project_id", project);
		values.put("track_type", trackType);
		values.put("app_id", appId);
        long folderId = folder != null ? folder.getId() : 0;
        values.put("folder", folderId);
		if (id == 0) {
			id = db.insert("tracks", null, values);
		} else {
			// On update, every waypoint linked to this track is moved into the track's current
			// folder (0 when none).
			db.update("tracks", values, "_id=" + id, null);
            db.execSQL("update wpoints set folder = " + folderId
                    + " where track_id = " + id);
		}
		return id;
	}

	/**
	 * Opens and closes its own writable connection around the full save.
	 */
	public long save(boolean savePoints) {
		SqlDatabase db = Database.openAdventuresWriteble();
		long trackId = save(db, savePoints, null);
		db.close();
		return trackId;
	}

	public long save(SqlDatabase db, boolean savePoints) {
		return save(db, savePoints, null);
	}

	/**
	 * The header is saved first so a new track has its id before any point references it. Existing
	 * points are then deleted and each point is written again in list order; the listener sees pos
	 * run from 1 to count, for example 1, 2, 3 for three points.
	 */
	public long save(SqlDatabase db, boolean savePoints, PointsSaveListener saveListener) {
		long trackId = save(db);
		if (savePoints) {
			db.execSQL("delete from trackpoints where track_id = " + id);
            int count = points.size();
            int pos = 0;
			for (TrackPoint point : points) {
				point.save(db, trackId);
                if (saveListener != null) {
                    saveListener.onSaveTrackPoint(count, ++pos);
                }
			}
		}
		return trackId;
	}

    public void delete() {
        SqlDatabase db = Database.openAdventuresWriteble();
        delete(db);
        db.close();
    }

    public void delete(SqlDatabase db) {
        delete(db, false);
    }

	/**
	 * The track row and its points go first. Waypoints are then reloaded through initWayPoints on
	 * a separate readable connection; with deleteWpts the checked ones are deleted, and every
	 * other one is kept, moved into the track's folder and unlinked by setting track_id to 0.
	 */
	public void delete(SqlDatabase db, boolean deleteWpts) {
		db.execSQL("delete from tracks where _id = " + id);
		db.execSQL("delete from trackpoints where track_id = " + id);
        initWayPoints();
        for (WayPoint wpt : wayPoints) {
            if (deleteWpts && wpt.getChecked()) {
                // Delete checked waypoints
                db.execSQL("DELETE FROM wpoints WHERE _id = " + wpt.getId());
            } else {
                db.execSQL("UPDATE  wpoints SET folder = " + (folder != null ? folder.getId() : 0)
                        + " WHERE _id = " + wpt.getId());
                db.execSQL("UPDATE  wpoints SET track_id = 0 WHERE _id = "
                        + wpt.getId());
            }
        }
	}

	/**
	 * A cheap test first: a point outside the bounding box grown by range meters is rejected
	 * without looking at points. Otherwise it scans for any point strictly closer than range; with
	 * range 50, a point 49.9 m away matches and one exactly 50 m away does not.
	 */
	public boolean isNear(TrackPoint trackPoint, int range) {
		if (!getBoundingBox().extendMeters(range).contains(trackPoint
                .getGeoPoint())) {
			return false;

		} else {
			for (TrackPoint pt : points) {
				if (pt.distanceTo(trackPoint) < range) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Runs once per instance, guarded by calculated; simplify or setPoints do not clear the guard.
	 * Every statistic is reset first, and on an empty track the method returns right after the
	 * reset, so the extremes keep their start values and skip validateValue.
	 */
	public void calculateTrack(float maxSpeed) {
		if (calculated) {
			return;
		}
        calculated = true;
        distance = 0;
        distance3d = 0;
        speed = 0;
        speedMax = 0;
        speedMin = 0;
        // Start values that the first point replaces; validateValue later maps an altitude still
        // at either start value to 0.
        altitudeMax = Double.MIN_VALUE;
        altitudeMin = Double.MAX_VALUE;
        altitudeAscent = 0;
        altitudeDescent = 0;
		accuracyMax = Float.MIN_VALUE;
		accuracyMin = Float.MAX_VALUE;
        slopeMin = Double.MAX_VALUE;
        slopeMax = Double.MIN_VALUE;
        paceMin = Double.MAX_VALUE;
        paceMax = Double.MIN_VALUE;
        if (points.size() == 0) {
            return;
        }
		TrackPoint prevPoint = null;
		for (TrackPoint trackPoint : points) {
			if (prevPoint != null) {
				// The segment length is also stored on the later point. A NaN length adds nothing
				// to either distance, but the altitude difference below still counts.
				float dist = prevPoint.distanceTo(trackPoint);
				if (!Float.isNaN(dist)) {
					trackPoint.setDistance(dist);
					distance += dist;
					double altDiff = trackPoint.getAltitude() - prevPoint.getAltitude();
					// Example: 10 m apart with 5 m climb gives sqrt(125), about 11.18 m; with a 30
					// m climb, sqrt(1000) is about 31.6, above 20, so 10 is used instead.
					if (dist != 0) {
						// Ignore implausible 3D segments longer than twice the 2D distance
						float temp = (float) Math.sqrt(Math.pow(dist, 2) + Math.pow(Math.abs(altDiff), 2));
						if (temp > dist * 2) {
							temp = dist;
						}
						distance3d += temp;
					}
				}
                // This is the current altitude minus the previous one. Positive values go to
                // altitudeAscent; zero and negative values are added to altitudeDescent as
                // magnitudes.
                double diffance = trackPoint.getAltitude() - prevPoint.getAltitude();
                if (diffance > 0) {
                    altitudeAscent += diffance;
                } else {
                    altitudeDescent -= diffance;
                }
                // Slope
                if (dist > 5) { // Filter out incorrect values if distance is small
                    double slope = 100 * diffance / dist;
                    if (slopeMin > slope) {
                        slopeMin = slope;
                    }
                    if (slopeMax < slope) {
                        slopeMax = slope;
                    }
                }
                // Pace (m/s)
                long seconds = (trackPoint.getTime() - prevPoint.getTime());
                if (seconds > 0) {
                    double pace = 1000 * diffance / seconds;
                    if (paceMin > pace) {
                        paceMin = pace;
                    }
                    if (paceMax < pace) {
                        paceMax = pace;
                    }
                }
			}
			if (altitudeMax < trackPoint.getAltitude()) {
				altitudeMax = trackPoint.getAltitude();
			}
			if (altitudeMin > trackPoint.getAltitude()) {
				altitudeMin = trackPoint.getAltitude();
			}
			if (accuracyMax < trackPoint.getAccuracy()) {
				accuracyMax = trackPoint.getAccuracy();
			}
			if (accuracyMin > trackPoint.getAccuracy()) {
				accuracyMin = trackPoint.getAccuracy();
			}
			// A speed counts only when present, with NMEA PDOP under 10 and above 0.1. Only the
			// maximum is capped by maxSpeed; the minimum treats 0 as unset and takes the first
			// accepted speed.
			if (trackPoint.hasSpeed() && trackPoint.getNmeaPdop() < 10.0
				    && trackPoint.getSpeed() > 0.1F) { // Ignore the bad values
                if (speedMax < trackPoint.getSpeed() && trackPoint.getSpeed() <= maxSpeed) {
                    speedMax = trackPoint.getSpeed();
                }
                if (speedMin == 0 || speedMin > trackPoint.getSpeed()) {
                    speedMin = trackPoint.getSpeed();
                }
			}
			prevPoint = trackPoint;
		}
        altitudeMax = validateValue(altitudeMax);
        altitudeMin = validateValue(altitudeMin);
        // Duration is whole seconds by integer division: first time 0 and last 90500 give 90, and
        // 450 m then gives speed 5. Times under 1000 apart give duration 0, and the float division
        // yields Infinity, or NaN when distance is also 0.
        if (points.size() > 1) {
            duration = (points.get(points.size() - 1).getTime()
                    - points.get(0).getTime()) / 1000;
            speed = distance / duration;
        }
	}

    public void simplify() {
        simplify(false);
    }

    /**
     * Skipped unless forced when the config supports signs of type Simple. Replaces the points
     * with the Douglas-Peucker result; the statistics are not recomputed.
     */
    public void simplify(boolean force) {
        if (!force && Shared.getConfig().supportsSigns()
                && Shared.getConfig().signType() == Sign.Type.Simple) {
            return;
        }
        points = DouglasPeucker.simplifyTrack(points);
    	pointCount = points.size();
	}

	/**
	 * Double.MAX_VALUE marks each bound as unset so the first point sets all four; with no points
	 * the box is built from four MAX_VALUE values.
	 */
	private void createBoundingBox() {
		double minLat = Double.MAX_VALUE;
		double maxLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLon = Double.MAX_VALUE;
		for (TrackPoint point : this.points) {
			if (minLat == Double.MAX_VALUE) {
				minLat = point.getLatitude();
			} else if (minLat > point.getLatitude()) {
				minLat = point.getLatitude();
			}
			if (maxLat == Double.MAX_VALUE) {
				maxLat = point.getLatitude();
			} else if (maxLat < point.getLatitude()) {
				maxLat = point.getLatitude();
			}
			if (minLon == Double.MAX_VALUE) {
				minLon = point.getLongitude();
			} else if (minLon > point.getLongitude()) {
				minLon = point.getLongitude();
			}
			if (maxLon == Double.MAX_VALUE) {
				maxLon = point.getLongitude();
			} else if (maxLon < point.getLongitude()) {
				maxLon = point.getLongitude();
			}
		}
        boundingBox = new Boundary(new BoundingBox(minLat, minLon, maxLat, maxLon));
	}

    /**
     * Each call replaces the list with a fresh load for the current id, using its own readable
     * connection.
     */
    public void initWayPoints() {
        wayPoints = WayPoints.empty();
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor cursor = db.rawQuery("select * from wpoints where track_id = " + id, null);
        while (cursor.moveToNext()) {
            wayPoints.add(new WayPoint(cursor));
        }
        cursor.close();
        db.close();
    }

	/**
	 * Null until initWayPoints has run; the visibility and checked setters then skip waypoint
	 * updates.
	 */
	public WayPoints getWayPoints() {
        return wayPoints;
    }

	public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public int getAdventureType() {
		return adventureType;
	}

	public void setAdventureType(int adventureType) {
		this.adventureType = adventureType;
	}

	public int getTypeDifficulty() {
		return typeDifficulty;
	}

	public void setTypeDifficulty(int typeDifficulty) {
		this.typeDifficulty = typeDifficulty;
	}

	/**
	 * Example: with pointCount 0 and 12 loaded points this returns 12.
	 */
	public int getPointCount() {
		return pointCount == 0 ? points.size() : pointCount;
	}

	public void setPointCount(int pointCount) {
		this.pointCount = pointCount;
	}

	public long getDuration() {
		return duration; // In seconds
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeedMax() {
		return speedMax;
	}

	public void setSpeedMax(float speedMax) {
		this.speedMax = speedMax;
	}

	public float getSpeedMin() {
		return speedMin;
	}

	public void setSpeedMin(float speedMin) {
		this.speedMin = speedMin;
	}

	/**
	 * Used only by CREATOR; field initializers run first, so fields not carried in the parcel keep
	 * their defaults.
	 */
	private Track(Parcel in) {
		readFromParcel(in);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Shared.TrackColor getColorStyle() {
		return colorStyle;
	}

    public void setColorStyle(Shared.TrackColor colorStyle) {
        this.colorStyle = colorStyle;
    }

    public float getAccuracyMin() {
        return accuracyMin;
    }

	public float getAccuracyMax() {
		return accuracyMax;
	}

    public double getSlopeMin() {
        return slopeMin;
    }

    public double getSlopeMax() {
        return slopeMax;
    }

    public double getPaceMin() {
        return paceMin;
    }

    public double getPaceMax() {
        return paceMax;
    }

    public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		// Example: 3 becomes 5; there is no upper limit.
		if (width < 5) {
			width = 5;
		}
		this.width = width;
	}

	public int getTrackType() {
		return trackType;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistance3d() {
        return distance3d;
    }

    public void setDistance3d(float distance3d) {
        this.distance3d = distance3d;
    }

    public double getAltitudeMax() {
		return altitudeMax;
	}

	public void setAltitudeMax(double altitudeMax) {
		this.altitudeMax = altitudeMax;
	}

	public double getAltitudeMin() {
		return altitudeMin;
	}

	public void setAltitudeMin(double altitudeMin) {
		this.altitudeMin = altitudeMin;
	}

	public double getAltitudeAscent() {
		return altitudeAscent;
	}

	public void setAltitudeAscent(double altitudeAscent) {
		this.altitudeAscent = altitudeAscent;
	}

	public double getAltitudeDescent() {
		return altitudeDescent;
	}

	public void setAltitudeDescent(double altitudeDescent) {
		this.altitudeDescent = altitudeDescent;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * The track row is not saved here. If waypoints are loaded, each one takes the flag and is
	 * saved through one shared writable connection.
	 */
	public void setVisible(boolean visible) {
        this.visible = visible;
        if (wayPoints == null) {
            return;
        }
        SqlDatabase db = Database.openAdventuresWriteble();
		for (WayPoint wayPoint : wayPoints) {
			wayPoint.setVisible(visible);
			wayPoint.save(db);
		}
		db.close();
	}

    /**
     * Same waypoint propagation as setVisible, using the flipped value.
     */
    public void invertVisibility() {
        visible = !visible;
        if (wayPoints == null) {
            return;
        }
        SqlDatabase db = Database.openAdventuresWriteble();
        for (WayPoint wayPoint : wayPoints) {
            wayPoint.setVisible(visible);
            wayPoint.save(db);
        }
        db.close();
    }

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Applies the flag to loaded waypoints and saves each; the track row itself is not written.
	 */
	public void setChecked(boolean isChecked) {
        this.checked = isChecked;
        if (wayPoints == null) {
            return;
        }
        SqlDatabase db = Database.openAdventuresWriteble();
		for (WayPoint wayPoint : wayPoints) {
			wayPoint.setChecked(isChecked);
			wayPoint.save(db);
		}
		db.close();
	}

    /**
     * Flips the flag, then pushes the new value to loaded waypoints as setChecked does.
     */
    public void invertChecked() {
        checked = !checked;
        if (wayPoints == null) {
            return;
        }
        SqlDatabase db = Database.openAdventuresWriteble();
        for (WayPoint wayPoint : wayPoints) {
            wayPoint.setChecked(checked);
            wayPoint.save(db);
        }
        db.close();
    }

    public boolean getClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

    public long getAdventure() {
        return adventure;
    }

    public void setAdventure(long adventure) {
        this.adventure = adventure;
    }

    public long getRoute() {
		return route;
	}

	public void setRoute(long route) {
		this.route = route;
	}

	public TrackPoints getPoints() {
		return points;
	}

	public void setPoints(TrackPoints points) {
        // A null argument becomes an empty list, keeping the field non-null.
        this.points = points == null ? new TrackPoints() : points;
	}

    /**
     * Each GeoPoint becomes a TrackPoint in the same order; null gives an empty track.
     */
    public void setPoints(ArrayList<GeoPoint> geoPoints) {
        points = new TrackPoints();
        if (geoPoints != null) {
            for (GeoPoint geoPoint : geoPoints) {
                points.add(new TrackPoint(geoPoint));
            }
        }
    }

    /**
     * After this call the field is non-null, so save and toString use the root folder's id rather
     * than 0.
     */
    public Folder getFolder() {
        if (folder == null) {
            folder = Folder.root();
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public Boundary getBoundingBox() {
        if (boundingBox == null) {
            createBoundingBox();
        }
        return boundingBox;
    }

    /**
     * A separate WayPoint list, distinct from the points field and used by no other method here.
     */
    public ArrayList<WayPoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<WayPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    private ArrayList<WayPoint> trackPoints;
	/**
	 * Set by calculateTrack so it runs once per instance.
	 */
	private boolean calculated;

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Points, waypoints,
	 * folder, colorStyle, project, appId, favorite, pointCount and trackType are not carried and
	 * keep their defaults.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		name = in.readString();
		activityType = in.readInt();
		adventureType = in.readInt();
        typeDifficulty = in.readInt();
		route = in.readLong();
		time = in.readLong();
		duration = in.readLong();
        adventure = in.readLong();
        speed = in.readFloat();
        speedMin = in.readFloat();
        speedMax = in.readFloat();
		altitudeMin = in.readDouble();
		altitudeMax = in.readDouble();
		altitudeAscent = in.readDouble();
		altitudeDescent = in.readDouble();
		distance = in.readFloat();
		distance3d = in.readFloat();
		closed = in.readInt() == 1;
        checked = in.readInt() == 1;
        visible = in.readInt() == 1;
		color = in.readInt();
		width = in.readInt();
	}

	/**
	 * Order here defines the parcel layout that readFromParcel relies on.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(activityType);
		dest.writeInt(adventureType);
        dest.writeInt(typeDifficulty);
        dest.writeLong(route);
		dest.writeLong(time);
		dest.writeLong(duration);
        dest.writeLong(adventure);
        dest.writeFloat(speed);
        dest.writeFloat(speedMin);
        dest.writeFloat(speedMax);
        dest.writeDouble(altitudeMin);
		dest.writeDouble(altitudeMax);
        dest.writeDouble(altitudeAscent);
        dest.writeDouble(altitudeDescent);
		dest.writeFloat(distance);
        dest.writeFloat(distance3d);
		dest.writeInt(closed ? 1 : 0);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
		dest.writeInt(color);
		dest.writeInt(width);
	}

	/**
	 * Example: id 7 named Walk with no folder prints "7: Walk (0)".
	 */
	@Override
	public String toString() {
		return id + ": " + getName() + " (" + (folder != null ? folder.getId() : 0) + ")";
	}

    /**
     * Maps the start values from calculateTrack to 0; for example, altitudeMin left at
     * Double.MAX_VALUE becomes 0.
     */
    private double validateValue(double value) {
        if (value == Double.MAX_VALUE) {
            return 0;
        } else if (value == Double.MIN_VALUE) {
            return 0;
        }
        return value;
    }

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
