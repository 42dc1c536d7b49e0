/*
 * Runs the game's front-end menus as a state machine keyed on the static screenId. showScreen and
 * goTo open list screens, setting visible true, inTransition false, a title and item ids;
 * showScene opens text scenes, setting visible false and inTransition true, and drawOverlay paints
 * those. Each frame paint2 keeps the menu music in step, repeats held scroll keys, refreshes
 * locked rows, runs either the timed intro or the 3-D background in renderScene, and then draws
 * the list or the overlay. Keys, pointer events and the superclass's select and back hooks all end
 * in keyPressed, handleSelect or goBack, which move between screens and write settings, upgrades
 * and the player's name into App.gameState. enterCar and startTrophyScene drop every 3-D reference
 * before handing the display to a race or trophy screen, and paint2 returns at once while
 * topPanelImage is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class Config extends CarUpgradeMenu {

    // ── Credit lines shown on the credits screen ────────────────────────────
    public static String developerName;
    /**
     * developerName and developerSite are always part of the credits text; developerSite appears a
     * second time only when a sponsor or partner line follows.
     */
    public static String developerSite;
    public static String creditsLine;
    /**
     * Each of sponsorName, sponsorSite and partnerName is optional. When all three are null the
     * credits text ends after creditsLine. Each non-null one adds a line that pairs it with its
     * matching label field.
     */
    public static String sponsorName;
    public static String sponsorSite;
    public static String partnerName;
    public static String sponsorLabel;
    public static String sponsorSiteLabel;
    public static String partnerLabel;

    // ── Upgrade prices per tier ─────────────────────────────────────────────
    public static final int[] levelThresholdsA = { 0, 500, 1500, 3500, 7500, 15000 };
    /**
     * Indexed by the tier being bought, so index 0 is never charged and the last usable index is
     * 5. For example, at tierB 2 the next purchase reads levelThresholdsB[3] and costs 3500 coins.
     * A tier of 5 counts as maxed everywhere these arrays are read.
     */
    public static final int[] levelThresholdsB = { 0, 500, 1500, 3500, 7500, 15000 };
    public static final int[] levelThresholdsC = { 0, 500, 1500, 3500, 7500, 15000 };

    // ── Screen identifiers ───────────────────────────────────────────────────
    private static final int S_MAIN           = 0;
    /**
     * Screens 0 to 27 are contiguous. S_CREDITS stands apart at 38. Screens without a case in
     * showScreen keep whatever title and items the previous list screen set.
     */
    private static final int S_HELP           = 1;
    private static final int S_CHALLENGE      = 2;
    private static final int S_CAREER         = 3;
    private static final int S_QUICK_RACE     = 4;
    private static final int S_STOP_OPTION    = 5;
    private static final int S_OPTIONS        = 6;
    private static final int S_SOUND          = 7;
    private static final int S_VOLUME         = 8;
    private static final int S_VIBRATION      = 9;
    private static final int S_DIFFICULTY     = 10;
    private static final int S_LAPS           = 11;
    private static final int S_UPGRADE        = 12;
    // confirmation screens 13-15
    private static final int S_CONFIRM_A      = 13;
    private static final int S_CONFIRM_B      = 14;
    private static final int S_CONFIRM_C      = 15;
    private static final int S_NEW_CAREER     = 16;
    private static final int S_CAREER_START   = 17;
    private static final int S_ABOUT          = 18;
    private static final int S_HELP_PAGE_3    = 19;
    private static final int S_HELP_PAGE_1    = 20;
    private static final int S_HELP_PAGE_2    = 21;
    private static final int S_EXIT_CONFIRM   = 22;
    private static final int S_BEST_TIMES     = 23;
    private static final int S_TEAM_SUMMARY   = 24;
    private static final int S_NAME_INPUT     = 25;
    private static final int S_CHALLENGE_INFO = 26;
    private static final int S_VIBRATE_OPTION = 27;
    /**
     * drawOverlay builds the credits text itself. goBack from here reopens the main list with
     * selection -1.
     */
    private static final int S_CREDITS        = 38;

    // ── Key codes ─────────────────────────────────────────────────────────────
    private static final int KEY_RIGHT  = -4;
    /**
     * The negative values are MIDP canvas game-key codes. The positive ones are the character
     * codes of '*', '#' and '0' to '9'.
     */
    private static final int KEY_LEFT   = -3;
    private static final int KEY_DOWN   = -2;
    private static final int KEY_UP     = -1;
    private static final int KEY_FIRE   = -5;
    private static final int KEY_SOFT1  = -6;
    private static final int KEY_SOFT2  = -7;
    private static final int KEY_CLEAR  = -8;
    private static final int KEY_STAR   = 42, KEY_POUND = 35, KEY_ZERO = 48;
    private static final int KEY_NUM2 = 50, KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54, KEY_NUM8 = 56;
    private static final int KEY_NUM1 = 49, KEY_NUM3 = 51, KEY_NUM7 = 55, KEY_NUM9 = 57;
    /**
     * These are hold-repeat intervals in milliseconds. paint2 uses START on list screens and PAGE
     * inside text scenes, and after the first repeat it fires again every half interval.
     */
    private static final int SCROLL_DELAY_START = 500;
    private static final int SCROLL_DELAY_PAGE = 100;

    /**
     * This is the size of nameBuffer. The cursor, the delete shift and the blank checks all treat
     * slots 0 to 5 as the whole name.
     */
    private static final int MAX_NAME_LEN = 6;

    // Camera modes that persist once the intro has finished
    private static final int CAM_INTRO      = 3;
    /**
     * renderScene keeps any of these three while the intro is done. Any other lastCameraMode
     * value, including the -1 written by show(), falls back to CAM_INTRO on the next frame.
     */
    private static final int CAM_MENU_SCENE = 20;
    private static final int CAM_PLAIN      = 21;

    // ── Screen state ─────────────────────────────────────────────────────────
    public boolean trophyPending;

    // ── 3-D objects ─────────────────────────────────────────────────────────
    public World world;
    /**
     * renderScene switches between these cameras, and each is reset with setPerspective on entry
     * to a mode. enterCar, clearRefs and startTrophyScene set them all back to null.
     */
    public Camera menuCamera;
    public Camera panelCamera;
    public Camera sideCamera;
    public Camera topCamera;
    public Camera logoCamera;
    public Camera trophyCamera;
    public Camera rankCamera;
    public Camera statsCamera;
    public Camera thumbCamera;

    // ── Background images ─────────────────────────────────────────────────────
    public static Image bottomPanelImage;
    /**
     * These are static, so every Config shares them. The constructor loads them only when they are
     * null, and enterCar and clearRefs drop them again.
     */
    public static Image topPanelImage;
    public static Image skyPanelImage;
    public static Image flagImage;

    /**
     * renderScene toggles these groups with setRenderingEnable to decide which parts of the intro
     * world each camera mode shows.
     */
    public Group logoGroup;
    public Group panelGroup;
    public Group wallGroup;
    public Group carGroup;
    public Group stageGroup;
    public Group podiumGroup;
    public Group trophyGroup;
    public Group medalGroup;
    public Group rankGroup;
    public Group confettiGroup;
    public Group fireworkGroup;
    public Group spotlightGroup;

    /**
     * Kept static so a newly built Config reopens on the last screen: the constructor passes it to
     * goTo. enterCar callers set it to the screen to return to before leaving.
     */
    public static int screenId = 0;
    public Node flagNode;
    /**
     * Shared clock for the intro timeline. show() starts it and hide() stops it, and renderScene
     * reads its elapsed milliseconds every frame.
     */
    public static AnimationTimer animator = new AnimationTimer();
    /**
     * This holds the menuMode drawn last frame. Comparing against it lets each mode run its
     * one-time camera and group setup only on its first frame.
     */
    public int lastCameraMode;
    /**
     * This is the number of wrapped text lines hidden above the page in a text scene. showScene
     * resets it to 0, and the up, down and pointer handlers keep it from going below 0.
     */
    public int scrollOffset;
    /**
     * When true, a text scene is showing. keyPressed then scrolls and closes the scene instead of
     * passing keys to the list, and paint2 draws drawOverlay on top.
     */
    public boolean inTransition;
    /**
     * Picks the flag frame that renderScene draws. Modes 3 and 4 reset it to 0, and mode 5 steps
     * it from 2 upward with time.
     */
    public int flagFrame;
    /**
     * renderScene subtracts this from the elapsed time before calling world.animate, so the 3-D
     * animation holds still while it tracks the clock.
     */
    public int cameraTimeTarget;
    public int savedSelection;    // saved cursor for sub-menus
    /**
     * 0 and 1 are the two steps of advanceIntro. -1 means the step sequence has finished.
     */
    public int introStage;
    /**
     * Set while the player is inside the career branch. goBack from the challenge list reads it to
     * return to career start instead of the main menu.
     */
    public static boolean cameFromCareer;
    /**
     * Controls whether cycleLetter offers upper- or lower-case letters at the cursor. Moving left
     * or right turns it on only at slot 0, so names start with a capital.
     */
    public boolean cursorUpper;
    /**
     * Held-key flags that paint2 turns into repeated KEY_UP or KEY_DOWN presses. keyDown,
     * pointerPressed and pointerDragged set them; keyUp and pointer release clear them.
     */
    public boolean scrollUpHeld;
    public boolean scrollDownHeld;
    /**
     * This is the time of the last scroll key or name-entry key. It sets the base for both the
     * hold-repeat delay and the 1.5 s name-cursor advance.
     */
    public long lastTouchTime;

    // ── Name input buffer ─────────────────────────────────────────────────────
    public static char[] nameBuffer = new char[MAX_NAME_LEN];
    /**
     * Slot in nameBuffer being edited, always kept in 0 to 5: left and right wrap around, and the
     * auto-advance stops at 5.
     */
    public int cursorIndex;

    // ── Menu item string ids (indexed via App.commandStack) ─────────────────
    public static final int[] mainMenuIds = { 35, 36, 37, 38, 13, 10, 15 };
    /**
     * This is the same array object as mainMenuIds. Its row order (quick race, career, challenge,
     * best times, options, help, about) is the order that handleSelect switches on.
     */
    public static final int[] mainMenuItems = mainMenuIds;
    public static final int[] exitItems = { 32, 31 };
    public static final int[] lapsItems = { 56, 57, 58 };
    public static final int[] volumeItems = { 19, 49, 50, 51 };
    public static final int[] soundItems = { 52, 53 };
    public static final int[] vibrationItems = { 20, 19 };
    public static final int[] difficultyItems = { 47, 46, 48 };
    public static final int[] helpItems = { 39, 77, 14 };
    public static final int[] challengeItems = { 42, 43, 44 };
    public static final int[] careerItems = { 12, 41, 45, 40 };
    public static final int[] upgradeItems = { 59, 60, 61 };
    public static final int[] confirmItems = { 31, 32 };
    public static final int[] newCareerItems = { 32, 31 };
    public static final int[] careerStartItems = { 37, 64 };
    public static final int[] stopItems = { 20, 19 };
    public static final int[] optionsItems = { 16, 55 };
    /**
     * handleSelect maps these rows to enterCar tracks 4, 7, 5, 8, 6, 9. drawOverlay uses the same
     * row order (ids 1, 4, 2, 5, 3, 6) for track names on the best-times and summary pages.
     */
    public static final int[] quickRaceItems = { 1, 4, 2, 5, 3, 6 };

    /**
     * Set by each name edit and cleared by paint2's auto-advance. It is static, so it survives a
     * new Config.
     */
    public static boolean pendingKeyAction = false;
    /**
     * showScreen sets this flag. drawOverlay recounts lineCount only while it is true, and clears
     * it after a counting pass over paragraph text.
     */
    private boolean screenJustChanged = false;

    // ── Menu music control ───────────────────────────────────────────────────
    public static boolean musicMuted;

    /**
     * This is the wrapped line count of the current text scene, less one. drawOverlay's counting
     * pass fills it, and it bounds downward scrolling and sizes the scroll thumb.
     */
    public int lineCount = 0;
    public int visibleLines = 0;
    /**
     * drawOverlay recomputes this each frame from the screen height and line pitch. Down scrolling
     * stops once the remaining lines fit this many rows.
     */
    public int rowsPerPage = 10;
    /**
     * This becomes true only once renderScene has drawn the logo at its final y of 5. Until then,
     * select on the main list is ignored.
     */
    private boolean logoSettled = false;
    /**
     * These are last frame's held states, passed to the scroll bar so its arrows can show as
     * pressed.
     */
    private boolean scrollUpWasHeld = false;
    private boolean scrollDownWasHeld = false;

    /**
     * The superclass receives the main title id 54 and the values 7 and 3; paint2 passes the same
     * pair to setPosition while the intro runs.
     */
    public Config(App midlet) {
        super(midlet, App.commandStack[54], 7, 3);
        midlet.getAppProperty("Friend-Text");
        midlet.getAppProperty("SiteURL");
        setItems(mainMenuItems, sizeOf(mainMenuItems));
        defaultX = 90;
        // The panel images are loaded once and shared. Later Config instances reuse them unless
        // enterCar or clearRefs has dropped them.
        if (skyPanelImage == null)
            skyPanelImage = Resources.loadImage("/menu/menu_panel_sky.png");
        if (topPanelImage == null)
            topPanelImage = Resources.loadImage("/menu/menu_panel_top.png");
        if (bottomPanelImage == null)
            bottomPanelImage = Resources.loadImage("/menu/menu_panel_bottom.png");
        App.collectGarbage();
        App.collectGarbage();
        trophyPending = false;
        // This reopens the screen that was active when the last menu closed. showScreen calls
        // show() only after the intro, so during the intro this sets the title and items only.
        goTo(screenId);
        // goTo has just set visible to true. Resetting it here keeps the list hidden until the
        // intro is skipped or renderScene reveals it.
        visible = false;
        inTransition = false;
    }

    public final int sizeOf(int[] items) {
        return items.length;
    }

    public final long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Applies the stored music level to player slot 0, mapping levels 0 to 3 onto volumes 0, 30,
     * 70 and 100. For example, musicLevel 2 gives setVolume(70).
     */
    private void applyVolume() {
        SoundPlayer player;
        if ((player = SoundManager.getPlayer(0)) == null) {
            return;
        }
        // A player marked muted keeps its current volume untouched.
        if (player.muted) {
            return;
        }
        // A level outside 0 to 3 leaves volume at 0.
        int volume = 0;
        switch (App.gameState.musicLevel) {
            case 0: volume = 0; break;
            case 1: volume = 30; break;
            case 2: volume = 70; break;
            case 3: volume = 100; break;
            default: break;
        }
        player.setVolume(volume);
    }

    /**
     * paint2 calls this every frame. It loads the menu tune into slot 0 the first time it is
     * needed, and then re-applies the volume on each call.
     */
    public final void updateMusic() {
        musicMuted = Device.isMuted();
        // Loading waits until the intro is done and the device is not muted. It happens only while
        // slot 0 is empty, so the tune is not reloaded after the first success.
        if (SoundManager.getPlayer(0) == null && !musicMuted && app.introDone) {
            SoundManager.getInstance().load("/sounds/menu.mid", true, 0);
            if (SoundManager.getPlayer(0) != null && App.soundAvailable) {
                if (App.gameState.musicLevel > 0) {
                    applyVolume();
                } else {
                    SoundManager.getPlayer(0).stop();
                }
            }
        }
        // This re-applies the volume every frame while music is allowed, so a level changed
        // elsewhere takes effect without a reload.
        if (SoundManager.getPlayer(0) != null && !musicMuted && app.introDone
                && App.gameState.musicLevel != 0 && App.soundAvailable) {
            applyVolume();
        }
    }

    /**
     * Prepares a screen for display: it loads the logo images, lets the superclass lay out the
     * list, places the cursor from saved settings, and may redirect to name entry or difficulty.
     * It then loads the intro world on first use and starts the clock.
     */
    public final void show() {
        Device.lockNavigation();
        rowSpacing = 20;

        // The logo images live in static App fields. They are loaded only when null, so repeated
        // show() calls cost nothing after the first.
        if (App.flagImage == null)
            App.flagImage = Resources.loadImage("/menu/flagscreen.png");
        if (App.backgroundImage == null)
            App.backgroundImage = Resources.loadImage("/menu/andretti_logo_part1.png");
        if (App.logoimage == null)
            App.logoimage = Resources.loadImage("/menu/andretti_logo_part2.png");

        super.show();

        // Pre-select meaningful cursor position per screen
        switch (screenId) {
            case S_CAREER:
                // Once the career is over (Continue greyed, at the latest after three groups of
                // six races) the cursor opens on item 1 instead of item 0, which would start the
                // race at raceIndex.
                if (selected == 0 && App.gameState.careerOver)
                    selected = 1;
                break;
            case S_STOP_OPTION:
                // musicOn true selects row 0, and false selects row 1; handleSelect writes the
                // choice back as selected == 0. The vibration and S_VIBRATE_OPTION cases below use
                // the same two-row mapping.
                selectItem(App.gameState.musicOn ? 0 : 1);
                break;
            case S_VOLUME:
                selectItem(App.gameState.musicLevel);
                break;
            case S_VIBRATION:
                selectItem(App.gameState.vibrateOn ? 0 : 1);
                break;
            case S_DIFFICULTY:
                // A negative difficulty means none has been chosen yet (the career entry below
                // tests for -1). In that case the middle row, index 1, is preselected.
                if (App.gameState.difficulty >= 0) {
                    selectItem(App.gameState.difficulty);
                    break;
                }
                selectItem(1);
                break;
            case S_LAPS:
                // The laps option is stored as the 0-based item index, so the saved value selects
                // its own row.
                selectItem(App.gameState.lapsOption);
                break;
            case S_TEAM_SUMMARY:
                // The team summary opens on page 1, the last-race standings. drawOverlay moves it
                // on to page 2 when no race has been run.
                selected = 1;
                break;
            case S_VIBRATE_OPTION:
                selectItem(App.gameState.dirty ? 0 : 1);
                break;
            default:
                break;
        }

        // This makes renderScene treat the next frame as a fresh start: the -1 falls to the
        // default branch, which picks CAM_INTRO and reruns its first-frame setup.
        lastCameraMode = -1;

        // Pre-populate name buffer for input screen
        if (!App.gameState.nameEntered) {
            // Before a name exists, each of the three game entries is redirected to name entry.
            // savedSelection, set by the main list, later tells the name screen which entry to
            // open.
            switch (screenId) {
                case S_CHALLENGE:
                case S_CAREER:
                case S_QUICK_RACE: {
                    // This copies at most six characters of the saved name and pads the rest with
                    // spaces. For example, a 4-character name fills slots 0 to 3 and blanks 4 and
                    // 5.
                    int length = nameBuffer.length;
                    if (App.gameState.playerName.length < length) {
                        length = App.gameState.playerName.length;
                    }
                    for (int i = 0; i < length; i++) {
                        nameBuffer[i] = App.gameState.playerName[i];
                    }
                    for (int i = length; i < MAX_NAME_LEN; i++) {
                        nameBuffer[i] = ' ';
                    }
                    cursorIndex = 0;
                    cursorUpper = true;
                    cameFromCareer = screenId == S_CAREER;
                    // showScene calls show() again with screenId now S_NAME_INPUT, which matches
                    // no case here, so there is no loop. When it returns, this outer call still
                    // runs its remaining steps.
                    showScene(S_NAME_INPUT);
                    break;
                }
                default:
                    break;
            }
        } else if (screenId == S_CAREER && App.gameState.difficulty == -1) {
            // A career with no difficulty goes to the difficulty list first. Its select then goes
            // on to career start.
            cameFromCareer = true;
            goTo(S_DIFFICULTY);
        }

        // Load the intro scene while the intro is still playing
        if (world == null && !app.introDone) {
            // The intro world and flag are loaded only while the intro has not finished.
            // renderScene reads world and flagImage, and advanceIntro reads world.
            introStage = 0;
            if (world == null)
                world = (World) Resources.loadObject3D("/menu/intro.m3g");
            if (flagImage == null)
                flagImage = Resources.loadImage("/menu/flag.png");
        }

        // This clears any hold left from the previous screen, so paint2 does not auto-scroll the
        // new one.
        scrollUpHeld = false;
        scrollDownHeld = false;
        nextPressed = false;
        prevPressed = false;

        animator.start();
    }

    /**
     * Leaving the menu stops the intro clock and releases the music player in slot 0. updateMusic
     * loads the tune again when the menu is painted next.
     */
    public final void hide() {
        animator.stop();
        stopMusic();
    }

    public static final void stopMusic() {
        if (SoundManager.getPlayer(0) != null)
            SoundManager.getPlayer(0).release();
    }

    /**
     * Frame routine. Its steps run in this order: music, hold-repeat, per-screen row states,
     * background (intro step or 3-D), soft keys, the list or overlay, then the cancel soft key.
     */
    public final void paint2(Graphics g) {
        // enterCar and clearRefs null topPanelImage. Any paint after the handover therefore draws
        // nothing instead of reading released images.
        if (topPanelImage == null)
            return;

        updateMusic();

        // ── Hold-repeat for directional scrolling ─────────────────────────
        long now = currentTime();
        // The first repeat fires once the key has been held longer than the delay: 500 ms on lists
        // or 100 ms in text scenes. Setting lastTouchTime to now minus half the delay then makes
        // later repeats fire every half delay, for example every 250 ms on a list.
        if ((scrollUpHeld || scrollDownHeld) && now - lastTouchTime > (inTransition ? SCROLL_DELAY_PAGE : SCROLL_DELAY_START)) {
            keyPressed(scrollUpHeld ? KEY_UP : KEY_DOWN);
            lastTouchTime = now + (inTransition ? SCROLL_DELAY_PAGE / 2 : SCROLL_DELAY_START / 2) - (inTransition ? SCROLL_DELAY_PAGE : SCROLL_DELAY_START);
        }

        // ── Per-screen preparation ────────────────────────────────────────
        switch (screenId) {
            case S_MAIN:
                cameFromCareer = false;
                break;
            case S_CAREER:
                // This is recomputed every frame, so row 0 changes state as soon as careerOver
                // changes. Only state values 2 and 0 are used here.
                setState(App.gameState.careerOver ? 2 : 0, 0);
                cameFromCareer = true;
                break;
            case S_QUICK_RACE:
                // Lock tracks the career hasn't reached yet
                for (int i = 1; i < sizeOf(quickRaceItems); i++) {
                    setState(i > App.gameState.raceIndex ? 2 : 0, i);
                }
                break;
            default:
                break;
        }

        // ── Intro step or 3D background ───────────────────────────────────
        if (!app.introDone && introStage != -1) {
            advanceIntro();
        } else {
            renderScene(g);
        }

        // ── Soft keys for the current phase ───────────────────────────────
        if (!app.introDone) {
            // Soft-key positions follow the phase: one pair during the intro, (1,3) on the main
            // list, (1,2) on other lists, and per-screen pairs in text scenes.
            app.setPosition(7, 3);
        } else if (visible) {
            if (screenId == S_MAIN) {
                app.setPosition(1, 3);
            } else {
                app.setPosition(1, 2);
            }
        } else if (inTransition) {
            // In text scenes, name entry sets no soft keys here, because drawOverlay sets its pair
            // when it draws the name.
            switch (screenId) {
                case S_NAME_INPUT: {
                    // Advance the cursor after 1.5 s without input
                    long nameTime = currentTime();
                    // The advance happens only after an edit (pendingKeyAction) and never moves
                    // past slot 5. Reaching slot 1 switches to lower case, so a typed name reads
                    // as a capital followed by small letters.
                    if (nameTime - lastTouchTime > 1500L && cursorIndex < 5 && pendingKeyAction) {
                        cursorIndex++;
                        if (cursorIndex == 1) cursorUpper = false;
                        pendingKeyAction = false;
                    }
                    break;
                }
                // The challenge briefing and name entry use the (6,2) pair, and every other text
                // scene uses (0,2).
                case S_CHALLENGE_INFO:
                    app.setPosition(6, 2);
                    break;
                default:
                    app.setPosition(0, 2);
                    break;
            }
        }

        // ── Render menu UI overlay ────────────────────────────────────────
        switch (screenId) {
            // Plain list screens are drawn by the superclass with a 20-pixel row pitch.
            case S_MAIN:
            case S_HELP:
            case S_CHALLENGE:
            case S_CAREER:
            case S_QUICK_RACE:
            case S_STOP_OPTION:
            case S_OPTIONS:
            case S_SOUND:
            case S_VOLUME:
            case S_VIBRATION:
            case S_DIFFICULTY:
            case S_LAPS:
            case S_CONFIRM_A:
            case S_CONFIRM_B:
            case S_CONFIRM_C:
            case S_NEW_CAREER:
            case S_CAREER_START:
            case S_ABOUT:
            case S_HELP_PAGE_3:
            case S_HELP_PAGE_1:
            case S_HELP_PAGE_2:
            case S_EXIT_CONFIRM:
            case S_CREDITS:
                rowSpacing = 20;
                super.paint2(g);
                break;

            // The upgrade list uses a 41-pixel pitch so that a price slider fits under each of its
            // three rows.
            case S_UPGRADE: {
                rowSpacing = 41;
                // The soft keys drop to the (0,2) pair when the highlighted upgrade is maxed or
                // unaffordable, and use (1,2) when a purchase is possible. For example, tierA 2
                // with 3000 coins on row 0 compares against levelThresholdsA[3] = 3500, so (0,2)
                // is used.
                if ((App.gameState.tierA >= 5 && selected == 0)
                        || (App.gameState.tierB >= 5 && selected == 1)
                        || (App.gameState.tierC >= 5 && selected == 2)) {
                    app.setPosition(0, 2);
                } else if (App.gameState.tierA < 5 && App.gameState.coins < levelThresholdsA[App.gameState.tierA + 1] && selected == 0) {
                    app.setPosition(0, 2);
                } else if (App.gameState.tierB < 5 && App.gameState.coins < levelThresholdsB[App.gameState.tierB + 1] && selected == 1) {
                    app.setPosition(0, 2);
                } else if (App.gameState.tierC < 5 && App.gameState.coins < levelThresholdsC[App.gameState.tierC + 1] && selected == 2) {
                    app.setPosition(0, 2);
                } else {
                    app.setPosition(1, 2);
                }
                // The pitch is switched to 14 after the list is drawn; the sliders below are
                // placed from the fixed 41-pixel offsets.
                super.paint2(g);
                rowSpacing = 14;
                // This toggles every 250 ms: even quarter-seconds give true. Only the selected
                // row's slider receives it.
                boolean blink = (currentTime() / 250L & 1L) == 0L;
                // Each slider shows the next tier number and its price. A maxed tier (5) passes
                // price 0 instead of reading past the array.
                drawSlider(g, 8, listY + 41 + 3, App.gameState.tierA + 1,
                        App.gameState.tierA < 5 ? levelThresholdsA[App.gameState.tierA + 1] : 0,
                        selected == 0 ? blink : false, selected == 0);
                drawSlider(g, 8, listY + 82 + 3, App.gameState.tierB + 1,
                        App.gameState.tierB < 5 ? levelThresholdsB[App.gameState.tierB + 1] : 0,
                        selected == 1 ? blink : false, selected == 1);
                drawSlider(g, 8, listY + 123 + 3, App.gameState.tierC + 1,
                        App.gameState.tierC < 5 ? levelThresholdsC[App.gameState.tierC + 1] : 0,
                        selected == 2 ? blink : false, selected == 2);
                // The coin total is drawn in a 100-pixel panel at the list's bottom-right corner,
                // right-aligned 16 pixels inside the panel.
                int cx = listWidth - 100;
                int cy = listY + listHeight - 13 - 8;
                app.drawPanel(cx, cy, 100, 0x7f6200);
                String coinText = "$" + App.gameState.coins;
                app.drawText(coinText, cx + 100 - 16, cy, 18);
                break;
            }
            case S_BEST_TIMES:
            case S_TEAM_SUMMARY:
            case S_NAME_INPUT:
            case S_CHALLENGE_INFO:
                // Text scenes still call the superclass paint with a 17-pixel pitch before
                // drawOverlay draws over it.
                rowSpacing = 17;
                super.paint2(g);
                break;
            default:
                break;
        }

        // Text scenes are drawn last, so they cover the list and the 3-D background.
        if (inTransition) {
            drawOverlay(g);
        }

        app.drawCancelSoftKey();
    }

    /**
     * Handles a select on any screen. List choices call goTo or showScreen to open the next list,
     * showScene to open a text scene, enterCar to start a race, or they write a setting and go
     * back.
     */
    public final void handleSelect() {
        // Any select during the intro ends it and reveals the list. The press is not passed on to
        // the current screen.
        if (!app.introDone) {
            app.introDone = true;
            visible = true;
            return;
        }

        switch (screenId) {
            case S_MAIN:
                // Selects are ignored until the logo has slid into place. savedSelection records
                // the main-menu row so that name entry and exit-confirm can return to it.
                if (logoSettled) {
                    savedSelection = selected;
                    switch (selected) {
                        case 0: goTo(S_QUICK_RACE); break;
                        case 1: goTo(S_CAREER); break;
                        case 2: goTo(S_CHALLENGE); break;
                        // The best-times scene always opens on the first track; selected is reset
                        // after showScene has shown it.
                        case 3: showScene(S_BEST_TIMES); selected = 0; break;
                        case 4: goTo(S_OPTIONS); break;
                        case 5: goTo(S_HELP); break;
                        case 6: showScene(S_ABOUT); break;
                        default: break;
                    }
                    return;
                }
                break;

            case S_HELP:
                switch (selected) {
                    case 0: showScene(S_HELP_PAGE_1); break;
                    case 1: showScene(S_HELP_PAGE_2); break;
                    case 2: showScene(S_HELP_PAGE_3); break;
                    default: break;
                }
                return;

            // savedSelection records which challenge the briefing describes. drawOverlay colours
            // grades from it, and the briefing's confirm starts that challenge.
            case S_CHALLENGE:
                savedSelection = selected;
                showScene(S_CHALLENGE_INFO);
                return;

            case S_CAREER:
                // The career entries set gameMode 3 and quick races set 4, before any enterCar
                // call reads the stage.
                app.stage.gameMode = 3;
                switch (selected) {
                    case 0:
                        // raceIndex -1 means no career race has started, so career start is shown
                        // instead. Otherwise the next race comes from carTrackOrder.
                        if (App.gameState.raceIndex == -1) {
                            goTo(S_CAREER_START);
                            break;
                        }
                        goTo(S_CAREER);
                        // goTo(S_CAREER) runs first, so the static screenId brings the player back
                        // to the career list after the race.
                        enterCar(RaceScreen.carTrackOrder[App.gameState.raceIndex]);
                        break;
                    case 1: goTo(S_UPGRADE); break;
                    case 2: showScene(S_TEAM_SUMMARY); break;
                    case 3: goTo(S_NEW_CAREER); break;
                    default: break;
                }
                return;

            case S_QUICK_RACE:
                app.stage.gameMode = 4;
                switch (selected) {
                    // Each quick-race row maps to a fixed track index: rows 0 to 5 give 4, 7, 5,
                    // 8, 6 and 9.
                    case 0: enterCar(4); break;
                    case 1: enterCar(7); break;
                    case 2: enterCar(5); break;
                    case 3: enterCar(8); break;
                    case 4: enterCar(6); break;
                    case 5: enterCar(9); break;
                    default: break;
                }
                return;

            case S_STOP_OPTION:
                // Row 0 turns the option on. The list then closes back to its parent through
                // goBack.
                app.setCanStop(selected == 0);
                goBack();
                return;

            case S_OPTIONS:
                switch (selected) {
                    case 0: goTo(S_SOUND); break;
                    case 1: goTo(S_LAPS); break;
                    default: break;
                }
                return;

            case S_SOUND:
                switch (selected) {
                    case 0: goTo(S_VOLUME); break;
                    case 1: goTo(S_VIBRATION); break;
                    default: break;
                }
                return;

            case S_VOLUME:
                // Rows 0 to 3 are the music levels themselves. setMusicLevel stores the level,
                // saves, and changes the player at once.
                setMusicLevel(selected);
                goBack();
                return;

            case S_VIBRATION:
                app.setVibrateOn(selected == 0);
                goBack();
                return;

            case S_DIFFICULTY:
                // The chosen difficulty is stored by row index. The player then continues to
                // career start rather than back.
                app.setDifficulty(selected);
                goTo(S_CAREER_START);
                return;

            case S_LAPS:
                app.setLaps(selected);
                goBack();
                return;

            // A purchase opens its confirm screen only when the tier is below 5 and the coins
            // reach the next price. Otherwise the select does nothing.
            case S_UPGRADE:
                savedSelection = selected;
                switch (selected) {
                    case 0:
                        if (App.gameState.tierA < 5
                                && App.gameState.coins >= levelThresholdsA[App.gameState.tierA + 1])
                            goTo(S_CONFIRM_A);
                        break;
                    case 1:
                        if (App.gameState.tierB < 5
                                && App.gameState.coins >= levelThresholdsB[App.gameState.tierB + 1])
                            goTo(S_CONFIRM_B);
                        break;
                    case 2:
                        if (App.gameState.tierC < 5
                                && App.gameState.coins >= levelThresholdsC[App.gameState.tierC + 1])
                            goTo(S_CONFIRM_C);
                        break;
                    default:
                        break;
                }
                return;

            case S_CONFIRM_A:
                if (selected == 0) {
                    // The price is read before setTierA raises the tier. Swapping these two lines
                    // would charge for the tier after the one being bought. The B and C confirms
                    // below keep the same order.
                    App.gameState.coins -= levelThresholdsA[App.gameState.tierA + 1];
                    app.setTierA(App.gameState.tierA + 1);
                }
                // goBack reopens the upgrade list with the cursor at 0. Restoring savedSelection
                // afterwards keeps it on the row just bought.
                goBack();
                selected = savedSelection;
                return;

            case S_CONFIRM_B:
                if (selected == 0) {
                    App.gameState.coins -= levelThresholdsB[App.gameState.tierB + 1];
                    app.setTierB(App.gameState.tierB + 1);
                }
                goBack();
                selected = savedSelection;
                return;

            case S_CONFIRM_C:
                if (selected == 0) {
                    App.gameState.coins -= levelThresholdsC[App.gameState.tierC + 1];
                    app.setTierC(App.gameState.tierC + 1);
                }
                goBack();
                selected = savedSelection;
                return;

            // Row 1 confirms the reset. Row 0 returns to the career list through goBack.
            case S_NEW_CAREER:
                savedSelection = selected;
                if (selected == 1) {
                    int savedMusic = App.gameState.musicLevel;
                    int savedLaps = App.gameState.lapsOption;
                    boolean savedStop = App.gameState.musicOn;
                    boolean savedCharge = App.gameState.vibrateOn;
                    boolean savedVibrate = App.gameState.dirty;
                    // resetGame wipes gameState, so the five option values are kept in locals
                    // first and written back before the save.
                    app.resetGame();
                    // Keep the preferences across the reset
                    App.gameState.musicLevel = savedMusic;
                    App.gameState.lapsOption = savedLaps;
                    App.gameState.musicOn = savedStop;
                    App.gameState.vibrateOn = savedCharge;
                    App.gameState.dirty = savedVibrate;
                    app.saveGame();
                    // This copies six characters from the reset playerName into the edit buffer,
                    // so playerName must hold at least MAX_NAME_LEN characters.
                    for (int i = 0; i < MAX_NAME_LEN; i++) {
                        nameBuffer[i] = App.gameState.playerName[i];
                    }
                    cursorIndex = 0;
                    showScene(S_CAREER);
                    return;
                }
                goBack();
                break;

            // Row 0 opens the challenge list. Row 1 starts the career at race 0 and saves before
            // entering the first track.
            case S_CAREER_START:
                switch (selected) {
                    case 0: goTo(S_CHALLENGE); break;
                    case 1: {
                        app.stage.gameMode = 3;
                        goTo(S_CAREER);
                        App.gameState.raceIndex = 0;
                        app.saveGame();
                        // raceIndex is set and saved before the race, so Continue on the career
                        // list resumes from race 0 even if the race is left early.
                        enterCar(RaceScreen.carTrackOrder[0]);
                        break;
                    }
                    default: break;
                }
                return;

            case S_EXIT_CONFIRM:
                switch (selected) {
                    case 0: goBack(); break;
                    case 1: App.exitGame(); break;
                    default: break;
                }
                return;

            // Row 0 stores true. The screen then returns to its parent.
            case S_VIBRATE_OPTION:
                app.setDirty(selected == 0);
                goBack();
                return;

            default:
                break;
        }
    }

    // ── Music settings ────────────────────────────────────────────────────────

    public final void applyMusicLevel() {
        // Re-applies the stored level: the level is saved again and the player volume is reset to
        // match it.
        setMusicLevel(App.gameState.musicLevel);
    }

    /**
     * Stores and saves the level, then adjusts player slot 0 with the same 0, 30, 70, 100 mapping
     * as applyVolume. Level 0 stops the player instead. Nothing touches the player when sound is
     * unavailable.
     */
    public final void setMusicLevel(int level) {
        App.gameState.musicLevel = level;
        app.saveGame();
        // With soundAvailable true, slot 0 must already hold a player, since it is used here
        // without a null check.
        if (App.soundAvailable) {
            int volume = 0;
            switch (App.gameState.musicLevel) {
                case 0: volume = 0; break;
                case 1: volume = 30; break;
                case 2: volume = 70; break;
                case 3: volume = 100; break;
                default: break;
            }
            if (App.gameState.musicLevel > 0) {
                SoundManager.getPlayer(0).setVolume(volume);
                return;
            }
            SoundManager.getPlayer(0).stop();
        }
    }

    // ── Scene management ──────────────────────────────────────────────────────

    public final void enterCar(int car) {
        // Hands control to the race screen. It records the track, restarts the menu tune, drops
        // every 3-D object and panel image, then shows the shared ScreenState. After this, paint2
        // returns early.
        App.collectGarbage();
        app.stage.trackIndex = car;
        // The menu tune in slot 0 is restarted before the switch only when sound is available and
        // a player exists.
        if (App.soundAvailable && SoundManager.getPlayer(0) != null) {
            SoundManager.getPlayer(0).start();
        }

        // release 3D assets before the race screen starts
        menuCamera = null;
        panelCamera = null;
        sideCamera = null;
        topCamera = null;
        logoCamera = null;
        trophyCamera = null;
        rankCamera = null;
        statsCamera = null;
        thumbCamera = null;
        logoGroup = null;
        panelGroup = null;
        wallGroup = null;
        carGroup = null;
        stageGroup = null;
        podiumGroup = null;
        trophyGroup = null;
        medalGroup = null;
        rankGroup = null;
        confettiGroup = null;
        fireworkGroup = null;
        spotlightGroup = null;
        flagNode = null;
        world = null;
        // Removing the cached .m3g entries lets the loaded intro world be collected along with the
        // fields just cleared.
        Resources.removeObject3D("/menu/intro.m3g");
        Resources.removeObject3D("/menu/developed.m3g");
        bottomPanelImage = null;
        topPanelImage = null;
        skyPanelImage = null;
        flagImage = null;
        // A single ScreenState is created on first use and reused for later races, with its
        // message refreshed each time.
        if (app.screenState == null) {
            app.screenState = new ScreenState(app);
        }
        app.screenState.updateMessage();
        // Clearing app.menu drops the app's reference to this menu before the race screen takes
        // over.
        app.menu = null;
        app.setScreen(app.screenState);
        System.gc();
        App.collectGarbage();
        // clearRefs repeats the nulling above and also drops the superclass's arrow and digit
        // sprites.
        clearRefs();
    }

    /**
     * Opens a list screen with the cursor on row 0.
     */
    public final void goTo(int screen) {
        showScreen(screen, 0);
    }

    /**
     * Opens a list screen with the cursor on selectedIndex. Screens with a case here get their
     * title and item ids from App.commandStack. Other screen ids keep the previous title and
     * items, and only the flags change.
     */
    public final void showScreen(int screen, int selectedIndex) {
        // This makes drawOverlay recount wrapped lines the next time it draws paragraph text.
        screenJustChanged = true;
        Device.lockNavigation();
        screenId = screen;
        visible = true;
        inTransition = false;
        selected = selectedIndex;
        switch (screen) {
            case S_MAIN:
                title = App.commandStack[54];
                setItems(mainMenuItems, sizeOf(mainMenuItems));
                break;
            case S_HELP:
                title = App.commandStack[10];
                setItems(helpItems, sizeOf(helpItems));
                break;
            case S_CHALLENGE:
                title = App.commandStack[37];
                setItems(challengeItems, sizeOf(challengeItems));
                break;
            case S_CAREER:
                title = App.commandStack[36];
                setItems(careerItems, sizeOf(careerItems));
                break;
            case S_QUICK_RACE:
                title = App.commandStack[35];
                setItems(quickRaceItems, sizeOf(quickRaceItems));
                break;
            case S_STOP_OPTION:
                title = App.commandStack[107];
                setItems(stopItems, sizeOf(stopItems));
                break;
            case S_OPTIONS:
                title = App.commandStack[13];
                setItems(optionsItems, sizeOf(optionsItems));
                break;
            case S_SOUND:
                title = App.commandStack[16];
                setItems(soundItems, sizeOf(soundItems));
                break;
            case S_VOLUME:
                title = App.commandStack[52];
                setItems(volumeItems, sizeOf(volumeItems));
                break;
            case S_VIBRATION:
                title = App.commandStack[53];
                setItems(vibrationItems, sizeOf(vibrationItems));
                break;
            case S_DIFFICULTY:
                title = App.commandStack[18];
                setItems(difficultyItems, sizeOf(difficultyItems));
                break;
            case S_LAPS:
                title = App.commandStack[55];
                setItems(lapsItems, sizeOf(lapsItems));
                break;
            case S_UPGRADE:
                title = App.commandStack[41];
                setItems(upgradeItems, sizeOf(upgradeItems));
                break;
            case S_CONFIRM_A:
                title = App.commandStack[102];
                setItems(confirmItems, sizeOf(confirmItems));
                break;
            case S_CONFIRM_B:
                title = App.commandStack[103];
                setItems(confirmItems, sizeOf(confirmItems));
                break;
            case S_CONFIRM_C:
                title = App.commandStack[104];
                setItems(confirmItems, sizeOf(confirmItems));
                break;
            case S_NEW_CAREER:
                title = App.commandStack[63];
                setItems(newCareerItems, sizeOf(newCareerItems));
                break;
            case S_CAREER_START:
                title = App.commandStack[36];
                setItems(careerStartItems, sizeOf(careerStartItems));
                break;
            case S_EXIT_CONFIRM:
                title = App.commandStack[81];
                setItems(exitItems, sizeOf(exitItems));
                break;
            default:
                break;
        }

        // During the intro only the state changes. show() runs once the intro has ended.
        if (app.introDone) {
            show();
        }
    }

    /**
     * Opens a text scene. The list stays loaded but hidden (visible false), inTransition routes
     * keys to scrolling, and scrolling restarts at the top.
     */
    public final void showScene(int screen) {
        screenId = screen;
        scrollOffset = 0;
        inTransition = true;
        visible = false;
        show();
    }

    /**
     * Back navigation. Each screen returns to its parent with the cursor on the row that led
     * there. For example, S_OPTIONS reopens main at row 4, and S_VIBRATION reopens the sound list
     * at row 1.
     */
    public final void goBack() {
        Device.lockNavigation();
        // A back press during the intro also ends it. The press then continues as a normal back on
        // the current screen.
        if (!app.introDone)
            app.introDone = true;
        switch (screenId) {
            // Back on the main list asks to exit. savedSelection remembers the row so that
            // cancelling the exit can restore it.
            case S_MAIN:
                savedSelection = selected;
                goTo(S_EXIT_CONFIRM);
                return;
            case S_HELP:
                showScreen(S_MAIN, 5);
                return;
            case S_CHALLENGE:
                // cameFromCareer is set on the career screen, so a challenge list reached
                // from career start returns there.
                if (cameFromCareer) {
                    showScreen(S_CAREER_START, 0);
                    return;
                }
                showScreen(S_MAIN, 2);
                return;
            case S_CAREER:
                showScreen(S_MAIN, 1);
                return;
            case S_QUICK_RACE:
                showScreen(S_MAIN, 0);
                return;
            case S_OPTIONS:
                showScreen(S_MAIN, 4);
                return;
            case S_SOUND:
                showScreen(S_OPTIONS, 0);
                return;
            case S_VOLUME:
                showScreen(S_SOUND, 0);
                return;
            case S_VIBRATION:
                showScreen(S_SOUND, 1);
                return;
            case S_DIFFICULTY:
                showScreen(S_MAIN, 1);
                return;
            case S_LAPS:
                showScreen(S_OPTIONS, 1);
                return;
            case S_UPGRADE:
                showScreen(S_CAREER, 1);
                return;
            case S_CONFIRM_A:
                goTo(S_UPGRADE);
                return;
            case S_CONFIRM_B:
                goTo(S_UPGRADE);
                return;
            case S_CONFIRM_C:
                goTo(S_UPGRADE);
                return;
            case S_NEW_CAREER:
                showScreen(S_CAREER, 3);
                return;
            case S_CAREER_START:
                showScreen(S_CAREER, 0);
                return;
            case S_ABOUT:
                showScreen(S_MAIN, 6);
                return;
            case S_HELP_PAGE_3:
                showScreen(S_HELP, 2);
                return;
            case S_HELP_PAGE_1:
                showScreen(S_HELP, 0);
                return;
            case S_HELP_PAGE_2:
                showScreen(S_HELP, 1);
                return;
            case S_EXIT_CONFIRM:
                showScreen(S_MAIN, savedSelection);
                return;
            case S_BEST_TIMES:
                showScreen(S_MAIN, 3);
                return;
            case S_TEAM_SUMMARY:
                // After the standings, a pending trophy hands over to the trophy scene instead of
                // the career list.
                if (trophyPending) {
                    startTrophyScene();
                    return;
                }
                showScreen(S_CAREER, 2);
                return;
            case S_NAME_INPUT:
                showScreen(S_MAIN, savedSelection);
                return;
            case S_CHALLENGE_INFO:
                showScreen(S_CHALLENGE, savedSelection);
                break;
            case S_CREDITS:
                // Credits return to main with selection -1, so no main row is preselected.
                showScreen(S_MAIN, -1);
                return;
            default:
                break;
        }
    }

    // ── Overlay / text screens ────────────────────────────────────────────────

    public final void drawOverlay(Graphics g) {
        // Each scene picks a title id (itemId) and either a message id or, when msgId is -1, text
        // built here in msgText. Scenes left with no paragraph text draw their own content in the
        // branches further down.
        int msgId = 0;
        int itemId = 0;
        String msgText = "";

        switch (screenId) {
            case S_ABOUT:
                itemId = 15;
                msgId = -1;
                // The about text joins a label, the app version and a second string, with a line
                // break between.
                msgText = "" + App.commandStack[120] + " " + App.appVersion + "\n" + App.commandStack[25];
                break;
            case S_HELP_PAGE_3:
                itemId = 14;
                msgId = 26;
                break;
            case S_HELP_PAGE_1:
                itemId = 39;
                msgId = 27;
                break;
            case S_HELP_PAGE_2:
                itemId = 77;
                msgId = 78;
                break;
            // Best-times rows map to the same track name ids as the quick-race rows: 1, 4, 2, 5,
            // 3, 6.
            case S_BEST_TIMES: {
                int trackName = 0;
                switch (selected) {
                    case 0: trackName = 1; break;
                    case 1: trackName = 4; break;
                    case 2: trackName = 2; break;
                    case 3: trackName = 5; break;
                    case 4: trackName = 3; break;
                    case 5: trackName = 6; break;
                    default: break;
                }
                itemId = trackName;
                msgId = -1;
                break;
            }
            case S_TEAM_SUMMARY: {
                // The name id comes from the last race's position within its group of six. For
                // example, raceIndex 8 gives lastRace 7, and 7 % 6 = 1 selects id 4.
                int lastRace = App.gameState.raceIndex - 1;
                int raceName = 0;
                switch (lastRace % 6) {
                    case 0: raceName = 1; break;
                    case 1: raceName = 4; break;
                    case 2: raceName = 2; break;
                    case 3: raceName = 5; break;
                    case 4: raceName = 3; break;
                    case 5: raceName = 6; break;
                    default: break;
                }
                // Skip the last-race page while no race has been run
                if (App.gameState.raceIndex < 1 && selected == 1)
                    selected++;
                // Pages: 0 is id 85, 1 is the last race, 2 is the challenge results (id 37), and 3
                // to 5 are the three race groups (ids 82 to 84).
                switch (selected) {
                    case 0:
                        itemId = 85;
                        break;
                    case 1:
                        // Groups 0 to 2 all use raceName; any other group leaves itemId at 0.
                        switch ((App.gameState.raceIndex - 1) / 6) {
                            case 0:
                                itemId = raceName;
                                break;
                            case 1:
                                itemId = raceName;
                                break;
                            case 2:
                                itemId = raceName;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: itemId = 37; break;
                    case 3: itemId = 82; break;
                    case 4: itemId = 83; break;
                    case 5: itemId = 84; break;
                    default: break;
                }
                msgId = -1;
                break;
            }
            case S_NAME_INPUT:
                itemId = 106;
                msgId = -1;
                break;
            case S_CHALLENGE_INFO:
                itemId = 101;
                switch (selected) {
                    case 0: msgId = 98; break;
                    case 1: msgId = 99; break;
                    case 2: msgId = 100; break;
                    default: break;
                }
                break;
            case S_CREDITS:
                itemId = 179;
                msgId = -1;
                msgText = App.commandStack[180] + " " +
                          App.commandStack[181] + " " +
                          developerName + " " +
                          App.commandStack[182] + " " +
                          developerSite + "\n" +
                          App.commandStack[184] + " " + creditsLine;
                if (sponsorName == null && sponsorSite == null && partnerName == null) {
                    break;
                }
                msgText = msgText + "\n" + App.commandStack[183] + " " + developerSite + "\n";
                if (sponsorName != null) msgText = msgText + "\n" + sponsorName + " : " + sponsorLabel;
                if (sponsorSite != null) msgText = msgText + "\n" + sponsorSite + " : " + sponsorSiteLabel;
                if (partnerName != null) msgText = msgText + "\n" + partnerName + " : " + partnerLabel;
                break;
            default:
                break;
        }

        // This is a one-slot out-parameter. Each breakLineWithDefaultFont call leaves the text
        // still to be wrapped in testBuff[0].
        String[] testBuff = { (msgId == -1) ? msgText : App.commandStack[msgId] };
        // Lines wrap 32 pixels narrower than the screen, and are centered, so 16 pixels are left
        // at each side.
        int wrapWidth = App.screenWidth - 32;
        int textY = 94;

        // This blacks out the band behind the title, from y 72 to 88, before the frame and title
        // are drawn.
        g.setColor(0);
        g.fillRect(0, 72, App.screenWidth, 17);

        boolean countLines = false;
        if (screenJustChanged) {
            countLines = true;
            lineCount = 0;
        }
        visibleLines = 0;
        // Lines are spaced by the 17-pixel row plus Layout.lineSpacing. rowsPerPage is the text
        // area height divided by that pitch. For example, a 320-pixel screen with lineSpacing 0
        // gives (320 - 119) / 17 = 11 rows.
        int spacingY = 17 + Layout.lineSpacing;
        int itmsPerPage = (App.screenHeight - 75 - 17 - 4 - 21 - 2) / spacingY;
        rowsPerPage = itmsPerPage;
        drawBackground(g, 4, 80, App.screenWidth - 8, App.screenHeight - 75 - 17 - 4);
        app.drawFrameOnCanvas(4, 79, App.screenWidth - 8, App.screenHeight - 75 - 17 - 4);
        // This is the title's text width plus 28 pixels of padding. It decides whether a
        // team-summary title still fits centered.
        int titleWidth = App.measureText(font, App.commandStack[itemId]) + 32 - 4;
        // A team-summary title that would leave less than 18 pixels at each side is drawn in a
        // panel starting at x 18 instead of centered.
        if ((App.screenWidth - titleWidth) / 2 < 18 && screenId == S_TEAM_SUMMARY) {
            app.drawPanel(18, 75, titleWidth - 2, 0);
            app.drawOutlinedText(font, 0xffffff, App.commandStack[itemId], 18 + titleWidth / 2, 75, 20);
        } else {
            app.drawCenteredMessage(App.commandStack[itemId], 75, font, 0xffffff);
        }

        // Paragraph path: the whole message is wrapped on every frame, but only the lines inside
        // the current page are drawn.
        if (msgId > 0 || msgText.length() > 0) {
            // Starting at -1 leaves lineCount one less than the number of wrapped lines. For
            // example, 15 lines give 14, and down scrolling stops at offset 4 on an 11-row page.
            if (screenJustChanged) lineCount = -1;
            visibleLines = 0;
            int skip = scrollOffset;
            int usedLines = 0;
            String text = (msgId == -1) ? msgText : App.commandStack[msgId];
            testBuff[0] = (msgId == -1) ? msgText : App.commandStack[msgId];
            int lineLength;
            // Each call returns the character length of the next line, or a negative number when
            // the text is used up. Every line is visited, even off-page ones, so the count covers
            // the whole message.
            while ((lineLength = App.breakLineWithDefaultFont(app.titleFont, text, wrapWidth, testBuff)) >= 0) {
                if (screenJustChanged) lineCount++;
                if (usedLines++ < skip) {
                    text = testBuff[0];
                    continue; // skip lines before scroll offset
                }
                if (usedLines - skip > itmsPerPage) {
                    text = testBuff[0];
                    continue; // skip lines past visible page
                }
                // A zero-length line draws nothing but still takes a row, so blank lines keep
                // their spacing.
                if (lineLength > 0) {
                    String lineStr = text.substring(0, lineLength);
                    int color = 5;
                    switch (screenId) {
                        case S_CHALLENGE_INFO:
                            if (usedLines < 4) { color = 8; break; }
                            if (usedLines == 8) { color = 9; break; }
                            if (usedLines > 4) {
                                // Highlight the grades the player has already reached
                                int rank = (usedLines - 4 - 1) % 3;
                                switch (savedSelection) {
                                    case 0:
                                        if (App.gameState.bestSpeeds[0] >= RaceScreen.percentGrades[rank][0]) color = 7;
                                        break;
                                    case 1:
                                        if (App.gameState.bestSpeeds[1] >= RaceScreen.markGrades[rank][0]) color = 7;
                                        break;
                                    case 2:
                                        // The third challenge is scored by time: a lower best time
                                        // reaches a grade, and 0 means no time is recorded, which
                                        // never counts.
                                        if (App.gameState.bestSpeeds[2] <= RaceScreen.timeGrades[rank][0] && App.gameState.bestSpeeds[2] != 0) color = 7;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Lines are centered on the screen, with each row 17 pixels plus lineSpacing
                    // below the last.
                    app.drawAlignedText(lineStr, App.screenWidth / 2, textY, 4, color);
                }
                textY += spacingY;
                visibleLines++;
                text = testBuff[0];
            }
            // The flag is cleared only after a full counting pass, so the count is taken on the
            // first frame after a screen change.
            if (countLines) screenJustChanged = false;
            // When the whole message fits on one page, any leftover offset is cleared so the text
            // starts at the top.
            if (lineCount < rowsPerPage) scrollOffset = 0;
        } else if (screenId == S_BEST_TIMES) {
            // This maps the page to a track name id with the same 1, 4, 2, 5, 3, 6 order as the
            // quick-race rows.
            int trackIdx = 0;
            switch (selected) {
                case 0: trackIdx = 1; break;
                case 1: trackIdx = 4; break;
                case 2: trackIdx = 2; break;
                case 3: trackIdx = 5; break;
                case 4: trackIdx = 3; break;
                case 5: trackIdx = 6; break;
                default: break;
            }
            App.commandStack[trackIdx].toUpperCase();

            // The table has six rows: five rival times from lapTargets, plus the player's best
            // time inserted in place order.
            textY += 4;
            boolean isPB = false;
            int place = 1;
            // isPB becomes true at the first rival time the player's best matches or beats. From
            // then on each rival is read from li - 1, which moves it down one row.
            for (int li = 0; li < 6; li++) {
                boolean isPlayer = false;
                // Insert the player's record above the first rival time it beats
                if (!isPB && App.gameState.bestTimes[selected] != 0
                        && App.gameState.bestTimes[selected] <= RaceScreen.lapTargets[selected][
                            MathUtil.min(isPB ? li - 1 : li, RaceScreen.lapTargets[selected].length - 1)]) {
                    // Inside this test isPB is still false, so the index is li, clamped to the
                    // last target. For example, a best time at or under lapTargets[t][2] puts the
                    // player third, followed by rivals 2, 3 and 4.
                    isPB = true;
                    isPlayer = true;
                }
                // When the player beats no rival time, the last row shows the player's own time.
                // With no time recorded, the sixth row is skipped and only the five rivals are
                // listed.
                if (!isPB && li == 5) {
                    if (App.gameState.bestTimes[selected] == 0) continue;
                    isPlayer = true;
                }
                // recIdx picks the rival's name id (90 to 94) from its place in lapTargets. The
                // player's row uses the name instead.
                int recIdx = isPB ? li - 1 : li;
                int driverName = 0;
                switch (recIdx) {
                    case 0: driverName = 90; break;
                    case 1: driverName = 91; break;
                    case 2: driverName = 92; break;
                    case 3: driverName = 93; break;
                    case 4: driverName = 94; break;
                    default: break;
                }
                String nameText = new String(App.gameState.playerName);
                // place increases only on drawn rows, so the numbering has no gaps when the sixth
                // row is skipped.
                String rowText = "" + place++ + ". " + (isPlayer ? nameText : App.commandStack[driverName]);
                app.drawAlignedText(rowText, 14, textY, 17, isPlayer ? 8 : 5);
                String timeText = "" + App.formatTime(isPlayer ? App.gameState.bestTimes[selected]
                        : RaceScreen.lapTargets[selected][isPB ? li - 1 : li]);
                app.drawAlignedText(timeText, App.screenWidth - 14, textY, 18, isPlayer ? 8 : 5);
                textY += 17;
                visibleLines++;
            }

            // These are the left and right page arrows around the table, drawn pressed while the
            // matching pointer or key flag is set.
            app.drawSoftKeyIconsOnCanvas(13, 75,
                    App.screenWidth - 26,
                    App.screenHeight - 75 - 17 + 5 + 6,
                    leftPressed, rightPressed);
        } else if (screenId == S_TEAM_SUMMARY) {
            try {
                // Page 1 shows the six teams ranked on the current group's points, with their
                // points from the last race and their group totals, and then the player's prize
                // and coins.
                if (selected == 1) {
                    int lastRace = App.gameState.raceIndex - 1;
                    // Page 1 sums the group that holds the last race. Example: raceIndex 8 gives
                    // lastRace 7 and the second group, races 6 to 11.
                    int group = lastRace / 6 + 1;
                    int[] teamTotals = {0, 0, 0, 0, 0, 0};
                    // A race adds points only once the player's placement for it is non-zero. For
                    // example, with raceIndex 8, races 8 to 11 still hold 0 and add nothing.
                    for (int li = (group - 1) * 6; li < group * 6; li++) {
                        if (App.gameState.placements[0][li] != 0) {
                            for (int ri = 0; ri < 6; ri++) {
                                // placements[team][race] holds a 1-based finishing place. Only the
                                // player's entry is checked for 0 (not raced), so every team needs
                                // a place for a race the player has run.
                                teamTotals[ri] += RaceScreen.placementPoints[App.gameState.placements[ri][li] - 1];
                            }
                        }
                    }
                    // Sort teams by total points (descending)
                    int[] sortedTeams = {0, 0, 0, 0, 0, 0};
                    int[] teamRanks = {-1, -1, -1, -1, -1, -1};
                    // Selection sort from the bottom. It fills positions 5 down to 0, each time
                    // with the unranked team that has the lowest total.
                    for (int li = 5; li >= 0; li--) {
                        int lowestTeam = 0;
                        // The start value must exceed every team total, or lowestTeam falls back
                        // to team 0.
                        int lowestPts = RaceScreen.placementPoints[0] * 7;
                        for (int ri = 5; ri >= 0; ri--) {
                            // The scan runs from team 5 down with a strict less-than, so among
                            // equal totals the higher index is placed lower. On a tie the player,
                            // team 0, ranks ahead.
                            if (teamTotals[ri] < lowestPts && teamRanks[ri] == -1) {
                                lowestTeam = ri;
                                lowestPts = teamTotals[ri];
                            }
                        }
                        // sortedTeams maps position to team, and teamRanks marks a team as taken
                        // by storing its position.
                        sortedTeams[li] = lowestTeam;
                        teamRanks[lowestTeam] = li;
                    }
                    for (int li = 0; li < 6; li++) { // draw ranked teams
                        int team = sortedTeams[li];
                        int totalPts = teamTotals[team];
                        // The last race's points use placements[team][lastRace]. Every team
                        // therefore needs a 1-based place there, or the index drops below 0.
                        int racePts = RaceScreen.placementPoints[App.gameState.placements[team][lastRace] - 1];
                        int driverName = 0;
                        // Team 0 is the player. Teams 1 to 5 use rival name ids 90 to 94, the same
                        // ids as the best-times rivals.
                        switch (team) {
                            case 1: driverName = 90; break;
                            case 2: driverName = 91; break;
                            case 3: driverName = 92; break;
                            case 4: driverName = 93; break;
                            case 5: driverName = 94; break;
                            default: break;
                        }
                        String label = "" + (li + 1) + ". " + (team == 0 ? new String(
                            App.gameState.playerName) : App.commandStack[driverName]);
                        app.drawAlignedText(label, 14, textY, 1, (team == 0) ? 8 : 5);
                        /* Show race pts */
                        String racePtsText = "" + App.commandStack[88] + " " + racePts;
                        app.drawAlignedText(racePtsText, App.screenWidth / 2 + 15, textY, 4, 5);
                        /* Show total points */
                        String totalPtsText = "" + App.commandStack[88] + " " + totalPts;
                        app.drawAlignedText(totalPtsText, App.screenWidth - 20, textY, 2, (team == 0) ? 8 : 5);
                        textY += 17;
                        visibleLines++;
                        // Together with the 17 added above, rows here advance 16 pixels, so six
                        // teams plus the footer fit on the page.
                        textY--;
                    }
                    // Player summary footer
                    textY += 4;
                    // The footer gives the player's prize for the last race from racePrize, and
                    // below it the coin total in colour 8.
                    String teamLine = "" + new String(App.gameState.playerName) + " "
                        + App.commandStack[124]
                        + racePrize(lastRace);
                    app.drawText(teamLine, App.screenWidth / 2, textY, 4);
                    String moneyLine = "" + App.commandStack[125] + App.gameState.coins;
                    textY += 18;
                    app.drawAlignedText(moneyLine, App.screenWidth / 2, textY, 4, 8);
                } else {
                    // The other pages: page 2 lists the three challenges, and pages 0 and 3 to 5
                    // list six tracks. Labels are the challenge ids 42 to 44 or the track name ids
                    // 1, 4, 2, 5, 3, 6.
                    for (int li = 0; li < (selected == 2 ? 3 : 6); li++) {
                        int label = 0;
                        switch (li) {
                            case 0: label = selected == 2 ? 42 : 1; break;
                            case 1: label = selected == 2 ? 43 : 4; break;
                            case 2: label = selected == 2 ? 44 : 2; break;
                            case 3: label = 5; break;
                            case 4: label = 3; break;
                            case 5: label = 6; break;
                            default: break;
                        }
                        int res2 = 0;
                        int value;
                        switch (selected) {
                            // Page 0 shows best points per track. Page 2 shows best score and best
                            // speed per challenge. Pages 3 to 5 show the prize and points of each
                            // race in their group.
                            case 0:
                                value = App.gameState.bestPoints[li];
                                break;
                            case 2:
                                value = App.gameState.bestScores[li];
                                res2 = App.gameState.bestSpeeds[li];
                                break;
                            default: {
                                // The race number is the page group times six plus the row. For
                                // example, page 4, row 2 is race 8.
                                int race = (selected - 3) * 6 + li;
                                value = racePrize(race);
                                int pos;
                                if ((pos = App.gameState.placements[0][race] - 1) < 0) {
                                    res2 = 0;
                                } else {
                                    res2 = RaceScreen.placementPoints[pos];
                                }
                                // A race the player has not run, or one that earned 0 points, gets
                                // no row, and the rows below move up.
                                if (res2 == 0) continue;
                                break;
                            }
                        }
                        app.drawText(App.commandStack[label], 10, textY, 1);
                        String valueText = "" + App.commandStack[87] + value;
                        app.drawText(valueText, App.screenWidth - 10, textY, 2);
                        if (selected != 0) {
                            String detail;
                            // The third challenge's detail is a formatted time. Every other detail
                            // is a points label followed by the value.
                            if (selected == 2 && li == 2) {
                                detail = "" + App.formatTime(res2);
                            } else {
                                detail = "" + App.commandStack[88] + " " + res2;
                            }
                            int detailX = App.screenWidth / 2;
                            if (selected == 2) {
                                detailX += 5;
                            }
                            app.drawAlignedText(detail, detailX, textY, 1, 8);
                        }
                        textY += 17;
                        visibleLines++;
                    }
                }

                int trophyRank;
                // Pages 3 to 5 also show the player's rank for trophy 1 to 3 from rankOf. The line
                // is skipped when the rank is 0, meaning no points were scored in that group.
                if (selected >= 3 && (trophyRank = rankOf(selected - 2)) > 0) {
                    String rankLine = "" + App.commandStack[115] + trophyRank;
                    app.drawText(rankLine, App.screenWidth / 2, App.screenHeight - 17 - 21, 4);
                }

                // The arrow area here is one pixel wider and one pixel further left than on the
                // best-times page.
                int arrowsW = App.screenWidth - 26 + 1;
                int arrowsH = App.screenHeight - 75 - 17 + 5 + 6;
                app.drawSoftKeyIconsOnCanvas(12, 75, arrowsW, arrowsH, leftPressed, rightPressed);
            } catch (RuntimeException ex) {
                // Out-of-range result indices end the drawing early
            }
        } else if (screenId == S_NAME_INPUT) {
            // Six name slots are drawn 13 pixels apart around the centre. On a 240-pixel screen,
            // slot 0 is at x 84 and slot 5 at x 149.
            app.drawText(App.commandStack[95], App.screenWidth / 2, 100, 4);
            long ms = currentTime();
            char[] name = Config.nameBuffer;
            for (int i = 0; i < MAX_NAME_LEN; i++) {
                // The cursor blinks as '_' on a blank slot; the buffer keeps the space.
                boolean isCursor = (ms / 250L & 1L) == 0L && i == cursorIndex;
                // The cursor slot is drawn in colour 8 on even quarter-seconds and in colour 5
                // otherwise.
                app.drawAlignedText("" + (isCursor && name[i] == ' ' ? '_' : name[i]),
                        App.screenWidth / 2 - (3 - i) * 13 + 3, 122, 20,
                        isCursor ? 8 : 5);
            }

            // Name entry sets its soft keys here, because paint2 skips them for this screen.
            app.setPosition(6, 2);
            app.drawText(App.commandStack[96], App.screenWidth / 2, 145, 20);
            app.drawText(App.commandStack[177], App.screenWidth / 2, 162, 20);
            app.drawText(App.commandStack[178], App.screenWidth / 2, 179, 20);
        }

        // The scroll bar appears only once a line count exists. The thumb size is the page share
        // of all lines in percent: 11 rows of 22 lines gives 50, and scrollOffset 5 then puts the
        // thumb at min(500 / 21, 51) = 23.
        if (lineCount != 0) {
            int thumbSize = itmsPerPage * 100 / (lineCount + 1);
            int thumbPos = MathUtil.min(this.scrollOffset * 100 / lineCount, 100 - thumbSize + 1);
            // A page that holds every line gets a thumb of 100 or more, so no bar is drawn.
            if (thumbSize < 100) {
                app.drawProgressBarOnCanvas(App.screenWidth - 16, 95,
                        App.screenHeight - 75 - 17 - 32, thumbPos, thumbSize,
                        scrollUpWasHeld, scrollDownWasHeld);
            }
        }
        // These are copied after drawing, so the next frame's bar can show arrows that were held
        // this frame.
        scrollUpWasHeld = scrollUpHeld;
        scrollDownWasHeld = scrollDownHeld;
    }

    // ── Input handling ────────────────────────────────────────────────────────

    public final boolean keyPressed(int key) {
        // Keys take one of three routes: name-entry editing, text-scene scrolling and closing, or
        // the superclass list for every other screen.
        if (screenId == S_NAME_INPUT) {
            // Every key in name entry restarts the 1.5 s wait before paint2 moves the cursor on.
            lastTouchTime = currentTime();
            switch (key) {
                // Clearing blanks only the current slot; the cursor stays where it is.
                case KEY_CLEAR:
                    nameBuffer[cursorIndex] = ' ';
                    pendingKeyAction = true;
                    break;
                case KEY_SOFT2:
                    goBack();
                    break;
                case KEY_SOFT1:
                case KEY_FIRE: {
                    // A name made only of spaces or '_' is refused, and the key does nothing.
                    boolean blank = true;
                    for (int i = 0; i < MAX_NAME_LEN; i++) {
                        if (nameBuffer[i] != '_' && nameBuffer[i] != ' ')
                            blank = false;
                    }
                    if (blank) {
                        break;
                    }
                    App.gameState.nameEntered = true;
                    // The buffer array itself becomes playerName. Later edits to nameBuffer
                    // therefore also change gameState.playerName until it is replaced.
                    App.gameState.playerName = nameBuffer;
                    app.saveGame();
                    // savedSelection still holds the main-menu row that led here, so rows 0 to 2
                    // continue to quick race, career or challenge.
                    switch (savedSelection) {
                        case 0: goTo(S_QUICK_RACE); break;
                        case 1: goTo(S_CAREER); break;
                        case 2: goTo(S_CHALLENGE); break;
                        default: break;
                    }
                    break;
                }
                case KEY_RIGHT:
                    // The cursor wraps from slot 5 back to slot 0. The left key below wraps from 0
                    // to 5.
                    if (++cursorIndex >= MAX_NAME_LEN) cursorIndex = 0;
                    cursorUpper = (cursorIndex == 0);
                    break;
                case KEY_LEFT:
                    if (--cursorIndex < 0) cursorIndex = MAX_NAME_LEN - 1;
                    cursorUpper = (cursorIndex == 0);
                    break;
                // '#' flips the case of the letter under the cursor. It also sets the case that
                // cycleLetter offers next.
                case KEY_POUND: {
                    pendingKeyAction = true;
                    char c1 = nameBuffer[cursorIndex];
                    cursorUpper = !cursorUpper;
                    char changed;
                    if (cursorUpper) {
                        changed = Character.toUpperCase(c1);
                    } else {
                        changed = Character.toLowerCase(c1);
                    }
                    nameBuffer[cursorIndex] = changed;
                    break;
                }
                // '*' on an all-blank name at slot 0 leaves name entry. Otherwise it removes the
                // character at the cursor: "ABCDEF" with the cursor on slot 2 becomes "ABDEF "
                // with the cursor on slot 1.
                case KEY_STAR: {  // Delete char / quit
                    boolean blank = true;
                    for (int i = 0; i < MAX_NAME_LEN; i++) {
                        if (nameBuffer[i] != '_' && nameBuffer[i] != ' ')
                            blank = false;
                    }
                    if (blank && cursorIndex <= 0) {
                        goBack();
                        break;
                    }
                    for (int i = cursorIndex + 1; i < MAX_NAME_LEN; i++) {
                        nameBuffer[i - 1] = nameBuffer[i];
                    }
                    if (cursorIndex > 0) cursorIndex--;
                    nameBuffer[MAX_NAME_LEN - 1] = ' ';
                    break;
                }
                // Numeric keys 0-9: cycle through letter groups
                case KEY_ZERO: cycleLetter(App.commandStack[134]); break;
                // Digit keys 0 to 9 each cycle through a letter string in App.commandStack, from
                // id 134 for '0' up to id 143 for '9'.
                case KEY_NUM1: cycleLetter(App.commandStack[135]); break;
                case KEY_NUM2: cycleLetter(App.commandStack[136]); break;
                case KEY_NUM3: cycleLetter(App.commandStack[137]); break;
                case KEY_NUM4: cycleLetter(App.commandStack[138]); break;
                case KEY_NUM5: cycleLetter(App.commandStack[139]); break;
                case KEY_NUM6: cycleLetter(App.commandStack[140]); break;
                case KEY_NUM7: cycleLetter(App.commandStack[141]); break;
                case KEY_NUM8: cycleLetter(App.commandStack[142]); break;
                case KEY_NUM9: cycleLetter(App.commandStack[143]); break;
                default: break;
            }
        } else if (inTransition) {
            // Text-scene keys. Back closes the scene, left and right change pages, up and down
            // scroll. Only select and fire reach the action after this switch.
            switch (key) {
                // -100 is treated the same as the right soft key and closes the scene.
                case -100:
                    goBack();
                    return true;
                case KEY_SOFT2:
                    goBack();
                    return true;
                // When the left label index is 0 the left soft key does nothing. Otherwise it acts
                // as select.
                case KEY_SOFT1:
                    if (app.leftLabelIndex == 0) {
                        return true;
                    }
                    break;
                case KEY_FIRE:
                case KEY_NUM5:
                    break;
                case KEY_RIGHT:
                case KEY_NUM6:
                    // Best-times pages cycle through the six tracks, and left wraps from 0 to 5.
                    if (screenId == S_BEST_TIMES)
                        selected = (selected + 1) % 6;
                    // Team-summary pages 3 to 5 open as race groups are reached: trophyIdx =
                    // (raceIndex - 1) / 6. For example, raceIndex 8 gives 1, so page 5 wraps to 0.
                    // With no race run, the pages cycle 0, 2, 0.
                    if (screenId == S_TEAM_SUMMARY) {
                        selected = (selected + 1) % 6;
                        int trophyIdx = (App.gameState.raceIndex - 1) / 6;
                        if (App.gameState.raceIndex < 1) trophyIdx = -1;
                        if (selected - 3 > trophyIdx) selected = 0;
                        if (App.gameState.raceIndex < 1 && selected == 1)
                            selected++;
                    }
                    rightPressed = true;
                    lastInputTime = currentTime();
                    return true;
                case KEY_LEFT:
                case KEY_NUM4:
                    if (screenId == S_BEST_TIMES) {
                        selected = (selected + 6 - 1) % 6;
                        if (selected < 0) selected = 0;
                    }
                    if (screenId == S_TEAM_SUMMARY) {
                        // Going left past the last reached group jumps back to it. With trophyIdx
                        // 1, page 0 goes to 5 and (5 - 2 + 1) % 5 = 4. With no race run, page 0
                        // goes to 2, and page 2 skips 1 to reach 0.
                        selected = (selected + 5) % 6;
                        int trophyIdx = (App.gameState.raceIndex - 1) / 6;
                        if (App.gameState.raceIndex < 1) trophyIdx = -1;
                        if (selected - 3 > trophyIdx) selected = (selected - 2 + trophyIdx) % 5;
                        if (App.gameState.raceIndex < 1 && selected == 1)
                            selected--;
                    }
                    leftPressed = true;
                    lastInputTime = currentTime();
                    return true;
                case KEY_DOWN:
                case KEY_NUM8:
                    // Scrolling down continues while lines remain below the page, so the last line
                    // ends on the bottom row.
                    if (lineCount - scrollOffset + 1 > rowsPerPage) scrollOffset++;
                    nextPressed = true;
                    lastInputTime = currentTime();
                    return true;
                case KEY_UP:
                case KEY_NUM2:
                    // Scrolling up stops at the top line.
                    if (--scrollOffset < 0) scrollOffset = 0;
                    prevPressed = true;
                    lastInputTime = currentTime();
                    return true;
                // Any other key is consumed without effect.
                default:
                    return true;
            }
            // Select or fire in a text scene. The challenge briefing starts its challenge, and
            // every other scene closes.
            switch (screenId) {
                // The menu is set to the challenge list with the cursor restored before enterCar.
                // The next menu therefore reopens there on the same challenge.
                case S_CHALLENGE_INFO:
                    goTo(S_CHALLENGE);
                    selected = savedSelection;
                    switch (savedSelection) {
                        case 0: enterCar(1); break;
                        case 1: enterCar(2); break;
                        case 2: enterCar(3); break;
                        default: break;
                    }
                    break;
                default:
                    goBack();
                    break;
            }
        } else {
            // Outside text scenes and name entry, keys go to the superclass list, which calls
            // increaseValueStep or decreaseValueStep.
            super.keyPressed(key);
        }

        // Every path reports the key as consumed.
        return true;
    }

    // ── Intro animation ────────────────────────────────────────────────────────

    public final boolean advanceIntro() {
        // The switch reads the stage before the increment. The first call only waits a frame, the
        // second sets up the camera and ends the sequence, and every later call returns true.
        switch (introStage++) {
            case 0:  // Startup delay
                break;

            case 1:  // Position intro camera
                if (!app.introDone)
                    app.updateProjection(world.getActiveCamera());
                // This passes 100 to the animator that renderScene reads its elapsed time from.
                animator.setElapsedMs(100);
                introStage = -1;
                break;

            // true means the step sequence is finished. renderScene uses this to leave CAM_INTRO
            // for CAM_PLAIN.
            default:
                introStage = -1;
                return true;
        }
        return false;
    }

    // ── 3-D scene renderer ────────────────────────────────────────────────────

    public final void renderScene(Graphics g) {
        // Split-screen modes place their 7-pixel black divider at this x.
        int half = App.screenWidth / 2;
        // The mask and wipe are black rectangles drawn after the 3-D pass. vp2 is the viewport of
        // the optional second camera pass.
        int maskX = 0, maskY = 0, maskW = 0, maskH = 0;
        int wipeX = 0, wipeY = 0, wipeW = 0, wipeH = 0;
        int vp2X = 0, vp2Y = 0, vp2W = 0, vp2H = 0;
        int flagY = 0;
        boolean drawMask = false;
        boolean drawWipe = false;
        boolean drawSky = false;
        boolean render3D = true;
        boolean drawFlag = false;
        boolean secondPass = false;
        Camera secondCamera = null;
        int logoY = 5;
        int skyHeight = 0;
        // This caps the flag's drawn width; CAM_INTRO narrows it to half the screen after the
        // intro.
        int flagWidth = 240;

        int time = animator.getElapsedMs();

        int menuMode;
        // Once the intro is done, the mode is kept from the last frame. Only CAM_INTRO changes,
        // moving to CAM_PLAIN when advanceIntro reports its steps are finished.
        if (app.introDone) {
            switch (lastCameraMode) {
                case CAM_INTRO:
                    if (advanceIntro()) {
                        if (flagNode != null)
                            flagNode.setRenderingEnable(false);
                        menuMode = CAM_PLAIN;
                        break;
                    }
                    menuMode = CAM_INTRO;
                    break;
                case CAM_MENU_SCENE:
                    menuMode = CAM_MENU_SCENE;
                    break;
                case CAM_PLAIN:
                    menuMode = CAM_PLAIN;
                    break;
                // This is the fallback for -1, set by show(), and for any intro-only mode: the
                // scene restarts from CAM_INTRO.
                default:
                    menuMode = CAM_INTRO;
                    break;
            }
        } else if (time < 2666) {
            // Intro timeline in animator milliseconds. Each band picks a mode: 0 until 2666, 1
            // until 5000, 2 until 5666, then 3, 4, 21, 6, 8, 9, 14 to 19, and CAM_MENU_SCENE from
            // 28866.
            menuMode = 0;
        } else if (time < 5000) {
            menuMode = 1;
        } else if (time < 5666) {
            menuMode = 2;
        } else if (time < 6400) {
            menuMode = CAM_INTRO;
        } else if (time < 6533) {
            menuMode = 4;
        } else if (time < 8933) {
            menuMode = CAM_PLAIN;
            // Reaching this band marks the intro done, so from the next frame the mode comes from
            // lastCameraMode instead of the clock.
            app.introDone = true;
        } else if (time < 10733) {
            menuMode = 6;
        } else if (time < 11400) {
            menuMode = 8;
        } else if (time < 14000) {
            menuMode = 9;
        } else if (time < 15466) {
            menuMode = 14;
        } else if (time < 17200) {
            menuMode = 15;
        } else if (time < 20466) {
            menuMode = 16;
        } else if (time < 22000) {
            menuMode = 17;
        } else if (time < 23866) {
            menuMode = 18;
        } else if (time < 28866) {
            menuMode = 19;
        } else {
            menuMode = CAM_MENU_SCENE;
            app.introDone = true;
        }

        // During the intro, never skip more than one camera mode per frame
        if (!app.introDone && menuMode > lastCameraMode + 1) {
            menuMode = lastCameraMode + 1;
        }

        // The default 3-D viewport starts below the 75-pixel top panel and is 2/3 of the screen
        // height minus 11. A 320-pixel screen gives 202.
        int viewportY = 75;
        int viewportW = App.screenWidth;
        int viewportH = 2 * App.screenHeight / 3 - 11;

        switch (menuMode) {
            // Modes 0 and 1 render full screen, with the logo centered vertically (height / 2 -
            // 29).
            case 0:
                viewportY = 0;
                viewportH = App.screenHeight;
                logoY = App.screenHeight / 2 - 29;
                break;

            case 1:
                viewportY = 0;
                viewportH = App.screenHeight;
                logoY = App.screenHeight / 2 - 29;
                break;

            // Mode 2 slides a black bar up from the bottom as progress falls from 1 to 0 over 666
            // ms. The logo follows 12 pixels below the bar's offset from height / 3, and the 3-D
            // scene stays visible only while the logo has not yet left the center.
            case 2: { // Slide the logo and sky into place
                viewportY = 0;
                viewportH = App.screenHeight;
                drawMask = true;
                drawFlag = true;
                // For example, at time 5333 on a 320-pixel screen, progress is 0.5, maskY is 106 +
                // 160 - 7 = 259 and logoY clamps to 131. At progress 0, maskY is 99 and logoY is
                // 5.
                float progress = (5666 - time) / 666.0F;
                maskX = 0;
                maskW = App.screenWidth;
                maskH = 7;
                flagY = (maskY = App.screenHeight / 3 + (int) (viewportH * progress) - 7) + 7;
                skyHeight = maskY;
                logoY = maskY - App.screenHeight / 3 + 5 + 7;
                render3D = false;
                drawSky = true;
                if (logoY > App.screenHeight / 2 - 29) {
                    logoY = App.screenHeight / 2 - 29;
                    render3D = true;
                    drawSky = false;
                }
                if (logoY < 5) {
                    logoY = 5;
                }
                break;
            }

            // CAM_INTRO draws no 3-D. On its first frame it lays out the sky above y 68, a 7-pixel
            // bar, and the flag at y 75.
            case CAM_INTRO:
                render3D = false;
                if (menuMode != lastCameraMode) {
                    drawMask = true;
                    drawSky = true;
                    drawFlag = true;
                    maskX = 0;
                    maskW = App.screenWidth;
                    maskH = 7;
                    maskY = 68;
                    skyHeight = 68;
                    flagY = 75;
                    // After the intro, with advanceIntro still stepping and no text scene open,
                    // the flag shrinks to half width and the mask covers everything below the bar.
                    // In any other case the flag is hidden.
                    if (app.introDone) {
                        if (introStage != -1 && !inTransition) {
                            flagFrame = 0;
                            flagWidth = App.screenWidth / 2;
                            maskH = App.screenHeight - 68;
                        } else {
                            drawFlag = false;
                        }
                        // A text scene opened during this mode starts on a fully black screen.
                        if (inTransition) {
                            g.setColor(0);
                            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                        }
                    }
                }
                break;

            // Mode 4 keeps the flag at y 75 and restarts its frames on entry.
            case 4:
                render3D = false;
                if (menuMode != lastCameraMode) {
                    flagFrame = 0;
                }
                flagY = 75;
                drawFlag = true;
                break;

            // On entry, mode 5 switches to menuCamera with the viewport's aspect ratio and shows
            // the four foreground groups.
            case 5:
                if (menuMode != lastCameraMode) {
                    flagFrame = 2;
                    menuCamera.setPerspective(32.0F, (float) viewportW / viewportH, 0.2F, 20.0F);
                    world.setActiveCamera(menuCamera);
                    cameraTimeTarget = 6533;
                    logoGroup.setRenderingEnable(true);
                    panelGroup.setRenderingEnable(true);
                    wallGroup.setRenderingEnable(true);
                    carGroup.setRenderingEnable(true);
                }
                // The animation target follows the clock until 7066. world.animate therefore gets
                // 0 until then, and afterwards the animation runs on.
                if (time < 7066) {
                    cameraTimeTarget = time;
                } else {
                    cameraTimeTarget = 7066;
                }
                // The flag frame steps 6 frames per 533 ms from 2. For example, time 6800 gives 2
                // + 1602 / 533 = 5, and the flag is hidden from frame 8 on.
                flagFrame = 2 + 6 * (time - 6533) / 533;
                if (flagFrame < 8) {
                    drawFlag = true;
                }
                flagY = App.screenHeight / 3;
                break;

            // Mode 8 hides the flag and the four foreground groups on entry.
            case 8:
                if (menuMode != lastCameraMode) {
                    flagNode.setRenderingEnable(false);
                    logoGroup.setRenderingEnable(false);
                    panelGroup.setRenderingEnable(false);
                    wallGroup.setRenderingEnable(false);
                    carGroup.setRenderingEnable(false);
                }
                break;

            // Mode 9 shows the confetti, firework and spotlight groups on entry.
            case 9:
                if (menuMode != lastCameraMode) {
                    confettiGroup.setRenderingEnable(true);
                    fireworkGroup.setRenderingEnable(true);
                    spotlightGroup.setRenderingEnable(true);
                }
                break;

            // Modes 14 to 19 split the screen. The main camera fills the viewport, a second camera
            // is drawn over one half, and a black divider marks the center.
            case 14:
                drawMask = true;
                maskX = half;
                maskW = 7;
                maskY = 75;
                maskH = App.screenHeight - 75;
                vp2X = 0;
                vp2Y = 75;
                // The second pass covers the left half with the side camera, whose aspect is set
                // for that half.
                vp2W = App.screenWidth / 2;
                vp2H = viewportH;
                if (menuMode != lastCameraMode) {
                    logoGroup.setRenderingEnable(true);
                    panelGroup.setRenderingEnable(true);
                    wallGroup.setRenderingEnable(true);
                    carGroup.setRenderingEnable(true);
                    sideCamera.setPerspective(83.5F, (float) vp2W / vp2H, 0.01F, 100.0F);
                    confettiGroup.setRenderingEnable(false);
                    fireworkGroup.setRenderingEnable(false);
                    spotlightGroup.setRenderingEnable(false);
                }
                world.setActiveCamera(menuCamera);
                secondCamera = sideCamera;
                secondPass = true;
                break;

            case 15:
                drawMask = true;
                maskX = half;
                maskW = 7;
                maskY = 75;
                maskH = App.screenHeight - 75;
                vp2X = 0;
                vp2Y = 75;
                vp2W = App.screenWidth / 2;
                vp2H = viewportH;
                if (menuMode != lastCameraMode) {
                    panelCamera.setPerspective(50.0F, (float) viewportW / viewportH, 0.01F, 40.0F);
                }
                world.setActiveCamera(panelCamera);
                secondCamera = sideCamera;
                secondPass = true;
                break;

            // Mode 16 renders a single camera. The divider disappears between 18066 and 19600 ms.
            case 16:
                if (time < 18066 || time > 19600) {
                    drawMask = true;
                    maskX = half;
                    maskW = 7;
                    maskY = 75;
                    maskH = App.screenHeight - 75;
                }
                if (menuMode != lastCameraMode) {
                    world.setActiveCamera(panelCamera);
                }
                break;

            // From mode 17 on, the second camera draws the right half.
            case 17:
                drawMask = true;
                maskX = half;
                maskW = 7;
                maskY = 75;
                maskH = App.screenHeight - 75;
                vp2X = App.screenWidth / 2;
                vp2Y = 75;
                vp2W = App.screenWidth / 2;
                vp2H = viewportH;
                if (menuMode != lastCameraMode) {
                    logoCamera.setPerspective(44.2F, (float) vp2W / vp2H, 0.01F, 9.0F);
                    cameraTimeTarget = 9333;
                    logoGroup.setRenderingEnable(false);
                    wallGroup.setRenderingEnable(false);
                    trophyGroup.setRenderingEnable(true);
                    medalGroup.setRenderingEnable(true);
                }
                world.setActiveCamera(panelCamera);
                secondCamera = logoCamera;
                secondPass = true;
                break;

            case 18:
                drawMask = true;
                maskX = half;
                maskW = 7;
                maskY = 75;
                maskH = App.screenHeight - 75;
                // Here the main camera also shrinks to the left half, so the two passes no longer
                // overlap.
                viewportW = App.screenWidth / 2;
                vp2X = App.screenWidth / 2;
                vp2Y = 75;
                vp2W = App.screenWidth / 2;
                vp2H = viewportH;
                if (menuMode != lastCameraMode) {
                    logoGroup.setRenderingEnable(true);
                    panelGroup.setRenderingEnable(false);
                    carGroup.setRenderingEnable(true);
                    topCamera.setPerspective(79.7F, (float) vp2W / vp2H, 0.06F, 100.0F);
                }
                world.setActiveCamera(topCamera);
                secondCamera = logoCamera;
                secondPass = true;
                break;

            case 19: {
                drawMask = true;
                maskX = half;
                maskW = 7;
                maskY = 75;
                maskH = App.screenHeight - 75;
                // Black wipe that closes the right half at the end of the intro
                float progress;
                // Over 200 ms from 28666, a black wipe grows from the right edge to the center.
                // For example, at 28766 on a 240-pixel screen, wipeX is 240 - 120 * 0.5 = 180 and
                // wipeW is 60.
                if ((progress = (time - 28666) / 200.0F) >= 0.0F) {
                    drawWipe = true;
                    wipeX = (int) (App.screenWidth - (App.screenWidth - half) * progress);
                    wipeW = App.screenWidth - wipeX;
                    wipeY = 75;
                    wipeH = App.screenHeight - 75;
                }
                viewportW = App.screenWidth / 2;
                vp2X = App.screenWidth / 2;
                vp2Y = 75;
                vp2W = App.screenWidth / 2;
                vp2H = viewportH;
                world.setActiveCamera(topCamera);
                secondCamera = trophyCamera;
                if (menuMode != lastCameraMode) {
                    trophyCamera.setPerspective(55.0F, (float) vp2W / vp2H, 0.06F, 100.0F);
                    trophyGroup.setRenderingEnable(false);
                    medalGroup.setRenderingEnable(false);
                    confettiGroup.setRenderingEnable(true);
                    fireworkGroup.setRenderingEnable(true);
                    spotlightGroup.setRenderingEnable(true);
                }
                secondPass = true;
                break;
            }

            // Menu background: the 3-D scene is drawn in the left half while the list covers the
            // right. All cameras are reset to the half-width aspect on entry.
            case CAM_MENU_SCENE:
                viewportW = App.screenWidth / 2;
                if (menuMode != lastCameraMode) {
                    if (!app.introDone) {
                        confettiGroup.setRenderingEnable(false);
                        fireworkGroup.setRenderingEnable(false);
                        spotlightGroup.setRenderingEnable(false);
                    }
                    panelCamera.setPerspective(63.5F, (float) viewportW / viewportH, 0.01F, 10.0F);
                    sideCamera.setPerspective(63.5F, (float) viewportW / viewportH, 0.01F, 10.0F);
                    topCamera.setPerspective(79.7F, (float) viewportW / viewportH, 0.06F, 100.0F);
                    logoCamera.setPerspective(44.2F, (float) viewportW / viewportH, 0.01F, 10.0F);
                    rankCamera.setPerspective(45.0F, (float) viewportW / viewportH, 0.06F, 5.0F);
                    statsCamera.setPerspective(40.0F, (float) viewportW / viewportH, 0.06F, 5.0F);
                    thumbCamera.setPerspective(55.0F, (float) viewportW / viewportH, 0.06F, 10.0F);
                }
                drawMask = true;
                // In a text scene the mask covers the full width and the list stays hidden.
                // Otherwise the mask covers from the center to the right edge plus one pixel, and
                // the list is shown there.
                if (inTransition) {
                    visible = false;
                    maskX = 0;
                    maskW = App.screenWidth;
                } else {
                    visible = true;
                    maskX = half;
                    maskW = App.screenWidth - half + 1;
                }
                maskY = 75;
                maskH = viewportH;

                // The upgrade list gives each upgrade row its own camera. Other lists cycle four
                // cameras by selected % 4: row 5 uses the side camera, like row 1.
                if (screenId == S_UPGRADE) {
                    switch (selected) {
                        case 0:
                            world.setActiveCamera(rankCamera);
                            break;
                        case 1:
                            world.setActiveCamera(thumbCamera);
                            break;
                        case 2:
                            world.setActiveCamera(statsCamera);
                            break;
                        default:
                            break;
                    }
                    rankGroup.setRenderingEnable(true);
                } else {
                    switch (selected % 4) { // cycle through 4 cameras for menu options
                        case 0:
                            world.setActiveCamera(topCamera);
                            break;
                        case 1:
                            world.setActiveCamera(sideCamera);
                            break;
                        case 2:
                            world.setActiveCamera(panelCamera);
                            break;
                        case 3:
                            world.setActiveCamera(logoCamera);
                            break;
                        default:
                            break;
                    }
                }

                // Camera slots 0 to 2 show the foreground groups. Slot 3 shows the podium, trophy,
                // medal and stage groups instead.
                if (selected % 4 < 3) {
                    logoGroup.setRenderingEnable(true);
                    panelGroup.setRenderingEnable(true);
                    wallGroup.setRenderingEnable(true);
                    carGroup.setRenderingEnable(true);
                    podiumGroup.setRenderingEnable(false);
                    trophyGroup.setRenderingEnable(false);
                    medalGroup.setRenderingEnable(false);
                    stageGroup.setRenderingEnable(false);
                    break;
                }
                // Trophy/podium stage: hide the foreground scene, show stage objects
                logoGroup.setRenderingEnable(false);
                panelGroup.setRenderingEnable(false);
                wallGroup.setRenderingEnable(false);
                carGroup.setRenderingEnable(false);
                podiumGroup.setRenderingEnable(true);
                trophyGroup.setRenderingEnable(true);
                medalGroup.setRenderingEnable(true);
                stageGroup.setRenderingEnable(true);
                break;

            // CAM_PLAIN has no 3-D. A black panel from y 75 fills the viewport height plus 42
            // pixels across the whole width.
            case CAM_PLAIN:
                render3D = false;
                drawMask = true;
                if (inTransition) {
                    visible = false;
                    maskX = 0;
                    maskW = App.screenWidth;
                } else {
                    visible = true;
                    maskX = 0;
                    maskW = App.screenWidth;
                }
                maskY = 75;
                // The panel is 42 pixels taller than the 3-D viewport.
                maskH = viewportH + 42;
                break;

            default:
                break;
        }
        // This is stored before drawing, so the next frame can tell whether it is entering a new
        // mode.
        lastCameraMode = menuMode;

        // Skipped while world is null, for example after enterCar or clearRefs.
        if (world != null && render3D) {
            // The world is animated 1.7 times faster than the clock, measured from
            // cameraTimeTarget. For example, time 8000 with target 7066 gives 1587.
            world.animate((int) (1.7F * (time - cameraTimeTarget)));
            App.g3D.bindTarget(g);
            App.g3D.setViewport(0, viewportY, viewportW, viewportH);
            App.g3D.render(world);
            // The second pass reuses the bound target with another camera and viewport. It leaves
            // that camera active in the world.
            if (secondPass) {
                world.setActiveCamera(secondCamera);
                App.g3D.setViewport(vp2X, vp2Y, vp2W, vp2H);
                App.g3D.render(world);
            }
            // The Graphics target must be released before the 2-D drawing below uses g.
            App.g3D.releaseTarget();
        }

        // The sky is drawn over a black full-screen fill, scaled down to skyHeight pixels.
        if (drawSky) {
            g.setColor(0);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            app.drawImageFrameScaled(0, 0, skyPanelImage, App.screenWidth, 0, skyHeight, 0);
        }
        // Black is set once here for the mask, the wipe and the edge lines below.
        g.setColor(0);
        if (drawMask) {
            g.fillRect(maskX, maskY, maskW, maskH);
        }
        if (drawWipe) {
            g.fillRect(wipeX, wipeY, wipeW, wipeH);
        }
        // The flag is drawn only when loaded, with its width capped at 240 pixels.
        if (drawFlag && flagImage != null) {
            app.drawImageFrameScaled(0, flagY, flagImage, 240 < flagWidth ? 240 : flagWidth,
                    flagFrame % 2, 224, flagFrame / 2);
        }
        // A panel that fits the screen width is drawn whole. Both panels use the top panel's width
        // for this test.
        if (topPanelImage.getWidth() <= App.screenWidth) {
            app.drawImage(topPanelImage, 0, 0);
            app.drawImage(bottomPanelImage, 0, App.screenHeight - bottomPanelImage.getHeight());
        } else {
            // Panels wider than the screen are drawn as a left and a right half
            int sx = App.screenWidth / 2;
            int sy = App.screenHeight - bottomPanelImage.getHeight();
            // dx is the top panel's width minus half the screen. A 260-pixel panel on a 240-pixel
            // screen gives 140, which the second halves are drawn with.
            int dx = topPanelImage.getWidth() - sx;

            app.drawImageFrameScaled(0, 0, topPanelImage, sx, 0, bottomPanelImage.getHeight(), 0);
            app.drawImageFrameScaled(0, sy, bottomPanelImage, sx, 0, bottomPanelImage.getHeight(), 0);

            app.drawImageClipped(sx, 0, topPanelImage, sx, 0, bottomPanelImage.getHeight(), 0, dx, 0);
            app.drawImageClipped(sx, sy, bottomPanelImage, sx, 0, bottomPanelImage.getHeight(), 0, dx, 0);
        }

        // These are one-pixel black lines on the left and right screen edges, drawn after the
        // panels.
        g.fillRect(0, 0, 1, App.screenHeight);
        g.fillRect(App.screenWidth - 1, 0, 1, App.screenHeight);

        // The logo has settled only when it sits at y 5, its final position in every mode except 0
        // to 2. handleSelect ignores main-menu selects until then.
        logoSettled = logoY == 5;
        app.drawImage(App.backgroundImage, 39, logoY);
        app.drawImage(App.logoimage, 123, logoY + 40);
    }

    // ── Championship ranking ───────────────────────────────────────────────────

    public final int rankOf(int trophy) {
        // There are three trophy groups, and any higher trophy has rank 0.
        if (trophy > 3) {
            return 0;
        }
        // This sums placement points per team over the trophy's six races, then ranks the teams
        // with the same selection as the summary page.
        int[] teamTotals = {0, 0, 0, 0, 0, 0};
        // Example: trophy 2 sums races 6 to 11. A race counts only once placements[0] holds a place
        // for it.
        for (int li = (trophy - 1) * 6; li < trophy * 6; li++) {
            if (App.gameState.placements[0][li] != 0) {
                for (int ri = 0; ri < 6; ri++) {
                    teamTotals[ri] += RaceScreen.placementPoints[App.gameState.placements[ri][li] - 1];
                }
            }
        }
        int[] teamRanks = {-1, -1, -1, -1, -1, -1};
        for (int li = 5; li >= 0; li--) {
            int lowestTeam = 0;
            // The start value must exceed every team total, or lowestTeam falls back to team 0.
            int lowestPts = RaceScreen.placementPoints[0] * 7;
            for (int ri = 5; ri >= 0; ri--) {
                if (teamTotals[ri] < lowestPts && teamRanks[ri] == -1) {
                    lowestTeam = ri;
                    lowestPts = teamTotals[ri];
                }
            }
            // Ranks are stored 1-based. Equal totals rank the lower team index higher, so the
            // player, team 0, wins ties.
            teamRanks[lowestTeam] = li + 1;
        }
        // A player with no points in the group gets 0. rank 0 means "no rank" both for the summary
        // page and for the trophy scene.
        if (teamTotals[0] > 0) {
            return teamRanks[0];
        }
        return 0;
    }

    // ── Maintenance ───────────────────────────────────────────────────────────

    public final void clearRefs() {
        // Drops every 3-D reference and the shared panel images so they can be collected. paint2
        // and renderScene then return or skip their drawing.
        menuCamera        = null;
        panelCamera       = null;
        sideCamera        = null;
        topCamera         = null;
        logoCamera        = null;
        trophyCamera      = null;
        rankCamera        = null;
        statsCamera       = null;
        thumbCamera       = null;
        logoGroup         = null;
        panelGroup        = null;
        wallGroup         = null;
        carGroup          = null;
        stageGroup        = null;
        podiumGroup       = null;
        trophyGroup       = null;
        medalGroup        = null;
        rankGroup         = null;
        confettiGroup     = null;
        fireworkGroup     = null;
        spotlightGroup    = null;
        flagNode          = null;
        world             = null;
        Resources.removeObject3D("/menu/intro.m3g");
        Resources.removeObject3D("/menu/developed.m3g");

        topPanelImage     = null;
        bottomPanelImage  = null;
        skyPanelImage     = null;
        flagImage         = null;

        // These sprite fields belong to the superclass. They are cleared here as well, since
        // enterCar ends the menu.
        arrowSprites      = null;
        digitSprites      = null;
    }

    // ── Race prize lookup ──────────────────────────────────────────────────────

    public final int racePrize(int race) {
        // placements[0][race] holds the player's place; 0 means not raced
        int pos;
        // The player's 1-based place is converted to an index, and races the player has not run
        // return 0.
        if ((pos = App.gameState.placements[0][race] - 1) >= 0 && pos < 18) {
            // The reward table follows the race group: races 0 to 5 use rewardsMid, 6 to 11 use
            // rewardsFast, 12 to 17 use rewardsTop. For example, race 7 with place 2 returns
            // rewardsFast[1], and race 18 or later returns 0.
            switch (race / 6) {
                case 0: return RaceScreen.rewardsMid[pos];
                case 1: return RaceScreen.rewardsFast[pos];
                case 2: return RaceScreen.rewardsTop[pos];
                default: return 0;
            }
        }
        return 0;
    }

    public final void startTrophyScene() {
        // This is cleared first, so a later back press from the team summary returns to the career
        // list instead of launching again.
        trophyPending = false;
        // This is the group just completed. For example, raceIndex 6 gives trophy 1, and rankOf(1)
        // sums races 0 to 5.
        int trophyIdx = App.gameState.raceIndex / 6; // 6 races per trophy
        // The rank is computed before the 3-D fields are cleared, since rankOf reads only
        // gameState.
        int teamRank = rankOf(trophyIdx);
        // Release 3D world before launching the trophy scene
        menuCamera        = null;
        panelCamera       = null;
        sideCamera        = null;
        topCamera         = null;
        logoCamera        = null;
        trophyCamera      = null;
        rankCamera        = null;
        statsCamera       = null;
        thumbCamera       = null;
        logoGroup         = null;
        panelGroup        = null;
        wallGroup         = null;
        carGroup          = null;
        stageGroup        = null;
        podiumGroup       = null;
        trophyGroup       = null;
        medalGroup        = null;
        rankGroup         = null;
        confettiGroup     = null;
        fireworkGroup     = null;
        spotlightGroup    = null;
        flagNode          = null;
        world             = null;
        Resources.removeObject3D("/menu/intro.m3g");
        Resources.removeObject3D("/menu/developed.m3g");
        // The trophy scene receives the trophy index, the player's rank and app.menu. The panel
        // images stay loaded, unlike with enterCar.
        app.setScreen(new TrophyScene(app, trophyIdx, teamRank, app.menu));
    }

    public final void cycleLetter(String s) {
        // This marks an edit so that paint2's 1.5 s auto-advance can move the cursor on.
        pendingKeyAction = true;
        int length = s.length();
        String s1 = s;
        // The letter under the cursor is looked up in the key's string. The last matching position
        // wins.
        char c1 = nameBuffer[cursorIndex];
        // The string is upper-cased when the cursor is in upper-case mode. A lower-case letter
        // already in the slot then fails to match and restarts the cycle.
        if (cursorUpper) s1 = s1.toUpperCase();
        int idx = -1;
        for (int i = 0; i < length; i++) {
            if (s1.charAt(i) == c1) idx = i;
        }
        // The next letter follows the current one. After the last letter comes a blank. A blank or
        // unmatched character gives idx 0, the first letter. For example, with "abc" in upper
        // case: 'B' becomes 'C', 'C' becomes ' ', and ' ' becomes 'A'.
        if (++idx == length) {
            nameBuffer[cursorIndex] = ' ';
            return; // cycle back to blank
        }
        if (idx > length) idx = 0;
        nameBuffer[cursorIndex] = s1.charAt(idx);
    }

    // List select and back (CarUpgradeMenu routes them to these two).
    public final void increaseValueStep() {
        // The superclass list calls this for select.
        handleSelect();
    }

    public final void decreaseValueStep() {
        // The superclass list calls this for back.
        goBack();
    }

    // The canvas calls keyReleased on key down and keyRepeated on key up.
    public final void keyReleased(int key) {
        keyDown(key);
    }

    public final void keyRepeated(int key) {
        keyUp(key);
    }

    /**
     * Starts a hold on down or up, except in name entry. The press time sets when paint2's first
     * repeat fires, the opposite direction is cleared, and the pressed flags light the scroll-bar
     * arrows.
     */
    public final void keyDown(int key) {
        if (screenId != S_NAME_INPUT) {
            switch (key) {
                case KEY_DOWN:
                case KEY_NUM8:
                    lastTouchTime = currentTime();
                    scrollDownHeld = true;
                    nextPressed = true;
                    scrollDownWasHeld = true;
                    scrollUpHeld = false;
                    prevPressed = false;
                    scrollUpWasHeld = false;
                    return;
                case KEY_UP:
                case KEY_NUM2:
                    lastTouchTime = currentTime();
                    scrollDownHeld = false;
                    nextPressed = false;
                    scrollDownWasHeld = false;
                    scrollUpHeld = true;
                    prevPressed = true;
                    scrollUpWasHeld = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends a hold. The was-held flags stay set until drawOverlay copies the live flags over them
     * on the next frame.
     */
    public final void keyUp(int key) {
        if (screenId != S_NAME_INPUT) {
            switch (key) {
                case KEY_DOWN:
                case KEY_NUM8:
                    scrollDownHeld = false;
                    nextPressed = false;
                    return;
                case KEY_UP:
                case KEY_NUM2:
                    scrollUpHeld = false;
                    prevPressed = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The test includes the far edges: a box at (215, 85) of size 25 accepts x from 215 to 240 and
     * y from 85 to 110.
     */
    private boolean isInside(int x, int y, int rx, int ry, int w, int h) {
        if ((x - rx) < 0 || (x - rx) > w) return false;
        if ((y - ry) < 0 || (y - ry) > h) return false;
        return true;
    }

    public final void pointerPressed(int x, int y) {
        // Upgrade rows are hit-tested with a 42-pixel pitch before the superclass handles the tap.
        if (screenId == S_UPGRADE) {
            rowSpacing = 42;
            super.pointerPressed(x, y);
            return;
        }
        // A visible list takes the tap. The scroll boxes below only apply in text scenes after the
        // intro.
        if (visible) {
            super.pointerPressed(x, y);
            return;
        }
        if (app.introDone) {
            // A tap on the up box scrolls one line at once and starts a hold, so paint2 keeps
            // scrolling while the finger stays down.
            if (isInside(x, y, 215, 85, 25, 25)) {
                if (--scrollOffset < 0) scrollOffset = 0;
                lastTouchTime = currentTime();
                scrollDownHeld = false;
                nextPressed = false;
                scrollDownWasHeld = false;
                scrollUpHeld = true;
                prevPressed = true;
                scrollUpWasHeld = true;
                return;
            }
            // The down box sits 25 pixels above the soft-key bar, measured from a 320-pixel screen
            // bottom.
            if (isInside(x, y, 215, 320 - Layout.softKeyHeight - 25, 25, 25)) {
                // One line is scrolled while the remaining lines, at 17 pixels each, overflow the
                // text area. On a 320-pixel screen that area is 196 pixels, so more than 11 lines
                // must remain.
                if ((lineCount - scrollOffset) * 17 > App.screenHeight - 75 - 17 - 32) scrollOffset++;
                lastTouchTime = currentTime();
                scrollDownHeld = true;
                nextPressed = true;
                scrollDownWasHeld = true;
                scrollUpHeld = false;
                prevPressed = false;
                scrollUpWasHeld = false;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        // Taps on the soft key bar act as the soft keys
        if (y > 320 - app.titleFont.lineHeight) {
            // The bar splits at x 120: the right half acts as the right soft key and the left half
            // as the left soft key.
            if (x > 120) {
                keyPressed(KEY_SOFT2);
                return;
            }
            keyPressed(KEY_SOFT1);
            return;
        }

        // Upgrade rows are hit-tested at the 42-pixel pitch, as in pointerPressed.
        if (screenId == S_UPGRADE) {
            rowSpacing = 42;
            super.pointerReleased(x, y);
            return;
        }
        // Outside the two paged scenes, a release either goes to the visible list, skips the intro
        // through the left soft key, or ends any scroll hold.
        if (screenId != S_BEST_TIMES && screenId != S_TEAM_SUMMARY) {
            if (visible) {
                super.pointerReleased(x, y);
                return;
            }
            if (!app.introDone) {
                keyPressed(KEY_SOFT1);
                return;
            }
            scrollDownHeld = false;
            nextPressed = false;
            scrollUpHeld = false;
            prevPressed = false;
        } else {
            // In best times and the team summary, releasing on the bottom-right box turns to the
            // next page. The box at the top-left, below the panel, turns back.
            if (isInside(x, y, 215, 320 - Layout.softKeyHeight - 25, 25, 25)) {
                keyPressed(KEY_RIGHT);
                return;
            }
            if (isInside(x, y, 0, 75, 25, 25)) {
                keyPressed(KEY_LEFT);
                return;
            }
        }
    }

    /**
     * Dragging behaves like pressing: sliding onto a scroll box starts a hold once, and sliding
     * anywhere else ends it.
     */
    public final void pointerDragged(int x, int y) {
        if (screenId == S_UPGRADE) {
            rowSpacing = 42;
            super.pointerDragged(x, y);
            return;
        }
        // A visible list and the upgrade list take drags directly, as with taps.
        if (visible) {
            super.pointerDragged(x, y);
            return;
        }

        if (app.introDone) {
            // The drag box for up starts at x 210, five pixels left of the box in pointerPressed.
            if (isInside(x, y, 210, 85, 25, 25)) {
                if (!scrollUpHeld) {
                    lastTouchTime = currentTime();
                    scrollDownHeld = false;
                    nextPressed = false;
                    scrollDownWasHeld = false;
                    scrollUpHeld = true;
                    prevPressed = true;
                    scrollUpWasHeld = true;
                    return;
                }
            } else if (isInside(x, y, 215, 320 - Layout.softKeyHeight - 25, 25, 25)) {
                // A hold already in that direction is kept, so lastTouchTime is not reset while
                // the finger moves within the box.
                if (!scrollDownHeld) {
                    lastTouchTime = currentTime();
                    scrollDownHeld = true;
                    nextPressed = true;
                    scrollDownWasHeld = true;
                    scrollUpHeld = false;
                    prevPressed = false;
                    scrollUpWasHeld = false;
                    return;
                }
            } else {
                // Leaving both boxes stops the repeat, and the arrows are no longer drawn as
                // pressed.
                scrollDownHeld = false;
                nextPressed = false;
                scrollUpHeld = false;
                prevPressed = false;
            }
        }
    }
}
