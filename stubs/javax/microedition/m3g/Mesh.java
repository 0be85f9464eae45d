// Stand-in for the JSR-184 class javax.microedition.m3g.Mesh: the appearances of its submeshes.
package javax.microedition.m3g;

public class Mesh extends Node {
    /** One appearance per submesh; nothing builds a Mesh with submeshes. */
    private Appearance[] appearances = new Appearance[0];

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
