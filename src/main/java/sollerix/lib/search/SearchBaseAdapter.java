/*
 * Binds one typed list of search results to reusable list rows, showing each item's icon, name,
 * distance and a bearing arrow. getView inflates a POI row only when no recycled view is given and
 * caches its child views in a Holder. It then picks the icon, the click action and the distance
 * display by the item's runtime class, so one list may mix Poi, Adventure, WayPoint and Track. The
 * static name and locate helpers are shared with SearchResults, which sorts waypoint and track
 * lists by the same names and positions. setRotation stores the heading and redraws every visible
 * row so the arrows follow the compass.
 */
package sollerix.lib.search;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIcons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one list of search results (POIs, trails, waypoints or tracks) with icon, name, distance
 * from the search point and an arrow towards the item that turns with the device heading.
 */
public class SearchBaseAdapter extends BaseAdapter {

    private final Context context;
    private final SearchResults.SearchTypeEnum searchType;
    private final List<?> items;
    private final TrackPoint point;
    /**
     * Waypoint icon set, loaded on the first waypoint row that is drawn and then kept for the
     * adapter's life.
     */
    private WayPointIcons icons;
    /**
     * Last heading given to setRotation; it is zero until then, so the arrows first show the plain
     * bearing.
     */
    private float rotation;

    public SearchBaseAdapter(Context context, SearchResults.SearchTypeEnum searchType, List<?> items, TrackPoint point) {
        this.context = context;
        this.searchType = searchType;
        this.items = items;
        this.point = point;
    }

    public SearchResults.SearchTypeEnum getSearchType() {
        return searchType;
    }

    /**
     * The device heading in degrees; the arrows show the bearing minus this value.
     */
    public void setRotation(float value) {
        rotation = value;
        // Redrawing every row is what turns the arrows; the items themselves do not change.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing; getView reads items directly
        // and has no such guard.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when SearchResults re-sorts the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row already carries its Holder as its tag, so findViewById runs once per
        // inflated row and not once per bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_poi, parent, false);
            holder = new Holder();
            holder.image = convertView.findViewById(R.id.imgType);
            holder.name = convertView.findViewById(R.id.txtName);
            holder.bearing = convertView.findViewById(R.id.imgBearing);
            holder.distance = convertView.findViewById(R.id.txtDistance);
            // The POI row's own buttons (favourite, info, menu) have no use in the results.
            for (int id : new int[]{R.id.imgMenu, R.id.imgFavorite, R.id.imgInfo}) {
                View view = convertView.findViewById(id);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final Object item = items.get(position);
        holder.name.setText(name(item));
        if (item instanceof Poi) {
            holder.image.setImageResource(((Poi) item).getImage());
        } else if (item instanceof Adventure) {
            holder.image.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap((Adventure) item, SvgBitmap.ViewType.Big));
        } else if (item instanceof WayPoint) {
            if (icons == null) {
                icons = WayPointCategories.all(context, false);
            }
            WayPointIcon ico = icons.getBySymbol(((WayPoint) item).getSymbol());
            // An icon id of 0 means there is no resource to use, so the icon's drawable is shown
            // instead.
            if (ico.getIcoId() == 0) {
                holder.image.setImageDrawable(ico.getListDrawable());
            } else {
                holder.image.setImageResource(ico.getIcoId());
            }
        } else if (item instanceof Track) {
            Track track = (Track) item;
            // A track uses its adventure type and falls back to its activity type when that is 0;
            // SearchResults.type applies the same rule when sorting by type.
            int activity = track.getAdventureType() != 0 ? track.getAdventureType() : track.getActivityType();
            holder.image.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(activity, track.getTypeDifficulty(), SvgBitmap.ViewType.Big));
        }

        // A tapped track is shown whole on the map; the other types are handled by the list.
        if (item instanceof Track && context instanceof ActivityMap) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityMap) context).disableAutoCenterCompass();
                    ((ActivityMap) context).onTrackFocus((Track) item);
                }
            });
        } else {
            // A recycled row may still hold a track's listener, so it is removed here.
            // setOnClickListener marks the view clickable even when given null, so clickable is
            // reset afterwards.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

        TrackPoint to = locate(item);
        // With no search point, or no item position such as a track without points, both views are
        // hidden; INVISIBLE keeps their space, so rows stay aligned.
        if (point == null || to == null) {
            holder.bearing.setVisibility(View.INVISIBLE);
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            // Every colour test is strictly greater-than: 60000 m gives green, 5000 m gives blue,
            // and exactly 1000 m is still red.
            float dist = point.distanceTo(to);
            // Arrow colour shows range, as in the favourites list.
            holder.bearing.setImageResource(dist > 100000 ? R.drawable.ic_bearing_arrow
                    : dist > 50000 ? R.drawable.ic_bearing_arrow_green
                    : dist > 1000 ? R.drawable.ic_bearing_arrow_blue : R.drawable.ic_bearing_arrow_red);
            // The heading is subtracted so the arrow is drawn relative to the device: a bearing of
            // 90 with a heading of 30 turns the arrow 60 degrees.
            holder.bearing.setRotation(point.bearingTo(to) - rotation);
            holder.bearing.setVisibility(View.VISIBLE);
            holder.distance.setText(TrackingData.getDistanceStringK(dist));
            holder.distance.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Used by the name sort in SearchResults as well. Unknown types and null names give an empty
     * string, so compareToIgnoreCase never receives null.
     */
    static String name(Object item) {
        String name = null;
        if (item instanceof Poi) {
            name = ((Poi) item).getName();
        } else if (item instanceof Adventure) {
            name = ((Adventure) item).getName();
        } else if (item instanceof WayPoint) {
            name = ((WayPoint) item).getName();
        } else if (item instanceof Track) {
            name = ((Track) item).getName();
        }
        return name == null ? "" : name;
    }

    /**
     * Where an item lies: a trail at its centre, a track at its first point; null when unknown.
     */
    static TrackPoint locate(Object item) {
        // POIs, trails and waypoints get a newly built TrackPoint, while a track returns its own
        // first point object.
        if (item instanceof Poi) {
            return new TrackPoint(((Poi) item).getLatitude(), ((Poi) item).getLongitude());
        } else if (item instanceof Adventure) {
            return new TrackPoint(((Adventure) item).getCenterLatitude(), ((Adventure) item).getCenterLongitude());
        } else if (item instanceof WayPoint) {
            return new TrackPoint(((WayPoint) item).getLatitude(), ((WayPoint) item).getLongitude());
        } else if (item instanceof Track && ((Track) item).getPoints().size() > 0) {
            return ((Track) item).getPoints().get(0);
        }
        return null;
    }

    /**
     * The child views of one inflated row, stored as that row's tag.
     */
    private static class Holder {
        ImageView image;
        ImageView bearing;
        TextView name;
        TextView distance;
    }
}
