// Stand-in for the JSR-184 class javax.microedition.m3g.Mesh: vertex buffer and submeshes with their appearances.
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = (IndexBuffer[]) submeshes.clone();
        this.appearances = appearances == null ? new Appearance[submeshes.length] : (Appearance[]) appearances.clone();
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void copyOwnState() {
        super.copyOwnState();
        appearances = (Appearance[]) appearances.clone();
    }
}
