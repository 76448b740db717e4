/*
 * Draws the device position on the map as a shader-drawn accuracy circle with a heading sector,
 * plus an optional bitmap marker. Callers pass a location through setLocation or setPosition,
 * which store Mercator coordinates and an accuracy radius in scale-1 map pixels and start a redraw
 * loop. setBitmap, updateBitmap and setColor only raise flags. The inner LocationIndicator
 * renderer consumes those flags in update, rebuilding the shader and the bitmap buckets, then
 * clamps the indicator to the canvas. render draws the circle, the compass heading and the bitmap
 * buckets at that position.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.layers.location.LocationNormalRenderer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.backend.GLAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Color;
import org.oscim.core.Box;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;
import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.HairLineBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.MeshBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.FastMath;

public class TnLocationOverlay
    extends Layer
{
    /**
     * Projected Mercator position written by setPosition and read by the renderer's update.
     */
    private final Point mLocation = new Point();

    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    /**
     * Raised by updateBitmap and by a bucket rebuild; update clears it and recompiles the buckets.
     */
    private boolean mUpdateBitmap;
    /**
     * False after each setBitmap, which makes the next update rebuild the bitmap bucket from
     * mBitmap.
     */
    private boolean mInitialized;
    /**
     * Starts true so the first update compiles the shader; setColor raises it again to pick up a
     * new pointer colour.
     */
    private boolean mUpdateShader = true;
    /**
     * Accuracy radius in map pixels at scale 1; render multiplies it by the view scale to get
     * screen pixels.
     */
    private double mRadius;
    private final Compass mCompass;
    private LocationNormalRenderer.Callback mCallback;

    private long mAnimStart;
    private boolean tracking;
    private static final float CIRCLE_SIZE = 60;
    /**
     * By default bitmaps are drawn at one sixth of their pixel size; see setBitmap.
     */
    private static final double DIVIDER = 6;
    /**
     * Zoom level from which render considers drawing the accuracy circle.
     */
    private static final int SHOW_ACCURACY_ZOOM = 16;

    public TnLocationOverlay(Map map, Compass compass)
    {
        super(map);
        // The renderer is always a LocationIndicator, which the casts of mRenderer below rely on.
        mRenderer = new LocationIndicator(map);
        mCompass = compass;
        // The compass also serves as the rotation source that render reads for the heading sector.
        mCallback = mCompass;
    }

    public void setLocation(TrackPoint location, Bitmap bitmap, boolean tracking)
    {
        // A null location leaves the last position unchanged but still replaces the bitmap.
        if (location != null)
            setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy(), tracking);

        setBitmap(bitmap);
    }

    public void setPosition(double lat, double lon, double accuracy, boolean tracking)
    {
        this.tracking = tracking;
        mLocation.x = MercatorProjection.longitudeToX(lon);
        mLocation.y = MercatorProjection.latitudeToY(lat);
        // groundResolution at scale 1 gives metres per map pixel, so dividing converts metres of
        // accuracy into scale-1 map pixels; e.g. 30 m at 1000 m per pixel gives 0.03.
        mRadius = accuracy / MercatorProjection.groundResolution(lat, 1);

        // enable rendering of location
        ((LocationIndicator) mRenderer).animate(true);
    }

    /**
     * Only marks the shader stale; the colour is read from preferences when update rebuilds the
     * program.
     */
    public void setColor()
    {
        LocationIndicator renderer =(LocationIndicator)mRenderer;
        mUpdateShader = true;
        renderer.animate(true);
    }

    /**
     * Enables or disables the layer together with the compass.
     *
     * @param enabled enabled
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Calls with the current state return early, so the compass is toggled only on a real
        // change.
        if (enabled == isEnabled())
            return;

        super.setEnabled(enabled);

        // Enabling does not restart the animation here; setPosition or the next visible render
        // does that.
        if (!enabled)
            ((LocationIndicator) mRenderer).animate(false);

        mCompass.setEnabled(enabled);
    }

    @Override
    public void onDetach()
    {
        ((LocationIndicator) mRenderer).animate(false);
        super.onDetach();
    }

    public synchronized void setBitmap(Bitmap bitmap)
    {
        setBitmap(bitmap, DIVIDER);
    }

    public synchronized void setBitmap(Bitmap bitmap, double div)
    {
        // A null bitmap is ignored, and the previous bitmap and its size stay in use.
        if (bitmap == null)
            return;

        // The int cast truncates: a 125 x 90 bitmap with the default divider 6 gives 20 x 15.
        mWidth = (int)(bitmap.getWidth() / div);
        mHeight = (int)(bitmap.getHeight() / div);

        mBitmap = bitmap;
        // Makes the renderer's next update rebuild the bitmap bucket.
        mInitialized = false;
    }

    public synchronized void updateBitmap()
    {
        // Requests only a recompile of the existing buckets, not a rebuild.
        mUpdateBitmap = true;
    }

    private float animPhase()
    {
        long duration = INTERVAL;
        // Fraction of the current 2000 ms cycle: 4500 ms after mAnimStart gives 500 / 2000 = 0.25.
        return (float) ((MapRenderer.frametime - mAnimStart) % duration) / duration;
    }

    private static final long INTERVAL = 2000;
    /**
     * Vertex shader: scales the quad by u_scale and u_phase and passes the unscaled position as
     * v_tex, whose length the fragment shaders use as the distance from the centre.
     */
    private static final String vShaderStr =
        "precision mediump float;"
        + "uniform mat4 u_mvp;"
        + "uniform float u_phase;"
        + "uniform float u_scale;"
        + "attribute vec2 a_pos;"
        + "varying vec2 v_tex;"
        + "void main() {"
        + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
        + "  v_tex = a_pos;"
        + "}";

    private static final String fShaderStr2 =
        "precision mediump float;"
        + "varying vec2 v_tex;"
        + "uniform float u_scale;"
        + "uniform float u_phase;"
        + "uniform vec2 u_dir;"
        + "void main() {"
        + "  float len = 1.0 - length(v_tex);"

        + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
        + "  float b = 0.8 * smoothstep(3.0 / u_scale, 4.0 / u_scale, len);"
        /* white-border at very last */
        + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"

        + "  vec2 dir = normalize(v_tex);"
        + "  float d = dot(dir, u_dir); "
        + "  d = clamp(smoothstep(0.7, 0.7 + 2.0/u_scale, d) * len, 0.0, 1.0);"
        + "  a = max(d, (a - (b + c)) + c);"
        + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;"
        + "}";

    private static final String fShaderStr =
        "precision mediump float;"
        + "varying vec2 v_tex;"
        + "uniform float u_scale;"
        + "uniform float u_phase;"
        /* rotation vector */
        + "uniform vec2 u_dir;"
        + "void main() {"
        + "  float len = 1.0 - length(v_tex);"
        /* distance check, single circle if rotation is zero */
        + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
        + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;"
        + "  } else {"
        /* a - white-border at outer pixels */
        + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
        /* b - arrow-shape in center */
        + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
        /* white-border at very last */
        + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"

        + "  vec2 dir = normalize(v_tex);"
        + "  float d = 1.0 - dot(dir, u_dir); "
        + "  d = clamp(step(0.5, d), 0.4, 0.7);"

        + "  a = d * (a - (b + c)) + c;"
        + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;"
        + "}"
        + "}";

    /**
     * Inlines the GPS pointer colour from preferences as a literal, so a colour change needs a new
     * program rather than a uniform update. Each 0..255 channel becomes a 0..1 float, e.g. 255
     * gives 1.0 and 51 gives 0.2. The smallest nonzero value, 1/255, is above 0.001, so
     * Float.toString writes plain decimals that GLSL accepts.
     */
    private String getFShaderStr()
    {
        int iColor = Preferences.instance().getGpsPointerColor();
        float fRed = (float)(Color.r(iColor)) / 255;
        float fGreen = (float)(Color.g(iColor)) / 255;
        float fBlue = (float)(Color.b(iColor)) / 255;

        String sFColor = Float.toString(fRed)+", "+Float.toString(fGreen)+", "+Float.toString(fBlue);
        // With u_dir at zero, as GL leaves uniforms after linking until render sets a heading, the
        // shader draws a circle fading from full colour at the centre to none at the rim.
        // Otherwise d is 0.4 where the pixel lies within 60 degrees of u_dir and 0.7 elsewhere, so
        // the heading shows as a fainter sector. The terms a, b and c add rim and border bands
        // whose widths are divided by u_scale.
        String result =
            "precision mediump float;"
            + "varying vec2 v_tex;"
            + "uniform float u_scale;"
            + "uniform float u_phase;"
            /* rotation vector */
            + "uniform vec2 u_dir;"
            + "void main() {"
            + "  float len = 1.0 - length(v_tex);"
            /* distance check, single circle if rotation is zero */
            + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
            + "  gl_FragColor = vec4("+sFColor+", 1.0) * len;"
            + "  } else {"
            /* a - white-border at outer pixels */
            + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
            /* b - arrow-shape in center */
            + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
            /* white-border at very last */
            + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"

            + "  vec2 dir = normalize(v_tex);"
            + "  float d = 1.0 - dot(dir, u_dir); "
            + "  d = clamp(step(0.5, d), 0.4, 0.7);"

            + "  a = d * (a - (b + c)) + c;"
            + "  gl_FragColor = vec4("+sFColor+", 1.0) * a;"
            + "}"
            + "}";

        return result;
    }

    /**
     * Looks up u_mvp, u_alpha, vertex and tex_coord by name; if create fails, all handles stay 0.
     */
    static class Shader
        extends GLShader
    {
        int uMVP;
        int uAlpha;
        int aPos;
        int aTexCoord;

        Shader(String shaderSource)
        {
            if (!create(shaderSource))
                return;

            uMVP = getUniform("u_mvp");
            uAlpha = getUniform("u_alpha");

            aPos = getAttrib("vertex");
            aTexCoord = getAttrib("tex_coord");
        }

        @Override
        public boolean useProgram()
        {
            // Enables both attribute arrays only when the program was bound.
            if (super.useProgram())
            {
                GLState.enableVertexArrays(aPos, aTexCoord);
                return true;
            }

            return false;
        }
    }

    /**
     * GL-side half of the overlay: update consumes the flags raised by the outer setters and fixes
     * the indicator position, and render draws it.
     */
    public class LocationIndicator
        extends LayerRenderer
    {
        private int mShaderProgram;
        private final Point mIndicatorPosition = new Point();
        private final Point mScreenPoint = new Point();
        private final Box mBBox = new Box();

        private int hMatrixPosition;
        private int hVertexPosition;
        private int hPhase;
        private int hScale;
        private int hDirection;

        /**
         * True only when the indicator lies strictly inside the canvas on both axes; otherwise
         * render draws nothing.
         */
        private boolean mLocationIsVisible;

        private static final long ANIM_RATE = 50;
        private boolean mRunAnim;
        private int mShowAccuracyZoom = SHOW_ACCURACY_ZOOM;

        public final RenderBuckets buckets = new RenderBuckets();
        private BitmapBucket bucket;
        private MapPosition layerPos;

        public LocationIndicator(final Map map) {
        }

        private void animate(boolean enable)
        {
            // Calls that do not change the state return here, so repeated enables start no extra
            // repost chains.
            if (mRunAnim == enable)
                return;

            mRunAnim = enable;

            // Disabling only clears the flag; the pending runnable sees it and stops reposting.
            if (!mRunAnim)
                return;

            Runnable action = new Runnable()
            {
                private long lastRun;

                @Override
                public void run()
                {
                    if (!mRunAnim)
                        return;

                    // Reposts itself after at most ANIM_RATE milliseconds and requests a frame
                    // each time, which keeps the map rendering while enabled.
                    long delay = SystemClock.elapsedRealtime() - lastRun;
                    mMap.postDelayed(this, Math.min(ANIM_RATE, delay));
                    mMap.render();
                }
            };
            // Resets the phase origin that animPhase measures from.
            mAnimStart = SystemClock.elapsedRealtime();
            mMap.postDelayed(action, ANIM_RATE);
        }

        @Override
        public void update(GLViewport v)
        {
            // Shader creation and bucket rebuilding happen here, inside the renderer's update:
            // the shader the first time and after setColor(), the buckets after every setBitmap().
            if (mUpdateShader)
            {
                mUpdateShader = false;

                init();
            }

            // Rebuilds the bucket list from scratch after setBitmap; with no bitmap the list stays
            // empty and nothing is compiled.
            if (!mInitialized)
            {
                mInitialized = true;

                buckets.clear();
                if (mBitmap != null)
                {
                    bucket = new BitmapBucket(true);
                    bucket.setBitmap(mBitmap, mWidth, mHeight);
                    buckets.set(bucket);
                    // Forces the compile below within the same update.
                    mUpdateBitmap = true;
                }
            }

            if (mUpdateBitmap)
            {
                mUpdateBitmap = false;
                compile();
            }

            // Comes after the GL work, so the shader and buckets stay current even while the layer
            // is disabled.
            if (!isEnabled())
            {
                setReady(false);
                return;
            }

            setReady(true);

            int canvasWidth = mMap.getWidth();
            int canvasHeight = mMap.getHeight();

            // get view dimension same as MapRenderer (e.g. for rotation)
            v.getBBox(mBBox, 0);

            // Location in map coordinates, clamped to the visible box
            double locationX = mLocation.x;
            double locationY = mLocation.y;

            // A location outside the view box is moved to the nearest box edge.
            if (!mBBox.contains(mLocation))
            {
                locationX = FastMath.clamp(locationX, mBBox.xmin, mBBox.xmax);
                locationY = FastMath.clamp(locationY, mBBox.ymin, mBBox.ymax);
            }

            v.toScreenPoint(locationX, locationY, mScreenPoint);

            // indicator as canvas coordinates
            double indicatorX = mScreenPoint.x + canvasWidth / 2;
            // Shifts the screen point from centre-relative to top-left-relative by half the canvas
            // size; the division is integer, so 1081 gives 540.
            double indicatorY = mScreenPoint.y + canvasHeight / 2;

            // state counts the axes on which the point lies strictly inside the canvas.
            int state = 0;

            int x = (int) indicatorX;
            // Pinned to the border: on a 1080-pixel canvas, x at 1079 or beyond becomes 1080 and x
            // at 0 or below becomes 0, and neither counts as inside.
            if (x >= canvasWidth - 1)
            {
                indicatorX = canvasWidth;
            }
            else if (x <= 0)
                indicatorX = 0;
            else
                state++;

            int y = (int) indicatorY;
            if (y >= canvasHeight - 1)
            {
                indicatorY = canvasHeight;
            }
            else if (y <= 0)
                indicatorY = 0;
            else
                state++;

            mLocationIsVisible = state == 2;

            // Converts the possibly pinned canvas point back into map coordinates for render and
            // setMatrix.
            v.fromScreenPoint(indicatorX, indicatorY, mIndicatorPosition);
        }

        protected synchronized void compile()
        {
            // Without a bitmap nothing is compiled and readiness is left unchanged.
            if (mBitmap == null)
                return;

            synchronized (mBitmap)
            {
                // Holds the bitmap's lock while the buckets compile; readiness follows the compile
                // result.
                setReady(buckets.compile(true));
            }
        }

        @Override
        public void render(GLViewport v)
        {
            // Set in update; an indicator pinned to a canvas edge is not drawn.
            if (!mLocationIsVisible)
                return;

            GLState.useProgram(mShaderProgram);
            GLState.blend(true);
            GLState.test(false, false);

            // draw indicator
            GLState.enableVertexArrays(hVertexPosition, -1);
            MapRenderer.bindQuadVertexVBO(hVertexPosition);

            // Restarts the redraw loop, e.g. after setEnabled(false) or onDetach stopped it.
            if (!mRunAnim)
                animate(true);

            float scale;
            float phase = 1;
            double direction = 0;
            boolean drawArrow = false;

            // The accuracy circle is drawn only from SHOW_ACCURACY_ZOOM up and only when its pixel
            // radius exceeds the default scale; e.g. mRadius 0.0001 at view scale 1,000,000 gives
            // 100, which is drawn.
            if (mLocationIsVisible && v.pos.zoomLevel >= mShowAccuracyZoom)
            {
                if (v.pos.zoomLevel >= mShowAccuracyZoom)
                    // scale to accuracy circle
                    scale = (float) (mRadius * v.pos.scale);
                else
                    scale = 42.857143F;

                // draw the accuracy circle only if it is larger than the default size
                if (scale > 42.857143F)
                    drawArrow = true;
            }
            else
            {
                scale = 42.857143F;
            }

            // u_scale is both the quad size in pixels and the divisor the fragment shader uses for
            // its pixel-wide bands.
            GLAdapter.gl.uniform1f(hScale, scale);

            // Offset from the view centre in map units, turned into pixels by Tile.SIZE times the
            // view scale.
            double tx = mIndicatorPosition.x - v.pos.x;
            double ty = mIndicatorPosition.y - v.pos.y;

            // scale drawable to tile size
            double mul = Tile.SIZE * v.pos.scale;
            v.mvp.setTransScale((float) (tx * mul), (float) (ty * mul), 1);
            v.mvp.multiplyMM(v.viewproj, v.mvp);

            // apply view-projection matrix
            v.mvp.setAsUniform(hMatrixPosition);

            // u_phase is fixed at 1, so the vertex shader does not pulse the circle.
            if (drawArrow)
                GLAdapter.gl.uniform1f(hPhase, phase);

            if (drawArrow && mLocationIsVisible)
            {
                float angle = (mCallback != null) ? mCallback.getRotation() : 0;
                // Subtracts 90 from the rotation in degrees and converts to radians: a rotation of
                // 90 gives u_dir (1, 0), and 0 gives (0, -1).
                direction = Math.toRadians(angle - 90);
                GLAdapter.gl.uniform2f(hDirection,
                                   (float) Math.cos(direction),
                                   (float) Math.sin(direction));
            }

            if (drawArrow)
                GLAdapter.gl.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Draw location symbol
            if (drawArrow && !tracking)
                return;

            // Reached when no circle was drawn or tracking is on; the bitmap buckets start out
            // with the view-projection matrix.
            setMatrix(v, true);

            layerPos = mMap.getMapPosition();
            // Ratio of the frame's scale to the map's current scale, e.g. 4.0 / 2.0 gives 2,
            // passed to the scale-dependent bucket renderers.
            float scaleBy = (float) (v.pos.scale / layerPos.scale);
            layerPos = null;

            // Tracks which matrix is loaded: true for view-projection, false after a texture
            // bucket switched to the view matrix.
            boolean blend = true;

            RenderBucket b = buckets.get();

            while (b != null)
            {
                buckets.bind();

                // texture buckets use the view matrix, all others the view-projection matrix
                if (!blend && b.type != 6)
                {
                    setMatrix(v, true);
                    blend = true;
                }

                // Each draw returns the next bucket it did not consume; unknown types are skipped
                // one at a time.
                switch (b.type)
                {
                    case 1: // line texture
                        b = LineTexBucket.Renderer.draw(b, v, scaleBy, buckets);
                        break;
                    case 7: // bitmap
                        b = BitmapBucket.Renderer.draw(b, v, 1, 1);
                        break;
                    case 6: // texture
                        if (blend)
                        {
                            setMatrix(v, false);
                            blend = false;
                        }
                        b = TextureBucket.Renderer.draw(b, v, scaleBy);
                        break;

                    case 2: // polygon
                        b = PolygonBucket.Renderer.draw(b, v, 1.0f, true);
                        break;
                    case 3: // mesh
                        b = MeshBucket.Renderer.draw(b, v);
                        break;
                    case 0: // line
                        b = LineBucket.Renderer.draw(b, v, scaleBy, buckets);
                        break;
                    case 5: // hairline
                        b = HairLineBucket.Renderer.draw(b, v);
                        break;
                    default:
                        b = b.next;
                }
            }
        }

        protected void setMatrix(GLViewport v, boolean shift)
        {
            setMatrix(v, shift, MapRenderer.COORD_SCALE);
        }

        protected void setMatrix(GLViewport v, boolean shift, float scale)
        {
            setMatrix(v.mvp, v, shift, scale);
        }

        protected void setMatrix(GLMatrix m, GLViewport v, boolean shift, float scale)
        {
            double x = mIndicatorPosition.x - v.pos.x;
            double y = mIndicatorPosition.y - v.pos.y;

            double div = Tile.SIZE * v.pos.scale;
            // Places the bitmap at the indicator's pixel offset, shifted back by four times its
            // stored width and height; e.g. mWidth 20 moves it 80 units left.
            v.mvp.setTransScale((float) (x * div - mWidth * 4), (float) (y * div - mHeight * 4), 1);
            // shift selects the view-projection matrix; otherwise the view matrix alone is used,
            // as texture buckets need.
            v.mvp.multiplyLhs(shift ? v.viewproj : v.view);
            v.mvp.setAsUniform(hMatrixPosition);
        }

        boolean init()
        {
            // A failed build keeps the previous program and handles and returns false;
            // mUpdateShader is already cleared, so update does not try again until setColor.
            int shaderProgram = GLShader.createProgram(vShaderStr, getFShaderStr());
            if (shaderProgram == 0)
                return false;

            // The old program is deleted only after the new one has linked.
            if (mShaderProgram != 0)
                GLES20.glDeleteProgram(mShaderProgram);

            mShaderProgram = shaderProgram;

            // Handles are looked up by the names used in vShaderStr and the generated fragment
            // shader.
            hMatrixPosition = GLES20.glGetUniformLocation(mShaderProgram, "u_mvp");
            hVertexPosition = GLES20.glGetAttribLocation(mShaderProgram, "a_pos");

            hPhase = GLES20.glGetUniformLocation(mShaderProgram, "u_phase");
            hScale = GLES20.glGetUniformLocation(mShaderProgram, "u_scale");
            hDirection = GLES20.glGetUniformLocation(mShaderProgram, "u_dir");

            return true;
        }
    }
}
