/*
 * Supplies ActivityStart as the main class to the shared main-activity base.
 */
package sollerix.topoguide.greece;

import sollerix.lib.activities.ActivityMainBase;
import sollerix.lib.activities.ActivityStart;

public class ActivityMain extends ActivityMainBase {
    @Override
    public Class<?> getMainClass() {
        return ActivityStart.class;
    }
}
