package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.GifImageView;
import sollerix.lib.controls.TouchImageView;
import sollerix.lib.maps.data.adventures.fragments.AdventureMainFragment;
import sollerix.lib.photos.Photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ActivityImageViewer extends BaseActivity implements TouchImageView.TouchEventListener
{
	public static final String ARGS_IMAGE_FILENAME = "image_filename";
	public static final String ARGS_IMAGE_TITLE = "image_title";
	public static final String ARGS_IMAGE_DESRCIPTION = "image_description";
	public static final String ARGS_IS_LOCAL = "is_local";
	
	/**
	 * Taken from a static getInstance. When it is null, both arrows stay hidden and navigation
	 * does nothing.
	 */
	private ActivityAdventureDetails activity;
	private TextView txtTitle;
	private TextView txtDescription;
	private TouchImageView img;
	private GifImageView gif;
	private ImageView imgPrevious;
	private ImageView imgNext;
	
	/**
	 * For absolute paths, true reads the raw file with openImage; false goes through
	 * Photo.loadPhoto.
	 */
	private boolean isLocal;
	private boolean isGif;
	/**
	 * Set only for GIFs: the title extra split on '!', or an empty array when there is no title.
	 */
	private String[] titles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			this.activity = ActivityAdventureDetails.getInstance();
			Intent intent = super.getIntent();
			if (intent == null)
			{
				super.finish();
				return;
			}
			String filename = intent.getStringExtra(ARGS_IMAGE_FILENAME);
			if (TextUtils.isEmpty(filename))
			{
				super.finish();
				return;
			}
			this.isLocal = intent.getBooleanExtra(ARGS_IS_LOCAL, false);
			String title = intent.getStringExtra(ARGS_IMAGE_TITLE);
			if (title == null) title = "";
			if (this.isGif = filename.startsWith("gif://")) {
				filename = filename.substring(6);
				if (title.length() > 0) {
					this.titles = title.split("!");
				} else {
					this.titles = new String[]{};
				}
				title = "";
			}
			
			// The window feature must be requested before setContentView.
			super.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); 
			super.setContentView(R.layout.activity_image_viewer);
			this.imgPrevious = (ImageView)super.findViewById(R.id.imgPrevious);
			this.imgPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					movePrevious();
				}
			});
			this.imgNext = (ImageView)super.findViewById(R.id.imgNext);
			this.imgNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveNext();
				}
			});
			this.img = (TouchImageView)super.findViewById(R.id.imageViewer);
			this.img.setOnTouchListener(this);
			this.gif = (GifImageView)super.findViewById(R.id.gifViewer);
			this.gif.setOnTitleChangeListener(new GifImageView.TitleChangeListener() {
				@Override
				public void onTitleChange(String newTitle) {
					txtTitle.setText(newTitle);
				}
			});			
			this.txtTitle = (TextView)super.findViewById(R.id.txtTitle);
			String description = intent.getStringExtra(ARGS_IMAGE_DESRCIPTION);
			if (description == null) description = "";
			this.txtDescription = (TextView)super.findViewById(R.id.txtDescription);
			// Long descriptions scroll inside the text view.
			this.txtDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
			this.txtDescription.setSelected(true);
			this.txtDescription.setVerticalFadingEdgeEnabled(true);
			this.showRecord(title, description, filename);
		} catch (Exception ex) {
			// Errors are written to the custom handler's file, and the activity stays open.
			AppBase.instance().getCustomExceptionHandler().writeToFile(ex, this.getClass());
		}
	}
		
	
	public void showRecord(String title, String description, String filename)
	{	
		this.txtTitle.setText(title);
		this.txtDescription.setText(description);
		// isGif is set once in onCreate, so every record shown afterwards uses the same branch.
		if (this.isGif) {
			this.gif.load(filename, this.titles);
			this.gif.setVisibility(View.VISIBLE);
			this.img.setVisibility(View.INVISIBLE);
		} else {
			byte[] data = null;
			// A leading "/" means a file path; anything else is parsed as a URI.
			if (filename.startsWith("/")) {
				File file = new File(filename);
				if (this.isLocal) {
					data = this.openImage(file);
				} else {
					try {
						data = Photo.loadPhoto(file);
					} catch (Exception ex) {}
				}
			} else {
				data = Photo.getBytes(Uri.parse(filename));
			}
			// Null or empty data clears the image instead of decoding.
			if (data != null && data.length > 0) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					preview_bitmap = Photo.rotateImageIfRequired(this, preview_bitmap, Uri.parse(filename));
					this.img.setImageBitmap(preview_bitmap);
				} catch (Exception ex) {}
			} else {
				this.img.setImageBitmap(null);
			}
			this.gif.setVisibility(View.INVISIBLE);
			this.img.setVisibility(View.VISIBLE);
		}
		// Arrow visibility is refreshed after every record, including those reached by next and
		// previous.
		this.validatePosition();
	}
	
	private byte[] openImage(File file)
	{
		// The buffer is sized from the file length and filled by one read call. Close errors are
		// ignored in finally.
		byte[] data = new byte[(int)file.length()];
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			bis.read(data, 0, data.length);
		} catch (Exception ex) {
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ex) {}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {}
			}
		}
		return data;
	}

	protected void moveNext() 
	{
		if (this.activity == null) return;
		AdventureMainFragment.PhotoInfo photo = this.activity.movePhotoNext();
		// A null photo means there is no next record, so the current one stays on screen.
		if (photo == null) return;
		this.showRecord(photo.getTitle(), photo.getDescription(), photo.getFileName());
	}

	protected void movePrevious()
	{
		if (this.activity == null) return;
		AdventureMainFragment.PhotoInfo photo = this.activity.movePhotoPrevious();
		// Same as moveNext, in the other direction.
		if (photo == null) return;
		this.showRecord(photo.getTitle(), photo.getDescription(), photo.getFileName());
	}

	private void validatePosition()
	{
		this.imgPrevious.setVisibility((this.activity != null && this.activity.canPhotoMovePrevious()) ? View.VISIBLE : View.INVISIBLE);
		this.imgNext.setVisibility((this.activity != null && this.activity.canPhotoMoveNext()) ? View.VISIBLE : View.INVISIBLE);
	}
			
	@Override
	protected boolean onBackKey()
	{
		return false;
	}

	@Override
	public void onDoubleClick() 
	{
		// Called by TouchImageView on a double tap.
		super.finish();
	}	
}
