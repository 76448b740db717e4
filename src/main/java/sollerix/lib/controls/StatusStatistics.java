/*
 * Shows the current speed in an inflated status row, formatted with one decimal in the default
 * locale and followed by the unit text from TrackingData. Each setStatus call resets the shared
 * NumberFormat to exactly one fraction digit before formatting.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatusStatistics extends RelativeLayout
{
	private TextView txtSpeed;
	private NumberFormat format;

	public StatusStatistics(Context context)
	{
		super(context);
		init(context, null);
	}

	public StatusStatistics(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public StatusStatistics(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public StatusStatistics(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		format = NumberFormat.getInstance();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so the params below are
		// applied to this control.
		View statusInfo = inflater.inflate(R.layout.controls_statistics, this, true);
		LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpl.addRule(RelativeLayout.CENTER_VERTICAL, ViewGroup.NO_ID);
		lpl.addRule(RelativeLayout.ALIGN_END, ViewGroup.NO_ID);
		statusInfo.setLayoutParams(lpl);
		txtSpeed = (TextView)statusInfo.findViewById(R.id.txtStatusSpeed);
	}

	private void setNumberFormating(int digits)
	{
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
	}

	/// <summary>
	/// Set the status with all properties for the current track point
	/// </summary>
	public void setStatus(TrackPoint item, float averageSpeed)
	{
		// A null point leaves the old speed text in place. Otherwise the point is not read at all,
		// and the speed shown comes only from averageSpeed.
		if (item == null)
			return;
		setNumberFormating(1);
		// averageSpeed goes through TrackingData.getSpeed before display. With one fraction digit,
		// a result of 12.34 shows as "12.3" in an English locale.
		double currentSpeed = TrackingData.getSpeed(averageSpeed);
		txtSpeed.setText(format.format(currentSpeed) + TrackingData.getSpeedString());
	}
}
