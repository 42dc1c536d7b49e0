// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Transform: a plain
// row-major 4x4 float matrix with the spec's arithmetic. Nothing is drawn by this package.
package javax.microedition.m3g;

public class Transform {

    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        // null gives the identity in this stub; JSR 184 throws NullPointerException.
        if (transform == null) {
            setIdentity();
        } else {
            System.arraycopy(transform.m, 0, m, 0, 16);
        }
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        mul(m, transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        float[] b = identity();
        b[3] = tx;
        b[7] = ty;
        b[11] = tz;
        mul(m, b);
    }

    public void postScale(float sx, float sy, float sz) {
        float[] b = identity();
        b[0] = sx;
        b[5] = sy;
        b[10] = sz;
        mul(m, b);
    }

    /** Angle in degrees about the axis (ax, ay, az), which need not be unit length. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] b = rotation(angle, ax, ay, az);
        if (b != null) {
            mul(m, b);
        }
    }

    public void invert() {
        float[] inv = new float[16];
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++) {
            inv[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
        // Gauss-Jordan elimination with partial pivoting
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            if (a[p * 4 + c] == 0.0F) {
                throw new ArithmeticException("Transform is not invertible");
            }
            for (int k = 0; k < 4; k++) {
                float t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = inv[c * 4 + k]; inv[c * 4 + k] = inv[p * 4 + k]; inv[p * 4 + k] = t;
            }
            float d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                inv[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c) {
                    float f = a[r * 4 + c];
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        inv[r * 4 + k] -= f * inv[c * 4 + k];
                    }
                }
            }
        }
        System.arraycopy(inv, 0, m, 0, 16);
    }

    /** Multiplies each 4-element column vector (x, y, z, w) of the array by this matrix, in place. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    static float[] identity() {
        return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    }

    /** a = a * b */
    static void mul(float[] a, float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
            }
        }
        System.arraycopy(r, 0, a, 0, 16);
    }

    /** Rotation matrix for angle (degrees) about an axis; null when the angle is zero. */
    static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return null;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0F - c;
        return new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1 };
    }
}
