package sollerix.lib.maps.map.lib;

import org.oscim.core.BoundingBox;
import org.oscim.core.Tag;

/**
 * Mutable holder filled field by field while the header is read; build() hands the whole builder
 * to MapFileInfo, so every field should be set before calling it.
 */
class MapFileInfoBuilder {
	/**
	 * Bounding box of the map file.
	 */
	public BoundingBox boundingBox;

	/**
	 * Size of the map file.
	 */
	public long fileSize;

	/**
	 * File version number of the map file.
	 */
	public int fileVersion;

	/**
	 * Map date of the map file.
	 */
	public long mapDate;

	/**
	 * Revision of the map file.
	 */
	public int mapRevision;

	public int mapSplit;

	public int mapVersion;

	/**
	 * Number of sub-files in the map file.
	 */
	public byte numberOfSubFiles;

	/**
	 * Optional fields of the map file.
	 */
	public OptionalFields optionalFields;

	/**
	 * Array of POI tags.
	 */
	public Tag[] poiTags;

	/**
	 * Projection name of the map file.
	 */
	public String projectionName;

	/**
	 * Size of the tiles in pixels.
	 */
	public int tilePixelSize;

	/**
	 * Array of way tags.
	 */
	public Tag[] wayTags;

	/**
	 * Array of zoom level information.
	 */
	public int[] zoomLevel;

	/**
	 * Passes this builder itself, so later changes to its arrays or fields are not isolated by
	 * this call.
	 */
	MapFileInfo build() {
		return new MapFileInfo(this);
	}
}
