/*
 * Plain holder whose protected fields the GPX scanner in this package fills directly.
 */
package sollerix.lib.exchange.gpx;

/**
 * GPX bounds: the four limits in decimal degrees, 0 until read.
 */
public class BoundsType {

    protected double minlat;
    protected double minlon;
    protected double maxlat;
    protected double maxlon;
}
