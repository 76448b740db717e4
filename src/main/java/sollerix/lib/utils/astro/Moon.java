/*
 * Derives moon data from the ecliptic positions computed in Sun. The moon's longitude minus the
 * sun's gives the elongation, from which the age, lit fraction, phase index and drawn disc all
 * follow. Rise and set reuse Sun.findEvents with the moon flag. Every method works on the instant
 * it is given, and draw computes the lit fraction again as k.
 */
package sollerix.lib.utils.astro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Date;

/**
 * Moonrise, moonset and moon phases, from the low precision lunar theory of Montenbruck and
 * Pfleger (positions to a few arc minutes, times to a few minutes).
 */
public class Moon {

    /**
     * The hemisphere the moon is seen from: in the southern one the lit side is mirrored.
     */
    public enum HemispereType {
        Northern,
        Southern;

        public static HemispereType getValue(int value) {
            // Any value other than 1 maps to Northern; 1 is Southern's ordinal, which
            // MoonPageAdapter stores.
            return value == 1 ? Southern : Northern;
        }
    }

    public static final double SYNODIC_MONTH = 29.530588853;

    /**
     * Returns {rise, set} of the moon in hours of the local day holding date (offset is the time
     * zone offset in milliseconds); an event that does not happen that day is NaN. The horizon is
     * +8 arc minutes: parallax less refraction and the moon's radius.
     */
    public static double[] riseSet(Date date, long offset, double latitude, double longitude) {
        return Sun.findEvents(date, offset, latitude, longitude, Math.sin(8.0 / 60 * Sun.RAD), true);
    }

    /**
     * Elongation of the moon from the sun along the ecliptic, in degrees 0..360: 0 is new moon,
     * 180 full moon.
     */
    public static double getElongation(Date date) {
        double jd = Sun.julian(date.getTime());
        double e = (Sun.position(jd, true)[2] - Sun.position(jd, false)[2]) / Sun.RAD;
        // The result lands in 0..360 even for negative differences: -30 % 360 is -30, and adding
        // 360 gives 330.
        return ((e % 360) + 360) % 360;
    }

    /** Days since the last new moon. */
    public static double getAge(Date date) {
        // The age is linear in elongation: 180 degrees gives half of 29.53, about 14.77 days.
        return getElongation(date) / 360 * SYNODIC_MONTH;
    }

    /** Lit fraction of the disc, 0..1. */
    public static double getIllumination(Date date) {
        return (1 - Math.cos(getElongation(date) * Sun.RAD)) / 2;
    }

    /**
     * Phase 0..7: new, waxing crescent, first quarter, waxing gibbous, full, waning gibbous, last
     * quarter, waning crescent.
     */
    public static int getPhase(Date date) {
        // Adding 22.5 centres each phase on its angle. Elongation 20 gives phase 0, 30 gives phase
        // 1, and 350 gives 8 % 8 = 0.
        return (int) Math.floor((getElongation(date) + 22.5) / 45) % 8;
    }

    /**
     * Draws the moon of date as seen from the hemisphere: a dark disc with its lit part.
     */
    public static void draw(Canvas canvas, float cx, float cy, float r, Date date, HemispereType hemisphere) {
        double elongation = getElongation(date);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(0xFF, 0x44, 0x44, 0x4C));
        canvas.drawCircle(cx, cy, r, paint);

        double k = (1 - Math.cos(elongation * Sun.RAD)) / 2;
        // The terminator is a half ellipse whose half width goes from r (new) to 0 (quarter) to r (full).
        float e = (float) (r * Math.abs(1 - 2 * k));
        Path path = new Path();
        path.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), -90, 180);
        // Before quarter the inner arc runs backward, so the terminator bulges toward the lit side
        // and leaves a crescent. Past quarter it runs forward and adds a gibbous bulge. For
        // example, k = 0.25 gives e = r/2.
        path.arcTo(new RectF(cx - e, cy - r, cx + e, cy + r), 90, k < 0.5 ? -180 : 180);
        path.close();

        canvas.save();
        // The path lights the right side, as a waxing moon seen from the north.
        boolean waxing = elongation < 180;
        // The disc is mirrored when waxing in the south or waning in the north; for example,
        // elongation 270 seen from the north lights the left side.
        if (waxing == (hemisphere == HemispereType.Southern))
            canvas.scale(-1, 1, cx, cy);
        paint.setColor(Color.argb(0xFF, 0xF2, 0xEE, 0xD0));
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
