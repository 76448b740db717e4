/*
 * Immutable holder of a tile's zoom level, column and row. All three are set once in the
 * constructor and only read afterwards.
 */
package sollerix.lib.download;

/**
 * One map tile to download, by zoom level and tile column (x) and row (y).
 */
public class Tile {
	private final int zoom;
	private final int x;
	private final int y;

	public Tile(int zoom, int x, int y) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
