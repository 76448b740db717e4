package sollerix.lib.signs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;

/**
 * The surveying jobs run in a variant that supports signs: the variant's App names its BuildConfig
 * (SupportsSigns, SignType) and its implementation opens the second database and the projects screen,
 * as AppBase and AppImplementation let a variant do. A variant is its own app, so it runs in its own
 * sandbox (a separate class loader, hence the distinct instrumentedPackages): the configuration that
 * Shared reads once stays the variant's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignsTest.SimpleSigns.class, instrumentedPackages = "sollerix.lib.signs.simple")
public class SignsTest {

    /** The Greece variant's build fields, with signs. */
    public static class ComplexConfig {
        public static final String APPLICATION_ID = "sollerix.topoguide.greece";
        public static final String VERSION_NAME = "1.0.25";
        public static final int VERSION_CODE = 25;
        public static final String ApplicationType = "toponavigator";
        public static final String ApplicationTag = "greece";
        public static final String ApplicationProvider = "sollerix";
        public static final int ApplicationUniqueId = 1;
        public static final String RegionsSource = "topoguide_greece_apps.xml";
        public static final boolean ProductMaps = true;
        public static final boolean HasRegions = true;
        public static final boolean ProductSupportsStore = true;
        public static final boolean SupportsRegion = true;
        public static final boolean MapRegionDownload = true;
        public static final String MapFormat = "ziptiles";
        public static final boolean SupportsSigns = true;
        public static final String SignType = "complex";
    }

    public static class SimpleConfig extends ComplexConfig {
        public static final String SignType = "simple";
    }

    public static class Implementation extends sollerix.topoguide.greece.AppImplementation {
        @Override
        public SQLiteHelper createDatabase() {
            return sollerix.lib.db.Signs.create();
        }

        @Override
        public Intent getProjectsActivity() {
            return new Intent(AppBase.context(), ActivityProjects.class);
        }
    }

    public static class ComplexSigns extends sollerix.topoguide.greece.App {
        @Override
        public Class<?> getConfigClass() {
            return ComplexConfig.class;
        }

        @Override
        protected sollerix.lib.appvariant.AppImplementation createAppImplementation() {
            return new Implementation();
        }
    }

    public static class SimpleSigns extends ComplexSigns {
        @Override
        public Class<?> getConfigClass() {
            return SimpleConfig.class;
        }
    }

    private ActivityMap openMap() {
        Host.bindServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        Host.idle();
        return map;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog dialog(androidx.fragment.app.FragmentActivity a, String tag) throws InterruptedException {
        Dialog[] d = new Dialog[1];
        until(() -> {
            androidx.fragment.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            d[0] = f == null ? null : ((androidx.fragment.app.DialogFragment) f).getDialog();
            return d[0] != null && d[0].isShowing();
        });
        return d[0];
    }

    private static String value(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        SqlDatabase db = Database.openSecondReadable();
        Cursor c = db.rawQuery(sql, a);
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return r;
    }

    /** JOBS #56: create a project from the map, select it; ... */
    @Test
    public void projects() throws Exception {
        ActivityMap map = openMap();
        System.out.println("NEXT0 " + shadowOf(map).getNextStartedActivity());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
        Dialog d = dialog(map, "SelectProject");
        System.out.println("DIALOG " + d + " " + map.getSupportFragmentManager().getFragments());
        ((EditText) d.findViewById(R.id.txtName)).setText("Samaria gorge");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        System.out.println("PROJECT " + Project.getSelectedProject().getName() + " rows " + value("select count(*) from works") + " sub " + map.getActionBar().getSubtitle());

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_projects));
        ActivityProjects projects = (ActivityProjects) Host.follow(map);
        android.widget.ListView list = projects.findViewById(R.id.list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.imgChecked).performClick();
        System.out.println("SELECTED " + value("select selected from works"));
        shadowOf(projects).clickMenuItem(R.id.action_data_export);
        Dialog e = dialog(projects, "ExportWorks");
        ((AlertDialog) e).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("E " + e);
        until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        for (Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("SHOWN " + x + " " + x.isShowing() + " " + (x instanceof AlertDialog ? shadowOf((AlertDialog) x).getMessage() : ""));
        AlertDialog msg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("MSG " + shadowOf(msg).getMessage());
        msg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent mail = shadowOf(projects).getNextStartedActivity();
        System.out.println("MAIL " + mail + " " + mail.getExtras());
        java.io.File dir = new java.io.File(sollerix.lib.storage.Storage.getExportPath());
        java.nio.file.Files.walk(dir.toPath()).forEach(f -> System.out.println("FILE " + f + " " + f.toFile().length()));
        shadowOf(projects).clickMenuItem(R.id.action_delete_data);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        System.out.println("AFTER DELETE " + value("select count(*) from works") + " sel " + Project.getSelectedProject());
    }
}
