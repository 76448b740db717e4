/*
 * Shows a closable dialog with an icon resource and a text label, both set through setParams,
 * under the app-name title.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

@SuppressWarnings("WeakerAccess")
public class DialogMapPoi extends DialogFragment {
	private String text;
	/**
	 * Drawable resource id applied with setImageResource when the dialog is built.
	 */
	private int img;



	/**
	 * Call before show(); onCreateDialog reads both values as they stand.
	 */
	public void setParams(int img, String text) {
		this.img = img;
		this.text = text;
	}	
	
    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = super.getActivity();

		LayoutInflater li = LayoutInflater.from(activity);

		View view = li.inflate(R.layout.dialog_map_poi, null);

		ImageView ico = view.findViewById(R.id.imgIco);
		ico.setImageResource(img);

		TextView lbl = view.findViewById(R.id.txtName);
		lbl.setText(text);

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setView(view);
		// The only button is Close, which dismisses the fragment; there is no result callback.
		ad.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});

		ad.setCustomTitle(DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, getString(R.string.app_name)));

		return ad.create();
	}

	private void cancel() {
		super.dismiss();
	}
}
