package sollerix.lib.utils.astro;

/**
 * One rise/set span in hours with the side to draw its arc on.
 */
public class AstroPoint {
    public double x1;
    public double x2;
    public boolean direction;

    public AstroPoint(double x1, double x2, boolean direction) {
        this.x1 = x1;
        this.x2 = x2;
        this.direction = direction;
    }
}
