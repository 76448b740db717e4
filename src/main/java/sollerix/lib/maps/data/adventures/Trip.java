/*
 * Holds the summary of one recorded trip: its start and end points, its times, its 2D and 3D
 * distances, and its speed and elevation figures. A trip can be loaded by id from the trips table,
 * read from the current row of a cursor, or copied from live TrackingData. save turns the fields
 * into column values and inserts a new row while id is 0, or updates the row with that id
 * otherwise. save and init(Cursor) use the same column names, so a column renamed in one must be
 * renamed in the other. timeAll is never stored; it is always recomputed as moving time plus still
 * time. The pause and reset methods from ITrip do nothing here.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A classe <code>Trip</code> keeps the data of a recorded trip and loads it from or
 * saves it to the adventures database.
 */
public class Trip implements ITrip
{
	/**
	 * Zero means the trip has no row yet; the first save inserts one and keeps the id that
	 * db.insert returns, so later saves update that row.
	 */
	private long id;
	private double latitudeFirst = 0;
	private double longitudeFirst = 0;
	private double altitudeFirst = 0;
	private double latitudeLast = 0;
	private double longitudeLast = 0;
	private double altitudeLast = 0;
	private String name = "";
	private long timeStart = 0;
	private long timeStop = 0;
	private long timeAll = 0;
	private double distance2D = 0;
	private double distance3D = 0;
	private float speed = 0;
	private float speedAvg = 0;
	private float speedMax = 0;
	private float speedMin = 0;
	private double elevation = 0;
	private double elevationMax = 0;
	private double elevationMin = 0;
	private double elevationAscent = 0;
	private double elevationDescent = 0;
	private long timeMoving = 0;
	private long timeStill = 0;

	public Trip(long tripId)
	{
		init(tripId);
	}
	public Trip(Cursor cursor)
	{
		init(cursor);
	}
	/**
	 * Copies the summary figures from the tracking data. When the first or last point is null,
	 * that end's time and coordinates stay 0.
	 */
	public Trip(TrackingData trackdata)
	{
		timeMoving = trackdata.getTimeMoving();
		timeStill = trackdata.getTimeStill();
		
		speedAvg = trackdata.getSpeedAvg();
		speedMax = trackdata.getSpeedMax();
		speedMin = trackdata.getSpeedMin();

		elevationAscent = trackdata.getElevationAscent();
		elevationDescent = trackdata.getElevationDescent();
		elevationMax = trackdata.getElevationMax();
		elevationMin = trackdata.getElevationMin();

		distance2D = trackdata.getDistance2D();
		distance3D = trackdata.getDistance3D();
		
		TrackPoint pointA = trackdata.getFirstPoint();
		if (pointA != null)
		{
			timeStart = pointA.getTime();
			latitudeFirst = pointA.getLatitude();
			longitudeFirst = pointA.getLongitude();
			altitudeFirst = pointA.getAltitude();
		}			
		TrackPoint pointB = trackdata.getLastPoint();
		if (pointB != null)
		{
			timeStop = pointB.getTime();
			latitudeLast = pointB.getLatitude();
			longitudeLast = pointB.getLongitude();
			altitudeLast = pointB.getAltitude();
		}			
		
		// Derived rather than copied, for example 600000 moving plus 120000 still gives 720000.
		timeAll = timeMoving + timeStill;
	}

	/**
	 * A positive tripId replaces the current id, so the save updates that row instead of inserting
	 * one; 0 or a negative value keeps the current id.
	 */
	public long save(long tripId)
	{
		if (tripId > 0) id = tripId;
		return save();
	}
	/**
	 * Opens its own writable connection and closes it after the write; callers that already hold a
	 * connection should call save(SqlDatabase) instead.
	 */
	public long save()
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		save(db);
		db.close();
		return id;
	}
	/**
	 * Each value is put under its column name; the same names are read back in init(Cursor).
	 */
	public long save(SqlDatabase db)
	{
        ContentValues vals = new ContentValues();
        
        //fields
        vals.put("name", name);
        vals.put("alt_asc", elevationAscent);
        vals.put("alt_desc", elevationDescent);
        vals.put("alt_max", elevationMax);
        vals.put("alt_min", elevationMin);
        vals.put("dist_2d", distance2D);
        vals.put("dist_3d", distance3D);
        vals.put("speed_avg", speedAvg);
        vals.put("speed_max", speedMax);
        vals.put("speed_min", speedMin);
        vals.put("point_a_lat", latitudeFirst);
        vals.put("point_a_lng", longitudeFirst);
        vals.put("point_a_alt", altitudeFirst);
        vals.put("point_b_lat", latitudeLast);
        vals.put("point_b_lng", longitudeLast);
        vals.put("point_b_alt", altitudeLast);
        vals.put("time_run", timeMoving);
        vals.put("time_still", timeStill);
        vals.put("time_start", timeStart);
        vals.put("time_stop", timeStop);
        
        // An unsaved trip is inserted, and id takes the value returned by db.insert.
        if (id == 0)
        {
			id = db.insert("trips", null, vals);
        }else
        {
			// The where clause is built from the numeric id, which targets exactly the row this
			// trip was loaded from or last inserted as.
			String where = "_id=" + id;
			db.update("trips", vals, where, null);
        }
        
        //done
        return id;
	}
	/**
	 * An id of 0 loads nothing. When no row matches, every field keeps its default, including id
	 * 0, so a later save inserts a new row.
	 */
	private void init(long tripId)
	{
		if (tripId == 0) return;
		
		SqlDatabase db = Database.openAdventuresReadable();
		String sql = "select * from trips where _id = " + tripId;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst() == true) init(cursor);
		cursor.close();
		db.close();
		
	}
	/**
	 * Expects the cursor to already be on a row, as init(long) and the Trips list ensure, and
	 * reads each column by name.
	 */
	private void init(Cursor cursor)
	{
        //fields
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.elevationAscent = cursor.getDouble(cursor.getColumnIndex("alt_asc"));
        this.elevationDescent = cursor.getDouble(cursor.getColumnIndex("alt_desc"));
        this.elevationMax = cursor.getDouble(cursor.getColumnIndex("alt_max"));
        this.elevationMin = cursor.getDouble(cursor.getColumnIndex("alt_min"));
        this.distance2D = cursor.getInt(cursor.getColumnIndex("dist_2d"));
        this.distance3D = cursor.getInt(cursor.getColumnIndex("dist_3d"));
        this.speedAvg = cursor.getFloat(cursor.getColumnIndex("speed_avg"));
        this.speedMax = cursor.getFloat(cursor.getColumnIndex("speed_max"));
        this.speedMin = cursor.getFloat(cursor.getColumnIndex("speed_min"));
        this.latitudeFirst = cursor.getDouble(cursor.getColumnIndex("point_a_lat"));
        this.longitudeFirst = cursor.getDouble(cursor.getColumnIndex("point_a_lng"));
        this.altitudeFirst = cursor.getDouble(cursor.getColumnIndex("point_a_alt"));
        this.latitudeLast = cursor.getDouble(cursor.getColumnIndex("point_b_lat"));
        this.longitudeLast = cursor.getDouble(cursor.getColumnIndex("point_b_lng"));
        this.altitudeLast = cursor.getDouble(cursor.getColumnIndex("point_b_alt"));
        this.timeStart = cursor.getLong(cursor.getColumnIndex("time_start"));
        this.timeStop = cursor.getLong(cursor.getColumnIndex("time_stop"));
        this.timeMoving = cursor.getLong(cursor.getColumnIndex("time_run"));
        this.timeStill = cursor.getLong(cursor.getColumnIndex("time_still"));
        // Recomputed the same way as in the TrackingData constructor, because the table has no
        // column for the total.
        this.timeAll = timeMoving + timeStill;
        
    }

	public long getId()
	{
		return this.id;
	}

	/**
	 * An empty name falls back to the start time in the medium date-time format of the app
	 * context. Because setName trims, a name set to only spaces also gets this fallback.
	 */
	public String getName() 
	{
		if (this.name.length() == 0)
		{
			DateTime dt = new DateTime(timeStart);
			return dt.toMediumDateTimeFormat(AppBase.context());			
		}else
		{
			return this.name;
		}			
	}
	public void setName(String name) 
	{
		// Null becomes an empty string, so a name given through here is never null when getName
		// checks its length.
		if (name == null) name = "";
		this.name = name.trim();
	}
	// getters
	public long getTimeStart()
	{
		return timeStart;
	}
	public long getTimeStop()
	{
		return timeStop;
	}
	public long getTimeAll()
	{
		return timeAll;
	}
	public double getDistance2D()
	{
		return distance2D;
	}
	public double getDistance3D()
	{
		return distance3D;
	}
	public float getSpeed()
	{
		return speed;
	}
	public float getSpeedAvg()
	{
		return speedAvg;
	}
	public float getSpeedMax()
	{
		return speedMax;
	}
	public float getSpeedMin()
	{
		return speedMin;
	}
	public double getElevation()
	{
		return elevation;
	}
	public double getElevationMax()
	{
		return elevationMax;
	}
	public double getElevationMin()
	{
		return elevationMin;
	}
	public double getElevationAscent()
	{
		return elevationAscent;
	}
	public double getElevationDescent()
	{
		return elevationDescent;
	}
	public long getTimeMoving()
	{
		return timeMoving;
	}
	public long getTimeStill()
	{
		return timeStill;
	}
	/**
	 * Builds a new TrackPoint on each call from the stored coordinates, so changing the returned
	 * point does not change the trip.
	 */
	public TrackPoint getFirstPoint() 
	{
		return new TrackPoint(latitudeFirst, longitudeFirst, altitudeFirst); 
	}
	public TrackPoint getLastPoint() 
	{
		return new TrackPoint(latitudeLast, longitudeLast, altitudeLast); 
	}
	
	/**
	 * These ITrip members have no effect on a stored trip, and getTripData returns null.
	 */
	@Override
	public ITrip getTripData() { return null; }
	@Override
	public boolean isPaused() { return false; }
	@Override
	public void pause() { }
	@Override
	public void reset() { }
	@Override
	public void resetData() { }
	@Override
	public void resume() { }
}
