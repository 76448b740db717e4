/*
 * Shows a list of adventures in an Android list view, one row each with name, length, ascent time,
 * type, sign, loop and favorite icons, and a background that marks done adventures. `getView`
 * reuses a recycled row only when the id cached in its holder matches the adventure at that
 * position; otherwise it inflates a fresh row. `refresh` swaps in a new list and asks the view to
 * redraw. An optional `AdventureAction` listener is set through `setOnAdventureAction` and is read
 * only by `visibilityChange`.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Adventures list;
	private NumberFormat format;
	private String ascentFormat;

	public AdventureAdapter(Context context, Adventures list) {
		this.inflater = LayoutInflater.from(context);
		ascentFormat = context.getString(R.string.label_ascent_time);
		format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(0);
		this.list = list;
	}

	public void refresh( Adventures list) {
		this.list = list;
		super.notifyDataSetChanged();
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
		// The row id is the adventure's database id, so the same adventure keeps one id wherever
		// it sits in the list.
		return list.get(location).getDbId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Adventure adventure = list.get(position);
		
		// Reuse the recycled row only if it still shows the same adventure
		Holder holder = null;
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
			if(holder.id != adventure.getDbId()) {
				convertView = null;
				holder = null;
			}
		}
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.list_item_adventure_short_near, null);
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.imgSign = (ImageView) convertView.findViewById(R.id.imgSign);
			holder.imgDirection = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);
			
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
			holder.txtDescent = (TextView) convertView.findViewById(R.id.txtDescent);
			holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
		}

		
		holder.txtName.setText(adventure.getName());
		holder.txtLength.setText(TrackingData.getDistanceString(adventure.getLength()));
		holder.txtTime.setText(getAscentTime(adventure.getAscentTime()));
		holder.imgType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adventure, SvgBitmap.ViewType.Big));
		holder.imgSign.setImageDrawable(TrailSigns.getDrawable(adventure.getMarker()));
		holder.imgDirection.setImageResource(adventure.getLoop().getIcoDark());		
		// The ascent and descent views are filled only when `findViewById` found them in the
		// inflated layout; otherwise they are null and skipped.
		if(holder.txtAscent != null) holder.txtAscent.setText(TrackingData.getAltitudeString(adventure.getAscent()));
		// Descent is shown as an absolute value, so a stored descent of -340 is displayed the same
		// as 340.
		if(holder.txtDescent != null) holder.txtDescent.setText(TrackingData.getAltitudeString(Math.abs(adventure.getDescent())));
		
		holder.favorite.setImageResource( adventure.getFavoriteIcon());

		if(adventure.isDone()) {
			convertView.setBackgroundResource(R.drawable.button_background_done);
		} else {
			convertView.setBackgroundResource(R.drawable.button_background_transparent);
		}
		
		// The id and tag are stored after binding, so the next recycling check in this method can
		// compare against this adventure.
		holder.id = adventure.getDbId();
		convertView.setTag(holder);
				
		return convertView;
	}

	

	/**
	 * Splits seconds into whole minutes and the remainder, passed in that order to the ascent-time
	 * format string. For 125 seconds, 125 % 60 = 5, so minutes = (125 - 5) / 60 = 2 and seconds =
	 * 125 - 120 = 5.
	 */
	private String getAscentTime(long sec) {
		long minutes = (sec - (sec % 60)) / 60;
		long seconds = sec - 60 * minutes;
		return String.format(ascentFormat, minutes, seconds);
	}

	
	
	
	/**
	 * Forwards the adventure to the listener and redraws the list. With no listener set it returns
	 * before redrawing.
	 */
	private void visibilityChange(Adventure adventure) {
		if (this.listener == null)
			return;
		listener.onVisibilityChange(adventure);
		super.notifyDataSetChanged();
	}

	
	private AdventureAction listener;

	public interface AdventureAction {
		void onVisibilityChange(Adventure adventure);
		void onShowInfo(Adventure adventure);
		void onDelete(Adventure adventure);
		void onShowDetails(Adventure adventure);
	}

	public void setOnAdventureAction(AdventureAction listener) {
		this.listener = listener;
	}

	/**
	 * Caches the row's child views and the database id of the adventure last bound to it, which is
	 * used to decide whether a recycled row may be reused.
	 */
	private static class Holder {
		ImageView imgType;
		ImageView imgSign;
		ImageView imgDirection;
		TextView txtName;
		TextView txtLength;
		TextView txtTime;
		TextView txtAscent;
		TextView txtDescent;
		ImageView favorite;
		long id;
	}
}
