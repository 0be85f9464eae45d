// Stand-in for the JSR-184 class javax.microedition.m3g.Background: keeps its settings, clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color = 0x00000000;
    private boolean colorClearEnabled = true;
    private boolean depthClearEnabled = true;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public boolean isColorClearEnabled() {
        return colorClearEnabled;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }
}
