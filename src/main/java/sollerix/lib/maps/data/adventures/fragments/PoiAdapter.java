/*
 * Lists an adventure's POIs (signs excluded) with a name, a type icon, the distance and a bearing
 * arrow, ordered by distance from the latest track point. A background PoiLoader first attaches a
 * link to each POI it can. Until that finishes, setTrackPoint only stores the point, and loaded
 * replays it so that bearing and sorting run after the links are in place.
 */
package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PoiAdapter extends BaseAdapter {

	/**
	 * Background job that attaches a PoiLink to each POI that lacks one, then tells the adapter it
	 * has loaded.
	 */
	private static class PoiLoader extends AsyncTask<Pois, Void, Void> {

		private final PoiAdapter adapter;

		public PoiLoader(PoiAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.loaded();
		}

		/**
		 * POIs that already have a link, or whose new link is not valid, are left as they are.
		 */
		@Override
		protected synchronized Void doInBackground(Pois... params) {
			Pois pois = params[0];

			for (Poi p : pois) {
				if (p.getPoiLink() != null)
					continue;

				PoiLink link = new PoiLink(p.getLatitude(), p.getLongitude(), p.getTnId());
				if (!link.isValid())
					continue;

				// The link just checked is stored on the poi.
				p.setPoiLink(link);
			}

			return null;
		}
	}

	private final LayoutInflater inflater;
	private final Pois pois;

	/**
	 * Device orientation that is subtracted from each bearing when the arrows are drawn.
	 */
	private float rotation;
	private TrackPoint point;
	/**
	 * True while the loader runs; it holds back bearing updates and sorting.
	 */
	private boolean working;

	public PoiAdapter(Context context, Adventure adventure) {
		this.inflater = LayoutInflater.from(context);

		this.pois = new Pois();
		// Flattens the POIs of every activity into one list, leaving out signs.
		for (PoiActivity a : adventure.getActivities()) {
			for (Poi p : a.getPois()) {
				if (p.isSign())
					continue;
				this.pois.add(p);
			}
		}

		// Set before the loader starts, so that no early setTrackPoint sorts the list while links
		// are being added.
		this.working = true;
		new PoiLoader(this).execute(new Pois[] { this.pois });
	}

	/**
	 * Replays the last stored point; if none has arrived yet, setTrackPoint returns at once.
	 */
	private void loaded() {
		working = false;
		setTrackPoint(point);
	}

	@Override
	public int getCount() {
		return this.pois.size();
	}

	@Override
	public Object getItem(int position) {
		return this.pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setOrientation(float orientation) {
		this.rotation = orientation;
		super.notifyDataSetChanged();
	}

	/**
	 * A null point is ignored, so the last known point stays in use.
	 */
	public void setTrackPoint(TrackPoint point) {
		if (point == null)
			return;

		this.point = point;
		if (this.working)
			return;

		for (Poi p : this.pois) {
			p.initBearing(point);
		}
		// Bearings are set from the point first, then the list is reordered by distance and the
		// rows are redrawn.
		this.pois.sort(Pois.SortOrder.Distance);

		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Poi poi = this.pois.get(position);
		PoiHolder holder = null;
		View view = null;

		// A recycled row is reused only when its holder was made for this same POI id; otherwise a
		// new row is inflated.
		if (convertView != null) {
			holder = (PoiHolder) convertView.getTag();
			if (holder != null && holder.id == poi.getId()) {
				view = convertView;
			}
		}

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_poi_short, null);

			holder = new PoiHolder();
			holder.id = poi.getId();
			holder.image = (ImageView) view.findViewById(R.id.imgType);
			holder.text = (TextView) view.findViewById(R.id.txtName);
			holder.bearing = (ImageView) view.findViewById(R.id.imgBearing);
			holder.distance = (TextView) view.findViewById(R.id.txtDistance);
			holder.info = (ImageView) view.findViewById(R.id.imgInfo);

			view.setTag(holder);
		}

		holder.image.setImageResource(poi.getImage());
		holder.text.setText(poi.getName());
		if (point == null) {
			holder.distance.setText("");
			holder.bearing.setRotation(0);
		} else {
			float distance = poi.getDistance();
			// Arrow colour by distance band; for example, 75000 falls in the band above 50000 and
			// gets the green arrow, and anything up to 1000 gets red.
			if (distance > 100000) {
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
			} else if (distance > 50000) {
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
			} else if (distance > 1000) {
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
			} else {
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);
			}

			// Below 500 the plain distance string is used, and from 500 up the "K" variant.
			if (distance < 500) {
				holder.distance.setText(TrackingData.getDistanceString(distance));
			} else {
				holder.distance.setText(TrackingData.getDistanceStringK(distance));
			}

			// Relative arrow angle; for example, a bearing of 90 with an orientation of 30 turns
			// the arrow 60.
			holder.bearing.setRotation(poi.getBearing() - rotation);
		}
		// INVISIBLE rather than GONE keeps the row layout the same whether or not a link exists.
		holder.info.setVisibility(poi.getPoiLink() != null ? View.VISIBLE : View.INVISIBLE);

		return view;
	}

	private static class PoiHolder {
		public long id;
		public ImageView image;
		public TextView text;
		public ImageView bearing;
		public TextView distance;
		public ImageView info;
	}
}
