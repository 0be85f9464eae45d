// Stand-in for the JSR-184 class javax.microedition.m3g.Object3D (no animation engine).
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    /** No animation tracks are kept, so nothing changes; returns 0 (valid for any time). */
    public final int animate(int worldTime) {
        return 0;
    }

    /** Copies this object; a node's children are duplicated, every other reference is shared. */
    public final Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.copyOwnState();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Gives a fresh copy its own mutable state after the field-by-field clone. */
    void copyOwnState() {
    }
}
