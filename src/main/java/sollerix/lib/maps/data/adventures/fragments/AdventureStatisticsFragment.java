/*
 * Shows an adventure's statistics (difficulty, loop type, ascent and descent times, 2D and 3D
 * distance, elevation figures and a large elevation graph) and, for most providers, two legends
 * that fold open and shut. onCreateView builds the views and then calls show with whatever
 * adventure was stored earlier, and show can also be called later from outside. The toggles drive
 * expand and collapse, which animate a legend's height at about one dp per millisecond.
 */
package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.LegentControl;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.tracking.TrackingData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureStatisticsFragment extends AdventureBaseFragment {

	/**
	 * Kept even when no view exists yet, so that onCreateView can replay it through show.
	 */
	private Adventure adventure;

	private LegentControl legendCorine;
	private LegentControl legendSurface;
	private ImageView imgSwitchCorine;
	private ImageView imgSwitchSurface;
	/**
	 * Set once per onCreateView. The legend and switch fields are only assigned when this is true,
	 * so every use of them checks it first.
	 */
	private boolean hasCorine;

	private View rootView;
	private AdventureGraph graph;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance survives configuration changes, so the adventure field carries over
		// while onCreateView rebuilds the views.
		super.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_adventure_statistics, container, false);

		// True for every provider type except one; for that one the legend frames are hidden below
		// and the legend fields stay null.
		hasCorine = Shared.getConfig().applicationProvider() != Shared.ProviderType.Ubicarta;
		if (hasCorine) {
			this.legendCorine = (LegentControl) rootView.findViewById(R.id.legendCorine);
			// Both legends start collapsed with the "expand off" icon, which matches the first
			// branch each toggle takes.
			this.legendCorine.setVisibility(View.GONE);
			this.imgSwitchCorine = (ImageView) rootView.findViewById(R.id.imgSwitchCorine);
			this.imgSwitchCorine.setImageResource(R.drawable.ic_list_expand_off);
			View switchCorine = rootView.findViewById(R.id.switchCorine);
			switchCorine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toogleCorine();
				}
			});

			this.legendSurface = (LegentControl) rootView.findViewById(R.id.legendSurface);
			this.legendSurface.setVisibility(View.GONE);
			this.imgSwitchSurface = (ImageView) rootView.findViewById(R.id.imgSwitchSurface);
			this.imgSwitchSurface.setImageResource(R.drawable.ic_list_expand_off);
			View switchSurface = rootView.findViewById(R.id.switchSurface);
			switchSurface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toogleSurface();
				}
			});
		} else {
			rootView.findViewById(R.id.frameCorine).setVisibility(View.GONE);
			rootView.findViewById(R.id.frameSurface).setVisibility(View.GONE);
		}

		graph = (AdventureGraph) rootView.findViewById(R.id.adventureGraphBig);
		graph.setTranspanrency(false);

		// Fills the new views if show was called before the view existed.
		show(adventure);

		return rootView;
	}

	/**
	 * The current visibility decides the direction: a visible legend is hidden and collapsed, any
	 * other state is expanded.
	 */
	private void toogleCorine() {
		if (!hasCorine)
			return;

		if (legendCorine.getVisibility() == View.VISIBLE) {
			legendCorine.setVisibility(View.GONE);
			imgSwitchCorine.setImageResource(R.drawable.ic_list_expand_off);
			collapse(legendCorine);
		} else {
			expand(legendCorine);
			legendCorine.setVisibility(View.VISIBLE);
			imgSwitchCorine.setImageResource(R.drawable.ic_list_expand_on);
		}
	}

	/**
	 * Has no hasCorine guard, but its click listener is only registered when hasCorine is true, so
	 * legendSurface is set whenever this runs.
	 */
	private void toogleSurface() {
		if (legendSurface.getVisibility() == View.VISIBLE) {
			legendSurface.setVisibility(View.GONE);
			imgSwitchSurface.setImageResource(R.drawable.ic_list_expand_off);
			collapse(legendSurface);
		} else {
			expand(legendSurface);
			legendSurface.setVisibility(View.VISIBLE);
			imgSwitchSurface.setImageResource(R.drawable.ic_list_expand_on);
		}
	}

	/**
	 * Measures the view's full height, then grows it from one pixel to that height. For example, a
	 * 300 px target at density 2 gives a 150 ms animation.
	 */
	public void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height goes back to WRAP_CONTENT, so content that changes
				// later can still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view linearly from its current measured height to zero, then marks it GONE on
	 * the final frame.
	 */
	public void collapse(final View v) {
		// Relies on the height from the view's last measure pass, such as the one expand made.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Stores the adventure first, so a call made before onCreateView is replayed from there.
	 */
	@Override
	public void show(Adventure adventure) {
		this.adventure = adventure;
		if (adventure == null || rootView == null)
			return;

		NumberFormat formatInt = NumberFormat.getInstance();
		formatInt.setMinimumFractionDigits(0);
		formatInt.setMaximumFractionDigits(0);

		((TextView) rootView.findViewById(R.id.txtDifficulty)).setText(this.adventure.getDifficulty() + "/5");
		((ImageView) rootView.findViewById(R.id.imgLoop)).setImageResource(this.adventure.getLoop() == Adventure.LoopType.Loop
				? R.drawable.ic_path_return_loop_dark
				: R.drawable.ic_path_return_oneway_dark);
		ImageView imgTime = (ImageView) rootView.findViewById(R.id.imgTime);
		TextView txtAscentTime = (TextView) rootView.findViewById(R.id.txtAscentTime);
		// A zero ascent time hides both the icon and the text rather than showing an empty value.
		if (this.adventure.getAscentTime() == 0) {
			imgTime.setVisibility(View.GONE);
			txtAscentTime.setVisibility(View.GONE);
		} else {
			imgTime.setVisibility(View.VISIBLE);
			txtAscentTime.setVisibility(View.VISIBLE);
			txtAscentTime.setText(getTime(this.adventure.getAscentTime()));
		}

		ImageView imgTimeBack = (ImageView) rootView.findViewById(R.id.imgTimeBack);
		TextView txtDescentTime = (TextView) rootView.findViewById(R.id.txtDescentTime);
		// The return time is only shown when it is non-zero and differs from the ascent time; for
		// example, 90 and 90 hide it.
		if (this.adventure.getAscentTime() == this.adventure.getDescentTime()
				|| this.adventure.getDescentTime() == 0) {
			imgTimeBack.setVisibility(View.GONE);
			txtDescentTime.setVisibility(View.GONE);
		} else {
			imgTimeBack.setVisibility(View.VISIBLE);
			txtDescentTime.setVisibility(View.VISIBLE);
			txtDescentTime.setText(getTime(this.adventure.getDescentTime()));
		}

		((TextView) rootView.findViewById(R.id.txtDist2d))
				.setText(TrackingData.getDistanceString(this.adventure.getLength()));
		// Computed from the point list, while the 2D figure comes from the adventure's stored
		// length.
		double dist3d = get3dDistance();
		((TextView) rootView.findViewById(R.id.txtDist3d)).setText(TrackingData.getDistanceString(dist3d));

		((TextView) rootView.findViewById(R.id.txtEleMax))
				.setText(TrackingData.getAltitudeString(this.adventure.getMaxElevation()));
		((TextView) rootView.findViewById(R.id.txtEleMin))
				.setText(TrackingData.getAltitudeString(this.adventure.getMinElevation()));
		((TextView) rootView.findViewById(R.id.txtEleAsc))
				.setText(TrackingData.getAltitudeString(this.adventure.getAscent()));
		((TextView) rootView.findViewById(R.id.txtEleDesc))
				.setText(TrackingData.getAltitudeString(Math.abs(this.adventure.getDescent())));
		((TextView) rootView.findViewById(R.id.txtEleDiff))
				.setText(TrackingData.getAltitudeString(this.adventure.getAscent() + Math.abs(this.adventure.getDescent())));

		// Draws the whole adventure on the enlarged graph.
		this.graph.setDrawAll(true);
		this.graph.setAdventure(this.adventure, true);

		// The legend controls exist only when hasCorine is true.
		if (hasCorine) {
			this.legendCorine.setCorine(this.adventure);
			this.legendSurface.setSurface(this.adventure);
		}
	}

	/**
	 * Splits time into whole hours of 60 units and a remainder padded to two digits. For example,
	 * 125 gives h = 2 and m = "05", so "2h 05'". Zero gives an empty string.
	 */
	private String getTime(long time) {
		if (time == 0)
			return "";

		long h = (time - time % 60) / 60;
		String m = Long.toString(time - h * 60);
		if (m.length() < 2)
			m = "0" + m;

		return h + "h " + m + "'";
	}

	/**
	 * Sums straight-line segments between consecutive points, combining the horizontal distance
	 * with the height change.
	 */
	private double get3dDistance() {
		Point last = null;
		double dist = 0;
		double lastZ = 0;
		for (Point p : this.adventure.getPoints()) {
			if (last != null) {
				double d = p.distanceTo(last);
				if (Double.isNaN(d))
					d = 0;

				// A zero or NaN step is skipped without updating last or lastZ, so the next
				// segment is measured from the last point that was kept.
				if (d == 0)
					continue;

				// Writes the step distance back onto the point, which changes the adventure's own
				// point data.
				p.setDistance(d);

				double a = p.getZ() - lastZ;
				// For example, d = 30 and a height change of 40 add 50.
				dist += (float) Math.sqrt(Math.pow(d, 2) + Math.pow(Math.abs(a), 2));
			}

			lastZ = p.getZ();
			last = p;
		}

		return dist;
	}

	/**
	 * Resource id that the pager uses as this tab's title.
	 */
	@Override
	public int getTitle() {
		return R.string.label_fragment_statistics;
	}
}
