// Stand-in for the JSR-184 class javax.microedition.m3g.CompositingMode: keeps its settings.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTestEnabled = true;
    private boolean depthWriteEnabled = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    /** mode is one of ALPHA (64), ALPHA_ADD (65), MODULATE (66), MODULATE_X2 (67), REPLACE (68); others throw IllegalArgumentException. */
    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending mode " + mode);
        }
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
