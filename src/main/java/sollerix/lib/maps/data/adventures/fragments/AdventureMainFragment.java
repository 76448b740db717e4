package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotos;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.utils.NavigationIds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdventureMainFragment extends AdventureBaseFragment
{
	private Activity activity;
	private Adventure adventure;
	/**
	 * Separate from the base class listener. It receives only POI and adventure link events, while
	 * menu, photo and setup calls go to the base listener.
	 */
	private AdventureEventListener listener;
	/**
	 * The base URL the HTML is loaded under; goToLink adds an anchor to it.
	 */
	private final String BASE_URL = "app:adventureDetails";
	private final NavigationIds photosNavigationIds = new NavigationIds(); 
	public NavigationIds getPhotosNavigationIds() { return photosNavigationIds; }
	
	private WebView webView; 
	private LayoutInflater inflater;
	private LinearLayout.LayoutParams params;
	private View rootView;
	private View scroll;
	
	public interface AdventureEventListener
	{
		void showPoi(Poi poi);
		void showAdventure(long id);
	}
	public class PhotoInfo
	{
		private String title;
		private String description;
		private String fileName;
		
		public PhotoInfo(String title, String description, String fileName)
		{
			this.title = title;
			this.description = description;
			this.fileName = fileName;
		}
		public String getTitle() { return this.title; }
		public String getFileName() { return this.fileName; }
		public String getDescription() { return this.description; }
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		// Keeping the instance keeps the adventure and the photo position when the activity is
		// recreated.
		super.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		this.activity = super.getActivity();
		this.inflater = inflater;
		
		// the fragment view
		rootView = inflater.inflate(R.layout.fragment_adventure_main, container, false);
		
		// webView for header part.
		webView = (WebView)rootView.findViewById(R.id.webView);
		
		//images
		scroll = rootView.findViewById(R.id.scrollImages);
		// the webview
		webView.getSettings().setSupportZoom(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith("poi://") == true)
				{
					raiseShowPoi(url.substring(6));
					return true;
				}
				else if (url.startsWith("adv://") == true)
				{
					raiseShowAdventure(url.substring(6));
					return true;
				}								
				else if (url.startsWith("http://") == true || url.startsWith("https://") == true)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				else
				{
					// Returning true in every branch means the WebView itself never leaves the
					// loaded page.
					return true;
				}
			}
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				setupDataInner();				
			}
		});
		
		// the image layouts
		Resources resources = super.getResources();
		int heigh = resources.getDimensionPixelSize(R.dimen.photo_thumb_height);
		int width = resources.getDimensionPixelSize(R.dimen.photo_thumb_width);
		// Thumbnails are square and use the height dimension; if the height is 0 the width is
		// used, so a width of 96 gives 96 by 96.
		if (heigh == 0) heigh = width;
		params = new LinearLayout.LayoutParams(heigh, heigh);

		// let's start
		show(adventure);
		
		// done
		return rootView;
	}
	@Override
	public void show(Adventure adventure)
	{
		this.adventure = adventure;
		// A null adventure is stored and nothing in the view is touched; before onCreateView
		// only the adventure is stored.
		if (adventure == null || rootView == null) return;
		
				// Needs a listener set through setListener, because the resources for rendering
				// come from it.
				Resources resources = super.getListener().getContentResources();
				String data = AdventureMainFragment.this.adventure.getDetail(resources);
				setMenus();
				// The base URL lets anchor links resolve against this page, which goToLink depends
				// on.
				webView.loadDataWithBaseURL(BASE_URL, data, "text/html", "utf-8", null);
				
		// now the images
		long[] ids;
		if (AdventureMainFragment.this.adventure == null)
		{
			// no adventure, no image
			ids = new long[0];
			scroll.setVisibility(View.GONE);
		}else
		{
			LinearLayout imgFrame = (LinearLayout)rootView.findViewById(R.id.frameImages);
			imgFrame.removeAllViews();
			
			int i;
			AdventurePhotos photos = AdventureMainFragment.this.adventure.getPhotos(); 
			// One id per photo, holding its index from 0 to n-1, even for photos with no drawable.
			// Navigation therefore covers every photo; three photos give {0, 1, 2}.
			ids = new long[photos.size()];
			
			for (i = 0; i < photos.size(); i++)
			{
				ids[i] = i;
				AdventurePhoto photo = photos.get(i);
				BitmapDrawable drawable = photo.getDrawable();
				if (drawable != null)
				{
					//image
					LinearLayout frame = (LinearLayout)inflater.inflate(R.layout.photo_thumbnail, null);
					frame.setLayoutParams(params);
					frame.setGravity(Gravity.CENTER);
					ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageDrawable(drawable);
					frame.addView(imageView);
					imgFrame.addView(frame);
					
					//click
					setImageClick(frame, i);
				}
			}
			// After the loop, i equals the number of photos, so the strip is hidden only when the
			// adventure has no photos.
			if (i == 0)
			{
				scroll.setVisibility(View.GONE);
			}else
			{
				scroll.setVisibility(View.VISIBLE);
			}
		}			

		// Replaces the navigation ids with the ones for the adventure now shown.
		this.photosNavigationIds.setIds(ids);
	}
	/**
	 * Returns null when there is no earlier photo. Otherwise it moves back one and returns that
	 * photo's title, description and file path.
	 */
	public PhotoInfo movePhotoPrevious()
	{
		if (photosNavigationIds.canMovePrevious() == false) return null;
		
		long index = photosNavigationIds.movePrevious();
		AdventurePhoto photo = adventure.getPhotos().get((int)index);
		
		return new PhotoInfo(photo.getTitle(),
				photo.getDescription(),
				Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
	}
	/**
	 * Same as movePhotoPrevious, but steps forward.
	 */
	public PhotoInfo movePhotoNext()
	{
		if (photosNavigationIds.canMoveNext() == false) return null;
		
		long index = photosNavigationIds.moveNext();
		AdventurePhoto photo = adventure.getPhotos().get((int)index);
		
		return new PhotoInfo(photo.getTitle(),
				photo.getDescription(),
				Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
	}
	public boolean canPhotoMovePrevious() { return photosNavigationIds.canMovePrevious(); }
	public boolean canPhotoMoveNext() { return photosNavigationIds.canMoveNext(); }

	/**
	 * Reloads the base URL with the name as its anchor, and always reports success.
	 */
	public boolean goToLink(String name)
	{
		webView.loadUrl(BASE_URL + "#" + name);
		return true;		
	}
	private void setImageClick(LinearLayout layout, final int index)
	{
		layout.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
			{
		    	showPhotoInner(index);
			}});	
	}
	/**
	 * Moves the position to the tapped photo first, so previous and next continue from the photo
	 * the host shows.
	 */
	private void showPhotoInner(int index)
	{
		photosNavigationIds.moveTo(index);
		super.showPhoto(index);
	}
	/**
	 * The 250 ms delay is posted through a Handler made on the calling thread, here the WebView
	 * callback thread.
	 */
	private void setupDataInner()
	{
		// set up the data shortly after the page has loaded
		Handler hwait = new Handler();
		hwait.postDelayed(new Runnable()
		{
			public void run()
			{
				setupData();
			}
		}, 250);
	}
	
	public int getTitle() { return R.string.nav_adventure_text; }
	private void raiseShowPoi(String poi)
	{
		if (this.listener == null) return;
		this.listener.showPoi(new Poi(poi));
	}
	/**
	 * A value that is not a number, or is 0, is ignored, so only a non-zero id reaches the
	 * listener.
	 */
	private void raiseShowAdventure(String adv)
	{
		if (this.listener == null) return;

		long advId = 0;
		try
		{
			advId = Long.parseLong(adv);
		} catch (Exception e) {}
		if (advId == 0) return;
		listener.showAdventure(advId);
	}
	public void setOnAdventureEventListener(AdventureEventListener listener)
	{
		this.listener = listener;
	}
}
