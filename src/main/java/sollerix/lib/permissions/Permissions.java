/*
 * Holds the app's runtime permissions as a list and derives two flags from their status: valid,
 * false when any critical permission is denied, and validOptional, false when any denied
 * permission is not recorded as asked. The constructor fills the list for the running API level
 * and runs refresh, which queries the activity and the asked flags stored in Preferences. setAsked
 * and initRequest write those flags back after a request. Below API 23 no list is built and both
 * flags start true.
 */
package sollerix.lib.permissions;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.Manifest;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class Permissions extends ArrayList<Permission> {

    private FragmentActivity activity;
    private boolean valid;
    private boolean validOptional;

    private final boolean oldApi;

    public Permissions(FragmentActivity activity) {

        // Runtime permissions exist from API 23 (M); below it the list stays empty and activity
        // stays null, so later methods check oldApi before using it.
        oldApi = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

        if(oldApi) {
            valid = true;
            validOptional = true;
        } else {
            this.activity = activity;
            init();
            refresh();
        }
    }

    public void refresh() {

        if (oldApi) {
            return;
        }

        // Both flags start true and each denied permission can only clear them.
        Preferences pref = Preferences.instance();
        valid = true;
        validOptional = true;
        for(Permission perm : this) {
                // checkSelfPermission returns 0 when granted and -1 when denied, which
                // setPermission maps to Granted or Denied.
                perm.setPermission(activity.checkSelfPermission(perm.getValue()));
                if(!perm.isGranted()) {
                    boolean asked = pref.getPermissionAsked((perm.getValue()));
                    if(!asked) {
                        validOptional = false;
                    }

                    if (perm.isCritical()) {
                        valid = false;
                    } else {
                        if(!asked) {
                            // A non-critical permission the user already declined also counts as
                            // asked when the platform would show a rationale for it.
                            asked = activity.shouldShowRequestPermissionRationale(perm.getValue());
                        }
                    }
                    // Granted permissions keep whatever asked flag they had before.
                    perm.setAsked(asked);

                }
        }
    }

    public void setAsked(){
        Preferences pref = Preferences.instance();
        for(Permission perm : this) {
            // Only denied non-critical permissions are stored as asked, so the next refresh no
            // longer clears validOptional for them.
            if(!perm.isGranted()&&!perm.isCritical()) {
                pref.setPermissionAsked((perm.getValue()),true);
            }
        }
    }

    public void initRequest(String[] permissions, int[] grantResults, boolean asked){
        Preferences pref = Preferences.instance();
        /* If request is cancelled, the result arrays are empty.*/
        for(int i=0; i<permissions.length; i++) {
            // For each returned entry the inner loop stores the asked value for every non-critical
            // permission, not only the matching one; empty arrays from a cancelled request skip
            // both loops and leave statuses unchanged.
            for (Permission perm : this) {
                if(permissions[i].equals(perm.getValue())) {
                    perm.setPermission(grantResults[i]);
                }
                if(!perm.isCritical()) {
                    pref.setPermissionAsked(perm.getValue(), asked);
                }
            }
        }
        // valid is recomputed from scratch here, while validOptional can only be cleared in this
        // method.
        valid = true;
        for(Permission perm : this) {
                if(!perm.isGranted()) {
                    validOptional = false;
                    if (perm.isCritical()) {
                        if (!perm.isGranted()) {
                            valid = false;
                        }
                    }
                }
        }
    }

    public String[] getInvalidPermissions(){
        return getInvalidPermissions(true);
    }

    /**
     * Collects the name of every permission not granted, in list order; the array is empty when
     * all are granted.
     */
    public String[] getInvalidPermissions(boolean critical) {
        List<String> permissions = new ArrayList<>();
        for(Permission perm : this) {
            if(!perm.isGranted()) {
                permissions.add(perm.getValue());
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isValidOptional() { return validOptional;}

    private void addPermision(String p, boolean critical, int descriptionId) {
        super.add(new Permission(p, critical, descriptionId));
    }

    private void init() {
        // Write external starage
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // Below API 30 (R) writing external storage needs a runtime grant and is treated as
            // required.
            addPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, R.string.permission_external_storage);
        }

        // Location
        addPermision(Manifest.permission.ACCESS_FINE_LOCATION,true, R.string.permission_location);

        // Location background
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            // Background location is added only on API 29 (Q) exactly, and is optional.
            addPermision(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false, R.string.permission_location_background);
        }
        // Post notifications
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            addPermision(Manifest.permission.POST_NOTIFICATIONS, true, R.string.permission_post_notification);
        }
    }

    /**
     * Linear search by permission name; null when the name is not tracked at this API level.
     */
    public Permission get(String val) {
        for (Permission perm: this){
            if(perm.getValue().equals(val)) {
                return perm;
            }
        }
        return null;
    }

    /**
     * Untracked names read as false, except below API 23, where every name reads as true.
     */
    public boolean getProperty(String val) {
        // If old api, does not need permissions.
        if (oldApi) {
            return true;
        }
        Permission permission = get(val);

        if (permission == null) {
            return false;
        } else return permission.isGranted();
    }

    /**
     * Below API 23 the list is empty, so this returns false there.
     */
    public boolean isGpsEnabled() {
        for (Permission perm: this) {
            if(perm.getValue().equals(Manifest.permission.ACCESS_FINE_LOCATION))
                return perm.isGranted();
        }
        return false;
    }
}
