/*
 * Shows sorting choices, filter check boxes and show-all or hide-all buttons for the adventure
 * list, but applies none of them itself. setParams must run before the dialog is built. Its sort
 * type decides the checked radio button, its four filter values set or hide the check boxes, and
 * its two flags disable the show and hide buttons. Every control shares actionListener, which
 * closes the dialog and passes the clicked view's id to the listener, leaving the host to decide
 * what the id means. Orientation is locked when the dialog is built and released in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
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
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

/**
 * Show the adventure filter dialog (sorting and filtering).
 */
public class DialogFilterAdvs extends DialogFragment {

	private Adventure.SortType sortType;
	/**
	 * Indexed 0 all, 1 kids, 2 swim, 3 done; needs at least four entries, and a null entry hides
	 * its check box.
	 */
	private Boolean[] filters;

	private boolean allShown = false;
	private boolean allHidden = false;

	private Activity activity;

	/**
	 * Dismisses first, so the listener runs after the dialog has started closing; the view id is
	 * the only data sent.
	 */
	private View.OnClickListener actionListener = new View.OnClickListener() {
		public void onClick(View v) {
			DialogFilterAdvs.this.dismiss();
			if (listener != null) {
				listener.onAction(v.getId());
			}
        }
    };

	private RadioButton mnuSortDefault;
	private RadioButton mnuSortName;
	private RadioButton mnuSortDistance;
	private RadioButton mnuSortType;
	private CheckBox mnuAll;
	private CheckBox mnuKids;
	private CheckBox mnuSwim;
	private CheckBox mnuFilter;

	private Button mnuHideAll;
	private Button mnuShow;

	private AdvsFilterListener listener = null;

	/**
	 * Instantiates a new dialog filter advs.
	 */
	public DialogFilterAdvs() {
	}

	/**
	 * Sets the parameters.
	 *
	 * @param sortType the sort type
	 * @param filters the filters
	 * @param allShown all adventures shown
	 * @param allHidden all adventure hidden
	 */
	public void setParams (Adventure.SortType sortType, Boolean[] filters, boolean allShown, boolean allHidden) {
		this.sortType = sortType;
		this.filters = filters;
		this.allHidden = allHidden;
		this.allShown = allShown;
	}

	/**
	 * Checks the radio button matching sortType, e.g. Distance checks only the distance button and
	 * Region the default one; an unlisted sort type leaves all four unchecked.
	 */
	private void setMenus() {
		if (this.mnuSortDefault != null) {
			this.mnuSortDefault.setChecked(this.sortType == Adventure.SortType.Region);
		}

		if (this.mnuSortName != null) {
			this.mnuSortName.setChecked(this.sortType == Adventure.SortType.RegionName);
		}

		if (this.mnuSortDistance != null) {
			this.mnuSortDistance.setChecked(this.sortType == Adventure.SortType.Distance);
		}

		if (this.mnuSortType != null) {
			this.mnuSortType.setChecked(this.sortType == Adventure.SortType.Difficulty);
		}

		setCheck(mnuAll, this.filters[0]);
		setCheck(mnuKids, this.filters[1]);
		setCheck(mnuSwim, this.filters[2]);
		setCheck(mnuFilter, this.filters[3]);
	}

	/**
	 * INVISIBLE keeps the box's space in the layout; a non-null value is unboxed into the checked
	 * state.
	 */
	void setCheck(CheckBox mnuCheckBox, Boolean check) {
		if (check == null) {
			mnuCheckBox.setVisibility(View.INVISIBLE);
		}
		else {
			mnuCheckBox.setVisibility(View.VISIBLE);
			mnuCheckBox.setChecked(check);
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
		View view = inflater.inflate(R.layout.dialog_filter_advs, null);

		builder = new AlertDialog.Builder(this.activity);
		builder.setView(view);
		// Null handler here; the click handler set in onShow replaces the default behaviour.
		builder.setPositiveButton(R.string.label_close, null);

		this.mnuSortDefault = (RadioButton) view.findViewById(R.id.action_sort_region);
		this.mnuSortName = (RadioButton) view.findViewById(R.id.action_sort_region_name);
		this.mnuSortDistance = (RadioButton) view.findViewById(R.id.action_sort_distance);
		this.mnuSortType = (RadioButton) view.findViewById(R.id.action_sort_difficulty);

		this.mnuAll = (CheckBox) view.findViewById(R.id.actions_adventures_filter_all);
		this.mnuKids = (CheckBox) view.findViewById(R.id.actions_adventures_filter_kids);
		this.mnuSwim = (CheckBox) view.findViewById(R.id.actions_adventures_filter_swimm);
		this.mnuFilter = (CheckBox) view.findViewById(R.id.actions_adventures_filter_done);

		Preferences settings = Preferences.instance();
		settings.getAdventuresVisible();

		this.mnuShow = (Button) view.findViewById(R.id.actions_adventures_showall);
		this.mnuHideAll = (Button) view.findViewById(R.id.actions_adventures_toogle_visibility);

		// Show all is disabled once everything is shown, hide all once everything is hidden.
		this.mnuShow.setEnabled(!allShown);
		this.mnuHideAll.setEnabled(!allHidden);

		this.mnuSortDefault.setOnClickListener(this.actionListener);
		this.mnuSortName.setOnClickListener(this.actionListener);
		this.mnuSortDistance.setOnClickListener(this.actionListener);
		this.mnuSortType.setOnClickListener(this.actionListener);

		this.mnuAll.setOnClickListener(this.actionListener);
		this.mnuKids.setOnClickListener(this.actionListener);
		this.mnuSwim.setOnClickListener(this.actionListener);
		this.mnuFilter.setOnClickListener(this.actionListener);
		this.mnuHideAll.setOnClickListener(this.actionListener);
		this.mnuShow.setOnClickListener(this.actionListener);

		builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, getString(R.string.label_adventure_filter)));

		alertDialog = builder.create();
		// Keeps the soft keyboard closed when the dialog opens.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The positive button only closes the dialog.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(DialogInterface dialog) {
	                AlertDialog dlg = (AlertDialog) dialog;

	                // The button exists only once the dialog is shown, which is why this is wired
	                // in onShow rather than on the builder.
	                Button btnPos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);

	                btnPos.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                    	DialogFilterAdvs.this.dismiss();
	                    }
	                });
	            }
	    });
		// Must follow the findViewById calls above, since it reads the menu fields.
		this.setMenus();
		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Pairs with orientationPreserve in onCreateDialog, so every way of closing the dialog
		// releases the lock.
		Shared.orientationReset(this.activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Only a host activity implementing the interface receives actions; otherwise clicks
			// just close the dialog.
			if (activity instanceof AdvsFilterListener) {
				this.listener = (AdvsFilterListener) activity;
			}
		} catch (ClassCastException e) {			// Host activity does not implement callback
		}
	}

	/**
	 * The listener interface for an adventure filter interface.
	 */
	public interface AdvsFilterListener {
		
		/**
		 * On action.
		 *
		 * @param actionId the action id
		 * @return the listener's result
		 */
		Boolean onAction(int actionId);
	}

}
