// Stand-in for the JSR-184 class javax.microedition.m3g.TriangleStripArray: implicit indices from firstIndex.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private int firstIndex;
    private int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = (int[]) stripLengths.clone();
    }
}
