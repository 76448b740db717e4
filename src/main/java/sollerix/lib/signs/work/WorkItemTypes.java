/*
 * Spinner adapter over an Items list whose entries hold an id, a text and an icon id. Positions
 * follow the order entries were added, while getItemId and getSelectedIndex work with the ids, so
 * callers can map a stored id to a position. A complex adapter uses the icon layouts and
 * highlights the selected position in drop-downs; the plain one shows text only.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class WorkItemTypes extends BaseAdapter implements SpinnerAdapter
{
    private final LayoutInflater inflater;
    private final Items items;
    /**
     * Chooses the icon layouts, with imgType and txtName views, instead of the text-only layout
     * with txtValue.
     */
    private final boolean complex;
    /**
     * Position highlighted in drop-downs. It starts at 0 and changes only through setSelected.
     */
    private int selected;

    private static class Holder
    {
        int id;
        TextView txt;
        ImageView ico;
    }

    public WorkItemTypes(Context context, Items items)
    {
        this(context, items, false);
    }

    public WorkItemTypes(Context context, Items items, boolean complex)
    {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.complex = complex;
    }

    public void setSelected(int selected)
    {
        this.selected = selected;
    }

    /**
     * Returns the first position whose id equals value, or -1 when none does; for ids 1, 2, 3, a
     * value of 3 gives 2.
     */
    public int getSelectedIndex(int value)
    {
        for (int index = 0; index < items.size(); index++)
        {
            if (items.get(index).getId() == value)
                return index;
        }
        return -1;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    /**
     * Reports the entry's own id, not its position.
     */
    @Override
    public long getItemId(int i)
    {
        return items.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, false);
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, boolean dropDown)
    {
        if (position > 91)
            position -= 91;

        Holder holder = null;

        // A recycled view is kept only if it was built for this same position; otherwise a new one
        // is inflated, so each view keeps the layout chosen for its position.
        if (convertView != null)
        {
            holder = (Holder)convertView.getTag();

            if (holder.id != position)
                convertView = null;
        }
        boolean hilite = false;

        // Only drop-down rows within range can be highlighted; the closed spinner view never is.
        if (dropDown && position < items.size())
            hilite = selected == position;

        if (convertView == null)
        {
            int resourceId = R.layout.list_item_simple;

            if (complex)
                resourceId = hilite ? R.layout.list_item_point_ico_selected : R.layout.list_item_point_ico;

            convertView = inflater.inflate(resourceId, null);
            holder = new Holder();
            holder.id = position;

            if (complex)
            {
                holder.ico = (ImageView) convertView.findViewById(R.id.imgType);
                holder.txt = (TextView) convertView.findViewById(R.id.txtName);
            }
            else
                holder.txt = (TextView) convertView.findViewById(R.id.txtValue);
            convertView.setTag(holder);
        }

        // Positions past the end still get a view, but no text or icon is set on it here.
        if (position < items.size())
        {
            holder.txt.setText(items.get(position).getText());

            if (complex)
                holder.ico.setImageResource(items.get(position).getIconId());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, true);
    }

    /**
     * Stores the id with the entry and does not use it as an index, so add(2, ...) on an empty
     * list puts the entry at position 0. The private constructor leaves create() as the only way
     * to build one.
     */
    public static class Items extends ArrayList<Item>
    {
        public static Items create()
        {
            return new Items();
        }

        public Item add(int id, String text)
        {
            return add(id, text, 0);
        }

        /**
         * The two-argument add stores icon id 0; only complex adapters read the icon.
         */
        public Item add(int id, String text, int icoId)
        {
            Item item = new Item(id, text, icoId);
            super.add(item);
            return item;
        }

        private Items() {}
    }

    public static class Item
    {
        Item(int id, String text)
        {
            this(id, text, 0);
        }

        Item(int id, String text, int icoId)
        {
            this.id = id;
            this.text = text;
            this.icoId = icoId;
        }

        private final int id;
        private final String text;
        private final int icoId;

        public int getId()
        {
            return id;
        }

        public String getText()
        {
            return text;
        }

        public int getIconId()
        {
            return icoId;
        }
    }
}
