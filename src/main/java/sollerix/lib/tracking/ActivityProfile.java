/*
 * Holds the recording settings for one tracking activity type: time and distance intervals, track
 * colour and width, plus values fixed by the type such as tolerance and maximum speed. init first
 * copies defaults from the ActivityType, then overrides intervals, colour and width from the
 * profiles row whose profile_id equals the type value, if one exists. save writes the editable
 * values back, inserting a row the first time and updating it by its _id afterwards.
 */
package sollerix.lib.tracking;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.content.ContentValues;
import android.database.Cursor;

public class ActivityProfile {
	/**
	 * Row id in the profiles table; 0 means no row is known yet, so save inserts.
	 */
	private long dbId = 0;

	private int id;
	private int textId;
	private int imageId;
	private int timeInterval;
	/**
	 * Lower bound applied by setDistanceInterval.
	 */
	private final int minDiatanceInterval = 3;
	private int distanceInterval = minDiatanceInterval;
	private int trackColor;
	/**
	 * Default width, kept when no profiles row is found.
	 */
	private int width = 8;
	private double tollerance;
	private float maxSpeed;
	private boolean foot;
	private TrackingActivity.ActivityType activityType;

	/**
	 * Opens and closes its own readable database around init.
	 */
	ActivityProfile(TrackingActivity.ActivityType type) {
		final SqlDatabase sqlDatabase = Database.openAdventuresReadable();

		init(type, sqlDatabase);

		sqlDatabase.close();
	}

	/**
	 * Uses the caller's open database and leaves closing it to the caller.
	 */
	ActivityProfile(TrackingActivity.ActivityType type, SqlDatabase sqlDatabase) {
		init(type, sqlDatabase);
	}

	/**
	 * Starts from Walk defaults without database access, then assigns the intervals directly, so
	 * the minimum applied by setDistanceInterval is not enforced here.
	 */
	ActivityProfile(int timeInterval, int distanceInterval) {
		init(TrackingActivity.ActivityType.Walk, null);

		this.timeInterval = timeInterval;
		this.distanceInterval = distanceInterval;
	}

	private void init(TrackingActivity.ActivityType type, SqlDatabase sqlDatabase) {
		this.activityType = type;
		foot = (type == TrackingActivity.ActivityType.Walk);
		id = type.getValue();
		imageId = type.getImageId();
		textId = type.getTextId();
		timeInterval = type.getTimeInterval();
		distanceInterval = type.getDistanceInterval();
		trackColor = type.getTrackColor();
		tollerance = type.getTollerance();
		maxSpeed = type.getMaxSpeed();

		// Without a database only the type defaults apply and dbId stays 0.
		if (sqlDatabase == null) {
			return;
		}

		Cursor cursor = sqlDatabase.rawQuery("select * from profiles where profile_id = " + id, null);

		// Only the first matching row is read; text, image, tolerance and maximum speed always
		// come from the type.
		if (cursor.moveToFirst()) {
			dbId = cursor.getLong(cursor.getColumnIndex("_id"));
			timeInterval = cursor.getInt(cursor.getColumnIndex("t_interval"));
			distanceInterval = cursor.getInt(cursor.getColumnIndex("d_interval"));
			trackColor = cursor.getInt(cursor.getColumnIndex("color"));
			width = cursor.getInt(cursor.getColumnIndex("width"));
		}

		cursor.close();
	}

	public void save() {
		final SqlDatabase sqlDatabase = Database.openAdventuresWriteble();
		final ContentValues values = new ContentValues();

		values.put("profile_id", id);
		values.put("t_interval", timeInterval);
		values.put("d_interval", distanceInterval);
		values.put("color", trackColor);
		values.put("width", width);

		// The returned row id is kept so the next save updates the same row.
		if (dbId == 0) {
			dbId = sqlDatabase.insert("profiles", null, values);
		} else {
			sqlDatabase.update("profiles", values, "_id=" + dbId, null);
		}

		sqlDatabase.close();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTextId() {
		return textId;
	}

	public void setTextId(int textId) {
		this.textId = textId;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public int getDistanceInterval() {
		return distanceInterval;
	}

	public void setDistanceInterval(int distanceInterval) {
		// Values below the minimum are raised to it, so 1 becomes 3.
		if (distanceInterval < minDiatanceInterval) {
			distanceInterval = minDiatanceInterval;
		}

		this.distanceInterval = distanceInterval;
	}

	public int getTrackColor() {
		return trackColor;
	}

	public void setTrackColor(int trackColor) {
		this.trackColor = trackColor;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	double getTollerance() {
		return this.tollerance;
	}

	float getMaxSpeed() {
		return this.maxSpeed;
	}

	boolean isFoot() {
		return this.foot;
	}

	public TrackingActivity.ActivityType getActivityType() {
		return this.activityType;
	}

}
