/*
 * Builds the GPS settings screen, keeping the unit and speed summaries in step with the stored
 * values and pushing pointer settings to the tracker. The speed summary depends on both the unit
 * system and the selected speed option, so a unit change rebuilds the speed entries and then the
 * speed summary. Pointer colour is picked in a colour dialog and stored at once.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.DialogColor;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceGps extends PreferenceBaseFragment {

	private Preferences prefs;
	private ListPreference speedSystem;
	private ListPreference unitSystem;
	

	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_gps;
	}

	@Override
	protected void initPrefs() {
		prefs = Preferences.instance();
		
		this.speedSystem = (ListPreference)getPreferenceScreen().findPreference("speedSystem");
		// speedSystem must be looked up before setUnitSystem runs, since that method changes its
		// entries.
		setSpeedSystem();
		
		this.unitSystem = (ListPreference)getPreferenceScreen().findPreference("unitSystem");
		setUnitSystem();
		
		super.findPreference("gpsPointerColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				pointerColor();
				return true;
			}
		});
	}

	
	
	/**
	 * Opens the colour dialog seeded with the stored colour. Picking a colour or resetting both
	 * save it and call Tracker.setSettings, so the pointer updates without a restart.
	 */
	private void pointerColor() {
		
		DialogColor dialog = new DialogColor();
		
		DialogColor.ColorDialogListener l = new DialogColor.ColorDialogListener() {

			@Override
			public void onColorDialogReset() {
				// Resetting stores the default colour.
				Preferences.instance().setGpsPointerColor(Preferences.defGpsPointerColor);
				Tracker.setSettings();
			}

			@Override
			public void onColorDialogReturn(int selectedColor) {
				Preferences.instance().setGpsPointerColor(selectedColor);
				Tracker.setSettings();
			}
		};
		dialog.setOnColorChangeListener(l);
		
		dialog.setParameters(super.getActivity(), Preferences.instance().getGpsPointerColor(), true);
		dialog.show(super.getActivity().getFragmentManager(), "PointerColor");
	}
	
	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch refreshes its summary or tells the tracker or tracking service to reload;
		// keys not listed here are ignored.
		if (key.equals("speedSystem")) {
			setSpeedSystem();
			TrackingData.settingsChanged();
		} else if (key.equals("unitSystem")) {
			setUnitSystem();
		} else if (key.equals("smartGps")) {
			TrackingService.refreshStatus();
		} else if (key.equals("gpsPointerRotation")) {
			Tracker.setSettings();
		} else if (key.equals("gpsPointerType")) {
			Tracker.setSettings();
		} else if (key.equals("gpsPointerAccuracy")) {
			Tracker.setSettings();
		}	
	}
	
	/**
	 * Unit 0 selects the metric speed entries and any other value the imperial ones. The speed
	 * summary is then rebuilt, and tracking data is told about the change.
	 */
	private void setUnitSystem() {
		int labelId;
		if (prefs.getUnitSystem() == 0) {
			labelId =  R.string.label_settings_interval_metric;
			this.speedSystem.setEntries(R.array.speedSystemMetric);
		} else {
			labelId = R.string.label_settings_interval_imperial;
			this.speedSystem.setEntries(R.array.speedSystemImperial);
		}
		this.unitSystem.setSummary(labelId);
		setSpeedSystem();		
		TrackingData.settingsChanged();
	}
	
	/**
	 * Picks one of four labels: the unit system (0 or other) decides metric or imperial, and speed
	 * option 0 takes the "_k" label while any other value takes the "_m" label.
	 */
	private void setSpeedSystem() {
		int labelId;
		int selected = prefs.getSpeedSystem();
		if (prefs.getUnitSystem() == 0) {
			labelId = selected == 0 ? R.string.label_settings_speed_meters_k : R.string.label_settings_speed_meters_m; 
		} else {
			labelId = selected == 0 ? R.string.label_settings_speed_imperial_k : R.string.label_settings_speed_imperial_m; 

		}
		this.speedSystem.setSummary(labelId);
	}

}
