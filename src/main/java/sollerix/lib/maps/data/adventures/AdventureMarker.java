/*
 * Wraps an Adventure as a map marker with its name and description. getPoint re-reads the
 * adventure's marker point on every call instead of using the point passed to the super
 * constructor.
 */
package sollerix.lib.maps.data.adventures;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class AdventureMarker extends MarkerItem {
   private final Adventure adventure;

   public AdventureMarker(Adventure adventure) {
      super(adventure.getName(), adventure.getDescription(), adventure.getMarkerPoint());
      this.adventure = adventure;
   }

   @Override
   public GeoPoint getPoint() {
      return this.adventure.getMarkerPoint();
   }

   public Adventure getAdventure() {
      return this.adventure;
   }
}
