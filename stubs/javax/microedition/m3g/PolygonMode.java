// Stand-in for the JSR-184 class javax.microedition.m3g.PolygonMode: keeps the front-face winding.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    private int winding = WINDING_CCW;

    public int getWinding() {
        return winding;
    }

    /** mode is WINDING_CCW or WINDING_CW; others throw IllegalArgumentException. */
    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != WINDING_CW) {
            throw new IllegalArgumentException("winding " + mode);
        }
        winding = mode;
    }
}
