/*
 * Lists the stored projects and lets the user open, select, show or hide, delete, export and
 * import them through the options menu. refreshData hides the list behind a wait frame, LoaderTask
 * runs Projects.loadAll off the UI thread, and load builds a ProjectsAdapter whose listener either
 * opens a project or recomputes the menu. The menu and the adapter can arrive in either order, so
 * prepareMenu does nothing until both exist. Bulk selection and visibility changes update each
 * Project in memory and persist it through the app implementation on one writable database handle,
 * then redraw the adapter. Import runs ImportTask behind a wait dialog and may offer to hide most
 * of the imported projects.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.DialogWait;
import sollerix.lib.activities.IActivityData;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.exchange.DialogExportName;
import sollerix.lib.exchange.DialogImportFile;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.ImportObject;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;

/**
 * Class that represents an activity for list of projects.
 *
 */
public class ActivityProjects extends BaseActivity implements IActivityData {

	/**
	 * List view for existing projects.
	 */
	private ListView list;
	
	/**
	 * Wait container which indicates we are loading.
	 */
	private FrameLayout wait;
	
	/**
	 * Adapter for projects.
	 */
	private ProjectsAdapter adapter;
	
	/**
	 * Menu instance.
	 */
    private Menu menu;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookups below, and refreshData depends on both list
		// and wait having been found.
		this.setContentView(R.layout.fragment_data);
		
		super.setTitle(R.string.app_name);
		super.setSubtitle(R.string.menu_projects);
		super.setHomeButtonEnabled(true);
		
		list = (ListView) super.findViewById(R.id.list);
		wait = (FrameLayout) super.findViewById(R.id.frameWait);
		
		this.refreshData();
	}


    private void showProject(Project project) {
		// What opens for a project is decided by the app implementation, not by this activity.
		AppBase.instance().getAppImplementation().showProject(this, project);
	}
  
    
	/**
	 * Reload the projects list.
	 */
	@Override
	public void refreshData() {
			
		// The wait frame replaces the list until load swaps them back, so the user cannot act on
		// stale rows during a reload.
		wait.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);

        // Each refresh starts a new task; the activity reference is kept so the result can be
        // delivered to load.
        LoaderTask task = new LoaderTask(this);

        // This will trigger an asynchronous task.
        task.execute();
	}
	

	/**
	 * Load user data task.
	 */
	private class LoaderTask extends AsyncTask<Void, Void, Projects> {

		/**
		 * Activity for this task.
		 */
		private ActivityProjects activity;

		LoaderTask(ActivityProjects activity) {
			this.activity = activity;
		}

		@Override
		protected void onPostExecute(Projects result) {
						
			// Run on the UI thread.
			activity.load(result);
		}

		@Override
		protected Projects doInBackground(Void... params) {

			// Load all projects on this thread.
			return Projects.loadAll();
		}
	}
	
	
	/**
	 * User data loaded from the task.
	 */
	private void load(Projects result) {
		
		// A fresh adapter is built on every load, replacing the previous adapter and its listener.
		adapter = new ProjectsAdapter(this, result, true);
		// A click opens the project; selection or visibility changes recompute the menu so, for
		// example, delete appears as soon as one project is selected.
		adapter.setOnProjectValidateListener(new ProjectsAdapter.OnProjectValidateListener() {
			
			@Override
			public void onProjectCliked(Project project) {
				showProject(project);				
			}
			
			@Override
			public void onItemVisible(Project project) {
				refreshStatus();
			}

			@Override
			public void onItemSelected(Project project) {
				refreshStatus();
			}
		});
		
		list.setAdapter(adapter);
								
		wait.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		
		// If the menu has not been created yet this returns early, and onCreateOptionsMenu or
		// onPrepareOptionsMenu fills it in later.
		this.prepareMenu();
	}

	
	private void refreshStatus() {

		this.prepareMenu();
	}
	
	
	@Override
	protected boolean onBackKey() {

		// Returns true to mark the key as handled; the home button reuses this path, so both close
		// with RESULT_OK.
		closeForm(Activity.RESULT_OK);
		return true;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Nothing is inflated here; the items are added in onPrepareOptionsMenu, so the
		// prepareMenu call at this point finds no items to change.
		this.menu = menu;
		this.prepareMenu();

		return true;
	}


	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	this.menu = menu;
    	// Inflates on every prepare call; the menu is cleared first so the resource is added only
    	// once.
    	menu.clear();
    	this.getMenuInflater().inflate(R.menu.data, menu);
		this.prepareMenu();
        
        return super.onPrepareOptionsMenu(menu);
    }

    
    /**
     * Called from load, both menu callbacks and the adapter listener; either dependency may still
     * be missing, hence the two guards.
     */
    private void prepareMenu() {

    	if (adapter == null)
			return;

    	if (this.menu == null)
    		return;

    	// Select all shows only while some project is unselected, select none only while some is
    	// selected; invert needs at least one row.
    	this.prepareMenu(R.id.action_select_all, !adapter.areAllSelected(true));
		this.prepareMenu(R.id.action_select_none, !adapter.areAllSelected(false));
		this.prepareMenu(R.id.action_select_invert, adapter.getCount() > 0);

		this.prepareMenu(R.id.action_show_all, !adapter.areAllVisible(true));
		this.prepareMenu(R.id.action_show_none, !adapter.areAllVisible(false));
		this.prepareMenu(R.id.action_show_invert, adapter.getCount() > 0);
		
		this.prepareMenu(R.id.action_delete_data, adapter.hasSelection());
		
		// Export requires a selection; import depends only on whether the app implementation
		// supports it. Both are pinned to the action bar.
		this.prepareMenu(R.id.action_data_export, adapter.hasSelection(), true);
		this.prepareMenu(R.id.action_import_data, AppBase.instance().getAppImplementation().supportsImport(), true);
    }
    
	private void prepareMenu(int id, boolean visible) {
		prepareMenu(id, visible, false);
	}
	
	
	/**
	 * Ids missing from the inflated menu are skipped silently; always=false leaves the item's
	 * current show-as-action setting untouched.
	 */
	private void prepareMenu(int id, boolean visible, boolean always) {

		MenuItem item = menu.findItem(id);
		if (item == null)
			return;

		if (always)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item.setVisible(visible);
	}

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

        // Every handled branch returns its helper's result, which is always true, so the menu
        // event counts as consumed.
        if (id == android.R.id.home) {
        	return onBackKey();
        }
        
        if (id == R.id.action_select_all) {
            return selectAll(true);
            
        } else if (id == R.id.action_select_none) {
            return selectAll(false);

        } else if (id == R.id.action_select_invert) {
            return revertSelection();

        } else if (id == R.id.action_show_all) {
			return visibleAll(true);

		} else if (id == R.id.action_show_none) {
			return visibleAll(false);

		} else if (id == R.id.action_show_invert) {
			return revertVisibility();

		} else if (id == R.id.action_data_export) {
			return export();
			
		} else if	(id == R.id.action_delete_data) {
            return deleteData();

   	    } else if	(id == R.id.action_import_data) {
            return importData();
        }
        
		return super.onOptionsItemSelected(item);
    }
	
	
	/**
	 * Select / deselect all projects.
	 */
	private boolean selectAll(boolean selected) {

		// The in-memory flag and the persisted selection are set together so the list and the
		// database agree; the database handle is opened once for the whole loop and closed after
		// it.
		AppImplementation impl = AppBase.instance().getAppImplementation();
		SqlDatabase db = Database.openSecondWriteble();
		
		for (Project p : adapter.getProjects()) {
			p.setSelected(selected);
			impl.setProjectSelection(db, p, selected);
		}
		
		db.close();

		adapter.notifyDataSetChanged();
		
		return true;
	}
	
	
	private boolean visibleAll(boolean visible) {

		AppImplementation impl = AppBase.instance().getAppImplementation();
		// Same pattern as selectAll, writing visibility instead of selection.
		SqlDatabase db = Database.openSecondWriteble();
		
		for (Project p : adapter.getProjects()) {
			p.setVisible(visible);
			impl.setProjectVisiblility(db, p, visible);
		}
		
		db.close();

		adapter.notifyDataSetChanged();
		
		return true;
	}

	
	/**
	 * Invert projects selection.
	 */
	private boolean revertSelection() {
		
		AppImplementation impl = AppBase.instance().getAppImplementation();
		SqlDatabase db = Database.openSecondWriteble();
		
		for (Project p : adapter.getProjects()) {
			
			// Each project is flipped on its own, so a mixed list stays mixed but swapped: A
			// selected and B unselected become A unselected and B selected.
			boolean selected = !p.isSelected();
			
			p.setSelected(selected);
			impl.setProjectSelection(db, p, selected);
		}

		db.close();

		adapter.notifyDataSetChanged();
		
		return true;
	}


	/**
	 * Invert projects visibility.
	 */
	private boolean revertVisibility() {
		
		// Same per-project flip as revertSelection, applied to visibility.
		AppImplementation impl = AppBase.instance().getAppImplementation();
		SqlDatabase db = Database.openSecondWriteble();
		
		for (Project p : adapter.getProjects()) {
			
			boolean visible = !p.isVisible();
			
			p.setVisible(visible);
			impl.setProjectVisiblility(db, p, visible);
		}

		db.close();

		adapter.notifyDataSetChanged();
		
		return true;
	}

	/**
	 * Export the selected projects.
	 */
    private boolean export() {
   	
		// Check if we have selection.
		if (!adapter.hasSelection()) {
			// Returns true even with nothing selected, so the menu event is still consumed after
			// the message.
			super.showMessage(R.string.msg_export_no_items);
			return true;
		}
    	
    	String title = adapter.getExportName();
    	// True only when every project is selected; passed on so the export can treat it as the
    	// full data set.
    	boolean all = adapter.areAllSelected(true);

    	// Three paths: the app implementation exports by itself and returns true; otherwise
    	// simple-sign configurations use DialogExportWorks; all others ask for a name and format
    	// before exportInner.
    	if (AppBase.instance().getAppImplementation().exportData(this, title, all)) {
    		// Done.
    		return true;

    	} else if (Shared.getConfig().supportsSigns() && 
    			Shared.getConfig().signType() == Sign.Type.Simple) {
			DialogExportWorks dlgExport = new DialogExportWorks();
			dlgExport.setParams(new DialogExportWorks.ExportInterface() {
				
				@Override
				public void onExport(boolean success, String path, boolean total) {
					// The total flag from the dialog is dropped; only success and path reach
					// onExport.
					ActivityProjects.this.onExport(success, path);
				}
				
				@Override
				public void onCancel() {
					// Do nothing here.
				}
			}, title);
	    	dlgExport.show(super.getSupportFragmentManager(), "ExportWorks");

    	} else {
	    	DialogExportName expname = new DialogExportName();
	    	expname.setOnActionListener(new sollerix.lib.exchange.DialogExportName.ActionListener() {
				
				@Override
				public void onOk(Shared.ExchangeFile format, String title, boolean total) {
	 		    	// The format, title and total chosen in the name dialog are forwarded
	 		    	// unchanged.
	 		    	exportInner(format, title, total);
				}
			});
	    	expname.show(super.getFragmentManager(), "ExportName");
    	}
    	
    	return true;
    }


	private void exportInner(sollerix.lib.Shared.ExchangeFile format, String title, boolean total) {

		sollerix.lib.exchange.DialogExport dlgexp = new sollerix.lib.exchange.DialogExport();
		dlgexp.setParams(format, title, true, true, total);
		dlgexp.show(super.getFragmentManager(), "Export");
	}
    
    
	/**
	 * Ask the user to verify deleting data.
	 */
	private boolean deleteData() {

		View v = DialogHelper.setDialogTitle(super.getLayoutInflater(), 
				R.drawable.ic_launcher, super.getString(R.string.app_name));

		AlertDialog.Builder b = new AlertDialog.Builder(this);

		// The dialog has its own title view; only the yes button deletes, and no just dismisses.
		b.setMessage("\n" + super.getString(R.string.msg_delect_work) + "\n");
		b.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDataInner();
			}
		});
		b.setNegativeButton(R.string.label_no, null);
		b.setCustomTitle(v);

		b.show();

		return true;
	}
	
	
	/**
	 * Delete the selected projects.
	 */
	private void deleteDataInner() {
						
		// Only selected projects are removed, all on one database handle that is closed before the
		// list is reloaded.
		SqlDatabase db = Database.openSecondWriteble();
		for (Project p : adapter.getProjects()) {
			
			if (!p.isSelected())
				continue;
			
			// Clearing the global selected project first keeps it from pointing at a deleted id.
			if (Project.getSelectedId() == p.getId()) {
				Project.setSelectedProject(null);
			}
			
			// The project's items are deleted before its own row in the works table.
			p.deleteItems(db);
			db.execSQL("delete from works where _id = " + p.getId());
		}
		db.close();
		
		refreshData();
	}


	/**
	 * Import data.
	 */
	private boolean importData() {
		
		// The file picker offers only the DBX import type.
		ImportFileAdapter.ImportType[] types = { ImportFileAdapter.ImportType.DBX };
		
		DialogImportFile selectfile = new DialogImportFile();
		selectfile.setParams(new DialogImportFile.ResultsListener() {
			
			@Override
			public void onImport(Uri uri) {
				importData(uri);
			}
		}, types);
		selectfile.show(super.getFragmentManager(), "EXPORTDATA");

		return true;
	}
	
	

	private void importData(Uri uri) {
		
		DialogWait dialog = new DialogWait();
		dialog.setParams(R.string.action_import_data);
		// The wait dialog is shown before the task starts and dismissed in onPostExecute before
		// the result is handled.
		dialog.show(getSupportFragmentManager(), "Wait");
		
		ImportTask task = new ImportTask(this, dialog);
		task.execute(uri);
	}

	
	/**
	 * Import data task.
	 */
	private class ImportTask extends AsyncTask<Uri, Void, ImportObject> {

		/**
		 * Activity for this task.
		 */
		private ActivityProjects activity;
		
		/**
		 * Wait dialog.
		 */
		private DialogWait dialog;

		ImportTask(ActivityProjects activity, DialogWait dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		protected void onPostExecute(ImportObject result) {
						
			// Run on the UI thread.
			dialog.dismiss();
			// Dismissing first lets any follow-up prompt appear without the wait dialog over it.
			activity.importData(result);
		}

		/**
		 * Runs the implementation's import off the UI thread; only the first Uri passed to execute
		 * is used.
		 */
		@Override
		protected ImportObject doInBackground(Uri... params) {

			// Import the selected file on this thread.
			return AppBase.instance().getAppImplementation().importData(activity, params[0]);
		}
	}
	
	/**
	 * Importing data finished. This is a UI thread.
	 */
	private void importData(ImportObject obj) {
		
		// A failed import returns without refreshing, leaving the current list as it was.
		if (!obj.isSuccess())
			return;
		
		Object data = obj.getData();
		// Only a Projects result can trigger the prompt; any other data falls through to a plain
		// refresh.
		if (data instanceof Projects) {
			
			Projects projects = (Projects) data;
			
			// If we have more then 4 imported projects, ask the user if he wants them hidden.
			if (projects.size() > 4) {

				View v = DialogHelper.setDialogTitle(super.getLayoutInflater(), 
						R.drawable.ic_launcher, super.getString(R.string.app_name));

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage("\n" + super.getString(R.string.msg_too_many_projects) + "\n");
				b.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes hides the extra projects and refreshes inside
						// hideProjectsFromImport; no refreshes directly, so each answer reloads
						// once. Five imported projects prompt; four refresh straight away.
						hideProjectsFromImport(projects);
					}
				});
				b.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshData();
					}
				});
				b.setCustomTitle(v);

				b.show();
				return;
			}
		}
		
		this.refreshData();
	}
	
	
	/**
	 * Hide all imported projects except the first one.
	 */
	private void hideProjectsFromImport(Projects projects) {

		AppImplementation impl = AppBase.instance().getAppImplementation();
		SqlDatabase db = Database.openSecondWriteble();
				
		// Starting at index 1 keeps the first imported project visible: with five projects,
		// indices 1 to 4 are hidden.
		for (int i = 1; i < projects.size(); i++) {

			Project p = projects.get(i);
			
			p.setVisible(false);
			// As in visibleAll, both the in-memory flag and the stored visibility are updated.
			impl.setProjectVisiblility(db, p, false);
		}

		db.close();
		
		// Refresh the data.
		this.refreshData();
	}

	
	/**
	 * This method is called when export signs finished. 
	 */
	private void onExport(boolean success, final String path) {
				
		// Success offers to share the exported file by e-mail; failure shows a message that
		// includes the path.
		if (success) {
			
			View v = DialogHelper.setDialogTitle(super.getLayoutInflater(), 
					R.drawable.ic_launcher, super.getString(R.string.app_name));

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("\n" + super.getString(R.string.label_export_all_success, path) + "\n");
			b.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMail(path);
				}
			});
			b.setNegativeButton(R.string.label_no, null);
			b.setCustomTitle(v);

			b.show();

		} else {
		
			// Error happened.
			super.showMessage(super.getString(R.string.label_export_signs_failed, path));
		}
	}

	
	/**
	 * Share the exported file by e-mail.
	 */
	private void sendMail(String absolutePath) {
		
		File file = new File(absolutePath);
		// A missing file ends the share silently, with no message.
		if (!file.exists())
			return;
		
		// An ACTION_SEND intent with the file attached as a stream, shown in a chooser so the user
		// picks the sending app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
				super.getString(R.string.app_name) + " - " + file.getName());

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "DATABOOK " + file.getName());
		
		// The attachment Uri comes from FileUtils.getUri rather than being built from the raw
		// path.
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileUtils.getUri(this, file));

		super.startActivity(Intent.createChooser(emailIntent, super.getString(R.string.label_share_choose)));
	}
}
