/*
 * Splits a list of points into runs of equal category, measures each run, and adds its length to
 * one item per surface. For foot and running track types, the surface is first mapped through
 * their own surface types. Percentages use the length passed in, not the sum of measured
 * distances. A segment between points of different categories counts toward the later point's
 * category.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;
import java.util.Iterator;

public class AdventureStatistics extends ArrayList<AdventureStatisticItem> {
   private static final long serialVersionUID = 4441273062320764226L;
   private double length;

   /**
    * With categories A, A, B, B and segment lengths 10, 20, 30, A gets 10 and B gets 20 + 30 = 50.
    * Null points add nothing. An empty list still adds one zero-length item for category 0 after
    * the loop.
    */
   public AdventureStatistics(TrackType type, double length, Points points) {
      if(points != null) {
         // Must be set before any addItem call, because each new item takes it as its total.
         this.length = length;
         int category = 0;
         double dist = 0.0D;
         Point prevPoint = null;
         Iterator iterator = points.iterator();

         while(iterator.hasNext()) {
            Point point = (Point)iterator.next();
            if(prevPoint == null) {
               category = point.getCategory();
            } else if(point.getCategory() != category) {
               this.addItem(type, category, dist);
               dist = prevPoint.distanceTo(point);
               category = point.getCategory();
            } else {
               dist += prevPoint.distanceTo(point);
            }

            prevPoint = point;
         }

         this.addItem(type, category, dist);
      }
   }

   public void addItem(TrackType type, int category, double dist) {
      // For Foot and Running, the category becomes a Surface and is then mapped to another surface
      // code, so several categories can land in one item.
      Surface surface = Surface.fromInt(category);
      if(type == TrackType.Foot) {
         surface = Surface.fromInt(surface.getFeetType());
      } else if(type == TrackType.Running) {
         surface = Surface.fromInt(surface.getRunningType());
      }

      AdventureStatisticItem item = this.get(surface);
      if(item == null) {
         item = new AdventureStatisticItem(surface, this.length);
         super.add(item);
      }

      item.add(dist);
   }

   /**
    * Linear search comparing enum constants by identity; returns null when no item has that
    * surface.
    */
   public AdventureStatisticItem get(Surface surface) {
      Iterator iterator = this.iterator();

      while(iterator.hasNext()) {
         AdventureStatisticItem item = (AdventureStatisticItem)iterator.next();
         if(item.getType() == surface) {
            return item;
         }
      }

      return null;
   }

   public static enum TrackType {
      Normal,
      Foot,
      Running;

      /**
       * An activity that is both foot and running counts as Foot.
       */
      public static AdventureStatistics.TrackType getType(Adventure.ActivityType act) {
         if(act.isFoot()) {
            return Foot;
         } else {
            return act.isRunning()?Running:Normal;
         }
      }
   }
}
