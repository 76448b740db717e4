/*
 * Holds one moon rise and set pair in hours, which drawMoon scales by width / 24, plus the arc
 * direction.
 */
package sollerix.lib.utils.astro;

public class AstroPoint {
    public double rise;
    public double set;
    public boolean direction;

    public AstroPoint(double rise, double set, boolean direction) {
        this.rise = rise;
        this.set = set;
        this.direction = direction;
    }
}
