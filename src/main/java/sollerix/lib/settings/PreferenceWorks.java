/*
 * Builds the path-works settings screen: work track type, sign reminder interval, default mark
 * type, and a dialog for editing work types. The fragment listens to that dialog, and when the
 * types change it rebuilds the map's path controls. Every setting change ends with a sign reminder
 * refresh, whichever key changed.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.work.SignReminder;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

public class PreferenceWorks extends PreferenceBaseFragment implements DialogTrackWorkType.OnWorksTypesListener {
	
	private ListPreference workType;
	private EditTextPreference signInterval;
	private MarkItemSelector markSelector;
		
	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_works;
	}	
	
	@Override
	protected void initPrefs() {
		
		workType = (ListPreference)super.findPreference("worksTrackType");
		setWorkType();
		
		signInterval= (EditTextPreference) super.findPreference("signReminderInterval");
		setSignInterval();
		
		markSelector = (MarkItemSelector) super.findPreference("defaultMarkType");
		setMarkItemType();
		
		super.findPreference("trackWorkTypes").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showWorkTypes();
				return true;
			}
		});
		
	}
	
	/**
	 * Editing work types is refused while tracking. Otherwise the dialog opens with this fragment
	 * as its listener, so onWorksChange runs when the types change.
	 */
	private void showWorkTypes() {
		if (Tracker.tracking()) {
			Activity activity = super.getActivity();
			View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
					getString(R.string.app_name));
			new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_work_types_tracking) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(title)
					.show();
			return;
		} 	
		
		DialogTrackWorkType dialog = new DialogTrackWorkType();
		
		dialog.setParams(this);
		
		dialog.show(super.getFragmentManager(), "WorkTypes");	
	}
	
	@Override
	public void onWorksChange() {
		ActivityMap.setupPathControls();
	}

	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("signReminderInterval")) {
			setSignInterval();
		} else if (key.equals("defaultMarkType")) {
			setMarkItemType();
		}  else if (key.equals("worksTrackType")) {
			setWorkType();
		}
		
		// Runs for every key, including keys none of the branches above handle.
		SignReminder.refresh();
	}

	private void setSignInterval() {
		int interval = Preferences.instance().getSignReminderInterval();
		this.signInterval.setSummary(getStringValue(R.string.prefs_works_sign_reminder_interval_desc,  Integer.toString(interval)));
	}
	
	/**
	 * Types 0 to 3 pick their own label, and any other value shows the rock label set as the
	 * default.
	 */
	private void setMarkItemType() {
		
		int resId = R.string.label_mark_on_rock;
		int type = Preferences.instance().getDefaultMarkType();
		switch (type) {
		case 0:
			resId = R.string.label_question;
			break;
		case 1:
			resId = R.string.label_mark_on_tree;
			break;
		case 2:
			resId = R.string.label_mark_on_pole;
			break;
		case 3:
			resId = R.string.label_mark_on_pole_power;
			break;
		}
		this.markSelector.setSummary(getStringValue(R.string.prefs_works_mak_type_desc, super.getString(resId)));
		
	}

	/**
	 * The summary takes the current type from PathWorks rather than from the preference value
	 * passed with the change.
	 */
	private void setWorkType() {
		
		PathWorks.PathType type = PathWorks.getPathType();
		
		this.workType.setSummary(getStringValue(R.string.prefs_works_tracking_type_desc, super.getString(type.getTextId())));
		
	}
}
