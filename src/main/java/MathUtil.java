/**
 * This class provides the mathematics support.
 */
public final class MathUtil {
    public static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static final float abs(float a) {
        return a < 0 ? -a : a;
    }

    public static final float min(float a, float b) {
        return a < b ? a : b;
    }

    public static final float max(float a, float b) {
        // On a tie, a is returned.
        return a >= b ? a : b;
    }

    public static final int min(int a, int b) {
	return a < b ? a : b;
    }

    /**
     * Runs a multiply-add step over the characters from last to first, letting int overflow wrap.
     * abs cannot make Integer.MIN_VALUE positive, but the 30-bit mask still yields 0 to
     * 1073741823. An empty string gives 0. For "a": key = 1013904223 + 97 = 1013904320, which is
     * below 2^30 and so returned unchanged.
     */
    public static final int hashString(String s) {
	int key = 0;
	int mult = 1664525;
	int inc  = 1013904223;
	for (int n = s.length(); n > 0; n = n - 1) {
	    key = key * mult + inc + s.charAt(n - 1);
	}
	return abs(key) & 0x3FFFFFFF; // keep the low 30 bits
    }

    // Intersects the line through (t1x, t1y) with direction (b1x, b1y) and
    // the line through (t0x, t0y) with direction (b0x, b0y); false if parallel.

    public static final boolean intersect(float t0x, float t0y,
                                          float t1x, float t1y,
                                          float b0x, float b0y,
                                          float b1x, float b1y,
                                          float[] result) {
	// u is the 2D cross product of the two directions. For (t0, b0) = ((0,0),(1,0)) and (t1, b1) =
	// ((1,1),(0,1)): u = -1, s = -1, and the result is (1, 0).
	float u = (b1x * b0y - b0x * b1y);
	if (u == 0) return false;
	float s = (t1y * b0x - t0y * b0x - t1x * b0y + t0x * b0y) / u;
	result[0] = t1x + b1x * s;
	result[1] = t1y + b1y * s;
	return true;
    }
    
    public static final float sqrt(float x) {
	return (float) Math.sqrt(x);
    }

    public static final void rotate(float[] r, float x, float y,
                                    float sin, float cos) {
	// Rotates (x, y) by the angle whose sine and cosine are passed; r needs at least two slots.
	r[0] = cos * x - sin * y;
	r[1] = sin * x + cos * y;
    }

    public static final void lerp(float[] r, float[] el, float[] er,
                                  float u) {
	// u = 0 gives er and u = 1 gives el. For el = (4,0), er = (0,0) and u = 0.25 the result is (1,
	// 0).
	r[0] = u * (el[0] - er[0]) + er[0];
	r[1] = u * (el[1] - er[1]) + er[1];
    }

    public static final void bezierPoint(float[] p0, float[] p1,
                                         float[] p2, float[] p3,
                                         float u, float[] r) {
	float[] b01 = new float[2]; // Level one
	float[] b11 = new float[2];
	float[] b21 = new float[2];
	float[] b02 = new float[2]; // Level two
	float[] b12 = new float[2];

	// Repeated lerps in this argument order put p3 at u = 0 and p0 at u = 1. r needs four slots:
	// the point, then the difference of the last two points, which lies along the curve's tangent.
	lerp(b01, p0, p1, u);
	lerp(b11, p1, p2, u);
	lerp(b21, p2, p3, u);
	lerp(b02, b01, b11, u);
	lerp(b12, b11, b21, u);

	lerp(r, b02, b12, u);
	r[2] = b12[0] - b02[0];
	r[3] = b12[1] - b02[1];
    }

    public static final float sin(float x) {
	return (float) Math.sin(x);
    }

    public static final float cos(float x) {
	return (float) Math.cos(x);
    }
    
/**
 * The atan() rational coefficients.
 */
    public static final float atanNumer[] = {
	-13.688769f,
	 20.505856f,
	 8.494624f,
	 0.837583f
    };
    /**
     * The trailing 1.0 makes the denominator quartic monic.
     */
    public static final float atanDenom[] = {
	41.066307f,
	86.15735f,
	59.578438f,
	15.024001f,
	1.0f
    };

    /* Offsets added back after the range reduction: 0, pi/6, pi/2, pi/3 */
    public static final float[] atanBase = {
         0.0f,
         0.5235987755982989f,
         1.5707963267948966f,
         1.0471975511965976f
    };

    // CORDIC tables; they are built here but not kept
    static {
	float[] powers = {1.0f, 2.0f, 4.0f, 8.0f, 16.0f, 32.0f, 64.0f, 128.0f,
	                  256.0f, 512.0f, 1024.0f, 2048.0f, 4096.0f};
	float[] angles = {0.7853982f, 0.4636476f, 0.24497867f, 0.12435994f,
	                  0.06241881f, 0.031239834f, 0.015623729f, 0.007812341f,
	                  0.0039062302f, 0.0019531226f, 0.0009765622f,
	                  0.00048828122f, 0.00024414062f};
	float[] gains = {1.0f, 0.70710677f, 0.6324555f, 0.613572f, 0.6088339f,
	                 0.60764825f, 0.6073518f, 0.60727763f, 0.6072591f,
	                 0.6072545f, 0.6072533f, 0.607253f, 0.60725296f};
    }

    public static final float evalNumer(float u) {
	// Horner evaluation of a cubic; atan passes u squared.
	return atanNumer[0] + u * (atanNumer[1] + u * (atanNumer[2] +
                                                       u * atanNumer[3]));
    }

    public static final float evalDenom(float u) {
	return atanDenom[0] + u * (atanDenom[1] + u * (atanDenom[2] +
                                                       u * (atanDenom[3] +
                                                            u * atanDenom[4])));
    }

    public static final float atan(float a) {
	boolean neg = a < 0.;
        int i = 0;
	float u;
	if (neg) u = -a; else u = a;
	// Above 1 the reciprocal is used and i becomes 2, so the result is taken from pi/2 downward.
	if (u > 1.0f) {
            i = 2;
	    u = 1.0f / u;
        }
	// Above tan(15 degrees) the argument is shifted by 30 degrees, so the polynomial only sees |u|
	// up to about 0.268.
	if (u > 0.2679492f) { // 0.2679491924311227 = 2 - sqrt(3)
	    i += 1;
	    // u = (sqrt(3) * u - 1) / (sqrt(3) + u)
	    u = (0.73205084f * u - 0.5f - 0.5f + u) / (1.7320508f + u);
	}
	float u2 = u * u;
	u += u * u2 * evalNumer(u2) / evalDenom(u2);
	// For i of 2 or 3 the reduced angle is subtracted from the base. For a = 2: u = 0.5, i = 3, u
	// becomes about -0.0600, the value 0.0600 is added to pi/3, giving about 1.1072.
	if (i > 1) u = -u;
	u += atanBase[i];
	if (neg) u = -u;
	return u;
    }
    

    public static final float atan2(float y, float x) {
        float ret;
        if (y == 0.0f && x == 0.0f) ret = 0.0f;
        else {
            float ya = (y < 0.0f ? -y : y);
            float xa = (x < 0.0f ? -x : x);
            // True when |x| is too small to change |y| in float, for example x = 0, so the result
            // is plus or minus pi/2.
            if (ya - xa == ya) {
                ret = y < 0.0f ? -1.5707964f : 1.5707964f;
            } else {
                // When |y| cannot change |x|, the angle is taken as 0 before the quadrant fix. For
                // y = 0 and x = -1 this gives pi.
                if (xa - ya == xa) {
                    ret = 0.0f;
                } else {
                    ret = atan(y / x);
                }
                // Moves atan(y/x) into the left half-plane: x = -1 and y = 1 give -pi/4 + pi =
                // 3pi/4.
                if (x <= 0.0f) {
                    if (y < 0.0f) ret -= 3.1415927f;
                    else ret += 3.1415927f;
                }
            }
        }
        return ret;
    }
}
