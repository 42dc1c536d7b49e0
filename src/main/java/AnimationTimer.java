/**
 * Pausable millisecond counter: it counts while started and keeps its value while stopped.
 */
public final class AnimationTimer {
	private long startTime;
	private int elapsedMs;
	private boolean running;

	public void start() {
		if (!this.running) {
			// Backdating the start by the stored count makes a restarted timer continue from where
			// stop left it.
			this.startTime = System.currentTimeMillis() - this.elapsedMs;
			this.running = true;
		}
	}

	public void stop() {
		if (this.running) {
			this.elapsedMs = this.getElapsedMs();
			this.running = false;
		}
	}

	public int getElapsedMs() {
		if (this.running) {
			return (int) (System.currentTimeMillis() - this.startTime);
		}
		return this.elapsedMs;
	}

	public void setElapsedMs(int ms) {
		// Both fields are set, so the new value holds whether the timer is running or stopped.
		this.elapsedMs = ms;
		this.startTime = System.currentTimeMillis() - ms;
	}
}
