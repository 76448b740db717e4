/*
 * Finds sun and moon rise and set by sampling the altitude of either body across the local day.
 * dayStart and julian turn a date and zone offset into the Julian date of local midnight. position
 * gives right ascension, declination and ecliptic longitude, and sinAltitude turns these into
 * altitude through local sidereal time. findEvents then scans the day for horizon crossings.
 * Longitude stays 0 until setLongitude is called.
 */
package sollerix.lib.utils.astro;

import java.util.Date;

/**
 * Sunrise and sunset for a day and place, from the low precision solar theory of Montenbruck and
 * Pfleger (accurate to about a minute). Times are hours of the local day, shifted by offset, the
 * time zone offset in milliseconds.
 */
public class Sun {
    static final double RAD = Math.PI / 180;

    private Date date;
    private double latitude;
    private double longitude;
    private final long offset;

    public Sun(Date date, double latitude, long offset) {
        this.date = date;
        this.latitude = latitude;
        this.offset = offset;
    }

    public void setDate(Date date) { this.date = date; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    /**
     * Returns {rise, set} in local hours for the sun's centre crossing altitude (degrees; -0.8333
     * is the usual horizon with refraction and the sun's radius). When the sun does not rise all
     * day it returns {12, 12}, when it does not set {0, 24}; a day with only one of the events gets
     * 0 or 24 for the other.
     */
    public double[] riseSet(double latitude, double altitude) {
        this.latitude = latitude;
        double[] events = findEvents(date, offset, latitude, longitude, Math.sin(altitude * RAD), false);
        double rise = events[0], set = events[1];
        if (Double.isNaN(rise) && Double.isNaN(set)) {
            // With no crossing, the sun stays on one side of the horizon all day. Its altitude at
            // local noon (midnight + 0.5 day) decides which side, so a polar summer day gives {0,
            // 24}.
            boolean above = sinAltitude(julian(dayStart(date, offset)) + 0.5, latitude, longitude, false) > Math.sin(altitude * RAD);
            return above ? new double[]{0, 24} : new double[]{12, 12};
        }
        // A set alone means the sun was already up at midnight, so rise becomes 0; a rise alone
        // means it is still up at midnight, so set becomes 24.
        if (Double.isNaN(rise))
            rise = 0;
        if (Double.isNaN(set))
            set = 24;
        return new double[]{rise, set};
    }

    // Shared astronomy helpers, also used by Moon.

    /** Start of the local day holding date, as UTC milliseconds. */
    static long dayStart(Date date, long offset) {
        long local = date.getTime() + offset;
        // floorDiv rounds negative local times down to the earlier day. For example, with offset
        // +2 h, 23:30 UTC is 01:30 local time, so the day starts at 22:00 UTC on the same UTC
        // date.
        return Math.floorDiv(local, 86400000L) * 86400000L - offset;
    }

    static double julian(long millis) {
        // Converts milliseconds since 1970 to a Julian date; the Unix epoch is Julian date
        // 2440587.5.
        return millis / 86400000.0 + 2440587.5;
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * Right ascension and declination (radians) of the sun, or of the moon when moon is set, at the
     * Julian date jd.
     */
    static double[] position(double jd, boolean moon) {
        // t counts Julian centuries since Julian date 2451545.0; the series below are polynomials
        // in t.
        double t = (jd - 2451545.0) / 36525;
        double longitude, latitude = 0;
        if (moon) {
            double l0 = frac(0.606433 + 1336.855225 * t);
            double l = 2 * Math.PI * frac(0.374897 + 1325.552410 * t);
            double ls = 2 * Math.PI * frac(0.993133 + 99.997361 * t);
            double d = 2 * Math.PI * frac(0.827361 + 1236.853086 * t);
            double f = 2 * Math.PI * frac(0.259086 + 1342.227825 * t);
            double dl = 22640 * Math.sin(l) - 4586 * Math.sin(l - 2 * d) + 2370 * Math.sin(2 * d)
                    + 769 * Math.sin(2 * l) - 668 * Math.sin(ls) - 412 * Math.sin(2 * f)
                    - 212 * Math.sin(2 * l - 2 * d) - 206 * Math.sin(l + ls - 2 * d) + 192 * Math.sin(l + 2 * d)
                    - 165 * Math.sin(ls - 2 * d) - 125 * Math.sin(d) - 110 * Math.sin(l + ls)
                    + 148 * Math.sin(l - ls) - 55 * Math.sin(2 * f - 2 * d);
            double s = f + (dl + 412 * Math.sin(2 * f) + 541 * Math.sin(ls)) / 206264.8062;
            double h = f - 2 * d;
            double n = -526 * Math.sin(h) + 44 * Math.sin(l + h) - 31 * Math.sin(-l + h) - 23 * Math.sin(ls + h)
                    + 11 * Math.sin(-ls + h) - 25 * Math.sin(-2 * l + f) + 21 * Math.sin(-l + f);
            // l0 is already in turns, so only the correction dl is scaled before frac wraps the
            // sum into one turn.
            longitude = 2 * Math.PI * frac(l0 + dl / 1296e3);
            latitude = (18520.0 * Math.sin(s) + n) / 206264.8062;
        } else {
            double m = 2 * Math.PI * frac(0.993133 + 99.997361 * t);
            longitude = 2 * Math.PI * frac(0.7859453 + m / (2 * Math.PI)
                    + (6893.0 * Math.sin(m) + 72.0 * Math.sin(2 * m) + 6191.2 * t) / 1296e3);
        }
        // eps is the obliquity of the ecliptic. Rotating the ecliptic unit vector about x by eps
        // gives equatorial coordinates, from which atan2 yields right ascension and declination.
        double eps = (23.43929111 - 46.8150 * t / 3600) * RAD;
        double x = Math.cos(latitude) * Math.cos(longitude);
        double y = Math.cos(latitude) * Math.sin(longitude);
        double z = Math.sin(latitude);
        double ye = Math.cos(eps) * y - Math.sin(eps) * z;
        double ze = Math.sin(eps) * y + Math.cos(eps) * z;
        // The third value is the ecliptic longitude in radians, 0..2π, which Moon.getElongation
        // subtracts between the two bodies.
        return new double[]{Math.atan2(ye, x), Math.atan2(ze, Math.sqrt(x * x + ye * ye)), longitude};
    }

    /** Sine of the altitude of the sun (or moon) at jd for a place. */
    static double sinAltitude(double jd, double latitude, double longitude, boolean moon) {
        double mjd = jd - 2400000.5;
        double mjd0 = Math.floor(mjd);
        double t0 = (mjd0 - 51544.5) / 36525;
        double t = (mjd - 51544.5) / 36525;
        double ut = (mjd - mjd0) * 24;
        // gmst is Greenwich mean sidereal time in hours. Adding longitude / 15 gives local time
        // with east positive, and frac keeps it within one day.
        double gmst = 6.697374558 + 1.0027379093 * ut + (8640184.812866 + (0.093104 - 6.2e-6 * t) * t) * t0 / 3600;
        double lmst = 2 * Math.PI * frac((gmst + longitude / 15) / 24);
        double[] p = position(jd, moon);
        double tau = lmst - p[0];
        return Math.sin(latitude * RAD) * Math.sin(p[1]) + Math.cos(latitude * RAD) * Math.cos(p[1]) * Math.cos(tau);
    }

    /**
     * Finds the rise and set of the local day by quadratic interpolation of the altitude over
     * two-hour spans. Returns {rise, set} in local hours, NaN for an event the day does not have.
     */
    static double[] findEvents(Date date, long offset, double latitude, double longitude, double sinH0, boolean moon) {
        double jd0 = julian(dayStart(date, offset));
        double rise = Double.NaN, set = Double.NaN;
        // Samples are taken at every hour from 0 to 24. Each pass fits a parabola through hours
        // h-1, h and h+1, with x in hours relative to h, so a root with |x| <= 1 lies in that
        // two-hour span.
        double yMinus = sinAltitude(jd0, latitude, longitude, moon) - sinH0;
        for (int hour = 1; hour <= 23; hour += 2) {
            double y0 = sinAltitude(jd0 + hour / 24.0, latitude, longitude, moon) - sinH0;
            double yPlus = sinAltitude(jd0 + (hour + 1) / 24.0, latitude, longitude, moon) - sinH0;
            double a = 0.5 * (yPlus + yMinus) - y0;
            double b = 0.5 * (yPlus - yMinus);
            double c = y0;
            double xe = -b / (2 * a);
            double ye = (a * xe + b) * xe + c;
            double dis = b * b - 4 * a * c;
            if (a != 0 && dis >= 0) {
                double dx = 0.5 * Math.sqrt(dis) / Math.abs(a);
                double z1 = xe - dx, z2 = xe + dx;
                // A single root in range is one crossing, and the sign at the start of the span
                // decides its direction: below the horizon means a rise. If z1 lies before the
                // span, z2 is the root used.
                int roots = (Math.abs(z1) <= 1 ? 1 : 0) + (Math.abs(z2) <= 1 ? 1 : 0);
                if (z1 < -1)
                    z1 = z2;
                if (roots == 1) {
                    // Only the first rise and the first set of the day are kept.
                    if (yMinus < 0)
                        rise = Double.isNaN(rise) ? hour + z1 : rise;
                    else
                        set = Double.isNaN(set) ? hour + z1 : set;
                } else if (roots == 2) {
                    // With two roots and the vertex below the horizon, the body sets at z1 and
                    // rises at z2; otherwise it rises first.
                    if (Double.isNaN(rise))
                        rise = hour + (ye < 0 ? z2 : z1);
                    if (Double.isNaN(set))
                        set = hour + (ye < 0 ? z1 : z2);
                }
            }
            // The end of one span is the start of the next, so each span needs only two new
            // samples.
            yMinus = yPlus;
        }
        return new double[]{rise, set};
    }
}
