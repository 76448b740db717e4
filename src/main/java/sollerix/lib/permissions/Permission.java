/*
 * Models one runtime permission: its name, whether the app treats it as required, a string
 * resource describing it, its last checked status and whether it has been asked for. The status
 * changes only through setPermission, which maps a platform result code to PermissionType.
 */
package sollerix.lib.permissions;

public class Permission {

    private final String value;
    private boolean asked;
    private final boolean critical;
    private final int descriptionId;

    /**
     * Denied until the first check, so isGranted is false for a permission that was never checked.
     */
    private PermissionType permissionType = PermissionType.Denied;

    public Permission(String value, boolean critical, int descriptionId) {
        this.value = value;
        this.critical = critical;
        this.descriptionId = descriptionId;
    }

    public String getValue() {
        return value;
    }

    public boolean isCritical() {
        return critical;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public boolean isGranted() {
        return permissionType == PermissionType.Granted;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public void setPermission(int result) {
        permissionType = PermissionType.fromInt(result);
    }

    public boolean getAsked() {
        return asked;
    }

    public void setAsked(boolean value) {
        asked = value;
    }

    public enum PermissionType {
        /**
         * The numbers match the platform's PERMISSION_DENIED (-1) and PERMISSION_GRANTED (0)
         * result codes.
         */
        Denied(-1), Granted(0);
        private final int value;

        public int getValue() {
            return value;
        }
        /**
         * Linear lookup; any code other than 0 or -1 falls back to Denied.
         */
        public static PermissionType fromInt(int val) {
            for (PermissionType pt: values()) {
                if (pt.getValue() == val)
                    return pt;
            }
            return Denied;
        }

        PermissionType(int value) {
            this.value = value;
        }
    }
}
