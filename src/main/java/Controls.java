/**
 * Steering settings. steerSensitivity scales the player's steering step; 1 is the plain step.
 */
public final class Controls {
	/**
	 * Multiplies each steering step in updatePlayer; 0 turns key steering off.
	 */
	public static float steerSensitivity = 1.0F;
}
