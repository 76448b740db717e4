/*
 * Builds the tracking settings screen: a link to the profile list, a default-profile picker, and
 * the generalization and PDOP summaries. The hosting activity is saved in onAttach, because the
 * default-profile dialog is shown through its fragment manager. Summaries are set once in
 * initPrefs and rebuilt when their keys change.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceTracking extends PreferenceBaseFragment {
	
	private Preference profile;
	private ListPreference generalization;
	private ListPreference pdopTracking;
	private Preferences prefs;
	/**
	 * Stored in onAttach, before initPrefs can open any dialog that needs it.
	 */
	private Activity activity;

	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_tracking;
	}
	
	@Override
	protected void initPrefs() {
		
		prefs = Preferences.instance();
		
		super.findPreference("profiles").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showProfiles();
				return true;
			}
		});
		
		profile = super.findPreference("defaultProfile");
    	
    	profile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				defaultProfile();
				return true;
			}
		});
    	
    	showDefaultProfile();

		this.generalization = (ListPreference)super.findPreference("gps_track_generalization");
		setGeneralization();
		
		this.pdopTracking = (ListPreference) super.findPreference("gps_pdop_limit_tracking");
		setPdopLimitTracking();
	}
	
	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
		case "gps_pdop_limit_tracking":
			setPdopLimitTracking();
			break;
		case "gps_track_generalization":
			setGeneralization();
			break;
		}
	}

	private void showProfiles() {
		Intent intent = new Intent(getActivity(), ActivityProfiles.class);
		super.startActivity(intent);
	}
	
	@Override
	public void onAttach(Context context) {
		activity = (Activity)context;
		super.onAttach(context);
	}
	
	/**
	 * The dialog's callback ignores the values it receives and re-reads the stored preferences to
	 * rebuild the summary.
	 */
	private void defaultProfile() {
    	DialogActivityType dialog = new DialogActivityType();
    	dialog.setParams(new DialogActivityType.OnActivityTypeListener() {
			@Override
			public void onActivityTypeChange(TrackingActivity.ActivityType type, boolean remember, boolean[] mark) {
				showDefaultProfile();
			}
    	}, true);
    	dialog.show(activity.getFragmentManager(), "ActivityType");
	}
    
    /**
     * When remembering is on, shows the stored activity type's name; otherwise shows the question
     * text, meaning the type is asked each time.
     */
    private void showDefaultProfile() {
    	String profileName;
    	if (prefs.getActivityTypeRemember()) {
    		profileName = super.getString(prefs.getActivityType().getTextId());
    	} else {
    		profileName = super.getString(R.string.prefs_tracking_profile_question);
    	}
		profile.setSummary(getStringValue(R.string.prefs_tracking_profile_desc, profileName));
	}

	/**
	 * Also calls Tracker.setPdopLimits so the new limit reaches the tracker.
	 */
	private void setPdopLimitTracking() {
		int rout = prefs.getGpsPdopLimitTracking();
		pdopTracking.setSummary(getStringValue(R.string.prefs_pdop_accuracy_tracking_desc, Integer.toString(rout)));
		Tracker.setPdopLimits();
	}
	
	/**
	 * Uses the same prefix lookup as the map generalization, but with the GPS generalization
	 * level.
	 */
	private void setGeneralization() {
		int id = Preferences.instance().getGpsGeneralization();
		
		String name = getStringValue("prefs_gps_generalization_", id);
		this.generalization.setSummary(getStringValue(R.string.prefs_gps_generalization_desc, name));
	}
}
