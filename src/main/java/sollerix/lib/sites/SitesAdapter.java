/*
 * Feeds a Sites list to a list view, one row per site. Each row shows the site's icon, name,
 * sub-region path and favorite star, and a distance and bearing arrow once a track point is known.
 * The adapter keeps the device rotation and the last track point. Changing either, sorting, or
 * toggling a favorite updates the shared Sites list or its sites and then asks the list to redraw.
 * Favorite toggles are written straight to the sites database and mirrored on the Site object.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SitesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Subtracted from each site's bearing so the arrow turns with the device.
     */
    private float rotation;
    /**
     * Stays null until a non-null point arrives; while it is null, rows hide distance and bearing.
     */
    private TrackPoint point;
    private Sites sites;

    public SitesAdapter(Context context, Sites sites) {
        this.inflater = LayoutInflater.from(context);
        this.sites = sites;
    }

    @Override
    public int getCount() {
        return this.sites.size();
    }

    @Override
    public Object getItem(int i) {
        return this.sites.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only the first site with a matching database id is updated, and the list redraws only when
     * one is found. Nothing is written to the database here.
     */
    public void refreshItem(long id, boolean fav) {
        for (Site site : this.sites) {
            if (site.getDbId() == id) {
                site.setFavorite(fav);

                super.notifyDataSetChanged();

                break;
            }
        }
    }


    public void setOrientation(float rotation) {
        this.rotation = rotation;
        super.notifyDataSetChanged();
    }

    public void setTrackPoint(TrackPoint point) {
        if (point == null) return;
        this.point = point;
        this.sites.initBearing(point);
        super.notifyDataSetChanged();
    }

    public void sort(Pois.SortOrder type) {
        this.sites.sort(type);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder = null;
        final Site site = this.sites.get(i);

        if (view != null) {
            holder = (Holder) view.getTag();

            // A recycled row is reused only if it was built for this same position; otherwise it
            // is dropped and a new row is inflated.
            if (holder != null && holder.id != i) {
                holder = null;
                view = null;
            }
        }

        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_site, null);
            holder = new Holder();
            holder.id = i;
            holder.image = view.findViewById(R.id.imgSite);
            holder.name = view.findViewById(R.id.txtName);
            holder.region = view.findViewById(R.id.txtRegion);
            holder.bearing = view.findViewById(R.id.imgBearing);
            holder.distance = view.findViewById(R.id.txtDistance);
            holder.favorite = view.findViewById(R.id.imgFavorite);

            view.setTag(holder);
        }

        // Bind the data efficiently with the holder.

        holder.image.setImageDrawable(site.getDrawable());
        holder.name.setText(site.getName());

        String[] sr = site.getSubRegion();

        String s = "";

        // Sub-regions are joined in reverse order, so {"A", "B", "C"} shows as "C, B, A"; an empty
        // array leaves the text empty.
        for (int j = sr.length - 1; j >= 0; j--) {
            if (s.length() > 0)
                s += ", ";

            s += sr[j];
        }

        holder.region.setText(s);

        holder.favorite.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        // The listener is set again on every bind so the star toggles this row's site and not one
        // from an earlier bind.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toogleFavorite(site);
            }
        });

        if (this.point == null) {
            holder.bearing.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        }
        else {
            float distance = site.getDistance();

            // Colour bands: above 100000 the plain arrow, above 50000 green, above 1000 blue,
            // otherwise red. For example 75000 gets green and exactly 1000 gets red.
            if (distance > 100000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
            }
            else if (distance > 50000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
            }
            else if (distance > 1000) {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
            }
            else {
                holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);
            }

            // Below 500 the plain distance formatter is used, and from 500 upward the K formatter.
            if (distance < 500)
                holder.distance.setText(TrackingData.getDistanceString(distance));
            else
                holder.distance.setText(TrackingData.getDistanceStringK(distance));

            holder.distance.setVisibility(View.VISIBLE);

            // For example a bearing of 90 with a rotation of 30 turns the arrow by 60.
            holder.bearing.setRotation(site.getBearing() - this.rotation);
            holder.bearing.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void toogleFavorite(Site site) {
        // Without a writable database nothing changes, not even the in-memory flag.
        SqlDatabase db = Database.openSitesWriteble();
        if (db == null)
            return;

        boolean fav = site.isFavorite();

        fav = !fav;

        db.execSQL("update sites set favorite = " + (fav ? "1" : "0") + " where _id = " + site.getDbId());

        site.setFavorite(fav);

        super.notifyDataSetChanged();
    }

    private class Holder {
        ImageView image;
        TextView name;
        TextView region;
        ImageView bearing;
        TextView distance;
        ImageView favorite;

        /**
         * The position the row was built for, checked in getView before reuse.
         */
        int id;
    }
}
