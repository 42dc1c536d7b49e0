/*
 * Runs one race on screen, from setup through scoring to the return to the menu. initCameras
 * builds a rig of five cameras and loads the track into carTracker. startRace creates the
 * RaceSimulation, and addNextCar is then called until it returns false. Each frame, paint2 turns
 * the held keys into carSim inputs and advances the simulation, renders the M3G world through
 * App.g3D, and then draws the cockpit, HUD, menus and results in 2D. Key and pointer handlers
 * change a shared set of menu flags and menuSelection, which paint2, drawMenu and drawResults
 * read. Race time is clock time minus raceStartTime minus raceOffset, and each pause adds its
 * length to raceOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Main racing gameplay screen.
 * Manages 3D rendering, race simulation, input, HUD and cameras.
 */
public final class RaceScreen implements Screen {

	// ═══════════════════════════════════════════════════════════════
	//  FIELDS, GAME STATE
	// ═══════════════════════════════════════════════════════════════

	public boolean inactive = true;
	/**
	 * Set by startExiting. paint2 then counts exitTicks and calls exitToMenu on the fourth frame
	 * after this becomes true.
	 */
	public boolean finished;
	/**
	 * Consumed by paint3, which skips drawing its tiled panel for exactly one frame and clears the
	 * flag.
	 */
	public boolean skipFrame = false;
	/**
	 * True during the scripted warm-up frames at the start of paint2. While set, the horizon,
	 * track, cars and start lights are not rendered, and 2D overlays are skipped or drawn at
	 * 1000,1000.
	 */
	public static boolean cameraIntro = false;
	/**
	 * While true, paint2 ignores the measured frame gap and uses 1 / fixedFrameTime as the frame
	 * rate.
	 */
	public static boolean introRunning = false;

	/**
	 * Read only while introRunning is true. paint2 sets it to 0.5 at the start of the intro, which
	 * gives dt = 2 and frameSpeed = 20.
	 */
	public static float fixedFrameTime = 0.03F;
	/**
	 * Counts the 46 scripted intro frames (0..45). At 46 or more the intro is over and normal play
	 * runs.
	 */
	public int introStep = 0;
	/**
	 * Set by startRace and restartRace. While set, the 3D clear is skipped unless camera 4 is
	 * active, and after the HUD the whole screen is filled black once and the flag is cleared.
	 */
	public boolean needsClear = false;

	public static Image backgroundImage;

	/**
	 * Pre-rendered wheel frames, 44x44, built once by initRotatedImages and looked up by steer
	 * angle and tilt in drawRotatedImage.
	 */
	public RotationFrameCache rotatedImages;

	public boolean resultsVisible;

	public static int skyColor;
	public static int groundColor;

	/**
	 * Created by initCameras and added to App.world. exitToMenu detaches it and sets it to null.
	 */
	public static Group sceneRoot = null;
	/**
	 * Holds one Group per car, built by addNextCar. It is created lazily in startRace and dropped
	 * in exitToMenu.
	 */
	public static Group carRoot = null;

	// ═══════════════════════════════════════════════════════════════
	//  CONSTRUCTOR AND RESOURCE LOADING
	// ═══════════════════════════════════════════════════════════════

	public RaceScreen(App app) {
		// app must be assigned before initRotatedImages runs, because RotationFrameCache is built
		// with it.
		this.app = app;
		clock = new GameClock();
		loadImages();
		initRotatedImages();
		centerX = App.screenWidth / 2;
		// The 3D viewport is a column 240 pixels wide, centred on the screen. For example, a
		// 360-pixel-wide screen gives clipX = 180 - 120 = 60.
		App.clipX = centerX - 120;
		App.clipWidth = 240;
	}

	private Image tileImage;
	/**
	 * Rows of {minimum percent, prize}. finishRace scans every row and keeps the last one met, so
	 * a result of 72 meets 60 and 70 and pays 300.
	 */
	public static final int[][] percentGrades = {
			{60, 100}, {70, 300}, {85, 600}
	};
	/**
	 * Same {threshold, prize} layout as percentGrades, but compared against the checkpoint count
	 * in gameMode 1.
	 */
	public static final int[][] markGrades = {
			{30, 100}, {50, 300}, {70, 600}
	};
	/**
	 * Rows of {maximum ms, prize}, where a lower time is better. A finish of 78000 ms is at or
	 * under 90000 and 80000 but not 75000, so it pays 300.
	 */
	public static final int[][] timeGrades = {
			{90000, 100}, {80000, 300}, {75000, 600}
	};
	/**
	 * Indexed by the rank that finishRace computes from lapTargets. Index 0 means every target was
	 * beaten; 3 to 5 pay nothing.
	 */
	public static final int[] lapGradeBonus = {1800, 800, 300, 0, 0, 0};
	/**
	 * Career prize per finishing place minus one, for tier 0. rewardsFast and rewardsTop serve
	 * tiers 1 and 2.
	 */
	public static final int[] rewardsMid = {1500, 1000, 500, 0, 0, 0};
	public static final int[] rewardsFast = {5000, 2000, 1000, 0, 0, 0};
	public static final int[] rewardsTop = {10000, 5000, 2000, 0, 0, 0};
	/**
	 * Career points per finishing place minus one. 1st gives 10 and 6th gives 1.
	 */
	public static final int[] placementPoints = {10, 6, 4, 3, 2, 1};
	/**
	 * Each resource is loaded only while its field is null, so calling again fetches only what is
	 * still missing. Any exception ends the loading at that resource without a report, and the
	 * fields after it stay null.
	 */
	public final void loadImages() {
		try {
			if (tileImage == null) tileImage = Resources.loadImage("/hud/tile.png");
			if (debugFont == null) debugFont = new BitmapFont("/hud/font_debug.png", 0);
			if (rotateIcons == null) rotateIcons = Resources.loadImage("/hud/rotate_icons.png");
			if (wrongWayImage == null)
				wrongWayImage = Resources.loadImage("/hud/WrongWay.png");
			if (carBodyPart1 == null)
				carBodyPart1 = Resources.loadImage("/cars/carBody_part1.png");
			if (carBodyPart2 == null)
				carBodyPart2 = Resources.loadImage("/cars/carBody_part2.png");
			if (carBodyPart3a == null)
				carBodyPart3a = Resources.loadImage("/cars/carBody_part3_01.png");
			if (carBodyPart3b == null)
				carBodyPart3b = Resources.loadImage("/cars/carBody_part3_02.png");
			if (carBodyPart4 == null)
				carBodyPart4 = Resources.loadImage("/cars/carBody_part4.png");
			if (driverImage == null) driverImage = Resources.loadImage("/cars/driver_normal.png");
			if (panelTop == null) panelTop = Resources.loadImage("/hud/panel_top.png");
			if (panelBottom == null) panelBottom = Resources.loadImage("/hud/panel_bottom.png");
			if (speedPanel == null) speedPanel = Resources.loadImage("/hud/panel_speed.png");
			if (mirrorImage == null) mirrorImage = Resources.loadImage("/hud/CarMirror.png");
			if (fontSmall == null) fontSmall = Resources.loadImage("/hud/font_small.png");
			if (fontMiddle == null) fontMiddle = Resources.loadImage("/hud/font_middle.png");
			if (fontBig == null) fontBig = Resources.loadImage("/hud/font_big.png");
			if (tagImages == null) tagImages = Resources.loadImage("/hud/All_tag.png");
			if (keysImage == null) keysImage = Resources.loadImage("/menu/keys.png");
			if (keysTextImage == null) keysTextImage = Resources.loadImage("/menu/keys_text.png");
		} catch (Throwable e) {
		}
	}

	// ═══════════════════════════════════════════════════════════════
	//  RENDERING HELPERS
	// ═══════════════════════════════════════════════════════════════

	// Fills the given area with the tile image; the remaining parameters are not used.
	public final void renderTiledAreaHelper(Graphics graphics, int x, int y, int width, int height, int p5, int p6, boolean p7, boolean p8, boolean p9, boolean p10) {
		// The caller's clip is saved here and restored after the loop, so the panel cannot narrow
		// later drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int tileWidth = tileImage.getWidth();
		int tileHeight = tileImage.getHeight();
		// Clipping to the target rectangle cuts the last row and column of tiles at the edge. With
		// a 118-pixel width and a 32-pixel tile, columns start at 0, 32, 64 and 96, and the last
		// is cut at 118.
		graphics.setClip(x, y, width, height);
		for (int dx = 0; dx < width; dx += tileWidth) {
			for (int dy = 0; dy < height; dy += tileHeight) {
				graphics.drawImage(tileImage, x + dx, y + dy, 0);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	// ═══════════════════════════════════════════════════════════════
	//  PAINT METHODS
	// ═══════════════════════════════════════════════════════════════

	public final void paint3(Graphics g) {
		// Draws the tiled backing for whichever overlay is up: the finished notice, a confirmation
		// dialog, help, the pause menu or the results. The branch order gives finished the highest
		// priority.
		if (inactive) {
			return;
		}
		try {
			if (skipFrame) {
				skipFrame = false;
				return;
			}
			if (finished) {
				renderTiledAreaHelper(g, centerX - 64 + 5, 35, 118, 62, 50, 2, true, true, true, true);
			} else if (menuOpen) {
				if (confirmingExit || confirmingRestart) {
					renderTiledAreaHelper(g, centerX - 64 + 5, 35, 118, 72, 50, 2, true, true, true, true);
				} else if (helpOpen) {
					renderTiledAreaHelper(g, centerX - 74 + 5, 35, 138, 142, 80, 2, true, true, true, true);
				} else {
					renderTiledAreaHelper(g, centerX - 80 + 5, 35, 150, 142, 50, 2, true, true, true, true);
				}
			} else if (resultsVisible) {
				renderTiledAreaHelper(g, centerX - 90 + 5, 35, 170, 142, 50, 2, true, true, true, true);
			}
			// Counts only frames where a panel pass ran. An inactive screen or a skipped frame
			// does not count.
			activeTimer++;
		} catch (Throwable t) {
			ErrorLog.log("active.tick(gfx) paint(g)", t);
		}
	}
	// ═══════════════════════════════════════════════════════════════
	//  STEERING AND TURN HANDLING
	// ═══════════════════════════════════════════════════════════════

	public final void turnLeft() {
		// boostKeyHold gains the integer frameSpeed / 10 per call, and the steer amount is that
		// hold divided by frameSpeed / 20. Each call therefore adds about 2 whatever the frame
		// rate: with frameSpeed 305, the hold gains 30, the divisor is 15.25 and the amount is
		// about 1.97. paint2 decays the hold by 1 per frame, and the opposite hold is zeroed so a
		// direction change starts from nothing.
		boostKeyHold += frameSpeed / 10;
		carSim.applySteerLeft(boostKeyHold / (frameSpeed * 0.5F / 10.0F));
		brakeKeyHold = 0.0F;
	}

	/**
	 * Mirror of turnLeft, using brakeKeyHold for the right-hand accumulator.
	 */
	public final void turnRight() {
		brakeKeyHold += frameSpeed / 10;
		carSim.applySteerRight(brakeKeyHold / (frameSpeed * 0.5F / 10.0F));
		boostKeyHold = 0.0F;
	}

	public final void accelerate() {
		// Passes the current race time and whether musicLevel is 0. brake passes the same pair.
		carSim.startAccelerating(raceMs, App.gameState.musicLevel == 0);
	}

	public final void brake() {
		carSim.startBraking(raceMs, App.gameState.musicLevel == 0);
	}
	// ═══════════════════════════════════════════════════════════════
	//  EVENT HANDLING (keyPressed, keyReleased, pointer, cameras)
	// ═══════════════════════════════════════════════════════════════

	public final void keyReleased(int key) {
		if (app == null) return;
		if (carSim == null) return;
		// When carSim no longer reports the player as controlled, the race is over and keys drive
		// the two-row results menu. Row 0 continues and row 1 asks to restart.
		if (!carSim.isPlayerControlled()) {
			switch (key) {
				case -100:
				case -7:
					// The right soft key while the restart question is up backs out to the results
					// view, with the restart row still selected.
					if (confirmingRestart) {
						menuSelection = 1;
						resultsVisible = true;
						menuOpen = false;
						app.setPosition(1, 3);
						confirmingRestart = false;
						break;
					}
					startExiting();
					break;
				case -6:
				case -5:
				case 53:
					if (confirmingRestart) {
						handleSoftKey();
						break;
					}
					if (menuSelection != 0) {
						openRestartConfirm();
						break;
					}
					// In career mode, the six ranks are stored in column raceIndex of placements,
					// the prize is credited, and raceIndex moves on before the exit begins.
					if (gameMode == 3) {
						for (int si = 0; si < 6; ++si) {
							App.gameState.placements[si][App.gameState.raceIndex] = placementTimes[si];
						}
						App.gameState.coins += prizeAmount;
						App.gameState.raceIndex = App.gameState.raceIndex + 1;
					}
					startExiting();
					if (gameMode == 3) {
						if (app.menu == null) {
							app.menu = new Config(app);
						}
						app.menu.showScene(24);
						// Every sixth career race completes a tier, and i is the number of tiers
						// finished. For example, raceIndex 12 gives i = 2. The career ends when
						// the menu's rankOf reports more than 3 for that tier, or when a third
						// tier is done.
						if (App.gameState.raceIndex % 6 == 0) {
							app.menu.trophyPending = true;
							int i = App.gameState.raceIndex / 6;
							if (app.menu.rankOf(i) > 3 || i == 3) {
								App.gameState.careerOver = true;
							}
						}
						app.saveGame();
					}
					break;
				case -2:
				case 56:
					// The results menu has two rows, so both directions wrap. Adding 2 before
					// subtracting 1 keeps the up move from going below 0.
					menuSelection = (menuSelection + 1) % 2;
					break;
				case -1:
				case 50:
					menuSelection = ((menuSelection + 2) - 1) % 2;
					break;
				default:
					break;
			}
		} else if (!menuOpen) {
			// While racing with no menu, a key release acts once. Held steering and throttle come
			// from keyHeld in paint2.
			switch (key) {
				case -100:
				case -6:
					pauseGame();
					break;
				// The right soft key opens the pause menu straight into the exit question.
				// exitRequested makes a second right soft key resume the race instead of stepping
				// back.
				case -7:
					pauseGame();
					exitRequested = true;
					confirmingExit = true;
					break;
				case -4:
				case 54:
					turnRight();
					break;
				case -3:
				case 52:
					turnLeft();
					break;
				case -2:
				case 56:
					brake();
					break;
				case -1:
				case 50:
					accelerate();
					break;
				case 35:
					// The hash key cycles through the views 0 → 3 → 1 → 4 → 0. From the orbit view
					// 2 it returns to the view used before it.
					switch (cameraIndex) {
						case 0:
							setCameraIndex(3);
							break;
						case 1:
							setCameraIndex(4);
							break;
						case 2:
							setCameraIndex(previousCamera);
							break;
						case 3:
							setCameraIndex(1);
							break;
						case 4:
							setCameraIndex(0);
							break;
						default:
							break;
					}
					break;
				case 42:
					// The star key toggles the orbit view 2, remembering the view it replaced.
					if (cameraIndex != 2) {
						previousCamera = cameraIndex;
						setCameraIndex(2);
						break;
					}
					setCameraIndex(previousCamera);
					break;
				case 49:
					// The corner number keys (1, 3, 7 and 9) combine throttle or brake with a
					// steering impulse.
					accelerate();
					turnLeft();
					break;
				case 51:
					accelerate();
					turnRight();
					break;
				case 55:
					brake();
					turnLeft();
					break;
				case 57:
					brake();
					turnRight();
					break;
				default:
					break;
			}
		} else {
			// With the menu open, the right soft key backs out one layer at a time: first
			// exitRequested, then the exit question, then help, then the restart question.
			// Otherwise it resumes play.
			switch (key) {
				case -100:
				case -7:
					if (exitRequested) {
						resumeGame();
						break;
					}
					// Leaving the exit question puts the cursor on the exit row (4).
					if (confirmingExit) {
						confirmingExit = false;
						menuSelection = 4;
						break;
					}
					// Leaving help puts the cursor back on the help row (3).
					if (helpOpen) {
						helpOpen = false;
						app.setPosition(1, 2);
						menuSelection = 3;
						break;
					}
					if (confirmingRestart) {
						if (menuOpen) {
							menuSelection = 2;
						} else {
							menuSelection = 1;
						}
						confirmingRestart = false;
						// Sets resultsVisible from whether the leader is no longer racing, and
						// menuOpen to the opposite. The position is moved only when the results
						// view is shown.
						if (!(menuOpen = !(resultsVisible = !carSim.isPlayerControlled()))) {
							app.setPosition(1, 3);
						}
						break;
					}
					resumeGame();
					break;
				case -6:
				case -5:
				case 53:
					// Select keys act on the open menu through handleSoftKey. While help is open,
					// the left soft key does nothing, so only the right soft key leaves help.
					if (menuOpen) {
						if (helpOpen && key == -6) {
							break;
						}
						handleSoftKey();
						break;
					}
					pauseGame();
					break;
				case -4:
				case 54:
					if (!confirmingExit && !confirmingRestart && menuSelection == 1) {
						// The sound level wraps through 0..3. The +4 in the decrement keeps 0 from
						// going negative.
						setSoundLevel((App.gameState.musicLevel + 1) % 4);
					}
					break;
				case -3:
				case 52:
					if (!confirmingExit && !confirmingRestart && menuSelection == 1) {
						setSoundLevel((App.gameState.musicLevel + 4 - 1) % 4);
					}
					break;
				case -2:
				case 56:
					// The two confirmation dialogs have 2 entries; the main pause menu has
					// 5.
					menuSelection = (menuSelection + 1) % (confirmingExit | confirmingRestart ? 2 : 5);
					break;
				case -1:
				case 50:
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = (confirmingExit | confirmingRestart ? 2 : 5) - 1;
					}
					break;
				default:
					break;
			}
		}
		// Both key tables are checked at the same index, so a key matches its slot through either
		// code. This marks keyHeld for the matched slots, keyRepeated clears them, and paint2
		// reads the slots each frame.
		for (int i = 19; i >= 0; --i) {
			if ((key == app.altKeyCodes[i]) || (key == keyCodes[i])) {
				keyHeld[i] = true;
			}
		}
	}

	/**
	 * Clears keyHeld for every slot whose code in either table matches the key.
	 */
	public final void keyRepeated(int key) {
		if (app != null) {
			for (int i = 0; i < 20; ++i) {
				if (key == app.altKeyCodes[i] || key == keyCodes[i]) {
					keyHeld[i] = false;
				}
			}
		}
	}

	private void openRestartConfirm() {
		confirmingRestart = true;
		menuOpen = true;
		menuSelection = 1;
		resultsVisible = false;
		app.setPosition(1, 2);
	}

	/**
	 * No state changes on press. The method only reports whether the key is -100; all actions run
	 * in keyReleased.
	 */
	public final boolean keyPressed(int key) {
		if (app == null) return false;
		if (key == -100) {
			return true;
		}
		return false;
	}

	public static final void removeGroupRecursive(Group group) {
		if (group == null) return;
		try {
			// Children are removed from the last index down, so removals never shift a child that
			// has not been visited yet. Nested groups are emptied first.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				Node child;
				if ((child = group.getChild(i)) instanceof Group) {
					removeGroupRecursive((Group) child);
				}
				group.removeChild(child);
			}
			// Removes the group from App.world after it has been emptied. Any exception thrown
			// during the walk or this removal is swallowed.
			App.world.removeChild(group);
		} catch (Exception e) {
		}
	}

	/**
	 * The scene is torn down only when both carTracker and carSim exist. Otherwise the call just
	 * resets flags and marks the screen inactive.
	 */
	public final void exitToMenu() {
		cameraRig = null;
		inactive = true;
		resetFlags();
		menuOpen = false;
		// The order of teardown is: detach the roots, dispose the simulation, empty the world,
		// release the track, drop references, and collect garbage. A fresh World is created last
		// because App.world is set to null just before.
		if (carTracker != null && carSim != null) {
			App.world.removeChild(sceneRoot);
			App.world.removeChild(carRoot);
			carSim.dispose();
			carSim = null;
			removeGroupRecursive(App.world);
			carTracker.releaseTrack();
			carTracker = null;
			startLights = null;
			sceneRoot = null;
			cameraTransform = null;
			backgroundImage = null;
			App.collectGarbage();
			App.world = null;
			carRoot = null;
			System.gc();
			// The menu screen needs its sky panel image, so it is reloaded here if missing before
			// the screen switch.
			App.world = new World();
			System.gc();
			if (app.menu == null) {
				app.menu = new Config(app);
			}
			if (Config.skyPanelImage == null)
				Config.skyPanelImage = Resources.loadImage("/menu/menu_panel_sky.png");
			app.setScreen(app.menu);
		}
	}

	/**
	 * Resets exitTicks so paint2 counts from zero. The finished notice is then painted for a few
	 * frames before exitToMenu runs.
	 */
	public final void startExiting() {
		exitTicks = 0;
		finished = true;
		menuOpen = true;
	}
	// ═══════════════════════════════════════════════════════════════
	//  TICK / UPDATE METHODS
	// ═══════════════════════════════════════════════════════════════

	public final void updateCrashReplay(int gt) {
		// nGear is the playback time within the world's crash animation, and nCamTime is where
		// that crash type's clip ends.
		int nGear = 0, nCamTime = 0;
		// The pre-crash camera is saved only when a new crash begins (crashStartTime 0), and the
		// cockpit view is swapped for view 1 during the replay.
		if (carSim.collisionLevel != 0) {
			if (crashStartTime == 0) {
				cameraBeforeCrash = cameraIndex;
			}
			if (cameraIndex == 0) {
				setCameraIndex(1);
			}
			// A collision other than level 8 restarts the replay clock every frame it is reported.
			// Level 8 starts only when no replay is running and sets crashLock, which paint2 uses
			// to zero all inputs.
			if (carSim.collisionLevel != 8) {
				crashStartTime = gt;
				// A non-8 collision during a level-8 replay releases crashLock.
				if (crashType == 8 && crashStartTime > 0) {
					crashLock = false;
				}
			} else if (crashStartTime == 0) {
				crashLock = true;
				crashStartTime = gt;
			}
			crashType = carSim.collisionLevel;
		}
		if (crashStartTime > 0) {
			// Playback runs at 1.5 times real time from the clip's offset. For example, level 3,
			// 200 ms after the crash, gives 300 + 1100 = 1400, which is below the 1600 end, so the
			// world is animated to 1400.
			nGear = (int) (1.5F * (gt - crashStartTime));
			switch (crashType) {
				case 1:
					nCamTime = 400;
					break;
				case 2:
					nGear += 400;
					nCamTime = 800;
					break;
				case 3:
					nGear += 1100;
					nCamTime = 1600;
					break;
				case 4:
					nGear += 1600;
					nCamTime = 2100;
					break;
				case 5:
					nGear += 2400;
					nCamTime = 2900;
					break;
				case 6:
					nGear += 2900;
					nCamTime = 3400;
					break;
				case 8:
					nGear += 4800;
					nCamTime = 7000;
					break;
				default:
					break;
			}
			// Once the clip end is reached, the player model is reset on every later frame until
			// the replay ends. A type with no case has an end of 0 and resets at once.
			if (nGear < nCamTime) {
				App.world.animate(nGear);
			} else {
				carSim.resetPlayerModel();
				if (crashType == 8) {
					crashLock = false;
				}
			}
			// The camera is restored 500 animation units after the clip end. Because playback runs
			// at 1.5x, that is about 333 ms of race time.
			if (nGear >= nCamTime + 500) {
				crashStartTime = 0;
				setCameraIndex(cameraBeforeCrash);
			}
		}
	}

	/**
	 * The light sequence advances one step every 750 ms. animStart holds the last step shown and
	 * is -1 before the sequence begins.
	 */
	public final void updateStartLights(int gt) {
		if (lightsActive && tickStarted) {
			// animOrigin is captured on the first frame of the sequence, since startRace and
			// restartRace set animStart to -1.
			if (animStart == -1) {
				animOrigin = gt;
			}
			// While the menu is open, pauseStartTime is used in place of gt, so the lights freeze
			// during a pause.
			int animDt = (menuOpen ? pauseStartTime - raceOffset : gt - raceOffset) - animOrigin;
			startLights.animate(animDt);
			// A negative elapsed time, which can happen after a clock reset, is folded into
			// raceOffset so the sequence restarts from zero.
			if (!menuOpen && animDt < 0) {
				raceOffset += animDt;
				animDt = 0;
			}
			// The step is capped at one more than the last step shown. The light changes therefore
			// run one per frame and in order, even after a long stall.
			int nNewParent = animDt / 750;
			if (nNewParent > animStart + 1) {
				nNewParent = animStart + 1;
			}
			// The lamp meshes are the children of the third child of the first node in the lights
			// world.
			Group trackGroup = (Group) ((Group) startLights.getChild(0)).getChild(2);
			if (nNewParent != animStart) {
				if (animStart < 0 && nNewParent >= 0) {
					for (int i = 0; i < 5; i++) {
						trackGroup.getChild(i).setRenderingEnable(false);
					}
				} else if (animStart < 1 && nNewParent >= 1) {
					trackGroup.getChild(1).setRenderingEnable(true);
					trackGroup.getChild(3).setRenderingEnable(true);
				} else if (animStart < 3 && nNewParent >= 3) {
					trackGroup.getChild(0).setRenderingEnable(true);
				} else if (animStart < 4 && nNewParent >= 4) {
					trackGroup.getChild(4).setRenderingEnable(true);
				} else if (animStart < 5 && nNewParent >= 5) {
					trackGroup.getChild(2).setRenderingEnable(true);
				} else if (animStart < 6 && nNewParent >= 6) {
				} else if (animStart < 7 && nNewParent >= 7) {
					// Step 7, at 5250 ms, turns every lamp off, starts the race clock from gt and
					// vibrates. Step 8 then ends the sequence.
					for (int i = 0; i < 5; i++) {
						trackGroup.getChild(i).setRenderingEnable(false);
					}
					raceStarted = true;
					raceOffset = 0;
					raceStartTime = gt;
					app.vibrate();
				} else if (animStart < 8 && nNewParent >= 8) {
					lightsActive = false;
					raceStarted = true;
				}
			}
			animStart = nNewParent;
		}
	}

	/**
	 * Nothing is drawn once the race has finished. The three layouts differ in frame size, but
	 * menu rows are always 18 px apart starting at y 50, which is what the pointer hit-tests
	 * expect.
	 */
	public final void drawMenu() {
		int mx = App.screenWidth / 2;
		int mw = 0, mh = 0, mty = 0;
		if (finished) return;
		// Both confirmation dialogs share the 128x80 frame and differ only in the title string.
		if (confirmingExit || confirmingRestart) {
			mw = 128;
			mh = 80;
			app.drawFrameOnCanvas(mx - mw / 2, 30, mw, mh);
			app.drawSoftKeysAt(8, 7 + (mx - mw / 2), (App.screenHeight - 30) - mh + 3);
			drawMenuText(confirmingRestart ? App.commandStack[146] : App.commandStack[68], 27, true, true);
			drawMenuText(App.commandStack[31], 50, menuSelection == 0, false);
			drawMenuText(App.commandStack[32], 68, menuSelection == 1, false);
		} else if (helpOpen) {
			mw = 148;
			mh = 150;
			app.setPosition(0, 2);
			app.drawFrameOnCanvas(mx - mw / 2, 30, mw, mh);
			app.drawSoftKeysAt(8, 7 + (mx - mw / 2), (App.screenHeight - 30) - mh + 3);
			drawMenuText(App.commandStack[77], 27, true, true);
			app.drawImage(keysImage, (App.screenWidth - 66) / 2, 50);
			app.drawImageFrameScaled(App.screenWidth / 2 - 19 - 12, 54, keysTextImage, 21, 0, 7, 0);
			app.drawImageFrameScaled(App.screenWidth / 2 + 12, 54, keysTextImage, 21, 0, 7, 1);
			mty = 54 + keysImage.getHeight();
			app.drawAlignedText(App.commandStack[128], App.screenWidth / 2, mty, 4, 8);
			app.drawAlignedText(App.commandStack[129], App.screenWidth / 2, mty + 15, 4, 8);
		} else {
			mw = 160;
			mh = 150;
			app.drawFrameOnCanvas(mx - mw / 2, 30, mw, mh);
			app.drawSoftKeysAt(8, 7 + (mx - mw / 2), (App.screenHeight - 30) - mh + 3);
			int nKey = 0;
			switch (App.gameState.musicLevel) {
				case 0:
					nKey = 19;
					break;
				case 1:
					nKey = 49;
					break;
				case 2:
					nKey = 50;
					break;
				case 3:
					nKey = 51;
					break;
				default:
					break;
			}
			// Sound levels 0..3 map to the label strings 19, 49, 50 and 51. A level outside 0..3
			// falls back to string 0.
			String soundLabel = "" + App.commandStack[70] + " " + App.commandStack[nKey];
			drawMenuText(App.commandStack[21], 27, true, true);
			drawMenuText(App.commandStack[12], 50, menuSelection == 0, false);
			drawMenuText(soundLabel, 68, menuSelection == 1, false);
			// The sound row shows left and right arrow icons, lit while the LEFT/NUM4 or
			// RIGHT/NUM6 slots of keyHeld are set.
			if (menuSelection == 1) {
				app.drawSoftKeyIconsOnCanvas(mx - mw / 2, 72, mw, 21,
						keyHeld[1] || keyHeld[9], keyHeld[2] || keyHeld[11]);
			}
			drawMenuText(App.commandStack[121], 86, menuSelection == 2, false);
			drawMenuText(App.commandStack[123], 104, menuSelection == 3, false);
			drawMenuText(App.commandStack[69], 122, menuSelection == 4, false);
		}
	}

	public final void drawHud(int dist) {
		// Speed and gear are shown only in the cockpit views 0 and 3, where drawSpeedGauge draws
		// the panel behind them.
		if (cameraIndex == 0 || cameraIndex == 3) {
			int speed = (int) (MathUtil.abs(carSim.getSpeed(0)) * 50.0F);
			// A gear of -1 and a gear of 0 each use a dedicated glyph (frames 11 and 12). Higher
			// gears are drawn as digits.
			int gear = carSim.currentGear() - 1;
			app.drawDigits(App.screenWidth - 20, App.screenHeight - 14, fontSmall, 6, speed, 3, false);
			int gx = App.screenWidth - 10;
			int gy = App.screenHeight - 34;
			switch (gear) {
				case -1:
					app.drawImageFrame(gx, gy, fontMiddle, 8, 11);
					break;
				case 0:
					app.drawImageFrame(gx, gy, fontMiddle, 8, 12);
					break;
				default:
					app.drawDigits(gx, gy, fontMiddle, 8, gear, 1, false);
					break;
			}
		}
		int rank = carSim.getRank(0);
		app.drawDigits(10, 2, fontBig, 12, rank, 1, false);
		app.drawImageFrame(23, 2, fontSmall, 6, 10);
		app.drawDigits(29, 2, fontSmall, 6, carSim.carCount, 1, false);
		app.drawImageFrameScaled(16, 22, tagImages, 23, 0, 6, 2);
		// The lap shown is capped at lapTotal, so the finishing frame shows, for example, 3/3
		// rather than 4/3.
		int lap = (carSim.getLap(0) <= lapTotal) ? carSim.getLap(0) : lapTotal;
		int bx;
		app.drawDigits(bx = App.screenWidth / 2 - 6, -1, fontSmall, 6, lap, 1, false);
		app.drawImageFrame(bx += 8, -2, fontSmall, 6, 10);
		app.drawDigits(bx += 8, -1, fontSmall, 6, lapTotal, 1, false);
		app.drawImageFrameScaled(App.screenWidth / 2 - 19, 5, tagImages, 23, 0, 6, 5);
		// dist is in milliseconds and is shown as minutes:seconds:hundredths. For example, 83456
		// shows as 01:23:45.
		app.drawDigits(bx = App.screenWidth - 48, 2, fontSmall, 6, dist / 60000, 2, true);
		app.drawImageFrame(bx += 10, 1, fontMiddle, 8, 10);
		app.drawDigits(bx += 8, 2, fontSmall, 6, dist / 1000 % 60, 2, true);
		app.drawImageFrame(bx += 10, 1, fontMiddle, 8, 10);
		app.drawDigits(bx += 8, 2, fontSmall, 6, dist % 1000 / 10, 2, true);
		int best = carSim.getBestLap(0);
		// The best lap appears only in modes 3 and 4, and only once a lap has been completed.
		if ((gameMode == 3 || gameMode == 4) && best != 0) {
			app.drawDigits(bx = App.screenWidth - 50, 17, fontSmall, 6, best / 60000, 2, true);
			app.drawImageFrame(bx += 10, 16, fontMiddle, 8, 10);
			app.drawDigits(bx += 8, 17, fontSmall, 6, best / 1000 % 60, 2, true);
			app.drawImageFrame(bx += 10, 16, fontMiddle, 8, 10);
			app.drawDigits(bx += 8, 17, fontSmall, 6, best % 1000 / 10, 2, true);
			app.drawImageFrameScaled(App.screenWidth - 32, 31, tagImages, 23, 0, 6, 4);
			app.drawImageFrameScaled(App.screenWidth - 14, 31, tagImages, 23, 0, 6, 5);
		}
		// Mode-specific counters stay hidden during the start lights.
		if (lightsActive) return;
		switch (gameMode) {
			case 0:
				// resultValue is written here each frame, and finishRace grades that value.
				// drawHud must therefore have run before finishRace in the same frame. For
				// example, 37 of 40 marks gives 92.
				resultValue = (int) (100.0F * carSim.checkpointCount / carTracker.markCount);
				if (resultValue > 99) {
					resultValue = 99;
				}
				app.drawDigits(6, 32, fontMiddle, 8, resultValue, 2, true);
				app.drawImageFrameScaled(3, 48, tagImages, 23, 0, 6, 1);
				return;
			case 1:
				app.drawDigits(3, 32, fontMiddle, 8, resultValue = carSim.checkpointCount, 3, true);
				app.drawImageFrameScaled(3, 48, tagImages, 23, 0, 6, 1);
				return;
			case 2: {
				// Mode 2 counts down from 90 s. It holds at 90000 before the start and stops at
				// zero.
				int remaining = raceStarted ? 90000 - dist : 90000;
				if (remaining < 0) remaining = 0;
				app.drawDigits(3, 32, fontMiddle, 8, remaining / 60000, 2, true);
				app.drawImageFrame(19, 32, fontMiddle, 8, 10);
				app.drawDigits(27, 32, fontMiddle, 8, remaining / 1000 % 60, 2, true);
				app.drawImageFrame(43, 32, fontMiddle, 8, 10);
				app.drawDigits(51, 32, fontMiddle, 8, remaining % 1000 / 10, 2, true);
				app.drawImageFrameScaled(3, 48, tagImages, 23, 0, 6, 0);
				app.drawImageFrameScaled(22, 48, tagImages, 23, 0, 6, 3);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs once, when the player's lap passes lapTotal. It hands control to the AI, scores the run
	 * for the current mode and saves.
	 */
	public final void finishRace(int endTime) {
		app.setPosition(1, 3);
		int lapTime = carSim.getBestLap(0);
		crashStartTime = 0;
		carSim.resetPlayerModel();
		menuSelection = 0;
		this.finishTime = endTime;
		setCameraIndex(0);
		// Turning off player control is what sends later frames of paint2 to drawResults.
		carSim.setPlayerControl(false);
		int carIdx = -1;
		prizeAmount = 0;
		bonusPoints = 0;
		outOfRange = false;
		int slot = -1;
		switch (gameMode) {
			case 0:
				slot = 0;
				if (this.finishTime > 90000) {
					outOfRange = true;
					break;
				}
				// Over-time runs are flagged outOfRange and skip grading, so no prize is set.
				for (int i = 0; i < percentGrades.length; ++i) {
					if (resultValue >= percentGrades[i][0]) {
						prizeAmount = percentGrades[i][1];
					}
				}
				break;
			case 1:
				slot = 1;
				if (this.finishTime > 100000) {
					outOfRange = true;
					break;
				}
				for (int i = 0; i < markGrades.length; ++i) {
					if (resultValue >= markGrades[i][0]) {
						prizeAmount = markGrades[i][1];
					}
				}
				break;
			case 2:
				slot = 2;
				// Mode 2 grades the finish time itself, and no row met means outOfRange. The time
				// is kept in resultValue for the record check below.
				for (int i = 0; i < timeGrades.length; ++i) {
					if (this.finishTime <= timeGrades[i][0]) {
						prizeAmount = timeGrades[i][1];
					}
				}
				if (prizeAmount == 0) {
					outOfRange = true;
				}
				resultValue = this.finishTime;
				break;
			case 3:
				for (int i = 0; i < 6; ++i) {
					placementTimes[i] = carSim.getRank(i);
				}
				carIdx = App.gameState.raceIndex;
				// The tier is raceIndex / 6: stages 0-5 are tier 0, 6-11 tier 1 and 12-17 tier 2.
				// Tier 3 and up leaves prizeAmount at 0.
				switch (carIdx / 6) {
					case 0:
						prizeAmount = rewardsMid[placementTimes[0] - 1];
						break;
					case 1:
						prizeAmount = rewardsFast[placementTimes[0] - 1];
						break;
					case 2:
						prizeAmount = rewardsTop[placementTimes[0] - 1];
						break;
					default:
						break;
				}
				// For example, raceIndex 8 (tier 1) with the player 2nd gives prizeAmount =
				// rewardsFast[1] = 2000 and resultValue = placementPoints[1] = 6.
				resultValue = placementPoints[placementTimes[0] - 1];
				break;
			case 4:
				// Only the first six entries of carTrackOrder are scanned, and the last match
				// wins.
				for (int i = 0; i < 6; ++i) {
					if (carTrackOrder[i] == trackIndex) {
						carIdx = i;
					}
				}
				break;
			default:
				break;
		}
		if (gameMode == 4 || gameMode == 3) {
			// Lap records are kept per slot, where the slot is carIdx mod 6. For example,
			// raceIndex 8 uses slot 2, and an unknown carIdx falls back to slot 0.
			int cfgSlot = carIdx >= 0 ? carIdx % 6 : 0;
			if (lapTime < App.gameState.bestTimes[cfgSlot] || App.gameState.bestTimes[cfgSlot] == 0) {
				App.gameState.bestTimes[cfgSlot] = lapTime;
				int nRank = 5;
				// Counts the lap targets the time beats. Each target at or above lapTime lowers
				// nRank by one, from 5. A 62000 ms lap in slot 0 beats 67565, 73740 and 82327, so
				// nRank is 2 and the bonus is lapGradeBonus[2] = 300.
				for (int i = 0; i < 5; ++i) {
					if (lapTargets[cfgSlot][i] >= lapTime) {
						nRank--;
					}
				}
				bonusPoints = lapGradeBonus[nRank];
				// Only the gain over the slot's previous bonus is paid, so repeating an earned
				// grade adds no coins.
				if (App.gameState.bestPoints[cfgSlot] < bonusPoints) {
					App.gameState.coins += bonusPoints - App.gameState.bestPoints[cfgSlot];
					App.gameState.bestPoints[cfgSlot] = bonusPoints;
					rankChanged = true;
				}
			}
		}
		// For modes 0 to 2, only the amount above the stored best score is paid and shown. For
		// example, a stored best of 100 and a new prize of 300 pays 200 and stores 300.
		if (slot >= 0) {
			int maxTime = 0;
			if (slot == 0) maxTime = 90000;
			else if (slot == 1) maxTime = 100000;
			else maxTime = 90000;
			if (prizeAmount > App.gameState.bestScores[slot] && lapTime <= maxTime) {
				App.gameState.coins += prizeAmount - App.gameState.bestScores[slot];
				prizeAmount -= App.gameState.bestScores[slot];
				App.gameState.bestScores[slot] += prizeAmount;
			} else {
				prizeAmount = 0;
			}
			// In mode 2 a lower time is a better record, and a stored 0 means none yet. The other
			// modes keep the larger result.
			if (gameMode == 2) {
				int best = App.gameState.bestSpeeds[slot];
				if (best > resultValue || best == 0) {
					App.gameState.bestSpeeds[slot] = resultValue;
				}
			} else {
				if (App.gameState.bestSpeeds[slot] < resultValue && lapTime <= maxTime) {
					App.gameState.bestSpeeds[slot] = resultValue;
				}
			}
		}
		app.saveGame();
	}

	public final void drawResults(Graphics g, int gt) {
		drawBackdrop(g);
		// dist is race time since the start. Comparing it with finishTime gives the time since
		// finishing, which picks the view: 0 to 10 s keeps the cockpit gauge, 10 to 20 s uses view
		// 1, and after that the orbit view.
		int dist = gt - raceStartTime - raceOffset;
		int lapTime = carSim.getBestLap(0);
		// The results panel is shown unless the restart dialog covers it.
		resultsVisible = !confirmingRestart;
		if (resultsVisible) menuOpen = false;
		int state;
		if (dist - finishTime < 10000) {
			state = 1;
		} else if (dist - finishTime < 20000) {
			state = 2;
		} else {
			state = 3;
		}
		int mx = App.screenWidth / 2;
		switch (state) {
			case 1:
				drawSpeedGauge(g);
				break;
			case 2:
				if (cameraIndex != 1) {
					setCameraIndex(1);
				}
				break;
			case 3:
				if (cameraIndex != 2) {
					setCameraIndex(2);
				}
				break;
			default:
				break;
		}
		if (finished) return;
		// Rows are laid out 14 px apart, or 12 in career mode when a lap bonus also has to fit.
		// The two choice rows sit at 116 and 134, where the pointer handlers test 113–131 and
		// 131–149.
		if (resultsVisible) {
			app.drawFrameOnCanvas(mx - 90, 30, 180, 150);
			app.drawSoftKeysAt(8, 7 + (mx - 90), (App.screenHeight - 30) - 150 + 3);
			drawMenuText(App.commandStack[105], 26, true, true);
			int tY = 50;
			int tVal = 14;
			if (gameMode == 3) {
				String s = "" + App.commandStack[89] + " " + placementTimes[0];
				app.drawAlignedText(s, App.screenWidth / 2, 50, 4, 8);
				if (bonusPoints > 0) tVal -= 2;
			}
			if (gameMode == 2) {
				String s = "" + App.commandStack[73] + " " + App.formatTime(raceMs);
				app.drawAlignedText(s, App.screenWidth / 2, tY = 50 + tVal, 4, outOfRange ? 9 : 5);
			}
			if (gameMode != 4) {
				if (gameMode != 2) {
					String s = "" + App.commandStack[75] + " " + resultValue;
					app.drawText(s, App.screenWidth / 2, tY += tVal, 4);
				}
				if (gameMode != 3) {
					String s = "" + App.commandStack[76] + "" + prizeAmount;
					app.drawAlignedText(s, App.screenWidth / 2, tY += tVal, 4, 8);
				}
			}
			if (gameMode == 3 || gameMode == 4) {
				String s = "" + App.commandStack[73] + " " + App.formatTime(raceMs);
				app.drawText(s, App.screenWidth / 2, tY += tVal, 4);
			}
			if (gameMode == 1 || gameMode == 0) {
				String s = "" + App.commandStack[73] + " " + App.formatTime(raceMs);
				app.drawAlignedText(s, App.screenWidth / 2, tY += tVal, 4, outOfRange ? 9 : 5);
			}
			if (gameMode == 3 || gameMode == 4) {
				String s = "" + App.commandStack[74] + " " + App.formatTime(lapTime);
				app.drawText(s, App.screenWidth / 2, tY += tVal, 4);
			}
			if (bonusPoints > 0 && rankChanged) {
				String s = "" + App.commandStack[79] + "" + bonusPoints;
				app.drawAlignedText(s, App.screenWidth / 2, tY + tVal, 4, 8);
			}
			drawMenuText(App.commandStack[12], 116, menuSelection == 0, false);
			drawMenuText(App.commandStack[122], 134, menuSelection == 1, false);
		}
	}

	public final void clearKeys() {
		for (int i = 0; i < keyHeld.length; i++) {
			keyHeld[i] = false;
		}
	}

	/**
	 * Per-frame driver. It runs the intro, opens first-race help, checks for exit, maps inputs,
	 * steps the simulation, renders 3D, then draws the 2D layers and ends the race when the lap
	 * count passes lapTotal.
	 */
	public final void paint2(Graphics g) {
		if (inactive) {
			return;
		}
		if (ErrorLog.muted) return;
		boolean initSpawned = (introStep >= 46);
		if (!initSpawned) {
			// Frame 0 restarts the race and forces an immediate start at a fixed dt of 2, with
			// rendering hidden. Frames 1–14 drive left, frame 15 resets, frames 16–29 drive right,
			// frame 30 resets, frames 31–44 drive straight, and frame 45 restarts for real.
			if (introStep == 0) {
				restartRace();
				cameraIntro = true;
				introRunning = true;
				clock.reset();
				fixedFrameTime = 0.5F;
				int fakeUpdate = clock.now();
				raceStarted = true;
				raceOffset = 0;
				raceStartTime = fakeUpdate;
				lightsActive = false;
			} else if (introStep < 15) {
				accelerate();
				turnLeft();
			} else if (introStep == 15) {
				carSim.resetCars();
				for (int iRec = 0; iRec < carSim.carCount; iRec++) {
					CarInfo car = carSim.cars[iRec];
					car.smoothY = car.rawY;
				}
			} else if (introStep < 30) {
				accelerate();
				turnRight();
			} else if (introStep == 30) {
				carSim.resetCars();
				for (int iRec = 0; iRec < carSim.carCount; iRec++) {
					// This loop writes cars[0] on every pass, not cars[iRec]. Only the block
					// below has any lasting effect.
					CarInfo car = carSim.cars[0];
					car.smoothY = 0.0F;
				}
				{
					CarInfo car = carSim.cars[0];
					car.smoothY = car.rawY;
				}
			} else if (introStep < 45) {
				accelerate();
			} else if (introStep == 45) {
				cameraIntro = false;
				introRunning = false;
				restartRace();
				clock.reset();
			}
			introStep++;
		}
		// A pending saved flag opens the help page paused on the first race, then clears the flag
		// and saves so this happens once. It waits for the intro, whose resets close any menu.
		if (introStep >= 46 && App.gameState.controlsHelpPending) {
			pauseGame();
			helpOpen = true;
			exitRequested = true;
			App.gameState.controlsHelpPending = false;
			app.saveGame();
		}

		try {
			// Leave to the menu a few frames after finishing
			if (finished && exitTicks++ > 2) {
				clock.setTime(0);
				lastTickTime = clock.now();
				exitToMenu();
				return;
			}
		} catch (Throwable t) {
			ErrorLog.log("active.tick(gfx) terminate check", t);
		}

		// While the clock is paused, only the tiled overlay panel is drawn.
		if (!clock.running) {
			paint3(g);
			return;
		}

		int gameTickCount = clock.now();
		tickStarted = true;
		boolean isAnyInput = false;
		// A crash lock, the results view or the restart question zero all four inputs. Otherwise
		// each input is the OR of its keyHeld slots: DOWN, NUM8, NUM7, NUM9 brake; UP, NUM2, NUM1,
		// NUM3 accelerate; and the diagonals also feed left or right.
		if ((crashLock) || (resultsVisible) || (confirmingRestart)) {
			carSim.braking = (carSim.accelerating = carSim.steerLeft = carSim.steerRight = false);
		} else {
			isAnyInput = keyHeld[4] || keyHeld[13] || keyHeld[12] || keyHeld[14];
			carSim.braking = menuOpen ? false : (isAnyInput);
			isAnyInput = keyHeld[3] || keyHeld[7] || keyHeld[6] || keyHeld[8];
			carSim.accelerating = menuOpen ? false : (isAnyInput);
			isAnyInput = keyHeld[1] || keyHeld[9] || keyHeld[12] || keyHeld[6];
			carSim.steerLeft = menuOpen ? false : (isAnyInput);
			isAnyInput = keyHeld[2] || keyHeld[11] || keyHeld[8] || keyHeld[14];
			carSim.steerRight = menuOpen ? false : (isAnyInput);
		}
		if (menuOpen) {
			carSim.eventCode = 10;
		}
		// dt is the instantaneous frame rate from the gap since the last frame. For example, 33 ms
		// gives about 30.3.
		float dt = 1000.0F / (clock.now() - lastTickTime);
		// At each 200 ms boundary, frameSpeed becomes the average of the tenths-of-fps samples
		// from the last window. For example, samples of 300 and 310 give 305, which is 30.5 fps.
		// Before the first window it is 0 and dt is used instead.
		if (lastTickTime / 200 != clock.now() / 200) {
			frameSpeed = (fpsSamples > 0) ? fpsAccum / fpsSamples : 0;
			fpsSamples = 0;
			fpsAccum = 0;
		}
		fpsAccum += (int) (dt * 10.0F + 0.5F);
		fpsSamples++;
		if (introRunning) {
			dt = 1.0F / fixedFrameTime;
			frameSpeed = (int) (dt * 10.0F);
		}
		// While the player is driving, raceMs is 0 before the start, frozen at the pause moment
		// while the menu is open, and otherwise the elapsed time minus paused time. After the
		// finish it stays at finishTime.
		raceMs = (carSim.isPlayerControlled()) ? (raceStarted ? (menuOpen) ? pauseStartTime - raceStartTime - raceOffset : gameTickCount - raceStartTime - raceOffset : 0) : finishTime;
		try {
			try {
				// The simulation advances while the race has started and either no menu is open,
				// or the restart question is shown over the results.
				carSim.update(cameraIndex, (frameSpeed != 0) ? frameSpeed / 10.0F : dt, (raceStarted) && (!(menuOpen) || (confirmingRestart) && !(carSim.isPlayerControlled())), (menuOpen) || (resultsVisible) || (App.gameState.musicLevel == 0), raceMs, !(crashLock));
			} catch (Throwable t) {
				ErrorLog.log("active.tick(gfx) carsAI.tick", t);
			}
		} catch (Throwable t2) {
			throw t2;
		}
		float maxDist = 0.0F;
		// The far distance per view is passed to drawHorizon. View 4 has no case and passes 0.
		switch (cameraIndex) {
			case 0:
				maxDist = 26.0F;
				break;
			case 1:
				maxDist = 26.0F;
				break;
			case 2:
				maxDist = 24.0F;
				break;
			case 3:
				maxDist = 26.0F;
				break;
			default:
				break;
		}
		try {
			if (!cameraIntro) {
				app.drawHorizon(maxDist);
			}
		} catch (Throwable t) {
			ErrorLog.log("active.tick(gfx) drawHorizont", t);
		}
		int sX = App.screenWidth / 2;
		// The cockpit views 0 and 3 leave 15 px at the top for the panel, and the viewport height
		// is capped at 320. For example, a 240x320 screen in view 0 gives clipY 15 and height 305.
		int yOff = cameraIndex != 0 && cameraIndex != 3 ? 0 : 15;
		if (320 >= App.screenHeight - yOff) {
			App.clipY = yOff;
			App.clipHeight = App.screenHeight - yOff;
		} else {
			App.clipY = 0;
			App.clipHeight = 320;
		}
		try {
			App.g3D.bindTarget(g);
		} catch (Throwable t) {
			ErrorLog.log("active.tick(gfx) app.gfx3d.bindTarget( g )", t);
		}
		try {
			App.g3D.setViewport(App.clipX, App.clipY, App.clipWidth, App.clipHeight);
			if (((cameraIndex == 4) || !(needsClear)) && !(cameraIntro)) {
				App.g3D.clear(App.world.getBackground());
			}
			// The order matters. A crash replay may switch cameras, updateSteering then places the
			// camera, updateViewRange reads the new orbit, and only then is the camera transform
			// fetched for rendering.
			updateCrashReplay(raceMs);
			updateSteering(dt);
			updateViewRange();
			App.world.getActiveCamera().getTransformTo(App.world, cameraTransform);
			App.g3D.setCamera(App.world.getActiveCamera(), cameraTransform);
		} catch (Throwable t) {
		}
		try {
			if (!(cameraIntro)) {
				float[] dispY = {0.0F, 0.0F};
				float[] segTrail = {0.0F, 0.0F};
				carSim.getPosition(dispY, 0);
				carSim.getDirection(segTrail, 0);
				// renderVisible draws from the player's segment and distance, using the offsets
				// updateViewRange just chose.
				carTracker.renderVisible(carSim.getSegment(0), carSim.getDistance(0), skyOffsetX, skyOffsetY);
				carTracker.renderMarks(dispY, segTrail, MathUtil.max(skyOffsetX, skyOffsetY));
			}
		} catch (Throwable t) {
		}
		// updateStartLights also runs when the 3D block above has failed, so the start-light sequence
		// keeps time.
		updateStartLights(gameTickCount);
		// The simulation receives the segment range the track drew this frame.
		carSim.rangeStart = carTracker.visibleStart;
		carSim.rangeEnd = carTracker.visibleEnd;
		// Each steering accumulator decays by 1 per frame and never goes below zero.
		if (boostKeyHold <= 0.0F) {
			boostKeyHold = 0.0F;
		} else {
			boostKeyHold -= 1.0F;
		}
		if (brakeKeyHold <= 0.0F) {
			brakeKeyHold = 0.0F;
		} else {
			brakeKeyHold -= 1.0F;
		}
		if (!(cameraIntro)) {
			carSim.renderCars();
		}
		if (lightsActive && !(cameraIntro)) {
			renderStartLights(g);
		}
		try {
			App.g3D.releaseTarget();
		} catch (Throwable t) {
			ErrorLog.log("active.tick(gfx) releaseTarget", t);
		}
		// The camera is cleared after the target is released, so no Camera reference is held
		// between frames.
		App.g3D.setCamera(null, null);
		paint3(g);
		if (carSim.isPlayerControlled()) {
			drawSpeedGauge(g);
			if (!(menuOpen)) {
				drawTurnSign();
			}
			if (!cameraIntro) {
				drawHud(raceMs);
			}
			// drawHud has already updated resultValue above, which finishRace grades.
			if ((carSim.getLap(0)) > lapTotal) {
				finishRace(raceMs);
			}
			if (needsClear) {
				g.setColor(0);
				g.fillRect(0, 0, App.screenWidth, App.screenHeight);
				needsClear = false;
			}
		} else {
			drawResults(g, gameTickCount);
		}
		// While the finished notice is shown, the menu is not drawn and lastTickTime is not
		// advanced.
		if (finished) {
			app.drawFrameOnCanvas(sX - 64, 30, 128, 70);
			drawMenuText(App.commandStack[144], 50, false, false);
			drawMenuText(App.commandStack[145], 68, false, false);
			return;
		}
		if (menuOpen) {
			drawMenu();
		}
		// Stored for the next frame's dt and for the 200 ms window check.
		lastTickTime = gameTickCount;
	}

	public final void resetFlags() {
		finished = false;
		rankChanged = false;
	}

	/**
	 * Clears the speed and steering smoothing and every held key, then restarts the clock. Setting
	 * lastTickTime last means the first dt spans only the time since this call.
	 */
	public final void show() {
		lastSpeed = 0.0F;
		lastSpeedDelta = 0.0F;
		for (int i = yawHistory.length - 1; i > 0; i--) {
			yawHistory[i] = 0.0F;
		}
		steerAngle = 0.0F;
		resetFlags();
		this.app.vibrate();
		for (int i = 19; i >= 0; i--) {
			keyHeld[i] = false;
		}
		clock.reset();
		inactive = false;
		lastTickTime = clock.now();
	}

	/**
	 * Pauses the clock, and opens the pause menu only if the player is still racing with no menu
	 * open.
	 */
	public final void hide() {
		clock.pause();
		if (carSim != null && !(menuOpen) && (carSim.isPlayerControlled())) pauseGame();
	}

	/**
	 * The wrong-way image takes precedence over the turn icon.
	 */
	public final void drawTurnSign() {
		if ((carSim.isFacingBackwards()) && !(cameraIntro)) {
			app.drawImage(wrongWayImage, App.screenWidth / 2 - 27, 90);
			return;
		}
		// The value picks an icon frame by magnitude: above 30 gives 1, 15–30 gives 3, 5–15 gives
		// 5, and the negative bands give 6, 4 and 2. Within ±5 no icon is drawn; for example, 20
		// gives frame 3.
		float fC = carSim.updateGearLimit();
		int fTargetImg = 0;
		if (fC > 30.0F) {
			fTargetImg = 1;
		} else if (fC > 15.0F) {
			fTargetImg = 3;
		} else if (fC > 5.0F) {
			fTargetImg = 5;
		} else if (fC < -5.0F) {
			if (fC >= -15.0F) {
				fTargetImg = 6;
			} else if (fC >= -30.0F) {
				fTargetImg = 4;
			} else {
				fTargetImg = 2;
			}
		} else {
			return;
		}
		if (!(cameraIntro)) {
			app.drawImageFrame(App.screenWidth / 2, 35, rotateIcons, 22, fTargetImg);
		}
	}

	public final void renderStartLights(Graphics g) {
		// The lights world is rendered into a 64x40 viewport at (0,25). It must be called while
		// the 3D target is bound.
		App.g3D.setViewport(0, 25, 64, 40);
		App.g3D.render(startLights);
	}

	/**
	 * Keeps three recent headings with the newest at index 0, smooths the change in speed, and
	 * sets the current camera's offset and orbit from them.
	 */
	public final void updateSteering(float dt) {
		for (int i = yawHistory.length - 1; i > 0; i--) {
			yawHistory[i] = yawHistory[i - 1];
		}
		yawHistory[0] = carSim.getHeading(0);
		float iZ = carSim.getSpeed(0) - lastSpeed;
		// Weighted average of this frame's speed change (weight 2) and the last one's (weight 1),
		// halved and clamped to ±2.
		float fT = (2.0F * iZ + lastSpeedDelta) / 2.0F;
		if (MathUtil.abs(fT) > 2.0F) {
			fT = fT > 0.0F ? 2.0F : -2.0F;
		}
		lastSpeedDelta = iZ;
		lastSpeed = carSim.getSpeed(0);
		// steerAngle starts at ±0.6 when braking or accelerating from zero. It grows by 0.6 per
		// frame while the matching input holds, moves back toward zero by 0.4 per frame otherwise,
		// and is clamped to ±3.
		if ((raceStarted)) {
			if ((steerAngle) == 0.0F) {
				if (carSim.braking) {
					steerAngle = -0.6F;
				}
				if (carSim.accelerating) {
					steerAngle = 0.6F;
				}
			}
			if ((steerAngle) < 0.0F) {
				steerAngle += carSim.braking && MathUtil.abs(iZ) > 0.0001F ? -0.6F : 0.4F;
			}
			if ((steerAngle) > 0.0F) {
				steerAngle += carSim.accelerating ? 0.6F : -0.4F;
			}
		}
		if ((steerAngle) > 3.0F) {
			steerAngle = 3.0F;
		}
		if ((steerAngle) < -3.0F) {
			steerAngle = -3.0F;
		}
		float iTargetZ = 0.0F;
		switch (cameraIndex) {
			// View 1 slides its camera along the car's length from acceleration and steerAngle,
			// then also takes the view-4 orbit below.
			case 1: {
				float cameraShift = -(fT) / 20.0F - 0.235F - (steerAngle) / 50.0F * MathUtil.min(0.5F, (carSim.getSpeed(0))) - 0.1F;
				((Group) cameraRig.getChild(cameraIndex)).getChild(0).setTranslation(cameraShift, 0.0F, 0.1F);
			}
			// fall through
			case 4:
				// Averages the older-minus-newer heading change, each wrapped into ±180, so the
				// view trails a turn. For example, headings {10, 5, 358} give -5 and -7, averaging
				// -6.
				for (int i = 0; i < yawHistory.length - 1; i++) {
					float delta = yawHistory[i + 1] - yawHistory[i];
					if (delta > 180.0F) {
						delta -= 360.0F;
					}
					if (delta < -180.0F) {
						delta += 360.0F;
					}
					iTargetZ += delta;
				}
				iTargetZ /= yawHistory.length - 1;
				break;
			case 2:
				// The orbit view turns 90 / dt degrees per frame, which is 90 degrees per second
				// of measured frame rate. At 30 fps that is 3 degrees per frame; other views reset
				// the orbit to 0.
				iTargetZ = (getCameraOrbit()) + 90.0F / dt;
				if (iTargetZ >= 360.0F) {
					iTargetZ -= 360.0F;
				}
				break;
			default:
				break;
		}
		setCameraOrbit(iTargetZ);
	}

	/**
	 * A title is centred in the title font, the selected row is boxed, and other rows are drawn 4
	 * px lower.
	 */
	public final void drawMenuText(String text, int y, boolean selected, boolean title) {
		if (title) {
			app.drawCenteredMessage(text, y, CarUpgradeMenu.font, 16777215);
		} else if (selected) {
			app.drawTextBox(text, (App.screenWidth / 2), y, 4, 6, 16777215);
		} else {
			app.drawText(text, (App.screenWidth / 2), y + 4, 4);
		}
	}

	public final int getLapFactor() {
		switch (gameMode) {
			case 3:
				return 6;
			default:
				return 1;
		}
	}

	public static final void toggleFlag(App m) {
		m.hasSaveData = !(m.hasSaveData);
	}

	/**
	 * Hit-tests mirror the drawn layouts. A tap in the title band is ignored, and a menu row moves
	 * only the cursor; activation happens on release.
	 */
	public final void pointerPressed(int x, int y) {
		int mx = App.screenWidth / 2, mw = 0, mh = 0;
		if (!menuOpen && !confirmingExit) {
			if (resultsVisible) {
				mw = 90;
				mh = 150;
				int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
				int pEx = (App.screenWidth) - sx;
				int pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy) {
				} else if (x > sx && x < pEx && y > 113 && y < 131) {
					menuSelection = 0;
				} else if (x > sx && x < pEx && y > 131 && y < 149) {
					menuSelection = 1;
				}
			}
			return;
		}
		mx = App.screenWidth / 2;
		if (confirmingExit || confirmingRestart) {
			mw = 64;
			mh = 80;
			int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
			int pEx = (App.screenWidth) - sx;
			int pEy = (sy) + app.titleFont.lineHeight;
			if (x > sx && x < pEx && y > sy && y < pEy) {
			} else if (x > sx && x < pEx && y > 50 && y < 68) {
				menuSelection = 0;
			} else if (x > sx && x < pEx && y > 68 && y < 86) {
				menuSelection = 1;
			}
		} else if (helpOpen) {
		} else {
			mw = 80;
			mh = 150;
			int nMenuIndex = 1;
			int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
			int pEx = (App.screenWidth) - sx;
			int pEy = (sy) + app.titleFont.lineHeight;
			if (x > sx && x < pEx && y > sy && y < pEy) {
			} else if (x > sx && x < pEx && y > 50 && y < 68) {
				menuSelection = 0;
			} else {
				// nMenuIndex advances as each row is tested, so rows 2, 3 and 4 span 86–104,
				// 104–122 and 122–140.
				if (x > sx && x < pEx) {
					nMenuIndex++;
					if (y > 68 && y < 86) {
						menuSelection = 1;
						return;
					}
				}
				if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex++) && y < 50 + 18 * nMenuIndex) {
					menuSelection = 2;
				} else if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex++) && y < 50 + 18 * nMenuIndex) {
					menuSelection = 3;
				} else if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex) && y < 50 + 18 * (nMenuIndex + 1)) {
					menuSelection = 4;
				}
			}
		}
	}

	/**
	 * A tap in the soft-key bar acts as the right soft key on the right half and the left soft key
	 * on the left half. A tap on the row area acts as the left soft key on the row already
	 * selected. Each keyReleased is followed by keyRepeated to clear the held slot it marked.
	 */
	public final void pointerReleased(int x, int y) {
		if (menuOpen) {
			int mx = App.screenWidth / 2, mw = 0;
			if (confirmingExit || confirmingRestart) {
				mw = 64;
				int sx = 7 + (mx - mw), sy = 107 - app.titleFont.lineHeight, pEx = (App.screenWidth) - sx, pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy) {
					if (x > mx) {
						keyReleased(-7);
						keyRepeated(-7);
					} else {
						keyReleased(-6);
						keyRepeated(-6);
					}
				} else if (x > sx && x < pEx && y > 50 && y < 86) {
					keyReleased(-6);
					keyRepeated(-6);
				}
			} else if (helpOpen) {
				mw = 74;
				int sx = 7 + (mx - mw), sy = 177 - app.titleFont.lineHeight, pEx = (App.screenWidth) - sx, pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy && x > mx) {
					keyReleased(-7);
					keyRepeated(-7);
				}
			} else {
				mw = 80;
				int sx = 7 + (mx - mw);
				int sy = 177 - app.titleFont.lineHeight;
				int pEx = (App.screenWidth) - sx;
				int pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy) {
					if (x > mx) {
						keyReleased(-7);
						keyRepeated(-7);
					} else {
						keyReleased(-6);
						keyRepeated(-6);
					}
				} else if (x > sx && x < pEx && y > 50 && y < 140) {
					keyReleased(-6);
					keyRepeated(-6);
				}
			}
			return;
		} else if ((resultsVisible)) {
			int mx = App.screenWidth / 2;
			int sx = 7 + (mx - 90);
			int sy = 177 - app.titleFont.lineHeight;
			int pEx = (App.screenWidth) - sx;
			int pEy = (sy) + app.titleFont.lineHeight;
			if (x > sx && x < pEx && y > sy && y < pEy) {
				if (x > mx) {
					keyReleased(-7);
					keyRepeated(-7);
				} else {
					keyReleased(-6);
					keyRepeated(-6);
				}
			} else if (x > sx && x < pEx && y > 113 && y < 131) {
				menuSelection = 0;
				keyReleased(-6);
				keyRepeated(-6);
			} else if (x > sx && x < pEx && y > 131 && y < 149) {
				menuSelection = 1;
				keyReleased(-6);
				keyRepeated(-6);
			}
		} else {
			// Any tap during play with no menu or results pauses the race.
			pauseGame();
		}
	}

	/**
	 * Uses the same hit-tests as pointerPressed, so the cursor follows a drag across the rows.
	 */
	public final void pointerDragged(int x, int y) {
		int mx = App.screenWidth / 2, mw = 0, mh = 0;
		if (menuOpen || confirmingExit) {
			mx = App.screenWidth / 2;
			if (confirmingExit || confirmingRestart) {
				mw = 64;
				mh = 80;
				int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
				int pEx = (App.screenWidth) - sx;
				int pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy) {
				} else if (x > sx && x < pEx && y > 50 && y < 68) {
					menuSelection = 0;
				} else if (x > sx && x < pEx && y > 68 && y < 86) {
					menuSelection = 1;
				}
			} else if (helpOpen) {
			} else {
				mw = 80;
				mh = 150;
				int nMenuIndex = 1;
				int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
				int pEx = (App.screenWidth) - sx;
				int pEy = (sy) + app.titleFont.lineHeight;
				if (x > sx && x < pEx && y > sy && y < pEy) {
				} else if (x > sx && x < pEx && y > 50 && y < 68) {
					menuSelection = 0;
				} else {
					if (x > sx && x < pEx) {
						nMenuIndex++;
						if (y > 68 && y < 86) {
							menuSelection = 1;
							return;
						}
					}
					if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex++) && y < 50 + 18 * nMenuIndex) {
						menuSelection = 2;
					} else if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex++) && y < 50 + 18 * nMenuIndex) {
						menuSelection = 3;
					} else if (x > sx && x < pEx && y > 50 + 18 * (nMenuIndex) && y < 50 + 18 * (nMenuIndex + 1)) {
						menuSelection = 4;
					}
				}
			}
		} else if ((resultsVisible)) {
			mw = 90;
			mh = 150;
			mx = App.screenWidth / 2;
			int sx = 7 + (mx - mw), sy = (App.screenHeight - 30) - mh + 3;
			int pEx = (App.screenWidth) - sx, pEy = (sy) + app.titleFont.lineHeight;
			if (x > sx && x < pEx && y > sy && y < pEy) {
			} else if (x > sx && x < pEx && y > 113 && y < 131) {
				menuSelection = 0;
			} else if (x > sx && x < pEx && y > 131 && y < 149) {
				menuSelection = 1;
			}
		}
	}

	/**
	 * The order here must match app.altKeyCodes, since the same index i is matched against both.
	 */
	public static final int keyCodes[] = {
			-100, // 0
			-3,   // 1 LEFT
			-4,   // 2 RIGHT
			-1,   // 3 UP
			-2,   // 4 DOWN
			-5,   // 5 FIRE
			49,   // 6 NUM1
			50,   // 7 NUM2
			51,   // 8 NUM3
			52,   // 9 NUM4
			53,   // 10 NUM5
			54,   // 11 NUM6
			55,   // 12 NUM7
			56,   // 13 NUM8
			57,   // 14 NUM9
			48,   // 15 NUM0
			42,   // 16 STAR
			35,   // 17 HASH
			-6,   // 18 SOFT_LEFT
			-7    // 19 SOFT_RIGHT
	};

	/**
	 * Five lap targets per slot, from fastest to slowest. finishRace lowers the rank from 5 for
	 * each target at or above the lap time.
	 */
	public static final int lapTargets[][] = {
			{57643, 60650, 67565, 73740, 82327},
			{56450, 61065, 65435, 72220, 80620},
			{61698, 65023, 70587, 78890, 83765},
			{72687, 77076, 80987, 91640, 95530},
			{65654, 72546, 75556, 85650, 90160},
			{67628, 73670, 77234, 87987, 94940}};
	/**
	 * Indexed by raceIndex, with 18 entries for three tiers of six races. startRace multiplies the
	 * entry by difficultyMultipliers: for example, raceIndex 4 at difficulty 2 gives 1.10 × 1.2 =
	 * 1.32.
	 */
	public static final float difficultyScales[] = { // opponent speed scale per stage
			1, .80f, 1.05f, 1.05f, 1.10f, 1.10f, 1.15f, 1.15f, 1.20f, 1.20f, 1.25f, 1.25f, 1.30f, 1.30f, 1.35f, 1.35f,
			1.40f, 1.40f};
	public static final float[] difficultyMultipliers = { // opponent speed scale per difficulty
			0.7f,
			1.0f,
			1.2f
	};
	public static final int[] carTrackOrder = { // track index for each slot
			4, 7, 5, 8, 6, 9,
			4, 7, 5, 8, 6, 9,
			4, 7, 5, 8, 6, 9,
			1, 2, 3};

	public int trackIndex;

	public TrackScene carTracker;

	public int gameMode;

	public int lapTotal;

	public App app;

	public RaceSimulation carSim;

	public Group cameraRig;
	public float[] yawHistory = new float[3];

	/**
	 * Index into cameraRig's children in build order: 0 main, 1 cockpit, 2 rear (orbited), 3 side,
	 * 4 chase.
	 */
	public static int cameraIndex;
	public static boolean raceStarted;
	public static Transform cameraTransform;

	public boolean menuOpen;
	public boolean confirmingExit;
	public boolean confirmingRestart;
	public boolean helpOpen;
	public int menuSelection = 0;
	/**
	 * Total paused milliseconds, added by resumeGame and subtracted from elapsed time to give
	 * raceMs.
	 */
	public int raceOffset;
	/**
	 * Clock time when the menu opened. pauseGame sets it only if no menu is open, so nested menus
	 * keep the first value.
	 */
	public int pauseStartTime;
	/**
	 * Set when the menu was opened by the right soft key, so that key resumes at once instead of
	 * stepping back.
	 */
	public boolean exitRequested;

	public Image keysImage;
	public Image keysTextImage;

	public int crashType;
	/**
	 * Race time the current replay began, or 0 when no replay is running.
	 */
	public int crashStartTime;
	public int cameraBeforeCrash;
	/**
	 * Holds inputs at zero during a level-8 replay.
	 */
	public boolean crashLock;

	public Image rotateIcons;
	public Image wrongWayImage;
	public Image carBodyPart1;
	public Image carBodyPart2;
	public Image carBodyPart3a;
	public Image carBodyPart3b;
	public Image carBodyPart4;
	public static Image driverImage;
	public Image tagImages;
	public Image panelTop;
	public Image panelBottom;
	public Image speedPanel;
	public Image mirrorImage;

	/**
	 * Frame rate × 10, averaged over the last 200 ms window.
	 */
	public int frameSpeed;
	public int fpsAccum;
	public int fpsSamples;
	public BitmapFont debugFont;
	public Image fontSmall;
	public Image fontMiddle;
	public Image fontBig;

	public static Camera mainCamera;
	public static Camera cockpitCamera;
	public static Camera chaseCamera;

	public static Group mainCameraGroup;
	public static Group cockpitCameraGroup;
	public static Group chaseCameraGroup;
	public static Group rearCameraGroup;
	public static Group sideCameraGroup;
	public float cameraOffsetX;
	public float cameraOffsetZ;
	public float cameraYaw;
	public float cameraFov;
	public float skyOffsetY;
	public float skyOffsetX;
	public int lastTickTime;
	public int raceStartTime;
	public int finishTime;
	public int prizeAmount;
	public int resultValue;
	public int bonusPoints;
	public int[] placementTimes = new int[6];
	public boolean outOfRange;
	public float lastSpeed;
	public float lastSpeedDelta;
	public int previousCamera;
	public int animStart;

	public World startLights = null;
	public int animOrigin;
	public boolean lightsActive;
	private boolean tickStarted = false;

	/**
	 * Left-steer accumulator fed by turnLeft and decayed in paint2. brakeKeyHold plays the same
	 * role for right steering.
	 */
	public float boostKeyHold;
	public float brakeKeyHold;
	public float steerAngle;
	/**
	 * One slot per keyCodes entry.
	 */
	public boolean[] keyHeld = new boolean[20];
	public int activeTimer;

	public int raceMs;

	public GameClock clock;
	public boolean rankChanged = false;

	public final int centerX;
	private int exitTicks = 0;

	public PolygonMode polygonPrimary = null;
	public static Group carTemplate = null;
	public static Group carMeshRoot = null;
	public Group mirrorGroup = null;
	public Group sideGroup = null;

	public Group rearGroup = null;

	public Appearance carAppearance = null;
	public Texture2D carTexture2 = null;

	/**
	 * Builds once a 3 × 3 frame grid: steer angles 0, 15 and 30 against tilts 0, 60 and 120.
	 */
	public final void initRotatedImages() {
		if ( rotatedImages != null ) return;

		float stepX = 15.0f;
		float stepY = 60.0f;

		float[] steerArray = new float[3];
		float[] tiltArray = new float[3];

		for ( int i = 0 ; i < 3 ; ++i )
			steerArray[i] = stepX * i;

		for ( int i = 0 ; i < 3 ; ++i )
			tiltArray[i] = stepY * i;

		rotatedImages = new RotationFrameCache( app, 44, 44, 4 );
		rotatedImages.prepare(null, null, null, steerArray, tiltArray, 3, 3);
	}

	public final void drawRotatedImage(Graphics g, int x, int y, float tilt, float angle) {
		// Negative angles reuse the positive frame drawn with transform 2, which is
		// Sprite.TRANS_MIRROR, a horizontal mirror.
		if (angle >= 0) {
			Image frame = rotatedImages.frameFor(angle, tilt);
			if (frame != null) {
				if (!cameraIntro) g.drawImage(frame, x, y, 0);
				else g.drawImage(frame, 1000, 1000, 0);
			}
		} else {
			Image frame = rotatedImages.frameFor(-(angle), tilt);
			if (frame != null) {
				if (!cameraIntro)
					g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 2, x, y, 0);
				else
					g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 2, 1000, 1000, 0);
			}
		}
	}

	/**
	 * Chooses the track draw offsets from where the view faces relative to the track.
	 */
	public final void updateViewRange() {
		float camType = 0.0F;
		float fAngle = getCameraOrbit();
		float picFX;
		// Car heading plus camera orbit minus track heading, brought into [0, 360).
		for (picFX = carSim.getHeading(0) + fAngle - carSim.getTrackHeading(0); picFX >= 360.0F; picFX -= 360.0F) {
		}
		for (; picFX < 0.0F; picFX += 360.0F) {
		}
		switch (cameraIndex) {
			case 0:
				camType = 26;
				break;
			case 1:
				camType = 26;
				break;
			case 2:
				camType = 24;
				break;
			case 3:
				camType = 26;
				break;
			case 4:
				camType = 12;
				break;
			default:
				break;
		}
		// The forward reach is the view's far plane minus 5, but at least 4. For example, 26 gives
		// 21 and view 4 gives 7.
		float opp = MathUtil.max(camType + -5.0F, 4.0F);
		// Facing within 45° of the track direction reaches far on Y, facing backward reaches far
		// on X, and sideways views use 5 and 5.
		if ((picFX < 45) || (picFX >= 315)) {
			skyOffsetX = 1;
			skyOffsetY = opp;
			return;
		} else if (picFX >= 45 && picFX < 135) {
			skyOffsetX = 5;
			skyOffsetY = 5;
			return;
		} else if (picFX >= 135 && picFX < 225) {
			skyOffsetX = opp;
			skyOffsetY = 1;
			return;
		} else if (picFX >= 225 && picFX < 315) {
			skyOffsetX = 5;
			skyOffsetY = 5;
			return;
		}
	}

	/**
	 * The first call, when carRoot is empty, builds all six car groups. Each call then adds one
	 * car to the simulation. In career mode it returns true while fewer than five cars existed
	 * before the add, so a caller repeating until false ends with six cars; other modes stop after
	 * one.
	 */
	public final boolean addNextCar() {
		int totalCar = carSim.carCount;
		try {
			if (carRoot.getChildCount() == 0) {
				for (totalCar = 0; totalCar < 6; totalCar++) {
					String nameString = "";
					String stringVal2 = "";
					switch (totalCar) {
						case 0:
							nameString = "/cars/Car_KF_black.m3g";
							stringVal2 = "";
							break;
						case 1:
							nameString = "/cars/Car_KF_red.m3g";
							stringVal2 = "/cars/lotus_red.png";
							break;
						case 2:
							nameString = "/cars/Car_KF_red.m3g";
							stringVal2 = "/cars/lotus_red.png";
							break;
						case 3:
							nameString = "/cars/Car_KF_red.m3g";
							stringVal2 = "/cars/lotus_red.png";
							break;
						case 4:
							nameString = "/cars/Car_KF_red.m3g";
							stringVal2 = "/cars/lotus_red.png";
							break;
						case 5:
							nameString = "/cars/Car_KF_red.m3g";
							stringVal2 = "/cars/lotus_red.png";
							break;
						default:
							break;
					}
					Group carTemplate2 = new Group();
					// Only car 0 takes the player path of addCarModel. The other cars get the
					// shared part holders in slots 1 to 3.
					addCarModel(carTemplate2, "/cars/car_normal.m3g", stringVal2, 0.88F, totalCar == 0, 0);
					if (totalCar != 0) {// if not the player car
						addCarPart(carTemplate2, "/cars/car_light.m3g", stringVal2, 0.88F, 1);
						addCarPart(carTemplate2, nameString, "", 0.88F, 2);
						addCarPart(carTemplate2, "/cars/car_lightest.m3g", "", 0.88F, 3);
					}
					if (totalCar == 0) {
						// The camera rig rides on the player's car group, so every view follows
						// car 0.
						carTemplate2.addChild(cameraRig);
					}
					carRoot.addChild(carTemplate2);
				}
				totalCar = carSim.carCount;
			}
			carSim.addCar(carTracker.markHead, App.gameState.tierA, App.gameState.tierB, App.gameState.tierC);
		} catch (Throwable gfx) {
			ErrorLog.log("active.tick(gfx) addcar", gfx);
		}
		if (totalCar < 5 && gameMode == 3) {
			return true;
		}
		// The shared part groups are only needed while the cars are built, so they are dropped
		// before restartRace.
		mirrorGroup = null;
		sideGroup = null;
		rearGroup = null;
		carAppearance = null;
		carTexture2 = null;
		restartRace();
		return false;
	}

	public final void startRace() {
		if (carRoot == null) {
			carRoot = new Group();
		}
		// Opponent speed scales only in career mode, using the difficulty and the stage.
		float carScale = gameMode != 3 ? 1.0F
				: difficultyMultipliers[App.gameState.difficulty] * difficultyScales[App.gameState.raceIndex];
		carSim = new RaceSimulation(carTracker.pathSegments, carTracker.rowCount, carRoot, carTracker.startIndex,
				carTracker.startDistance, gameMode, App.soundAvailable, carScale);
		App.world.addChild(carRoot);
		setCameraIndex(0);
		needsClear = true;
		// The lights world is loaded once and reused across restarts.
		if (startLights == null) {
			startLights = (World) (Resources.loadObject3D("/hud/lighter.m3g"));
		}
		raceStarted = false;
		crashStartTime = 0;
		animStart = -1;
		lightsActive = true;
		resultsVisible = false;
		resultValue = 0;
		raceOffset = 0;
		crashLock = false;
		app.setPosition(1, 2);
	}

	/**
	 * Does nothing if a menu is already open, so pauseStartTime keeps the moment of the first
	 * pause.
	 */
	public final void pauseGame() {
		if (!menuOpen) {
			confirmingRestart = false;
			menuOpen = true;
			pauseStartTime = clock.now();
			menuSelection = 0;
		}
	}

	public final void resumeGame() {
		menuOpen = false;
		helpOpen = false;
		confirmingExit = false;
		app.setPosition(1, 2);
		// Adds the length of the pause to raceOffset so the paused time is not counted as race
		// time.
		raceOffset += clock.now() - pauseStartTime;
	}

	public final void setSoundLevel(int mode) {
		app.setSoundLevel(mode);
	}

	/**
	 * Activates the selected row of whatever is open. In the exit question, row 0 resumes and then
	 * exits; in the restart question, row 0 restarts. Main menu rows are resume, cycle sound,
	 * restart, help and exit.
	 */
	public final void handleSoftKey() {
		if (confirmingExit) {
			switch (menuSelection) {
				case 0:
					resumeGame();
					startExiting();
					break;
				case 1:
					resumeGame();
					break;
				default:
					break;
			}
			return;
		}
		if (confirmingRestart) {
			confirmingRestart = false;
			switch (menuSelection) {
				case 0:
					restartRace();
					break;
				case 1:
					// Reopens the in-race menu only while the leader is still racing; otherwise
					// the results view (resultsVisible) is shown.
					menuOpen = !(resultsVisible = !(carSim.isPlayerControlled()));
					if (!(menuOpen)) app.setPosition(1, 3);
					break;
				default:
					break;
			}
			if (menuOpen) menuSelection = 2;
			else menuSelection = 1;
			return;
		}
		if (helpOpen) {
			helpOpen = false;
			app.setPosition(1, 2);
			return;
		}
		// Opening a sub-dialog clears exitRequested, so the right soft key steps back to the menu
		// instead of resuming.
		switch (menuSelection) {
			case 0:
				resumeGame();
				break;
			case 1:
				setSoundLevel((App.gameState.musicLevel + 1) % 4);
				break;
			case 2:
				openRestartConfirm();
				exitRequested = false;
				break;
			case 3:
				helpOpen = true;
				exitRequested = false;
				app.setPosition(0, 2);
				break;
			case 4:
				confirmingExit = true;
				exitRequested = false;
				menuSelection = 0;
				break;
			default:
				break;
		}
	}

	public final void restartRace() {
		// resumeGame runs first so menu flags clear and its raceOffset update is then overwritten
		// by the zero below.
		resumeGame();
		carSim.resetCars();
		clock.setTime(0);
		lastTickTime = clock.now();
		raceStarted = false;
		crashStartTime = 0;
		animStart = -1;
		lightsActive = true;
		tickStarted = false;
		resultsVisible = false;
		resultValue = 0;
		raceOffset = 0;
		crashLock = false;
		brakeKeyHold = 0.0F;
		boostKeyHold = 0.0F;
		lastSpeed = 0.0F;
		lastSpeedDelta = 0.0F;
		for (int i = yawHistory.length - 1; i > 0; i--) {
			yawHistory[i] = 0.0F;
		}
		steerAngle = 0.0F;
		setCameraIndex(0);
		needsClear = true;
		rankChanged = false;
	}

	/**
	 * With p5 true, it builds the player's hidden collision holder. The first call also keeps the
	 * model's child 0 as carMeshRoot and removes child 1. With p5 false, p6 picks a part slot
	 * whose group is created once and shared by all cars. Each car receives a new holder carrying
	 * that group's composite transform.
	 */
	public final void addCarModel(Group parent, String modelPath, String texturePath, float scaleFactor, boolean p5, int p6) {
		if (p5) {
			Group carBaseMesh = (Group) (Resources.loadObject3D(modelPath));
			carBaseMesh.setScale(scaleFactor, scaleFactor, scaleFactor);
			carBaseMesh.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
			carBaseMesh.translate(0.015F, 0.0F, 0.0F);
			boolean isFirstPart = carMeshRoot == null;

			// carMeshRoot is static, so only the first player model ever fills it.
			if (isFirstPart) carMeshRoot = (Group) (carBaseMesh.getChild(0));

			Group playerMeshHolderGroup = new Group();
			Group collisionBoxMesh = (Group) (Resources.loadObject3D("/cars/Car_collisionOne.m3g"));
			Group oldParent = null;
			if ((oldParent = (Group) (collisionBoxMesh.getParent())) != null) {
				oldParent.removeChild(collisionBoxMesh);
			}
			collisionBoxMesh.setTranslation(0.0F, 0.0F, 0.0F);
			if (isFirstPart) {
				carBaseMesh.removeChild(carBaseMesh.getChild(1));
			}
			Group collisionBoxHolderGroup = new Group();
			// The holder copies the model's composite transform, meaning scale, the near-180° turn
			// about Z and the offset, without holding the model itself.
			Transform tElem2 = new Transform();
			carBaseMesh.getCompositeTransform(tElem2);
			collisionBoxHolderGroup.setTransform(tElem2);
			collisionBoxMesh.addChild(collisionBoxHolderGroup);
			playerMeshHolderGroup.addChild(collisionBoxMesh);
			playerMeshHolderGroup.setRenderingEnable(false);
			parent.addChild(playerMeshHolderGroup);
			return;
		}
		Group carMeshMod = null;
		// Part groups are kept in fields until addNextCar clears them, so cars after the first
		// reuse the same group and its transform.
		switch (p6) {
			case 0:
				// carMeshRoot must already be set by a player-car
				// call, or the lines below fail.
				if (mirrorGroup == null) {
					carMeshRoot.setScale(scaleFactor, scaleFactor, scaleFactor);
					carMeshRoot.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
					carMeshRoot.translate(0.015F, 0.0F, 0.0F);
					carAppearance = new Appearance();
					polygonPrimary = new PolygonMode();
					polygonPrimary.setCulling(PolygonMode.CULL_NONE);
					carAppearance.setPolygonMode(polygonPrimary);
					carTexture2 = new Texture2D(new Image2D(Image2D.RGB, Resources.loadImage(texturePath)));
					carTexture2.setBlending(Texture2D.FUNC_REPLACE);
					carAppearance.setTexture(0, carTexture2);
					if (carTemplate == null) {
						carTemplate = (Group) (carMeshRoot.duplicate());
					}
					if (texturePath != "") {
						((Mesh) (carMeshRoot.getChild(0))).setAppearance(0, carAppearance);
					}
				}
				carMeshMod = carMeshRoot;
				break;
			case 1:
				if (mirrorGroup == null) {
					carMeshMod = mirrorGroup = new Group();
					carMeshMod.setScale(scaleFactor, scaleFactor, scaleFactor);
					carMeshMod.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
					carMeshMod.translate(0.015F, 0.0F, 0.0F);
					break;
				}
				carMeshMod = mirrorGroup;
				break;
			case 2:
				if (sideGroup == null) {
					carMeshMod = sideGroup = new Group();
					carMeshMod.setScale(scaleFactor, scaleFactor, scaleFactor);
					carMeshMod.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
					carMeshMod.translate(0.015F, 0.0F, 0.0F);
					// This second setScale replaces the uniform scale set above.
					carMeshMod.setScale(1.0F, 2.4F, 1.5F);
					break;
				}
				carMeshMod = sideGroup;
				break;
			case 3:
				if (rearGroup == null) {
					carMeshMod = rearGroup = new Group();
					carMeshMod.setScale(scaleFactor, scaleFactor, scaleFactor);
					carMeshMod.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
					carMeshMod.translate(0.015F, 0.0F, 0.0F);
					carMeshMod.setScale(1.0F, 2.4F, 1.5F);
					break;
				}
				carMeshMod = rearGroup;
				break;
			default:
				break;
		}
		// The part group itself stays hidden. Only the new holder is added to the car.
		carMeshMod.setRenderingEnable(false);
		Group partHolderGroup = new Group();
		Transform tElem = new Transform();
		carMeshMod.getCompositeTransform(tElem);
		partHolderGroup.setTransform(tElem);
		parent.addChild(partHolderGroup);
	}

	public final void addCarPart(Group parent, String modelPath, String texturePath, float scaleFactor, int p5) {
		addCarModel(parent, modelPath, texturePath, scaleFactor, false, p5);
	}

	public final void drawBackdrop(Graphics g) {
		if (!(cameraIntro)) {
			if (320 < App.screenHeight) {
				g.setColor(-12303292);
				g.fillRect(0, 0, App.screenWidth, 0);
				g.fillRect(0, App.screenHeight - 0, App.screenWidth, 0);
			}
			// On screens wider than 240, fills the strips outside the 3D column with a fixed
			// colour.
			if (App.screenWidth > 240) {
				g.setColor(-12303292);
				g.fillRect(0, 0, App.screenWidth / 2 - 120, App.screenHeight);
				g.fillRect(App.screenWidth / 2 + 120, 0, App.screenWidth, App.screenHeight);
			}
		}
	}

	/**
	 * View 0 draws the cockpit layers and wheels, view 1 only the top panel, and views 2 and 4
	 * only the backdrop. Views 0 and 3 also draw the bottom panel and rev needle, and slipstream
	 * mirrors appear on any view while the player races forward.
	 */
	public final void drawSpeedGauge(Graphics g) {
		boolean hudDrawn = false;
		gauge: {
			switch (cameraIndex) {
				case 0: {
					// Body bounce of 1 to 4 px from steerAngle. For example, 3 gives 4.5,
					// truncated to 4; -3 gives 0.5, truncated to 0 and raised to 1.
					int nLeftRot = (int) ((steerAngle) / 1.5f + 2.5f);
					if (nLeftRot < 1) {
						nLeftRot = 1;
					}
					// Wheel bump values are scaled to pixels by 1000 and lift each front wheel.
					int nRightXDiv = (int) (carSim.frontWheelBump[1] * 1000.0f);
					int nLeftXDiv = (int) (carSim.frontWheelBump[0] * 1000.0f);
					int nX = App.screenWidth / 2;
					int nY = App.screenHeight - 18 + nLeftRot;
					if (!(cameraIntro)) {
						app.drawImage(carBodyPart4, nX - 49, nY - 50);
					}
					int gaugeLeftDraw = nX - rotatedImages.width / 2;
					int gaugeTopDraw = nY - rotatedImages.height / 2 - 31;
					float fLeft = carSim.getWheelSpin() / 2.0f;
					float fOldZ = carSim.getSteerAngle();
					// Each front wheel is drawn either before or after the side panels, depending
					// on which side of 180 the steer angle ±13 falls.
					if ((int) (fOldZ - 13 + 360) % 360 > 180) {
						drawRotatedImage(g, gaugeLeftDraw - 57, gaugeTopDraw - nRightXDiv, fLeft, fOldZ - 18);
					}
					if ((int) (fOldZ + 13 + 360) % 360 < 180) {
						drawRotatedImage(g, gaugeLeftDraw + 57, gaugeTopDraw - nLeftXDiv, fLeft, fOldZ + 18);
					}
					// Narrows the side-panel crop by 6 px near straight ahead (within 18°), or by
					// 4 px within 5°.
					int nNumber4 = !(fOldZ < 18) && !(fOldZ > 342) ? 0 : 6;
					if (fOldZ < 5 || fOldZ > 355) {
						nNumber4 = 4;
					}
					if (!(cameraIntro)) {
						app.drawImageClipped(nX - 33 - 20 + nNumber4, nY - 35 - (int) (nRightXDiv / 2.5f + 0.5f), carBodyPart3a, 20 - nNumber4, 0, 14, 0, nNumber4, 0);
					}
					nNumber4 = !(fOldZ < 18) && !(fOldZ > 342) ? 0 : 6;
					if (fOldZ < 5 || fOldZ > 355) {
						nNumber4 = 4;
					}
					if (!(cameraIntro)) {
						app.drawImageFrameScaled(nX + 33, nY - 35 - (int) (nLeftXDiv / 2.5f + 0.5f), carBodyPart3b, 20 - nNumber4, 0, 14, 0);
					}
					if ((int) (fOldZ - 13 + 360) % 360 < 180) {
						drawRotatedImage(g, gaugeLeftDraw - 57, gaugeTopDraw - nRightXDiv, fLeft, fOldZ - 18);
					}
					if ((int) (fOldZ + 13 + 360) % 360 > 180) {
						drawRotatedImage(g, gaugeLeftDraw + 57, gaugeTopDraw - nLeftXDiv, fLeft, fOldZ + 18);
					}
					if (!(cameraIntro)) {
						app.drawImage(carBodyPart1, nX - 71, nY - 16);
						app.drawImage(carBodyPart2, nX - 37, nY - 50);
					}
					// The driver frame leans by steer angle × speed, with speed at least 0.5:
					// above 3 gives frame 2, below -3 gives frame 0, otherwise frame 1.
					float driverLean = carSim.getSteerAngle() * MathUtil.max(0.5f, (carSim.getSpeed(0)));
					int nRiderFrame = (driverLean > 3) ? 2 : ((driverLean < -3) ? 0 : 1);
					if (!(cameraIntro)) {
						app.drawImageFrameScaled(nX - 25, nY - 43, driverImage, 50, nRiderFrame, 44, 0);
						break;
					}
					app.drawImageFrameScaled(1000, 1000, driverImage, 50, nRiderFrame, 44, 0);
					break;
				}
				case 1:
					break gauge;
				case 2:
				case 4:
					drawBackdrop(g);
					return;
				case 3:
					break;
				default:
					return;
			}
			if (!(cameraIntro)) {
				drawBackdrop(g);
				hudDrawn = true;
				app.drawImage(panelBottom, 0, App.screenHeight - 18);
				app.drawImage(speedPanel, App.screenWidth - 44, App.screenHeight - 18 - 29);
			}
			// The needle sweeps 140 degrees from -20 as gear progress goes from 0 to 1. For
			// example, 0.5 gives 50 degrees. It is 20 px long, drawn with a black line one pixel
			// lower beneath it.
			float needleAngle = -20.0F + 140.0F * carSim.getGearProgress();
			float pivotX = App.screenWidth - 14.5F;
			float pivotY = App.screenHeight - 17.5F;
			float needleX = 20.0F * MathUtil.sin(needleAngle * 0.017453292F);
			float needleY = 20.0F * MathUtil.cos(needleAngle * 0.017453292F);
			int needleColor = 16711680;
			if (!(cameraIntro)) {
				g.setColor(0);
				g.drawLine((int) (pivotX - needleX), (int) (pivotY - needleY) + 1, (int) pivotX, (int) pivotY + 1);
				g.setColor(needleColor);
				g.drawLine((int) (pivotX - needleX), (int) (pivotY - needleY), (int) pivotX, (int) pivotY);
			}
		}
		if (!(cameraIntro)) {
			if (!hudDrawn) {
				drawBackdrop(g);
			}
			app.drawImage(panelTop, 0, 0);
		}
		// computeSlipstream gives a level of 0 to 3 per side. Each level shows a band of
		// mirrorImage, 10, 13 or 14 px tall at offsets 0, 10 or 23, centred on the viewport's left
		// or right edge.
		if (!(carSim.isFacingBackwards()) && !(menuOpen) && carSim.isPlayerControlled()) {
			int[] iSideSpeeds = {0, 0};
			carSim.computeSlipstream(iSideSpeeds);
			int nHeight = 0, nY2 = 0, nOff = 0;
			if (iSideSpeeds[0] > 0) {
				switch (iSideSpeeds[0]) {
					case 1:
						nHeight = 10;
						nOff = 0;
						break;
					case 2:
						nHeight = 13;
						nOff = 10;
						break;
					case 3:
						nHeight = 14;
						nOff = 23;
						break;
					default:
						break;
				}
				nY2 = App.clipY + (App.clipHeight - nHeight) / 2;
				if (!(cameraIntro)) {
					g.setClip(App.clipX, nY2, 32, nHeight);
					g.drawImage(mirrorImage, App.clipX, nY2 - nOff, 0);
					g.setClip(0, 0, App.screenWidth, App.screenHeight);
				}
			}
			if (iSideSpeeds[1] > 0) {
				switch (iSideSpeeds[1]) {
					case 1:
						nHeight = 10;
						nOff = 0;
						break;
					case 2:
						nHeight = 13;
						nOff = 10;
						break;
					case 3:
						nHeight = 14;
						nOff = 23;
						break;
					default:
						break;
				}
				nY2 = App.clipY + (App.clipHeight - nHeight) / 2;
				if (!(cameraIntro)) {
					g.setClip(App.clipX + App.clipWidth - 32, nY2, 32, nHeight);
					g.drawImage(mirrorImage, App.clipX + App.clipWidth - 32, nY2 - nOff, 0);
					g.setClip(0, 0, App.screenWidth, App.screenHeight);
				}
			}
		}
	}

	public final void setCameraIndex(int i) {
		cameraIndex = i;
		// Each rig child is a Group whose first child is the Camera.
		App.world.setActiveCamera((Camera) (((Group) (cameraRig.getChild(cameraIndex))).getChild(0)));
		if (cameraIndex == 2) {
			setCameraOrbit(0.0F);
		}
	}

	public final void setCameraOrbit(float fAngle) {
		((Group) (cameraRig.getChild(cameraIndex))).setOrientation(fAngle, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * getOrientation fills angle, x, y, z, and only the angle is returned, since setCameraOrbit
	 * always uses the Z axis.
	 */
	public final float getCameraOrbit() {
		float[] fTable = {0.0F, 0.0F, 0.0F, 0.0F};
		((Group) (cameraRig.getChild(cameraIndex))).getOrientation(fTable);
		return fTable[0];
	}

	/**
	 * Resets the per-race timing and menu state, builds the five-camera rig if none exists, and
	 * loads the track. exitToMenu sets cameraRig to null, so each new race rebuilds the rig.
	 */
	public final void initCameras() {
		sceneRoot = new Group();
		App.world.addChild(sceneRoot);
		brakeKeyHold = 0.0F;
		boostKeyHold = 0.0F;
		cameraTransform = new Transform();
		fpsSamples = 0;
		fpsAccum = 0;
		frameSpeed = 0;
		steerAngle = 0.0F;
		activeTimer = 0;
		menuOpen = false;
		confirmingExit = false;
		raceOffset = 0;
		if (cameraRig == null) {
			mainCamera = new Camera();
			// Far planes 26, 26, 24, 26 and 12 in rig order match the table in updateViewRange.
			// The main and side views use an aspect ratio based on the screen height minus 30.
			mainCamera.setPerspective((cameraFov = 57.0F), (float) (App.screenWidth) / (App.screenHeight - 30), 0.05f, 26);
			mainCamera.translate((cameraOffsetX = -0.025F), 0.0F, (cameraOffsetZ = 0.057F));
			mainCamera.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
			mainCamera.preRotate((cameraYaw = -88.0F), 0.0F, 1.0F, 0.0F);
			mainCameraGroup = new Group();
			mainCameraGroup.addChild(mainCamera);
			cockpitCamera = new Camera();
			cockpitCamera.setPerspective(57, (float) (App.screenWidth) / App.screenHeight, 0.05f, 26);
			cockpitCamera.translate(-0.3f, 0.0f, 0.125f);
			cockpitCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
			cockpitCamera.preRotate(-88.0f, 0.0f, 1.0f, 0.0f);
			cockpitCameraGroup = new Group();
			cockpitCameraGroup.translate(0.1f, 0.0f, 0.0f);
			cockpitCameraGroup.addChild(cockpitCamera);
			chaseCamera = new Camera();
			chaseCamera.setPerspective(47, (float) (App.screenWidth) / App.screenHeight, 0.5f, 12);
			chaseCamera.translate(-0.8f, 0.0f, 1.5f);
			chaseCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
			chaseCamera.preRotate(-45.0f, 0.0f, 1.0f, 0.0f);
			chaseCameraGroup = new Group();
			chaseCameraGroup.addChild(chaseCamera);
			Camera sideCam;
			Camera rearCam;
			(rearCam = new Camera()).setPerspective(57, (float) (App.screenWidth) / App.screenHeight, 0.05f, 24);
			rearCam.translate(-0.25f, 0.0f, 0.08f);
			rearCam.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
			rearCam.preRotate(-79.0f, 0.0f, 1.0f, 0.0f);
			rearCameraGroup = new Group();
			rearCameraGroup.addChild(rearCam);
			(sideCam = new Camera()).setPerspective(cameraFov, (float) (App.screenWidth) / (App.screenHeight - 30), 0.05f, 26);
			sideCam.translate(cameraOffsetX, 0.0F, cameraOffsetZ);
			sideCam.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
			sideCam.preRotate(cameraYaw, 0.0F, 1.0F, 0.0F);
			sideCameraGroup = new Group();
			sideCameraGroup.addChild(sideCam);
			cameraRig = new Group();
			cameraRig.addChild(mainCameraGroup);
			cameraRig.addChild(cockpitCameraGroup);
			cameraRig.addChild(rearCameraGroup);
			cameraRig.addChild(sideCameraGroup);
			cameraRig.addChild(chaseCameraGroup);
		}
		// carTracker must exist before startRace, which builds the simulation from its path data.
		carTracker = new TrackScene(app);
		carTracker.loadTrack(trackIndex);
		resumeGame();
	}
}
