// Stand-in for the JSR-184 class javax.microedition.m3g.SkinnedMesh: a Mesh (no skeleton, no skinning).
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
}
