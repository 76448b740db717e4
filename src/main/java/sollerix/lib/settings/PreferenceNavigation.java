/*
 * Builds the navigation settings screen, showing the route source, off-track tolerance and PDOP
 * limit as summaries. The tolerance and PDOP setters also call Tracker.setPdopLimits, so changing
 * either one updates the tracker at once.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.routing.RouteSelector;
import sollerix.lib.tracking.Tracker;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

public class PreferenceNavigation extends PreferenceBaseFragment {
	
	private Preferences prefs;
	private RouteSelector routeSelector;
	private ListPreference tollerance;
	private ListPreference pdopRouting;
	

	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_navigation;
	}

	@Override
	protected void initPrefs() {
		this.prefs = Preferences.instance();
		CheckBoxPreference preference = (CheckBoxPreference) super.findPreference("gps_screen_pin");
		
		this.routeSelector = (RouteSelector) super.findPreference("routeSource");
		setRouteSelector();
		
		
		this.tollerance = (ListPreference) super.findPreference("gps_off_tracking_tollerance");
		
		setOffTrackingTollerance();
		
		this.pdopRouting = (ListPreference) super.findPreference("gps_pdop_limit_routing");
		setPdopLimitRouting();
	}
	
	private void setRouteSelector() {
		this.routeSelector.setSummary(Preferences.instance().getRouteSource().getName());		
	}

	private void setOffTrackingTollerance() {
		// Turns the stored factor into quarter steps above 1, so 1.0 gives 0. Steps 1 to 4 pick a
		// fixed label, and any other result, including 0 or negative values, shows "1.0x".
		int toll = (int)((prefs.getOffTrackingTollerance() - 1) / 0.25f);
		String name;
		switch(toll) {
		case 1:
			name = "1.5x";
			break;
		case 2:
			name = "2.0x";
			break;
		case 3:
			name = "2.5x";
			break;
		case 4:
			name = "3.0x";
			break;
		default:
			name = "1.0x";
		}
		this.tollerance.setSummary(getStringValue(R.string.prefs_off_tracking_tollerance_desc, name));
		Tracker.setPdopLimits();
	}
	
	private void setPdopLimitRouting() {
		int rout = prefs.getGpsPdopLimitRouting();
		this.pdopRouting.setSummary(getStringValue(R.string.prefs_pdop_accuracy_routing_desc, Integer.toString(rout)));
		Tracker.setPdopLimits();
	}

	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not listed here leave the summaries unchanged.
		switch (key) {
		case "gps_off_tracking_tollerance":
			setOffTrackingTollerance();
			break;
		case "routeSource":
			setRouteSelector();
			break;
		case "gps_pdop_limit_routing":
			setPdopLimitRouting();
			break;
		}
	}
		
}
