/*
 * Shows one folder's contents as an expandable list: subfolders, tracks and waypoints are group
 * rows, and a track that has waypoints expands into children (the track itself first, then its
 * waypoints). The flat row list is built once from the folder, in this order: an "up" entry,
 * subfolders, tracks, then points. Each row view is built by a type-specific getView, which reuses
 * a recycled view only when its tag holder matches the row's type and id, and for tracks also its
 * expansion state. Row buttons and clicks go to a PointAction listener set with setOnAPointAction.
 * Favourite toggles are written straight to the database. Removal and visibility updates change
 * both the backing collections and the row list, then redraw.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.Folders;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DataAdapter extends BaseExpandableListAdapter {

    /**
     * Receives every user action raised by the rows. Each forwarding method returns silently while
     * no listener is set, but the favourite toggles still write to the database without one.
     */
    public interface PointAction {
        public void onItemSelected(WayPoint wayPoint, int position);

        public void onCheckChange(WayPoint wayPoint);

        public void onVisibilityChange(WayPoint wayPoint);

        public void onItemSelected(Track track, int position);

        public void onCheckChange(Track track);

        public void onVisibilityChange(Track track);

        public void onFolderClick(long folderId);

        public void onFolderEdit(long folderId);

        public void onFolderDelete(long folderId);

        public void onWayPointClick(WayPoint wayPoint);

        public void onTrackClick(Track track);

        public void onFavouriteChange(Track track);
    }

    /**
     * Flat list of group rows in display order. It also keeps the folder's own Folders, WayPoints
     * and Tracks collections, so a removal or visibility change reaches both the collection and
     * the rows built from it.
     */
    private static class Items extends ArrayList<Item> {

        private final Folders folders;
        private final WayPoints points;
        private final Tracks tracks;

        /**
         * Drops the first waypoint with this id from the points collection, and the first WayPoint
         * row with this id from the row list. An unknown id leaves both unchanged. When the folder
         * had no point collection there are no waypoint rows either, so returning early loses
         * nothing.
         */
        void removePoint(long id) {
            if (points == null) {
                return;
            }
            int idx = -1;
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).getId() == id) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                points.remove(idx);
            }
            int index = -1;
            // The row search matches the type as well as the id, so a folder or track row that
            // happens to share the numeric id is left in place.
            for (int i = 0; i < super.size(); i++) {
                Item itm = super.get(i);
                if (itm.type == Item.ItemType.WayPoint && itm.id == id) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                super.remove(index);
            }
        }

        /**
         * Same two-step removal as removePoint, applied to the tracks collection and the Track
         * rows.
         */
        void removeTrack(long id) {
            if (tracks == null) {
                return;
            }
            int idx = -1;
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == id) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                tracks.remove(idx);
            }
            int index = -1;
            for (int i = 0; i < super.size(); i++) {
                Item itm = super.get(i);
                if (itm.type == Item.ItemType.Track && itm.id == id) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                super.remove(index);
            }
        }

        /**
         * Copies only the visible flag from the passed waypoint onto the collection entry with the
         * same id. The rows were built from those same entries, so the next bind shows the change.
         * Only the first match is updated.
         */
        public void setVisibility(WayPoint wayPoint) {
            if (points == null) {
                return;
            }
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).getId() == wayPoint.getId()) {
                    points.get(i).setVisible(wayPoint.getVisible());
                    break;
                }
            }
        }

        /**
         * Track counterpart of the waypoint visibility copy; it matches by id and stops at the
         * first hit.
         */
        public void setVisibility(Track track) {
            if (tracks == null) {
                return;
            }
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == track.getId()) {
                    tracks.get(i).setVisible(track.isVisible());
                    break;
                }
            }
        }

        WayPoints getPoints() {
            return points;
        }

        Tracks getTracks() {
            return tracks;
        }

        Folders getFolders() {
            return folders;
        }

        /**
         * Row order is fixed here and never re-sorted: the up entry, then folders, tracks and
         * points, each in collection order. The up entry exists only for a folder with a positive
         * id. Later code recognises it by its negative id and opens the parent. A null collection
         * adds no rows.
         */
        Items(Folder folder) {
            folders = folder.getFolders();
            points = folder.getPoints();
            tracks = folder.getTracks();
            long id = folder.getId();
            if (id > 0)
                super.add(new Item(Item.ItemType.Folder, Folder.getUpFolder(id, folder.getName(), folder.getFullPath())));
            if (folders != null)
                for (Folder fld : folders)
                    super.add(new Item(Item.ItemType.Folder, fld));
            if (tracks != null)
                for (Track trk : tracks)
                    super.add(new Item(Item.ItemType.Track, trk));
            if (points != null)
                for (WayPoint pt : points)
                    super.add(new Item(Item.ItemType.WayPoint, pt));
        }
    }

    /**
     * Stored as the tag of every inflated row. Its concrete class and id let getView tell whether
     * a recycled view was built for the same kind of row and the same object.
     */
    private abstract static class Holder {
        public TextView txtName;

        public long id;
    }

    private static class FolderHolder extends Holder {
        public ImageView imgFolder;

        public ImageView imgEdit;

        public ImageView imgDelete;

        public TextView txtFolders;

        public TextView txtPoints;

        public TextView txtTracks;

        public ImageView imgFolders;

        public ImageView imgTracks;

        public ImageView imgPoints;
    }

    private static class PoiHolder extends Holder {
        public ImageView imgType;

        public ImageView imgView;

        public TextView txtComment;

        public ImageView imgChecked;

        public ImageView info;

        public ImageView favorite;
    }

    private static class TrackHolder extends Holder {
        /**
         * Expansion state at inflate time. Header rows use different layouts when expanded and
         * collapsed, so a view whose state differs cannot be reused.
         */
        boolean expanded;

        public ImageView imgType;

        public ImageView imgColor;

        public ImageView imgView;

        public TextView txtLength;

        public TextView txtAscent;

        public ImageView imgAscent;

        public ImageView imgChecked;

        public ImageView info;

        public ImageView favorite;
    }


    /**
     * One group row. The id is copied from the wrapped object, or is 0 for an unknown type. Only a
     * track with at least one waypoint is expandable, and getChildrenCount, getChild and
     * getChildView all rely on that flag before casting the value to Track.
     */
    private static class Item {

        private final Object value;
        private final ItemType type;
        private final long id;
        private final boolean expandable;

        public long getId() {
            return id;
        }

        public boolean isExpandable() {
            return expandable;
        }

        public ItemType getType() {
            return type;
        }

        Object getValue() {
            return value;
        }

        Item(ItemType type, Object value) {
            this.value = value;
            this.type = type;
            boolean expand = false;
            if (type == ItemType.WayPoint) {
                id = ((WayPoint) value).getId();
            } else if (type == ItemType.Track) {
                id = ((Track) value).getId();
                if (((Track) value).getWayPoints().size() > 0) {
                    expand = true;
                }
            } else if (type == ItemType.Folder) {
                id = ((Folder) value).getId();
            } else
                id = 0;
            expandable = expand;
        }

        enum ItemType {
            Folder, WayPoint, Track
        }
    }

    private final Items items;
    private final LayoutInflater inflater;
    /**
     * Format string that takes the formatted distance as its single argument.
     */
    private final String distanceFormat;
    /**
     * Format string that takes hours, minutes and seconds as three ints; getAscentTime fills it.
     */
    private final String ascentFormat;
    private final WayPointIcons icons;
    /**
     * Locale number format with no fraction digits, so a distance of 1234.6 is rounded and shown
     * as 1,235 in an English locale.
     */
    private final NumberFormat format;
    private final Folder folder;

    /**
     * Removes the point from the rows and redraws. No database change happens here.
     */
    public void removePoint(long id) {
        items.removePoint(id);
        super.notifyDataSetChanged();
    }

    public void removeTrack(long id) {
        items.removeTrack(id);
        super.notifyDataSetChanged();
    }

    /**
     * Reads the format strings and waypoint icons once. It builds the rows from the folder
     * immediately, so later changes to the folder appear only through removePoint, removeTrack and
     * setVisibility.
     */
    public DataAdapter(Context ctx, Folder folder) {
        inflater = LayoutInflater.from(ctx);
        distanceFormat = ctx.getString(R.string.label_length);
        ascentFormat = ctx.getString(R.string.label_duration_time);
        format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        this.folder = folder;
        items = new Items(folder);
        icons = WayPointCategories.all(ctx, false);
    }

    public Folder getFolder() {
        return folder;
    }

    public WayPoints getPoints() {
        return items.getPoints();
    }

    public Tracks getTracks() {
        return items.getTracks();
    }

    /**
     * An empty subfolder list gives false, and two or more give true. A single entry counts only
     * when its id is not negative, so a lone entry with a negative id gives false.
     */
    public boolean hasFolders() {
        Folders data = items.getFolders();
        if (data.size() == 0) {
            return false;
        } else if (data.size() == 1) {
            return data.get(0).getId() >= 0;
        } else {
            return true;
        }
    }

    public void setVisibility(Track track) {
        items.setVisibility(track);
        super.notifyDataSetChanged();
    }

    public void setVisibility(WayPoint wayPoint) {
        items.setVisibility(wayPoint);

        super.notifyDataSetChanged();
    }

    public Folders getFolders() {
        return items.getFolders();
    }

    /**
     * Routes a group row to the renderer for its type. The last parameter does not mirror the
     * adapter's hasStableIds(): true selects the track child layout without check and visibility
     * buttons. Tracks with waypoints are drawn as headers. An unknown type returns the recycled
     * view untouched.
     */
    public View getView(int groupPosition, View convertView, boolean isExpanded, boolean hasStableIds) {
        Item itm = items.get(groupPosition);
        if (itm.type == Item.ItemType.Folder) {
            return getView((Folder) itm.getValue(), groupPosition, convertView);
        } else if (itm.type == Item.ItemType.WayPoint) {
            return getView((WayPoint) itm.getValue(), groupPosition, convertView);
        } else if (itm.type == Item.ItemType.Track) {
            Track track = (Track) itm.getValue();
            return getView(track, groupPosition, convertView, track.getWayPoints().size() > 0, isExpanded,
                    hasStableIds);
        }
        return convertView;
    }

    /**
     * The recycled view is kept only when its holder is a FolderHolder for the same folder id;
     * anything else is replaced by a fresh inflate. Up rows use a smaller layout, so only the
     * name, icon and folders text are looked up and bound for them.
     */
    public View getView(Folder folder, final int groupLocale, View convertView) {
        final boolean up = folder.getId() < 0;
        FolderHolder holder = null;
        if (convertView != null) {
            Holder hld = (Holder) convertView.getTag();
            if (hld instanceof FolderHolder) {
                holder = (FolderHolder) hld;
                if (holder.id != folder.getId()) {
                    convertView = null;
                }
            } else {
                convertView = null;
            }
        }
        // A negative id selects the "up" layout; every other folder gets the full layout with
        // edit, delete and content counts.
        int id = up ? R.layout.folder_up : R.layout.folder_full;
        if (convertView == null) {
            convertView = inflater.inflate(id, null);
            holder = new FolderHolder();
            holder.imgFolder = (ImageView) convertView.findViewById(R.id.imgFolder);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtFolders = (TextView) convertView.findViewById(R.id.txtFolders);
            if (!up) {
                holder.imgEdit = (ImageView) convertView.findViewById(R.id.imgEdit);
                holder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
                holder.txtPoints = (TextView) convertView.findViewById(R.id.txtPoints);
                holder.txtTracks = (TextView) convertView.findViewById(R.id.txtTracks);
                holder.imgFolders = (ImageView) convertView.findViewById(R.id.imgFolders);
                holder.imgTracks = (ImageView) convertView.findViewById(R.id.imgTracks);
                holder.imgPoints = (ImageView) convertView.findViewById(R.id.imgPoints);
            }
            holder.id = folder.getId();
            convertView.setTag(holder);
        }
        if (up) {
            holder.imgFolder.setImageResource(R.drawable.ic_folder_up_color);
            // For the up entry, the folders text shows the full path instead of a count.
            holder.txtFolders.setText(folder.getFullPath());
        } else {
            int c = folder.getFolders().size();
            if (c == 0) {
                holder.imgFolders.setVisibility(View.GONE);
                holder.txtFolders.setVisibility(View.GONE);
            } else {
                holder.txtFolders.setText(Integer.toString(c));
            }
            // The shown point total adds the points held inside tracks: 3 loose points and 5 in
            // tracks show 8. The field is hidden whenever the folder has no loose points, whatever
            // the track point count.
            int pointCount = folder.getPointCount();
            int pt = folder.getPointCountInTrack();
            if (pointCount == 0) {
                holder.imgPoints.setVisibility(View.GONE);
                holder.txtPoints.setVisibility(View.GONE);
            } else {
                holder.txtPoints.setText(Integer.toString(pointCount + pt));
            }
            int trackCount = folder.getTrackCount();
            if (trackCount == 0) {
                holder.imgTracks.setVisibility(View.GONE);
                holder.txtTracks.setVisibility(View.GONE);
            } else {
                // When tracks carry points, the track icon switches to the variant that shows
                // both.
                if (pt > 0) {
                    holder.imgTracks.setImageResource(R.drawable.ic_foldercontainer_track_poi);
                }
                holder.txtTracks.setText(Integer.toString(trackCount));
            }
            // The edit listener is reattached on every bind so that it always captures the folder
            // being shown.
            holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    raiseOnFolderEdit(folder.getId());
                }
            });
            // only empty folders can be deleted
            if (pointCount <= 0 && c <= 0 && trackCount <= 0) {
                holder.imgDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        raiseOnFolderDelete(folder.getId());
                    }
                });
            } else {
                holder.imgDelete.setVisibility(View.GONE);
            }
        }
        holder.txtName.setText(folder.getName());
        return convertView;
    }

    public View getView(WayPoint point, final int groupPosition, View convertView) {
        return getView(point, groupPosition, convertView, false, false);
    }

    /**
     * Draws a waypoint either as a top-level row or as a child under its track. Child rows use
     * their own layout, without check and visibility buttons, and get a middle or bottom
     * background; lastPOI picks the bottom one. The background is set only when the view is
     * inflated. Reuse needs a PoiHolder with the same waypoint id.
     */
    public View getView(final WayPoint point, final int groupPosition, View convertView, boolean child, boolean lastPOI) {
        PoiHolder holder = null;
        if (convertView != null) {
            Holder hld = (Holder) convertView.getTag();
            if (hld instanceof PoiHolder) {
                holder = (PoiHolder) hld;
                if (holder.id != point.getId()) {
                    convertView = null;
                }
            } else {
                convertView = null;
            }
        }
        int id = child ? R.layout.list_item_point_child : R.layout.list_item_point;
        if (convertView == null) {
            convertView = inflater.inflate(id, null);
            if (child) {
                if (lastPOI) {
                    convertView.setBackgroundResource(R.drawable.data_header_bottom);
                } else {
                    convertView.setBackgroundResource(R.drawable.data_header_midde);
                }
            }
            holder = new PoiHolder();
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
            holder.info = (ImageView) convertView.findViewById(R.id.imgInfo);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            if (!child) {
                holder.imgChecked = (ImageView) convertView.findViewById(R.id.imgChecked);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
            }
            holder.id = point.getId();
            convertView.setTag(holder);
        }
        // An icon with resource id 0 has no drawable resource, so its list drawable is used
        // instead.
        WayPointIcon icon = icons.getBySymbol(point.getSymbol());
        int bitmapId = icon.getIcoId();
        if (0 == bitmapId) {
            holder.imgType.setImageDrawable(icon.getListDrawable());
        } else {
            holder.imgType.setImageResource(bitmapId);
        }
        holder.txtName.setText(point.getName());
        // Line breaks are flattened so that a multi-line comment fits the single text line. An
        // empty comment hides the field.
        String s = point.getComment().replace("\n", " ");
        if (s.length() > 0) {
            holder.txtComment.setText(s);
        } else {
            holder.txtComment.setVisibility(View.GONE);
        }
        if (!child) {
            // Only top-level rows have these two buttons. The icons show the waypoint's current
            // flags, and taps go to the listener.
            holder.imgView.setImageResource(point.getVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visibilityChange(point);
                }
            });
            holder.imgChecked.setImageResource(point.getChecked() ? R.drawable.ic_btn_check_on
                    : R.drawable.ic_btn_check_off);
            holder.imgChecked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedChanged(point);
                }
            });
        }
        holder.favorite.setImageResource(point.isFavorite() ? R.drawable.ic_favorite_on_big
                : R.drawable.ic_favorite_off_big);
        // The info tap passes the position this view was bound with; for child rows getChildView
        // supplies the child position.
        holder.info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDetails(point, groupPosition);
            }
        });
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertFavorite(point);
            }
        });
        return convertView;
    }

    /**
     * Draws a track in one of four layouts. A header with an expander is chosen when the track has
     * waypoints, in an expanded or collapsed variant. The child layout is chosen when hasStableIds
     * is true. Otherwise the plain row is used. Reuse also needs the same expansion state, because
     * the header layouts differ. Header rows omit duration, favourite and info.
     */
    public View getView(final Track track, final int groupPosition, View convertView, boolean header,
                        boolean isExpanded, boolean hasStableIds) {
        TrackHolder holder = null;
        if (convertView != null) {
            Holder hld = (Holder) convertView.getTag();
            if (hld instanceof TrackHolder) {
                holder = (TrackHolder) hld;
                if (holder.id != track.getId() || holder.expanded != isExpanded) {
                    convertView = null;
                }
            } else {
                convertView = null;
            }
        }
        int id = R.layout.list_item_track;
        if (header) {
            if (isExpanded) {
                id = R.layout.list_item_track_header_expanded;
            } else {
                id = R.layout.list_item_track_header;
            }
        } else {
            if (hasStableIds) {
                id = R.layout.list_item_track_child;
            }
        }
        if (convertView == null) {
            convertView = inflater.inflate(id, null);
            if (hasStableIds) {
                convertView.setBackgroundResource(R.drawable.data_header_midde_track);
            }
            holder = new TrackHolder();
            holder.expanded = isExpanded;
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.imgColor = (ImageView) convertView.findViewById(R.id.imgColor);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
            if (!hasStableIds) {
                holder.imgChecked = (ImageView) convertView.findViewById(R.id.imgChecked);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
            }
            if (!header) {
                holder.imgAscent = (ImageView) convertView.findViewById(R.id.imgTime);
                holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
                holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
                holder.info = (ImageView) convertView.findViewById(R.id.imgInfo);
            }
            holder.id = track.getId();
            convertView.setTag(holder);
        }
        // fall back to the activity type and to difficulty 1 when unset
        int t = track.getAdventureType();
        int at = t == 0 ? track.getActivityType() : t;
        t = track.getTypeDifficulty();
        int d = t == 0 ? 1 : t;
        holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(at, d));

        // Solid tracks show their own colour, and every other colour style shows the ramp
        // drawable.
        if (track.getColorStyle() == Shared.TrackColor.Solid) {
            holder.imgColor.setBackgroundColor(track.getColor());
        } else {
            holder.imgColor.setBackgroundResource(R.drawable.color_ramp);
        }
        holder.txtName.setText(track.getName());
        // Child rows have no check or visibility buttons, so binding them is skipped there.
        if (!hasStableIds) {
            holder.imgChecked.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on
                    : R.drawable.ic_btn_check_off);
            holder.imgChecked.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkedChanged(track);
                }
            });

            holder.imgView.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visibilityChange(track);
                }
            });
        }
        // A header shows the waypoint count in the length field; a track with 3 waypoints shows 3.
        if (header) {
            holder.txtLength.setText(Integer.toString(track.getWayPoints().size()));
        } else {
            // The duration is split into hours, minutes and seconds by getAscentTime, and the
            // distance is formatted as a whole number.
            long time = track.getDuration();
            holder.txtAscent.setText(getAscentTime(time));
            holder.txtLength.setText(String.format(distanceFormat, format.format(track.getDistance())));
            holder.info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDetails(track, groupPosition);
                }
            });
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invertFavorite(track);
                }
            });
            holder.favorite.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big
                    : R.drawable.ic_favorite_off_big);
        }
        return convertView;
    }

    /**
     * Treats the value as seconds. 3725 gives 1 hour, 2 minutes and 5 seconds. Hours are not
     * wrapped into days, so 90061 gives 25, 1 and 1.
     */
    private String getAscentTime(long rest) {
        int seconds = (int) (rest % 60);
        rest /= 60;
        int minutes = (int) (rest % 60);
        int hours = (int) (rest / 60);
        return String.format(ascentFormat, hours, minutes, seconds);

    }


    /**
     * Returns the group position to select, giving a waypoint priority over a track and a track
     * over a folder. An id of 0 or below skips that search. When nothing matches, the result is 0,
     * which is also the first row's position. Example: poi 7 is absent but track 3 sits at row 4,
     * so the result is 4.
     */
    public int getSelection(long folder, long track, long poi) {
        if (poi > 0) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.getType() == Item.ItemType.WayPoint && item.getId() == poi) {
                    return i;
                }
            }
        }
        if (track > 0) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.getType() == Item.ItemType.Track && item.getId() == track) {
                    return i;
                }
            }
        }
        if (folder > 0) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.getType() == Item.ItemType.Folder && item.getId() == folder) {
                    return i;
                }
            }
        }
        return  0;
    }

    /**
     * Forwards the info tap together with the position the row was bound with.
     */
    private void showDetails(WayPoint wayPoint, int position) {
        if (listener == null) {
            return;
        }
        listener.onItemSelected(wayPoint, position);
    }

    /**
     * Flips the flag in memory first and then writes that new value for this waypoint id, so
     * memory and database agree. Unlike the track variant, it sends no listener callback.
     */
    private void invertFavorite(WayPoint wayPoint) {
        wayPoint.setFavorite(!wayPoint.isFavorite());
        SqlDatabase dbptr = Database.openAdventuresWriteble();
        String sql = "update wpoints set favorite = " + (wayPoint.isFavorite() ? "1" : "0") + " where _id = "
                + wayPoint.getId();
        dbptr.execSQL(sql);
        dbptr.close();
        super.notifyDataSetChanged();
    }

    /**
     * The adapter does not change the checked flag itself. It forwards the tap and redraws, so the
     * row shows whatever state the listener leaves on the waypoint.
     */
    private void checkedChanged(WayPoint wayPoint) {
        if (listener == null) {
            return;
        }
        listener.onCheckChange(wayPoint);
        super.notifyDataSetChanged();
    }

    /**
     * Like checkedChanged, this only forwards and redraws; the listener decides the new
     * visibility.
     */
    private void visibilityChange(WayPoint wayPoint) {
        if (listener == null) {
            return;
        }
        listener.onVisibilityChange(wayPoint);
        super.notifyDataSetChanged();
    }

    private void showDetails(Track wayPoint, int position) {
        if (listener == null) {
            return;
        }
        listener.onItemSelected(wayPoint, position);
    }

    /**
     * Writes the flipped flag to the tracks table and then tells the listener if one is set. The
     * database write happens even without a listener.
     */
    private void invertFavorite(Track track) {
        track.setFavorite(!track.isFavorite());
        SqlDatabase dbptr = Database.openAdventuresWriteble();
        String sql = "update tracks set favorite = " + (track.isFavorite() ? "1" : "0") + " where _id = "
                + track.getId();
        dbptr.execSQL(sql);
        dbptr.close();
        if (listener != null) {
            listener.onFavouriteChange(track);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Forwards the tap and redraws; the track's checked flag is left to the listener.
     */
    private void checkedChanged(Track track) {
        if (listener == null) {
            return;
        }
        listener.onCheckChange(track);
        super.notifyDataSetChanged();
    }

    /**
     * Forwards the tap and redraws; the track's visibility is left to the listener.
     */
    private void visibilityChange(Track track) {
        if (listener == null) {
            return;
        }
        listener.onVisibilityChange(track);
        super.notifyDataSetChanged();
    }

    /**
     * A negative childPosition means the group row itself was clicked. For a track with waypoints,
     * the method returns false and raises nothing, leaving the click to the caller. Child 0 is the
     * track itself, and child n is waypoint n-1, so childPosition 2 opens the second waypoint.
     * Every other path returns true.
     */
    public boolean handleClick(int groupPosition, int childPosition) {
        Item itm = items.get(groupPosition);
        if (itm.getType() == Item.ItemType.Folder) {
            raiseOnFolderClick(itm.getId());
        } else if (itm.getType() == Item.ItemType.WayPoint) {
            raiseOnWayPointClick((WayPoint) itm.getValue());
        } else if (itm.getType() == Item.ItemType.Track) {
            Track track = (Track) itm.getValue();
            if (childPosition < 0) {
                if (track.getWayPoints().size() > 0) {
                    return false;
                }
                raiseOnTrackClick(track);
            } else if (childPosition == 0) {
                raiseOnTrackClick(track);
            } else {
                raiseOnWayPointClick(track.getWayPoints().get(childPosition - 1));
            }
        }
        return true;
    }

    /**
     * Null until setOnAPointAction is called; every forwarding method checks for that.
     */
    private PointAction listener;


    public void setOnAPointAction(PointAction listener) {
        this.listener = listener;
    }

    /**
     * A positive id is passed through unchanged. A negative id marks the up entry: -12 becomes new
     * Folder(12).getParent().
     */
    private void raiseOnFolderClick(long folderId) {
        if (listener == null) {
            return;
        }
        // a negative id marks the "up" entry, which leads to the parent folder
        listener.onFolderClick(folderId < 0 ? new Folder(-folderId).getParent() : folderId);
    }

    private void raiseOnFolderEdit(long folderId) {
        if (listener == null) {
            return;
        }
        listener.onFolderEdit(folderId);
    }

    private void raiseOnFolderDelete(long folderId) {
        if (listener == null) {
            return;
        }
        listener.onFolderDelete(folderId);
    }

    private void raiseOnWayPointClick(WayPoint wayPoint) {
        if (listener == null) {
            return;
        }
        listener.onWayPointClick(wayPoint);
    }

    private void raiseOnTrackClick(Track track) {
        if (listener == null) {
            return;
        }
        listener.onTrackClick(track);
    }


    @Override
    public int getGroupCount() {
        return items.size();
    }

    /**
     * An expandable track has its waypoints plus one extra child for the track itself, so 3
     * waypoints give 4 children. Every other row has none.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Item itm = items.get(groupPosition);
        return itm.isExpandable() ? ((Track) itm.getValue()).getWayPoints().size() + 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    /**
     * Child 0 is the track and the others are its waypoints shifted by one. A non-expandable group
     * gives null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Item itm = items.get(groupPosition);
        if (!itm.isExpandable()) {
            return null;
        }
        Track track = (Track) itm.getValue();
        return childPosition == 0 ? track : track.getWayPoints().get(childPosition - 1);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).id;
    }

    /**
     * Uses the same offset as getChild. Non-expandable groups give 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Item itm = items.get(groupPosition);
        if (itm.isExpandable()) {
            Track track = (Track) itm.getValue();
            return childPosition == 0 ? track.getId() : track.getWayPoints().get(childPosition - 1).getId();
        } else {
            return 0;
        }
    }

    /**
     * Group ids come from folders, tracks and waypoints alike, and child ids fall back to 0, so
     * the ids are declared unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Passes false for the last argument so that group tracks get the full layout with check and
     * visibility buttons.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getView(groupPosition, convertView, isExpanded, false);
    }

    /**
     * Child 0 draws the track in its child layout. The others draw waypoints, with the last one
     * marked when childPosition equals the waypoint count; with 3 waypoints, child 3 is last. The
     * child position, not the group, is what callbacks receive as the position.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        Item itm = items.get(groupPosition);
        if (itm.isExpandable()) {
            Track track = (Track) itm.getValue();
            if (childPosition == 0) {
                return getView(track, childPosition, convertView, false, false, true);
            } else {
                return getView(track.getWayPoints().get(childPosition - 1), childPosition, convertView, true,
                        childPosition == track.getWayPoints().size());
            }
        } else {
            return null;
        }
    }

    /**
     * Every child, whether the track itself or one of its waypoints, is reported as selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
