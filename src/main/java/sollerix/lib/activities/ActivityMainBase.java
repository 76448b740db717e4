/*
 * Routes each launch of the app to the right screen. onCreate initializes the app singleton and
 * then tries three things in order: view intents that import a file or content URI or carry a
 * custom-scheme buy code, shortcut commands, and a plain bring-to-front relaunch. Anything else
 * falls through to runApp. startMainActivity either opens the license screen for result 5001 or
 * picks between the subclass's main class and ActivityStart. A successful 5001 result comes back
 * through onActivityResult and runs the routing again.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Abstract: subclasses supply the activity that is opened when the app goes straight to the map.
 * It also receives the permission dialog's onOk and onCancel callbacks.
 */
public abstract class ActivityMainBase extends BaseActivityWithResults implements DialogPermissions.PermissionRequestListener {

    // region Creation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        AppBase.instance().init();

        final Intent intent = getIntent();

        // When a view intent was handled, another activity has already been started, so this
        // launcher closes without running the normal startup.
        if (executeArgs(intent)) {
            finish();
            return;
        }

        // This returns non-null only for a recognized shortcut, and only once the license flag is
        // set.
        final Intent startIntent = executeStartupArgs(intent);

        if (startIntent != null) {
            startActivity(startIntent);
            finish();
            return;
        }

        //Finish when the activity was only brought to front.
        if (intent != null) {
            final int flag = intent.getFlags();
            if ((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        }

        runApp();
    }

    //endregion

    // region Startup Parameters

    protected Intent executeStartupArgs(final Intent intent) {

        // While getShowLicenseAgreement is false, shortcuts are ignored and startup continues, so
        // runApp will show the license screen first.
        if (Preferences.instance().getShowLicenseAgreement() == false) {
            return null;
        }

        if (intent == null) {
            return null;
        }

        final String action = intent.getAction();

        if ("SHORTCUT_COMMAND".equals(action)) {
            return executeShortcut(intent);
        }

        return null;
    }

    private Intent executeShortcut(final Intent intent) {
        final String action = intent.getStringExtra("action");

        // A missing or empty action, or one not matched below, yields null, and onCreate goes on
        // to its normal startup path.
        if ((action == null) || (action.length() == 0)) {
            return null;
        }

        switch (action) {
            case "CREATE_WAYPOINT":
                return createWayPoint();

            case "SHARE_LOCATION":
                return shareLocation();

            case "USER_STATICTIS":
                return viewUserStatistics();
        }

        return null;
    }

    /**
     * The intent must be non-null. This returns true only when the import branch or the buy branch
     * was taken, both of which start ActivityStart.
     */
    private boolean executeArgs(final Intent intent) {

        final String action = intent.getAction();

        if (action == null) {
            return false;
        }

        if (Intent.ACTION_VIEW.equals(action) == false) {
            return false;
        }

        final String scheme = intent.getScheme();

        if (scheme == null) {
            return false;
        }

        // compareTo returning 0 means an exact string match. Either scheme sends the URI on to
        // ActivityStart for import.
        if ((scheme.compareTo("file") == 0) || (scheme.compareTo("content") == 0)) {
            importData(intent);
            return true;
        }

        if (scheme.equals("topoguide")) {
            final Uri uri = intent.getData();

            if (uri == null) {
                return false;
            }

            final String host = uri.getHost();

            // For example, a URI with host "action" and encoded path "/ABC" passes "ABC" to
            // runBuy. A path without a leading slash is ignored and the method returns false.
            if (host.equals("action")) {
                final String action2 = uri.getEncodedPath();
                if (action2.startsWith("/")) {
                    runBuy(action2.substring(1));
                    return true;
                }
            }

        }
        return false;
    }

    private void runBuy(final String code) {

        if (code == null) {
            return;
        }

        final Intent intent = Shared.createTopIntent(this, ActivityStart.class);
        intent.putExtra("web_command_buy", code);
        startActivity(intent);
    }

    private void importData(final Intent intent) {
        if (intent == null) {
            return;
        }

        final Uri uri = intent.getData();

        if (uri == null) {
            return;
        }

        final Intent copy = new Intent(this, ActivityStart.class);
        copy.setAction(intent.getAction());
        copy.setData(uri);
        // Passes read access on the URI to ActivityStart, so it can open content the sender
        // exposed only to this activity.
        copy.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        copy.putExtra("import_file", true);
        startActivity(copy);
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        // For an activity that is already running, only view intents are handled again. Because
        // setIntent is not called, getIntent() in startMainActivity still returns the original
        // launch intent.
        if (intent == null) {
            super.onNewIntent(intent);
            return;
        }

        executeArgs(intent);
    }

    //endregion

    // region Permissions

    @Override
    public void onCancel(final boolean cancelled) {
        // When not cancelled, the app is initialized again and the main routing starts. The
        // activity finishes either way.
        if (cancelled == false) {
            AppBase.instance().init();
            startMainActivity();
        }

        finish();
    }

    @Override
    public void onOk() {
        final String[] perms = permissions.getInvalidPermissions();

        // If fine location is among the permissions, an explanatory message comes first. The
        // request is sent only on its positive button, and the other buttons leave it unsent.
        for (final String perm : perms) {
            if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                final DialogMessage dialog = new DialogMessage();
                dialog.setParams(getString(R.string.msg_location_permission_next), R.string.label_ok);
                dialog.setOnDialogMessageListener(new DialogMessage.DialogMessageInterface() {

                    @Override
                    public void onPositive() {
                        onOkNext(perms);
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onChecked(final boolean selected) {

                    }
                });

                dialog.show(getFragmentManager(), "LocationPermission");
                return;
            }
        }

        onOkNext(perms);
    }

    private void onOkNext(final String[] perms) {
        // REQUEST_PERMISSIONS is the request code under which the permission results are reported.
        requestPermissions(perms, REQUEST_PERMISSIONS);
    }

    //endregion

    // region System Alerts

    private void askForSystemAlerts() {
        final LayoutInflater layoutInflater = getLayoutInflater();
        final View title = DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, getString(R.string.app_name));

        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage("\n" + getString(R.string.msg_request_system_alerts))
            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface DialogInterface, final int i) {
                    requestForSystemAlerts();
                }
            }).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final android.content.DialogInterface DialogInterface, final int i) {
                    declineSystemAlerts();
                }
            }).setCustomTitle(title).create();
        // Back presses and outside touches are blocked, so the user must answer yes or no.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void requestForSystemAlerts() {
        // The overlay settings screen opens only when drawing over other apps is not yet allowed.
        // If it is already allowed, nothing happens.
        if (!Settings.canDrawOverlays(this)) {
            final Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            openActivityForResult(myIntent, 10001);
        }
    }

    private void declineSystemAlerts() {
        // Declining records the choice in the preferences, starts the main routing and closes this
        // activity.
        Preferences.instance().setAskForSystemAlerts(true);
        startMainActivity();
        super.finish();
    }

    // endregion

    // region Run

    private void runApp() {
        // Any running adventure simulation is stopped before a new route is chosen.
        ActivityMap.stopAdventureSimulation();

        // A false result means the license screen is scheduled, so this activity must stay open to
        // receive its result.
        if (!startMainActivity()) {
            return;
        }

        finish();
    }

    private boolean startMainActivity() {

        // When the flag is set, products are validated and adventures are made visible before any
        // screen is chosen.
        if (Preferences.instance().getShowLicenseAgreement()) {
            AppBase.instance().validateProducts();
            Preferences.instance().setAdventuresVisible(true);

            // The original launch intent is checked again here, because this method is also
            // reached after the license screen and from onCancel.
            if (executeArgs(getIntent())) { //arguments were handled
                return true;
            }

            boolean goToMap;
            Class<?> toActivity;
            boolean cleanStartupCommand;

            // The configuration forces the map first. After that, an active tracking session also
            // goes to the map but leaves the started-from-start flag as it was. Otherwise the
            // user's preference decides.
            if (Shared.getConfig().goToMap()) {
                goToMap = true;
                cleanStartupCommand = true;
            } else {
                if (Tracker.tracking()) {
                    //Start in map form.
                    goToMap = true;
                    cleanStartupCommand = false;
                } else {
                    goToMap = Preferences.instance().getGoToMap();
                    cleanStartupCommand = true;
                }
            }

            if (goToMap) {

                if (cleanStartupCommand) {
                    AppBase.setStartedFromStart(false);
                }

                toActivity = getMainClass();
            } else {
                //Display start form.
                AppBase.setStartedFromStart(true);
                toActivity = ActivityStart.class;
            }

            startActivity(new Intent(this, toActivity));
        } else {

            // The license screen opens 500 ms later on the main thread under request code 5001.
            // False is returned so that runApp does not finish the activity.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivityForResult(new Intent(ActivityMainBase.this, ActivityLicense.class), 5001);
                }
            }, 500);

            return false;
        }

        return true;
    }

    //endregion

    // region On Result

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for 5001 is acted on here. A cancelled license screen leaves this
        // activity open without routing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5001) {
                runApp();
            }
        }
    }

    /**
     * The activity opened when startup goes straight to the map.
     */
    public abstract Class<?> getMainClass();
    //endregion

    // region Shortcuts
    private Intent shareLocation() {
        // Each shortcut action maps to one screen, built with the shared top-intent helper.
        // onCreate starts that screen and then finishes.
        return Shared.createTopIntent(this, ActivityShareLocation.class);
    }

    private Intent createWayPoint() {
        return Shared.createTopIntent(this, ActivityWayPoint.class);
    }

    private Intent viewUserStatistics() {
        return Shared.createTopIntent(this, ActivityUserStatictics.class);
    }
    //endregion
}
