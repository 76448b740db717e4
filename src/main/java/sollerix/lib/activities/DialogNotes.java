/*
 * Asks the user to edit a block of notes and hands the trimmed text to an OnNameListener.
 * setParams supplies the title, the starting text and the listener before creation. The OK button
 * gets its handler in onStart, after the dialog exists, so pressing it runs ok instead of closing
 * at once; ok then decides whether to report and dismiss. Orientation is held from creation until
 * onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Petición de notas
 */
public class DialogNotes extends DialogFragment
{
	private String name;
	private String notes;
	private Activity activity;
	private EditText txtNotes;
	private OnNameListener listener;

	public void setParams(String name, String notes, OnNameListener listener)
	{
		this.name = name;
		this.notes = notes;
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.orientationPreserve(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);

		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.dialog_notes, null);
		// Kept in a field so ok can read it when OK is pressed.
		txtNotes = view.findViewById(R.id.txtNotes);
		txtNotes.setText(notes);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(R.string.label_ok, null); // El listener se inscribe despues para evitar el auto-cierre
		alertDialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				DialogNotes.this.dismiss();
			}
		});
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, name));

		AlertDialog alertDialog = alertDialogBuilder.create();
		setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// getDialog can be null here, and in that case no handler is attached.
		final AlertDialog d = (AlertDialog)super.getDialog();
		if (d == null)
			return;
		final Button buttonOk = d.getButton(Dialog.BUTTON_POSITIVE);
		final Button buttonCancel = d.getButton(Dialog.BUTTON_NEGATIVE);
		// Replaces the button's default handler, which would dismiss the dialog whatever ok
		// decides.
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Both buttons are disabled before ok runs, so a second tap cannot submit twice or
				// cancel midway.
				buttonOk.setEnabled(false);
				buttonCancel.setEnabled(false);
				ok();
			}
		});
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	private void ok()
	{
		// Hides the soft keyboard from whichever view holds focus before the dialog closes.
		View focusView = getDialog().getCurrentFocus();
		if (focusView != null)
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(focusView))
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}

		String value = txtNotes.getText().toString().trim();

		// Blank or whitespace-only input falls back to the field's hint, and input like "  x "
		// becomes "x". If the hint is empty too, nothing is reported and the dialog is left open.
		if (value.length() == 0)
			value = txtNotes.getHint().toString();

		if (value.length() == 0)
			return;

		if (listener != null)
			listener.onValueChange(value);

		super.dismiss();
	}

	public interface OnNameListener
	{
		void onValueChange(String value);
	}
}
