/*
 * Draws a bitmap marker at one map location, and draws it only while that location is inside the
 * screen. setLocation or setPosition stores the location in Mercator coordinates and starts a
 * render loop that redraws the map at short intervals. The inner LocationIndicator renderer shares
 * state with the layer: the location, the bitmap and its drawn size, and two flags. On each update
 * it compiles the shader and bitmap bucket when needed, projects the location to the screen and
 * decides visibility. It then converts the screen point back to map coordinates for the
 * translation matrix that render uses when drawing the buckets.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.backend.canvas.Bitmap;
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

public class TnGoToOverlay extends Layer {

    protected boolean mFlipOnDateLine = true;
    /**
     * Stays false until the renderer's init builds the shader program. setBitmap resets it, so the
     * next update rebuilds the program and the bitmap bucket.
     */
    private boolean mInitialized;
    /**
     * Set when a new bitmap bucket is built; update consumes it to compile the buckets exactly
     * once.
     */
    private boolean mUpdateBitmap;
    /**
     * The marker's drawn size in pixels: the bitmap size divided by the divider. For example, a
     * 120x90 bitmap with DIVIDER 6 gives 20x15.
     */
    private int mWidth, mHeight;

    private Bitmap mBitmap;
    private static final int DIVIDER = 6;

    static final int VERTICES_PER_SPRITE = 4;
    public static final int INDICES_PER_SPRITE = 6;
    static final int SHORTS_PER_VERTICE = 6;

    /**
     * The target location as relative Mercator coordinates; for example, longitude 0 gives x 0.5.
     */
    private final Point mLocation = new Point();

    public TnGoToOverlay(ActivityMap activity, Bitmap bitmap) {
        super(activity.getMap());

        // The other methods cast mRenderer back to LocationIndicator, so it must stay that type
        // while the layer is attached.
        mRenderer = new LocationIndicator(activity.getMap());
        setBitmap(bitmap);
    }

    @Override
    public void onDetach() {
        ((LocationIndicator) mRenderer).animate(false);
        // The loop is stopped first; the next posted task sees mRunAnim false and does not repost
        // itself.
        super.onDetach();
        mRenderer = null;
    }

    public void setLocation(TrackPoint location) {
        // A null location disables the layer, which stops the render loop and makes update mark
        // the renderer not ready.
        if (location == null) {
            setEnabled(false);
        } else {
            // The position is stored before enabling, so the first frame after enabling already
            // uses the new location.
            setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            setEnabled(true);
        }
    }

    @SuppressWarnings("unused")
    public void setPosition(double latitude, double longitude, double accuracy) {
        mLocation.x = MercatorProjection.longitudeToX(longitude);
        mLocation.y = MercatorProjection.latitudeToY(latitude);

        ((LocationIndicator) mRenderer).animate(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls that do not change the state return here, so animate(false) runs only on a real
        // switch to disabled.
        if (enabled == isEnabled())
            return;

        // Enabling does not start the render loop here; setPosition does.
        super.setEnabled(enabled);

        if (!enabled) {
            // stop animation
            ((LocationIndicator) mRenderer).animate(false);

            return;
        }

    }

    private synchronized void setBitmap(Bitmap bitmap) {
        // Without an explicit divider, the marker is drawn at one sixth of the bitmap size.
        setBitmap(bitmap, DIVIDER);
    }

    /**
     * Set the location-indicator bitmap; its drawn size is the bitmap size
     * divided by the given divider.
     */
    private synchronized void setBitmap(Bitmap bitmap, int divider) {

        // A null bitmap keeps the previous bitmap and size unchanged.
        if (bitmap == null)
            return;

        mWidth = bitmap.getWidth() / divider;
        mHeight = bitmap.getHeight() / divider;

        mBitmap = bitmap;
        // Forces the next update to rerun init and rebuild the bucket from the new bitmap.
        mInitialized = false;
    }

    static class Shader extends GLShader {
        int uMVP;
        int uAlpha;
        int aPos;
        int aTexCoord;

        Shader(String shaderFile) {
            if (!create(shaderFile))
                return;

            uMVP = getUniform("u_mvp");
            uAlpha = getUniform("u_alpha");
            aPos = getAttrib("vertex");
            aTexCoord = getAttrib("tex_coord");
        }

        @Override
        public boolean useProgram() {
            if (super.useProgram()) {
                GLState.enableVertexArrays(aPos, aTexCoord);
                return true;
            }
            return false;
        }
    }

    public class LocationIndicator extends LayerRenderer {
        public final RenderBuckets buckets = new RenderBuckets();
        private final Box mBBox = new Box();

        /**
         * The location after clamping, in map coordinates. update writes it and setMatrix reads
         * it.
         */
        private final Point mIndicatorPosition = new Point();
        private final Point mScreenPoint = new Point();
        private boolean mLocationIsVisible;

        private int hMatrixPosition;
        private int mShaderProgram;

        /**
         * Upper bound, in milliseconds, on the delay between two render requests of the loop.
         */
        private final static long ANIM_RATE = 50;

        private boolean mRunAnim;

        public LocationIndicator(final Map map) {
        }

        private void animate(boolean enable) {
            // Only a change of state acts, so enabling twice does not start a second loop.
            if (mRunAnim == enable)
                return;

            mRunAnim = enable;

            if (!enable)
                return;

            Runnable task = new Runnable() {
                long lastRun;

                @Override
                public void run() {
                    if (!mRunAnim)
                        return;

                    long diff = SystemClock.elapsedRealtime() - lastRun;
                    // The task reposts itself before requesting a render, so it keeps running
                    // until mRunAnim is cleared. The delay never exceeds ANIM_RATE.
                    mMap.postDelayed(this, Math.min(ANIM_RATE, diff));
                    mMap.render();
                }
            };

            mMap.postDelayed(task, ANIM_RATE);
        }

        @Override
        public void update(GLViewport v) {

            // This runs on the first frame and after setBitmap. If init fails, mInitialized stays
            // false and the next frame retries.
            if (!mInitialized) {
                if (init())
                    mInitialized = true;

                if (mInitialized) {
                    // Old buckets are dropped so that only the bucket for the current bitmap is
                    // drawn.
                    buckets.clear();

                    if (mBitmap != null) {

                        // bitmap drawn at the location
                        BitmapBucket s = new BitmapBucket(true);
                        s.setBitmap(mBitmap, mWidth, mHeight);
                        buckets.set(s);
                        mUpdateBitmap = true;
                    }
                }
            }

            if (mUpdateBitmap) {
                mUpdateBitmap = false;
                // Uploads the rebuilt buckets; the ready state it sets is overridden just below
                // according to enabled.
                compile();
            }
            // A disabled layer leaves the renderer not ready and skips the position work.
            if (!isEnabled()) {
                setReady(false);
                return;
            }
            setReady(true);

            int width = mMap.getWidth();
            int height = mMap.getHeight();

            v.getBBox(mBBox, 0);

            double x = mLocation.x;
            double y = mLocation.y;

            // A location outside the visible box is moved to the box border, so the projected
            // point lands on a screen edge.
            if (!mBBox.contains(mLocation)) {
                x = FastMath.clamp(x, mBBox.xmin, mBBox.xmax);
                y = FastMath.clamp(y, mBBox.ymin, mBBox.ymax);
            }

            // The result is relative to the screen centre, hence the half sizes added next. On a
            // 1080-pixel-wide screen, a point at the centre maps to 0 and then to 540.
            v.toScreenPoint(x, y, mScreenPoint);

            double screenX = mScreenPoint.x + width / 2;
            double screenY = mScreenPoint.y + height / 2;

            // counts the axes on which the location lies inside the screen
            int check = 0;
            // Points on or past an edge snap to that edge and do not count. For example, with
            // width 1080, screenX 1079.4 truncates to 1079, which is at least 1079, so it becomes
            // 1080.
            if ((int) screenX >= width - 1) {
                screenX = width;
            } else if ((int) screenX <= 0) {
                screenX = 0;
            } else {
                check++;
            }

            if ((int) screenY >= height - 1) {
                screenY = height;
            } else if ((int) screenY <= 0) {
                screenY = 0;
            } else {
                check++;
            }

            // Visible only when both axes were strictly inside, so a location clamped or snapped
            // to any edge is not drawn.
            mLocationIsVisible = (check == 2);
            // The possibly snapped screen point goes back to map coordinates for setMatrix.
            v.fromScreenPoint(screenX, screenY, mIndicatorPosition);
        }

        protected synchronized void compile() {
            // With no bitmap, the ready state is left as it was.
            if (mBitmap == null)
                return;

            synchronized (mBitmap) {
                // compile while holding the bitmap lock
                setReady(buckets.compile(true));
            }
        }

        @Override
        public void render(GLViewport v) {

            // Nothing is drawn for a location that update found on or beyond a screen edge.
            if (!mLocationIsVisible)
                return;

            MapPosition curPos = mMap.getMapPosition();
            // The program built by init; setMatrix writes into its u_mvp uniform.
            GLState.useProgram(mShaderProgram);

            GLState.blend(true);
            // Blending is on; depth and stencil tests are off.
            GLState.test(false, false);

            // apply view and projection matrices
            setMatrix(v, true);

            // scale line size with zoom
            float lineScale = (float) (v.pos.scale / curPos.scale);
            // Tracks whether the current matrix includes the projection. Type 6 buckets need the
            // view-only matrix; all others need the projected one.
            boolean matrix = true;

            RenderBucket b = buckets.get();
            while (b != null) {
                buckets.bind();

                if (!matrix && b.type != 6) {
                    setMatrix(v, true);
                    matrix = true;
                }

                // Each draw call returns the next bucket it did not consume, which drives the
                // loop.
                switch (b.type) {
                    case 0:
                        b = LineBucket.Renderer.draw(b, v, lineScale, buckets);
                        break;

                    case 1:
                        b = LineTexBucket.Renderer.draw(b, v, lineScale, buckets);
                        break;

                    case 2:
                        b = PolygonBucket.Renderer.draw(b, v, 1, true);
                        break;

                    case 3:
                        b = MeshBucket.Renderer.draw(b, v);
                        break;

                    case 5:
                        b = HairLineBucket.Renderer.draw(b, v);
                        break;

                    case 6:
                        if (matrix) {
                            setMatrix(v, false);
                            matrix = false;
                        }

                        b = TextureBucket.Renderer.draw(b, v, lineScale);
                        break;

                    case 7:
                        b = BitmapBucket.Renderer.draw(b, v, 1.0f, 1.0f);
                        break;

                    default:
                        // Unknown types are skipped without drawing, so the loop still reaches the
                        // end of the list.
                        b = b.next;
                        break;
                }
            }

        }

        protected void setMatrix(GLViewport v, boolean project) {
            setMatrix(v, project, MapRenderer.COORD_SCALE);
        }

        protected void setMatrix(GLViewport v, boolean project, float scale) {
            setMatrix(v.mvp, v, project, scale);
        }

        /**
         * Translation is the marker's offset from the map centre times the map size in pixels,
         * minus four times the drawn size. For example, dx 0.001 with mapSize 400000 gives 400,
         * and with mWidth 20 the result is 400 - 80 = 320.
         */
        protected void setMatrix(GLMatrix matrix, GLViewport v, boolean project, float scale) {

            double dx = mIndicatorPosition.x - v.pos.x;
            double dy = mIndicatorPosition.y - v.pos.y;

            /* Calculate the Present Coordinate */
            double mapSize = Tile.SIZE * v.pos.scale;
            v.mvp.setTransScale((float) (dx * mapSize - (mWidth * 4)), (float) (dy * mapSize - (mHeight * 4)), 1);

            // Projection uses view-projection; otherwise only the view matrix.
            if (project)
                v.mvp.multiplyLhs(v.viewproj);
            else
                v.mvp.multiplyLhs(v.view);

            v.mvp.setAsUniform(hMatrixPosition);
        }


        /**
         * Compiles the inline shaders. Returning false when createProgram yields 0 leaves
         * mInitialized false.
         */
        private boolean init() {

            String vertexShader =
                    "precision mediump float;" +
                            "uniform mat4 u_mvp;" +
                            "uniform float u_phase;" +
                            "uniform float u_scale;" +
                            "attribute vec2 a_pos;" +
                            "varying vec2 v_tex;" +
                            "void main() {" +
                            "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);" +
                            "  v_tex = a_pos;" +
                            "}";

            String fragmentShader =
                    "precision mediump float;" +
                            "varying vec2 v_tex;" +
                            "uniform float u_scale;" +
                            "uniform float u_phase;" +
                            "uniform vec2 u_dir;" +
                            "void main() {" +
                            "  float len = 1.0 - length(v_tex);" +
                            "  if (u_dir.x == 0.0 && u_dir.y == 0.0){" +
                              "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;" +
                            "  } else {" +
                            "  float a = smoothstep(0.0, 2.0 / u_scale, len);" +
                            "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);" +
                            "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));" +
                            "  vec2 dir = normalize(v_tex);" +
                            "  float d = 1.0 - dot(dir, u_dir); " +
                            "  d = clamp(step(0.5, d), 0.4, 0.7);" +
                            "  a = d * (a - (b + c)) + c;" +
                              "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;" +
                            "}}";

            int shader = GLShader.createProgram(vertexShader, fragmentShader);
            if (shader == 0)
                return false;

            mShaderProgram = shader;
            // Stored for setMatrix, which uploads the model-view-projection matrix to this
            // location.
            hMatrixPosition = GLES20.glGetUniformLocation(shader, "u_mvp");

            return true;
        }

    }

}
