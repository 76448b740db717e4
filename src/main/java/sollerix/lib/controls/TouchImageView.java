/*
 * All drawing goes through one Matrix under ScaleType.MATRIX. fitImage resets it to a centred fit
 * whenever the bitmap or the view size changes. Pinch and drag gestures add scale and translation
 * to it, and after each one applyMatrix pulls the picture back within the view. scale tracks the
 * zoom relative to the fit so the pinch can be bounded. Every touch event goes to both gesture
 * detectors before the one-finger drag is handled here.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its picture to the view and lets the user zoom it with two fingers and move
 * it with one; a double tap is reported to the TouchEventListener.
 */
public class TouchImageView extends ImageView {

    public interface TouchEventListener {
        void onDoubleClick();
    }

    private static final float MAX_SCALE = 8f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted picture, kept between 1 and MAX_SCALE; fitImage sets it back to
     * 1.
     */
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private TouchEventListener listener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The zoom stays between the fitted picture and MAX_SCALE times it.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                // The applied factor is recomputed from the clamped zoom: scale 7 and a detector
                // factor of 1.5 give next 8 and an applied factor of about 1.14.
                factor = next / scale;
                scale = next;
                // Scaling about the focus point keeps the spot between the fingers in place before
                // applyMatrix shifts the picture.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null)
                    listener.onDoubleClick();
                return true;
            }
        });
    }

    /**
     * An overload of View.setOnTouchListener with another parameter type, not an override; it only
     * sets the double-tap listener.
     */
    public void setOnTouchListener(TouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap drops any zoom and pan and is fitted again.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the size is 0 and fitImage leaves an identity matrix, so the first real
        // size change does the fit.
        fitImage();
    }

    /**
     * Scales the picture to fit inside the view and centres it; the zoom starts again from there.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        scale = 1f;
        matrix.reset();
        // With no drawable, no view size, or a drawable without an intrinsic size, the matrix
        // stays identity.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.setRectToRect(src, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture on screen: a side smaller than the view is centred, a larger one may not
     * leave a gap at its edges.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // The correction is added on top of the gesture's change before the matrix is set, so
            // only the corrected position is shown.
            matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Gives the shift along one axis for a picture spanning start to end in a view of size pixels.
     * Examples with size 100: span 20 to 80 gives (100 - 60) / 2 - 20 = 0; span 10 to 160 gives
     * -10; span -90 to 60 gives 40; span -10 to 120 gives 0.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. The method always returns true, so the view keeps
        // receiving the whole gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs one finger and no pinch in progress. The last position is updated
                // either way, so a later pan does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the move from its own position.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }
}
