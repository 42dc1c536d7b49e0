import javax.microedition.lcdui.Graphics;

/**
 * The race loading screen. show() starts a thread that loads the race step by step beside the
 * drawing loop (TrackScene takes ErrorLog.lock per phase and row); paint2 draws the progress.
 * When loading is done the race screen is set.
 */
public final class ScreenState implements Screen, Runnable {
	/** Track rows built so far, counted out of 20. */
	public static int progress;
	public App app;

	public ScreenState(App app) {
		this.app = app;
	}

	public static final void setProgress(int step) {
		progress = step;
	}

	public final void updateMessage() {
		progress = 0;
	}

	public final void show() {
		app.setPosition(0, 0);
		new Thread(this).start();
	}

	public final void run() {
		RaceScreen stage = app.stage;
		try {
			stage.initCameras();
			while (stage.carTracker.loadStep()) {
			}
			stage.startRace();
			while (stage.addNextCar()) {
			}
			while (stage.rotatedImages.renderNextFrame()) {
			}
			app.setScreen(stage);
		} catch (Throwable t) {
			ErrorLog.log("ScreenState.run", t);
		}
	}

	public final void hide() {
	}

	public final void paint2(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		if (App.flagImage != null) {
			g.drawImage(App.flagImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		app.drawProgressBar(g, App.screenWidth - 20, 60, 200, 0, MathUtil.min(progress, 20) * 5, false, false);
	}

	public final void keyReleased(int key) {
	}

	public final boolean keyPressed(int key) {
		return false;
	}

	public final void keyRepeated(int key) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}
}
