/*
 * Parses a polygon from '#'-separated "x,y" pairs and builds an extended bounding box around it.
 * The first pair is absolute, and each later pair is an offset from the previous point in 1/100000
 * units. For example, "10,20#100,-50" gives a second point at (10.001, 19.9995).
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.Boundary;

public class Area {
	private final Points points = new Points();
	private Boundary boundary;
	private boolean valid = false;

	public void init(String line) {
		if (line == null || line.length() == 0) return;
		String[] list = line.split("#");
		// At least three fields are needed, and at least three valid points must remain before the
		// area counts as valid.
		if (list.length < 3) return;
		Point point = getPoint(list[0]);
		if (point == null || point.isValid() == false) return;
		points.add(point);
		// following points are offsets from the previous one, in 1/100000 units
		for (int i = 1; i < list.length; i += 1) {
			Point next = getPoint(list[i], point);
			if (next == null) continue;
			// An invalid point is still kept as the base for the next offset, even though it is
			// not added to the area.
			point = next;
			if (point.isValid() == false) continue;
			points.add(point);
		}
		if (points.size() < 3) return;
		for (Point point2 : points) {
			boundary = Boundary.addPoint(boundary, point2);
		}
		boundary = boundary.extendPercent();
		valid = true;
	}

	private Point getPoint(String line, Point basePoint) {
		int index = line.indexOf(",");
		if (index < 0) return null;
		return new Point(basePoint.getX() + getDouble(line.substring(0, index)) / 100000, basePoint.getY() + getDouble(line.substring(index + 1)) / 100000);
	}

	private Point getPoint(String line) {
		int index = line.indexOf(",");
		if (index < 0) return null;
		return new Point(getDouble(line.substring(0, index)), getDouble(line.substring(index + 1)));
	}

	private double getDouble(String value) {
		try {
			return Double.parseDouble(value);
		}
		catch (Exception ex) {
		}
		// A number that cannot be parsed becomes 0, so a bad offset leaves that coordinate
		// unchanged.
		return 0;
	}

	public boolean isValid() {
		return valid;
	}

	public Points getPoints() {
		return points;
	}

	public Boundary getBoundary() {
		return boundary;
	}
}
