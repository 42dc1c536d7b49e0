/**
 * Sound slots: 0 is the menu music, 1 the hit sound. The main loop calls run() on every pass.
 */
public final class SoundManager {
	private static SoundManager instance;
	static SoundPlayer[] players = new SoundPlayer[2];
	private static final int[] volumes = { 0, 30, 70, 100 };

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public static SoundPlayer getPlayer(int slot) {
		return players[slot];
	}

	/**
	 * Fills an empty slot. The slot holds a player afterwards even when the file cannot be played.
	 */
	public void load(String path, boolean loop, int slot) {
		if (players[slot] == null) {
			players[slot] = new SoundPlayer(path, loop, slot);
		}
	}

	/**
	 * Loads the slot and starts it when sound is on; otherwise run() starts a looping sound once
	 * sound is on.
	 */
	public void play(String path, boolean loop, int slot) {
		this.load(path, loop, slot);
		if (soundOn()) {
			players[slot].start();
		}
	}

	/**
	 * Keeps looping music playing at the sound level (0 to 3 give volume 0, 30, 70, 100) while
	 * sound is on, and stopped otherwise.
	 */
	public void run() {
		for (int i = 0; i < players.length; ++i) {
			SoundPlayer player = players[i];
			if (player == null || !player.loop) {
				continue;
			}
			if (soundOn()) {
				player.setVolume(volumes[App.gameState.musicLevel]);
				player.start();
			} else {
				player.stop();
			}
		}
	}

	/** Sound is on: available this run, level 1 to 3, app not paused, device not silent. */
	private static boolean soundOn() {
		int level = App.gameState.musicLevel;
		return App.soundAvailable && level > 0 && level < 4 && !ErrorLog.muted && !Device.isMuted();
	}

	public void stopAll() {
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null) {
				players[i].release();
			}
		}
	}
}
