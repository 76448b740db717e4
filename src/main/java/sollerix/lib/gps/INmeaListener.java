/*
 * Receives each raw NMEA sentence along with the timestamp the platform supplied.
 */
package sollerix.lib.gps;

public interface INmeaListener {
    void onNmeaReceived(long timestamp, String message);
}
