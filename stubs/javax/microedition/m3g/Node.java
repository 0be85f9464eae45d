// Stand-in for the JSR-184 class javax.microedition.m3g.Node: parent link, enable flags, transforms through the parents.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Gives the transform from this node's space to the target's space. Returns false when the two
     * nodes are not in one tree; a singular transform on the way throws ArithmeticException.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform fromThis = new Transform();
        Transform fromTarget = new Transform();
        if (toRoot(fromThis) != target.toRoot(fromTarget)) {
            return false;
        }
        fromTarget.invert();
        fromTarget.postMultiply(fromThis);
        transform.set(fromTarget);
        return true;
    }

    /** Sets transform to the composite from this node's space to its root's space; returns the root. */
    private Node toRoot(Transform transform) {
        Node root = this;
        if (parent == null) {
            transform.setIdentity();
        } else {
            root = parent.toRoot(transform);
        }
        Transform own = new Transform();
        getCompositeTransform(own);
        transform.postMultiply(own);
        return root;
    }

    void copyOwnState() {
        super.copyOwnState();
        parent = null;
    }
}
