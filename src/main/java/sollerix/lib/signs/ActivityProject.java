package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.signs.data.ProjectsPageAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

/**
 * Activity for displaying a single project.
 *
 */
public class ActivityProject extends BaseActivity {

	public static final String ARGS_PROJECT_ID = "project_id";

	public static final String ARGS_PROJECT_NAME = "project_name";

	/**
	 * Activity request codes.
	 */
	private final int REQUEST_SIGN = 1001, REQUEST_WORK = 1002;

	
	private Menu menu;

	/**
	 * Last track id focused.
	 */
	private long trackId;

	/**
	 * Last point id focused.
	 */
	private long pointId;
	
	/**
	 * A value of true means that one or more tracks have been modified.
	 */
	private boolean trackChanged;
	
	/**
	 * A value of true means that one or more points have been modified.
	 */
	private boolean pointChanged;
	
	/**
	 * The adapter which is bound to the ViewPager.
	 */
	private ProjectsPageAdapter dataAdapter;
	
	/**
	 * The ViewPager hosting the data pages.
	 */
	private ViewPager viewPager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_data);

		String projectName = super.getString(R.string.label_project);
		long projectId = 0;
		
		// Load project details from arguments.
		Intent intent = super.getIntent();
		if (intent != null) {
			// A missing extra leaves 0, which the adapter then receives as the project id.
			projectId = intent.getLongExtra(ARGS_PROJECT_ID, 0);
			// Replaces the default label, so a caller that omits the name leaves the subtitle
			// null.
			projectName = intent.getStringExtra(ARGS_PROJECT_NAME);
		}

		super.setTitle(R.string.app_name);
		super.setSubtitle(projectName);
		super.setHomeButtonEnabled(true);

		// Create the adapter which is bound to the page.
		dataAdapter = new ProjectsPageAdapter(super.getSupportFragmentManager(), this, projectId);
		
		// Configure the listener.
		dataAdapter.setOnDataEventListener(new ProjectsPageAdapter.DataEventListener() {

			@Override
			public void onSignFocus(long signId) {
				showSign(signId);				
			}

			@Override
			public void onWorkFocus(long workId) {
				showWork(workId);
			}


			@Override
			public void onTrackItemFocus(long trackId) {
				// The focused id is kept so createIntent can pass it back as TRACK_FOCUS before
				// this activity finishes.
				ActivityProject.this.trackId = trackId;
				closeAndReturn();				
			}

			@Override
			public void onTrackItemChange() {
				trackChanged = true;
			}


			@Override
			public void onPointItemFocus(long pointId) {
				// The focused id is kept so createIntent can pass it back as POINT_FOCUS before
				// this activity finishes.
				ActivityProject.this.pointId = pointId;
				closeAndReturn();
			}

			@Override
			public void onPointItemChange() {
				pointChanged = true;
			}

			@Override
			public void onItemLoaded() {
				// Menu state depends on the loaded items, so it is rebuilt once a page has data.
				prepareMenu();
			}

			@Override
			public void onItemCheck() {
				// Checking items only changes the export and import entries, so the full menu
				// rebuild is skipped.
				prepareExportMenu();
			}
		});

		// Lookup the ViewPager from the layout.
		viewPager = (ViewPager) this.findViewById(R.id.pager);

		// Attach the adapter to the page.
		viewPager.setAdapter(dataAdapter);

		// Activate the selected index.
		viewPager.setCurrentItem(dataAdapter.getDefaultIndex());
		
		// Handle page changed.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Each page has its own fragment with its own selection, so the menu must follow
				// the visible page.
				prepareMenu();
			}
		});

	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// User tapped the "up" button.
			return super.closeForm(Activity.RESULT_OK, createIntent(false));
		}

		return super.onMenuItemSelected(featureId, item);
	}


	private void showSign(long signId) {

        Intent intent = null;
		
		// Negative ids encode work items: for example -7 opens work item 7 by negating the id.
		if (signId < 0) {
			// We have a pseudo sign which represents a work item.
	        intent = new Intent(this, ActivityWorkItem.class);
	        intent.putExtra("id", -signId);
		} else {
			// We have a real sign
	        intent = new Intent(this, ActivitySign.class);
	        intent.putExtra("args_sign_id", signId);
		}
        
		// Both branches use REQUEST_SIGN, so a work item opened from here refreshes signs, not
		// works.
		super.openActivityForResult(intent, REQUEST_SIGN);
	}
	
	
	private void showWork(long workId) {

        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", workId);

		super.openActivityForResult(intent, REQUEST_WORK);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result triggers a reload; cancelled or failed children leave the pages as
		// they are.
		if (resultCode != Activity.RESULT_OK) {
			// No change, don't refresh the data.
			return;
		}

		if (requestCode == REQUEST_SIGN) {
			// Sign data has been changed.
			dataAdapter.refreshSigns();
			
		} else if (requestCode == REQUEST_WORK) {
			// Work item data has been changed.
			dataAdapter.refreshWorks();
			
		}
		
	}

	
	/**
	 * Create a returning intent which tells the results.
	 */
	private Intent createIntent(boolean map) {

		Intent intent;
		
		// With map set, the result intent is built by Shared.createMapIntent and started as a new
		// activity instead of returned as a result.
		if (map) {
			intent = Shared.createMapIntent(this);
			
		} else {
			intent = new Intent();
		}

		// The extra keys are upper-case strings that whoever reads this intent must match exactly.
		intent.putExtra("POINT_CHANGE", pointChanged);
		intent.putExtra("TRACK_CHANGE", trackChanged);
		intent.putExtra("TRACK_FOCUS", trackId);
		intent.putExtra("POINT_FOCUS", pointId);

		return intent;
	}

	private void prepareExportMenu() {

		// Both entries are pinned to the action bar but always hidden on this screen.
		this.prepareMenu(R.id.action_data_export, false, true);
		this.prepareMenu(R.id.action_import_data, false, true);			
	}
	
	private void prepareMenu(int id, boolean visible) {
		prepareMenu(id, visible, false);
	}
	
	
	private void prepareMenu(int id, boolean visible, boolean always) {

		// Items absent from the inflated menu are skipped, so the same code serves menus lacking
		// some actions.
		MenuItem item = menu.findItem(id);
		if (item == null)
			return;

		if (always)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item.setVisible(visible);
	}
	

	/**
	 * Prepare menu items.
	 */
	private void prepareMenu() {
		// The adapter can report loads before the options menu exists; such calls are ignored
		// until onPrepareOptionsMenu stores it.
		if (menu == null)
			return;

		// Every page fragment must be a DataBaseFragment, or this cast fails.
		DataBaseFragment fragment = (DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem());
		
		// Select-all is offered only while something is unselected; select-none only while
		// something is selected.
		this.prepareMenu(R.id.action_select_all, !fragment.areAllSelected(true));
		this.prepareMenu(R.id.action_select_none, !fragment.areAllSelected(false));
		this.prepareMenu(R.id.action_select_invert, fragment.hasItems());
		
		// Pages without a visibility concept hide all three show actions.
		if (fragment.supportsVisibility()) {

			this.prepareMenu(R.id.action_show_all, !fragment.areAllVisible(true));
			this.prepareMenu(R.id.action_show_none, !fragment.areAllVisible(false));
			this.prepareMenu(R.id.action_show_invert, fragment.hasItems());

		} else {
			this.prepareMenu(R.id.action_show_all, false);
			this.prepareMenu(R.id.action_show_none, false);
			this.prepareMenu(R.id.action_show_invert, false);			
		}
		
		this.prepareMenu(R.id.action_delete_data, fragment.hasSelection());

		prepareExportMenu();
	}
	
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// The framework may pass a new menu instance, so the stored reference is refreshed each
    	// time.
    	this.menu = menu;
		prepareMenu();
        
        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	this.menu = menu;

    	return true;
    }


	/**
	 * Return to the maps view.
	 */
    private void closeAndReturn() {

        // Return to the main map view.
		startActivity(createIntent(true));
		// The map intent was started first; finishing afterwards removes this screen from the back
		// stack.
		super.finish();		
	}

	@Override
	protected boolean onBackKey() {
		// Neglect back press.
		return false;
	}

}
