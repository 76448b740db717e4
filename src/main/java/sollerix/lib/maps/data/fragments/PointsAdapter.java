/*
 * Feeds a list view with way points held in one WayPoints list, using either a full row layout or
 * a simple one chosen at construction. getView binds each row through a Holder tagged on the view
 * and wires its icons to private handlers. The handlers for info, checked and visible taps report
 * to the PointAction listener set by setOnAPointAction. The favorite handler writes the new flag
 * to the database itself, and every handler except info ends with notifyDataSetChanged so rows
 * redraw. The adapter keeps the WayPoints reference it was given, so remove shrinks that same
 * object and getPoints returns it.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.LocaleUtils;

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

/**
 * {@link BaseAdapter} for points.
 */
public class PointsAdapter extends BaseAdapter {
    /** Class holder class. */
    private class Holder {
        /**
         * Views are found once per inflated row, so later binds skip the lookups.
         */
        public ImageView imgType;
        public TextView txtName;
        public TextView txtComment;
        public ImageView info;

        /**
         * These stay null in simple mode, and txtId also stays null unless Debug.ids() was true
         * when the row was inflated.
         */
        public ImageView imgChecked;
        public ImageView imgView;
        public ImageView favorite;
        public ImageView menu;
        public TextView txtId;

        /**
         * Id of the point the row was built for; getView compares it to decide whether a recycled
         * row can be reused.
         */
        public long id;
    }

    /** List of points. */
    private WayPoints points;
    /** Points icons. */
    private WayPointIcons icons;

    /**
     * Needed to build popup menus anchored on a row's menu view.
     */
    private Context context;

    /**
     * Menu titles are read once from resources instead of on every popup.
     */
    private String actionShowInfo;
    private String actionFavoritesRemove;
    private String actionFavoritesAdd;
    /**
     * Formats point ids for the debug id view.
     */
    private NumberFormat format;

    /**
     * Just filter list.
     */
    private boolean simple;

    /**
     * Picked once from simple, so every row of one adapter uses the same layout.
     */
    private int layoutId;

    private LayoutInflater inflater;

    /**
     * Builds a full adapter, the same as passing simple as false.
     */
    public PointsAdapter(final Context context, final WayPoints points) {
        this(context, points, false);
    }

    public PointsAdapter(final Context context, final WayPoints points, final boolean simple) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        // Fraction digits are pinned to zero at both ends, so an id prints as a whole number with
        // the app locale's grouping, for example 12345 as 12,345 under a US English locale.
        format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        actionFavoritesAdd = context.getString(R.string.action_favorites_add);
        actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
        actionShowInfo = context.getString(R.string.action_info);

        this.points = points;
        // Icons for every category, looked up by each point's symbol in getView.
        icons = WayPointCategories.all(context, false);

        this.simple = simple;
        // The simple layout only needs the type icon, name, comment and info views, because
        // getView looks up no others in that mode.
        layoutId = simple ? R.layout.list_item_point_simple :R.layout.list_item_point;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return points.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        return points.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Row ids are the points' own ids, the same ids that remove searches by.
        return points.get(position).getId();
    }

    /**
     * Removes point from adapter data source.
     * @param id a point id.
     */
    public void remove(final long id) {
        // Linear search for the first point with the given id; for ids 5, 9, 12, remove(9) finds
        // index 1.
        int idx = -1;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getId() == id) {
                idx = i;
                break;
            }
        }

        // An id that is not in the list leaves both the data and the view untouched.
        if (idx < 0) {
            return;
        }

        points.remove(idx);
        super.notifyDataSetChanged();
    }

    /**
     * @return points.
     */
    public WayPoints getPoints() {
        // Same object the adapter reads from, so changes made through it show after
        // notifyDataSetChanged.
        return points;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final WayPoint point = points.get(position);
        Holder holder = null;

        // A recycled row is kept only when it was built for this same point id; any other row is
        // dropped and a fresh one inflated, so each binding always targets a holder made for this
        // point.
        if (view != null) {
            holder = (Holder)view.getTag();
            if (holder.id != point.getId()) {
                view = null;
                holder = null;
            }
        }

        if (view == null) {
            view = inflater.inflate(layoutId, null);

            holder = new Holder();
            holder.imgType = view.findViewById(R.id.imgType);
            holder.txtName = view.findViewById(R.id.txtName);
            holder.txtComment = view.findViewById(R.id.txtComment);
            holder.info = view.findViewById(R.id.imgInfo);

            // The full layout's extra views are looked up only outside simple mode; in simple mode
            // the early return below keeps their null fields from being touched.
            if (!simple) {
                holder.imgChecked = view.findViewById(R.id.imgChecked);

                holder.imgView = view.findViewById(R.id.imgView);
                holder.favorite = view.findViewById(R.id.imgFavorite);
                holder.menu = view.findViewById(R.id.imgMenu);
                if (Debug.ids()) {
                    holder.txtId = view.findViewById(R.id.txtId);
                }
            }
            holder.id = point.getId();
            view.setTag(holder);
        }

        // An icon id of zero means the icon has no resource, so its drawable is set instead.
        final WayPointIcon icon = icons.getBySymbol(point.getSymbol());
        final int rid = icon.getIcoId();
        if (rid == 0) {
            holder.imgType.setImageDrawable(icon.getDrawable());
        } else {
            holder.imgType.setImageResource(rid);
        }

        holder.txtName.setText(point.getName());
        holder.txtComment.setText(point.getComment());

        // Simple rows wire only the info view and return before the full-layout views are used.
        if (simple) {
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // position is the value captured when this row was bound.
                    showDetails(point, position);
                }
            });

            return view;
        }

        // The icon shows the point's current flag; the tap hands the point to the listener, and
        // the handler redraws afterwards.
        holder.imgView.setImageResource(point.getVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                visibilityChange(point);
            }
        });

        holder.imgChecked.setImageResource(point.getChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        holder.imgChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkedChanged(point);
            }
        });

        holder.favorite.setImageResource(point.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        // A row layout without a menu view gets separate info and favorite taps; one with a menu
        // view gets a popup that holds both actions.
        if (holder.menu == null) {
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showDetails(point, position);
                }
            });

            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    invertFavorite(point);
                }
            });
        } else {
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PopupMenu popup = new PopupMenu(context, v);
                    popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, actionShowInfo);
                    // Only the favorite entry that fits the flag at the moment the popup opens is
                    // offered.
                    if (point.isFavorite()) {
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, actionFavoritesRemove);
                    } else {
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, actionFavoritesAdd);
                    }

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            final int id = item.getItemId();

                            // Both favorite entries flip the flag, so each ends in the state its
                            // title names.
                            if (id == R.id.action_favorites_add) {
                                invertFavorite(point);
                            } else if (id == R.id.action_favorites_remove) {
                                invertFavorite(point);
                            } else if (id == R.id.action_location_center) {
                                showDetails(point, position);
                            }

                            // Returns true for every item so the click counts as handled.
                            return true;
                        }
                    });
                }
            });
        }

        // The debug id view is looked up only when Debug.ids() was true at inflate time, so this
        // relies on that flag staying the same while rows are in use.
        if (Debug.ids()) {
            holder.txtId.setText(format.format(point.getId()));
        }

        return view;
    }

    /**
     * Notifies the listener that a WayPoint was selected.
     * @param point WayPoint.
     * @param position WayPoint position.
     */
    private void showDetails(final WayPoint point, final int position) {
        // With no listener set, info taps do nothing.
        if (listener == null) {
            return;
        }
        listener.onItemSelected(point, position);
    }

    /**
     * Invert point favorite attribute in DB and adapter.
     * @param point WayPoint.
     */
    private void invertFavorite(final WayPoint point) {
        // The flag is flipped in memory first, so the SQL writes the new value; a point that was
        // not a favorite becomes one, and the statement sets favorite = 1 for its _id.
        point.setFavorite(!point.isFavorite());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update wpoints set favorite = " + (point.isFavorite() ? "1" : "0")
                + " where _id = " + point.getId());
        // The database is opened and closed around this single statement on each toggle.
        db.close();

        // Redraws so the favorite icon and popup entry match the new flag.
        super.notifyDataSetChanged();
    }

    /**
     * Change of {@link WayPoint#getChecked}.
     * @param point WayPoint.
     */
    private void checkedChanged(final WayPoint point) {
        // Without a listener the tap is ignored and nothing redraws.
        if (listener == null) {
            return;
        }

        // The listener handles the change; the redraw after it shows whatever state the listener
        // leaves on the point.
        listener.onCheckChange(point);
        super.notifyDataSetChanged();
    }

    /**
     * Change of {@link WayPoint#getVisible}.
     * @param point WayPoint.
     */
    private void visibilityChange(final WayPoint point) {
        if (listener == null) {
            return;
        }

        // Same pattern as checkedChanged, for the visibility icon.
        listener.onVisibilityChange(point);
        super.notifyDataSetChanged();
    }

    /**
     * Map interaction interface.
     */
    public interface PointAction {
        /**
         * Checked changed.
         * @param point A WayPoint.
         */
        void onCheckChange(final WayPoint point);
        /**
         * Visible changed.
         * @param point A WayPoint.
         */
        void onVisibilityChange(final WayPoint point);

        /**
         * Point item selected.
         * @param point A track point.
         * @param position A point position
         */
        void onItemSelected(final WayPoint point, final int position);
    }

    /** Object that should be informed about events. */
    private PointAction listener;

    /**
     * Sets the listener that should be informed of events.
     * @param event the object
     */
    public void setOnAPointAction(final PointAction event) {
        // Replaces any earlier listener; passing null turns info, checked and visible taps into
        // no-ops, while favorite toggles still work.
        listener = event;
    }
}
