/*
 * Backs a list of adventure items in which items without an adventure render as empty views, and
 * gives each adventure row a favorite toggle and a popup menu of actions. It also reports totals
 * over the list (length, ascent, descent) and whether all or none of the adventures are visible,
 * skipping items that have no adventure. Done and favorite toggles flip the in-memory flag, write
 * it to the `adventures` table, redraw the list and notify `ActivityMap`; `setAdventure` copies
 * those flags from an adventure changed elsewhere. Map, navigation and info actions go to an
 * `AdventureAction` taken from the context when it implements that interface, while tile downloads
 * go to a separately registered `ActionListener`.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.AdventureListItems;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureRegionAdapter extends BaseAdapter implements IAdventureAdapter {
    private Context context;
    private LayoutInflater inflater;
    private AdventureListItems list;
    private NumberFormat format;
    private String ascentFormat;
    private String actionDoneAdd;
    private String actionDoneRemove;
    private String actionDownloadMap;
    private final String actionShowToMap;
    private final String actionGoto;
    private final String action_info;

    public AdventureRegionAdapter(Context context, AdventureListItems list) {
        this.context = context;
        // The hosting context doubles as the action listener only if it implements
        // `AdventureAction`; otherwise the field stays null and the show, navigate and info
        // actions do nothing.
        if (context instanceof AdventureAction) {
            adventureActionListener = (AdventureAction) context;
        }
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        ascentFormat = context.getString(R.string.label_ascent_time);
        format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);

        actionDoneAdd = context.getString(R.string.action_done_add);
        actionDoneRemove = context.getString(R.string.action_done_remove);
        actionDownloadMap = context.getString(R.string.action_map_download);
        actionShowToMap = context.getString(R.string.action_show_to_map);
        actionGoto = context.getString(R.string.action_goto_point);
        action_info = context.getString(R.string.action_info);
    }

    /**
     * Sums the length of every item that has an adventure; separators add nothing, and an empty
     * list gives 0.
     */
    @Override
    public long getLength() {
        long ret = 0;
        for (AdventureListItem item : list) {
            if (item.getAdventure() != null)
                ret += item.getAdventure().getLength();
        }

        return ret;
    }

    @Override
    public int getAscent() {
        int ret = 0;
        for (AdventureListItem item : list) {
            if (item.getAdventure() != null)
                ret += item.getAdventure().getAscent();
        }

        return ret;
    }

    @Override
    public int getDescent() {
        int ret = 0;
        for (AdventureListItem item : list) {
            if (item.getAdventure() != null)
                ret += item.getAdventure().getDescent();
        }

        return ret;
    }

    @Override
    public boolean isAllShown() {
        for (AdventureListItem item : list) {
            Adventure adventure = item.getAdventure();
            if (adventure != null && !adventure.isVisible())
                return false;
        }

        return true;
    }

    @Override
    public boolean isAllHidden() {
        for (AdventureListItem item : list) {
            Adventure adventure = item.getAdventure();
            if (adventure != null && adventure.isVisible())
                return false;
        }

        return true;
    }

    /**
     * Joins the `getId` values of non-separator items with commas, for example "4,9" for
     * adventures with ids 4 and 9, or an empty string when there are none.
     */
    public String getIds() {
        String ret = "";

        for (AdventureListItem item : list) {
            if (!item.getSeparator()) {
                if (ret.length() > 0)
                    ret += ",";

                ret += Long.toString(item.getAdventure().getId());
            }
        }

        return ret;
    }


    @Override
    public int getCount() {
        return (list.size());
    }

    @Override
    public Object getItem(int location) {
        return (list.get(location));
    }

    @Override
    public long getItemId(int location) {
        AdventureListItem item = list.get(location);
        // Separators get the negated position as their id, for example -3 at position 3, while
        // adventure rows use their database id.
        if (item.getSeparator())
            return -location;
        else
            return item.getAdventure().getDbId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows without an adventure get an empty view here, so no content is shown for them by
        // this method.
        final Adventure adv = list.get(position).getAdventure();
        // A new empty view is returned on each call for such items and carries no holder tag.
        if (adv == null)
            return new View(context);

        // Reuse the recycled row only if it still shows the same adventure
        Holder holder = null;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            // A null tag is also rejected here, which covers the empty views returned for items
            // without an adventure.
            if (holder == null || holder.id != adv.getDbId()) {
                convertView = null;
                holder = null;
            }
        }
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder.imgMore = (ImageView) convertView.findViewById(R.id.imgMore);
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.imgSign = (ImageView) convertView.findViewById(R.id.imgSign);
            holder.imgDirection = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);

            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.txtDescent = (TextView) convertView.findViewById(R.id.txtDescent);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);

            // The id text view is looked up only when `Debug.ids()` is on, so `txtId` is null
            // otherwise.
            if (Debug.ids())
                holder.txtId = (TextView) convertView.findViewById(R.id.txtId);
        }

        holder.txtName.setText(adv.getName());
        holder.txtLength.setText(TrackingData.getDistanceString(adv.getLength()));
        holder.txtTime.setText(getAscentTime(adv.getAscentTime()));
        holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adv, SvgBitmap.ViewType.Big));
        holder.imgSign.setImageDrawable(TrailSigns.getDrawable(adv.getMarker()));
        holder.imgDirection.setImageResource(adv.getLoop().getIcoDark());
        if (holder.txtAscent != null) holder.txtAscent.setText(TrackingData.getAltitudeString(adv.getAscent()));
        if (holder.txtDescent != null) holder.txtDescent.setText(TrackingData.getAltitudeString(Math.abs(adv.getDescent())));

        holder.favorite.setImageResource(adv.getFavoriteIcon());
        // Both click listeners are set again on every bind so they act on the adventure captured
        // in this call.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(adv);
            }
        });

        holder.imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                // The done entries reuse the favorites menu ids; both ids are routed to
                // `toggleDone` below.
                if(adv.isDone())
                    popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, actionDoneRemove);
                else
                    popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, actionDoneAdd);
                popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, actionShowToMap);
                popup.getMenu().add(Menu.NONE, R.id.actions_poi_navigate, Menu.NONE, actionGoto);
                popup.getMenu().add(Menu.NONE, R.id.action_map_download, Menu.NONE, actionDownloadMap);
                // The info entry is offered only when the adventure has a link reference.
                if(adv.getLinkRef() != null)
                    popup.getMenu().add(Menu.NONE, R.id.action_info, Menu.NONE, action_info);

                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int action = item.getItemId();
                        if (action == R.id.action_favorites_add) {
                            toggleDone(adv);
                        } else if (action == R.id.action_favorites_remove) {
                            toggleDone(adv);
                        } else if (action == R.id.action_map_download) {
                            downloadTiles(adv.getId());
                        } else if (action == R.id.action_location_center) {
                            showToMap(adv);
                        } else if (action == R.id.actions_poi_navigate) {
                            navigate(adv);
                        } else if (action == R.id.action_info) {
                            info(adv);
                        }

                        // Every click is reported as handled, including ids not matched above.
                        return true;
                    }
                });
            }
        });

        holder.id = adv.getDbId();
        convertView.setTag(holder);

        return convertView;
    }

    private void showToMap(Adventure adventure) {
        if (adventureActionListener != null) {
            // Show-on-map is delivered through `onShowDetails` with 0 as the second argument;
            // `navigate` passes 0 the same way.
            adventureActionListener.onShowDetails(adventure, 0);
        }
    }

    private void navigate(Adventure adventure) {
        if (adventureActionListener != null) {
            adventureActionListener.onNavigate(adventure, 0);
        }
    }

    private void info(Adventure adventure) {
        if (adventureActionListener != null) {
            adventureActionListener.onShowInfo(adventure);
        }
    }

    /**
     * The in-memory flag is flipped first so the update writes the new value. The list is then
     * redrawn, and `ActivityMap` receives both current flags. A writable database is opened and
     * closed for each toggle.
     */
    private void toggleDone(Adventure adventure) {
        adventure.setDone(!adventure.isDone());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update adventures set is_done = " + (adventure.isDone() ? "1" : "0") + " where _id = " + adventure.getDbId());
        db.close();

        super.notifyDataSetChanged();

        ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Same sequence as `toggleDone`, but applied to the favorite flag and the `favorite` column.
     */
    private void toggleFavorite(Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0") + " where _id = " + adventure.getDbId());
        db.close();

        super.notifyDataSetChanged();

        ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    private String getAscentTime(long sec) {
        // Zero seconds is shown as "-". Other values split as in the example 125 → 2 minutes, 5
        // seconds.
        if (sec == 0)
            return "-";

        long minutes = (sec - (sec % 60)) / 60;
        long seconds = sec - 60 * minutes;
        return String.format(ascentFormat, minutes, seconds);
    }

    /**
     * Matches on `getId` rather than the database id, updates only the first match and redraws
     * only when one is found; an unknown adventure leaves the list untouched.
     */
    public void setAdventure(Adventure adventure) {
        for (AdventureListItem item : list) {
            if (item.getSeparator())
                continue;

            Adventure adv = item.getAdventure();
            if (adv.getId() == adventure.getId()) {
                adv.setDone(adventure.isDone());
                adv.setFavorite(adventure.isFavorite());
                super.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Download requests are dropped silently when no `ActionListener` has been set.
     */
    private void downloadTiles(long adventureId) {
        if (this.listener == null)
            return;
        this.listener.onDownload(adventureId);
    }

    private ActionListener listener;

    public interface ActionListener {
        void onDownload(long it);
    }

    public void setOnActionListener(ActionListener listener) {
        this.listener = listener;
    }

    AdventureAction adventureActionListener = null;

    public interface AdventureAction {
        void addToFavorites(Adventure adventure);
        void removeFromFavorites(Adventure adventure);
        void onShowInfo(Adventure adventure);
        void onShowDetails(Adventure adventure, int id);
        void onNavigate(Adventure adventure, int id);
    }

    /**
     * Caches the row's child views plus the database id of the bound adventure, which `getView`
     * checks before reusing a recycled row.
     */
    private static class Holder {
        ImageView imgMore;
        ImageView imgType;
        ImageView imgSign;
        ImageView imgDirection;
        TextView txtName;
        TextView txtId;
        TextView txtLength;
        TextView txtTime;
        TextView txtAscent;
        TextView txtDescent;
        ImageView favorite;
        long id;
    }

}
