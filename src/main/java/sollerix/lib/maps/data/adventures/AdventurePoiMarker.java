/*
 * Places a Poi on the map at its latitude and longitude, and fills the info window according to
 * the window's type when the bubble opens.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class AdventurePoiMarker extends ExtendedOverlayItem {
   private Poi poi;

   public AdventurePoiMarker(Poi poi) {
      this(poi, (Drawable)null);
   }

   /**
    * The image comes from the preloaded drawable, else the Poi's photo bitmap, else the drawable
    * resource id from getImage. An id of 0 returns early, so this constructor then sets no image.
    */
   public AdventurePoiMarker(Poi poi, Drawable preloaded) {
      super(poi.getName(), poi.getDescription(), new GeoPoint(poi.getLatitude(), poi.getLongitude()));
      this.poi = poi;
      if(preloaded == null) {
         preloaded = poi.getPhotoBitmap();
         if(preloaded == null) {
            int drawable = poi.getImage();
            if(drawable == 0) {
               return;
            }

            Resources resources = AppBase.context().getResources();
            preloaded = resources.getDrawable(drawable);
         }
      }

      super.setImage(preloaded);
   }

   @Override
   public GeoPoint getPoint() {
      return super.getPoint();
   }

   public Poi getPoi() {
      return this.poi;
   }

   /**
    * An AdventurePoiInfoView gets a PoiLink built from the Poi's coordinates and getTnId, and an
    * AdventurePhotoInfoView gets the Poi itself. Any other window opens without setup.
    */
   @Override
   public void showBubble(InfoWindow infoWindow, MapView mapView) {
      if(infoWindow instanceof AdventurePoiInfoView) {
         ((AdventurePoiInfoView)infoWindow).setPoiInfo(new PoiLink(this.poi.getLatitude(), this.poi.getLongitude(), this.poi.getTnId()));
      } else if(infoWindow instanceof AdventurePhotoInfoView) {
         ((AdventurePhotoInfoView)infoWindow).setPhotoArgs(this.poi);
      }

      infoWindow.open(this, super.getImage());
   }

   public MarkerSymbol.HotspotPlace getMarkerHotspot() {
      return MarkerSymbol.HotspotPlace.CENTER;
   }
}
