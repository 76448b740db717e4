/*
 * Adapts a list of saved map items into an expandable Android list: group headers come from a
 * FavoriteListItems model, and each child is a placeholder row or a Poi, Track, WayPoint,
 * Adventure, Route or Site, drawn by its own getView overload with a matching holder and layout.
 * Favorite buttons flip the object's flag, write the flag to the matching table through Database,
 * then call notifyDataSetChanged so the rows redraw. setTrackPoint and setOrientation store the
 * current position and heading, which drive the distance text and rotated bearing arrows for sites
 * and POIs. Map and detail requests go out through an optional OnItemClickListener.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.routing.Route;
import sollerix.lib.search.SearchType;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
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

public class FavoritesAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final String actionFavoritesAdd;
    private final String actionFavoritesRemove;
    private final String actionShowToMap;
    /**
     * Format strings from resources, filled with String.format; distanceFormat takes one
     * already-formatted number.
     */
    private final String distanceFormat;
    private final String ascentFormat;
    private final String timeFormat;
    /**
     * Locale-aware number formatter with zero fraction digits, so a track length of 1234.6 is
     * shown as 1235, with the locale's grouping separator.
     */
    private final java.text.NumberFormat format;
    private final boolean favorites;
    private final WayPointIcons icons;
    private final FavoriteListItems items;

    /**
     * Current position. The constructor passes its point only to the item model, so this stays
     * null until setTrackPoint is called, and until then site and POI rows hide their bearing and
     * distance.
     */
    private TrackPoint point;
    /**
     * Device heading in degrees, subtracted from each item's bearing so the arrow points relative
     * to the way the device faces.
     */
    private float rotation;

    /**
     * Optional receiver for show-on-map and show-adventure requests; null means those actions do
     * nothing.
     */
    private OnItemClickListener listener;

    /**
     * Resolves every localized string and the waypoint icon set once, so binding rows reads only
     * fields. The model receives the favorites flag, start point, distance and sort order and
     * supplies all groups and children.
     */
    public FavoritesAdapter(Context context, boolean favorites, TrackPoint point, int distance, SearchType.SortTypeEnum sort) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        actionFavoritesAdd = context.getString(R.string.action_favorites_add);
        actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
        actionShowToMap = context.getString(R.string.action_show_to_map);
        distanceFormat = context.getString(R.string.label_length);
        ascentFormat = context.getString(R.string.label_duration_time);
        timeFormat = context.getString(R.string.label_ascent_time);
        format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        this.favorites = favorites;
        icons = WayPointCategories.all(context, false);
        items = new FavoriteListItems(favorites, point, distance, sort);
    }

    /**
     * All counts, items and ids below are delegated to the model, so the adapter keeps no list of
     * its own.
     */
    @Override
    public int getGroupCount() {
        return items.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return items.getChildId(groupPosition, childPosition);
    }

    /**
     * False tells the list view that ids may change between data changes, so it cannot rely on
     * them to keep rows matched after notifyDataSetChanged.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // String resource id of the group title, looked up through context below.
        int resourceId = items.getGroupTextId(groupPosition);

        HeaderHolder holder = null;
        // A recycled header is kept only if its holder was built for this same group position; any
        // other view, including one without a holder, is replaced with a fresh inflation.
        if (convertView != null) {
            holder = (HeaderHolder) convertView.getTag();
            if (holder == null || holder.id != groupPosition) {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_header_all, null);
            holder = new HeaderHolder();
            holder.id = groupPosition;
            holder.txt = (TextView) convertView.findViewById(R.id.txtName);
            holder.imgExpand = (ImageView) convertView.findViewById(R.id.imgExpand);
            convertView.setTag(holder);
        }

        // Title is the group label followed by its item count in parentheses, for example the
        // label plus " (3)" for a group of three.
        holder.txt.setText(context.getString(resourceId) + " (" + items.getGroupItemsCount(groupPosition) + ")");

        // Set on every bind, because a reused header may have been drawn in the other expanded
        // state.
        holder.imgExpand.setImageResource(
                isExpanded
                        ? R.drawable.ic_list_expand_on
                        : R.drawable.ic_list_expand_off);

        return convertView;
    }

    /**
     * A null point is ignored, so the last known position stays in use.
     */
    public void setTrackPoint(TrackPoint point) {
        if (point == null) return;
        this.point = point;
        // The model is updated before the redraw so that the rows built by notifyDataSetChanged
        // read the new position.
        items.initBearing(point);
        super.notifyDataSetChanged();
    }

    /**
     * Float.MIN_VALUE, the smallest positive float, acts as a no-reading marker and keeps the
     * previous heading.
     */
    public void setOrientation(float orientation) {
        if (orientation == Float.MIN_VALUE) return;
        rotation = orientation;
        super.notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The child is always cast to FavoriteListItem; the model must return that type for every
        // child.
        FavoriteListItem item = (FavoriteListItem) items.getChild(groupPosition, childPosition);

        // a holder is never both kinds, so recycled child views are always discarded
        if (convertView != null) {
            BaseHolder b = (BaseHolder) convertView.getTag();
            if (!(b instanceof HeaderHolder) || b.id != item.getId())
                convertView = null;

            if (!(b instanceof DummyHolder) || b.id != item.getId())
                convertView = null;
        }

        // Placeholder rows use their own layout and only show the item's text.
        if (item.isDummy()) {

            DummyHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_no_favorites, null);

                holder = new DummyHolder();
                holder.id = item.getId();
                holder.txt = (TextView) convertView.findViewById(R.id.txtTitle);

                convertView.setTag(holder);
            } else {
                holder = (DummyHolder) convertView.getTag();
            }

            holder.txt.setText(item.getText());
        } else {
            // Chooses the row layout by the runtime type of the wrapped value. After the discard
            // above every overload receives null here and inflates its own layout. A value of none
            // of these types leaves convertView as it is.
            if (item.getValue() instanceof Poi)
                convertView = getView(convertView, (Poi) item.getValue());
            else if (item.getValue() instanceof Track)
                convertView = getView(convertView, (Track) item.getValue());
            else if (item.getValue() instanceof WayPoint)
                convertView = getView(convertView, (WayPoint) item.getValue());
            else if (item.getValue() instanceof Adventure)
                convertView = getView(convertView, (Adventure) item.getValue());
            else if (item.getValue() instanceof Route)
                convertView = getView(convertView, (Route) item.getValue());
            else if (item.getValue() instanceof Site)
                convertView = getView(convertView, (Site) item.getValue());
        }

        return convertView;
    }

    /**
     * The holder keeps the site's database id and its view references; the row content and click
     * listener are rebound on every call so a reused view always reflects the current site.
     */
    public View getView(View convertView, final Site site) {

        SiteHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_site, null);

            holder = new SiteHolder();
            holder.id = site.getDbId();
            holder.image = (ImageView) convertView.findViewById(R.id.imgSite);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.region = (TextView) convertView.findViewById(R.id.txtRegion);
            holder.bearing = (ImageView) convertView.findViewById(R.id.imgBearing);
            holder.distance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            convertView.setTag(holder);
        } else {
            holder = (SiteHolder) convertView.getTag();
        }

        holder.image.setImageDrawable(site.getDrawable());

        holder.name.setText(site.getName());

        StringBuilder sb = new StringBuilder();

        // Sub-region names are joined in reverse order with ", ", so {"A", "B", "C"} becomes "C,
        // B, A"; an empty array gives an empty line.
        String[] subRegion = site.getSubRegion();
        for (int i = subRegion.length - 1; i >= 0; i--) {
            if(sb.length() > 0) sb.append(", ");
            sb.append(subRegion[i]);
        }

        holder.region.setText(sb.toString());

        holder.favorite.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

        // A new listener is attached on each bind so the click always refers to the site currently
        // shown in this row.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleFavorite(site);
            }
        });

        // GONE removes the arrow and distance from layout, letting the other views take their
        // space when no position is known.
        if (point == null) {
            holder.bearing.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        } else {
            final float dist = site.getDistance();

            // Arrow colour depends on distance bands: above 100000 plain, above 50000 green, above
            // 1000 blue, otherwise red, so 60000 gets green and exactly 1000 gets red.
            if (dist > 100000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
            else if (dist > 50000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (dist > 1000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);

            // Distances under 500 use getDistanceString and larger ones use getDistanceStringK, so
            // 499 and 500 fall on different sides.
            if (dist < 500)
                holder.distance.setText(TrackingData.getDistanceString(dist));
            else
                holder.distance.setText(TrackingData.getDistanceStringK(dist));

            holder.distance.setVisibility(View.VISIBLE);

            // With a bearing of 90 and a heading of 30 the arrow is turned 60 degrees.
            holder.bearing.setRotation(site.getBearing() - rotation);
            holder.bearing.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Works with two row layouts: one that has a menu button and one that has separate favorite
     * and info buttons; which applies is found by whether imgMenu exists.
     */
    public View getView(View convertView, final Poi poi) {
        PoiHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_poi, null);

            holder = new PoiHolder();
            holder.id = poi.getId();
            holder.image = (ImageView) convertView.findViewById(R.id.imgType);
            holder.text = (TextView) convertView.findViewById(R.id.txtName);
            holder.bearing = (ImageView) convertView.findViewById(R.id.imgBearing);
            holder.distance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.menu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            holder.info = (ImageView) convertView.findViewById(R.id.imgInfo);

            // Only the buttons present in the inflated layout get the transparent background,
            // since the other references are null.
            if (holder.menu != null)
                holder.menu.setBackgroundResource(R.drawable.button_background_transparent);
            else {
                holder.favorite.setBackgroundResource(R.drawable.button_background_transparent);
                holder.info.setBackgroundResource(R.drawable.button_background_transparent);
            }

            convertView.setTag(holder);
        } else {
            holder = (PoiHolder) convertView.getTag();
        }

        holder.image.setImageResource(poi.getImage());

        holder.text.setText(poi.getName());

        // INVISIBLE keeps the arrow and distance space reserved, unlike the site row, so the name
        // column does not shift when a position arrives.
        if (point == null) {
            holder.bearing.setVisibility(View.INVISIBLE);
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            final float dist = poi.getDistance();

            if (dist > 100000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
            else if (dist > 50000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (dist > 1000)
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);

            // POIs always use getDistanceStringK, with no short-distance branch as in the site
            // row.
            holder.distance.setText(TrackingData.getDistanceStringK(dist));

            holder.distance.setVisibility(View.VISIBLE);

            holder.bearing.setRotation(poi.getBearing() - rotation);
            holder.bearing.setVisibility(View.VISIBLE);
        }

        // Menu layout: the favorite icon only shows state, and all actions go through a popup
        // built fresh on each tap.
        if (holder.menu != null) {
            holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(context, v);

                    // Show-on-map is offered only for POIs that report info; the favorite entry is
                    // add or remove depending on the current flag.
                    if (poi.hasInfo()) {
                        popupMenu.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, actionShowToMap);
                    }

                    if (poi.isFavorite())
                        popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, actionFavoritesRemove);
                    else
                        popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, actionFavoritesAdd);


                    popupMenu.show();

                    // The handler is attached after show(); the popup waits for a selection, so it
                    // is in place before any item can be chosen.
                    popupMenu
                            .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int id = item.getItemId();
                                    if (id == R.id.action_favorites_add) {
                                        addToFavorites(poi);
                                    } else if (id == R.id.action_favorites_remove) {
                                        removeToFavorites(poi);
                                    } else if (id == R.id.action_location_center) {
                                        raiseOnPoiItemClick(poi);
                                    }

                                    // Returning true marks every selection as handled, including
                                    // ids not matched above.
                                    return true;
                                }
                            });
                }
            });
        } else {
            // Button layout: the larger favorite icons are used, the favorite button toggles
            // directly and the info button requests the map view.
            holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toogleFavorite(poi);
                }
            });

            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    raiseOnPoiItemClick(poi);
                }
            });
        }

        return convertView;
    }

    /**
     * Track rows are not recycled by id; the holder's id is recorded only when a fresh view is
     * inflated.
     */
    public View getView(View convertView, final Track item) {
        TrackHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_track_fav, null);

            holder = new TrackHolder();
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
            holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.imgColor = (ImageView) convertView.findViewById(R.id.imgColor);
            holder.imgFavorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            holder.imgFavorite.setBackgroundResource(R.drawable.button_background_transparent);

            holder.id = item.getId();

            convertView.setTag(holder);
        } else {
            holder = (TrackHolder) convertView.getTag();
        }

        // An adventure type of 0 means none is set, so the track's activity type is used for the
        // icon instead.
        int activity = item.getAdventureType();
        if (activity == 0) activity = item.getActivityType();

        holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(activity, item.getTypeDifficulty(), SvgBitmap.ViewType.Big));

        holder.txtName.setText(item.getName());

        // Distance is rounded to a whole number by format and then placed into the length label.
        holder.txtLength.setText(String.format(distanceFormat, format.format(item.getDistance())));

        // The track's duration is shown through getAscentTime as hours, minutes and seconds.
        holder.txtAscent.setText(getAscentTime(item.getDuration()));

        holder.imgFavorite.setImageResource(item.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertFavorite(item);
            }
        });

        // The colour strip is set as a background colour from the track's stored colour value.
        holder.imgColor.setBackgroundColor(item.getColor());

        return convertView;
    }

    public View getView(View convertView, final WayPoint item) {
        WayPointHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_point_fav, null);

            holder = new WayPointHolder();
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
            holder.imgFavorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
            holder.imgFavorite.setBackgroundResource(R.drawable.button_background_transparent);

            holder.id = item.getId();

            convertView.setTag(holder);
        } else {
            holder = (WayPointHolder) convertView.getTag();
        }

        // An icon id of 0 means the symbol has no built-in resource, so its list drawable is used
        // instead.
        WayPointIcon ico = icons.getBySymbol(item.getSymbol());
        if (ico.getIcoId() == 0) {
            holder.imgType.setImageDrawable(ico.getListDrawable());
        } else {
            holder.imgType.setImageResource(ico.getIcoId());
        }

        holder.txtName.setText(item.getName());

        String comment = item.getComment();
        // A null or empty comment hides the line; otherwise it is made visible again, which
        // matters when a reused view was hidden before.
        if (comment == null || comment.length() == 0) {
            holder.txtComment.setVisibility(View.GONE);
        } else {
            holder.txtComment.setText(comment);
            holder.txtComment.setVisibility(View.VISIBLE);
        }

        holder.imgFavorite.setImageResource(item.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertFavorite(item);
            }
        });

        return convertView;
    }

    /**
     * Builds the adventure row; the layout used here may leave out the ascent and descent views,
     * which are then skipped.
     */
    public View getView(View convertView, final Adventure adventure) {
        AdventureHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_adventure_short_near, null);

            holder = new AdventureHolder();
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.imgSign = (ImageView) convertView.findViewById(R.id.imgSign);
            holder.imgDirection = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.txtDescent = (TextView) convertView.findViewById(R.id.txtDescent);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);

            convertView.setTag(holder);
        } else {
            holder = (AdventureHolder) convertView.getTag();
        }

        holder.txtName.setText(adventure.getName());
        holder.txtLength.setText(TrackingData.getDistanceString(adventure.getLength()));
        // Ascent time is shown through getTime as minutes and seconds.
        holder.txtTime.setText(getTime(adventure.getAscentTime()));

        holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adventure, SvgBitmap.ViewType.Big));

        holder.imgSign.setImageDrawable(TrailSigns.getDrawable(adventure.getMarker()));

        holder.imgDirection.setImageResource(adventure.getLoop().getIcoDark());

        if (holder.txtAscent != null) {
            holder.txtAscent.setText(TrackingData.getAltitudeString(adventure.getAscent()));
        }
        if (holder.txtDescent != null) {
            // Descent is shown as a positive altitude, so a stored -350 appears as 350.
            holder.txtDescent.setText(TrackingData.getAltitudeString(Math.abs(adventure.getDescent())));
        }

        // The adventure supplies its own favorite icon resource instead of the on/off choice used
        // by other rows.
        holder.favorite.setImageResource(adventure.getFavoriteIcon());
        holder.favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toogleFavorite(adventure);
            }
        });
        return convertView;
    }

    public View getView(View convertView, final Route route) {
        RouteHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_route_fav, null);

            holder = new RouteHolder();
            holder.id = route.getId();
            holder.type = (ImageView) convertView.findViewById(R.id.imgType);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.length = (TextView) convertView.findViewById(R.id.txtLength);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.color = (ImageView) convertView.findViewById(R.id.imgColor);
            holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);

            convertView.setTag(holder);
        } else {
            holder = (RouteHolder) convertView.getTag();
        }

        // The route type icon is set as the view background, not its image.
        holder.type.setBackgroundResource(route.getRouteType().getImageId());
        holder.name.setText(route.getName());
        holder.color.setBackgroundColor(route.getColor());
        holder.length.setText(TrackingData.getDistanceStringK(route.getLength()));
        holder.time.setText(getTime(route.getTime()));
        holder.favorite.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);

        holder.favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toogleFavorite(route);
            }
        });
        return convertView;
    }

    /**
     * The in-memory flag is flipped first and the new value is written, so a waypoint going from
     * false to true stores 1. The database handle is opened and closed for this single update.
     */
    private void invertFavorite(WayPoint wpt) {
        wpt.setFavorite(!wpt.isFavorite());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update wpoints set favorite = " + (wpt.isFavorite() ? "1" : "0") + " where _id = " + wpt.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    private void invertFavorite(Track trk) {
        trk.setFavorite(!trk.isFavorite());

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update tracks set favorite = " + (trk.isFavorite() ? "1" : "0") + " where _id = " + trk.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives second 5, 62 total minutes,
     * minute 2 and hour 1, all passed to ascentFormat.
     */
    private String getAscentTime(long secs) {
        int second = (int) (secs % 60);
        long min = secs / 60;
        int minute = (int) (min % 60);
        int hour = (int) (min / 60);

        return String.format(ascentFormat, hour, minute, second);
    }

    /**
     * Minutes are not wrapped into hours here: 3725 seconds gives minute 62 and second 5.
     */
    private String getTime(long secs) {
        int second = (int) (secs % 60);
        int minute = (int) (secs / 60);

        return String.format(timeFormat, minute, second);
    }

    /**
     * Sets the POI flag and stores 1 for its row in pois, then redraws.
     */
    private void addToFavorites(Poi item) {
        item.setFavorite(true);

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update pois set favorite = 1 where _id = " + item.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    private void removeToFavorites(Poi item) {
        item.setFavorite(false);

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update pois set favorite = 0 where _id = " + item.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    /**
     * The SQL value is computed from the flag before it is flipped, so a favorite site stores 0
     * and then becomes false in memory; swapping these two steps would store the old state.
     */
    private void toogleFavorite(Site site) {
        SqlDatabase db = Database.openSitesWriteble();
        db.execSQL("update sites set favorite = " + (site.isFavorite() ? "0" : "1") + " where _id = " + site.getDbId());
        site.setFavorite(!site.isFavorite());

        super.notifyDataSetChanged();
    }

    /**
     * Chooses between the add and remove paths by the current flag, so both also redraw the list.
     */
    private void toogleFavorite(Poi item) {
        if (item.isFavorite()) removeToFavorites(item);
        else addToFavorites(item);
    }

    private void raiseOnPoiItemClick(Poi item) {
        if (listener == null) return;

        listener.onShowOnMap(item);
    }

    /**
     * After the database write and redraw, the map screen is told the adventure's id, new favorite
     * state and done state so its own display can match.
     */
    private void toogleFavorite(Adventure item) {
        item.setFavorite(!item.isFavorite());
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update adventures set favorite = " + (item.isFavorite() ? "1" : "0") + " where _id = " + item.getDbId());
        db.close();

        super.notifyDataSetChanged();

        ActivityMap.refreshAdventures(item.getId(), item.isFavorite(), item.isDone());
    }

    private void toogleFavorite(Route item) {
        item.setFavorite(!item.isFavorite());
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update routes set favorite = " + (item.isFavorite() ? "1" : "0") + " where _id = " + item.getId());
        db.close();

        super.notifyDataSetChanged();
    }

    /**
     * Passes the adventure to the listener for a detail view; nothing happens when no listener is
     * set.
     */
    public void showDetails(Adventure item) {
        if (listener == null) return;

        listener.onShowAdventure(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Applies a favorite change made elsewhere: finds the adventure in the model by id, ignores
     * unknown ids, and changes only the in-memory object, with no database write.
     */
    public void setFavoriteAdventure(long id, boolean isFavorite) {
        Adventure adventure = items.getAdventure(id);
        if (adventure == null) return;

        adventure.setFavorite(isFavorite);

        super.notifyDataSetChanged();
    }

    /**
     * Same as setFavoriteAdventure for POIs: an id the model does not hold is ignored.
     */
    public void setFavoritePoi(long id, boolean isFavorite) {
        Poi poi = items.getPoi(id);
        if (poi == null) return;

        poi.setFavorite(isFavorite);

        super.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Callbacks for actions that leave the adapter: onShowOnMap comes from the POI menu or info
     * button, onShowAdventure from showDetails.
     */
    public interface OnItemClickListener {
        public void onShowOnMap(Poi poi);

        public void onShowAdventure(Adventure adventure);

        public void onShowInfo(Adventure adventure);
    }

    /**
     * Header holder; its id holds the group position, which getGroupView compares before reusing a
     * view.
     */
    private static class HeaderHolder extends BaseHolder {
        public TextView txt;
        ImageView imgExpand;
    }

    /**
     * Common base so getChildView can read an id from any row tag; for child rows the id is the
     * item's id.
     */
    private abstract static class BaseHolder {
        public long id;
    }

    private static class RouteHolder extends BaseHolder {
        ImageView type;
        TextView name;
        TextView length;
        TextView time;
        ImageView favorite;
        ImageView color;
    }

    private static class AdventureHolder extends BaseHolder {
        public ImageView imgType;
        public ImageView imgSign;
        public ImageView imgDirection;
        public TextView txtName;
        public TextView txtLength;
        public TextView txtTime;
        public TextView txtAscent;
        public TextView txtDescent;
        public ImageView favorite;
    }

    private static class PoiHolder extends BaseHolder {
        public ImageView image;
        public TextView text;
        public ImageView bearing;
        public TextView distance;
        public ImageView menu;
        public ImageView info;
        public ImageView favorite;
    }

    private static class SiteHolder extends BaseHolder {
        ImageView image;
        TextView name;
        TextView region;
        ImageView bearing;
        TextView distance;
        ImageView favorite;
    }

    private static class TrackHolder extends BaseHolder {
        public ImageView imgType;
        public TextView txtName;
        public TextView txtLength;
        public TextView txtAscent;
        public ImageView imgColor;
        public ImageView imgFavorite;
    }

    private static class WayPointHolder extends BaseHolder {
        public ImageView imgType;
        public TextView txtName;
        public TextView txtComment;
        public ImageView imgFavorite;
    }

    /**
     * Holder for placeholder rows, carrying only the message text view.
     */
    private static class DummyHolder extends BaseHolder {
        public TextView txt;
    }
}
