/**
 * Plain holder for saved settings and progress; it has no behaviour. The per-track arrays have one
 * slot for each of the 6 tracks.
 */
public final class SaveData {
	public boolean vibrateOn;
	public int difficulty;
	public int lapsOption;
	public boolean controlsHelpPending;
	public int[] bestScores = new int[3];
	public int[] bestSpeeds = new int[3];
	public int[][] placements = new int[6][18];
	public int[] bestPoints = new int[6];
	public int[] bestTimes = new int[6];
	public int tierB;
	public int raceIndex;
	public int tierC;
	public int level;
	public int tierA;
	public boolean careerOver;
	public int coins;
	public boolean paused;
	public boolean dirty;
	public boolean nameEntered;
	public boolean musicOn;
	public char[] playerName = new char[6];
	public int musicLevel;
}
