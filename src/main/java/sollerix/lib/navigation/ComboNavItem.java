/*
 * A drawer entry that hosts a Spinner bound to a ComboAdapter and reports each spinner pick to one
 * ComboNavItemListener. The adapter and selection are stored first and applied whenever getView
 * finds the spinner, so calling setValues before the view exists only records them. selectedIndex
 * holds the last applied or user-picked position and is reapplied on each getView.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ComboNavItem extends NavDrawerItem {

    public interface ComboNavItemListener { void onSelectedItemChanged(ComboAdapter adapter, int position); }

    @Override
    public long getId() {
        // Shares the separator id that the other non-menu drawer entries in this package also
        // return.
        return R.id.action_sep;
    }

    private Spinner spinner ;
    private final int resId = R.layout.list_item_nav_tracking_type;
    private ComboAdapter values    ;
    private int selectedIndex      ;

    public ComboNavItem(ComboAdapter adapter, int selected) {
        // With no spinner yet, the call below only stores the adapter and the clamped index.
        selectedIndex = -1;
        setValues(adapter, selected);
        selectedIndex = selected;
    }

    @Override
    public View getView(Context context, int position, View view, ViewGroup parent)  {
        // A view is reused only when its id equals the layout resource id; otherwise a fresh one
        // is inflated.
        if(view==null || view.getId()!=resId)	{
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(resId, null);
        }
        spinner		 =	(Spinner)view.findViewById(R.id.spinData);
        setValues(selectedIndex);
        return view;
    }

    public void setValues(ComboAdapter adapter, int selected) {
        // An index past the end falls back to the first entry, so 5 with 3 entries becomes 0.
        // Negative values pass through unchanged.
        if(selected > (adapter.getCount()-1))
            selected = 0;
        values = adapter;
        setValues(selected);
        selectedIndex = selected;
    }
    private void setValues(int selected) {
        if(values==null)
            return;

        if(spinner==null)
            return;

        if(selected > (values.getCount()-1)) {
            selected = 0;
        }
        spinner.setAdapter(values);
        // A negative index leaves the spinner's current selection as it is.
        if(selected >= 0) {
            try {
                spinner.setSelection(selected);
            } catch (Exception e) {
            }
        }
        selectedIndex = selected;

        // Attached after the selection is set, and each call replaces the previous listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                raiseOnSelectedItemChanged(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    private void raiseOnSelectedItemChanged(int selectedIndex) {
        // Stored before the listener is notified, so a later getView restores the user's pick.
        this.selectedIndex = selectedIndex;
        if(listener==null)
            return;
        listener.onSelectedItemChanged(values, selectedIndex);
    }
    private ComboNavItemListener listener;
    public void setOnComboNavItemListener(ComboNavItemListener listener) { this.listener = listener; }
}
