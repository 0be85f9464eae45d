// Stand-in for the JSR-184 class javax.microedition.m3g.Appearance: keeps its component objects.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /** Number of texture units this stand-in offers. */
    private static final int TEXTURE_UNITS = 2;

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    /** Nothing sets a texture, so this is null; index beyond the texture units throws IndexOutOfBoundsException. */
    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
