// Stand-in for the JSR-184 class javax.microedition.m3g.SkinnedMesh: a Mesh with its skeleton group (no skinning).
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    private Group skeleton;

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        this.skeleton = skeleton;
    }
}
