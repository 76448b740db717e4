/*
 * Adds up the length covered on one surface type and keeps its share of a total length.
 */
package sollerix.lib.maps.data.adventures;

public class AdventureStatisticItem {
   private Surface type;
   private double length;
   private double percent;
   private double allLength = 0.0D;

   public AdventureStatisticItem(Surface type, double allLength) {
      this.type = type;
      this.allLength += allLength;
   }

   public void add(double length) {
      this.length += length;
      // Recomputed on each add; for example, 250 against a total of 1000 gives 25. A total of 0
      // gives an infinite or NaN percent under double division.
      this.percent = this.length * 100.0D / this.allLength;
   }

   public Surface getType() {
      return this.type;
   }

   public double getLength() {
      return this.length;
   }

   public double getPercent() {
      return this.percent;
   }
}
