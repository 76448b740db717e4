/*
 * Plays a numbered series of image files as an animation by swapping the shown bitmap on a
 * main-looper Handler. load parses a path whose last three segments give the frame count, the file
 * extension and the delay in milliseconds. Frames are read from the prefix plus "_N.ext", and each
 * shown frame posts the next after that delay. The optional listener gets the title for the
 * current frame. Attaching to and detaching from the window stop or restart the posted chain.
 */
package sollerix.lib.controls;

import sollerix.lib.photos.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class GifImageView extends ImageView {
	public interface TitleChangeListener {
		void onTitleChange(String title);
	}
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Frame name prefix taken from the path with its trailing slash removed.
	 */
	private String file;
	private int count;
	private String type;
	private int time;
	private String [] titles;
	/**
	 * 1-based number of the frame last shown; load does not reset it, so a new series continues
	 * from this position.
	 */
	private int current = 0;
	private int missing = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * If next throws before nextTime runs, nothing further is posted and playback stops until load
	 * or the view is attached again.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			try {
				next();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * For "/a/b/12/png/200" the split gives "", "a", "b", "12", "png", "200", so file is "/a/b",
	 * count 12, type "png" and time 200. The first frame is then "/a/b_1.png". A path with fewer
	 * than three segments, or with non-numeric count or time, throws.
	 */
	public void load(String filepath, String [] titles) {
		this.titles = titles;
		if (this.titles == null) this.titles = new String[0];
		String[] files = filepath.split("/");
		String fi = "";
		for (int i = 0; i < files.length - 3; i++) {
			fi += files[i] + "/";
		}
		file = fi.length() > 0 ? fi.substring(0, fi.length() - 1) : fi;
		count = Integer.parseInt(files[files.length - 3]);
		type = files[files.length - 2];
		time = Integer.parseInt(files[files.length - 1]);
		handler.removeCallbacks(tick);
		next();

	}

	private void next() {
		current++;
		// With count 3 the sequence runs 1, 2, 3, 1, and so on.
		if (current > count) current = 1;
		String file = this.file + "_" + current + "." + type;
		Photo p = new sollerix.lib.photos.Photo(file);
		File f = new File(p.getFileName());
		// Empty or missing files are skipped by recursing to the next frame; after a full round
		// without a frame the cycle stops.
		if (f.length() == 0) {
			if (++missing < count) next(); else missing = 0;
			return;
		}
		missing = 0;
		byte [] buffer = null;
		try {
			buffer = Photo.loadPhoto(f);
		}catch(Exception e) {
		}
		// A failed read or an empty buffer clears the image but still schedules the next frame.
		if ((buffer == null) || (buffer.length <= 0)) {
			super.setImageBitmap(null);
		}else {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				super.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
			}catch (Exception e) {
				super.setImageBitmap(null);
			}
		}

		// Each frame schedules the next one. A call to load replaces the chain already going.
		nextTime();
		if (listener != null) {
			// Titles are indexed from 0, so frame 1 shows titles[0], and a frame past the end of
			// the array reports "".
			int idx = current - 1;
			String title = "";
			if ((idx > -1) && (idx < titles.length)) title = titles[idx];
			listener.onTitleChange(title);
		}
	}

	private void nextTime() {
		handler.postDelayed(tick, time);

	}

	/**
	 * Only restarts when load has set a file; removing callbacks first keeps exactly one chain
	 * running.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (file != null) {
			handler.removeCallbacks(tick);
			nextTime();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	private TitleChangeListener listener = null;

	public void setOnTitleChangeListener(TitleChangeListener listener) {
		this.listener = listener;
	}

}
