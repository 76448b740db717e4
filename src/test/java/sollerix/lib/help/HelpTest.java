/*
 * Robolectric tests of the help screens: the what's-new page the start screen opens once per
 * version code, the other-apps link in the start menu, and the about screen reached from the map's
 * menu. setUp sets up Preferences before any screen is built.
 */
package sollerix.lib.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.settings.ActivityDebug;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;

/** What's new, the other apps page and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences.init must come before Preferences.instance() is used.
        Preferences.init(app);
        Preferences.instance().setShowLicenseAgreement(true);
    }

    // the start screen shows what's new once per version code: the page with the app's name and version, then not again
    @Test
    public void whatsNewOncePerVersion() throws Exception {
        Activity start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Activity page = Host.follow(start);
        assertTrue(page instanceof ActivityWhatsNew);
        String html = shadowOf((WebView) page.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        // The heading joins the app name with versionName as the package manager reports it.
        assertTrue(html.contains("<h2>TopoGuide Greece " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + "</h2>"));
        assertTrue(html.contains("<li>Offline topographic maps</li>"));
        page.findViewById(R.id.btnClose).performClick();
        assertTrue(page.isFinishing());
        // A second start screen starts nothing, so the fact that the page was shown for this
        // version code outlives the first activity.
        start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    // the start menu's other apps page opens in the browser (English page here); the map's about screen shows the version
    @Test
    public void otherAppsAndAbout() throws Exception {
        Host.bindServices();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // Clears the activities started during setup, so the next started activity is the one the
        // menu command opens.
        shadowOf(start).clearNextStartedActivities();
        start.onMenuClicked(AppCommands.ACTION_SOLLERIX, null);
        Intent apps = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apps.getAction());
        assertEquals("http://www.mapapps.example/apps_en.php", apps.getDataString());

        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(app)).setup().get();
        Host.idle();
        // Same as for the start screen: only the about screen is left to be followed.
        shadowOf(map).clearNextStartedActivities();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Activity about = Host.follow(map);
        assertTrue(about instanceof ActivityDebug);
        // The about screen's content is a ScrollView wrapping a single TextView, reached here by
        // child index.
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith("TopoGuide Greece\nsollerix.topoguide.greece\nVersion: "));
        // 35 is the SDK level this test runs under.
        assertTrue(text, text.contains("Android SDK: 35"));
        // cmd_args: the build's configuration too
        assertTrue(text, text.contains("\nTag: ") && text.contains("\nType: "));
    }
}
