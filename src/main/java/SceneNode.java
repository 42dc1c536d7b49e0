/*
 * Linked-list entry pairing an M3G node and its transform with a 2D position; next points to the
 * following entry.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class SceneNode {
	public float posY;
	public Transform transform;
	public Node node;
	public SceneNode next;
	public float posX;
}
