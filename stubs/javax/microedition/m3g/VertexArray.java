// Stand-in for the JSR-184 class javax.microedition.m3g.VertexArray: keeps its values.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private int componentCount;
    private short[] values;

    /** componentSize is 1 (byte) or 2 (short) per component. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }

    void copyOwnState() {
        super.copyOwnState();
        values = (short[]) values.clone();
    }
}
