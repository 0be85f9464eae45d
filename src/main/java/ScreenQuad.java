/*
 * Draws a flat-coloured quad covering the viewport, for overlays. The constructor builds a
 * four-vertex triangle strip spanning -1..1 in x and y and a parallel camera whose view the quad
 * fills. setColor sets the vertex buffer's default colour and setBlendMode sets the compositing
 * blend. render replaces the Graphics3D camera with this one and draws the strip with no model
 * transform.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ScreenQuad {
   VertexBuffer vertexBuffer;
   IndexBuffer indexBuffer;
   Appearance appearance;
   Camera camera;

   public ScreenQuad() {
      // Vertex order top-left, bottom-left, top-right, bottom-right makes the strip form two
      // triangles covering the square.
      short[] vertices = new short[]{-1, 1, 0, -1, -1, 0, 1, 1, 0, 1, -1, 0};
      VertexArray positions = new VertexArray(4, 3, 2);
      positions.set(0, 4, vertices);
      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positions, 1.0F, null);
      // One strip of four indices starting at vertex 0.
      int[] indices = new int[]{4};
      this.indexBuffer = new TriangleStripArray(0, indices);
      this.appearance = new Appearance();
      this.appearance.setCompositingMode(new CompositingMode());
      this.camera = new Camera();
      this.camera.setParallel(1.0F, 1.0F, -1.0F, 1.0F);
   }

   public void setColor(int color) {
      this.vertexBuffer.setDefaultColor(color);
   }

   public void setBlendMode(int blendMode) {
      this.appearance.getCompositingMode().setBlending(blendMode);
   }

   public void setViewport(int x, int y, int width, int height) {
   }

   public void render(Graphics3D graphics3d) {
      graphics3d.setCamera(this.camera, null);
      graphics3d.render(this.vertexBuffer, this.indexBuffer, this.appearance, null);
   }
}
