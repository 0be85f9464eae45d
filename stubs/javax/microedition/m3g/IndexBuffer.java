// Stand-in for the JSR-184 class javax.microedition.m3g.IndexBuffer.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
