/*
 * Base of drawer rows. Subclasses supply the id that NavDrawerListAdapter uses as item id and for
 * enabling rows, and they build their own row view, reusing the given one when they can.
 */
package sollerix.lib.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row of the navigation drawer; the id is the menu action it triggers (R.id.action_sep for rows
 * that trigger none).
 */
public abstract class NavDrawerItem {
    public abstract long getId();

    public abstract View getView(Context context, int position, View view, ViewGroup parent);
}
