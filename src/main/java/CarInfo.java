/**
 * State of one car in the race simulation; plain data.
 */
public final class CarInfo {
	public float posX;
	public float posY;
	public float prevX;
	public float prevY;
	public float dist;
	public float prevDist;
	public float step;
	public float speed;
	public float lane;
	public float dirX;
	public float dirY;
	public float heading;
	public float roll;
	public float topSpeed;
	public float thrust;
	public float brake;
	public float grip;
	public float radius;
	public float yawRate;
	public float pivotX;
	public float pivotY;
	public float segLimit;
	public float headingBase;
	public float spinA;
	public float spinB;
	public float steerAngle;
	public float smoothY;
	public float rawY;
	public int segment;
	public int prevSegment;
	/**
	 * state is 1 on a straight, 2 before a fitted arc, 3 on the arc, 4 under player control and 5
	 * on a straight link.
	 */
	public int state;
	/**
	 * speedLevel 8 marks a car without gears.
	 */
	public int speedLevel;
	public int renderSlot;
	public int lapIndex;
	public int lapDelta;
	public int lapMark;
	public PathPoint pathLink;
}
