package sollerix.lib.download;

import sollerix.lib.gps.utils.MapUtils;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

public class TileLevels extends ArrayList<TileLevel> {
	
	private static final long serialVersionUID = -7297652454549121110L;
	
	private final int MIN_ZOOM = 10;
	private final int MAX_ZOOM = 18;
	private final int MAX_ZOOM_DEMO = 17;
	private final int EXTEND = 5; //tiles
	
	private int minZoom, maxZoom;
	private int maxZoomAll;
	private int maxTiles, currentTile;
	private int current = 0;
	
	private StartCommand command;
	
	private boolean full; 
	
	public TileLevels(Boundary b, int min, int max, StartCommand command){
		init(b, min, max, command);
	}
	
	public TileLevels(Boundary b, int min, StartCommand command){
		init(b, min, MAX_ZOOM, command);
	}
	
	/**
	 * Rebuilds the level list from scratch, lowering min below MIN_ZOOM to 10 and adding whole
	 * levels from min upward until the running tile count would reach the command's cap.
	 */
	private void init(Boundary b, int min, int max, StartCommand command){
		super.clear();
		maxTiles = 0;
		// limit min zoom
		int limit = MIN_ZOOM;
		minZoom = min >= limit ? min : limit;
		this.command = command;
		maxZoomAll = max;
		maxZoom = minZoom;
		// maximum number of tiles depending on the start command
		int maxTileCount = command == StartCommand.Full ? Integer.MAX_VALUE : command == StartCommand.First ? 1000 : 15000;
		for (int i = minZoom; i <= maxZoomAll; i++){
			TileLevel t = new TileLevel(i, b.getMinLatitude(), b.getMinLongitude()
					, b.getMaxLatitude(), b.getMaxLongitude());
			// A level that would reach the cap is dropped along with every higher one, so maxZoom
			// stays at the last level that fit and full becomes false.
			if ((maxTiles + t.size()) < maxTileCount) {
				super.add(t);
				maxTiles += t.size();
				maxZoom = i;
			} else {
				break;
			}
		}
		full = maxZoom == maxZoomAll;
		// Moves the cursor to the saved download position, so a new instance carries on where the
		// last run stopped.
		resume();
	}
	
	/** Adds tiles around the route points for the zoom levels above max zoom. */
	public void add(Route r){
		r.loadPoints();
		// Only levels above maxZoom get tiles here; each route point adds an 11 by 11 block
		// (EXTEND 5 on each side) around its tile, into an existing level or a new one.
		for (int z = maxZoom + 1; z <= maxZoomAll; z++ ){
			TileLevel tl = null;
			for (TileLevel t: this)
				if (t.getZoom() == z) {
					tl = t;
					break;
				}
			boolean isNew = false; 
			if (tl == null){
				tl = new TileLevel(z);
				isNew = true;
			}
			int lastX = 0, lastY = 0;
			for (TrackPoint p: r.getPoints()) {	
				int x = (int)MapUtils.getTileNumberX(z, p.getLongitude());
				int y = (int)MapUtils.getTileNumberY(z, p.getLatitude());
				// A point is used only when x or y differs from the last used point, so a
				// point in the same tile as the last used point adds no block.
				if (lastX != x || lastY != y) {
					for (int i = x - EXTEND; i <= x + EXTEND; i++)
						for (int j = y - EXTEND; j <= y + EXTEND; j++)
							tl.add(i, j);
					lastX = x;
					lastY = y;
				}
			}
			if (isNew) 
				super.add(tl);
		}
		// maxTiles is summed again over all levels because add(x, y) may put tiles into a level
		// that already holds them.
		calculate();
		full = true;
	}
	
	/** Adds tiles around the adventure points for the zoom levels above max zoom. */
	public void add(Adventure a){
		a.loadInfo(false);
		for (int z = maxZoom + 1; z <= maxZoomAll; z++ ){
			TileLevel tl = null;
			for (TileLevel t: this)
				if (t.getZoom() == z) {
					tl = t;
					break;
				}
			boolean isNew = false; 
			if (tl == null){
				tl = new TileLevel(z);
				isNew = true;
			}
			int lastX = 0, lastY = 0;
			for (Point p: a.getPoints()) {	
				int x = (int)MapUtils.getTileNumberX(z, p.getX());
				int y = (int)MapUtils.getTileNumberY(z, p.getY());
				if (lastX != x || lastY != y) {
					for (int i = x - EXTEND; i <= x + EXTEND; i++)
						for (int j = y - EXTEND; j <= y + EXTEND; j++)
							tl.add(i, j);
					lastX = x;
					lastY = y;
				}
			}
			if (isNew) 
				super.add(tl);
		}
		calculate();
		full = true;
	}
	
	/** Adds tiles around the points of all adventures for the zoom levels above max zoom. */
	public void add(Adventures adc){
		for (Adventure a: adc)
			a.loadInfo(false);
		for (int z = maxZoom + 1; z <= maxZoomAll; z++ ){
			TileLevel tl = null;
			for (TileLevel t: this)
				if (t.getZoom() == z) {
					tl = t;
					break;
				}
			boolean isNew = false; 
			if (tl == null){
				tl = new TileLevel(z);
				isNew = true;
			}
			for (Adventure a: adc){
				int lastX = 0, lastY = 0;
				for (Point p: a.getPoints()) {	
					int x = (int)MapUtils.getTileNumberX(z, p.getX());
					int y = (int)MapUtils.getTileNumberY(z, p.getY());
					if (lastX != x || lastY != y) {
						for (int i = x - EXTEND; i <= x + EXTEND; i++)
							for (int j = y - EXTEND; j <= y + EXTEND; j++)
								tl.add(i, j);
						lastX = x;
						lastY = y;
					}
				}
			}
			if (isNew)
				super.add(tl);
		}
		calculate();
		full = true;
	}
	
	/** Calculate Pois progress */
	public void add(Pois ps){
		// Unlike the other add methods this one runs up to MAX_ZOOM, not maxZoomAll, and marks a
		// block for every poi without skipping repeats; full is left unchanged.
		for (int z = maxZoom + 1; z <= MAX_ZOOM; z++ ){
			TileLevel tl = null;
			for (TileLevel t: this)
				if (t.getZoom() == z) {
					tl = t;
					break;
				}
			boolean isNew = false; 
			if (tl == null){
				tl = new TileLevel(z);
				isNew = true;
			}
			for (Poi p: ps) {	
				int x = (int)MapUtils.getTileNumberX(z, p.getLongitude());
				int y = (int)MapUtils.getTileNumberY(z, p.getLatitude());
				for (int i = x - EXTEND; i <= x + EXTEND; i++)
					for (int j = y - EXTEND; j <= y + EXTEND; j++)
						tl.add(i, j);
			}
			if (isNew)
				super.add(tl);
		}
		calculate();
	}

	private void calculate(){
		maxTiles = 0;
		for (TileLevel t: this) 
			maxTiles += t.size();
	}
	
	public boolean isFull(){
		return full;
	}
	
	
	/** Skips to the saved progress tile. Returns false if there is no valid progress or the progress is last. */
	public boolean resume() {
		current = 0;
		if (!TileDownloadProgress.isValid()) return false;
		int z = TileDownloadProgress.getZoom();
		int z2 = minZoom;
		if (minZoom > z) return true;
		while (true){
			Tile t = next();
			if (t == null) {
				if (z2 == maxZoom){
					TileDownloadProgress.setCompleted(true, 0);
					return false;
				}
				continue;
			}
			z2 = t.getZoom();
			if (t.getZoom() != z) continue;
			if (t.getX() == TileDownloadProgress.getX()
					&& t.getY() == TileDownloadProgress.getY())
				return true;
		}
	}

	/** Returns tile in first available level. */
	public Tile next(){
		if (current >= super.size()) return null;
		TileLevel tl = super.get(current);
		Tile t = tl.next();
		if (t == null){
			current++;
			return next();
		}
		currentTile++;
		return t;
	}
	
	/** Returns level of latest returned tile. */
	public int getCurrentLevel(){
		// Counts on each list entry being one zoom higher than the one before it, which holds for
		// the levels that init adds.
		return minZoom + current;
	}

	/** Returns min zoom level of this download. */
	public int getMinZoom(){
		return minZoom;
	}

	/** Returns max zoom level of this download. */
	public int getMaxZoom(){
		return maxZoom;
	}

	public int getMaxTiles(){
		return maxTiles;
	}

	public int getCurrentTile(){
		return currentTile;
	}

	public int getProgres(){
		if (currentTile == 0) return 0;
		// Integer percentage rounded down, for example 37 of 200 tiles gives 3700 / 200 = 18.
		float progress = (currentTile * 100 / maxTiles);
		int int_progress = (int) progress;
		if (int_progress > progress) int_progress--;
		return int_progress;
	}

	public StartCommand getCommand() {
		return command;
	}
	
	public enum StartCommand {
		First(0), Default(1), Force(2), Full(3);
		
		private int id;
		
		StartCommand(int id){
			this.id = id;
		}
		
		public int getId(){
			return id;
		}
		
		/** Returns command with given id or First if there is none. */
		public static StartCommand getValue(int id){
			for (StartCommand c: values())
				if (c.id == id)
					return c;
			return First;
		}
	}

}
