import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Loads resources by their index in ResourcePaths.paths.
 */
public class ResourceLoader
{
    private String prefix;

    /** prefix goes before every path. */
    public ResourceLoader(String prefix)
    {
        this.prefix = prefix;
    }

    /** The resource's entry in ResourcePaths.resourceSizes; for color.dat that is the palette length. */
    public static int getResourceSize(int index)
    {
        return ResourcePaths.resourceSizes[index];
    }

    /** The resource's stream, or null when there is no such resource. */
    public InputStream openStream(int index)
    {
        return getClass().getResourceAsStream(prefix + ResourcePaths.paths[index]);
    }

    /** The decoded image, or null when it is missing or cannot be decoded. */
    public Image loadImage(int index)
    {
        try
        {
            return Image.createImage(openStream(index));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The Image2D that is the first root the Loader gives for the resource. */
    public Image2D loadImage2D(int index)
    {
        return (Image2D) load(index)[0];
    }

    /** The first Group among the file's roots, or null when it has none. */
    public Group loadGroup(int index)
    {
        Object3D[] roots = load(index);
        for (int i = 0; i < roots.length; i++)
        {
            if (roots[i] instanceof Group)
            {
                return (Group) roots[i];
            }
        }
        return null;
    }

    /**
     * The children of the file's World root, in order, taken out of the world so that they can be
     * added to other groups. Null when the file has no World root.
     */
    public Object3D[] loadWorldChildren(int index)
    {
        Object3D[] roots = load(index);
        for (int i = 0; i < roots.length; i++)
        {
            if (roots[i] instanceof World)
            {
                World world = (World) roots[i];
                Object3D[] children = new Object3D[world.getChildCount()];
                for (int j = 0; j < children.length; j++)
                {
                    Node child = world.getChild(0);
                    world.removeChild(child);
                    children[j] = child;
                }
                return children;
            }
        }
        return null;
    }

    /** The roots the Loader gives for the whole file. A missing or unreadable file is an error. */
    private Object3D[] load(int index)
    {
        try
        {
            return Loader.load(prefix + ResourcePaths.paths[index]);
        }
        catch (IOException e)
        {
            throw new RuntimeException(ResourcePaths.paths[index] + ": " + e);
        }
    }
}
