/*
 * Holds the tiles of one zoom level as a list walked once by a cursor. The bounding-box
 * constructor turns corner coordinates into tile numbers, orders them and adds every x,y pair of
 * the inclusive rectangle, while the other constructor starts empty and is filled through add.
 * next() returns null once the list is used up.
 */
package sollerix.lib.download;

import sollerix.lib.gps.utils.MapUtils;

import java.util.ArrayList;

public class TileLevel {
	private int zoom;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private double minLatitude;
	private double maxLatitude;
	private double minLongitude;
	private double maxLongitude;
	
	/**
	 * Starts at -1 so the first next() returns index 0; after the end it keeps growing and next()
	 * keeps returning null.
	 */
	private int current = -1;

	private ArrayList<Tile> arr;

	public TileLevel(int zoom) {
		this.zoom = zoom;
		arr = new ArrayList<Tile>();
	}

	public TileLevel(int zoom, double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.zoom = zoom;
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;

		// The casts truncate the tile numbers, and calculate swaps any pair that ends up inverted.
		minX = (int)MapUtils.getTileNumberX(zoom, minLongitude);
		minY = (int)MapUtils.getTileNumberY(zoom, minLatitude);
		maxX = (int)MapUtils.getTileNumberX(zoom, maxLongitude);
		maxY = (int)MapUtils.getTileNumberY(zoom, maxLatitude);

		calculate();
		arr = new ArrayList<Tile>();

		// Both ranges are inclusive, so x 10 to 11 and y 20 to 22 give six tiles.
		for (int i = minX; i < maxX + 1; i++) {
			for (int j = minY; j < maxY + 1; j++)
				arr.add(new Tile(zoom, i, j));
		}
	}

	/**
	 * A linear scan drops coordinates that are already present, so each call costs time in
	 * proportion to the list size.
	 */
	public void add(int x, int y) {
		for (Tile tile : arr) {
			if (tile.getX() == x && tile.getY() == y)
				return;
		}

		arr.add(new Tile(zoom, x, y));
	}
	
	// orders the bounds so that min <= max on both axes
	private void calculate() {
		int t;

		if (minX > maxX) {
			t = maxX;
			maxX = minX;
			minX = t;
		}

		if (minY > maxY) {
			t = maxY;
			maxY = minY;
			minY = t;
		}
	}

	public Tile next() {
		current++;

		if (current >= arr.size())
			return null;
		else
			return arr.get(current);
	}
	
	public int size() {
		return arr.size();
	}
	
	public int getZoom() {
		return zoom;
	}

	public int getMinX() {
		return minX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMaxY() {
		return maxY;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}
}
