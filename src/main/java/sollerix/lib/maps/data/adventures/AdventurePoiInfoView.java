/*
 * Shows a bubble for a PoiLink, with an optional image and text from its bubble info, and opens
 * the POI link activity on a tap. setPoiInfo must run before the bubble opens, as
 * AdventurePoiMarker.showBubble does, because onOpen reads the link to fill the views. A tap hides
 * the map menus when the context is ActivityMap and always closes the bubble.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class AdventurePoiInfoView extends DefaultInfoWindow {
   private PoiLink poiLink;
   private ImageView img;
   private TextView txt;
   private View sep;
   private View info;

   /**
    * Only the root view gets a click listener. The four child views are looked up once here and
    * reused on every open.
    */
   public AdventurePoiInfoView(MapView mapView) {
      super(R.layout.bubble_adventure_poi, mapView, false);
      View parent = super.getView();
      parent.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            AdventurePoiInfoView.this.showImage(mapView);
         }
      });
      this.img = (ImageView)parent.findViewById(R.id.linkImage);
      this.txt = (TextView)parent.findViewById(R.id.linkText);
      this.sep = parent.findViewById(R.id.sep);
      this.info = parent.findViewById(R.id.linkInfo);
   }

   public void setPoiInfo(PoiLink poiLink) {
      this.poiLink = poiLink;
   }

   private void showImage(MapView mapView) {
      Context context = mapView.getContext();
      // An absent or invalid link skips the activity, but the menus are still hidden and the
      // bubble closed.
      if(this.poiLink != null && this.poiLink.isValid()) {
         Intent intent = Shared.createLinkPoiIntent(mapView.getContext());
         intent.putExtra("poi_id", this.poiLink.getPoiId());
         intent.putExtra("args_lat", this.poiLink.getLatitude());
         intent.putExtra("args_lng", this.poiLink.getLongitude());
         context.startActivity(intent);
      }

      if(context instanceof ActivityMap) {
         ActivityMap activity = (ActivityMap)context;
         activity.hideMenus();
      }

      super.close();
   }

   @Override
   public void onOpen(ExtendedOverlayItem item) {
      super.onOpen(item);
      // The separator and info area are hidden first, so content from a previous link does not
      // stay visible when the new link has no valid bubble info.
      this.sep.setVisibility(View.GONE);
      this.info.setVisibility(View.GONE);
      if(this.poiLink != null) {
         PoiLink.BubbleInfo bubbleInfo = this.poiLink.getBubbleInfo();
         this.show(bubbleInfo);
      }
   }

   /**
    * Image and text are each hidden on their own when null. The separator and info area appear
    * only for valid bubble info.
    */
   private void show(PoiLink.BubbleInfo bubbleInfo) {
      if(bubbleInfo != null && bubbleInfo.isValid()) {
         Bitmap bmp = bubbleInfo.getBitmap();
         if(bmp == null) {
            this.img.setVisibility(View.GONE);
         } else {
            this.img.setImageBitmap(bmp);
            this.img.setVisibility(View.VISIBLE);
         }

         String text = bubbleInfo.getText();
         if(text == null) {
            this.txt.setVisibility(View.GONE);
         } else {
            this.txt.setText(text);
            this.txt.setVisibility(View.VISIBLE);
         }

         this.sep.setVisibility(View.VISIBLE);
         this.info.setVisibility(View.VISIBLE);
      }

   }

   void singleTapUp() {
   }

   public boolean onContextItemSelected(MenuItem item) {
      return false;
   }
}
