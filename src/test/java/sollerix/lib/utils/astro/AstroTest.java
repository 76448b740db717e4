package sollerix.lib.utils.astro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAstro;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityMoon;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;

/** Sun and moon: rise and set times and moon phases for a place and a day. */
@RunWith(RobolectricTestRunner.class)
public class AstroTest {

    private static final ZoneId ATHENS = ZoneId.of("Europe/Athens");
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ATHENS));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Minutes of the day of the hh:mm after label in text. */
    private static int minutes(String text, String label) {
        Matcher m = Pattern.compile(label + ": (\\d\\d):(\\d\\d)").matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    // the drawer's sun and moon at the GPS position (Athens), moved with the arrows to 21 June 2024: published sunrise 06:02,
    // sunset 20:51 (EEST); the moon is full that night (22 June 01:08 UTC), so it rises about sunset and sets about sunrise
    @Test
    public void sunAndMoonOfAthens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.bindServices();
        Preferences.init(app);
        Preferences.instance().setShowLicenseAgreement(true);
        Preferences.setMapPosition(new MapPosition(37.9838, 23.7275, 1 << 12));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(app)).setup().get();
        Host.idle();
        Location athens = new Location(LocationManager.GPS_PROVIDER);
        athens.setLatitude(37.9838);
        athens.setLongitude(23.7275);
        athens.setAccuracy(5);
        athens.setTime(System.currentTimeMillis());
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(athens);
        Host.idle();

        shadowOf(map).clearNextStartedActivities();
        map.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_sun_moon));
        Activity astro = Host.follow(map);
        assertTrue(astro instanceof ActivityAstro);
        assertEquals(37.9838, astro.getIntent().getDoubleExtra("request_location_latitude", 0), 1e-3);
        assertEquals(23.7275, astro.getIntent().getDoubleExtra("request_location_longitude", 0), 1e-3);

        long back = ChronoUnit.DAYS.between(LocalDate.of(2024, 6, 21), LocalDate.now(ATHENS));
        for (long i = 0; i < back; i++)
            astro.findViewById(R.id.imgPrevious).performClick();
        String sun = ((TextView) astro.findViewById(R.id.txtSun)).getText().toString();
        int sunrise = minutes(sun, "Sunrise"), sunset = minutes(sun, "Sunset");
        assertEquals(sun, 6 * 60 + 2, sunrise, 2);
        assertEquals(sun, 20 * 60 + 51, sunset, 2);
        assertTrue(sun, sun.contains("Day length: 14:4") || sun.contains("Day length: 14:5"));
        // the day's graph draws the same sunrise and sunset
        AstroGraphControl graph = astro.findViewById(R.id.astroGraph);
        Field graphRise = AstroGraphControl.class.getDeclaredField("sunRise"), graphSet = AstroGraphControl.class.getDeclaredField("sunSet");
        graphRise.setAccessible(true);
        graphSet.setAccessible(true);
        assertEquals(sunrise / 60.0, graphRise.getDouble(graph), 0.05);
        assertEquals(sunset / 60.0, graphSet.getDouble(graph), 0.05);

        String moon = ((TextView) astro.findViewById(R.id.txtMoon)).getText().toString();
        assertTrue(moon, moon.contains("Full moon"));
        assertEquals(moon, sunset, minutes(moon, "Moonrise"), 90);
        assertEquals(moon, sunrise, minutes(moon, "Moonset"), 90);

        // the date goes back to today
        astro.findViewById(R.id.txtDate).performClick();
        assertNotEquals(sun, ((TextView) astro.findViewById(R.id.txtSun)).getText().toString());

        astro.findViewById(R.id.btnMoonPhases).performClick();
        Intent phases = shadowOf(astro).getNextStartedActivity();
        assertEquals(ActivityMoon.class.getName(), phases.getComponent().getClassName());
        assertEquals(Moon.HemispereType.Northern.ordinal(), phases.getIntExtra(ActivityMoon.REQUEST_MOON_HEMISPHERE, -1));
    }

    private static Date utc(int y, int mo, int d, int h, int mi) {
        return Date.from(ZonedDateTime.of(y, mo, d, h, mi, 0, 0, ZoneId.of("UTC")).toInstant());
    }

    // the rules the screen rests on: phases at published new moon / first quarter / full / last quarter instants; the sun far north
    // (midnight sun, polar night: no rise or set), and in the southern hemisphere
    @Test
    public void phasesAndPolarDays() {
        assertEquals(0, Moon.getPhase(utc(2024, 6, 6, 12, 38)));
        assertEquals(2, Moon.getPhase(utc(2024, 6, 14, 5, 18)));
        assertEquals(4, Moon.getPhase(utc(2024, 6, 22, 1, 8)));
        assertEquals(6, Moon.getPhase(utc(2024, 6, 28, 21, 53)));
        assertTrue(Moon.getIllumination(utc(2024, 6, 22, 1, 8)) > 0.99);
        assertTrue(Moon.getIllumination(utc(2024, 6, 6, 12, 38)) < 0.01);

        // Tromsø (69.65 N): the sun stays up on 21 June and down on 21 December
        long offset = TimeZone.getTimeZone("Europe/Oslo").getRawOffset();
        Sun summer = new Sun(utc(2024, 6, 21, 10, 0), 69.65, offset + 3600000L);
        summer.setLongitude(18.96);
        assertArrayEquals(new double[]{0, 24}, summer.riseSet(69.65, -0.8333), 0);
        Sun winter = new Sun(utc(2024, 12, 21, 10, 0), 69.65, offset);
        winter.setLongitude(18.96);
        assertArrayEquals(new double[]{12, 12}, winter.riseSet(69.65, -0.8333), 0);

        // Sydney, 21 December 2024 (AEDT, UTC+11): published sunrise 05:41, sunset 20:05
        Sun sydney = new Sun(utc(2024, 12, 21, 2, 0), -33.8688, 11 * 3600000L);
        sydney.setLongitude(151.2093);
        double[] times = sydney.riseSet(-33.8688, -0.8333);
        assertEquals(5 + 41 / 60.0, times[0], 2 / 60.0);
        assertEquals(20 + 5 / 60.0, times[1], 2 / 60.0);
    }
}
