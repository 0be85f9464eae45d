// Stand-in for the JSR-184 class javax.microedition.m3g.Graphics3D: binds and releases a target; rendering draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    /**
     * Binds target (an lcdui Graphics or an Image2D). Binding while a target is bound throws
     * IllegalStateException; a null target throws NullPointerException.
     */
    public synchronized void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        this.target = target;
    }

    /** Releases the bound target; without one it does nothing. */
    public synchronized void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Keeps the camera and its transform (null = identity) for immediate mode rendering. */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.setIdentity();
        if (transform != null) {
            cameraTransform.set(transform);
        }
    }

    /** Draws nothing; without a bound target it throws IllegalStateException. */
    public void render(World world) {
        checkTarget();
    }

    /** Draws nothing; without a bound target it throws IllegalStateException. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        checkTarget();
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }
}
