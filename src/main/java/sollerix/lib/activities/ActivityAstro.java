/*
 * Shows sun and moon data for one place and one day. Everything is recomputed from two pieces of
 * shared state: the coordinates, read once from the intent, and the mutable Calendar day. Every
 * control changes only the day (back one, forward one, or reset to now) and then calls show. Show
 * rebuilds the date label, the hour graph, the sun and moon text and a freshly drawn moon image.
 * The moon calendar button passes on only the hemisphere derived from the latitude.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.astro.AstroGraphControl;
import sollerix.lib.utils.astro.Moon;
import sollerix.lib.utils.astro.Sun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sun and moon for a place (extras request_location_latitude / _longitude) and a day: the 24 hour
 * strip, sunrise, sunset and day length, moonrise, moonset and the moon's phase. The arrows move
 * the day, the date returns to today; the button opens the moon phase calendar.
 */
public class ActivityAstro extends BaseActivity {

    /** Sun altitude of sunrise and sunset: refraction and the sun's radius. */
    private static final double SUN_HORIZON = -0.8333333333333334;

    /**
     * Read once in onCreate and never changed. A missing extra leaves 0, which getHemisphere
     * counts as northern.
     */
    private double latitude;
    private double longitude;
    /**
     * The only state the controls change. Show reads its current instant each time, so it must be
     * updated before show is called.
     */
    private final Calendar day = Calendar.getInstance();
    private AstroGraphControl graph;
    private TextView txtDate, txtSun, txtMoon;
    private ImageView imgMoon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        super.setContentView(R.layout.activity_astro);
        super.setHomeButtonEnabled();
        super.setTitle(R.string.app_name);
        super.setSubtitle(R.string.action_sun_moon);

        Intent intent = super.getIntent();
        latitude = intent.getDoubleExtra("request_location_latitude", 0);
        longitude = intent.getDoubleExtra("request_location_longitude", 0);

        graph = (AstroGraphControl) super.findViewById(R.id.astroGraph);
        txtDate = (TextView) super.findViewById(R.id.txtDate);
        txtSun = (TextView) super.findViewById(R.id.txtSun);
        txtMoon = (TextView) super.findViewById(R.id.txtMoon);
        imgMoon = (ImageView) super.findViewById(R.id.imgMoon);
        ((TextView) super.findViewById(R.id.txtCoordinatesFormat)).setText(
                GpsUtils.getCoordinate(latitude, true) + "  " + GpsUtils.getCoordinate(longitude, false));

        super.findViewById(R.id.imgPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDay(-1);
            }
        });
        super.findViewById(R.id.imgNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDay(1);
            }
        });
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to the current instant, time of day included, not to midnight.
                day.setTimeInMillis(System.currentTimeMillis());
                show();
            }
        });
        super.findViewById(R.id.btnMoonPhases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moon = new Intent(ActivityAstro.this, ActivityMoon.class);
                // Passed as the enum's ordinal, so the receiver has to map the int back to
                // Moon.HemispereType.
                moon.putExtra(ActivityMoon.REQUEST_MOON_HEMISPHERE, getHemisphere().ordinal());
                startActivity(moon);
            }
        });
        show();
    }

    /**
     * Only strictly negative latitudes are southern; the equator and the default 0 count as
     * northern.
     */
    private Moon.HemispereType getHemisphere() {
        return latitude < 0 ? Moon.HemispereType.Southern : Moon.HemispereType.Northern;
    }

    private void moveDay(int days) {
        // Calendar.add rolls over month and year ends, so 31 January plus one day gives 1
        // February.
        day.add(Calendar.DAY_OF_MONTH, days);
        show();
    }

    private void show() {
        Date date = day.getTime();
        // The default zone's offset in milliseconds at this very instant, daylight saving
        // included. Stepping across a clock change therefore picks up the new offset.
        long offset = TimeZone.getDefault().getOffset(date.getTime());
        txtDate.setText(new DateTime(date).toLongFormat(this));
        graph.setParams(new DateTime(date), latitude, longitude);

        Sun sun = new Sun(date, latitude, offset);
        sun.setLongitude(longitude);
        // Index 0 is the rise and index 1 the set, both as hours of the day.
        double[] sunTimes = sun.riseSet(latitude, SUN_HORIZON);
        // A day without sunrise or without sunset (polar night, midnight sun) has no times.
        double length = sunTimes[1] - sunTimes[0];
        if (length == 0 || length == 24)
            sunTimes = new double[]{Double.NaN, Double.NaN};
        txtSun.setText(super.getString(R.string.label_sunrise) + ": " + time(sunTimes[0]) + "\n"
                + super.getString(R.string.label_sunset) + ": " + time(sunTimes[1]) + "\n"
                + super.getString(R.string.label_day_length) + ": " + duration(length));

        double[] moonTimes = Moon.riseSet(date, offset, latitude, longitude);
        String[] phases = super.getResources().getStringArray(R.array.moon_phases);
        txtMoon.setText(super.getString(R.string.label_moonrise) + ": " + time(moonTimes[0]) + "\n"
                + super.getString(R.string.label_moonset) + ": " + time(moonTimes[1]) + "\n"
                + phases[Moon.getPhase(date)] + ", "
                + super.getString(R.string.label_moon_illumination, Math.round(Moon.getIllumination(date) * 100)));

        // 64 density-independent pixels. At density 2 that is 128 px, so the disc is centred at 64
        // with radius 63, one pixel inside the edge.
        int size = (int) (64 * super.getResources().getDisplayMetrics().density);
        // A new bitmap on every show, so the image never keeps the previous day's drawing.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Moon.draw(new Canvas(bitmap), size / 2f, size / 2f, size / 2f - 1, date, getHemisphere());
        imgMoon.setImageBitmap(bitmap);
    }

    /** Hours of the day as hh:mm; a missing event (NaN) as --:--. */
    private static String time(double hours) {
        if (Double.isNaN(hours))
            return "--:--";
        // The modulo wraps a rounding up to midnight back to 00:00. For example, 23.999 h rounds
        // to 1440 minutes and shows "00:00", while 6.5 h gives 390 minutes, "06:30".
        int minutes = (int) Math.round(hours * 60) % (24 * 60);
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String duration(double hours) {
        // No wrap here, so a length shows as hours:minutes; 13.25 h gives 795 minutes, "13:15".
        int minutes = (int) Math.round(hours * 60);
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            return super.closeForm();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }
}
