/*
 * Supplies the rows of a map-choice selector from a MapListItems list. The closed selector uses a
 * compact layout showing the item's text and type, and the open list uses rows with a separator
 * and an icon. The selected position, set through either setSelected method, decides which row in
 * the open list uses the highlighted layout. Both framework callbacks route to one getView with a
 * flag that picks between the two forms.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.maps.data.adapters.MapListItem;
import sollerix.lib.maps.data.adapters.MapListItems;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MapMenuAdapter extends BaseAdapter {

    private final MapListItems list;
    private final LayoutInflater inflater;
    /**
     * Position drawn with the selected layout in the open list.
     */
    private int selected;

    /**
     * Doesn't call notifyDataSetChanged, so rows already drawn keep their layout until the list
     * redraws.
     */
    public void setSelected(int pos) {

        this.selected = pos;
    }

    /**
     * Selects the first item whose map id equals mapId and returns its position, or -1 when none
     * matches; a redraw is requested only when the selection actually moves.
     */
    public int setSelected(String mapId) {

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).getMapItem().getMapId().equals(mapId)) {

                if (this.selected != i) {
                    this.selected = i;
                    super.notifyDataSetChanged();

                }
                return i;
            }
        }

        return -1;
    }

    public MapMenuAdapter(Context context) {

        inflater = LayoutInflater.from(context);
        list = new MapListItems(false);
    }

    public MapItem getMapItem(int pos) {

        return list.get(pos).getMapItem();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The position doubles as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Draws the closed selector, hence isButton is true; getDropDownView below draws the open
        // list's rows.
        return getView(position, convertView, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, false);
    }

    public View getView(int position, View convertView, boolean isButton) {

        MapListItem item = list.get(position);

        Holder holder = null;

        // A recycled view is reused only if it was built for the same item text and layout, since
        // each row picks its layout by item and selection.
        int layout = isButton ? R.layout.list_item_map_small_top : (this.selected == position ? R.layout.list_item_map_small_selected : R.layout.list_item_map_small);

        if (convertView != null) {

            holder = (Holder) convertView.getTag();
            if (!item.getText().equals(holder.id) || holder.layout != layout) {
                holder = null;
                convertView = null;
            }
        }

        if (convertView == null) {

            // Inflated without a parent, so layout parameters on the layout's root aren't applied.
            convertView = inflater.inflate(layout, null);

            holder = new Holder();
            holder.id = item.getText();
            holder.layout = layout;
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);

            // Button rows hold only the type text, and list rows only the separator and icon, so
            // the other Holder fields stay null for that layout.
            if (isButton)
                holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
            else {
                holder.sep = convertView.findViewById(R.id.sep);
                holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            }

            convertView.setTag(holder);
        }

        holder = (Holder) convertView.getTag();


        holder.txtName.setText(item.getText());

        if (isButton)
            holder.txtType.setText(item.getType());
        else {
            // The separator shows only for header items; INVISIBLE keeps its space in the row.
            holder.sep.setVisibility(item.isHeader() ? View.VISIBLE : View.INVISIBLE);
            int icon = item.getMapItem().getIcon();
            // An icon of 0 leaves the image view as it was.
            if (icon != 0)
                holder.imgType.setImageResource(icon);
        }

        return convertView;
    }

    /**
     * Cached child views, plus the text and layout the row was built for, compared when a view is
     * recycled.
     */
    private static class Holder {

        String id;
        int layout;
        TextView txtName;
        TextView txtType;
        ImageView imgType;
        View sep;
    }


}
