/*
 * Shows a paged guide in a ViewPager, built either from page headers and ids passed in the
 * launching intent or from a local info file whose bytes are XOR-unmasked into text and parsed by
 * AppInfo. onCreate reads the extras to pick help, legend or per-tag app info mode, sets up the
 * action bar (with a tag drop-down when several tags exist) and the left drawer, then starts a
 * LoaderTask. The task calls init in doInBackground to build the AppInfoPageAdapter and return the
 * page to restore, and passes that to inited in onPostExecute, which attaches the adapter, fills
 * the drawer with page headers and reports missing data. Page links raised by the adapter come
 * back through an event listener and become activity launches, while the search menu drives the
 * adapter's search and receives matches through a callback. The last viewed page is stored in
 * Preferences per tag, in app info mode only.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.navigation.ActionBarDrawerToggleV7;
import sollerix.lib.navigation.ActionbarNavigationAdapter;
import sollerix.lib.navigation.ActionbarNavigationItem;
import sollerix.lib.navigation.ActionbarNavigationItems;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.navigation.NavDrawerItem;
import sollerix.lib.navigation.NavDrawerListAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileProvider;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.MenuTools;
import sollerix.lib.utils.ThemeColors;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityAppInfo extends FragmentActivity implements ActionBar.OnNavigationListener {

	/**
	 * Tag of the selected AdventureTag; it names the saved-page key and the info file, and stays
	 * null in help and legend mode because no tag is selected there.
	 */
	private String appTag;
	private String appName;
	/**
	 * Id of the selected tag; it starts at 0, and onNavigationItemSelected skips reloading when
	 * the same id is chosen again.
	 */
	private int appId;
	/**
	 * Filled in onCreate from selectedTags().tags(true) and indexed by drop-down position.
	 */
	private AdventureTag[] tags;
	private ViewPager viewPager;
	private AppInfoPageAdapter dataAdapter;
	private ActionbarNavigationAdapter actionbarNavigationAdapter;
	private boolean isHelp;

	private boolean isLegend;

	// left navigation
	private DrawerLayout mainDrawer;
	private FrameLayout mainDrawerFrame;
	private ListView mainDrawerList;
	private INavigationDrawer mainDrawerToggle;
	/**
	 * True only when neither help nor legend mode is set; getCurrentPage and setCurrentPage do
	 * nothing otherwise.
	 */
	private boolean isAppIfo = false;

	private Bundle args;
	/**
	 * True only when the extras carry a non-empty header and neither "argsAppInfo" nor "appHelp"
	 * is set; init then builds pages from the extras instead of a file.
	 */
	private boolean hasArgs = false;
	private String header = "";
	/**
	 * Page titles, split from the header extra or taken from the adapter; inited passes them to
	 * the drawer list.
	 */
	private String[] headers;
	/**
	 * Assigned in onCreateOptionsMenu; the search listeners show these two items only while a
	 * non-empty query is active.
	 */
	private MenuItem nextSearch = null;
	private MenuItem prevSearch = null;
	/**
	 * Page that was current when the query last changed; onSearchCompleted starts its wrap-around
	 * scan here.
	 */
	private int startSearchPage = 0;
	TextView searchResults = null;

	public ActivityAppInfo() {
		super();
		// Runs at construction, before any lifecycle callback.
		LocaleUtils.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the intent has no extras, which leaves every mode flag false and selects app
		// info mode.
		args = super.getIntent().getExtras();

		if (args != null) {
			// A true "argsAppInfo" skips all parsing, so hasArgs, isHelp and isLegend stay false
			// and pages come from the tag's info file.
			if (!args.getBoolean("argsAppInfo", false)) {
				hasArgs = true;
				isHelp = args.getBoolean("appHelp", false);
				if (isHelp)
					hasArgs = false;
				else
				{
					isLegend = args.getBoolean("appLegend", false);
					header = args.getString("appInfoHeader", "");
					// An empty header, e.g. a legend request without "appInfoHeader", clears
					// hasArgs, so init falls back to reading a file.
					if (header.length() == 0)
						hasArgs = false;
				}
			}
		}

		isAppIfo = !isHelp && !isLegend;

		ActionBar actionBar = super.getActionBar();
		if (actionBar != null) {
			if (isHelp) {
				actionBar.setTitle(super.getString(R.string.app_name));
			} else if (isLegend) {
				actionBar.setTitle(super.getString(R.string.app_name));
			} else {

				// The title may be null; it is then replaced by the application name, which makes
				// the comparison below equal and leaves no subtitle.
				String title = Shared.getConfig().selectedTags().applicationShortText();
				actionBar.setTitle(title);
				String subTitle = Shared.getConfig().applicationName();
				if (title == null)
					title = subTitle;
				if (!title.equalsIgnoreCase(subTitle))
					actionBar.setSubtitle(subTitle);
			}

			actionBar.setDisplayHomeAsUpEnabled(true);
			tags = Shared.getConfig().selectedTags().tags(true);
			// With more than one tag in app info mode the title gives way to a drop-down of tags,
			// and choosing an entry calls onNavigationItemSelected to load that tag's pages.
			if (tags.length > 1 && !isHelp && !isLegend) {
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				ActionbarNavigationItems item = new ActionbarNavigationItems();
				for (AdventureTag tag : tags) {
					item.add(new ActionbarNavigationItem(tag.getId(), tag.getName(), tag.getInfo(), tag.getIcon()));
				}
				actionbarNavigationAdapter = new ActionbarNavigationAdapter(this, item, false);
				actionBar.setListNavigationCallbacks(actionbarNavigationAdapter, this);
				// Preselects the tag stored in the config, or position 0 when none matches.
				int selectedItem = getSelectedItem(tags);
				actionBar.setSelectedNavigationItem(selectedItem);
			}
		}

		// The content view must be set before the findViewById calls below and in
		// createLeftNavigation.
		super.setContentView(R.layout.activity_app_info);
		searchResults = (TextView) findViewById(R.id.search_results);
		createLeftNavigation();
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
		if (!isHelp && !isLegend) {
			// With one tag there is no drop-down, so the load for tags[0] is triggered directly;
			// with several, no task starts here and loading follows the drop-down selection.
			if (tags.length == 1)
				onNavigationItemSelected(0, tags[0].getId());
		} else {
			// Help and legend pages do not depend on a tag, so they load at once with appTag still
			// null.
			LoaderTask task = new LoaderTask(this);
			task.execute();
		}
	}

	/**
	 * Finds the index of the tag whose getTag equals the stored selection; for tags A, B, C and
	 * stored "B" it returns 1.
	 */
	private synchronized int getSelectedItem(AdventureTag[] tags) {
		String selectedTag = Shared.getConfig().selectedTags().getSelectedTag();
		if (selectedTag != null) {
			for (int i = 0; i < tags.length; i++) {
				if (tags[i].getTag().equals(selectedTag))
					return i;
			}
		}
		return 0;
	}

	@Override
	public synchronized boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Saves the page of the tag being left before appTag changes, since the key is built from
		// the current appTag.
		if (viewPager != null)
			setCurrentPage(viewPager.getCurrentItem());
		final AdventureTag tag = tags[itemPosition];

		if (appId == tag.getId())
			return true;
		reset();

		if (actionbarNavigationAdapter != null)
			actionbarNavigationAdapter.setSelected(itemId);
		appId = tag.getId();
		appTag = tag.getTag();
		appName = tag.getName();

		// Stored in the shared config so the next start preselects this tag.
		Shared.getConfig().selectedTags().setSelectedTag(appTag);

		closeDrawer();
		LoaderTask task = new LoaderTask(this);
		task.execute();
		return true;
	}

	private void reset() {
		if (dataAdapter == null)
			return;
		dataAdapter.clear();
	}

	/**
	 * Preference key per tag, e.g. tag "alps" gives "APPINFO_PAGE_alps".
	 */
	private String getSettingsName() {
		return "APPINFO_PAGE_" + appTag;
	}

	private int getCurrentPage() {
		if (!isAppIfo)
			return -1;
		// -1 means no saved page; inited treats any negative value as a first visit, opens the
		// drawer and shows page 0.
		return Preferences.instance().getInt(getSettingsName(), -1);
	}

	private void setCurrentPage(int page) {
		if (!isAppIfo)
			return;
		Preferences.instance().setInt(getSettingsName(), page);
	}

	private void createLeftNavigation() {
		// create left navigation
		// main navigation-------------------------
		this.mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.mainDrawer.setScrimColor(ThemeColors.getColor(this, R.color.nav_dim));

		this.mainDrawerFrame = (FrameLayout) findViewById(R.id.main_frame);

		// list items---
		this.mainDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		this.mainDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The toggle gets a listener that ignores menu invalidation and is told not to change
		// titles, so the action bar text set in onCreate stays; the cast below needs the toggle to
		// be a DrawerListener.
		this.mainDrawerToggle = new ActionBarDrawerToggleV7(this, this.mainDrawer);
		mainDrawerToggle.setOnMenuInvalidateListener(new INavigationDrawer.MenuIvalidate() {

			@Override
			public void invalidateOptionsMenu(int resId, boolean selected) {
			}

			@Override
			public void onStateChanged(int newState, boolean b) {
			}

		});

		mainDrawerToggle.dontChangeTitles();

		this.mainDrawer.addDrawerListener((DrawerLayout.DrawerListener) mainDrawerToggle);
	}

	private boolean isStartedFromStart() {
		Intent segIntent = getIntent();
		if (segIntent == null)
			return false;
		// Decides whether the no-data dialog offers to download the region.
		return segIntent.getBooleanExtra("start_from_start", false);
	}

	/**
	 * Receives init's result; runs after init has set or left dataAdapter and headers.
	 */
	private synchronized void inited(int currentPage) {
		viewPager = (ViewPager) findViewById(R.id.pager);
		if (dataAdapter != null) {
		// A limit equal to the page count keeps every page created while the pager is shown.
		viewPager.setOffscreenPageLimit(dataAdapter.getCount());
		viewPager.setAdapter(dataAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				dataAdapter.setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				dataAdapter.setCurrentPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		}

		super.findViewById(R.id.frameWait).setVisibility(View.GONE);
		super.findViewById(R.id.pager).setVisibility(View.VISIBLE);

		// True when regions are not supported or a tag is chosen; help and legend skip the warning
		// even though appTag is null there.
		boolean selectedTag = !Shared.getConfig().supportsRegion() || (appTag != null && appTag.length() > 0);

		if (!selectedTag && !isHelp && !isLegend) {
			View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_no_selected_tag) + "\n")
					.setPositiveButton(R.string.label_ok, null).setCustomTitle(titleView).show();
			return;
		}

		// A missing adapter or one without pages leads to the no-data message below.
		if (dataAdapter != null && dataAdapter.getCount() >= 1) {
			createNavigation(super.getActionBar(), headers);
			if (actionbarNavigationAdapter != null)
				actionbarNavigationAdapter.setSubtitle(appId, super.getString(R.string.label_guide_pages,
						Integer.toString(dataAdapter.getCount())));
			// A negative page opens the drawer after 250 ms; help mode always gets -1 from
			// getCurrentPage, while the extras path returns 0 and never opens it.
			if (!isLegend)
				if (currentPage < 0)
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openMenu();
								}
							});
						}
					}, 250);
			viewPager.setCurrentItem(currentPage >= 0 ? currentPage : 0);
		} else {

			View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			// Without a start-screen launch only a notice is shown; from the start screen the
			// dialog also asks whether to download.
			String message = super.getString(R.string.msg_no_download_1, appName);
			if (!isStartedFromStart())
				new AlertDialog.Builder(this).setMessage("\n" + message + "\n").setNegativeButton(R.string.label_ok, null)
						.setCustomTitle(titleView).show();
			else {
				message += "\n" + super.getString(R.string.msg_no_download_1_q);
				new AlertDialog.Builder(this).setMessage("\n" + message + "\n")
						.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadData();
							}
						}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
			}
		}
	}

	/**
	 * Hands the tag to ActivityStart.downloadRegion and closes this screen.
	 */
	private void downloadData() {
		ActivityStart.downloadRegion(this.appTag);
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LoaderTask task = new LoaderTask(this);
		task.execute();
		super.onNewIntent(intent);
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
	}

	/**
	 * Builds the adapter and returns the page to show: the saved page (or -1) on the file path, 0
	 * otherwise.
	 */
	private synchronized int init() {

		if (hasArgs) {
			final String appId = args.getString("appInfoId", "");
			String appFolder = args.getString("appInfoFolder", "");
			if (appFolder.length() > 0 && !appFolder.endsWith("/"))
				appFolder += "/";

			// Headers and "appInfoId" are split on "!!" and paired by index, e.g. "Intro!!Trails"
			// with "a!!b" gives two pages; unequal counts create no adapter, so inited shows the
			// no-data dialog.
			headers = header.split("!!");
			String[] appIds = appId.split("!!");

			if (headers.length == appIds.length) {
				dataAdapter = new AppInfoPageAdapter(super.getSupportFragmentManager(), this);
				dataAdapter.init(headers, appIds, appFolder);
				dataAdapter.setOnAdventureEventListener(new AppInfoPageAdapter.AdventureEventListener() {

					@Override
					public void gotoAdventure(long travelId) {
						ActivityAppInfo.this.gotoAdventure(travelId);
					}

					@Override
					public void showPaths() {
						ActivityAppInfo.this.showAdventures();
					}

					@Override
					public void showPoi(Poi poi) {
						ActivityAppInfo.this.showPoi(poi);
					}

					@Override
					public void showPhoto(Photo photo) {
						ActivityAppInfo.this.showPhoto(photo);
					}

					@Override
					public void goToPage(int page) {
						ActivityAppInfo.this.goToPage(page);
					}

					@Override
					public void showGif(String file) {
						ActivityAppInfo.this.showGif(file);
					}

					@Override
					public void showPanorama(String file) {
						ActivityAppInfo.this.showPanorama(file);
					}

					@Override
					public void openFile(String filename) {
						ActivityAppInfo.this.openFile(filename);
					}
				});
			}
		} else {
			// The inner call locates the file for the mode and tag, the outer decodes it, and
			// AppInfo parses the text; no pages means no new adapter.
			AppInfo info = new AppInfo(readFile(ActivityAppInfo.readFile(this, isHelp, appTag)));
			if (info.size() > 0) {
				dataAdapter = new AppInfoPageAdapter(super.getSupportFragmentManager(), this);
				dataAdapter.init(info);
				dataAdapter.setOnAdventureEventListener(new AppInfoPageAdapter.AdventureEventListener() {

					@Override
					public void gotoAdventure(long travelId) {
						ActivityAppInfo.this.gotoAdventure(travelId);
					}

					@Override
					public void showPaths() {
						ActivityAppInfo.this.showAdventures();
					}

					@Override
					public void showPoi(Poi poi) {
						ActivityAppInfo.this.showPoi(poi);
					}

					@Override
					public void showPhoto(Photo photo) {
						ActivityAppInfo.this.showPhoto(photo);
					}

					@Override
					public void goToPage(int page) {
						ActivityAppInfo.this.goToPage(page);
					}

					@Override
					public void showGif(String file) {
						ActivityAppInfo.this.showGif(file);
					}

					@Override
					public void showPanorama(String file) {
						ActivityAppInfo.this.showPanorama(file);
					}

					@Override
					public void openFile(String filename) {
						ActivityAppInfo.this.openFile(filename);
					}
				});

				int currentPage = getCurrentPage();
				headers = dataAdapter.getHeaders();
				return currentPage;
			}
		}
		return 0;
	}

	/**
	 * Moves the pager and stores the page; any exception is swallowed, so a bad page number
	 * changes nothing visible.
	 */
	private void goToPage(int page) {
		try {
			viewPager.setCurrentItem(page);
			setCurrentPage(page);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Tries the device language, then English; for id "user_manual", folder "/data" and language
	 * "de" it checks "/data/user_manual_de.dat" and otherwise returns "/data/user_manual_en.dat"
	 * without checking that it exists.
	 */
	public static File getAppInfoFile(String id, String appInfoFolder) {
		Locale locale = LocaleUtils.getLocale();

		if (!appInfoFolder.endsWith(File.separator))
			appInfoFolder += File.separator;
		appInfoFolder += id + "_";
		File file = new File(appInfoFolder + locale.getLanguage().toLowerCase(locale) + ".dat");
		if (file.exists())
			return file;
		return new File(appInfoFolder + "en.dat");

	}

	public static File getInfoFile(Context context, boolean isHelp) {
		return getInfoFile(context, Shared.getConfig().applicationTag(), isHelp);
	}

	/**
	 * Builds "<info path>/<tag>_<info_size string>_<lang>.dat", where lang is the device language
	 * only for help and "en" otherwise.
	 */
	public static File getInfoFile(Context context, String appTag, boolean isHelp) {
		String localFile = Storage.getInfoPath();
		if (!localFile.endsWith(File.separator))
			localFile += "" + File.separator;

		localFile += appTag + "_" + context.getString(R.string.info_size) + "_";
		if (isHelp) {
			Locale locale = LocaleUtils.getLocale();
			localFile += locale.getLanguage().toLowerCase(locale);
		} else
			localFile += "en";
		localFile += ".dat";
		return new File(localFile);
	}

	/**
	 * Picks a book file from Preferences for national parks, otherwise a localized file via
	 * getAppInfoFile; non-help requests fall back to the application tag's file, and null is
	 * returned when the final choice does not exist.
	 */
	public static File readFile(Context context, boolean isHelp, String appTag) {
		File infoFile = null;

		if (Shared.getConfig().isNationalParks()) {
			Locale locale = LocaleUtils.getLocale();
			String language = locale.getLanguage().toLowerCase(locale);
			String bookName = Preferences.instance().getNationalParksBookFile(appTag, language);
			infoFile = new File((isHelp ? Storage.getDataPath() : Storage.getInfoPath()) + File.separator + bookName);
		} else
			infoFile = getAppInfoFile(isHelp ? "user_manual" : appTag + "_" + context.getString(R.string.info_size),
					isHelp ? Storage.getDataPath() : Storage.getInfoPath());

		if (!infoFile.exists() && !isHelp)
			infoFile = getAppInfoFile(Shared.getConfig().applicationTag(), Storage.getInfoPath());

		if (!infoFile.exists())
			return null;
		return infoFile;
	}

	/**
	 * A null file throws inside the try and leaves data null; a zero-length file gives an empty
	 * array; both return an empty string.
	 */
	public static String readFile(File file) {
		byte[] data = null;
		try {
			data = new byte[(int) file.length()];
			DataInputStream stream = new DataInputStream(new FileInputStream(file));
			stream.readFully(data);
			stream.close();
		} catch (Exception e) {
		}

		if (data == null || data.length == 0)
			return "";

		// the first 4 bytes are the XOR key for the rest of the file
		byte[] key = new byte[4];
		System.arraycopy(data, 0, key, 0, 4);

		byte[] data1 = new byte[data.length - 4];
		// The key repeats every four bytes, so output byte i uses key[i % 4]; e.g. output byte 5
		// uses key[1].
		for (int i = 0, j = 0; i < data1.length; i++) {
			data1[i] = (byte) (data[i + 4] ^ key[j]);
			j++;
			if (j >= key.length)
				j = 0;
		}

		// The unmasked bytes, without the four key bytes, are decoded as UTF-8.
		return new String(data1, StandardCharsets.UTF_8);
	}

	/**
	 * Each load creates a new task; init and inited are synchronized on the activity, as is
	 * onNavigationItemSelected.
	 */
	private static class LoaderTask extends AsyncTask<Void, Void, Integer> {

		private final ActivityAppInfo activity;

		public LoaderTask(ActivityAppInfo activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return activity.init();
		}

		@Override
		protected void onPostExecute(Integer currentPage) {
			activity.inited(currentPage);
		}
	}

	/**
	 * A POI with id 0 is passed by its string arguments instead of its id; the current page is
	 * saved before leaving.
	 */
	private void showPoi(Poi poi) {
		if (poi == null)
			return;

		Intent intent = Shared.createMapIntent(this);
		if (poi.getId() == 0) {
			intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
		} else
			intent.putExtra("ADVENTURES_POI", poi.getId());
		super.startActivity(intent);
		setCurrentPage(viewPager.getCurrentItem());
	}

	/**
	 * Does nothing when the photo's file is missing.
	 */
	private void showPhoto(Photo photo) {
		File file = new File(photo.getFileName());
		if (!file.exists())
			return;

		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", photo.getFileName());
		intent.putExtra("image_title", photo.getTitle());
		intent.putExtra("image_description", "");
		super.startActivity(intent);

	}

	/**
	 * Text after the first "?" becomes the caption, e.g. "a.gif?Lake%20view" gives file "a.gif"
	 * and the caption decoded by WebClient.decode; a "?" at index 0 is not split.
	 */
	private void showGif(String file) {

		int q = file.indexOf("?");
		String caption = "";
		if (q > 0) {
			caption = WebClient.decode(file.substring(q + 1));
			file = file.substring(0, q);
		}

		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", file);
		intent.putExtra("image_title", caption);
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}

	private void showPanorama(String file) {
		Intent intent = new Intent(this, ActivityPanorama.class);
		intent.putExtra("image_panorama", file);
		super.startActivity(intent);
	}

	private void openFile(String file) {
		new FileProvider().openFile(this, file);
	}

	/**
	 * An id of 0 means no adventure and is ignored.
	 */
	private void gotoAdventure(long travelId) {
		if (travelId == 0)
			return;

		Intent intent = new Intent(this, ActivityAdventureDetails.class);
		intent.putExtra("adventure_id", travelId);
		super.startActivity(intent);
	}

	/**
	 * Sets a result with "ADVENTURES_SHOW" for the caller, which receives it once this activity
	 * finishes.
	 */
	private void showAdventures() {
		Intent intent = new Intent();
		intent.putExtra("ADVENTURES_SHOW", true);
		super.setResult(RESULT_OK, intent);
		super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
		setCurrentPage(viewPager.getCurrentItem());
	}

	/**
	 * Leaves the drawer empty when there is no action bar.
	 */
	private void createNavigation(ActionBar actionBar, String[] headers) {
		if (actionBar == null)
			return;

		this.createNavigation(headers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.app_info, menu);
		MenuTools.ForceShowIconToItem(menu);
		int cnt = menu.size();
		for (int ii = 0; ii < cnt; ii++) {
		}
		nextSearch = menu.findItem(R.id.itemNext);
		prevSearch = menu.findItem(R.id.itemPrevious);
		return true;
	}

	/**
	 * Each header becomes one entry whose index is the page number, so a drawer position maps
	 * straight to a pager item.
	 */
	private void createNavigation(String[] headers) {
		if (headers == null || headers.length == 0)
			return;
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
		for (int index = 0; index < headers.length; index++)
			navDrawerItems.add(new NavMenuItem(index, headers[index], R.layout.list_item_nav_info));
		// setting the nav drawer list adapter
		NavDrawerListAdapter adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems, true);
		this.mainDrawerList.setAdapter(adapter);
	}

	/**
	 * Slide menu item click listener
	 * */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Displaying the page for the selected nav drawer list item
	 * */
	private void displayView(int position) {
		this.closeDrawer();
		this.viewPager.setCurrentItem(position);
	}

	private void openMenu() {
		if (this.mainDrawer == null || this.mainDrawerFrame == null)
			return;
		this.mainDrawer.openDrawer(this.mainDrawerFrame);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemSelected(0, item);
	}

	/**
	 * The drawer toggle handles its own items first; otherwise the drawer closes before search,
	 * button actions or the default handling.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (this.mainDrawerToggle != null)
			if (this.mainDrawerToggle.onOptionsItemSelectedInner(item))
				return true;

		closeDrawer();

		if (item.getItemId() == R.id.itemSearch)
			return showSearch(item);
		if (onButtonClick(item.getItemId()))
			return true;
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Previous and next step through search matches in the adapter; the other actions start their
	 * screens after a short delay.
	 */
	protected boolean onButtonClick(int id) {
		if (id == R.id.action_maps)
			return showMap();
		if (id == R.id.action_pois)
			return showPois();
		if (id == R.id.action_adventures)
			return showAdventuresForm();
		if (id == R.id.itemPrevious)
			return dataAdapter.prevResult();
		if (id == R.id.itemNext)
			return dataAdapter.nextResult();
		return false;
	}

	/**
	 * Installs fresh listeners each time the search item is selected.
	 */
	private boolean showSearch(MenuItem item) {
		final SearchView searchView = (SearchView) item.getActionView();
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setQueryHint("Search any keyword..");
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				if (dataAdapter != null)
					dataAdapter.clearSearch();
				nextSearch.setVisible(false);
				prevSearch.setVisible(false);
				searchResults.setVisibility(View.GONE);
				return false;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change restarts the search from the current page; an empty query clears
				// results and hides the step buttons.
				if (!newText.isEmpty() && viewPager != null && dataAdapter != null) {
					startSearchPage = viewPager.getCurrentItem();
					searchText(newText, startSearchPage);
					nextSearch.setVisible(true);
					prevSearch.setVisible(true);
				} else {
					searchResults.setVisibility(View.GONE);
					if (dataAdapter != null)
						dataAdapter.clearSearch();
					nextSearch.setVisible(false);
					prevSearch.setVisible(false);
				}
				return true;
			}
		});
		return true;
	}

	/**
	 * Receives search results from the adapter and updates the pager and result text.
	 */
	private AppInfoPageAdapter.ISearchCallback searchCallback = new AppInfoPageAdapter.ISearchCallback() {

		@Override
		public void onSearchCompleted(int[] results) {
			// results holds a match count per page; the scan wraps from startSearchPage, e.g. with
			// 5 pages, start 3 and matches only on page 1 it checks 3, 4, 0, 1 and moves to 1.
			int pageCount = dataAdapter.getCount();
			for (int i = 0; i < pageCount; i++) {
				int pos = (startSearchPage + i) % pageCount;
				if (results[pos] > 0) {
					viewPager.setCurrentItem(pos);
					return;
				}
			}
			searchResults.setVisibility(View.VISIBLE);
			searchResults.setText("No Match");
		}

		@Override
		public void onMatchIdxChanged(String query, int currentIdx,
				int totalMatch) {
			searchResults.setVisibility(View.VISIBLE);
			if (totalMatch > 0)
				searchResults.setText(getString(R.string.matches_count, currentIdx, totalMatch));
			else
				searchResults.setText(getString(R.string.no_matches));
		}

		@Override
		public void changePage(int page) {
			// Moves the pager first, then lets the adapter refresh its match index for the new
			// page.
			viewPager.setCurrentItem(page);
			dataAdapter.updateSearchIndex();
		}
	};

	/**
	 * Moves to pagePos and clears the old search before starting the new one.
	 */
	private void searchText(String query, int pagePos) {
		if (viewPager.getCurrentItem() != pagePos)
			viewPager.setCurrentItem(pagePos);
		searchResults.setVisibility(View.GONE);
		dataAdapter.clearSearch();
		dataAdapter.searchText(query, searchCallback);
	}

	private boolean showMap() {
		return startActivityDelay(Shared.createMapIntent(this));
	}

	private boolean showPois() {
		return startActivityDelay(Shared.createPoisIntent(this));
	}

	private boolean showAdventuresForm() {
		return startActivityDelay(Shared.createAdventuresIntent(this));
	}

	private boolean startActivityDelay(Class<?> class1) {
		return startActivityDelay(createIntent(class1));
	}

	/**
	 * Posts the launch to the main looper after 100 ms and always returns true, so the menu event
	 * counts as handled.
	 */
	private boolean startActivityDelay(final Intent intent) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
			}
		}, 100);
		return true;
	}

	private Intent createIntent(Class<?> typeIntent) {
		return new Intent(this, typeIntent);
	}

	/**
	 * Does nothing before createLeftNavigation has set the frame.
	 */
	private void closeDrawer() {
		if (this.mainDrawerFrame == null)
			return;
		this.mainDrawer.closeDrawer(this.mainDrawerFrame);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Keeps the toggle's indicator matching the drawer state once the activity is restored.
		if (this.mainDrawerToggle != null)
			this.mainDrawerToggle.syncStateInner();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.mainDrawerToggle != null)
			this.mainDrawerToggle.onConfigurationChangedInner(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu key toggles the drawer; back closes an open drawer first, otherwise finishes and
	 * saves the page, and if that throws it still finishes without saving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			this.toggleNavigationMenuMain();
			return true;
		case KeyEvent.KEYCODE_BACK:
			try {
				if (mainDrawer.isDrawerOpen(this.mainDrawerFrame)) {
					closeDrawer();
				} else {
					super.finish();
					super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
					setCurrentPage(viewPager.getCurrentItem());
				}
			} catch (Exception e) {
				super.finish();
				super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toggleNavigationMenuMain() {
		if (mainDrawer.isDrawerOpen(this.mainDrawerFrame))
			closeDrawer();
		else
			mainDrawer.openDrawer(this.mainDrawerFrame);
	}

}
