/*
 * Contract for a drawer toggle. It forwards options-item, sync and configuration calls, controls
 * the title and subtitle, and reports menu invalidation and open-state changes to a listener.
 */
package sollerix.lib.navigation;

import android.content.res.Configuration;
import android.view.MenuItem;

public interface INavigationDrawer {
    boolean onOptionsItemSelectedInner (MenuItem item);
    void syncStateInner();
    void onConfigurationChangedInner(Configuration newConfig);

    void setOnMenuInvalidateListener(MenuIvalidate listener);

    public interface MenuIvalidate {
        void invalidateOptionsMenu (int drawerId, boolean isOpen);
        void onStateChanged        (int drawerId, boolean isOpen);
    }
    void setSubTitle (String val);
    void setTitle    (String val);
    void dontChangeTitles();
}
