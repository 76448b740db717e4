/*
 * Wraps one satellite reading, taken either from the legacy GpsSatellite API or from one index of
 * a GnssStatus snapshot, in a single value object. Both constructors copy the same readings and
 * then call validate(), which rewrites azimuth and elevation in place, so the getters never return
 * the raw degrees. Only the GnssStatus path sets a constellation; legacy satellites stay Unknown.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;

import android.location.GnssStatus;
import android.location.GpsSatellite;

public class Satellite {

    /**
     * Keys 0 to 7 match the Android GnssStatus CONSTELLATION_* constants, so fromKey can take
     * getConstellationType() directly.
     */
    public enum ConstellationTypeEnum {
        Unknown(0,"Unknown"),
        Gps(1, "GPS"),
        Sbas(2, "SBAS"),
        Glonass(3, "Glonass"),
        Qzss(4, "QZSS"),
        Beidou(5, "Beidou"),
        Galileo(6, "Galileo"),
        Irnss(7, "IRNSS");

        private final int key;
        private final String name;
        ConstellationTypeEnum(int key, String name) {
            this.key = key;
            this.name = name;
        }

        public int getKey() {
            return this.key;
        }
        public String getName() { return this.name; }

        /**
         * Linear search over values(). Any key with no match, such as a newer constellation
         * constant, yields Unknown rather than null.
         */
        public static ConstellationTypeEnum fromKey(int key) {
            for(ConstellationTypeEnum x : values()) {
                if(x.key == key) {
                    return x;
                }
            }
            return Unknown;
        }
    }

    private ConstellationTypeEnum type = ConstellationTypeEnum.Unknown;
    private float azimuth;
    private float elevation;
    private String number = "";
    private final Boolean used;
    private final int signal;
    private boolean almacac;
    private boolean ephimeris;
    private Boolean egnos = false;

    public Satellite(GpsSatellite gpsSatellite) {

        int number = gpsSatellite.getPrn();

        this.azimuth = gpsSatellite.getAzimuth();
        this.elevation = gpsSatellite.getElevation();
        this.used = gpsSatellite.usedInFix();
        this.number = String.valueOf(number);
        // The cast truncates toward zero, e.g. 37.8 becomes 37.
        this.signal = (int)gpsSatellite.getSnr();
        this.almacac = gpsSatellite.hasAlmanac();
        this.ephimeris = gpsSatellite.hasEphemeris();
        // True when the PRN is listed in Shared.WAAS_EGNOS_SATELLITES_GARMIN; the int is boxed for
        // the lookup.
        this.egnos = Shared.WAAS_EGNOS_SATELLITES_GARMIN.contains(number);

        validate();
    }
    public Satellite(GnssStatus gnssStatus, int index) {

        int number = gnssStatus.getSvid(index);

        this.azimuth = gnssStatus.getAzimuthDegrees(index);
        this.elevation = gnssStatus.getElevationDegrees(index);
        this.used = gnssStatus.usedInFix(index);
        this.number = String.valueOf(number);
        this.signal = (int)gnssStatus.getCn0DbHz(index);
        this.almacac = gnssStatus.hasAlmanacData(index);
        this.ephimeris = gnssStatus.hasEphemerisData(index);
        this.type = ConstellationTypeEnum.fromKey(gnssStatus.getConstellationType(index));
        this.egnos = Shared.WAAS_EGNOS_SATELLITES_GARMIN.contains(number);

        validate();
    }

    /**
     * Converts in place, so it must run exactly once per instance. Azimuth becomes radians offset
     * by -90 degrees, e.g. 90 becomes 0 and 0 becomes -π/2. Elevation becomes 90 minus elevation,
     * so 90 (overhead) becomes 0 and 0 (horizon) becomes 90.
     */
    private void validate() {
        this.azimuth = (float)Math.toRadians(this.azimuth - 90);
        this.elevation = -(this.elevation - 90);
    }

    public ConstellationTypeEnum getType() {
        return this.type;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public String getNumber() {
        return number;
    }

    public Boolean isUsed() {
        return used;
    }

    public int getSignal() {
        return signal;
    }

    public boolean getAlmacac() { return almacac; }

    public void setAlmacac(boolean almacac) { this.almacac = almacac; }

    public boolean getEphimeris() { return ephimeris; }

    public void setEphimeris(boolean ephimeris) { this.ephimeris = ephimeris; }

    public Boolean isEgnos() { return egnos; }

}
