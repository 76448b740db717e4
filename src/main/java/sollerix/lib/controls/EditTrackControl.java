/*
 * A compound control that shows one of two editing panels and forwards its button and spinner
 * events to a single listener. The layout is inflated by init, which runs in every constructor.
 * setType then picks the panel and hands the track to the spinner's adapter. The adapter builds
 * four generalization entries. Each entry can carry the point count the track keeps at that level.
 * A spinner choice is stored in the adapter, which uses it to pick the dropdown row layout, and is
 * then reported to the listener as the entry's id.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EditTrackControl extends FrameLayout {
	/**
	 * Chooses which of the two panels setType shows; the other one is set to GONE.
	 */
	public enum EditTypeEnum {
		Convert,
		Generalization
	}

	public EditTrackControl(Context context) {
		super(context);
		init(context);
	}

	public EditTrackControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditTrackControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public EditTrackControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Receiver for every event of this control; each raise method drops its event when no listener
	 * has been set.
	 */
	public interface OnStopListener {
		void onStop();
		void onSave();
		void onConvertToTrack();
		/**
		 * item is the entry id from getItemId, which is the generalization type's value() and not
		 * the spinner position.
		 */
		void onGeneralization(long item);
	}

	private LinearLayout frameConvert;
	private LinearLayout frameGeneralization;
	private TextView txtDistance;
	private TextView txtConvert;
	private Spinner spinner;

	private GeneralizationAdapter adapter;

	/**
	 * Resetting to position 0 (the None entry) comes before the adapter is rebuilt. If the
	 * selection actually changes, the spinner's item-selected listener reports that entry's id. A
	 * null track rebuilds the labels without point counts.
	 */
	public void setType(EditTypeEnum type, Track track) {
		spinner.setSelection(0);
		frameConvert.setVisibility(type == EditTypeEnum.Convert ? View.VISIBLE : View.GONE);
		frameGeneralization.setVisibility(type == EditTypeEnum.Generalization ? View.VISIBLE : View.GONE);

		adapter.setTrack(track);
	}

	public void setType(EditTypeEnum type) {
		setType(type, null);
	}

	/**
	 * The convert button is hidden only when distance is exactly 0. Values above 1000 use
	 * getDistanceStringK, so 1500 takes that form, while 1000 itself goes to getDistanceString.
	 */
	public void setDistance(final double distance) {
		txtConvert.setVisibility(distance == 0 ? View.GONE : View.VISIBLE);
		txtDistance.setText(distance > 1000 ? TrackingData.getDistanceStringK(distance, false) : TrackingData.getDistanceString(distance));
	}

	private void raiseSave() {
		if (listener == null) return;
		listener.onSave();
	}
	private void raiseStop() {
		if (listener == null) return;
		listener.onStop();
	}
	private void raiseConvert() {
		if (listener == null) return;
		listener.onConvertToTrack();
	}
	private void raiseGeneralization(long item) {
		if (listener == null) return;
		listener.onGeneralization(item);
	}

	private OnStopListener listener;

	public void setOnStopListener(OnStopListener listener) {
		this.listener = listener;
	}

	/**
	 * Inflating with this as root attaches the layout to the control, so the returned view is this
	 * control and every findViewById searches its children. Both stop buttons raise the same
	 * onStop event.
	 */
	private void init(Context context) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.control_edit_line, this);
		frameConvert = view.findViewById(R.id.frameConvert);
		frameGeneralization = view.findViewById(R.id.frameGeneralization);
		txtDistance = view.findViewById(R.id.txtDistance);
		view.findViewById(R.id.btnStop1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				raiseStop();
			}
		});
		view.findViewById(R.id.btnStop2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				raiseStop();
			}
		});
		view.findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				raiseSave();
			}
		});
		// The convert trigger is kept as a TextView so that setDistance can toggle its visibility.
		txtConvert = view.findViewById(R.id.btnConvert);
		txtConvert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				raiseConvert();
			}
		});

		adapter = new GeneralizationAdapter(context);
		spinner = view.findViewById(R.id.spinnerType);
		// The listener is attached before setAdapter, so any selection the spinner reports after
		// receiving its adapter reaches it, including the first one.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The id is stored before the listener is told, so the next dropdown rendering
				// marks this entry with the selected layout.
				adapter.setSelection(id);
				raiseGeneralization(id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		spinner.setAdapter(adapter);
	}

	/**
	 * Serves a fixed list of four generalization levels. The closed spinner shows the short text,
	 * and the dropdown shows fullText.
	 */
	private static class GeneralizationAdapter extends BaseAdapter implements SpinnerAdapter {
		private static class GeneralizationItem {
			/**
			 * fullText appends the size of the list returned by simplifyTrack for this level. If
			 * that list has 120 points, it becomes the label, then " (120 ", the points label and
			 * ")". A non-null track is therefore simplified once per entry on every setTrack call.
			 */
			GeneralizationItem(Context context, Shared.GeneralizationTypeEnum type, Track track) {
				this.id = type.value();
				this.text = context.getString(type.stringId());
				this.fullText = context.getString(type.stringId());
				if (track != null) {
					this.fullText += " (" + DouglasPeucker.simplifyTrack(type, track.getPoints()).size() + " "
							+ context.getString(R.string.label_track_info_points) + ")";
				}
			}
			final long id;
			final String text;
			String fullText;
		}

		private static class GeneralizationItems extends ArrayList<GeneralizationItem> {

		}

		private final Context context;
		private final LayoutInflater inflater;
		private final GeneralizationItems items;
		/**
		 * Id of the last entry chosen in the spinner; starts at 0 until the first selection.
		 */
		private long selected = 0;

		GeneralizationAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = new GeneralizationItems();
			setTrack(null);
		}

		/**
		 * The insertion order fixes the positions as 0 None, 1 Mild, 2 Middle and 3 Heavy. That is
		 * why setType's setSelection(0) lands on None. notifyDataSetChanged makes the spinner
		 * redraw the new labels.
		 */
		void setTrack(Track track) {
			items.clear();
			items.add(new GeneralizationItem(this.context, Shared.GeneralizationTypeEnum.None, track));
			items.add(new GeneralizationItem(this.context, Shared.GeneralizationTypeEnum.Mild, track));
			items.add(new GeneralizationItem(this.context, Shared.GeneralizationTypeEnum.Middle, track));
			items.add(new GeneralizationItem(this.context, Shared.GeneralizationTypeEnum.Heavy, track));
			super.notifyDataSetChanged();
		}
		void setSelection(long id) {
			selected = id;
		}

		/**
		 * A recycled row is reused only when its holder was built for this same entry id;
		 * otherwise a new row is inflated. The selected or plain dropdown layout is chosen at
		 * inflation time.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			GeneralizationItem bean = items.get(position);
			Holder holder = null;
			View view = convertView;
			if (convertView != null) {
				holder = (Holder)convertView.getTag();
				if (holder.id != bean.id) {
					view = null;
				}
			}
			if (view == null){
				view = inflater.inflate((selected == bean.id) ? R.layout.spinner_item_generalization_dropdown_selected
						: R.layout.spinner_item_generalization_dropdown, null);
				holder = new Holder();
				holder.id = bean.id;
				holder.txt = view.findViewById(R.id.text1);
				view.setTag(holder);
			}
			holder.txt.setText(bean.fullText);
			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Returns the enum value, which the spinner passes as the id to onItemSelected and so on
		 * to onGeneralization.
		 */
		@Override
		public long getItemId(int position) {
			GeneralizationItem bean = items.get(position);
			return bean.id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GeneralizationItem bean = items.get(position);
			Holder holder = null;
			View view = convertView;
			if (convertView != null) {
				holder = (Holder)convertView.getTag();
				if (holder.id != bean.id) {
					view = null;
				}
			}
			if (view == null){
				view = inflater.inflate(R.layout.spinner_item_generalization, null);
				holder = new Holder();
				holder.id = bean.id;
				holder.txt = view.findViewById(R.id.text1);
				view.setTag(holder);
			}
			holder.txt.setText(bean.text);
			return view;
		}

		/**
		 * Tagged onto each row so getView and getDropDownView can tell which entry a recycled view
		 * was built for.
		 */
		private static class Holder {
			long id;
			TextView txt;
		}

	}

}
