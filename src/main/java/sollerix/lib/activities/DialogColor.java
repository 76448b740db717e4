/*
 * Lets the user build an opaque color from a hue picker plus saturation and brightness seek bars,
 * and return it or request a reset. The working color lives in the shared hsv array. showColor
 * loads a color into all three controls and the current swatch. Each control's callback then
 * rewrites one hsv component and repaints that swatch. setParameters is meant to run before the
 * dialog is built. A color still holding the Integer.MAX_VALUE sentinel makes onCreateDialog read
 * the saved bundle instead. OK converts hsv to ARGB for the listener; the neutral button, when
 * enabled, calls onColorDialogReset instead.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.ColorPicker;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class DialogColor extends DialogFragment {

	private final String settingsColorName = "colorName";
	private final String settingsCurrentColor = "currentColor";
	private final String settingsOrigColor = "origColor";

	/**
	 * Integer.MAX_VALUE marks "no parameters given", so a caller passing exactly that value would
	 * also trigger the bundle restore path.
	 */
	private int color = Integer.MAX_VALUE;
	/**
	 * Color that the controls start from when the dialog is built: the passed color at first, the
	 * edited color after recreation.
	 */
	private int currentColor;
	private String colorName;

	private ImageView imgColorCurrent;

	/**
	 * Hue in degrees, saturation and value in 0..1; replaced by each showColor call and read by
	 * setReturn and onSaveInstanceState, so it is only valid once onCreateDialog has run.
	 */
	private float[] hsv;
	private ColorPicker colorPicker;
	private SeekBar saturation;
	private SeekBar brightness;
	private boolean withReset;

	private ColorDialogListener listener;

	public DialogColor() {
	}

	public void setParameters(Context context, int color) {
		setParameters(context, color, false);
	}

	/**
	 * The same value becomes both the original swatch color and the starting edit color.
	 */
	public void setParameters(Context context, int color, boolean withReset) {
		this.color = color;
		currentColor = color;
		this.withReset = withReset;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(settingsColorName, this.colorName);
		// Saves the color as edited so far, not the one passed in, with alpha forced to 0xFF, so
		// recreation keeps unfinished edits.
		outState.putInt(settingsCurrentColor, Color.HSVToColor(0xFF,hsv));
		outState.putInt(settingsOrigColor, this.color);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		ImageView imgColorOrig;
		LayoutInflater inflater;
		Activity activity = super.getActivity();

		// After recreation currentColor, colorName and the original color come back from the
		// saved bundle, so the "original" swatch still shows the first color.
		if (this.color == Integer.MAX_VALUE) {
			this.colorName = savedInstanceState.getString(settingsColorName);
			this.currentColor = savedInstanceState.getInt(settingsCurrentColor,0);
			// Falls back to the restored current color when no original was saved.
			this.color = savedInstanceState.getInt(settingsOrigColor, this.currentColor);
		}

		inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_color, null);

		this.colorPicker = (ColorPicker) view.findViewById(R.id.colorPicker);
		this.colorPicker.setOnColorChange(new ColorPicker.OnColorChangedListener() {
			@Override
			public void colorChanged(int mColor) {
				// Only the hue of the picker's color is used; saturation and brightness stay with
				// the seek bars.
				setHue(mColor);
			}
		});

		this.saturation = (SeekBar) view.findViewById(R.id.seekBarSaturation);
		this.saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Android calls this for programmatic setProgress too, so showColor's bar updates
				// also pass through setSaturation.
				setSaturation(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		this.brightness = (SeekBar) view.findViewById(R.id.seekBarBrightness);
		this.brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setBrightness(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		imgColorOrig = (ImageView) view.findViewById(R.id.imgColorOld);
		imgColorOrig.setBackgroundColor(this.color);
		imgColorOrig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets every control to the original color; the edit is otherwise lost.
				showColor(color); // Show original color
			}
		});
		this.imgColorCurrent = (ImageView) view.findViewById(R.id.imgColorCurrent);
		this.imgColorCurrent.setBackgroundColor(this.currentColor); // Set from current during rotate
		// Called after the swatch is painted so showColor can also load hsv and position every
		// control.
		showColor(this.currentColor);

		builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setReturn();
			}
		}).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getDialog().cancel();
			}
		});
		// Reset is offered only when setParameters was given withReset true.
		if (this.withReset) {
			builder.setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setReset();
				}
			});

		}
		builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.label_color_picker)));

		return builder.create();
	}

	private void setHue(int mColor) {
		// A scratch array keeps the saturation and value already in hsv from being overwritten.
		float[] mhsv = new float[3];
		Color.colorToHSV(mColor, mhsv);
		this.hsv[0] = mhsv[0];
		this.imgColorCurrent.setBackgroundColor(Color.HSVToColor(0xFF,this.hsv));
	}

	private void setSaturation(int progress) {
		// Progress is divided by 100, e.g. progress 75 gives saturation 0.75.
		this.hsv[1] = (float)progress / 100;
		this.imgColorCurrent.setBackgroundColor(Color.HSVToColor(0xFF,this.hsv));
	}

	private void setBrightness(int progress) {
		this.hsv[2] = (float)progress / 100;
		this.imgColorCurrent.setBackgroundColor(Color.HSVToColor(0xFF,this.hsv));
	}

	private void showColor(int mColor) {
		this.hsv = new float[3];
		Color.colorToHSV(mColor, this.hsv);
		// The picker shows the hue at full saturation and brightness, so a dark muted blue appears
		// there as pure blue.
		float[] hueOnly = {this.hsv[0], 1.0f, 1.0f};
		this.colorPicker.setColor(Color.HSVToColor(0xFF,hueOnly));
		// Truncates, e.g. saturation 0.456 gives progress 45; if the bar moves, its callback
		// writes 0.45 back into hsv.
		this.saturation.setProgress((int)(this.hsv[1]*100));
		this.brightness.setProgress((int)(this.hsv[2]*100));
		// Paints the exact passed color, undoing any rounding the seek bar callbacks just applied
		// to the swatch.
		this.imgColorCurrent.setBackgroundColor(mColor);
	}

	private void setReturn() {
		// Save calculated color
		if (this.listener != null) {
			// The returned color always has alpha 0xFF, whatever alpha the starting color had.
			this.listener.onColorDialogReturn(Color.HSVToColor(0xFF,this.hsv));
		}
		getDialog().dismiss();
	}

	private void setReset() {
		// Clear color
		if (this.listener != null) {
			this.listener.onColorDialogReset();
		}
		getDialog().dismiss();
	}

	public void setOnColorChangeListener(ColorDialogListener ls) {
		this.listener = ls;
	}

	public interface ColorDialogListener {

		void onColorDialogReturn(int color);
		void onColorDialogReset();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity implementing the callback becomes the listener when the fragment
			// attaches; otherwise the listener is left as it was.
			if (activity instanceof ColorDialogListener) {
				this.listener = (ColorDialogListener) activity;
			}
		} catch (ClassCastException e) {			// Host activity does not implement callback
		}
	}


}
