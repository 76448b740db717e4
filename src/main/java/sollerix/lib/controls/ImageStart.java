/*
 * Draws the bitmap from the backgroundImage attribute at the view's top-left, scaled to the view's
 * height with its aspect ratio kept. init reads the bitmap and its source rectangle from the
 * attributes, and onSizeChanged computes the destination rectangle from the new height. Nothing
 * appears until both have run, and only if the attribute held a BitmapDrawable.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageStart extends ImageView {
  private Bitmap bmp;
  private Rect src;
  private RectF dst;
  public ImageStart(Context context) {
    super(context);
    init(context, null);
  }

  public ImageStart(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ImageStart(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public ImageStart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs){
    // A view created in code without attributes has no bitmap and draws nothing.
    if(attrs == null){
      return;
    }
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageStart);
    Drawable drawable = typedArray.getDrawable(R.styleable.ImageStart_backgroundImage);
    typedArray.recycle();
    if(drawable == null){
      return;
    }
    if (drawable instanceof BitmapDrawable) {
      bmp = ((BitmapDrawable) drawable).getBitmap();
      src = new Rect();
      src.right = bmp.getWidth();
      src.bottom = bmp.getHeight();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if(bmp == null){
      return;
    }
    if(dst == null){
      return;
    }
    canvas.drawBitmap(bmp, src, dst, null);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if(src == null){
      return;
    }
    dst = new RectF();
    // The width keeps the source aspect ratio at the new height: a 200x100 bitmap in a
    // 50-pixel-high view gets a destination 100 wide.
    dst.right = (src.right / (float) src.bottom) * h;
    dst.bottom = h;
    super.invalidate();
  }
}
