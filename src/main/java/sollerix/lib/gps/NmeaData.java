/*
 * Splits one NMEA sentence into a type and its comma-separated fields, without verifying the
 * checksum.
 */
package sollerix.lib.gps;

import android.text.TextUtils;

public class NmeaData {
    private String[] data;
    private NmeaType type = NmeaType.Unknown;

    public enum NmeaType {
        Unknown,
        GGA,
        RMC,
        GSA,
        Other
    }

    /**
     * Returns -1 for an empty or unparseable field.
     */
    public static double getDopNumber(String value) {
        if (value.equals("")) {
            return -1.0d;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception unused) {
            return -1.0d;
        }
    }

    /**
     * A sentence that is empty, shorter than 7 characters, or not starting with $ becomes Unknown
     * with an empty field array.
     */
    public NmeaData(String sentence) {
        if (TextUtils.isEmpty(sentence)) {
            setDefault();
        } else if (sentence.length() < 7) {
            setDefault();
        } else if (!sentence.startsWith("$")) {
            setDefault();
        } else {
            // Characters 3 to 5 come after the $ and the two-letter talker id; for example, $GPRMC
            // gives RMC.
            String sentenceType = sentence.substring(3, 6);
            if (sentenceType.equals("GGA")) {
                this.type = NmeaType.GGA;
            } else if (sentenceType.equals("RMC")) {
                this.type = NmeaType.RMC;
            } else if (sentenceType.equals("GSA")) {
                this.type = NmeaType.GSA;
            } else {
                this.type = NmeaType.Other;
            }
            // Skips the $, the talker id, the type and the first comma, so field 0 is the first
            // value. Text from the last * onward is dropped. For example, $GPRMC,123519,A,...*6A
            // gives data[0] 123519 and data[1] A.
            String body = sentence.substring(7);
            int lastIndexOf = body.lastIndexOf("*");
            if (lastIndexOf > 0) {
                body = body.substring(0, lastIndexOf);
            }
            this.data = body.split(",");
        }
    }

    private void setDefault() {
        this.type = NmeaType.Unknown;
        this.data = new String[0];
    }

    public NmeaType getType() {
        return this.type;
    }

    public String[] getData() {
        return this.data;
    }
}
