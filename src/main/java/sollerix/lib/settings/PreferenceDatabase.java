/*
 * Builds the database settings screen: compaction, backup to a named archive, restore from an
 * archive, and an optional data-download entry. Backup, restore and compaction are all refused
 * with a notice while tracking runs. On init, and again after each successful backup, an
 * ArchiveTask scans the backup folder in the background and hands the found zip files to
 * setArchivedFiles. The restoreAfterBackup flag links the two flows: backing up before restoring
 * sets it, and the next finished scan then opens the restore list with the fresh archive list.
 * Restoring closes by refreshing every map layer.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.backup.DialogBackup;
import sollerix.lib.settings.backup.DialogBackupName;
import sollerix.lib.settings.backup.DialogRestore;
import sollerix.lib.settings.backup.DialogRestoreList;
import sollerix.lib.settings.backup.RestoreAdapter;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;

import java.io.File;
import java.io.FileFilter;

public class PreferenceDatabase extends PreferenceBaseFragment {
	
	/**
	 * Stays as the layout set it until a scan finds at least one archive, which enables it.
	 */
	private Preference restorePreference;
	private Preference backup;
	/**
	 * Set only when the user chose to back up before restoring, and cleared by a plain backup or
	 * when the restore list opens.
	 */
	private boolean restoreAfterBackup;
	/**
	 * Result of the last background scan; it may be null, as File.listFiles returns null when the
	 * folder can't be read.
	 */
	private File []archivedFiles;
	
	@Override
	protected int getPreferenceResourceId() {
		return  R.xml.preferences_database;
	}	
	
	@Override
	protected void onSettingChanged(SharedPreferences sharedPreferences, String key) {
		// Changing the user data limit redraws the map layers so the new limit takes effect.
		if (key.equals("db_user_data_limit_app")) {
			ActivityMap.refreshAllLayers();
		}	
	}

	@Override
	protected void initPrefs() {
		super.findPreference("db_optimize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				compactDatabase();
				return true;
			}
		});
		
		backup = super.findPreference("pref_database_archive");
		backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				backup();
				return true;
			}
		});
		
    	restorePreference = super.findPreference("pref_database_restore");
	
    	restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				restore();
				return true;
			}
		}); 
    	
    	final Preference downloadData = super.findPreference("prefs_appdata_download");
    	ActivityPreference prefActivity = super.getPrefActivity(downloadData);
    	Intent intent;
    	// The download entry stays only when the screen was opened with the "start_from_start"
    	// extra, in the Adventures app type, and without regions; the assignment inside the
    	// condition reads the intent just once.
    	if (prefActivity != null && (intent = prefActivity.getIntent()) != null && intent.getBooleanExtra("start_from_start", false) &&
    			Shared.getConfig().applicationType() == Shared.AppType.Adventures && !Shared.getConfig().hasRegions()) {
        	downloadData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					downloadData(downloadData);
					return true;
				}
	    	});
    	} else {
    		// Otherwise the entry and its category are hidden, but only when the category exists
    		// in the loaded XML.
    		PreferenceCategory category = (PreferenceCategory)super.findPreference("prefs_appdata");
    		if (category != null) {
    			getPreferenceScreen().removePreference(category);
    			getPreferenceScreen().removePreference(downloadData);
    		}
    	}
    	
    	
    	// The first scan fills archivedFiles, so the restore entry becomes usable once it
    	// finishes.
    	new ArchiveTask(this).execute();
	}
	
	/**
	 * Closes the hosting preference activity with "setting_value" set to "app_data" as the result,
	 * so the caller can start the download; nothing happens when no such activity is found.
	 */
	private void downloadData(Preference preference) {
    	ActivityPreference prefActivity = super.getPrefActivity(preference);
		if (prefActivity == null) {
			return;
		}
    	Intent intent = new Intent();
    	intent.putExtra("setting_value", "app_data");
    	prefActivity.closeForm(intent);
	}

	/**
	 * Compaction is refused while tracking; otherwise the user must confirm the long-running step
	 * before the optimize dialog is shown.
	 */
	private void compactDatabase() {
		
		Activity activity = super.getActivity();
		
		if (Tracker.tracking()) {
			View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
					getString(R.string.app_name));
			new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(title)
					.show();
			return;
		} 		
		
        View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
        		getString(R.string.app_name));
        new AlertDialog.Builder(activity)
				.setMessage("\n" + getString(R.string.label_long_time) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	compactDatabaseInner();
				    }})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(title)
				.show();

    }
	
	private void compactDatabaseInner() {
		DialogOptimizeDatabase dialog = new DialogOptimizeDatabase();
		dialog.show(super.getActivity().getFragmentManager(), "OptimizeDb");
	}
	
	/**
	 * Scans the backup folder off the UI thread and delivers the result to the fragment on the UI
	 * thread.
	 */
	private class ArchiveTask extends AsyncTask<Void, Void, File []> {
		private PreferenceDatabase pref;
		ArchiveTask(PreferenceDatabase pref) {
			this.pref = pref;
		}
		
		@Override
		protected void onPostExecute(File [] files) {
			pref.setArchivedFiles(files);
		}
		
		@Override
		protected File [] doInBackground(Void... params) {
			File dir = new File(Storage.getBackupPath());
			return dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String filename = pathname.getName();
					// The extension starts at the last dot, so "old.tar.zip" is accepted. Names
					// with no dot, or ending in ".ZIP" or ".zip.bak", are rejected because the
					// match is case-sensitive.
					int extpos = filename.lastIndexOf(".");
					if (extpos < 0) {
						return false;
					}
					String ext = filename.substring(extpos);
					return ext.equals(".zip");
				}
			});
		}
	}

	/**
	 * Enables the restore entry only for a non-empty list; an empty or null list leaves it
	 * unchanged.
	 */
	private void setArchivedFiles(File [] files) {
		archivedFiles = files;
    	if (archivedFiles != null && archivedFiles.length != 0) {
    		restorePreference.setSummary(R.string.prefs_herrco_database_restore_desc);
    		restorePreference.setEnabled(true);
    	}
    	// Continues a backup-then-restore: the scan started by afterBackup lands here and opens
    	// the restore list.
    	if (restoreAfterBackup) {
    		restoreInner(super.getActivity());
    	}
	}
	
	/**
	 * While tracking, only a notice is shown. Otherwise the user chooses: "yes" backs up first and
	 * restores afterwards, "no" goes straight to the restore list.
	 */
	private void restore() {
		
		Activity activity = super.getActivity();
		
		View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
				getString(R.string.app_name));
		
		if (Tracker.tracking()) {
			new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(title)
					.show();
			return;
		}
		
		new AlertDialog.Builder(activity)
		.setMessage("\n" + getString(R.string.msg_ask_for_archive) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	backupAndRestore();
		    }})
		.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	restoreInner(activity);
		    }})
		.setCustomTitle(title)
		.show();
		
	}
	
	private void backupAndRestore() {
		restoreAfterBackup = true;
		backupInner();
	}
	
    private void afterBackup() {
    	// The archive list is rescanned so it includes the new backup. The scan runs
    	// asynchronously, so setArchivedFiles opens the restore list once it finishes.
    	new ArchiveTask(this).execute();
    }
    
    /**
     * Clearing the flag first means later rescans won't reopen the list.
     */
    private void restoreInner(Activity activity) {
    	restoreAfterBackup = false;
    	DialogRestoreList dialog = new DialogRestoreList();
    	final File []files = archivedFiles;
    	dialog.setParams(new RestoreAdapter(activity, files), new DialogRestoreList.OnRestoreListener() {
			@Override
			public void onRestore(int which) {
				// The index refers to the same array the adapter was built from.
				restore(files[which]);
			}
    	});
    	dialog.show(activity.getFragmentManager(), "Restore");
    }
	
	/**
	 * The file may have gone since the scan, in which case nothing happens. Map layers are
	 * refreshed after every attempt, and a message appears only on failure.
	 */
	private void restore(File file) {	
		if (!file.exists()) {
			return;
		}
		
		Activity activity = super.getActivity();
		
		DialogRestore dialog = new DialogRestore();
		dialog.setParams(file, new DialogRestore.OnRestoreListener() {
			@Override
			public void onRestore(boolean ok, String message) {
				if (!ok) {
					showMessage(message);
				}
				ActivityMap.refreshAllLayers();
			}
		});
		dialog.show(activity.getFragmentManager(), "RestoreWait");
	}
	
	/**
	 * A plain backup clears the flag so the scan after it won't open the restore list.
	 */
	private void backup() {
		restoreAfterBackup = false;
		backupInner();
	}
	
	/**
	 * Shared start of both backup paths: refused while tracking, otherwise the naming dialog comes
	 * next.
	 */
	private void backupInner() {
		if (Tracker.tracking()) {
			
			Activity activity = super.getActivity();
			
			View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
					getString(R.string.app_name));
			
			new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(title)
					.show();
			return;
		} 	
		backupLast();
	}
	
	/**
	 * Asks for the archive name; the chosen file is passed on to the actual backup dialog.
	 */
	private void backupLast() {
		DialogBackupName dialog = new DialogBackupName();
		dialog.setParams(new DialogBackupName.OnBackupListener() {
			@Override
			public void onBackup(File file) {
				backup(file);
			}
		});
		dialog.show(super.getFragmentManager(), "BackupName");	
    	
	}
	
	/**
	 * Runs the backup; only success triggers the rescan, and a failure shows the message it
	 * returned.
	 */
	private void backup(File file) {
    	DialogBackup dialog = new DialogBackup();
		dialog.setParams(file, new DialogBackup.OnBackupListener() {
			@Override
			public void onBackup(boolean ok, String message) {
				if (ok) {
					afterBackup();
				} else {
					showMessage(message);
				}
			}
		});
		dialog.show(super.getFragmentManager(), "Backup");
	}
	
	private void showMessage(String message) {
		
		Activity activity = super.getActivity();
		
		View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
				getString(R.string.app_name));
		
		new AlertDialog.Builder(activity)
				.setMessage("\n" + message + "\n")
				.setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(title)
				.show();
	}
	

}
