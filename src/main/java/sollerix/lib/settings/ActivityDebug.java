/*
 * Shows a plain-text report about the build and the device in a scrollable, selectable text view.
 * onCreate builds the view once and fills it from getInfo. The boolean ARGS_CMD extra of the
 * starting intent decides whether the configuration section and the database paths are appended
 * after the basic lines.
 */
package sollerix.lib.settings;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * About screen: the app's version and build, the device, and with "cmd_args" also the build's
 * configuration and database files, as text that can be selected and copied for support.
 */
public class ActivityDebug extends BaseActivity {

	/**
	 * Boolean intent extra; when it is absent it reads as false and only the basic section is
	 * shown.
	 */
	public static final String ARGS_CMD = "cmd_args";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitle(R.string.app_name);
		super.setHomeButtonEnabled(true);

		TextView text = new TextView(this);
		// Converts 12 dp to pixels, e.g. a density of 2.0 gives 24 px on every side.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextIsSelectable(true);
		text.setText(getInfo(super.getIntent().getBooleanExtra(ARGS_CMD, false)));
		// The report can grow longer than the screen, so the text sits in a ScrollView.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		super.setContentView(scroll);
	}

	private String getInfo(boolean config) {
		StringBuilder info = new StringBuilder();
		info.append(Shared.getConfig().applicationName()).append("\n");
		info.append(super.getPackageName()).append("\n");
		info.append("Version: ").append(Shared.getConfig().versionName()).append("\n");
		info.append("Base Version: ").append(Shared.getConfig().libVersion()).append("\n");
		info.append("Build: ").append(Shared.getConfig().versionCode()).append("\n");
		info.append("VTM Version: ").append(Shared.getConfig().vtmVersion()).append("\n\n");
		info.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
		info.append("Android SDK: ").append(Build.VERSION.SDK_INT).append("\n");
		info.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
		info.append("Model: ").append(Build.MODEL).append("\n");
		// Without the flag the report stops here, after the device model.
		if (!config)
			return info.toString();

		info.append("\n");
		info.append("Tag: ").append(Shared.getConfig().applicationTag()).append("\n");
		info.append("Application: ").append(Shared.getConfig().applicationUniqueId()).append("\n");
		info.append("Type: ").append(Shared.getConfig().applicationType()).append("\n");
		info.append("Signs: ").append(Shared.getConfig().supportsSigns()).append("\n");
		// Each known data path gets its own "Database:" line; null entries are skipped and add no
		// line.
		for (String path : Database.getDataPaths()) {
			if (path != null)
				info.append("Database: ").append(path).append("\n");
		}
		return info.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes this screen rather than navigating to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			super.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
