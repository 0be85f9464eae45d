// Stand-in for the JSR-184 class javax.microedition.m3g.Texture2D: keeps its image.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    private Image2D image;

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }
}
