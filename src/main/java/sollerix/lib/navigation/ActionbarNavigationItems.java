/*
 * A named list type for the action bar navigation items, adding nothing to ArrayList.
 */
package sollerix.lib.navigation;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ActionbarNavigationItems extends ArrayList<ActionbarNavigationItem>{}
