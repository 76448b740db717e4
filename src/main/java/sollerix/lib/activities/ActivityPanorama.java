/*
 * Plays a full-screen looping panorama built from four stored photos, one per angle, laid side by
 * side with a fifth copy of the first. A ValueAnimator slides the strip continuously, and the
 * next, previous and pause buttons reverse its direction or pause it. Setup needs the screen
 * height, so it waits for the first layout when the display reports zero, and it runs only once.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.photos.Photo;
import sollerix.lib.storage.Storage;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class ActivityPanorama extends BaseActivity {

    private enum Direction {
        Previous,
        Next
    }

    /**
     * Pairs an image view with the drawable loaded into it; its sizes come from the drawable and
     * are 0 when no photo was found.
     */
    private static class Holder {
        ImageView image;
        Drawable drawable;

        private Holder(final ImageView image, final Drawable drawable) {
            this.image = image;
            this.drawable = drawable;
        }

        void setParams(final int width, final int height) {
            image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }

        void setTranslationX(final float x) {
            image.setTranslationX(x);
        }

        int getWidth() {

            if (drawable == null) {
                return 0;
            }

            return drawable.getIntrinsicWidth();
        }

        int getHeight() {

            if (drawable == null) {
                return 0;
            }

            return drawable.getIntrinsicHeight();
        }


    }

    public final static String ARGS_IMAGE_PANORAMA = "image_panorama";

    private Direction direction = Direction.Next;

    private ValueAnimator animator;
    private ImageView imgPause;

    /**
     * Guards setup so the layout listener and the direct call can never build the animation twice.
     */
    private boolean setuped;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_panorama);

        final ActionBar actionBar = getActionBar();
        actionBar.hide();

        final int height = getActivityHeight();

        final FrameLayout frame = (FrameLayout)super.findViewById(R.id.panorama);

        if (frame == null) {
            return;
        }

        // A zero height means the display size is not known yet, so the root view height after the
        // first layout is used instead. The listener removes itself, so it fires only once.
        if (height == 0) {
            final ViewTreeObserver vto = frame.getRootView().getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    try {
                        vto.removeOnGlobalLayoutListener(this);
                    } catch (Exception ignored) {

                    }

                    try {
                        setup(frame.getRootView().getHeight());
                    } catch (Exception ignored) {

                    }
                }
            });
        } else {
            setup(height);
        }

    }

    private void setup(final int activityHeight) {

        if (activityHeight == 0 || setuped) {
            return;
        }

        setuped = true;

        final Bundle bundle = super.getIntent().getExtras();

        String panoramaFile = "";

        if (bundle != null) {
            panoramaFile = bundle.getString(ARGS_IMAGE_PANORAMA, "");
        }

        if (panoramaFile.length() == 0) {
            return;
        }

        // The extra must be a slash path with at least three parts. For a/b/c/d.jpg, the last part
        // d.jpg is the file name and the parts before the last two, a/b, form the base path.
        // createHolder then looks for a/b_1.d.jpg through a/b_4.d.jpg.
        final String[] splits = panoramaFile.split("/");

        if (splits.length < 3) {
            return;
        }

        final String photoFileName = splits[splits.length - 1];

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < splits.length - 2; i++) {
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(splits[i]);
        }

        final Holder holderOne = createHolder(R.id.background_one, sb.toString(), 1, photoFileName);
        final Holder holderTwo = createHolder(R.id.background_two, sb.toString(), 2, photoFileName);
        final Holder holderThree = createHolder(R.id.background_three, sb.toString(), 3, photoFileName);
        final Holder holderFour = createHolder(R.id.background_four, sb.toString(), 4, photoFileName);
        // The fifth view repeats angle 1, so the strip ends on the same picture it started with
        // and the loop has no visible jump.
        final Holder holderFive = createHolder(R.id.background_five, sb.toString(), 1, photoFileName);

        final Holder[] allImages = new Holder[] {holderOne, holderTwo, holderThree, holderFour, holderFive};

        // Only the first photo is required, and it sets the size used for every view. Later photos
        // that fail to load leave null holders, which are skipped.
        if (holderOne == null) {
            return;
        }

        final int photoWidth = holderOne.getWidth();
        final int photoHeight = holderOne.getHeight();

        if (photoWidth == 0 || photoHeight == 0) {
            return;
        }

        // Each view keeps the photo's aspect ratio at full screen height; for example, a height of
        // 1080 with a 4000 by 2000 photo gives views 2160 pixels wide.
        final int holderWidth = activityHeight * photoWidth / photoHeight;

        for (final Holder image : allImages) {
            if (image != null) {
                image.setParams(holderWidth, activityHeight);
            }
        }

        // Four view widths are the distance travelled, and the duration is 4 ms per pixel. With
        // 2160-pixel views that is 8640 pixels and 34560 ms per loop.
        final int allWidth = holderWidth * 4;

        animator = ValueAnimator.ofFloat(1, 0);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(allWidth * 4L);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {

                final float value = (float) valueAnimator.getAnimatedValue();
                // At value 1 the views sit at 0, w, 2w, 3w and 4w; at value 0 they reach -4w
                // through 0. The fifth view therefore ends where the first began, and the repeat
                // restarts on the same image.
                final float position = allWidth * value;

                setHolderTranslation(holderOne, position - (allWidth));
                setHolderTranslation(holderTwo, position - (holderWidth * 3f));
                setHolderTranslation(holderThree, position - (holderWidth * 2f));
                setHolderTranslation(holderFour, position - (holderWidth * 1f));
                setHolderTranslation(holderFive, position);
            }
        });

        animator.start();

        setupButton(R.id.imgPrevious, movePreviousListener);
        setupButton(R.id.imgNext, moveNextListener);
        imgPause = setupButton(R.id.imgPause, pauseListener);
    }

    private void setHolderTranslation(final Holder holder, final float offset) {
        if (holder == null) {
            return;
        }
        holder.setTranslationX(offset);
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancelled so the infinitely repeating animator stops updating views once the activity
        // goes away.
        if (animator != null)
            animator.cancel();
        super.onDestroy();
    }

    /**
     * The controls become visible only once setup has reached this point.
     */
    private ImageView setupButton(final int id, final View.OnClickListener listener) {
        final ImageView imageView = (ImageView) super.findViewById(id);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(listener);

        return imageView;
    }

    /**
     * Falls back to the display metrics when the default display reports a height of zero.
     */
    private int getActivityHeight() {

        int result;

        final Point size = new Point();

        final Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        result = size.y;

        if (result == 0) {
            result = super.getResources().getDisplayMetrics().heightPixels;
        }

        return result;
    }

    private final View.OnClickListener moveNextListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            moveNext();
        }
    };

    private final View.OnClickListener movePreviousListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            movePrevious();
        }
    };

    private final View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pause();
        }
    };

    /**
     * Shows the play icon while paused and the pause icon while running.
     */
    private void validateState() {
        if (animator.isPaused()) {
            imgPause.setImageResource(R.drawable.ic_btn_play_white);
        } else {
            imgPause.setImageResource(R.drawable.ic_btn_pause_white);
        }
    }

    private void move(final Direction direction) {

        // Any move first resumes a paused animation.
        if (animator.isPaused()) {
            animator.resume();
        }

        // Only a change of direction reverses the animator, and the reversal is posted 10 ms later
        // on the UI thread; pressing the same direction again does nothing more.
        if (this.direction != direction) {
            this.direction = direction;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleAnimation();
                        }
                    });
                }
            }, 10);
        }

        validateState();
    }

    private void movePrevious() {
        move(Direction.Previous);
    }

    private void moveNext() {
        move(Direction.Next);
    }

    private void pause() {
        if (animator.isPaused()) {
            animator.resume();
        } else {
            animator.pause();
        }

        validateState();
    }

    /**
     * reverse plays the animator backwards from its current point, so the strip turns around
     * without a jump.
     */
    private void toggleAnimation() {
        animator.reverse();
    }

    /**
     * Returns null when the photo file exists but loads as null or empty bytes. A missing file
     * still yields a holder with no drawable; its width of 0 stops setup when it is the first
     * holder.
     */
    private Holder createHolder(final int resourceId, final String path, final int angle, final String fileName) {

        final ImageView holder = (ImageView) findViewById(resourceId);

        final File file = Storage.getAdventurePhotoFile(path + "_" + angle + "." + fileName, true);

        BitmapDrawable drawable = null;

        if (file.exists()) {
            final byte[] bytes = Photo.loadPhoto(file);

            if (bytes == null) {
                return null;
            }

            if (bytes.length == 0) {
                return null;
            }

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            drawable = new BitmapDrawable(AppBase.context().getResources(), bitmap);
            holder.setImageDrawable(drawable);
        }

        return new Holder(holder, drawable);
    }
}
