// Stand-in for the JSR-184 class javax.microedition.m3g.Camera: keeps the projection and builds its matrix.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private float[] params = new float[4];

    /** fovy in degrees, aspect = width / height, near and far clipping distances. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    /** fovy is the height of the view volume, aspect = width / height. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    /** Writes the projection matrix into transform (when not null) and returns the projection type. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float h;
            float w;
            float d = params[3] - params[2];
            if (projectionType == PERSPECTIVE) {
                h = (float) Math.tan(Math.toRadians(params[0]) / 2.0);
                w = params[1] * h;
                transform.set(new float[] {
                    1.0f / w, 0, 0, 0,
                    0, 1.0f / h, 0, 0,
                    0, 0, -(params[2] + params[3]) / d, -2.0f * params[2] * params[3] / d,
                    0, 0, -1, 0});
            } else if (projectionType == PARALLEL) {
                h = params[0];
                w = params[1] * h;
                transform.set(new float[] {
                    2.0f / w, 0, 0, 0,
                    0, 2.0f / h, 0, 0,
                    0, 0, -2.0f / d, -(params[2] + params[3]) / d,
                    0, 0, 0, 1});
            } else {
                transform.setIdentity();
            }
        }
        return projectionType;
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        projectionType = type;
        params = new float[] {fovy, aspectRatio, near, far};
    }
}
