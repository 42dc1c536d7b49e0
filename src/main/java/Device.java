/**
 * Device-specific settings the host offers.
 */
public final class Device {

    /** Set when the menu moves to another page; the canvas then ends that key press there. */
    public static boolean navigationLocked;

    /** Whether the device is in a silent profile; the emulator host has none. */
    public static final boolean isMuted() {
        return false;
    }

    public static final void lockNavigation() {
        // ErrorLog.keyPressed clears this before each key and skips keyReleased when it is set.
        navigationLocked = true;
    }
}
