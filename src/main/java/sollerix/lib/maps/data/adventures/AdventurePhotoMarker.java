/*
 * Places an adventure photo on the map with y as latitude and x as longitude, using the image the
 * adventure supplies for it. When its bubble opens, it fills an AdventurePhotoInfoView with the
 * photo's file path, title and description.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class AdventurePhotoMarker extends ExtendedOverlayItem {
   private Adventure adventure;
   private AdventurePhoto photo;

   public AdventurePhotoMarker(Adventure adventure, AdventurePhoto photo) {
      super(photo.getTitle(), "", new GeoPoint(photo.getY(), photo.getX()));
      this.adventure = adventure;
      this.photo = photo;
      super.setImage(adventure.getPhoto(photo, false));
   }

   @Override
   public GeoPoint getPoint() {
      return super.getPoint();
   }

   public Adventure getAdventure() {
      return this.adventure;
   }

   public AdventurePhoto getPhoto() {
      return this.photo;
   }

   /**
    * The info window must be an AdventurePhotoInfoView, or the cast throws ClassCastException. The
    * file path comes from Adventure.getAdventurePhoto with the same false flag used for the marker
    * image.
    */
   @Override
   public void showBubble(InfoWindow infoWindow, MapView mapView) {
      ((AdventurePhotoInfoView)infoWindow).setPhotoArgs(Adventure.getAdventurePhoto(this.photo, false).getAbsolutePath(), this.photo.getTitle(), this.photo.getDescription());
      infoWindow.open(this, super.getImage());
   }

   public MarkerSymbol.HotspotPlace getMarkerHotspot() {
      return MarkerSymbol.HotspotPlace.CENTER;
   }
}
