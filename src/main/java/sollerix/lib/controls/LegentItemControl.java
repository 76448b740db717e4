/*
 * One legend row with an image swatch, a name and optional statistics text. A surface is shown as
 * lines stroked across the swatch's middle plus percent and distance, and a ground-cover class as
 * a plain colour or a tiled texture. Surface wins when both are set. The swatch bitmap needs the
 * image's measured size, so show runs from the setters and again from onSizeChanged until a swatch
 * bitmap is drawn, after which shown stops further calls.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LegentItemControl extends RelativeLayout {

  private boolean shown;
  private Paint paintTexture;
  private Corine corine;
  private Surface surface;
  private double length;
  private double percent;

  private ImageView img;
  private TextView txtName, txtStatistics;

  public LegentItemControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  public LegentItemControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public LegentItemControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LegentItemControl(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    paintTexture = new Paint();
    paintTexture.setColor(Color.WHITE);
    LayoutInflater layoutInflater
            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.control_legend_item, this);
    img = view.findViewById(R.id.imgLegend);
    txtName = view.findViewById(R.id.txtlegend);
    txtStatistics = view.findViewById(R.id.txtStatistics);

    // Surface and corine are still null here, so this call changes nothing.
    if (!shown) {
      show();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (shown) {
      return;
    }
    show();
  }

  /**
   * Measured sizes are non-zero only after layout has measured the image.
   */
  private boolean isValidImg() {
    if (img == null) {
      return false;
    }
    return (img.getMeasuredWidth() > 0 && img.getMeasuredHeight() > 0);
  }

  public void addStatistics(double length, double percent) {
    this.length = length;
    this.percent = percent;
  }

  private void show() {
    boolean hasSurface = false;
    boolean hasCorine = false;
    if (surface != null) {
      if (isValidImg()) {
        try {
          Bitmap bitmap = Bitmap.createBitmap(img.getMeasuredWidth(), img.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          int width = bitmap.getWidth();
          int height = bitmap.getHeight();
          // Both paints stroke the same line at half height, the second drawn over the first.
          drawLine(canvas, surface.getFirst(), width, height / 2);
          drawLine(canvas, surface.getSecond(), width, height / 2);
          img.setImageBitmap(bitmap);
          hasSurface = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (txtName != null) {
        txtName.setText(surface.getTextId());
        // Statistics appear only when both numbers are non-zero. Example: percent 12.345 and
        // length 2500 give "12.3% (" + getDistanceStringK(2500, false) + ")".
        if (length != 0 && percent != 0) {
          String len;
          double dblLength = length;
          if (length < 1000) {
            len = TrackingData.getDistanceString(dblLength);
          } else {
            len = TrackingData.getDistanceStringK(length, false);
          }
          String statistics = String.format(LocaleUtils.getLocale(), "%.1f%% (%s)", percent, len);
          txtStatistics.setText(statistics);
          txtStatistics.setVisibility(VISIBLE);
        }
      }
    } else if (corine != null) {
      if (isValidImg()) {
        // Texture id 0 selects a plain colour. That path leaves hasCorine false, so shown stays
        // false and show runs again on every size change.
        if (corine.getTextureId() == 0) {
          img.setBackgroundColor(corine.getColor());
        } else {
          img.setBackgroundColor(Color.TRANSPARENT);
          try {
            Bitmap bitmap = Bitmap.createBitmap(img.getMeasuredWidth(), img.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Bitmap tex = BitmapFactory.decodeResource(super.getResources(), corine.getTextureId());
            BitmapShader mBitmapShader = new BitmapShader(tex, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paintTexture.setShader(mBitmapShader);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintTexture);
            img.setImageBitmap(bitmap);
            hasCorine = true;
          } catch (Exception e) {
            // Falls back to the plain colour if decoding or drawing the texture throws.
            img.setBackgroundColor(corine.getColor());
            e.printStackTrace();
          }
        }
      }
      if (txtName != null) {
        txtName.setText(corine.getTextId());
        txtStatistics.setVisibility(GONE);
      }
    }
    // shown is set only after a bitmap swatch has been drawn successfully.
    if (hasSurface || hasCorine) {
      shown = true;
    }
  }

  private void drawLine(Canvas canvas, Paint paint, int width, int height) {
    if (paint == null) {
      return;
    }
    canvas.drawLine(0, height, width, height, paint);
  }

  public void setCorine(Corine corine) {
    // Ignores a corine with the same id as the current one, so repeated calls cause no redraw.
    if ((this.corine != null) && (this.corine.getId() == corine.getId())) {
      return;
    }
    this.corine = corine;
    this.show();
  }

  public void setSurface(Surface surface) {
    if ((this.surface != null) && (this.surface.getId() == surface.getId())) {
      return;
    }
    this.surface = surface;
    this.show();
  }
}
