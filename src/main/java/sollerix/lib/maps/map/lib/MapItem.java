/*
 * Describes one selectable map: it extends the URL tile source with its id, names, zoom range,
 * type, offset, download and legend settings, and an on-disk size. Subclasses supply the map type,
 * tile URL and regions. getDataSource and getMapTileSource build a new tile source on each call,
 * and validateSize must run before size() gives a real value.
 */
package sollerix.lib.maps.map.lib;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.TnHttpClient;
import sollerix.lib.maps.providers.TnUrlTileDataSource;
import sollerix.lib.maps.providers.TnUrlTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public abstract class MapItem extends TnUrlTileSource{
	protected String mapId;
	protected String description;
	protected String name;
	protected String parentName;
	private boolean supportsDownload = false;
	protected boolean index;
	protected boolean sollerix;
	protected boolean greek;
	/**
	 * Stays -1 until validateSize reads the file size, so -1 means unknown.
	 */
	private long size = -1;
	/**
	 * An empty key string with a zero id makes hasLegend false until setLegendParams sets both.
	 */
	private String legendKeys = "";
	private int legendIds = 0;
	private int type;
	private int offset;
	protected int minZoom;
	protected int maxZoom;
	
	/**
	 * Passes an empty URL to the superclass, and subclasses supply tile addresses through
	 * getTileUrl.
	 */
	protected MapItem(String name, int minZoom, int maxZoom, int type, int offset){
		super(name, "" , minZoom, maxZoom);
		this.type = type;
		this.offset = offset;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	protected MapItem(String name, String url, int minZoom, int maxZoom, int type, int offset){
		super(name, url , minZoom, maxZoom);
		this.type = type;
		this.offset = offset;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}
	
	@Override
	public ITileDataSource getDataSource() {
		// Each call builds a new data source that decodes tiles as bitmaps and fetches them
		// through an HTTP client tied to this item.
		return new TnUrlTileDataSource(this, new BitmapTileDecoder(), new TnHttpClient(this));
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOffset(){
		return offset;
	}

	public int getType() {
		return type;
	}

	public String getDesrciption() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMapId() {
		return mapId;
	}

	public int getMaximumZoomLevel() {
		return maxZoom;
	}

	public int getMinimumZoomLevel() {
		return minZoom;
	}

	public boolean getSupportsDownload() {
		return supportsDownload;
	}

	protected void setSupportsDownload(boolean value){
		supportsDownload = value;
	}
	
	public long size(){
		return size;
	}

	public boolean hasIndex() {
		return index;
	}

	public void validateSize() {
		// MapsForge maps return here and leave size unchanged.
		if(getMapType() == Shared.MapType.MapsForge) return;
		try {
			// The path joins the map path and the map id with no separator added, and any failure
			// keeps the previous size.
			size = FileUtils.size(new File(Preferences.getMapPath()+getMapId()));
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	public MapItem setLegendParams(String legendKeys, int legendIds) {
		// Null keys leave both fields unchanged, and this is still returned for chaining.
		if(legendKeys == null) return this;
		this.legendKeys = legendKeys;
		this.legendIds = legendIds;
		return this;
	}

	public String getLegendKeys(){
		return legendKeys;
	}

	public int getLegendTextIds(){
		return legendIds;
	}
	
	public boolean hasLegend(){
		return legendKeys.length() > 0 && legendIds != 0;
	}

	public abstract Shared.MapType getMapType();

	/**
	 * Maps flagged sollerix get AdMapFileTileSource; all others get the stock mapsforge source,
	 * and each call builds a new instance.
	 */
	public MapFileTileSource getMapTileSource(){
		if(sollerix) return new AdMapFileTileSource();
		return new MapFileTileSource();
	}
	
	public boolean downloadOutOfBoubdary() {
		return true;
	}
	
	public String getTitle(){
		// trim drops the joining space when parentName is empty, so "" and "Alps" give "Alps".
		return (parentName + " " + name).trim();
	}
	public void setParentName(String parentName){
		this.parentName = parentName;
	}
	
	public int getIcon(){
		return 0;
	}

	public String getPath(){
		return null;
	}

	public boolean supportsDelete(){
		return true;
	}

	@Override
	public abstract String getTileUrl(Tile t);
	
	public void setRequestHeaders(HttpURLConnection conn){
		// This default does nothing, and subclasses can override it to add headers.
		return;
	}

	public abstract MapRegion[] getMapRegions();

	public boolean isSollerix() { return sollerix; }

	public boolean isGreek() {
		return greek;
	}
}
