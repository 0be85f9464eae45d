// Stand-in for the JSR-184 class javax.microedition.m3g.Image2D: keeps format, size and the source pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    private int format;
    private int width;
    private int height;
    private byte[] pixels;

    /** pixels holds width x height pixels of the format's bytes each, rows top to bottom. */
    public Image2D(int format, int width, int height, byte[] pixels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
