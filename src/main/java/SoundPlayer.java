import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound in one SoundManager slot. When the host cannot create or play the file, muted is set
 * and every call does nothing.
 */
public final class SoundPlayer {
	public boolean muted;
	boolean loop;
	private int slot;
	private Player player;
	private VolumeControl volume;

	public SoundPlayer(String path, boolean loop, int slot) {
		this.loop = loop;
		this.slot = slot;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			this.player = Manager.createPlayer(in, path.endsWith(".mid") ? "audio/midi" : "audio/amr");
			this.player.realize();
			if (loop) {
				this.player.setLoopCount(-1);
			}
			this.player.prefetch();
			this.volume = (VolumeControl) this.player.getControl("VolumeControl");
		} catch (Throwable t) {
			if (this.player != null) {
				this.player.close();
			}
			this.player = null;
		}
		this.muted = this.player == null;
	}

	public void setVolume(int level) {
		try {
			if (!this.muted && this.volume != null) {
				this.volume.setLevel(level);
			}
		} catch (Throwable t) {
		}
	}

	public void start() {
		try {
			if (!this.muted && this.player.getState() != Player.STARTED) {
				this.player.start();
			}
		} catch (Throwable t) {
		}
	}

	public void stop() {
		try {
			if (!this.muted) {
				this.player.stop();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Closes the player and empties its slot, so the next load creates a new one.
	 */
	public void release() {
		if (SoundManager.getPlayer(this.slot) == this) {
			SoundManager.players[this.slot] = null;
		}
		try {
			if (!this.muted) {
				this.muted = true;
				this.player.close();
			}
		} catch (Throwable t) {
		}
	}
}
