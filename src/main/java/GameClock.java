/**
 * Race clock in milliseconds that can be paused and set.
 */
public final class GameClock {
	public boolean running;
	private long base;
	private int stoppedAt;

	public final int now() {
		// While paused the frozen value is returned; while running, the time counts from base.
		return running ? (int) (System.currentTimeMillis() - base) : stoppedAt;
	}

	public final void reset() {
		setTime(0);
		running = true;
	}

	public final void pause() {
		stoppedAt = now();
		running = false;
	}

	public final void setTime(int time) {
		// Both fields are set, so the time is right whether the clock runs or is paused.
		base = System.currentTimeMillis() - time;
		stoppedAt = time;
	}
}
