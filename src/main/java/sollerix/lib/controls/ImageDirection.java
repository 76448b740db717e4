/*
 * An ImageView that remembers the resource id it was last given and skips setImageResource when
 * the same id is set again.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageDirection extends ImageView {
  private int imageResId = 0;

  public ImageDirection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public ImageDirection(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ImageDirection(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageDirection(Context context) {
    super(context);
  }

  public int getImageResId() {
    return imageResId;
  }

  /**
   * Setting 0 records it but leaves the current image on screen. A later non-zero id, even the one
   * shown before, is then loaded again.
   */
  public void setImageResId(int imageResId) {
    if(this.imageResId == imageResId){
      return;
    }
    this.imageResId = imageResId;
    if(this.imageResId == 0){
      return;
    }
    super.setImageResource(imageResId);
  }
}
