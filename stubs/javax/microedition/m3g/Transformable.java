// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Transformable:
// translation T, orientation R (angle-axis, degrees), scale S and general matrix M, composed
// as C = T R S M. Nothing is drawn by this package.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private float angle, ax, ay, az;   // orientation as last set or composed; axis unit or zero
    private float sx = 1.0F, sy = 1.0F, sz = 1.0F;
    private Transform matrix = new Transform();

    void duplicated() {
        super.duplicated();
        Transform t = new Transform();
        t.set(matrix);
        matrix = t;
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F && angle != 0.0F) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        this.angle = angle;
        if (len == 0.0F) {
            this.ax = this.ay = this.az = 0.0F;
        } else {
            this.ax = ax / len;
            this.ay = ay / len;
            this.az = az / len;
        }
    }

    /** R = Rnew * R (quaternion product, stored back as angle-axis) */
    public void preRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            if (angle != 0.0F) {
                throw new IllegalArgumentException("zero rotation axis");
            }
            return;
        }
        double h = Math.toRadians(angle) / 2.0;
        double s = Math.sin(h) / len;
        double x1 = ax * s, y1 = ay * s, z1 = az * s, w1 = Math.cos(h);
        h = Math.toRadians(this.angle) / 2.0;
        s = Math.sin(h);
        double x2 = this.ax * s, y2 = this.ay * s, z2 = this.az * s, w2 = Math.cos(h);
        double w = w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2;
        double x = w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2;
        double y = w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2;
        double z = w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2;
        double sinHalf = Math.sqrt(x * x + y * y + z * z);
        if (sinHalf < 1e-9) {
            this.angle = 0.0F;
            this.ax = this.ay = this.az = 0.0F;
        } else {
            this.angle = (float) Math.toDegrees(2.0 * Math.atan2(sinHalf, w));
            this.ax = (float) (x / sinHalf);
            this.ay = (float) (y / sinHalf);
            this.az = (float) (z / sinHalf);
        }
    }

    public void getOrientation(float[] angleAxis) {
        if (angleAxis.length < 4) {
            throw new IllegalArgumentException();
        }
        angleAxis[0] = angle;
        angleAxis[1] = ax;
        angleAxis[2] = ay;
        angleAxis[3] = az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    public void getScale(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** Sets M; null sets the identity. */
    public void setTransform(Transform transform) {
        matrix.set(transform);
    }

    /** C = T R S M */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postRotate(angle, ax, ay, az);
        transform.postScale(sx, sy, sz);
        transform.postMultiply(matrix);
    }
}
