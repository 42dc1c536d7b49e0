// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Node: parent link,
// rendering-enable flag and getTransformTo. Nothing is drawn by this package.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    void duplicated() {
        super.duplicated();
        parent = null;
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * Sets transform to the matrix that takes points from this node's coordinates to target's.
     * Returns false, leaving transform unchanged, when the two nodes are not in one tree.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        if (root() != target.root()) {
            return false;
        }
        Transform t = target.toRoot();
        t.invert();
        t.postMultiply(toRoot());
        transform.set(t);
        return true;
    }

    private Node root() {
        Node n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /** Product of the composite transforms from the root down to this node. */
    private Transform toRoot() {
        Transform t = new Transform();
        Transform c = new Transform();
        for (Node n = this; n != null; n = n.parent) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
        }
        return t;
    }
}
