/*
 * Holds ComboValue entries for a navigation combo, draws each one as an icon-and-text row, and
 * finds entries by identity. The selected field is a plain stored index that this class does not
 * use when drawing.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivitiesComboValues extends ComboValues {
    public int selected = 0;

    public View getView(LayoutInflater inflater, int position, View view, ViewGroup parent) {
        ComboValue v = null;
        try {
            v = super.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(view==null)	{
            view = inflater.inflate(R.layout.list_item_nav_tracking_item, null);
            // The selector background is set only on freshly inflated rows; recycled rows already
            // carry it.
            view.setBackgroundResource(R.drawable.listview_selector);
        }

        ImageView   imgMenu     		    = (ImageView)view.findViewById(R.id.imgMenu);
        TextView    txtTitle     		    = (TextView)view.findViewById(R.id.txtTitle);

        // Both values are resource ids taken from the entry, not literal text or drawables.
        imgMenu.setImageResource(v.getImageId());
        txtTitle.setText(v.getTextId());

        return view;
    }
    /**
     * Compares by reference (==), not equals. When nothing matches the result is 0, the same as a
     * match at the first position.
     */
    public int getSelectedIndex(Object selItem) {
        int pos = 0;
        for(int x = 0; x<super.size(); x++) {
            try {
                ComboValue val = super.get(x);
                if (val == selItem) {
                    pos = x;
                    break;
                }
            }
            catch (Exception e) {
                continue;
            }
        }
        return pos;
    }
    public int getSelected() {
        return selected;
    }
    public void setSelected(int selected) {
        this.selected = selected;
    }
    private static final long serialVersionUID = 799174558655835457L;
}
