/*
 * Every switch returns the single constant ENABLED, which is false, so any debug branch a caller
 * guards with these methods never runs.
 */
package sollerix.lib;

/**
 * Developer switches. They are off in every build: no store, tile or photo override applies.
 */
public class Debug {

    private static final boolean ENABLED = false;

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Shows database ids in the lists.
     */
    public static boolean ids() {
        return ENABLED;
    }

    public static boolean overrideStore() {
        return ENABLED;
    }

    public static boolean tileLimit() {
        return ENABLED;
    }

    public static boolean skipPhotos() {
        return ENABLED;
    }

    public static boolean dontDownloadTiles() {
        return ENABLED;
    }
}
