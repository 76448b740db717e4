/*
 * Adds the split flag to VTM's MapInfo. It is built only from a MapFileInfoBuilder, whose header
 * fields are passed on to the parent unchanged.
 */
package sollerix.lib.maps.map.lib;

import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * Header information of a Sollerix map file: VTM's MapInfo plus whether the map is split, i.e.
 * keeps its topographic data in a separate file.
 */
public class MapFileInfo extends MapInfo {
	public final boolean mapSplit;

	MapFileInfo(MapFileInfoBuilder builder) {
		super(builder.boundingBox,
				builder.optionalFields.startZoomLevel,
				builder.optionalFields.startPosition,
				builder.projectionName,
				builder.mapDate,
				builder.fileSize,
				builder.fileVersion,
				builder.optionalFields.languagesPreference,
				builder.optionalFields.comment,
				builder.optionalFields.createdBy,
				builder.zoomLevel);
		// Any non-zero split value counts as split, so split=2 does as well as split=1.
		mapSplit = builder.mapSplit != 0;
	}
}
