/*
 * Draws a horizontal strip in which each run of consecutive adventure points with the same
 * ground-cover code is filled with a tiled texture loaded from assets. Each run's width is
 * proportional to its share of the total route distance. setAdventure computes per-point distances
 * and the total, then createBitmap paints everything into an offscreen bitmap that onDraw only
 * copies to the screen. Because that bitmap needs a known size, onSizeChanged builds it when a
 * size arrives after the data. Textures are cached per code, including codes whose asset could not
 * be opened.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GroundTypeControl extends View {

  private Bitmap bitmap;
  /**
   * Becomes true only after a full build with at least one point; from then on onSizeChanged stops
   * rebuilding on later size changes.
   */
  private boolean created;
  private Paint paintBack;
  private Adventure adventure;
  /**
   * Total route length, the sum of the gaps between consecutive points; getPosition divides by it.
   */
  private double distance;
  private Context context;
  private int width, height;
  private AssetManager assets;
  private CorineDrawables drawables;

  public GroundTypeControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  public GroundTypeControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public GroundTypeControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public GroundTypeControl(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context){
    drawables = new CorineDrawables();
    this.context = context;
    assets = context.getAssets();
    paintBack = new Paint();
    paintBack.setColor(Color.argb(255, 51, 51, 51));
    paintBack.setStyle(Paint.Style.FILL_AND_STROKE);
  }
  public void refresh(){
    invalidate();
  }
  public Adventure getAdventure(){
    return adventure;
  }
  /**
   * Each point after the first stores its distance from its predecessor, and the first point's
   * distance is neither set nor counted. A NaN gap counts as 0 so one bad coordinate cannot turn
   * the total into NaN. The adventure argument is dereferenced, so it must not be null.
   */
  public void setAdventure(Adventure adventure){
    this.adventure = adventure;
    distance = 0;
    Point previous = null;
    double distanceTmp;
    for (Point point : adventure.getPoints()) {
      if(previous != null){
        distanceTmp = previous.distanceTo(point);
        if(Double.isNaN(distanceTmp)){
          distanceTmp = 0;
        }
        point.setDistance(distanceTmp);
        distance += point.getDistance();
      }
      previous = point;
    }
    // Redraws at once if a size is known; otherwise createBitmap returns early and onSizeChanged
    // builds the bitmap later.
    createBitmap();
    invalidate();
  }

  private void createBitmap(){
    // No bitmap can be allocated before layout gives a size; onSizeChanged calls this again once
    // it does.
    if(width == 0 || height == 0){
      return;
    }
    // Frees the previous bitmap's pixels before allocating its replacement.
    if(bitmap != null){
      if(!bitmap.isRecycled()) {
        bitmap.recycle();
      }
      bitmap = null;
    }
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawRect(0, 0, width, height, paintBack);
    if(adventure == null || adventure.getPoints().size() == 0){
      return;
    }
    // dstTmp accumulates the length of the current run of equal codes, and dst is the distance
    // where that run starts. When the code changes, the finished run is drawn from
    // getPosition(dst) with width getPosition(dstTmp). Example: total 1000, width 200, run
    // starting at 250 with length 500 gives px 50 and right edge 100 + 50 = 150.
    int current = adventure.getPoints().get(0).getCorine();
    double dstTmp = 0, dst = 0;
    for(int i = 1; i < adventure.getPoints().size(); i++) {
      final Point point = adventure.getPoints().get(i);
      dstTmp += point.getDistance();
      if(point.getCorine() != current){
        BitmapDrawable bitmapDrawable = getBitmapFromAsset(current);
        if(bitmapDrawable == null){
          // With no texture for the code, the codes one below and then one above are tried. The
          // pre-increment changes current only until it is reassigned after the draw.
          bitmapDrawable = getBitmapFromAsset(current -1);
        }
        if(bitmapDrawable == null){
          bitmapDrawable = getBitmapFromAsset(++current);
        }
        if(bitmapDrawable != null) {
          final int px = getPosition(dst);
          bitmapDrawable.setBounds(px, 0, getPosition(dstTmp) + px, height);
          bitmapDrawable.draw(canvas);
        }
        dst += dstTmp;
        dstTmp = 0;
        current = point.getCorine();
      }
    }
    // The last run has no following change, so it is drawn here from its start to the right edge.
    BitmapDrawable bitmapDrawable = getBitmapFromAsset(current);
    if (bitmapDrawable != null) {
      bitmapDrawable.setBounds(getPosition(dst), 0, width, height);
      bitmapDrawable.draw(canvas);
    }
    created = true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(width == 0 || height == 0){
      return;
    }
    if(bitmap == null){
      return;
    }
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  /**
   * Maps a distance along the route to an x pixel, length * width / distance. Example: 250 of 1000
   * on a 200-pixel strip gives 50. When the total is 0, the double division yields NaN or
   * Infinity, and the int cast turns these into 0 or Integer.MAX_VALUE.
   */
  private int getPosition(double length){
    return (int)(length * width / distance);
  }

  /**
   * Returns the cached drawable for the code. On a cache miss it decodes the asset
   * corine/<code>.png into a drawable that repeats in both directions.
   */
  public BitmapDrawable getBitmapFromAsset(int corine)
  {
    CorineDrawable corineDrawable = drawables.getCorine(corine);
    if(corineDrawable != null){
      return corineDrawable.getDrawable();
    }
    // The file name
    String filename = "corine/" + corine +".png";
    // InputStream to hold our file while we work on it
    InputStream corineInputStream = null;
    // Bitmap to hold our image
    BitmapDrawable drawable = null;
    try {

      corineInputStream = assets.open(filename);
      Bitmap corineBitmap =
              BitmapFactory.decodeStream(corineInputStream);
      drawable = new BitmapDrawable(context.getResources(), corineBitmap);
      drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    } catch(IOException e) {
      // a missing asset is cached as null
    } finally {
      // If we opened a stream, we should close it
      if (corineInputStream != null)
        try {
          corineInputStream.close();
        } catch (IOException e) {
        }
    }
    // A null drawable is cached too, so a missing asset is opened only once and later calls get
    // null straight from the cache.
    drawables.add(new CorineDrawable(corine, drawable));
    return drawable;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    this.width = width;
    this.height = height;
    if(!created){
      createBitmap();
    }
  }

  /**
   * Cache searched linearly by code; it holds at most one entry per code because
   * getBitmapFromAsset adds an entry only after a miss.
   */
  private class CorineDrawables extends ArrayList<CorineDrawable>{
    private static final long serialVersionUID = -4025540867098805400L;

    public CorineDrawable getCorine(int corine){
      for (CorineDrawable corineDrawable : this) {
        if(corineDrawable.getId() == corine){
          return corineDrawable;
        }
      }
      return null;
    }
  }
  private class CorineDrawable{
    private int id;
    private BitmapDrawable drawable;

    public CorineDrawable(int id, BitmapDrawable drawable) {
      this.id = id;
      this.drawable = drawable;
    }

    public int getId() {
      return id;
    }

    public BitmapDrawable getDrawable() {
      return drawable;
    }
  }

}
