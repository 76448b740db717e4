/*
 * Adapts an ActionbarNavigationItems list for a spinner-style navigation. getView draws the
 * collapsed row with the title and the subtitle, or the description when the subtitle is null.
 * getDropDownView draws the list rows and picks a distinct layout for the row whose id equals the
 * selected id. setSelected and setSubtitle change state and call notifyDataSetChanged so the
 * widget redraws. Ids come from the items themselves, so they differ from positions.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionbarNavigationAdapter extends BaseAdapter {

    private final LayoutInflater            inflater    ;
    /**
     * Fixed at construction; it chooses between the icon and the plain layouts for the collapsed
     * view.
     */
    private final boolean                   displayIcon ;
    private final ActionbarNavigationItems  items       ;
    public ActionbarNavigationAdapter(Context context, ActionbarNavigationItems items, boolean showIcons) {
        inflater    = LayoutInflater.from(context);
        this.items  = items;
        displayIcon = showIcons;
    }
    /**
     * Id of the selected item, compared with item ids rather than positions; it is 0 until
     * setSelected is called.
     */
    private long selected;
    public void setSelected(long selected) {
        this.selected = selected;
        super.notifyDataSetChanged();
    }
    public void setSubtitle(int itemId, String subtitle) {
        // Only the first item with a matching id receives the subtitle. If none matches, the list
        // is unchanged but is still redrawn.
        for(ActionbarNavigationItem item : items) {
            if(item.getId()==itemId) {
                item.setSubTitle(subtitle);
                break;
            }
        }
        super.notifyDataSetChanged();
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
    public View getView(int position, View view, ViewGroup parent)  {
        if (view == null) {
            // The layout depends only on displayIcon, which never changes, so any recycled view
            // already has the right layout.
            view = inflater.inflate(displayIcon ? R.layout.actionbar_navigation_item_icon : R.layout.actionbar_navigation_item, null);
        }
        ActionbarNavigationItem item = (ActionbarNavigationItem)getItem(position);
        ((TextView)view.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView)view.findViewById(R.id.txtSubTitle)).setText(item.getSubtitle()==null ? item.getDescription(): item.getSubtitle());
        if(displayIcon)
            ((ImageView)view.findViewById(R.id.imageView)).setImageDrawable(item.getIcon());
        return view;
    }
    @Override
    public View getDropDownView(int position, View value, ViewGroup parent)  {
        ActionbarNavigationItem item = (ActionbarNavigationItem)getItem(position);
        Holder holder = null;
        // A recycled row is kept only when its holder records the same item id; otherwise a new
        // row is inflated.
        if (value != null) {
            holder = (Holder)value.getTag();
            if(holder.id != item.getId())
                value = null;
        }
        if (value == null) {
            value = inflater.inflate(selected==item.getId() ? R.layout.actionbar_navigation_item_dropdown_seleted : R.layout.actionbar_navigation_item_dropdown, null);
            holder = new Holder();
            // The long id is narrowed to int for the holder, and the comparison above widens it
            // back.
            holder.id    = (int)item.getId();
            holder.img   = (ImageView)value.findViewById(R.id.imageView);
            holder.name  = (TextView)value.findViewById(R.id.txtTitle);
            holder.desc  = (TextView)value.findViewById(R.id.txtDescr);
            value.setTag(holder);
        }
        holder.img.setImageDrawable(item.getIcon());
        holder.name.setText(item.getTitle());
        holder.desc.setText(item.getDescription());
        return value;
    }
    /**
     * Caches a row's views together with the id of the item the row was built for.
     */
    private static class Holder {
        int         id   ;
        ImageView   img  ;
        TextView    name ;
        TextView    desc ;
    }
}
