// Stand-in (stubs/): Java implementation of VTM's native GLMatrix (renderer part, vtm-jni has no Linux build), as a Robolectric shadow for the start command and the tests.
package sollerix.test.vtm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow for the JNI methods of VTM's org.oscim.renderer.GLMatrix (library vtm-jni,
 * which exists only as Android/bionic .so files in the registry and cannot be loaded on a Linux
 * JVM). Pure Java, test-only: 4x4 float matrices in OpenGL column-major order (index = col * 4 + row),
 * each kept in a direct buffer so that GLMatrix.buffer sees the same values.
 */
@Implements(className = "org.oscim.renderer.GLMatrix", isInAndroidSdk = false)
public class ShadowGLMatrix {

    private static final Map<Long, FloatBuffer> MATRICES = new ConcurrentHashMap<>();
    private static final Map<Long, ByteBuffer> BYTES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static float[] read(long ptr) {
        float[] m = new float[16];
        FloatBuffer b = MATRICES.get(ptr).duplicate();
        b.position(0);
        b.get(m);
        return m;
    }

    private static void write(long ptr, float[] m) {
        FloatBuffer b = MATRICES.get(ptr).duplicate();
        b.position(0);
        b.put(m, 0, 16);
    }

    private static float[] identityArray() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1f;
        return m;
    }

    /** r = lhs * rhs (column-major). */
    private static float[] multiply(float[] lhs, float[] rhs) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float s = 0f;
                for (int k = 0; k < 4; k++) {
                    s += lhs[k * 4 + row] * rhs[col * 4 + k];
                }
                r[col * 4 + row] = s;
            }
        }
        return r;
    }

    /** Projects (x, y, z, 1) with the matrix and divides by w, in place at vec[off..off+2]. */
    private static void project3(float[] m, float[] vec, int off) {
        float x = vec[off], y = vec[off + 1], z = vec[off + 2];
        float w = x * m[3] + y * m[7] + z * m[11] + m[15];
        vec[off] = (x * m[0] + y * m[4] + z * m[8] + m[12]) / w;
        vec[off + 1] = (x * m[1] + y * m[5] + z * m[9] + m[13]) / w;
        vec[off + 2] = (x * m[2] + y * m[6] + z * m[10] + m[14]) / w;
    }

    /** Projects (x, y, 0, 1) with the matrix and divides by w. */
    private static void project2(float[] m, float[] src, int s, float[] dst, int d) {
        float x = src[s], y = src[s + 1];
        float w = x * m[3] + y * m[7] + m[15];
        dst[d] = (x * m[0] + y * m[4] + m[12]) / w;
        dst[d + 1] = (x * m[1] + y * m[5] + m[13]) / w;
    }

    @Implementation
    protected static long alloc() {
        // Handles here are counters from 1, not the memory addresses the native alloc returns.
        long ptr = NEXT.getAndIncrement();
        ByteBuffer bytes = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder());
        BYTES.put(ptr, bytes);
        MATRICES.put(ptr, bytes.asFloatBuffer());
        return ptr; // zero-filled, like calloc
    }

    @Implementation
    protected static ByteBuffer getBuffer(long ptr) {
        return BYTES.get(ptr).duplicate();
    }

    @Implementation
    protected static void delete(long ptr) {
        MATRICES.remove(ptr);
        BYTES.remove(ptr);
    }

    @Implementation
    protected static void set(long ptr, float[] m) {
        write(ptr, m);
    }

    @Implementation
    protected static void get(long ptr, float[] m) {
        System.arraycopy(read(ptr), 0, m, 0, 16);
    }

    @Implementation
    protected static void copy(long dst, long src) {
        write(dst, read(src));
    }

    @Implementation
    protected static void identity(long ptr) {
        write(ptr, identityArray());
    }

    @Implementation
    protected static void mul(long self, long other) {
        write(self, multiply(read(self), read(other)));
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        write(self, multiply(read(lhs), read(rhs)));
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        write(self, multiply(read(self), read(rhs)));
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        write(self, multiply(read(lhs), read(self)));
    }

    @Implementation
    protected static void strans(long self, long other) {
        float[] a = read(other);
        float[] t = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                t[row * 4 + col] = a[col * 4 + row];
            }
        }
        write(self, t);
    }

    @Implementation
    protected static void prj(long ptr, float[] vec3) {
        project3(read(ptr), vec3, 0);
    }

    @Implementation
    protected static void prj3D(long ptr, float[] vec3, int offset, int cnt) {
        float[] m = read(ptr);
        // same bounds as the native code: from offset * 3 up to cnt * 3
        for (int i = offset * 3; i < cnt * 3; i += 3) {
            project3(m, vec3, i);
        }
    }

    @Implementation
    protected static void prj2D(long ptr, float[] vec2, int offset, int cnt) {
        float[] m = read(ptr);
        for (int i = offset * 2, end = offset * 2 + cnt * 2; i < end; i += 2) {
            project2(m, vec2, i, vec2, i);
        }
    }

    @Implementation
    protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        float[] m = read(ptr);
        for (int i = 0; i < cnt; i++) {
            project2(m, src, (srcOffset + i) * 2, dst, (dstOffset + i) * 2);
        }
    }

    @Implementation
    protected static void setRotation(long ptr, float degrees, float x, float y, float z) {
        float a = (float) Math.toRadians(degrees);
        float s = (float) Math.sin(a);
        float c = (float) Math.cos(a);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1f && len != 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        float nc = 1f - c;
        float[] m = new float[16];
        m[0] = x * x * nc + c;
        m[1] = x * y * nc + z * s;
        m[2] = z * x * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = z * x * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
        m[15] = 1f;
        write(ptr, m);
    }

    @Implementation
    protected static void setScale(long ptr, float sx, float sy, float sz) {
        float[] m = identityArray();
        m[0] = sx;
        m[5] = sy;
        m[10] = sz;
        write(ptr, m);
    }

    @Implementation
    protected static void setTranslation(long ptr, float x, float y, float z) {
        float[] m = identityArray();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        write(ptr, m);
    }

    @Implementation
    protected static void setTransScale(long ptr, float tx, float ty, float scale) {
        float[] m = identityArray();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
        write(ptr, m);
    }

    @Implementation
    protected static void setValueAt(long ptr, int pos, float value) {
        if (pos >= 0 && pos < 16) {
            float[] m = read(ptr);
            m[pos] = value;
            write(ptr, m);
        }
    }

    @Implementation
    protected static void addDepthOffset(long ptr, int delta) {
        float[] m = read(ptr);
        m[10] *= 1f + delta / 2048f;
        write(ptr, m);
    }
}
