/*
 * Builds a list of photos from a JSON object whose values are photo objects, and keeps the source
 * JSON text for getJsonString. It also finds the photo nearest a track point within a distance
 * limit.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AdventurePhotos extends ArrayList<AdventurePhoto> {
   private static final long serialVersionUID = -3377786298394359935L;
   private String jsonString = "{}";

   public AdventurePhotos() {
   }

   /**
    * Keys serve only to look up values. A value that is not an object or fails to parse is skipped
    * silently, so the list can be shorter than the key count. With null, the list stays empty and
    * the string stays "{}".
    */
   public AdventurePhotos(JSONObject json) {
      if(json != null) {
         this.jsonString = json.toString();
         JsonKeys keys = new JsonKeys(json.keys());
         Iterator iterator = keys.iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();

            try {
               AdventurePhoto photo = new AdventurePhoto(json.getJSONObject(key));
               super.add(photo);
            } catch (Exception e) {
            }
         }
      }
   }

   public String getJsonString() {
      return this.jsonString;
   }

   /**
    * Recomputes each photo's address hash, for example after building from JSON.
    */
   public void initFilenames() {
      Iterator iterator = this.iterator();

      while(iterator.hasNext()) {
         AdventurePhoto photo = (AdventurePhoto)iterator.next();
         photo.setFilename();
      }

   }

   /**
    * Keeps the photo strictly closer than both the best so far and maxDistance, skipping NaN
    * distances, and returns null if none qualifies. With distances 30, 12 and 50 and maxDistance
    * 20, it returns the photo at 12. On a tie the earlier photo stays.
    */
   public AdventurePhoto getPhoto(TrackPoint point, double maxDistance) {
      double distance = Double.MAX_VALUE;
      AdventurePhoto photoMin = null;
      Iterator iterator = this.iterator();

      while(iterator.hasNext()) {
         AdventurePhoto photo = (AdventurePhoto)iterator.next();
         TrackPoint photoPoint = new TrackPoint(photo.getY(), photo.getX());
         double d = point.distanceTo(photoPoint);
         if(!Double.isNaN(d) && d < distance && d < maxDistance) {
            distance = d;
            photoMin = photo;
         }
      }

      return photoMin;
   }

   public AdventurePhoto getPhoto(TrackPoint point) {
      return this.getPhoto(point, Tracker.DISTANCE_FROM_PHOTO);
   }
}
