/*
 * Edits the track color of an ActivityProfile and saves it on OK. setParams copies the profile's
 * time interval, distance interval and color into fields. Tapping the color area opens a
 * DialogColor, whose result comes back through onColorDialogReturn and updates the field and the
 * swatch. OK writes the three fields back to the profile, saves it and reports onTrackChange,
 * while Cancel reports onCancel. The listener is set by setOnTrackChangeListener or taken from the
 * host activity in onAttach.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.utils.DialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Configuración de un perfil de rastreo
 */
public class DialogProfile extends DialogFragment implements DialogColor.ColorDialogListener
{
	private Activity activity;
	private ActivityProfile profile;
	/**
	 * Distance and time are copied from the profile in setParams and written back unchanged on OK,
	 * since nothing in this dialog changes them.
	 */
	private int distance;
	private int time;
	/**
	 * The working color, replaced by DialogColor's result and stored in the profile only on OK.
	 */
	private int color;

	private ImageView colors;

	private TrackChangeListener listener;

	public interface TrackChangeListener
	{
		void onTrackChange(ActivityProfile activityProfile);
		void onCancel(ActivityProfile activityProfile);
	}

	/**
	 * Must run before the dialog is created, because onCreateDialog reads the profile for its
	 * title and the color for the swatch.
	 */
	public void setParams(ActivityProfile profile)
	{
		this.profile = profile;
		time = profile.getTimeInterval();
		distance = profile.getDistanceInterval();
		color = profile.getTrackColor();
	}

	@NonNull
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.orientationPreserve(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_profile_small, null);

		Resources r = super.getResources();

		colors = view.findViewById(R.id.imgColor);
		colors.setImageDrawable(new ColorDrawable(color));
		FrameLayout rangeColors = view.findViewById(R.id.rangeColors);
		rangeColors.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectColor();
			}
		});


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(view);
		// A null handler here, replaced in onShow, keeps the builder from dismissing the dialog on
		// every OK press; okClick decides when to close.
		alertDialogBuilder.setPositiveButton(R.string.label_ok, null); //el listener se pone luego
		alertDialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				cancel();
			}
		});

		alertDialogBuilder.setCustomTitle(DialogHelper.setDialogTitle(inflater, profile.getImageId(), activity.getString(profile.getTextId())));

		AlertDialog alertDialog = alertDialogBuilder.create();
		setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		// Keeps the soft keyboard hidden when the window appears.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The button exists only once the dialog is shown, which is why the handler is
				// attached here.
				Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						okClick();
					}
				});
			}
		});

		return alertDialog;
	}

	private void cancel()
	{
		if  (listener != null)
			listener.onCancel(profile);
		super.dismiss();
	}

	private void selectColor()
	{
		DialogColor dlg = new DialogColor();
		dlg.setOnColorChangeListener(this);
		dlg.setParameters(activity, color);
		// Uses the framework fragment manager, matching this class's android.app.DialogFragment
		// base, and registers this dialog to receive the chosen color.
		dlg.show(activity.getFragmentManager(), "ColorChange");
	}

	private void setColor(int color)
	{
		this.color = color;
		colors.setImageDrawable(new ColorDrawable(color));
		colors.invalidate();
	}

	private void okClick()
	{
		// With no listener, OK does nothing and the dialog stays open.
		if  (listener == null)
			return; // HAY QUE DEFINIR EL OBJETO

		// Dismisses first and then saves; the listener receives the profile after the save.
		super.dismiss();
		profile.setTimeInterval(time);
		profile.setDistanceInterval(distance);
		profile.setTrackColor(color);
		profile.save();

		listener.onTrackChange(profile);

	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	private class SpinAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private String[] texts;
		private String[] values;

		public SpinAdapter(Context context, String[] sources, String[] values)
		{
			inflater = LayoutInflater.from(context);
			this.texts = sources;
			this.values = values;
		}

		/**
		 * Returns the index of the entry equal to value's decimal text, or 0 when none matches.
		 * For example, 30 with values {"10","30"} gives 1.
		 */
		public int getSelection(int value)
		{
			String sValue = Integer.toString(value);
			for (int i = 0; i< values.length; i++)
				if (values[i].equals(sValue))
					return i;
			return 0;
		}

		@Override
		public int getCount()
		{
			return values.length;
		}

		@Override
		public Object getItem(int position)
		{
			return values[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_simple, null);
			}
			TextView txt = convertView.findViewById(R.id.txtValue);
			txt.setText(texts[position]);
			return convertView;
		}
	};


	/**
	 * A reset from the color dialog leaves the current color unchanged.
	 */
	@Override
	public void onColorDialogReset()
	{
	}

	@Override
	public void onColorDialogReturn(int newIconColor)
	{
		setColor(newIconColor);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Runs when the dialog is shown, after setParams, so an activity implementing
			// TrackChangeListener replaces a listener set earlier.
			if (activity instanceof TrackChangeListener)
				this.listener = (TrackChangeListener)activity;
		}
		catch (ClassCastException ignored)
		{
		}
	}

	public void setOnTrackChangeListener(TrackChangeListener listener)
	{
		this.listener = listener;
	}
}
