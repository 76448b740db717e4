/*
 * populate() projects each marker once to normalised Mercator coordinates. cluster() then marks
 * every item as either the head of its cell or hidden. update() rebuilds the symbol bucket from
 * the heads whenever the view or the items change, and reclusters first if the integer zoom level
 * moved. mItems, zoom, enabled and mUpdate are shared between these steps under the renderer's
 * monitor, so a new item array and its clustering arrive together.
 */
package sollerix.lib.maps.layers.cluster;

import java.util.HashMap;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.layers.marker.InternalItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;

/**
 * Marker renderer that merges markers falling into the same grid cell at the current zoom level
 * into one round symbol showing their number. The item array (mItems) holds Clustered items:
 * the first item of a cell carries clusterSize (the others in it), the others are clusteredOut.
 */
public class ClusterMarkerRenderer extends MarkerRenderer
{
	/**
	 * Side of a grid cell in dp.
	 */
	private static final int GRID_SIZE = 64;
	/**
	 * Counts above this are drawn as "99+".
	 */
	private static final int MAX_COUNT = 99;

	/**
	 * Colours of the cluster symbol: text and border, and the disc.
	 */
	public static class ClusterStyle
	{
		final int foreground;
		final int background;

		public ClusterStyle(int foreground, int background)
		{
			this.foreground = foreground;
			this.background = background;
		}
	}

	private final ClusterStyle style;
	/**
	 * Cache of built count symbols, keyed by count and capped at MAX_COUNT + 1, so all large
	 * clusters share one bitmap.
	 */
	private final HashMap<Integer, MarkerSymbol> symbols = new HashMap<>();
	private boolean enabled = true;
	/**
	 * Integer zoom level the current clustering was computed for. update() compares it with the
	 * viewport to know when to recluster.
	 */
	private int zoom;

	public ClusterMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultSymbol, ClusterStyle style)
	{
		super(markerLayer, defaultSymbol);
		this.style = style;
	}

	/**
	 * Switches clustering on or off; off draws every marker on its own.
	 */
	public synchronized void setEnabled(boolean enabled)
	{
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		cluster();
		// Tells update() to rebuild the bucket even if the view did not move.
		mUpdate = true;
	}

	@Override
	protected void populate(int size)
	{
		// The array is built fully before the lock is taken, so update() never sees a half-filled
		// array.
		Clustered[] items = new Clustered[size];
		for (int i = 0; i < size; i++)
		{
			Clustered it = new Clustered();
			items[i] = it;
			it.item = mMarkerLayer.createItem(i);
			// A null item stays in the array as an empty slot, and cluster() hides it.
			if (it.item == null)
				continue;
			// Each marker is projected once. Later zoom changes only rescale px and py.
			MercatorProjection.project(it.item.getPoint(), mMapPoint);
			it.px = mMapPoint.x;
			it.py = mMapPoint.y;
		}
		synchronized (this)
		{
			mItems = items;
			// The zoom is taken from the map so the first clustering matches the current view.
			// update() corrects it if the viewport differs.
			zoom = mMarkerLayer.map().getMapPosition().getZoomLevel();
			cluster();
			mUpdate = true;
		}
	}

	/**
	 * Groups the items by grid cell of the current zoom level. Runs at once when the items or the
	 * zoom change, so taps on the layer see the clusters even before the next frame.
	 */
	private void cluster()
	{
		if (mItems == null)
			return;
		// Cell side in unit-square coordinates. For example, 128 px cells on a world 262144 px
		// wide give 128/262144 = 1/2048 of the unit square per cell.
		double cell = ClusterUtils.getPixels(GRID_SIZE) / ((double) Tile.SIZE * (1 << zoom));
		HashMap<Long, Clustered> grid = new HashMap<>();
		for (InternalItem item : mItems)
		{
			Clustered it = (Clustered) item;
			// Every pass starts from scratch, so a former head that now falls in another cell
			// loses its old count.
			it.clusterSize = 0;
			it.clusteredOut = it.item == null;
			if (!enabled || it.item == null)
				continue;
			// The column goes in the high 32 bits and the row in the low bits. For example, px 0.5
			// with a cell of 1/2048 gives column 1024.
			long key = ((long) (it.px / cell) << 32) | (long) (it.py / cell);
			Clustered head = grid.get(key);
			if (head == null)
			{
				// The first item met in array order becomes the head of its cell, so which marker
				// stands for a cell depends on the item order.
				grid.put(key, it);
			}
			else
			{
				// Counts only the other items. The drawn number is clusterSize + 1.
				head.clusterSize++;
				it.clusteredOut = true;
			}
		}
	}

	@Override
	public synchronized void update(GLViewport v)
	{
		// This compares integer zoom levels, so zooming within one level keeps the same clusters.
		if (mItems != null && v.pos.zoomLevel != zoom)
		{
			zoom = v.pos.zoomLevel;
			cluster();
			mUpdate = true;
		}
		// Nothing moved and nothing was reclustered, so the previous bucket stays.
		if (!v.changed() && !mUpdate)
			return;
		mUpdate = false;

		double mx = v.pos.x;
		double my = v.pos.y;
		// Pixels per unit-square coordinate at the current scale. Positions below are measured
		// from the view centre.
		double scale = Tile.SIZE * v.pos.scale;
		// The visible extent is padded by half a tile, so markers just off screen are kept.
		mMarkerLayer.map().viewport().getMapExtents(mBox, Tile.SIZE / 2);
		// Half the world width in pixels. An item farther than this from the centre is nearer by
		// going across the date line.
		long flip = (long) (Tile.SIZE * v.pos.scale) >> 1;

		if (mItems == null)
		{
			// The bucket is cleared and compiled only if something was drawn before.
			if (buckets.get() != null)
			{
				buckets.clear();
				compile();
			}
			return;
		}

		// Rotating by the map bearing gives each item the depth dy, which the inherited sort uses
		// for draw order.
		double angle = Math.toRadians(v.pos.bearing);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		int numVisible = 0;

		for (InternalItem it : mItems)
		{
			// changes marks an item that was visible in the last frame and has just left the box.
			it.changes = false;
			if (((Clustered) it).clusteredOut)
			{
				it.visible = false;
				continue;
			}
			it.x = (float) ((it.px - mx) * scale);
			it.y = (float) ((it.py - my) * scale);
			// the map wraps around the date line
			if (it.x > flip)
				it.x -= (flip << 1);
			else if (it.x < -flip)
				it.x += (flip << 1);

			if (!GeometryUtils.pointInPoly(it.x, it.y, mBox, 8, 0))
			{
				// The item is left visible for now so the second loop can switch it off and skip
				// it.
				if (it.visible)
					it.changes = true;
				continue;
			}
			it.dy = sin * it.x + cos * it.y;
			it.visible = true;
			numVisible++;
		}

		buckets.clear();
		if (numVisible == 0)
		{
			compile();
			return;
		}

		mMapPosition.copy(v.pos);
		mMapPosition.bearing = -mMapPosition.bearing;
		// After sorting, the draw order follows dy.
		sort(mItems, 0, mItems.length);

		for (InternalItem it : mItems)
		{
			if (!it.visible)
				continue;
			if (it.changes)
			{
				it.visible = false;
				continue;
			}
			int size = ((Clustered) it).clusterSize;
			// A head with clusterSize 4 shows the symbol for 5. A single marker keeps its own
			// symbol, or falls back to the default one if it has none.
			MarkerSymbol marker = size > 0 ? getClusterSymbol(size + 1) : it.item.getMarker();
			if (marker == null)
				marker = mDefaultMarker;

			SymbolItem s = SymbolItem.pool.get();
			if (marker.isBitmap())
				s.set(it.x, it.y, marker.getBitmap(), marker.getRotation(), marker.isBillboard());
			else
				s.set(it.x, it.y, marker.getTextureRegion(), marker.getRotation(), marker.isBillboard());
			s.offset = marker.getHotspot();
			mSymbolLayer.pushSymbol(s);
		}

		buckets.set(mSymbolLayer);
		buckets.prepare();
		compile();
	}

	/**
	 * Round symbol with the count, built once per count.
	 */
	private MarkerSymbol getClusterSymbol(int count)
	{
		// Counts of 100 and above share key 100, which is drawn as "99+".
		int key = Math.min(count, MAX_COUNT + 1);
		MarkerSymbol symbol = symbols.get(key);
		if (symbol == null)
		{
			symbol = new MarkerSymbol(createBitmap(key > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(key)), MarkerSymbol.HotspotPlace.CENTER, true);
			symbols.put(key, symbol);
		}
		return symbol;
	}

	private Bitmap createBitmap(String text)
	{
		float stroke = (float) ClusterUtils.getPixels(2);
		// Three-character labels such as "99+" get a wider disc.
		float radius = (float) ClusterUtils.getPixels(text.length() > 2 ? 18 : 15);
		// A radius of 15 dp at density 2 is 30 px, so the bitmap is 60 px square.
		int size = (int) Math.ceil(radius * 2);

		Paint fill = CanvasAdapter.newPaint();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(style.background);
		Paint border = CanvasAdapter.newPaint();
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(stroke);
		border.setColor(style.foreground);
		Paint label = CanvasAdapter.newPaint();
		label.setStyle(Paint.Style.FILL);
		label.setColor(style.foreground);
		label.setTextSize((float) ClusterUtils.getPixels(14));
		label.setTypeface(Paint.FontFamily.DEFAULT, Paint.FontStyle.BOLD);

		Bitmap bitmap = CanvasAdapter.newBitmap(size, size, 0);
		Canvas canvas = CanvasAdapter.newCanvas();
		canvas.setBitmap(bitmap);
		// The circle is inset by the stroke width so the outer half of the border stays inside the
		// bitmap.
		canvas.drawCircle(radius, radius, radius - stroke, fill);
		canvas.drawCircle(radius, radius, radius - stroke, border);
		// drawText takes the baseline, so the text is shifted half its width left and half its
		// height down from the centre to centre it.
		canvas.drawText(text, radius - label.getTextWidth(text) / 2, radius + label.getTextHeight(text) / 2, label);
		return bitmap;
	}
}
