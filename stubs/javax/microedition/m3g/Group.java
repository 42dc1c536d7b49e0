// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Group: an ordered
// list of child nodes. Nothing is drawn by this package.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private Vector<Node> children = new Vector<Node>();

    void duplicated() {
        super.duplicated();
        Vector<Node> old = children;
        children = new Vector<Node>();
        for (int i = 0; i < old.size(); i++) {
            Node child = (Node) old.elementAt(i).duplicate();
            child.parent = this;
            children.addElement(child);
        }
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or its ancestor");
            }
        }
        // Unlike JSR 184, which throws IllegalArgumentException, a World child is accepted.
        children.addElement(child);
        child.parent = this;
    }

    /** A node that is not a child of this group, or null, is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException();
        }
        return children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.elementAt(i).find(userID);
        }
        return found;
    }
}
