import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Contains functionalities that are commonly used
 * with the geometry/model-based hierarchy.
 *
*/
public class SceneUtil
{
    /**
     * These static scratch objects are reused by every call, so these methods must not run on two
     * threads at once.
     */
    private static Transform scratchA = new Transform();
    private static Transform scratchB = new Transform();
    private static Transform scratchC = new Transform();
    private static Transform scratchD = new Transform();

    private static float[] clipBuffer = new float[4];


    private static Transform cameraTransform      = new Transform();
    private static Transform projectionTransform  = new Transform();
    private static Transform compositeTransform   = new Transform();
    private static Transform nodeTransform        = new Transform();
    private static float[]   homogeneousPoint     = new float[4];


    /**
    * Projects the given vertex into normalized device coordinates.
    *
    * All parameters are in fixed point 16.16 format
    *
    * The used camera must be attached to a scene graph, in order for
    * the projection to take into account the camera's world transform.
     *
     * @param vertex the 3D vertex
     * @param node   the node whose local space the vertex is in, or null for world space
     * @param camera the camera used for projecting the vertex
     * @param ndc    an array of size 2, containing the x and y
     *               NDC coordinates, or 0xFFFFFFF for a point behind the camera
    */
    public static void
    projectPoint(int[] vertex, Node node, World world, Camera camera, int[] ndc)
    {
        Transform cameraTransform       = SceneUtil.cameraTransform;
        Transform projectionTransform   = SceneUtil.projectionTransform;
        Transform compositeTransform    = SceneUtil.compositeTransform;

        // Builds P × V × M. With postMultiply the point passes right to left: node to world, world
        // to camera, then projection.
        compositeTransform.setIdentity();

        world.getTransformTo(camera, cameraTransform);
        camera.getProjection(projectionTransform);
        compositeTransform.postMultiply(projectionTransform);
        compositeTransform.postMultiply(cameraTransform);

        if(node != null)
        {
        	Transform nodeTransform = SceneUtil.nodeTransform;
	    
	    node.getTransformTo(world, nodeTransform);
	    compositeTransform.postMultiply(nodeTransform);  
        }
                
        float[] homogeneousPoint = SceneUtil.homogeneousPoint;
        
        homogeneousPoint[0] = FixedMath.toFloat(vertex[0]);
        homogeneousPoint[1] = FixedMath.toFloat(vertex[1]);
        homogeneousPoint[2] = FixedMath.toFloat(vertex[2]);
        homogeneousPoint[3] = 1.0f;
        
        compositeTransform.transform(homogeneousPoint);

        // Negative w means the point is behind the camera. A w of exactly 0 skips the divide and
        // returns raw x and y.
        if(homogeneousPoint[3] >= 0.0f)
        {
            if(homogeneousPoint[3] == 0.0f)
            {
                ndc[0] = FixedMath.toFixed(homogeneousPoint[0]);
                ndc[1] = FixedMath.toFixed(homogeneousPoint[1]);
            }
            else
            {
                // Divides once and multiplies twice. For example, w 2.0 gives 0.5, so clip x 1.0
                // becomes NDC 0.5.
                int inverseW = FixedMath.div(65536, FixedMath.toFixed(homogeneousPoint[3]));
                
                ndc[0] = FixedMath.mul(FixedMath.toFixed(homogeneousPoint[0]), inverseW);
                ndc[1] = FixedMath.mul(FixedMath.toFixed(homogeneousPoint[1]), inverseW);
            }
        }
        else
        {
            // This sentinel is checked by offsetPoint.
            ndc[0] = 0xFFFFFFF;
            ndc[1] = 0xFFFFFFF;
        }
    }


    /**
    * Converts normalized device coordinates into screen coordinates
    * within the given viewport.
     *
     * @param ndc     the XY NDC coordinates
     * @param screen  receives the XY screen coordinates
     * @param x       the left edge of the viewport
     * @param y       the top edge of the viewport
     * @param width   the width of the viewport
     * @param height  the height of the viewport
    */
    public static void
    offsetPoint(int[] ndc, int[] screen, int x, int y, int width, int height)
    {
        // The behind-camera sentinel passes through unchanged.
        if(ndc[0] != 0xFFFFFFF && ndc[1] != 0xFFFFFFF)
        {
            int hw = width>>1;
            int hh = height>>1;

            // NDC y points up and screen y down, hence the subtraction. hw is a plain int, so the
            // result is in pixels: viewport x 0, width 240 and NDC 0.5 (32768) give 120 + 60 =
            // 180.
            screen[0] = x + hw + FixedMath.mul(ndc[0], hw);
            screen[1] = y + hh - FixedMath.mul(ndc[1], hh);
        }
        else
        {
            screen[0] = 0xFFFFFFF;
            screen[1] = 0xFFFFFFF;
        }
    }
    
    /**
    * Helper method to apply the same compositing mode settings to a given node.
    *
    * If the node is a group, the same mode is applied recursively to its children,
    * as with the applyCompositing method. Other nodes are left unchanged.
    *
    * @param root
    * @param blending
    * @param depthTest
    * @param depthWrite
    * @param depthOffsetFactor
    * @param depthOffsetUnits
    *
    * @see #applyCompositing
    */
    public static void
    setCompositing(Node root,
                   int blending, boolean depthTest, boolean depthWrite,
                   float depthOffsetFactor, float depthOffsetUnits)
    {
        if(root instanceof Group)
        {
            // One CompositingMode is shared by every submesh below root, so changing it later
            // changes all of them.
            CompositingMode mode = new CompositingMode();
            
            mode.setBlending(blending);
            mode.setDepthTestEnable(depthTest);
            mode.setDepthWriteEnable(depthWrite);
            mode.setDepthOffset(depthOffsetFactor, depthOffsetUnits);

            applyCompositing((Group)root, mode);
        }
    }
    
    /**
    * Recursive method to apply this to an entire hierarchy.
    *
    * If a child is a mesh instance, the mode is applied to its submeshes directly.
    *
    * If a child is a group, the compositing mode is applied to all of its children.
    *
    * Other node types are ignored.
    */
    public static void
    applyCompositing(Group root, CompositingMode mode)
    {
        for(int n = 0; n < root.getChildCount(); n++)
        {
            Node child = root.getChild(n);
            
            if(child instanceof Group)
                applyCompositing((Group)child, mode);
            else if(child instanceof Mesh)
            {
                Mesh mesh = (Mesh)child;
                
                // Appearances shared with meshes outside root change too.
                for(int s = 0; s < mesh.getSubmeshCount(); s++)
                    mesh.getAppearance(s).setCompositingMode(mode);
            }
        }
    }
    
    /**
    * Recursive method to set the Image2D of the first texture of the
    * first Appearance of every mesh below the given group.
    *
    * If a child is a mesh instance, the texture is applied directly.
    *
    * If a child is a group, SceneUtil.setTexture is called recursively on it.
    */
    public static void
    setTexture(Group root, Image2D texture)
    {
        for(int n = 0; n < root.getChildCount(); n++)
        {
            Node child = root.getChild(n);
            Mesh mesh = null;

            if(child instanceof Group)
                setTexture((Group)child, texture);
            else if(child instanceof Mesh)
                mesh = (Mesh)child;
            else if(child instanceof SkinnedMesh)
                mesh = (Mesh)child;
            
            if(mesh != null)
                mesh.getAppearance(0).getTexture(0).setImage(texture);
        }
    }
    
    
    /**
     * Does the same as setTexture for a mixed list, but blending is applied only to direct Mesh
     * entries, not to groups.
     */
    public static void
    setTextures(Object[] roots, Image2D texture, boolean blending)
    {
        for(int i = 0; i < roots.length; i++)
        {
            Object root = roots[i];
            Mesh mesh = null;
            
            if(root instanceof Group)
                setTexture((Group)root, texture);
            else if(root instanceof Mesh)
                mesh = (Mesh)root;
            else if(root instanceof SkinnedMesh)
                mesh = (Mesh)root;
            
            if(mesh != null)
            {
                Appearance appearance = mesh.getAppearance(0);
                
                appearance.getTexture(0).setImage(texture);
                
                if(blending)
                    appearance.getCompositingMode().setBlending(CompositingMode.ALPHA);
            }
        }
    }
    
    
    /**
    * Recursive method that flips the front face winding of
    * the first Appearance of every Mesh in the scene graph.
    *
    * This method creates new duplicate Appearance and PolygonMode
    * objects, with new front face winding setting for the PolygonMode
    * objects, since the original Appearance/PolygonMode objects could
    * be shared (referenced multiple times).
    *
    * If root is a group, SceneUtil.flipWinding is called recursively
    * for all children.
    *
    * If root is a mesh instance, flip winding is directly applied.
    *
    * Other node types are ignored.
    */
    public static void
    flipWinding(Node root)
    {
        if(root instanceof Group)
        {
            Group group = (Group)root;

            for(int i = 0; i < group.getChildCount(); i++)
            {
                flipWinding(group.getChild(i));
            }
        }
        else if(root instanceof Mesh)
        {
            Mesh mesh = (Mesh)root;
            // Only appearance 0 is replaced; other submeshes keep their winding.
            Appearance app = (Appearance)mesh.getAppearance(0).duplicate();
            PolygonMode pm = (PolygonMode)app.getPolygonMode().duplicate();

            // Any winding other than CCW becomes CCW.
            if(pm.getWinding() == PolygonMode.WINDING_CCW)
            {
                pm.setWinding(PolygonMode.WINDING_CW);
            }
            else
            {
                pm.setWinding(PolygonMode.WINDING_CCW);
            }

            app.setPolygonMode(pm);
            mesh.setAppearance(0, app);
        }
    }
    
    
    
}
