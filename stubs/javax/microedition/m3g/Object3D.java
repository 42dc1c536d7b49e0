// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Object3D.
// Nothing is drawn by this package; animation changes nothing.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    /** This object if it has the ID, else the first match depth-first below it, else null. */
    public Object3D find(int userID) {
        // Checks only this object; JSR 184 also searches every object it references.
        return this.userID == userID ? this : null;
    }

    /** Copy of this object; a Group's children are duplicated too, other references are shared. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Called on a fresh shallow copy: subclasses replace the state that must not be shared. */
    void duplicated() {
    }

    /** Nothing is animated in this stand-in. */
    public int animate(int time) {
        return 0;
    }
}
