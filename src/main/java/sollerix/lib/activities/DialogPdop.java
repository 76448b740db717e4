/*
 * Shows one of two PDOP messages, chosen by the valid flag passed to setParams, and reports
 * closing through DialogPdopListener. The OK button calls ok, and so does a 5000 ms timer when the
 * flag is valid; ok notifies the listener before dismissing. Orientation is held from creation
 * until onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class DialogPdop extends DialogFragment
{
	private boolean valid;
	private DialogPdopListener listener;

	public void setParams(boolean valid, DialogPdopListener listener)
	{
		this.valid = valid;
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity activity = super.getActivity();
		Shared.orientationPreserve(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.dialog_pdop, null);
		TextView txtDescription = view.findViewById(R.id.txtDescription);
		txtDescription.setText(valid ? R.string.msg_pdop_in : R.string.msg_pdop_out);
		View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setCustomTitle(title);
		alertDialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				ok();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// Back and outside touches close the dialog without calling ok, so the listener is not
		// told in those cases.
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		// Only the valid message closes on its own; the out-of-range message waits for the user.
		if (valid)
		{
			// Cierre automático tras unos segundos
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ok();
				}
			}, 5000);
		}
		return alertDialog;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		Shared.orientationReset(super.getActivity());
		super.onDismiss(dialog);
	}

	private void ok()
	{
		// The listener is called before dismiss, while the fragment is still shown.
		if (listener != null)
			listener.onClose();
		super.dismiss();
	}

	public boolean isValid()
	{
		return valid;
	}

	public interface DialogPdopListener
	{
		void onClose();
	}
}
