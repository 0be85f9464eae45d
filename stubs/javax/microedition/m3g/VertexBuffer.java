// Stand-in for the JSR-184 class javax.microedition.m3g.VertexBuffer: keeps positions and the default colour.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float scale = 1.0f;
    private float[] bias = new float[3];
    private int defaultColor = 0xFFFFFFFF;

    /** bias null means (0, 0, 0). */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.scale = scale;
        this.bias = new float[3];
        if (bias != null) {
            System.arraycopy(bias, 0, this.bias, 0, 3);
        }
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
