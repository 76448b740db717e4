/*
 * Builds the header list of the settings: four pages always, the works and database pages only
 * when the app configuration allows them, and then whatever the app implementation adds. Each
 * header names a PreferenceBaseFragment subclass by class name. isValidFragment accepts only such
 * subclasses. The start-from-start flag is copied into every intent that opens a page, so it
 * survives from one activity instance to the next.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

/**
 * The settings screen: a list of headers, one per settings page (GPS, map, navigation, tracking,
 * works in sign builds, database), each opening its PreferenceBaseFragment. The app variant may add
 * headers of its own.
 */
public class ActivityPreference extends PreferenceActivity {

	/**
	 * Boolean intent extra; when it is absent it reads as false.
	 */
	private static final String ARGS_START_FROM_START = "start_from_start";

	@Override
	public void onBuildHeaders(List<Header> target) {
		addHeader(target, R.string.prefs_header_gps, PreferenceGps.class);
		addHeader(target, R.string.prefs_map, PreferenceMap.class);
		addHeader(target, R.string.prefs_header_navigation, PreferenceNavigation.class);
		addHeader(target, R.string.prefs_header_tracking, PreferenceTracking.class);
		if (Shared.getConfig().supportsSigns())
			addHeader(target, R.string.prefs_header_works, PreferenceWorks.class);
		if (Shared.getConfig().supportsDatabase())
			addHeader(target, R.string.prefs_header_database, PreferenceDatabase.class);
		// Runs after the built-in headers, so the app's own headers always come last.
		AppBase.instance().getAppImplementation().setSettingsHeader(this, target);
	}

	private void addHeader(List<Header> target, int titleRes, Class<? extends PreferenceBaseFragment> fragment) {
		Header header = new Header();
		header.titleRes = titleRes;
		// The fragment is stored by its fully qualified name; the framework creates it from that
		// name after checking it with isValidFragment.
		header.fragment = fragment.getName();
		target.add(header);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		try {
			// An unknown name, or any class that does not extend PreferenceBaseFragment, is
			// rejected.
			return PreferenceBaseFragment.class.isAssignableFrom(Class.forName(fragmentName));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * A page opens in a new instance of this activity; it keeps knowing whether the settings were
	 * opened from the start screen.
	 */
	@Override
	public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args, int titleRes, int shortTitleRes) {
		Intent intent = super.onBuildStartFragmentIntent(fragmentName, args, titleRes, shortTitleRes);
		// Copied from this activity's own intent, so the flag carries through any depth of nested
		// pages.
		intent.putExtra(ARGS_START_FROM_START, super.getIntent().getBooleanExtra(ARGS_START_FROM_START, false));
		return intent;
	}

	/**
	 * Closes the settings, handing the result (e.g. which setting was picked) to the caller.
	 */
	public void closeForm(Intent intent) {
		// The given intent becomes the result data returned with RESULT_OK.
		super.setResult(RESULT_OK, intent);
		super.finish();
	}
}
