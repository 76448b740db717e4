/*
 * Exposes a ComboValues list to a Spinner and leaves row drawing and selection lookup to the list
 * itself. Out-of-range positions do not throw: getItem returns null and getItemId returns 0.
 */
package sollerix.lib.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class ComboAdapter extends BaseAdapter implements SpinnerAdapter
{
    private ComboValues items;
    private LayoutInflater inflater;

    public ComboAdapter(Context context, ComboValues items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    public int getSelectedIndex(Object val) {
        return items.getSelectedIndex(val);
    }
    public ComboValues getItems() {
        return items;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        try {
            return items.get(position);
        }
        catch (Exception e) {
            return null;
        }
    }
    @Override
    public long getItemId(int position) {
        if(position < 0 || position >= items.size())
            return 0;
        // The row id is the entry's own getValue result, so ids follow the data rather than the
        // position.
        return items.get(position).getValue();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)  {
        // Drop-down rows are not overridden here, so BaseAdapter's default getDropDownView draws
        // them through this getView as well.
        return items.getView(inflater, position, view, parent);
    }
}
