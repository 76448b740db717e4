/*
 * Collects coordinate strings and timestamp strings in two separate lists, then getPoints pairs
 * them by index into track points. Coordinates that fail to parse, or give a zero latitude or
 * longitude, keep a null track point and are left out of the result. Times are set only for
 * indices present in both lists. The time list is then cleared, so a later call returns the same
 * track point objects with the times already set and applies no new times to them.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GxTrack
{
	private final Points points = new Points();
	private final Times times = new Times();
	
	public void addPoint(String point)
	{
		points.add(new Point(point));
	}
	
	public void addTime(String time)
	{
		times.add(new Time(time));
	}
	
	public TrackPoints getPoints()
	{
		TrackPoints points = new TrackPoints();
		// pair each point with the time at the same index, then drop the times
		if (times.size() > 0) {
			// Stops at the shorter list, so points past the last time keep whatever time they
			// already had.
			for (int i = 0; i < this.points.size() && i < times.size(); i++) {
				// Skips the point at this index if it failed to parse, since its track point is then
				// null.
				TrackPoint trackPoint = this.points.get(i).getPoint();
				if (trackPoint != null) {
					trackPoint.setTime(times.get(i).time);
				}
			}
			times.clear();
		}
		for (Point point : this.points) {
			if (point.getPoint() != null)
				points.add(point.getPoint());
		}
		return points;
	}
	
	@SuppressWarnings("serial")
	public static class Times extends ArrayList<Time> {}
	
	public static class Time
	{
		private long time;
		
		public Time(String time)
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = null;
			try {
				date = simpleDateFormat.parse(normalize(time));
			} catch (Exception e) {}
			if (date == null) {
				return;
			}
			// The field stays 0 when parsing fails, so the paired point gets time 0.
			this.time = date.getTime();
		}
		
		/**
		 * For example "12:30:45.250+01:00" becomes "12:30:45+0100", which fits the Z offset
		 * pattern of the parser.
		 */
		private static String normalize(String time)
		{
			// drop fractional seconds and turn "Z" or "+hh:mm" into "+hhmm"
			return time.trim()
					.replaceFirst("(:\\d{2})\\.\\d+", "$1")
					.replaceFirst("Z$", "+0000")
					.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		}
		
	}
	
	@SuppressWarnings("serial")
	public static class Points extends ArrayList<Point> {}
	
	public static class Point
	{
		private TrackPoint point;
		
		public Point(String point)
		{
			// coordinates are given as "longitude latitude [altitude]"
			String[] data = point.split(" ");
			if (data.length < 2) {
				return;
			}
			// A 0 here means either a parse failure or a true zero, and both reject the point.
			final double latitude = getDouble(data[1]);
			if (latitude == 0) {
				return;
			}
			final double longitude = getDouble(data[0]);
			if (longitude == 0) {
				return;
			}
			// Altitude is read only when there are exactly three fields; any other count gives 0.
			final double altitude = (data.length == 3) ? getDouble(data[2]) : 0;
			this.point = new TrackPoint(latitude, longitude, altitude);
		}
		
		public boolean isValid() {
			if (point == null) {
				return false;
			}
			return !(point.getLatitude() == 0 || point.getLongitude() == 0);
		}
		
		public TrackPoint getPoint() {
			return point;
		}

		public void setPoint(TrackPoint point) {
			this.point = point;
		}
		
		private double getDouble(String value)
		{
			try {
				return Double.parseDouble(value);
			} catch (Exception e) {
				return 0;
			}
		}
		
	}
	
}
