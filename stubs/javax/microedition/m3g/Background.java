// Stand-in for the JSR-184 class javax.microedition.m3g.Background: keeps its settings, clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color = 0x00000000;
    private boolean colorClearEnabled = true;

    public int getColor() {
        return color;
    }

    public boolean isColorClearEnabled() {
        return colorClearEnabled;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
