package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.help.HelpContent;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ActivityLinkPoi extends BaseActivity implements RoutesDialog.RoutesDialogListener {
	public static final String ARGS_NAME = "args_name";
	public static final String ARGS_IMAGE = "args_img";
	public static final String ARGS_ZOOM = "args_zoom";
	public static final String ARGS_LATITUDE = "args_lat";
	public static final String ARGS_LONGITUDE = "args_lng";
	public static final String ARGS_ID = "args_id";
	public static final String ARGS_SITE_ID = "site_id";
	public static final String ARGS_POI_ID = "poi_id";
	public static final String ARGS_HIDE_MENU = "args_hide_menu";
	/**
	 * Static, so one listener is shared by every instance; setting a new one replaces the old one.
	 */
	private static OnPoiUpdateListener listener;
	
	private ImageView imgFavorite;
	private TnWebView webView;
	private TextView txtName;
	private Site site;
	private Poi poi;
	private long poiId;
	private View scroll;
	private LinearLayout.LayoutParams params;
	private ArrayList<String> photos;
	
	public static void setOnPoiUpdateListener(OnPoiUpdateListener listener)
	{ ActivityLinkPoi.listener = listener; }
	public static void clearOnPoiUpdateListener()
	{ ActivityLinkPoi.listener = null; }

	/**
	 * Exceptions thrown by the listener are swallowed, so a failing listener never stops a
	 * favorite toggle from finishing.
	 */
	private static void raiseOnPoiUpdated(long poiId, boolean isFavorite) {
		if (listener == null)
			return;
		try {
			listener.onPoiUpdated(poiId, isFavorite);
		} catch (Exception ex) {}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = super.getIntent();
	    super.setContentView(R.layout.activity_poi_info);
	    super.setTransition();
	    super.hideActionbar();
	    this.scroll = super.findViewById(R.id.scrollImages);
	    this.txtName = (TextView) super.findViewById(R.id.txtName);
	    
    	super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
    	super.findViewById(R.id.imgNearMe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNearMe();
			}
		});
    	// Navigation works only when the product config enables it; otherwise the button is
    	// disabled and shows the disabled icon.
    	View v = super.findViewById(R.id.imgNavigation);
    	if (Shared.getConfig().productNavigation()) {
    		v.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				ActivityLinkPoi.this.navigateTo();
    			}
    		});
    	} else {
    		ImageView img = (ImageView)super.findViewById(R.id.imgNavigationInner);
    		img.setImageResource(R.drawable.ic_start_navigation_disable);
    		v.setEnabled(false);
    	}
    	
    	this.imgFavorite = (ImageView)super.findViewById(R.id.imgFavoritesInner); 
    	super.findViewById(R.id.imgFavorites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLinkPoi.this.toogleFavorite();
			}
		});
	    
	    // With no intent nothing is loaded, so poi stays null and the map, near-me and favorite
	    // handlers do nothing.
	    if (intent == null)
		    return;
	    if (intent.getBooleanExtra(ARGS_HIDE_MENU, false))
	    	super.findViewById(R.id.frameMenu).setVisibility(View.GONE);
	    
	    // If the view cannot be cast to TnWebView, webView stays null and the loader never runs,
	    // so no photos or title are shown either.
	    try {
	    	this.webView = (TnWebView)super.findViewById(R.id.webViewHelp);
	    } catch (Exception ex) {
	    	this.webView = null;
	    }
	    if (this.webView != null) {	
	    	this.webView.getSettings().setDefaultTextEncodingName("utf-8");
	    	this.webView.setWebChromeClient(new WebChromeClient());
			this.webView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	if (url.startsWith("photo://")) {
	            		raiseShowPhoto(url.substring(8));
	            		return true;
	            	}
	            	if (url.startsWith("poi://")) {
	            		showPoi(url.substring(6));
	            		return true;
	            	}
	            	if (url.startsWith("gif://")) {
	            		showGif(url);
	            		return true;
	            	}
	            	if (url.startsWith("panorama://")) {
	            		showPanorama(url.substring(11));
	            		return true;
	            	}
	            	// Any other URL goes to an external ACTION_VIEW handler, and a failure to
	            	// start it is ignored. Returning true in all cases keeps the web view from
	            	// navigating itself.
	            	try {
	            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		startActivity(browserIntent);
	            	} catch (Exception ex) { }
	            	return true;
	            }
			});
	    	new TaskLoader(this).execute(intent);
	    }
	    
        // Thumbnails are square with side thumbHeight; the width is used only when the height is
        // 0. For example, height 0 and width 80 give 80x80 frames.
        Resources resources = super.getResources();
        int thumbHeight = resources.getDimensionPixelSize(R.dimen.photo_thumb_height);
        int thumbWidth = resources.getDimensionPixelSize(R.dimen.photo_thumb_width);
        if (thumbHeight == 0)
        	thumbHeight = thumbWidth;
        this.params = new LinearLayout.LayoutParams(thumbHeight, thumbHeight);
	}
	
	/**
	 * The source is chosen in this order: a non-zero ARGS_ID, then a positive ARGS_SITE_ID, then
	 * ARGS_LATITUDE/ARGS_LONGITUDE with ARGS_POI_ID. Returns null when no HTML is found, and
	 * endLoad then leaves the screen unfilled.
	 */
	private Results startLoad(Intent intent)
	{
		String text;
		String html;
		String contents;
		
		this.poiId = intent.getLongExtra(ARGS_ID, 0);
		text = "";
		if (this.poiId != 0) {
			this.poi = new Poi(this.poiId);
			PoiLink links = new PoiLink(this.poi.getLatitude(), this.poi.getLongitude(), this.poi.getTnId());
			this.photos = links.getPhotos();
			contents = links.getHtml();
		} else {
			long siteId = intent.getLongExtra(ARGS_SITE_ID, 0);
			if (siteId > 0) {
				this.site = Site.loadFromDb(siteId);
				PoiLink links = new PoiLink(this.site);
				this.photos = links.getPhotos();
				text = this.site.getName();
				contents = links.getHtml();
				double latitude = this.site.getLatitude();
				double longitude = this.site.getLongitude();
				// If the site has no HTML, the text is looked up again by the site's coordinates
				// and ARGS_POI_ID, but photos stay the site's. If it has HTML, a Poi is made from
				// the site's coordinates at level 14.
				if (contents == null || contents.length() == 0) {
					String tnId = intent.getStringExtra(ARGS_POI_ID);
					contents = new PoiLink(latitude, longitude, tnId).getHtml();
					if (tnId != null && tnId.length() > 0) {
						this.poi = new Poi(tnId);
						this.poiId = this.poi.getId();
					}
				} else {
					this.poi = new Poi(latitude, longitude);
					this.poi.setLevel(14);
				}
			} else {
				String tnId = intent.getStringExtra(ARGS_POI_ID);
				// Missing coordinate extras default to 0.0.
				double latitude = intent.getDoubleExtra(ARGS_LATITUDE, 0.0);
				double longitude = intent.getDoubleExtra(ARGS_LONGITUDE, 0.0);
				PoiLink links = new PoiLink(latitude, longitude, tnId);
				this.photos = links.getPhotos();
				contents = links.getHtml();
				if (tnId != null && tnId.length() > 0) {
					this.poi = new Poi(tnId);
					this.poiId = this.poi.getId();
				}
			}
		}
		if (contents == null || contents.length() == 0)
			return null;
		
		// "{cr}" marks line breaks in the stored text.
		contents = contents.replace("{cr}", "<br/>");
		Results r = new Results();
		
		if (text != null && text.length() > 0)
			r.text = text;
		
		// The text is split at its last "<p " paragraph, and that paragraph becomes r.text, which
		// setSubTitle uses. For example, "<b>A</b><p x>B</p>" becomes "<b>A</b><br/><hr/><br/><p
		// x>B</p>" with r.text "<p x>B</p>". pos > 0 leaves a paragraph at index 0 unsplit.
		int pos = contents.lastIndexOf("<p ");
		if (pos > 0) {
			String s1 = contents.substring(0, pos).trim();
			String s2 = contents.substring(pos).trim();
			contents = s1 + "<br/><hr/><br/>" + s2;
			r.text = s2;
			// When no database id is known yet, the poi link in the last paragraph may still give
			// one.
			if (this.poiId == 0)
				setId(s2); 
		}
		// Inserts the contents into the help_poi.htm asset template.
		r.html = HelpContent.createHtml(HelpContent.openFile(super.getAssets(), "help_poi.htm"), contents);
		return r;
	}

	/**
	 * Rebuilds the thumbnail strip from the "_t" file of each photo id. Photos that are empty or
	 * fail to decode are skipped.
	 */
	private void loadPhotos() {
		LinearLayout owner = (LinearLayout)findViewById(R.id.frameImages);
		owner.removeAllViews();
		long[] items = null;
		if (this.photos != null) {
			// items is sized to the full list, so the strip is visible whenever photos is
			// non-empty, even if no thumbnail decoded.
			items = new long[photos.size()];
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < this.photos.size(); ++i) {
	            items[i] = i;
	            File photoFile = Storage.getAdventurePhotoFile(this.photos.get(i) + "_t"); 
	            byte[] buffer = Photo.loadPhoto(photoFile);
	            if (buffer == null || buffer.length == 0)
	            	continue;
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	            if (bitmap != null) {
	            	BitmapDrawable drawable = new BitmapDrawable(AppBase.context().getResources(), bitmap);
	            	LinearLayout frame = (LinearLayout)inflater.inflate(R.layout.photo_thumbnail, null);
	            	frame.setLayoutParams(this.params);
	            	frame.setGravity(Gravity.CENTER);
	            	ImageView image = new ImageView(this);
	            	image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            	image.setImageDrawable(drawable);
	            	frame.addView(image);
	            	owner.addView(frame);
	            	// The original list index i is passed, so skipped photos do not shift which
	            	// full-size image a thumbnail opens.
	            	this.setImageClick(frame, i);
	            }
			}
		}
    	if (items != null && items.length != 0)
    		this.scroll.setVisibility(View.VISIBLE);
    	else
    		this.scroll.setVisibility(View.GONE);
	}
	
	/**
	 * index is final so the anonymous listener can capture it.
	 */
	private void setImageClick(LinearLayout owner, final int index) {
		owner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoInner(index);
			}
		});		
	}
	
	private void showPhotoInner(int index) {
		Intent intent = new Intent(this, ActivityImageViewer.class);
		// Opens the full-size "_p" file for the same photo id as the "_t" thumbnail.
		intent.putExtra("image_filename", Storage.getAdventurePhotoFile(this.photos.get(index) + "_p").getAbsolutePath());
		intent.putExtra("image_title", "");
		intent.putExtra("image_description", "");
		super.startActivity(intent);		
	}
	
	private void endLoad(Results r) {
		if (r == null)
			return;
		loadPhotos();
		// setSubTitle prefers the Poi's own name; r.text is only the fallback.
		setSubTitle(r.text);
		if (this.webView != null)
			this.webView.loadDataWithBaseURL(null, r.html, "text/html", "utf-8", null);
		setMenus();
	}
	
	private void navigateTo() {
		if (this.poi == null)
			return;
		RoutesDialog dlg = new RoutesDialog();
		dlg.setParams(this.poi);
		dlg.setUseOSMRoute(true);
		dlg.show(super.getFragmentManager(), "Routes");		
	}
	
	/**
	 * Acts only when both coordinates are non-zero. It returns true in every case, so the menu
	 * item counts as handled.
	 */
	private boolean showNearMe() {
		if (this.poi != null && this.poi.getLatitude() != 0.0 && this.poi.getLongitude() != 0.0) {
			Intent intent = Shared.createTopIntent(this, ActivityFavorites.class);
			intent.putExtra("is_near", true);
			intent.putExtra("latitude", this.poi.getLatitude());
			intent.putExtra("longitude", this.poi.getLongitude());
			startActivity(intent);
		}
		return true;
	}
	
	protected void showPoi(String text)
	{
		Poi poi = new Poi(text);
		showOnMap(poi);
	}
	
	private void showGif(String url) {
		String title;
		int pos = url.indexOf("?");
		if (pos > 0) {
			title = url.substring(pos + 1);
			title = WebClient.decode(title);
			url = url.substring(0, pos);					
		} else {
			title = "";					
		}
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", url);
		intent.putExtra("image_title", title);
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}
	
	private void showPanorama(String url) {
		Intent intent = new Intent(this, ActivityPanorama.class);
		intent.putExtra("image_panorama", url);
		super.startActivity(intent);
	}

	private void setMenus()
	{
		// With a site but no poi, as after a site whose HTML was found only through an empty tn
		// id, the favorite icon is left as laid out.
		if (this.poi == null)
			return;

		// A loaded site's flag takes precedence over the poi's.
		if (this.imgFavorite != null)
			if (this.site != null)
				this.imgFavorite.setImageResource((this.site.isFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off));
			else
				this.imgFavorite.setImageResource((this.poi.isFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off));
	}
	
	/**
	 * Without a Poi name, this uses the text of the first link: the text before the first "</a>"
	 * and after the last ">" before it. For example, "<p><a href=x>Tower</a></p>" gives "Tower".
	 * If "</a>" has no ">" before it, the name view is hidden.
	 */
	private void setSubTitle(String name) {
		if (this.poi != null) {
			String tagName = this.poi.getName();
			if (tagName != null && tagName.length() > 0) {
				this.txtName.setText(tagName);
				return;
			}
		}
		if (name == null)
			return;
		int pos = name.indexOf("</a>");
		if (pos < 0) {
			this.txtName.setText(name);
			return;
		}
		name = name.substring(0, pos);
		pos = name.lastIndexOf(">");
		if (pos < 0)
			txtName.setVisibility(View.GONE);
		else {
			name = name.substring(pos + 1).trim();
			this.txtName.setText(name);
		}
	}
	
	private void setId(String text) {
		if (text == null)
			return;
		int pos1 = text.indexOf("<a href=\"poi://");
		if (pos1 < 0)
			return;
		pos1 += 15;
		int pos = text.substring(pos1).indexOf(">");
		if (pos < 0)
			return;
		text = text.substring(pos1, pos1 + pos);
		String[] parts = text.split("/");
		if (parts.length < 2)
			return;
		this.poi = new Poi(this.getDouble(parts[1]), this.getDouble(parts[0]));
		// poi is replaced even when no database row matches, but poiId changes only for a non-zero
		// id.
		if (this.poi.getId() == 0)
			return;
		this.poiId = this.poi.getId();
	}
	
	/**
	 * Any parse failure, including null, yields 0.0.
	 */
	private double getDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception ex) {
		}
		return 0.0;
	}
	
	protected void raiseShowPhoto(String text) {
		Photo photo = new Photo(text);
		// Opens the viewer only if the photo file exists on disk.
		if (!(new File(photo.getFileName()).exists()))
			return;
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", photo.getFileName());
		intent.putExtra("image_title", photo.getTitle());
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse slide animation instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.finish();
			overridePendingTransition(R.anim.back_left, R.anim.back_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
			return closeForm(RESULT_OK);
		if (itemId == R.id.action_favorites_add || itemId == R.id.action_favorites_remove)
			return toogleFavorite();
		if (itemId == R.id.actions_poi_show)
			return showOnMap();
		if (itemId == R.id.action_nearme)
			return showNearMe();
		return super.onMenuItemSelected(featureId, item);
	}
	
	private boolean showOnMap() {
		showOnMap(this.poi);
		return true;
	}
	
	/**
	 * For the current POI with a known database id the map gets the id. Otherwise it gets the POI's string arguments.
	 * This activity closes after handing off.
	 */
	private void showOnMap(Poi poi)
	{
		if (poi == null)
			return;
		Intent intent = Shared.createMapIntent(this); 
		// poi links build a new Poi, so they always pass string arguments. Only the current poi
		// with a known id is passed by id.
		if (poi != this.poi || this.poiId == 0)
			intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
		else
			intent.putExtra("ADVENTURES_POI", this.poiId);
		super.startActivity(intent);
		super.finish();
	}
	
	/**
	 * Needs a site, or a poi with a database id; otherwise it does nothing and still reports the
	 * item as handled.
	 */
	private boolean toogleFavorite()
	{
		// The site branch takes precedence: it updates the sites table and the site object,
		// otherwise the pois table and the poi object. The stored value is the inverse of the
		// current flag, "0" or "1".
		if (this.site == null && (this.poi == null || this.poiId == 0))
			return true;
		long id;
		boolean isFavorite;
		SqlDatabase db;
		if (this.site != null)
			isFavorite = this.site.isFavorite();
		else
			isFavorite = this.poi.isFavorite();
		String value = (isFavorite ? "0" : "1");
		if (this.site != null) {
			id = this.site.getDbId();
			db = Database.openSitesWriteble();
			db.execSQL("update sites set favorite = " + value + " where _id = " + id);
			this.site.setFavorite(!isFavorite);
		} else {
			id = this.poiId;
			db = Database.openAdventuresWriteble();
			db.execSQL("update pois set favorite = " + value + " where _id = " + id);
			this.poi.setFavorite(!isFavorite);
		}
		// Afterwards the icon is refreshed, and the listener gets the row id of whichever table
		// was changed.
		db.close();
		this.setMenus();
		ActivityLinkPoi.raiseOnPoiUpdated(id, !isFavorite);
		return true;
	}
	
	@Override
	protected boolean onBackKey() {
		return false;
	}
	
	@Override
	protected boolean closeForm(int result) { 
		super.setResult(result); 
		super.finish(); 
		return true; 
	}

	@Override
	public void onRouteArrived(Route route) {
		// A null route means no route was found.
		if (route == null) {
			super.showMessage(R.string.msg_no_routes);
			return;
		}
		// While the tile download service is running, the prompt is skipped and the route opens on
		// the map directly.
		if (AdventureTileDownloadService.isRunning()) { 
			showRouteOnMap(route);
			return;
		}
		View view = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        // Both answers end in showRouteOnMap, which finishes this activity; "yes" first starts the
        // tile download.
        new AlertDialog.Builder(this)
        		.setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
        		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				downloadRoute(route);
        			}
        		})
        		.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				showRouteOnMap(route);
        			}
        		})
        		.setCustomTitle(view)
        		.show();
	}
	
	private void downloadRoute(Route route) {
		// Tile download is started before the map opens with the route.
		route.downloadTiles(this);
		showRouteOnMap(route);
	}
	
	private void showRouteOnMap(Route route) {
		Intent intent = Shared.createMapIntent(this);
		// The map receives only the route id under ROUTE_COMMAND.
		intent.putExtra("ROUTE_COMMAND", route.getId());
		super.startActivity(intent);
		super.finish();    		
	}
	
	/**
	 * Receives the database row id and the new favorite state after each toggle.
	 */
	public interface OnPoiUpdateListener {
		void onPoiUpdated(long id, boolean isFavorite);
	}	
	/**
	 * html is the full page for the web view; text is the raw fragment used as a title source.
	 */
	private class Results {
		public String html;
		public String text;
	}
	
	/**
	 * Holds the activity directly and drops the reference once endLoad has run.
	 */
	private class TaskLoader extends AsyncTask<Intent, Void, Results> {
		
		private ActivityLinkPoi activity;

		public TaskLoader(ActivityLinkPoi activity) { this.activity = activity; }
		
		@Override
		protected Results doInBackground(Intent... params) {
			return this.activity.startLoad(params[0]);
		}
		
        @Override
        protected void onPostExecute(Results result) { 
        	this.activity.endLoad(result);
        	this.activity = null;
        }
	}

    /**
     * Cancelling the routes dialog needs no action here.
     */
    @Override
    public void onCancel() { }
	
}
