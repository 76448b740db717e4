/*
 * Map layer that keeps one bitmap pinned to the centre of the map view. The constructor loads the
 * bitmap and derives a draw size from it. On its first update, the inner renderer builds a shader
 * program and a render bucket holding that bitmap. It then compiles the buckets whenever the
 * shared mUpdateBitmap flag is raised, either there or through updateBitmap(). Each update also
 * turns the screen centre into map coordinates, and render walks the buckets with a matrix built
 * from that position. If the bitmap fails to load, the buckets stay empty and nothing is compiled.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;

import android.opengl.GLES20;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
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

public class CrossOverlay extends Layer {
    /**
     * Null when loading fails; each use of it checks for that before touching it.
     */
    private final Bitmap mBitmap;
    /**
     * mUpdateBitmap asks the renderer to recompile its buckets on its next update; mInitialized
     * makes the renderer's one-time setup run only once.
     */
    private boolean mUpdateBitmap, mInitialized;
    /**
     * Bitmap size divided by DIVIDER; both stay 0 when the bitmap fails to load.
     */
    private int mWidth, mHeight;
    public CrossOverlay(ActivityMap map) {
        super(map.getMap());
        mRenderer = new LocationIndicator();
        mBitmap = SvgBitmap.createMapBitmap("map/map_cross", 45);
        if (null == mBitmap) {
            return;
        }
        // Integer division: a 90 px wide bitmap gives 90 / 8 = 11, and setMatrix later shifts by 4
        // * 11 = 44 px, about half the width.
        mWidth = mBitmap.getWidth() / DIVIDER;
        mHeight = mBitmap.getHeight() / DIVIDER;
        mInitialized = false;
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    /**
     * Only raises the flag; the recompile happens in the renderer's next update call.
     */
    public synchronized void updateBitmap() {
        this.mUpdateBitmap = true;
    }
    public class LocationIndicator extends LayerRenderer {
        private final Point mIndicatorPosition = new Point();
        /**
         * Program handle and the location of its u_mvp uniform, both filled by init.
         */
        private int mShaderProgram, hMatrixPosition;
        public final RenderBuckets buckets = new RenderBuckets();
        @Override
        public void update(GLViewport viewport) {
            // The flag is set before init, so this block runs once whatever init returns.
            if (!mInitialized) {
                mInitialized = true;
                init();
                // Cleared first so the bitmap bucket is the only one in the chain.
                buckets.clear();
                if (null != mBitmap) {
                    BitmapBucket bucket = new BitmapBucket(true);
                    bucket.setBitmap(mBitmap, mWidth, mHeight);
                    buckets.set(bucket);
                    // Makes the compile just below run in this same call.
                    mUpdateBitmap = true;
                }
            }
            if (mUpdateBitmap) {
                mUpdateBitmap = false;
                compile();
            }
            // A disabled layer is marked not ready so it is not drawn, but any pending compile
            // above has already run.
            if (!isEnabled()) {
                setReady(false);
                return;
            }
            setReady(true);
            // The screen centre in pixels is converted to map coordinates on every update, so
            // setMatrix keeps the bitmap under the centre while the map moves.
            viewport.fromScreenPoint(mMap.getWidth() / 2.0, mMap.getHeight() / 2.0, mIndicatorPosition);
        }
        /**
         * Readiness follows whether the buckets compiled; holding the bitmap's lock keeps this
         * from overlapping other code that locks the same bitmap.
         */
        protected synchronized void compile() {
            if (null == mBitmap) {
                return;
            }
            synchronized (mBitmap) {
                boolean compiled = buckets.compile(true);
                setReady(compiled);
            }
        }
        @Override
        public void render(GLViewport v) {
            MapPosition pos = mMap.getMapPosition();
            GLState.useProgram(this.mShaderProgram);
            GLState.blend(true);
            GLState.test(false, false);
            setMatrix(v, true);
            // Ratio of the viewport's scale to the map's current scale, passed to the renderers
            // that take a scale divisor.
            float div = (float) (v.pos.scale / pos.scale);
            RenderBucket bucket = buckets.get();
            // first is true while the flat matrix set above is loaded, and false after a type 6
            // bucket has switched to the view matrix.
            boolean first = true;
            // Each draw call returns the bucket to continue with, so the loop ends when the chain
            // runs out.
            while (bucket != null) {
                buckets.bind();
                if (!first && bucket.type != 6) {
                    setMatrix(v, true);
                    first = true;
                }
                switch (bucket.type) {
                    case 6:
                        if (first) {
                            setMatrix(v, false);
                            first = false;
                        }
                        bucket = TextureBucket.Renderer.draw(bucket, v, div);
                        break;
                    case 0:
                        bucket = LineBucket.Renderer.draw(bucket, v, div, buckets);
                        break;
                    case 2:
                        bucket = PolygonBucket.Renderer.draw(bucket, v, 1, true);
                        break;
                    case 3:
                        bucket = MeshBucket.Renderer.draw(bucket, v);
                        break;
                    case 7:
                        bucket = BitmapBucket.Renderer.draw(bucket, v, 1, 1);
                        break;
                    case 5:
                        bucket = HairLineBucket.Renderer.draw(bucket, v);
                        break;
                    case 1:
                        bucket = LineTexBucket.Renderer.draw(bucket, v, div, buckets);
                        break;
                    default:
                        // Unknown bucket types are skipped without drawing.
                        bucket = bucket.next;
                        break;
                }
            }
        }
        protected void setMatrix(GLViewport v, boolean flat) {
            setMatrix(v, flat, MapRenderer.COORD_SCALE);
        }
        protected void setMatrix(GLViewport v, boolean flat, float scale) {
            setMatrix(v.mvp, v, flat, scale);
        }
        protected void setMatrix(GLMatrix mtxCurrentLayer, GLViewport v,
                                 boolean flat, float scale) {
            // Offset from the viewport position in map units; multiplying by Tile.SIZE times the
            // scale turns it into pixels.
            double x = mIndicatorPosition.x - v.pos.x;
            double y = mIndicatorPosition.y - v.pos.y;
            double s = Tile.SIZE * v.pos.scale;
            // Shifted left and up by 4 * mWidth and 4 * mHeight; flat then multiplies by the
            // view-projection matrix, otherwise by the view matrix, and the result is uploaded to
            // u_mvp.
            v.mvp.setTransScale((float) (x * s - 4 * mWidth), (float) (y * s - 4 * mHeight), 1);
            v.mvp.multiplyLhs(flat ? v.viewproj : v.view);
            v.mvp.setAsUniform(this.hMatrixPosition);
        }
        /**
         * A zero id from createProgram means failure; the fields are assigned only on success.
         */
        private boolean init() {
            int shaderProgram = GLShader.createProgram(vShaderStr, fShaderStr);
            if (shaderProgram == 0) {
                return false;
            }
            this.mShaderProgram = shaderProgram;
            this.hMatrixPosition = GLES20.glGetUniformLocation(shaderProgram, "u_mvp");
            return true;
        }
    }

    /**
     * Vertex shader: scales a_pos by u_scale and u_phase before applying u_mvp, and passes the
     * unscaled a_pos on as v_tex.
     */
    private static final String vShaderStr = ""
            + "precision mediump float;"
            + "uniform mat4 u_mvp;"
            + "uniform float u_phase;"
            + "uniform float u_scale;"
            + "attribute vec2 a_pos;"
            + "varying vec2 v_tex;"
            + "void main() {"
            + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);" + "  v_tex = a_pos;" + "}";
    /**
     * Fragment shader: len is 1 minus the length of v_tex; with u_dir zero the colour is a fixed
     * colour times len, otherwise smoothstep bands are mixed with a weight chosen from the angle
     * between v_tex and u_dir.
     */
    private static final String fShaderStr = ""
            + "precision mediump float;"
            + "varying vec2 v_tex;"
            + "uniform float u_scale;"
            + "uniform float u_phase;"
            + "uniform vec2 u_dir;"
            + "void main() {"
            + "  float len = 1.0 - length(v_tex);"
            + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
            + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;"
            + "  } else {"
            + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
            + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
            + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
            + "  vec2 dir = normalize(v_tex);"
            + "  float d = 1.0 - dot(dir, u_dir);"
            + "   d = clamp(step(0.5, d), 0.4, 0.7);" + "  a = d * (a - (b + c)) + c;"
            + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;" + "}}";
    /**
     * Divisor applied to the bitmap size in the constructor.
     */
    private static final int DIVIDER = 8;
}
