/*
 * Feeds an expandable list where each group is a project and its children are that project's way
 * points. The constructor keeps only projects that have points, in a new Projects collection the
 * adapter owns. Group rows show the project name and expand state. Child rows use the full point
 * layout and wire the same visibility, checked, info and favorite actions as PointsAdapter,
 * reporting to a PointsAdapter.PointAction listener and writing favorites straight to the
 * database. The favorite, checked and visible handlers end with notifyDataSetChanged, and remove
 * edits the point lists of the projects the adapter holds.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Projects;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Expandable list adapter of points grouped by project.
 */
public class ProjectPointsAdapter extends BaseExpandableListAdapter {
    /** Class holder class. */
    private static class Holder {
        /**
         * Header views plus a value that decides whether a recycled header can be reused.
         */
        public TextView txtName;
        public ImageView imgExpand;

        public long id;
    }

    /** Class holder class. */
    private static class PoiHolder {
        /**
         * Child row views; txtId is looked up only when Debug.ids() is true at inflate time.
         */
        public ImageView imgType;
        public TextView txtName;
        public TextView txtComment;
        public ImageView info;

        public ImageView imgChecked;
        public ImageView imgView;
        public ImageView favorite;
        public ImageView menu;
        public TextView txtId;

        /**
         * Id of the point the child row was built for, compared in getChildView before a recycled
         * row is reused.
         */
        public long id;
    }

    /** List of projects. */
    private final Projects projects;
    /** Points icons. */
    private final WayPointIcons icons;

    /**
     * Needed to build popup menus anchored on a child's menu view.
     */
    private final Context context;

    /**
     * Menu titles are read once from resources instead of on every popup.
     */
    private final String actionShowInfo;
    private final String actionFavoritesRemove;
    private final String actionFavoritesAdd;
    private final NumberFormat format;

    private final LayoutInflater inflater;

    public ProjectPointsAdapter(final Context context, final Projects projects) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        // Fraction digits are pinned to zero, so ids print as whole numbers with the app locale's
        // grouping.
        format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        actionFavoritesAdd = context.getString(R.string.action_favorites_add);
        actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
        actionShowInfo = context.getString(R.string.action_info);

        // Starts from an empty collection and adds only projects with at least one point, so no
        // group starts without children; projects holding 3, 0 and 2 points give two groups.
        this.projects = Projects.empty();
        for (final Project temp: projects) {
            if (temp.getPoints().size() > 0) {
                this.projects.add(temp);
            }
        }
        // Icons for every category, looked up by each point's symbol in getChildView.
        icons = WayPointCategories.all(context, false);
    }

    /**
     * Removes point from adapter data source.
     * @param id a point id.
     */
    public void remove(final long id) {
        // Scans every project. The break leaves only the inner loop, so the scan goes on through
        // later projects, and if the id appears in more than one, the last match is the one
        // removed.
        int idx = -1;
        Project project = null;
        for (final Project p : projects) {
            for (int i = 0; i < p.getPoints().size(); i++) {
                if (p.getPoints().get(i).getId() == id) {
                    idx = i;
                    project = p;
                    break;
                }
            }
        }

        // An unknown id leaves the data and the view unchanged.
        if (idx < 0) {
            return;
        }

        // Removing a project's last point leaves the project in the list as a group with no
        // children, because the constructor's filter is not run again.
        project.getPoints().remove(idx);
        super.notifyDataSetChanged();
    }

    /**
     * @return the projects
     */
    public Projects getProjects() {
        return projects;
    }

    @Override
    public int getGroupCount() {
        return projects.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // Child counts read the live point list, so they follow remove.
        return projects.get(groupPosition).getPoints().size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return projects.get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return projects.get(groupPosition).getPoints().get(childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Group ids are project ids, while child ids are point ids.
        return projects.get(groupPosition).getId();
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return projects.get(groupPosition).getPoints().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are reported as unstable, so the list does not rely on them to match rows across
        // data changes.
        return false;
    }

    @Override
    public View getGroupView(final int position, final boolean isExpanded, View view, final ViewGroup parent) {
        final Project project = projects.get(position);
        Holder holder = null;

        // A recycled header is reused only when its holder's stored value equals this project's
        // id; otherwise a new header is inflated.
        if (view != null) {
            holder = (Holder)view.getTag();
            if (holder.id != project.getId()) {
                view = null;
                holder = null;
            }
        }

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_header_track, null);

            holder = new Holder();
            holder.id = position;
            holder.txtName = view.findViewById(R.id.txtName);
            holder.imgExpand = view.findViewById(R.id.imgExpand);

            view.setTag(holder);
        }

        holder.txtName.setText(project.getName());
        // The expand icon follows the state the list passes in, not any flag kept by the adapter.
        holder.imgExpand.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            final View view, final ViewGroup parent) {
        // Children always use the full point layout, so every holder view is looked up, except
        // txtId when debug ids are off.
        final WayPoint point = projects.get(groupPosition).getPoints().get(childPosition);
        PoiHolder holder = null;

        View v = view;
        // Same reuse rule as for groups, keyed on the point id.
        if (v != null) {
            holder = (PoiHolder)v.getTag();
            if (holder.id != point.getId()) {
                v = null;
                holder = null;
            }
        }

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_point, null);

            holder = new PoiHolder();
            holder.imgType = v.findViewById(R.id.imgType);
            holder.txtName = v.findViewById(R.id.txtName);
            holder.txtComment = v.findViewById(R.id.txtComment);
            holder.info = v.findViewById(R.id.imgInfo);

            holder.imgChecked = v.findViewById(R.id.imgChecked);

            holder.imgView = v.findViewById(R.id.imgView);
            holder.favorite = v.findViewById(R.id.imgFavorite);
            holder.menu = v.findViewById(R.id.imgMenu);
            if (Debug.ids()) {
                holder.txtId = v.findViewById(R.id.txtId);
            }
            holder.id = point.getId();
            v.setTag(holder);
        }

        final WayPointIcon icon = icons.getBySymbol(point.getSymbol());
        final int rid = icon.getIcoId();
        // An icon id of zero means the icon has no resource, so its drawable is set instead.
        if (rid == 0) {
            holder.imgType.setImageDrawable(icon.getDrawable());
        } else {
            holder.imgType.setImageResource(rid);
        }

        holder.txtName.setText(point.getName());
        holder.txtComment.setText(point.getComment());

        // The icons show the point's current flags; taps hand the point to the listener, and the
        // handler redraws afterwards.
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
        // A layout without a menu view gets separate info and favorite taps; one with a menu view
        // gets a popup holding both actions.
        if (holder.menu == null) {
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position reported is the child index within its project, not a position
                    // in the whole list, so the second point of any project is reported as 1.
                    showDetails(point, childPosition);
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
                                showDetails(point, childPosition);
                            }

                            // Returns true for every item so the click counts as handled.
                            return true;
                        }
                    });
                }
            });
        }

        // The debug id view exists only when Debug.ids() was true at inflate time, so this relies
        // on that flag staying the same while rows are in use.
        if (Debug.ids()) {
            holder.txtId.setText(format.format(point.getId()));
        }

        return v;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Every child can be selected, so the list reports clicks on point rows.
        return true;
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
        // The flag is flipped in memory first, so the SQL writes the new value; a favorite point
        // becomes a normal one and the statement sets favorite = 0 for its _id.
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
            // Same pattern as checkedChanged, for the visibility icon.
            return;
        }

        listener.onVisibilityChange(point);
        super.notifyDataSetChanged();
    }

    /** Object that should be informed about events. */
    private PointsAdapter.PointAction listener;

    /**
     * Sets the listener that should be informed of events.
     * @param event the object
     */
    public void setOnAPointAction(final PointsAdapter.PointAction event) {
        // Takes the same listener type as PointsAdapter, so one implementation can serve both
        // adapters; null turns the listener-backed taps into no-ops.
        listener = event;
    }
}
