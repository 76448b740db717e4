/*
 * Extends VTM's map file source so that its header info also carries the Sollerix values from the
 * header comment. getMapInfo copies VTM's header fields into a MapFileInfoBuilder and parses the
 * comment into the builder's map fields. It caches the built MapFileInfo until close drops it.
 */
package sollerix.lib.maps.map.lib;

import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * Map file source for Sollerix maps. VTM reads the mapsforge file; the Sollerix values (map
 * version, revision and the split flag) travel in the header comment as "key=value" pairs
 * separated by ';', for example "version=3;revision=1;split=1".
 */
public class AdMapFileTileSource extends MapFileTileSource {
	/**
	 * Cached result of getMapInfo. It is null until the first build and again after close.
	 */
	private MapFileInfo mapFileInfo;

	@Override
	public void close() {
		// Cleared before closing, so a reopened file has its header read afresh.
		mapFileInfo = null;
		super.close();
	}

	@Override
	public MapInfo getMapInfo() {
		if (mapFileInfo != null)
			return mapFileInfo;
		org.oscim.tiling.source.mapfile.header.MapFileInfo info = (org.oscim.tiling.source.mapfile.header.MapFileInfo) super.getMapInfo();
		// Without a header from VTM nothing is built, and nothing is cached for the next call.
		if (info == null)
			return null;

		MapFileInfoBuilder builder = new MapFileInfoBuilder();
		builder.boundingBox = info.boundingBox;
		builder.fileSize = info.fileSize;
		builder.fileVersion = info.fileVersion;
		builder.mapDate = info.mapDate;
		builder.numberOfSubFiles = info.numberOfSubFiles;
		builder.optionalFields = new OptionalFields(info.comment, info.createdBy, info.languagesPreference, info.startPosition, info.startZoomLevel);
		builder.poiTags = info.poiTags;
		builder.projectionName = info.projectionName;
		builder.tilePixelSize = info.tilePixelSize;
		builder.wayTags = info.wayTags;
		builder.zoomLevel = info.zoomLevel;
		if (info.comment != null) {
			// Pairs without '=' or with a non-integer value are skipped, and unknown keys are
			// ignored. For example, "version=3;note=x;split=1" sets version 3 and split 1. The
			// limit 2 keeps any further '=' inside the value, which then fails to parse.
			for (String pair : info.comment.split(";")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length < 2)
					continue;
				int value;
				try {
					value = Integer.parseInt(keyValue[1].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				switch (keyValue[0].trim()) {
					case "version": builder.mapVersion = value; break;
					case "revision": builder.mapRevision = value; break;
					case "split": builder.mapSplit = value; break;
				}
			}
		}
		mapFileInfo = builder.build();
		return mapFileInfo;
	}
}
