/*
 * Builds the map settings screen; a changed key calls the matching map refresh, and the track
 * generalization summary is rebuilt from the stored level.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;

import android.content.SharedPreferences;
import android.preference.ListPreference;

public class PreferenceMap extends PreferenceBaseFragment {
	private ListPreference generalization;
	
	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_map;
	}
	
	@Override
	protected void initPrefs() {
		this.generalization = (ListPreference)super.findPreference("view_track_generalization");
		setGeneralization();
	}

	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		// A change of "map_path" needs no action here.
		if (key.equals("map_path")) {
			
		} else if (key.equals("vectorMapFontSize") || key.equals("vectorMapTheme")) {
			ActivityMap.setMapTheme();
		} else if (key.equals("view_track_generalization")) {
			setGeneralization();
			ActivityMap.refreshTracks();
		} else if (key.equals("displayMapScale")) {
			ActivityMap.refreshMapScale();
		} 
	}

	/**
	 * Looks up the level name using the "prefs_gps_generalization_" prefix plus the stored id,
	 * then puts that name into the description text.
	 */
	private void setGeneralization() {
		int id = Preferences.instance().getTrackGeneralization();
		String name = getStringValue("prefs_gps_generalization_", id);
		this.generalization.setSummary(getStringValue(R.string.prefs_gps_generalization_desc, name));
	}

}
