// Stand-in for the JSR-184 class javax.microedition.m3g.TriangleStripArray: implicit indices from firstIndex.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private int firstIndex;
    private int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = (int[]) stripLengths.clone();
    }

    /** Three indices per triangle: a strip of n vertices holds n - 2 triangles. */
    public int getIndexCount() {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += (stripLengths[i] - 2) * 3;
        }
        return count;
    }
}
