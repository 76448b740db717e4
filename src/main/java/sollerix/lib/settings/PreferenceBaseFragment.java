/*
 * Subclasses supply the XML, the setup and the change handling, and the base class calls them in a
 * fixed order. initPrefs runs after the XML is added, so preferences can already be found by key
 * there. Listening is tied to onResume and onPause, so onSettingChanged never fires while the
 * screen is paused. Helpers turn string resources into summary text and find the hosting
 * ActivityPreference.
 */
package sollerix.lib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Base of the settings screens: loads the screen's preference XML, lets the subclass set up its
 * entries, and passes every change of a stored setting on to the subclass while the screen is
 * shown. The settings are the app's default shared preferences, which Preferences reads.
 */
public abstract class PreferenceBaseFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected abstract int getPreferenceResourceId();

	protected abstract void initPrefs();

	protected abstract void onSettingChanged(SharedPreferences sharedPreferences, String key);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.addPreferencesFromResource(getPreferenceResourceId());
		// Must follow addPreferencesFromResource, or the preferences the subclass looks up would
		// not exist yet.
		initPrefs();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so each resume adds the listener exactly once.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause, so no report arrives during or after the pause.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key reports that all settings were cleared; the screens act on named keys only.
		if (key != null)
			onSettingChanged(sharedPreferences, key);
	}

	/**
	 * The string resource formatted with one value, e.g. a summary showing the current setting.
	 */
	protected String getStringValue(int resId, String value) {
		return super.getString(resId, value);
	}

	/**
	 * The string resource named prefix + id, e.g. "prefs_gps_generalization_" and 2 give the text of
	 * prefs_gps_generalization_2; "" when there is no such resource.
	 */
	protected String getStringValue(String prefix, int id) {
		Context context = super.getActivity();
		// getIdentifier returns 0 when no resource has that name, e.g. for an id with no matching
		// string.
		int resId = context.getResources().getIdentifier(prefix + id, "string", context.getPackageName());
		return resId == 0 ? "" : context.getString(resId);
	}

	/**
	 * The settings activity showing the preference, or null when the screen is hosted elsewhere.
	 */
	protected ActivityPreference getPrefActivity(Preference preference) {
		// With no preference the fragment's activity is used; when it is detached that is null,
		// and instanceof then yields null.
		Context context = preference != null ? preference.getContext() : super.getActivity();
		return context instanceof ActivityPreference ? (ActivityPreference) context : null;
	}
}
