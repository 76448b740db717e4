/*
 * Shows POI sorting choices and show-all or hide-all buttons, and reports whichever is clicked to
 * a listener instead of applying it. setParams must run before the dialog is built. It supplies
 * the sort order that decides the checked radio button and the two flags that disable the show or
 * hide button. Each control shares actionListener, which dismisses the dialog and passes the
 * clicked view's id on. Orientation is locked in onCreateDialog and released in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

/**
 * Show the POI filter dialog (sorting and filtering).
 */
public class DialogFilterPois extends DialogFragment {

	/**
	 * Matched against Name, Distance and Type; any other value leaves every radio button
	 * unchecked.
	 */
	private Pois.SortOrder sortOrder;

	private boolean isAllShown;
	private boolean isAllHidden;

	private Activity activity;

	/**
	 * Closes the dialog before notifying, so the host gets only the clicked view id and must act
	 * on it itself.
	 */
	private View.OnClickListener actionListener = new View.OnClickListener() {
		public void onClick(View v) {
			DialogFilterPois.this.dismiss();
			if (listener != null) {
				listener.onAction(v.getId());
			}
		}
	};

	private RadioButton mnuSortName;
	private RadioButton mnuSortDistance;
	private RadioButton mnuSortType;

	private Button mnuHideAll;
	private Button mnuShow;

	private PoisFilterListener listener = null;

	public DialogFilterPois() {
	}

	public void setParams (Pois.SortOrder sortOrder, boolean isAllShown, boolean isAllHidden) {
		this.sortOrder = sortOrder;
		this.isAllHidden = isAllHidden;
		this.isAllShown = isAllShown;
	}

	/**
	 * Needs the radio button fields filled by onCreateDialog, so it runs at the end of that
	 * method.
	 */
	private void setMenus() {

		if (this.mnuSortName != null) {
			this.mnuSortName.setChecked(this.sortOrder == Pois.SortOrder.Name);
		}

		if (this.mnuSortDistance != null) {
			this.mnuSortDistance.setChecked(this.sortOrder == Pois.SortOrder.Distance);
		}

		if (this.mnuSortType != null) {
			this.mnuSortType.setChecked(this.sortOrder == Pois.SortOrder.Type);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		NumberFormat nbr;

		this.activity = super.getActivity();
		Shared.orientationPreserve(this.activity);

		nbr = NumberFormat.getInstance();
		nbr.setMinimumFractionDigits(0);
		nbr.setMaximumFractionDigits(0);

		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view = inflater.inflate(R.layout.dialog_filter_pois, null);

		builder = new AlertDialog.Builder(this.activity);
		builder.setView(view);
		// Null handler here; onShow rewires the button so it only dismisses.
		builder.setPositiveButton(R.string.label_close, null);

		this.mnuSortName = (RadioButton) view.findViewById(R.id.action_sort_name);
		this.mnuSortDistance = (RadioButton) view.findViewById(R.id.action_sort_distance);
		this.mnuSortType = (RadioButton) view.findViewById(R.id.action_sort_type);

		this.mnuHideAll = (Button) view.findViewById(R.id.actions_pois_hideall);
		this.mnuShow = (Button) view.findViewById(R.id.actions_pois_showall);

		this.mnuSortName.setOnClickListener(this.actionListener);
		this.mnuSortDistance.setOnClickListener(this.actionListener);
		this.mnuSortType.setOnClickListener(this.actionListener);

		this.mnuHideAll.setOnClickListener(this.actionListener);
		this.mnuShow.setOnClickListener(this.actionListener);

		// Hide all is disabled when everything is already hidden, show all when everything is
		// shown.
		this.mnuHideAll.setEnabled(!isAllHidden);
		this.mnuShow.setEnabled(!isAllShown);

		builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, getString(R.string.label_adventure_filter)));

		alertDialog = builder.create();
		// Keeps the soft keyboard hidden when the dialog opens.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The positive button only closes the dialog.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog dlg = (AlertDialog) dialog;

				Button btnPos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);

				btnPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DialogFilterPois.this.dismiss();
					}
				});
			}
		});
		this.setMenus();
		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Releases the orientation lock taken in onCreateDialog whichever way the dialog closes.
		Shared.orientationReset(this.activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Only a host activity implementing the interface receives clicks; otherwise they just
			// close the dialog.
			if (activity instanceof PoisFilterListener) {
				this.listener = (PoisFilterListener) activity;
			}
		} catch (ClassCastException e) {			// Host activity does not implement callback
		}
	}

	/**
	 * Receives the clicked view id; the returned Boolean is not read here.
	 */
	public interface PoisFilterListener {
		Boolean onAction(int actionId);
	}

}
