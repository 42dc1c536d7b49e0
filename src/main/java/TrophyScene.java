import javax.microedition.lcdui.Graphics;

/**
 * Shown on leaving the standings after a cup's sixth race: the cup's title and the player's place
 * in it. Select or back returns to the menu.
 */
public final class TrophyScene implements Screen {
	private App app;
	private int cup;
	private int rank;
	private Config menu;

	public TrophyScene(App app, int cup, int rank, Config menu) {
		this.app = app;
		this.cup = cup;
		this.rank = rank;
		this.menu = menu;
	}

	public void show() {
		this.app.setPosition(6, 0);
	}

	public void hide() {
	}

	public void paint2(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		if (App.flagImage != null) {
			g.drawImage(App.flagImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Cups 1 to 3 have the standings page titles 82 to 84.
		this.app.drawCenteredMessage(App.commandStack[81 + this.cup], 75, CarUpgradeMenu.font, 0xffffff);
		this.app.drawAlignedText(new String(App.gameState.playerName), App.screenWidth / 2, 130, 4, 8);
		this.app.drawAlignedText(App.commandStack[115] + this.rank, App.screenWidth / 2, 150, 4, 8);
		this.app.drawCancelSoftKey();
	}

	public void keyReleased(int key) {
	}

	public boolean keyPressed(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
		case 53:
		case -100:
			this.app.setScreen(this.menu);
			break;
		default:
			break;
		}
		return true;
	}

	public void keyRepeated(int key) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
		this.keyPressed(-6);
	}

	public void pointerDragged(int x, int y) {
	}
}
