// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.IndexBuffer.
// Nothing is drawn by this package.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
