/*
 * Immutable holder that bundles the optional header values, so the builder can pass them to
 * MapFileInfo as one object.
 */
package sollerix.lib.maps.map.lib;

import org.oscim.core.GeoPoint;

/**
 * Optional header fields of a map file; absent fields stay null.
 */
class OptionalFields {
	final String comment;
	final String createdBy;
	final String languagesPreference;
	final GeoPoint startPosition;
	/**
	 * Boxed Byte, so an absent start zoom level can be null.
	 */
	final Byte startZoomLevel;

	OptionalFields(String comment, String createdBy, String languagesPreference, GeoPoint startPosition, Byte startZoomLevel) {
		this.comment = comment;
		this.createdBy = createdBy;
		this.languagesPreference = languagesPreference;
		this.startPosition = startPosition;
		this.startZoomLevel = startZoomLevel;
	}
}
