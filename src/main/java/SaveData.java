/**
 * Plain holder for saved settings and progress; it has no behaviour. The part arrays are indexed
 * by the same 6 slots as slotLetters.
 */
public final class SaveData {
	public boolean vibrateOn;
	public int bestScore;
	public int lastScore;
	public boolean tutorialDone;
	public int[] statValues = new int[3];
	public int[] statMaxValues = new int[3];
	public int[][] partLevels = new int[6][18];
	public int[] partPrices = new int[6];
	public int[] partOwned = new int[6];
	public int lives;
	public int fuel;
	public int timer;
	public int level;
	public int speed;
	public boolean hardMode;
	public int coins;
	public boolean paused;
	public boolean dirty;
	public boolean soundOn;
	public boolean musicOn;
	public char[] slotLetters = new char[6];
	public int unlockedCount;
}
