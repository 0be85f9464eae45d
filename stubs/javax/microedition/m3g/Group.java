// Stand-in for the JSR-184 class javax.microedition.m3g.Group: an ordered child list, each node with one parent.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    /**
     * Adds child at the end. A child of this group stays where it is; null throws
     * NullPointerException; a World, this group, one of its ancestors or a node with another
     * parent throws IllegalArgumentException.
     */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child.parent == this) {
            return;
        }
        if (child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("child is a World or already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or one of its ancestors");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Detaches child; null or a node that is not a child of this group is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    void copyOwnState() {
        super.copyOwnState();
        Vector originals = children;
        children = new Vector();
        for (int i = 0; i < originals.size(); i++) {
            addChild((Node) ((Node) originals.elementAt(i)).duplicate());
        }
    }
}
