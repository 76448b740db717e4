/*
 * Formats a latitude or longitude given in degrees as text, in the style chosen by
 * Shared.CoordinatesType. The DMM and DMS styles add a hemisphere word from TrackingData.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingData;

import java.util.Locale;

public class GpsUtils {
    public static String getCoordinate(Shared.CoordinatesType coordinatesType, double value, boolean isLatitude) {
        // Chosen from the sign before the sign is stripped below. Negative latitudes get the south
        // string and negative longitudes the west string; zero counts as north or east.
        String southString = isLatitude ? value < 0.0d ? TrackingData.getSouthString() : TrackingData.getNorthString() : value < 0.0d ? TrackingData.getWestString() : TrackingData.getEastString();
        if (coordinatesType == Shared.CoordinatesType.DMM) {
            if (value < 0.0d) {
                value = -value;
            }
            // For example, -37.5 becomes 37.5, giving 37 degrees and 0.5 * 60 = 30.00 minutes.
            double floor = Math.floor(value);
            return String.format(Locale.ENGLISH, "%.0f%s %.2f' %s", Double.valueOf(floor), Character.valueOf((char) 176), Double.valueOf((value - floor) * 60.0d), southString);
        } else if (coordinatesType == Shared.CoordinatesType.DMS) {
            if (value < 0.0d) {
                value = -value;
            }
            double degrees = Math.floor(value);
            double minutesFraction = (value - degrees) * 60.0d;
            // Both minutes and seconds are floored, so seconds are truncated rather than rounded.
            // For example, 51.5078125 gives 51 degrees, 30.46875 and then 30 minutes, and 28.125
            // and then 28 seconds.
            double minutes = Math.floor(minutesFraction);
            return String.format(Locale.ENGLISH, "%.0f%s %.0f' %.0f'' %s", Double.valueOf(degrees), Character.valueOf((char) 176), Double.valueOf(minutes), Double.valueOf(Math.floor((minutesFraction - minutes) * 60.0d)), southString);
        } else if (coordinatesType == Shared.CoordinatesType.EGSA) {
            return String.format(Locale.ENGLISH, "%.0f", Double.valueOf(value));
        } else {
            return String.format(Locale.ENGLISH, "%.6f", Double.valueOf(value));
        }
    }

    public static String getCoordinate(double value, boolean isLatitude) {
        // The preference stores the style as a numeric string; Integer.parseInt throws
        // NumberFormatException if it is not one.
        return getCoordinate(Shared.CoordinatesType.getValue(Integer.parseInt(Preferences.instance().getCoordinatesOutput())), value, isLatitude);
    }
}
