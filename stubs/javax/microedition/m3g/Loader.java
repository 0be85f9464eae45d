// Stand-in for the JSR-184 class javax.microedition.m3g.Loader: reads a subset of the M3G file format.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * The M3G subset that tools/make_m3g.py writes: uncompressed sections (scheme 0) with their
 * Adler-32 checksums, the Header object without external references, and the objects Group (9),
 * Image2D (10, immutable, no palette) and World (22, without active camera or background) without
 * animation tracks, user parameters, node transforms or node alignment. Anything else throws
 * IOException.
 */
public class Loader {
    private static final byte[] M3G_IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};

    private byte[] data;
    private int pos;
    /** Objects by file index: entry 0 is the null reference, entry 1 the header. */
    private Vector objects = new Vector();
    private Vector referenced = new Vector();

    private Loader(byte[] data) {
        this.data = data;
        pos = M3G_IDENTIFIER.length;
        objects.addElement(null);
    }

    /**
     * Reads the resource name through Class.getResourceAsStream and gives the M3G file's root
     * objects, those no other object references; a missing resource throws IOException.
     */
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
        byte[] data = bytes.toByteArray();
        if (!startsWith(data, M3G_IDENTIFIER)) {
            throw new IOException("not an M3G file");
        }
        Loader loader = new Loader(data);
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

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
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
        } else if (type == 9) {
            Group group = new Group();
            readGroup(group);
            return group;
        } else if (type == 10) {
            readObject3D();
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
            return new Image2D(format, width, height, pixels);
        } else if (type == 22) {
            World world = new World();
            readGroup(world);
            if (readInt() != 0 || readInt() != 0) {
                throw new IOException("world cameras and backgrounds are not supported");
            }
            return world;
        }
        throw new IOException("object type " + type + " is not supported");
    }

    /** Skips the Object3D fields: the user ID is not kept. */
    private void readObject3D() throws IOException {
        pos += 4; // user ID
        if (readInt() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        if (readInt() != 0) {
            throw new IOException("user parameters are not supported");
        }
    }

    private void readNode(Node node) throws IOException {
        readObject3D();
        if (readBoolean() || readBoolean()) {
            throw new IOException("node transforms are not supported");
        }
        node.setRenderingEnable(readBoolean());
        readBoolean(); // picking enable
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
