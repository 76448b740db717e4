/*
 * Collects shared integer codes for app actions and requests, plus bundle argument keys for a
 * region or a site.
 */
package sollerix.lib.appvariant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppCommands {
    public static final int ACTION_NONE = 10000;
    public static final int ACTION_SETTINGS = 10001;
    public static final int ACTION_HELP = 10002;
    public static final int ACTION_SOLLERIX = 10003;
    public static final int ACTION_STORE = 10004;
    public static final int ACTION_REGION = 10005;
    public static final int ACTION_SITE = 10006;
    public static final int ACTION_APP = 10007;
    public static final int ACTION_REGIONS = 10008;
    public static final int ACTION_DOWNLOAD = 10009;

    /**
     * Source retention means the compiler discards this annotation, so nothing can read it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppCommand {
    }
    /**
     * Request codes start at 11001, outside the 10000 to 10009 range of the action codes.
     */
    public static final int REQUEST_STORE = 11001;
    public static final int REQUEST_BUY = 11002;
    public static String ARGS_REGION = "args_region";
    public static String ARGS_SITE = "args_site";
}
