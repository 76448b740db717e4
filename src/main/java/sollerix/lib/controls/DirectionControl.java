/*
 * Rotates a compass or arrow image to a heading by queueing rotation animations and playing them
 * one after another. setOrientation turns the old and new headings into one or two Rotation
 * entries with the display rotation added. rotate takes the head of the queue and starts it, and
 * takes the next entry when that animation ends. The inner Compass view stretches the chosen
 * bitmap over its whole area. init(boolean) picks the image and can be called again to swap it.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DirectionControl extends RelativeLayout {

    /**
     * Starting heading.
     */
    private static final float NO_ROTATION = 0f;
    private Display display;
    private Compass compass;
    private float oldRotation = NO_ROTATION;
    /**
     * Pending animations, taken in order by rotate.
     */
    private ArrayList<Rotation> anims;

    public DirectionControl(Context context) {
        super(context);
        init(context);
    }

    public DirectionControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DirectionControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A null context leaves anims and compass null.
        if (context == null) {
            return;
        }
        anims = new ArrayList<Rotation>();
        compass = new Compass(context);
        compass.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT));
        init(false);
        super.addView(compass);

        // The display is read only from an Activity context. Otherwise it stays null and no
        // display rotation is added.
        if (!(context instanceof Activity)) {
            return;
        }
        display = ((Activity)context).getWindowManager().getDefaultDisplay();
    }

    public void init(boolean useArrow) {
        compass.init(BitmapFactory.decodeResource(getResources(), useArrow ? R.drawable.arrow : R.drawable.ic_status_direction));
    }

    public void setOrientation(float newRotation) {
        boolean rotate = false;
        float to1 = 0f, from2 = 0f;
        if (oldRotation != -1000f) {
            // crossing north is split in two animations so the compass takes the short way
            if (oldRotation < 90 && newRotation > 270) {
                // For example, old 30 and new 300 animate first from 30 to 0.01 and then from
                // 359.09 to 300, instead of turning 270 degrees the long way.
                to1 = 0.01f;
                from2 = 359.09f;
                rotate = true;
            }
            if (oldRotation > 270 && newRotation < 90) {
                to1 = 359.09f;
                from2 = 0.01f;
                rotate = true;
            }
        }
        // Adds the display rotation constant (0–3), converted to degrees, to the angles; no display
        // counts as no rotation.
        int rotation = display == null ? 0 : display.getRotation() * 90;
        if (rotate) {
            // Both halves are queued, and the second starts when the first ends.
            anims.add(new Rotation(rotation + oldRotation, to1));
            anims.add(new Rotation(rotation + from2, rotation + newRotation));
        } else {
            anims.add(new Rotation(rotation + oldRotation, rotation + newRotation));
        }
        // Starts the head of the queue now, which replaces any running animation on the compass.
        rotate();
        // Stored without the display offset, which is added again on the next call.
        oldRotation = newRotation;
    }

    private void rotate() {
        if (anims.size() == 0) {
            return;
        }
        Rotation rotation = anims.get(0);
        // The entry is removed before it starts, so the end callback moves on to the following
        // entry.
        anims.remove(0);
        final float from = rotation.getStart();
        final float to = rotation.getStop();
        final float diff = from - to;
        // The absolute difference is also the duration, so the animation lasts one millisecond per
        // degree; 10 to 100 takes 90 ms.
        float ddiff = (diff == 0) ? 0 : (diff < 0) ? -diff : diff;
        if (diff == 0) {
            // A zero-span entry starts nothing, so any later entries wait for the next call.
            return;
        }
        RotateAnimation anim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration((long)ddiff);
        anim.setRepeatCount(0);
        // Keeps the compass at the end angle after the animation finishes.
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        compass.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains to the next queued rotation.
                rotate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private class Compass extends View {

        private Bitmap bitmap;
        /**
         * Destination rectangle, which onSizeChanged keeps equal to the view size.
         */
        private Rect rect;

        public Compass(Context context) {
            super(context);
            rect = new Rect();
        }

        public void init(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bitmap == null) {
                return;
            }
            try {
                // The whole bitmap is the source, scaled into the view's rectangle.
                Rect source = new Rect();
                source.right = bitmap.getWidth();
                source.bottom = bitmap.getHeight();
                canvas.drawBitmap(bitmap, source, rect, null);
            }
            catch (Exception ignored) { }
        }

        @Override
        protected void finalize() throws Throwable {
            if (bitmap != null) {
                // Frees the bitmap's pixels when the view is finalized.
                bitmap.recycle();
                bitmap = null;
            }
            super.finalize();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            rect.right = w;
            rect.bottom = h;
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
