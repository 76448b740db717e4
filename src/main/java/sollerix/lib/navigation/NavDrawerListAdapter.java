/*
 * Adapts a list of NavDrawerItem to the drawer's ListView. Each row's view comes from its item,
 * and the item's id serves as the list id. The list is stored by reference, so later changes to it
 * show after notifyDataSetChanged.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Drawer list adapter; each item builds its own row view.
 */
public class NavDrawerListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<NavDrawerItem> items;
    private final boolean disableSeparators;

    /**
     * @param disableSeparators rows without an action (separators, sub menus, combos) are not
     *                          clickable as list rows; their own views still take touches
     */
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items, boolean disableSeparators) {
        this.context = context;
        this.items = items;
        this.disableSeparators = disableSeparators;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for every row.
        return !disableSeparators;
    }

    @Override
    public boolean isEnabled(int position) {
        // When separators are enabled, every row is clickable. Otherwise every row is clickable
        // except those whose id is R.id.action_sep.
        return !disableSeparators || items.get(position).getId() != R.id.action_sep;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The position is passed on, so an item can tell where it sits in the list.
        return items.get(position).getView(context, position, view, parent);
    }
}
