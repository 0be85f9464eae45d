// Stand-in for the JSR-184 class javax.microedition.m3g.Loader: reads PNG images and a subset of the M3G file format.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

/**
 * The M3G subset: uncompressed sections (scheme 0) with their Adler-32 checksums, the Header object
 * without external references, and the objects Background (4), Camera (5), Group (9), Image2D (10,
 * immutable, no palette) and World (22) without animation tracks or node alignment. Anything else
 * throws IOException.
 */
public class Loader {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final byte[] M3G_IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};

    private byte[] data;
    private int pos;
    /** Objects by file index: entry 0 is the null reference, entry 1 the header. */
    private Vector objects = new Vector();
    private Vector referenced = new Vector();

    private Loader(byte[] data, int offset) {
        this.data = data;
        pos = offset;
        objects.addElement(null);
    }

    /** Reads the resource name through Class.getResourceAsStream; a missing resource throws IOException. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return load(bytes.toByteArray(), 0);
    }

    /** A PNG gives one Image2D; an M3G file gives its root objects, those no other object references. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (startsWith(data, offset, PNG_SIGNATURE)) {
            Image image = Image.createImage(data, offset, data.length - offset);
            int colorType = data.length > offset + 25 ? data[offset + 25] : 2;
            int format = colorType == 0 ? Image2D.LUMINANCE : colorType == 4 ? Image2D.LUMINANCE_ALPHA
                    : colorType == 6 ? Image2D.RGBA : Image2D.RGB;
            return new Object3D[] {new Image2D(format, image)};
        }
        if (!startsWith(data, offset, M3G_IDENTIFIER)) {
            throw new IOException("not an M3G or PNG file");
        }
        Loader loader = new Loader(data, offset + M3G_IDENTIFIER.length);
        while (loader.pos < data.length) {
            loader.readSection();
        }
        Vector roots = new Vector();
        for (int i = 2; i < loader.objects.size(); i++) {
            Object o = loader.objects.elementAt(i);
            if (!loader.referenced.contains(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        if (data.length - offset < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private void readSection() throws IOException {
        int start = pos;
        int scheme = readByte();
        int total = readInt();
        int uncompressed = readInt();
        int end = start + total - 4;
        if (scheme != 0) {
            throw new IOException("compressed sections are not supported");
        }
        if (total < 13 || end > data.length || uncompressed != total - 13) {
            throw new IOException("bad section length");
        }
        Adler32 adler = new Adler32();
        adler.update(data, start, total - 4);
        pos = end;
        if ((int) adler.getValue() != readInt()) {
            throw new IOException("section checksum mismatch");
        }
        pos = start + 9;
        while (pos < end) {
            int type = readByte();
            int length = readInt();
            int next = pos + length;
            objects.addElement(readObject(type));
            if (pos != next) {
                throw new IOException("object " + (objects.size() - 1) + " has a bad length");
            }
        }
        pos = end + 4;
    }

    private Object readObject(int type) throws IOException {
        if (type == 0) {
            if (objects.size() != 1) {
                throw new IOException("the header must be the first object");
            }
            pos += 2; // version number
            if (readBoolean()) {
                throw new IOException("external references are not supported");
            }
            pos += 8; // total file size, approximate content size
            while (readByte() != 0) {
                // authoring field, a null-terminated string
            }
            return "header";
        } else if (type == 4) {
            Background background = new Background();
            readObject3D(background);
            background.setColor(readByte() << 16 | readByte() << 8 | readByte() | readByte() << 24);
            if (readReference() != null) {
                throw new IOException("background images are not supported");
            }
            pos += 2 + 16; // image modes, crop rectangle
            background.setDepthClearEnable(readBoolean());
            background.setColorClearEnable(readBoolean());
            return background;
        } else if (type == 5) {
            Camera camera = new Camera();
            readNode(camera);
            int projection = readByte();
            if (projection == Camera.GENERIC) {
                Transform matrix = new Transform();
                matrix.set(readFloats(16));
                camera.setGeneric(matrix);
            } else {
                float[] p = readFloats(4);
                if (projection == Camera.PARALLEL) {
                    camera.setParallel(p[0], p[1], p[2], p[3]);
                } else {
                    camera.setPerspective(p[0], p[1], p[2], p[3]);
                }
            }
            return camera;
        } else if (type == 9) {
            Group group = new Group();
            readGroup(group);
            return group;
        } else if (type == 10) {
            int userID = readObject3DHeader();
            int format = readByte();
            boolean mutable = readBoolean();
            int width = readInt();
            int height = readInt();
            if (mutable || readInt() != 0) {
                throw new IOException("mutable or palette images are not supported");
            }
            byte[] pixels = new byte[readInt()];
            System.arraycopy(data, pos, pixels, 0, pixels.length);
            pos += pixels.length;
            Image2D image = new Image2D(format, width, height, pixels);
            image.setUserID(userID);
            return image;
        } else if (type == 22) {
            World world = new World();
            readGroup(world);
            world.setActiveCamera((Camera) readReference());
            world.setBackground((Background) readReference());
            return world;
        }
        throw new IOException("object type " + type + " is not supported");
    }

    /** Reads the Object3D fields; returns the user ID. User parameters are skipped. */
    private int readObject3DHeader() throws IOException {
        int userID = readInt();
        if (readInt() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        for (int count = readInt(); count > 0; count--) {
            pos += 4; // parameter ID
            pos += readInt(); // parameter value
        }
        return userID;
    }

    private void readObject3D(Object3D object) throws IOException {
        object.setUserID(readObject3DHeader());
    }

    private void readNode(Node node) throws IOException {
        readObject3D(node);
        if (readBoolean()) {
            float[] t = readFloats(3);
            float[] s = readFloats(3);
            float[] angleAxis = readFloats(4);
            node.setTranslation(t[0], t[1], t[2]);
            node.setScale(s[0], s[1], s[2]);
            node.setOrientation(angleAxis[0], angleAxis[1], angleAxis[2], angleAxis[3]);
        }
        if (readBoolean()) {
            Transform matrix = new Transform();
            matrix.set(readFloats(16));
            node.setTransform(matrix);
        }
        node.setRenderingEnable(readBoolean());
        node.setPickingEnable(readBoolean());
        pos += 1 + 4; // alpha factor, scope
        if (readBoolean()) {
            throw new IOException("node alignment is not supported");
        }
    }

    private void readGroup(Group group) throws IOException {
        readNode(group);
        for (int count = readInt(); count > 0; count--) {
            group.addChild((Node) readReference());
        }
    }

    /** Reads an object index; 0 is null, others must name an earlier object, which counts as referenced. */
    private Object readReference() throws IOException {
        int index = readInt();
        if (index < 0 || index >= objects.size() || index == 1) {
            throw new IOException("bad object reference " + index);
        }
        Object o = objects.elementAt(index);
        if (o != null) {
            referenced.addElement(o);
        }
        return o;
    }

    private float[] readFloats(int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = Float.intBitsToFloat(readInt());
        }
        return values;
    }

    private boolean readBoolean() throws IOException {
        int b = readByte();
        if (b > 1) {
            throw new IOException("bad boolean " + b);
        }
        return b == 1;
    }

    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private int readByte() throws IOException {
        if (pos >= data.length) {
            throw new IOException("unexpected end of data");
        }
        return data[pos++] & 0xFF;
    }
}
