// Stand-in for the JSR-184 class javax.microedition.m3g.Transform: a real 4x4 float matrix, row-major.
package javax.microedition.m3g;

public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix) {
        // A matrix array shorter than 16 fails here with ArrayIndexOutOfBoundsException in this
        // stub, whereas JSR-184 throws IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** this = this x transform */
    public void postMultiply(Transform transform) {
        float[] a = m;
        float[] b = transform.m;
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                r[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col]
                        + a[row * 4 + 2] * b[8 + col] + a[row * 4 + 3] * b[12 + col];
            }
        }
        m = r;
    }

    /** Multiplies from the right by a rotation of angle degrees about the axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        postMultiply(matrix(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1}));
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(matrix(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1}));
    }

    /** Inverts this matrix; a singular matrix throws ArithmeticException and stays unchanged. */
    public void invert() {
        float[] a = new float[16];
        float[] inv = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++) {
            inv[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException("matrix is not invertible");
            }
            for (int k = 0; k < 4; k++) {
                float tmp = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = tmp;
                tmp = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = tmp;
            }
            float p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row * 4 + col];
                if (row != col && f != 0.0f) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        inv[row * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        m = inv;
    }

    /** Multiplies each 4-component vector (x, y, z, w) packed in vectorArray by this matrix. */
    public void transform(float[] vectorArray) {
        // Trailing elements past the last whole group of four are left untouched here, whereas
        // JSR-184 throws IllegalArgumentException when the length is not a multiple of 4.
        for (int i = 0; i + 3 < vectorArray.length; i += 4) {
            float x = vectorArray[i], y = vectorArray[i + 1], z = vectorArray[i + 2], w = vectorArray[i + 3];
            for (int row = 0; row < 4; row++) {
                vectorArray[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
            }
        }
    }

    private static Transform matrix(float[] elements) {
        Transform t = new Transform();
        t.m = elements;
        return t;
    }
}
