/*
 * Shows a bubble for either a downloaded adventure photo or a point given by coordinates, and a
 * tap opens the matching screen. The three setPhotoArgs overloads choose the mode through isPoi. A
 * file path, title and description open ActivityImageViewer, while a Poi or Site stores its name
 * and coordinates and opens the POI link activity. showImage hides the map menus when the context
 * is ActivityMap and closes the bubble on every path.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.sites.Site;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import org.oscim.android.MapView;

public class AdventurePhotoInfoView extends DefaultInfoWindow {
   private String photoPath;
   private String title;
   private String description;
   private boolean isPoi;
   private double lat;
   private double lng;

   /**
    * The image and the whole bubble share one handler, so a tap anywhere has the same effect.
    */
   public AdventurePhotoInfoView(MapView mapView) {
      super(R.layout.bubble_adventure_photo, mapView, false);
      this.view.findViewById(R.id.bubble_image).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            AdventurePhotoInfoView.this.showImage(mapView);
         }
      });
      this.view.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            AdventurePhotoInfoView.this.showImage(mapView);
         }
      });
   }

   private void showImage(MapView mapView) {
      try {
         // A latitude or longitude of exactly 0 counts as unset and just closes the bubble. The
         // PoiLink built with an empty id is used here only for its validity check.
         if(this.isPoi) {
            if(this.lat == 0.0D || this.lng == 0.0D) {
               super.close();
               return;
            }

            PoiLink link = new PoiLink(this.lat, this.lng, "");
            if(!link.isValid()) {
               super.close();
               return;
            }
         } else if(this.photoPath == null || this.photoPath.equals("")) {
            super.close();
            return;
         }

         Context context = mapView.getContext();
         if(context instanceof ActivityMap) {
            ActivityMap activity = (ActivityMap)context;
            activity.hideMenus();
         }

         Intent intent;
         if(this.isPoi) {
            intent = Shared.createLinkPoiIntent(context);
            intent.putExtra("args_lat", this.lat);
            intent.putExtra("args_lng", this.lng);
            intent.putExtra("args_hide_menu", true);
         } else {
            intent = new Intent(context, ActivityImageViewer.class);
            intent.putExtra("image_filename", this.photoPath);
            intent.putExtra("image_title", this.title);
            intent.putExtra("image_description", this.description);
         }

         context.startActivity(intent);
      } catch (Exception e) {
         // Failures while building or starting the intent are logged to file, and the bubble is
         // still closed below.
         AppBase.instance().getCustomExceptionHandler().writeToFile(e, this.getClass());
      }

      super.close();
   }

   /**
    * lat and lng keep values from any earlier POI call; they are ignored while isPoi is false.
    */
   public void setPhotoArgs(String photoPath, String title, String description) {
      this.photoPath = photoPath;
      this.title = title;
      this.description = description;
      this.isPoi = false;
   }

   /**
    * Clears photoPath and description so nothing from an earlier photo is passed on.
    */
   public void setPhotoArgs(Poi poi) {
      this.photoPath = null;
      this.title = poi.getName();
      this.description = null;
      this.lat = poi.getLatitude();
      this.lng = poi.getLongitude();
      this.isPoi = true;
   }

   public void setPhotoArgs(Site site) {
      this.photoPath = null;
      this.title = site.getName();
      this.description = null;
      this.lat = site.getLatitude();
      this.lng = site.getLongitude();
      this.isPoi = true;
   }

   @Override
   public void onOpen(ExtendedOverlayItem item) {
      super.onOpen(item);
   }

   void singleTapUp() {
   }

   public boolean onContextItemSelected(MenuItem item) {
      return false;
   }
}
