/*
 * Adds a runtime-permission pass to the base screen. onCreate builds the shared Permissions
 * holder. onResume refreshes it and, the first time something is missing, shows DialogPermissions.
 * onRequestPermissionsResult stores the system's answers back into the same holder. A screen that
 * implements the dialog's listener handles both the OK step and the final outcome itself; any
 * other screen gets an anonymous listener that only asks the system for the permissions still
 * missing.
 */
package sollerix.lib;

import sollerix.lib.activities.DialogPermissions;
import sollerix.lib.permissions.Permissions;

import android.os.Bundle;

/**
 * Base of the main screens: on top of BaseActivity it checks the runtime permissions, shows
 * DialogPermissions while some are missing and records the answers, and it offers the accurate
 * GPS check that recording needs.
 */
public class BaseActivityWithResults extends BaseActivity {

    /**
     * Created in onCreate; onRequestPermissionsResult checks it for null before using it.
     */
    protected Permissions permissions;
    /**
     * Set the first time the dialog is shown and never cleared here, so each activity instance
     * shows it at most once, even after a decline.
     */
    private boolean permissionsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = new Permissions(this);
    }

    /**
     * The dialog is shown once per screen while a permission is missing and not yet declined; a
     * screen that implements the dialog's listener answers it, otherwise OK asks the system.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before the check means permissions granted in system settings while the
        // screen was away count as granted.
        permissions.refresh();
        if (permissionsShown || super.isFinishing() || (permissions.isValid() && permissions.isValidOptional()))
            return;
        permissionsShown = true;
        DialogPermissions dialog = new DialogPermissions();
        if (this instanceof DialogPermissions.PermissionRequestListener) {
            dialog.setParams(permissions);
        } else {
            dialog.setParams(permissions, new DialogPermissions.PermissionRequestListener() {
                @Override
                public void onOk() {
                    // Only the missing permissions are requested, under REQUEST_PERMISSIONS, so
                    // onRequestPermissionsResult below picks up the answer.
                    BaseActivityWithResults.super.requestPermissions(permissions.getInvalidPermissions(), REQUEST_PERMISSIONS);
                }

                // Declining does nothing here; because permissionsShown stays true, the dialog is
                // not offered again on later resumes.
                @Override
                public void onCancel(boolean sendException) {
                }
            });
        }
        dialog.show(super.getSupportFragmentManager(), "DialogPermissions");
    }

    /**
     * Records the answers; a screen that asked through the dialog hears, like on cancel, whether
     * critical permissions are still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        // Answers to other request codes are left to the superclass call above.
        if (requestCode != REQUEST_PERMISSIONS || permissions == null)
            return;
        permissions.initRequest(perms, grantResults, true);
        // The argument is true when required permissions are still missing after the answers were
        // stored.
        if (this instanceof DialogPermissions.PermissionRequestListener)
            ((DialogPermissions.PermissionRequestListener) this).onCancel(!permissions.isValid());
    }

    /**
     * Screens override this to return true when recording depends on the satellite receiver.
     */
    protected boolean requireGpsAccurated() {
        return false;
    }

    /**
     * True when the satellite receiver is on and allowed; asks once for what is missing when the
     * screen requires it.
     */
    protected boolean useGpsAccurated() {
        return super.useGps(requireGpsAccurated(), false, true);
    }
}
