// Stand-in for the JSR-184 class javax.microedition.m3g.Transformable: component transform T R and matrix M (no scale).
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float[] translation = new float[3];
    /** Orientation as a unit quaternion (x, y, z, w). */
    private float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    private Transform transform = new Transform();

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = quaternion(angle, ax, ay, az);
    }

    /** Writes angle (degrees) and axis; the identity orientation gives angle 0 and a zero axis. */
    private void getOrientation(float[] angleAxis) {
        float w = Math.max(-1.0f, Math.min(1.0f, orientation[3]));
        float s = (float) Math.sqrt(1.0f - w * w);
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        for (int i = 0; i < 3; i++) {
            angleAxis[i + 1] = s > 1e-6f ? orientation[i] / s : 0.0f;
        }
        if (s <= 1e-6f) {
            angleAxis[0] = 0.0f;
        }
    }

    /** Sets the general matrix M; null sets the identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    /** Gives C = T R M. */
    public void getCompositeTransform(Transform transform) {
        float[] angleAxis = new float[4];
        getOrientation(angleAxis);
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postRotate(angleAxis[0], angleAxis[1], angleAxis[2], angleAxis[3]);
        transform.postMultiply(this.transform);
    }

    void copyOwnState() {
        super.copyOwnState();
        translation = (float[]) translation.clone();
        Transform own = new Transform();
        own.set(transform);
        transform = own;
    }

    private static float[] quaternion(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return new float[] {0.0f, 0.0f, 0.0f, 1.0f};
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / len;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}
