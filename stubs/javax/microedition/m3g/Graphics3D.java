// Stand-in for the JSR-184 class javax.microedition.m3g.Graphics3D: binds and releases a target; rendering draws no
// geometry, and a world only clears its viewport to its background colour.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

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
        if (target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            setViewport(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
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

    /** Immediate mode rendering draws nothing, so the camera and its transform are not kept. */
    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * Clears the viewport to the world's background colour (black without a background) unless
     * its colour clearing is off; draws no geometry. Without a bound target it throws
     * IllegalStateException.
     */
    public void render(World world) {
        checkTarget();
        Background background = world.getBackground();
        if ((background == null || background.isColorClearEnabled()) && target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            g.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
            g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        }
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
