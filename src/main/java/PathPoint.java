/**
 * One point of the racing line, in a closed ring: its position, the track row it lies on, its
 * distance along that row and its signed offset from the centre line.
 */
public final class PathPoint {
	public float x;
	public float y;
	public int segment;
	public float alongDistance;
	public float signedDistance;
	public boolean passed;
	/**
	 * Walks over the ring stop when they come back to their starting point.
	 */
	public PathPoint next;
}
