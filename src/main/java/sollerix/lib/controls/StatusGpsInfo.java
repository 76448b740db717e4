/*
 * Fills an inflated status row with GPS details: satellite counts, a PDOP quality icon with its
 * value, and the direction of travel as a rotated icon plus a compass label. Each setter updates
 * only its own views and can be called on its own in any order.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.Satellites;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/// <summary>
/// Display satellites, PDOP and bearing in a control together
/// </summary>
public class StatusGpsInfo extends RelativeLayout
{
	private String packageName;
	private ImageView imgSatellites;
	private TextView txtStatusSatellites;
	private ImageView imgPdop;
	private TextView txtStatusPdop;
	private DirectionControl imgDirections;
	private TextView txtDirections;
	/**
	 * Last bearing shown; it changes only when a track point has a bearing.
	 */
	private float oldBearing = 0f;

	public StatusGpsInfo(Context context)
	{
		super(context);
		init(context, null);
	}

	public StatusGpsInfo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// Package name used to look up the PDOP icon by name in setStatusNmea.
		packageName = context.getPackageName();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself. The layout params below are
		// therefore applied to this control, and the lookups search its new children.
		View statusInfo = inflater.inflate(R.layout.controls_gps_info, this, true);
		LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpl.addRule(RelativeLayout.CENTER_VERTICAL, ViewGroup.NO_ID);
		lpl.addRule(RelativeLayout.ALIGN_END, ViewGroup.NO_ID);
		statusInfo.setLayoutParams(lpl);
		imgSatellites = (ImageView)statusInfo.findViewById(R.id.imgSatellites);
		txtStatusSatellites = (TextView)statusInfo.findViewById(R.id.txtStatusSatellites);
		imgPdop = (ImageView)statusInfo.findViewById(R.id.imgPdop);
		txtStatusPdop = (TextView)statusInfo.findViewById(R.id.txtStatusPdop);
		imgDirections = (DirectionControl)statusInfo.findViewById(R.id.imgStatusDirections);
		txtDirections = (TextView)statusInfo.findViewById(R.id.txtStatusDirections);

	}

	/// <summary>
	/// Set the status for the number of satellites
	/// </summary>
	public void setStatusSatellites(Satellites satellites)
	{
		// The text is used/total, so 7 used out of 12 seen shows "7/12". The empty-satellite icon
		// appears only when no satellites are used.
		int id = satellites.getUsedCount() == 0 ? R.drawable.ic_satellite_0 : R.drawable.ic_satellite_nums;
		imgSatellites.setImageResource(id);
		txtStatusSatellites.setText(satellites.getUsedCount() + "/" + satellites.size());
	}

	/// <summary>
	/// Set the status for the pdop
	/// </summary>
	public void setStatusNmea(GpsListener.Nmea nmea)
	{
		double pdop = nmea.getPdop();
		// The PDOP value is shown as text even when the NMEA data has no PDOP.
		String txt = Double.toString(pdop);
		String iconId = "ic_satellite_1";
		// With no PDOP, or a PDOP above 25, the icon stays ic_satellite_1. Otherwise the
		// thresholds 15, 5 and 2 pick levels 2 to 5, so 3.2 gives ic_satellite_4 and 1.8 gives
		// ic_satellite_5.
		if (nmea.hasPdop() && !(pdop > 25f))
			iconId = pdop > 15f
				? "ic_satellite_2"
				: pdop > 5f
					? "ic_satellite_3"
					: pdop > 2f
						? "ic_satellite_4"
						: "ic_satellite_5";
		// getIdentifier returns 0 when the package has no drawable of that name.
		int id = getResources().getIdentifier(iconId, "drawable", packageName);
		imgPdop.setImageResource(id);
		txtStatusPdop.setText(txt);
	}

	/// <summary>
	/// Set the bearing
	/// </summary>
	public void setStatus(TrackPoint item)
	{
		if (item == null)
			return;
		int txtId = 0;
		// Without a bearing only the label is cleared, and the direction icon keeps its last
		// orientation.
		if (item.hasBearing())
		{
			float angle = item.getBearing();
			oldBearing = angle;
			// Sixteen 22.5° sectors are centred on multiples of 22.5°. For example, 100° is below
			// 101.25 and gives label_direction_5, and 350° is at or above 348.75 and wraps back to
			// label_direction_1.
			txtId = oldBearing < 11.25f
				? R.string.label_direction_1
				: oldBearing < 33.75f
					? R.string.label_direction_2
					: oldBearing < 56.25f
						? R.string.label_direction_3
						: oldBearing < 78.75
							? R.string.label_direction_4
							: oldBearing < 101.25
								? R.string.label_direction_5
								: oldBearing < 123.75
									? R.string.label_direction_6
									: oldBearing < 146.25
										? R.string.label_direction_7
										: oldBearing < 168.75
											? R.string.label_direction_8
											: oldBearing < 191.25
												? R.string.label_direction_9
												: oldBearing < 213.75
													? R.string.label_direction_10
													: oldBearing < 236.25
														? R.string.label_direction_11
														: oldBearing < 258.75
															? R.string.label_direction_12
															: oldBearing < 281.25
																? R.string.label_direction_13
																: oldBearing < 303.75
																	? R.string.label_direction_14
																	: oldBearing < 326.25
																		? R.string.label_direction_15
																		: oldBearing < 348.75
																			? R.string.label_direction_16
																			: R.string.label_direction_1;

			imgDirections.setOrientation(oldBearing);
			txtDirections.setText(txtId);
		}
		else
			txtDirections.setText("");
	}
}
