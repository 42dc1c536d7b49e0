// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Camera: keeps the
// projection and gives the spec's projection matrices. Nothing is drawn by this package.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;             // default: GENERIC with the identity matrix
    private float[] params = new float[4];  // fovy or height, aspect ratio, near, far

    void duplicated() {
        super.duplicated();
        params = params.clone();
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F) {
            throw new IllegalArgumentException();
        }
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
        if (height <= 0.0F || aspectRatio <= 0.0F) {
            throw new IllegalArgumentException();
        }
        set(PARALLEL, height, aspectRatio, near, far);
    }

    /** Writes fovy/height, aspect ratio, near, far (not for GENERIC) and returns the type. */
    public int getProjection(float[] params) {
        if (params != null && type != GENERIC) {
            if (params.length < 4) {
                throw new IllegalArgumentException();
            }
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return type;
    }

    /** Sets transform to the projection matrix and returns the type. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float[] m = new float[16];
            float near = params[2], far = params[3], d = far - near;
            if (type != GENERIC && d == 0.0F) {
                throw new ArithmeticException("near == far");
            }
            if (type == PERSPECTIVE) {
                float h = (float) Math.tan(Math.toRadians(params[0]) / 2.0);
                float w = params[1] * h;
                m[0] = 1.0F / w;
                m[5] = 1.0F / h;
                m[10] = -(near + far) / d;
                m[11] = -2.0F * near * far / d;
                m[14] = -1.0F;
                transform.set(m);
            } else if (type == PARALLEL) {
                m[0] = 2.0F / (params[1] * params[0]);
                m[5] = 2.0F / params[0];
                m[10] = -2.0F / d;
                m[11] = -(near + far) / d;
                m[15] = 1.0F;
                transform.set(m);
            } else {
                transform.setIdentity();
            }
        }
        return type;
    }

    private void set(int type, float p0, float aspectRatio, float near, float far) {
        this.type = type;
        params[0] = p0;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }
}
