// Stand-in for the JSR-184 class javax.microedition.m3g.Image2D: keeps format, size and the source pixels.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format;
    private int width;
    private int height;
    /** An lcdui Image or a byte[] of pixels, as given. */
    private Object pixels;

    /** image is a javax.microedition.lcdui.Image; anything else throws IllegalArgumentException. */
    public Image2D(int format, Object image) {
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("image is not an lcdui Image");
        }
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
        pixels = image;
    }

    /** pixels holds width x height pixels of the format's bytes each, rows top to bottom. */
    public Image2D(int format, int width, int height, byte[] pixels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
