/*
 * Feeds an expandable list in which each group is a sub-region from an AdventuresSubRegions
 * collection and each child is one of that region's adventures. Rows are built with cached holder
 * objects. Taps and popup-menu choices do one of two things. Some flip an adventure's done,
 * favorite or visible flag, write it to the adventures database, call notifyDataSetChanged and ask
 * ActivityMap to refresh. Others hand the adventure to the context's AdventureAction callbacks or
 * to a registered ActionListener. The aggregate methods walk every adventure in every region to
 * sum length, ascent and descent or to test visibility.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventuresSubRegion;
import sollerix.lib.maps.data.adventures.AdventuresSubRegions;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.photos.Photo;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.utils.ResourceImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;

public class AdventureRegionAdapter2 extends BaseExpandableListAdapter implements IAdventureAdapter {

    AdventureRegionAdapter.AdventureAction adventureActionListener = null;

    /**
     * Callbacks for the host: onGotoMap after a region toggle that setVisibility reports as true,
     * and onDownload with the id chosen from a child row's popup menu.
     */
    public static interface ActionListener {
        void onGotoMap ();
        void onDownload (long id);
    }

    /**
     * Null until setOnActionListener is called; downloadTiles and toggleVisibility return early
     * while it is null.
     */
    private ActionListener listener;

    private final Context context;
    /**
     * Used only for the debug id label, with no fraction digits and the default locale's grouping.
     */
    private final NumberFormat format;
    private final String ascentFormat;
    private final String noRegion;
    private final LayoutInflater inflater;
    private final String actionDoneAdd;
    private final String actionDoneRemove;
    private final String actionDownloadMap;
    private final String actionShowToMap;
    private final String actionGoto;
    private final String action_info;
    private final AdventuresSubRegions regions;
    /**
     * Fallback icon for groups whose region has no icon of its own; it stays null when neither
     * constructor branch produces one.
     */
    private Bitmap bitmap;

    public AdventureRegionAdapter2(Context context, AdventuresSubRegions adventures) {
        this.context = context;
        // The isAssignableFrom test on the runtime class acts as an instanceof check, so only a
        // context that implements AdventureAction gets show, navigate and info callbacks;
        // otherwise those three methods do nothing.
        if (AdventureRegionAdapter.AdventureAction.class.isAssignableFrom(context.getClass())) {
            adventureActionListener = (AdventureRegionAdapter.AdventureAction) context;
        }
        inflater = LayoutInflater.from(context);
        ascentFormat = context.getString(R.string.label_ascent_time);
        noRegion = context.getString(R.string.label_no_category);
        format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        actionDoneAdd = context.getString(R.string.action_done_add);
        actionDoneRemove = context.getString(R.string.action_done_remove);
        actionDownloadMap = context.getString(R.string.action_map_download);
        actionShowToMap = context.getString(R.string.action_show_to_map);
        actionGoto = context.getString(R.string.action_goto_point);
        action_info = context.getString(R.string.action_info);
        regions = adventures;

        // For a root tag the icon comes from resources; otherwise an SVG named after the tag is
        // rasterized at small size, but only if its file already exists on disk, as nothing is
        // fetched here.
        String tag = Shared.getConfig().applicationTag();
        if (Shared.getConfig().isRootTag(tag))
            bitmap = ResourceImage.getBitmap(context);
        else {
            Photo no_photo = new Photo(tag + ".svg","https://maps.example/app_mapping/icons/");
            File fno_photo = new File(no_photo.getFileName());
            if (fno_photo.exists()) {
                byte[] blob = Photo.loadPhoto(fno_photo);
                InputStream str = new ByteArrayInputStream(blob);
                bitmap = SvgBitmap.createAndroidBitmap(str, SvgBitmap.ViewType.Small);
                // Any exception from close is ignored; the stream only wraps the in-memory byte
                // array.
                try {
                    str.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Sums getLength of every adventure across all regions; with no adventures the result is 0.
     */
    @Override
    public long getLength() {
        long total = 0;
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure: region.getAdventures()) {
                total += adventure.getLength();
            }
        }
        return total;
    }

    /**
     * Same traversal as getLength, accumulating ascent into an int.
     */
    @Override
    public int getAscent() {
        int total = 0;
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure : region.getAdventures()) {
                total += adventure.getAscent();
            }
        }
        return total;
    }

    @Override
    public int getDescent() {
        // Descents are added as returned, sign included; the child row shows their absolute value
        // instead.
        int total = 0;
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure : region.getAdventures()) {
                total += adventure.getDescent();
            }
        }
        return total;
    }

    /**
     * Returns false at the first hidden adventure; with no adventures it returns true, so
     * isAllShown and isAllHidden can both be true at once.
     */
    @Override
    public boolean isAllShown() {
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure : region.getAdventures()) {
                if (!adventure.isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirror of isAllShown: false at the first visible adventure, true when there are none.
     */
    @Override
    public boolean isAllHidden() {
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure : region.getAdventures()) {
                if (adventure.isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids come from getId, whereas child rows are matched for reuse by getDbId.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        AdventuresSubRegion region = regions.get(groupPosition);
        Adventure adventure = region.getAdventures().get(childPosition);
        return adventure.getId();
    }

    @Override
    public int getGroupCount() {
        return regions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return regions.get(groupPosition).getAdventures().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return regions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return regions.get(groupPosition).getAdventures().get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Cached views for a group row; id records the group position the row was inflated for.
     */
    private static class CatHolder {
        long id;
        ImageView imgExpand;
        ImageView imgView;
        ImageView imgColor;
        TextView text;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final AdventuresSubRegion region = regions.get(groupPosition);
        CatHolder holder = null;
        View current_convert_view = convertView;

        // A recycled group row is reused only if it was built for this same position. The click
        // listener below captures its region once at inflate time, so reusing a row from another
        // position would toggle the wrong region.
        if (current_convert_view != null) {
            holder = (CatHolder) current_convert_view.getTag();
            if (holder == null || holder.id != groupPosition)
                current_convert_view = null;
        }
        if (current_convert_view == null) {
            current_convert_view = inflater.inflate(R.layout.list_item_header_poi, null);
            holder = new CatHolder();
            holder.id = groupPosition;
            holder.imgExpand = current_convert_view.findViewById(R.id.imgExpand);
            holder.imgView = current_convert_view.findViewById(R.id.imgView);
            holder.imgColor = current_convert_view.findViewById(R.id.imgColor);
            holder.text = current_convert_view.findViewById(R.id.txtName);
            current_convert_view.setTag(holder);
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVisibility(region);
                }
            });
        }

        String title = region.getName();
        // A region with a null or empty name shows the no-category label.
        if (title == null || title.length() == 0) title = noRegion;
        holder.text.setText(title);

        holder.imgExpand.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
        // With a single group the show/hide button is made INVISIBLE, keeping its space, so
        // per-region toggling is offered only when there are two or more regions.
        if (getGroupCount() == 1) {
            holder.imgView.setVisibility(View.INVISIBLE);
        } else {
            holder.imgView.setVisibility(View.VISIBLE);
            holder.imgView.setImageResource(region.isVisible() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
        }

        // The region's own icon wins; the shared fallback bitmap is used only when it has none.
        Bitmap bmp = region.getIcon ();
        if (bmp == null) bmp = bitmap;

        holder.imgColor.setImageBitmap(bmp);
        return current_convert_view;
    }

    /**
     * Cached views for an adventure row; id holds the database id of the adventure the row last
     * showed.
     */
    private static class Holder {
        TextView txtId;
        TextView txtName;
        TextView txtLength;
        TextView txtTime;
        TextView txtAscent;
        TextView txtDescent;
        ImageView favorite;
        ImageView imgType;
        ImageView imgSign;
        ImageView imgMore;
        ImageView imgDirection;
        long id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Adventure adv = regions.get(groupPosition).getAdventures().get(childPosition);
        // Rows are keyed by the database id, while getChildId and the download action use getId.
        long id = adv.getDbId();

        // A recycled row is kept only if its holder was last bound to this adventure's database
        // id; otherwise a new row is inflated. The holder's id and tag are stored at the end,
        // after every field is bound.
        Holder holder = null;
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            if (holder.id != id) {
                convertView = null;
                holder = null;
            }
        }
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder.imgMore = convertView.findViewById(R.id.imgMore);
            holder.imgType = convertView.findViewById(R.id.imgType);
            holder.imgSign = convertView.findViewById(R.id.imgSign);
            holder.imgDirection = convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.txtName = convertView.findViewById(R.id.txtName);
            holder.txtLength = convertView.findViewById(R.id.txtLength);
            holder.txtTime = convertView.findViewById(R.id.txtTime);
            holder.txtAscent = convertView.findViewById(R.id.txtAscent);
            holder.txtDescent = convertView.findViewById(R.id.txtDescent);
            holder.favorite = convertView.findViewById(R.id.imgFavorite);
            // txtId is looked up only in debug-ids mode, matching the guarded setText further
            // down.
            if (Debug.ids()) {
                holder.txtId = convertView.findViewById(R.id.txtId);
            }
        }

        holder.txtName.setText(adv.getName());
        holder.txtLength.setText(TrackingData.getDistanceString (adv.getLength()));
        holder.txtTime.setText(getAscentTime (adv.getAscentTime()));
        holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adv, SvgBitmap.ViewType.Big));
        holder.imgSign.setImageDrawable(TrailSigns.getDrawable(adv.getMarker()));
        holder.imgDirection.setImageResource(adv.getLoop().getIcoDark());
        // Ascent and descent views are null-checked, so layouts without them still bind; descent
        // is shown as an absolute value.
        if (holder.txtAscent != null) holder.txtAscent.setText(TrackingData.getAltitudeString (adv.getAscent()));
        if (holder.txtDescent != null) holder.txtDescent.setText(TrackingData.getAltitudeString (Math.abs(adv.getDescent())));
        holder.favorite.setImageResource(adv.getFavoriteIcon());

        // This listener and the menu listener are set on every bind, not only at inflate, so they
        // capture the adventure being shown now.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite (adv);
            }
        });

        // The else branch resets the background, because the done flag can change while a row is
        // reused for the same adventure.
        if (adv.isDone()) convertView.setBackgroundResource(R.drawable.button_background_done);
        else convertView.setBackgroundResource(R.drawable.button_background_transparent);


        // The menu is built on each click, so its done entry matches the current state: remove
        // when done, add otherwise. The info entry appears only when the adventure has a link
        // reference.
        holder.imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(context, view);

                if (adv.isDone()) menu.getMenu().add(0, R.id.action_favorites_remove, 0, actionDoneRemove);
                else menu.getMenu().add(0, R.id.action_favorites_add, 0, actionDoneAdd);
                menu.getMenu().add(0, R.id.action_location_center, 0, actionShowToMap);
                menu.getMenu().add(0, R.id.actions_poi_navigate, 0, actionGoto);
                menu.getMenu().add(0, R.id.action_map_download, 0, actionDownloadMap);
                if (adv.getLinkRef() != null) {
                    menu.getMenu().add(0, R.id.action_info, 0, action_info);
                }

                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Both done entries call toggleDone, since the menu only offered the one
                        // that inverts the current state.
                        int id = menuItem.getItemId();
                        if (id == R.id.action_favorites_add) {
                            toggleDone(adv);
                        } else if (id == R.id.action_favorites_remove) {
                            toggleDone(adv);
                        } else if (id == R.id.action_map_download) {
                            downloadTiles (adv.getId());
                        } else if (id == R.id.action_location_center) {
                            showToMap (adv);
                        } else if (id == R.id.actions_poi_navigate) {
                            navigate (adv);
                        } else if (id == R.id.action_info) {
                            info(adv);
                        }

                        // Every click is reported as handled, including ids that match no branch.
                        return true;
                    }
                });

            }
        });

        if (Debug.ids()) {
            holder.txtId.setText(format.format(id));
        }
        holder.id = id;
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Joins every adventure's getId in region order with commas, e.g. ids 4, 9 and 12 give
     * "4,9,12"; with no adventures the result is an empty string.
     */
    public String getIds() {
        String ids = "";
        for (AdventuresSubRegion region : regions) {
            for (Adventure adventure: region.getAdventures()) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += Long.toString(adventure.getId());
            }
        }
        return ids;
    }

    /**
     * Sets the flag on each region and adventure in memory and writes each adventure's visible
     * column, keyed by database id, through one writable connection. Only after the connection
     * closes are the list and the map items refreshed.
     */
    public void showHideAll (boolean show) {
        SqlDatabase db = Database.openAdventuresWriteble();
        for (AdventuresSubRegion region : regions) {
            region.setVisible(show);
            for (Adventure adventure: region.getAdventures()) {
                adventure.setVisible(show);
                db.execSQL("update adventures set visible = " + (show ? 1 : 0) + " where _id = " + adventure.getDbId());
            }
        }
        db.close();
        super.notifyDataSetChanged();
        ActivityMap.refreshMapItems();
    }

    private void downloadTiles (long id) {
        if (listener == null) return;
        listener.onDownload (id);
    }

    private void showToMap (Adventure adventure) {
        if (adventureActionListener != null)
            adventureActionListener.onShowDetails(adventure, 0);
    }

    private void navigate (Adventure adventure) {
        if (adventureActionListener != null)
        adventureActionListener.onNavigate(adventure, 0);
    }

    private void info (Adventure adventure) {
        if (adventureActionListener != null)
            adventureActionListener.onShowInfo(adventure);
    }

    /**
     * Flips the in-memory done flag first, so the SQL value and the refresh both read the new
     * state. It then persists the flag by database id and tells the map the adventure's current
     * favorite and done flags under its getId.
     */
    private void toggleDone (Adventure adventure) {
        adventure.setDone(!adventure.isDone());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update adventures set is_done = " + (adventure.isDone() ? "1" : "0") + " where _id = " + adventure.getDbId());
        db.close();

        super.notifyDataSetChanged();
        ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Same sequence as toggleDone, applied to the favorite column.
     */
    private void toggleFavorite (Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0") + " where _id = " + adventure.getDbId());
        db.close();

        super.notifyDataSetChanged();
        ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Copies done and favorite onto the list's own instance whose getId matches, then refreshes
     * the list and the map; nothing is written to the database, and with no match nothing happens.
     */
    public void setAdventure (Adventure adventure) {
        // only the first matching adventure is updated
        outer:
        for (AdventuresSubRegion region : regions) {
            for (Adventure curr : region.getAdventures()) {
                if (curr.getId() == adventure.getId()) {
                    curr.setDone(adventure.isDone());
                    curr.setFavorite(adventure.isFavorite());
                    super.notifyDataSetChanged();
                    ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), curr.isDone());
                    break outer;
                }
            }
        }
    }

    /**
     * The regions collection performs the flip. The list and the map refresh in every case, but
     * onGotoMap fires only when setVisibility returns true and a listener is set.
     */
    private void toggleVisibility(AdventuresSubRegion region) {
        boolean toggle = regions.setVisibility(region);
        super.notifyDataSetChanged();
        ActivityMap.refreshMapItems();
        if (toggle == false) return;
        if (listener == null) return;
        listener.onGotoMap();
    }

    /**
     * Splits the value into whole sixties and the remainder for the label format, e.g. 135 gives h
     * = 2 and m = 15; a value of 0 shows "-".
     */
    private String getAscentTime (long time) {
        if (time == 0) return "-";
        long h = (time - (time % 60)) / 60;
        long m = time - (60 * h);
        return String.format (ascentFormat, h, m);
    }

    /**
     * Replaces any previous listener; passing null turns off the download and go-to-map callbacks.
     */
    public void setOnActionListener(ActionListener listener) {
        this.listener = listener;
    }
}
