import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Runnable {
    public static String appVersion; 
    public static final Random random = new Random();
    
    // indices into commandStack, -1 stands for an empty label
    public static final int[] textIDs = { -1, 22, 29, 11, 31, 32, 33, 28 };
    public static String[] softKeyLabels;
    
    public static App instance;
    
    public static ErrorLog canvas;
    
    public static Display display;
    
    public static final Graphics3D g3D = Graphics3D.getInstance();
    
    public static String[] commandStack;
    
    public BitmapFont symbolFont;
    public RaceScreen stage;
    public int[] altKeyCodes = new int[20];
    
    public static World world;
        
    public static Image flagImage,
                        backgroundImage,
                        logoimage;
    public BitmapFont smallFont,
                      titleFont,
                      boldFont,
                      infoFont,
                      hintFont;
    public int leftLabelIndex,rightLabelIndex;
    public boolean loading;
    public boolean assetsLoaded = false;
    public boolean started;
    public Config menu;
    public boolean hasSaveData;
    public ScreenState screenState;
    public static int screenHeight,
                      clipX,clipY,
                      clipWidth,clipHeight;
    
    public static SaveData gameState = new SaveData();
    
    public boolean animating;
    public boolean introDone;
    
    public static int screenWidth;
    
    public boolean running = true;
    public static boolean soundAvailable;
    
    public static Transform auxTransform = new Transform();
    public static float[] auxArray = { 0.0F, 0.0F, 0.0F, 1.0F };
    
    public final static Camera getActiveCamera() {
        return world.getActiveCamera();
    }
    
    public App()
    {
        collectGarbage();
        instance = this;
        
        App.canvas = ErrorLog.getInstance();
        App.display = Display.getDisplay(this);
        
        started = false;
    }
    
    public final boolean init()
    {
        // Repeat calls return at once, so the string table is loaded and the menu music started
        // only once.
        if (assetsLoaded) {
            return true;
        }
        collectGarbage();
        try {
            StringTable.load("/en.lng");
            commandStack = StringTable.strings;
            buildTextVector();
        } catch (IOException ex) {
            return false;
        }
        SoundManager.getInstance().play("/sounds/menu.mid", true, 0);
        assetsLoaded = true;
        return true;
    }
    
    public final void startApp()
    {
        try
        {
            // startApp is called again after every pause. Only the first call starts the game
            // thread; later calls only resume.
            if (started) ErrorLog.resume();
            else
            {
                started = true;
                new Thread(this).start();
            }
        }
        catch (Throwable t) { }
    }
    
    public final void run()
    {
        this.init();
        appVersion = this.getAppProperty("MIDlet-Version");
        App.screenWidth  = 240;
        App.screenHeight = 320;
        this.symbolFont = new BitmapFont("/menu/symbols2.png", 1);
        this.smallFont = new BitmapFont("", 6);
        this.titleFont = new BitmapFont("", 5);
        this.boldFont = new BitmapFont("", 7);
        this.infoFont = new BitmapFont("", 8);
        this.hintFont = new BitmapFont("", 9);
        if (App.flagImage == null)
		{
            App.flagImage = Resources.loadImage("/menu/flagscreen.png");
        }
        this.menu = new Config(this);
        
        App.world = new World();
        this.stage = new RaceScreen(this);
        this.stage.trackIndex = 0;
        
        try
        {
            // When no record loads, defaults are written. In both cases dirty is set and the state
            // saved again, so a record always exists afterwards. A failed save is thrown and then
            // swallowed, so startup carries on.
            if (!this.loadGame()) {
                this.resetGame();
            }
            App.gameState.dirty = true;
            if (!this.saveGame())
			{
                throw new RuntimeException();
            }
        }
        catch (Throwable t)
		{
        }
        this.animating = false;
        App.soundAvailable = true;
        
        // The screens are nested as successors. The logo shows for 2000 ms and the .m3g for 2500
        // ms, then control passes to the menu. The title screen and loading screen wrap this chain.
        setScreen(
			new LoadingScreen(this, 
				new TitleScreen(this, 
					new TimedScreen(this, "/menu/logo_gwe.png", 2000, false, 
                        new TimedScreen(this, "/menu/developed.m3g", 2500, true, this.menu)
                    )
                )
            )
        );
        
        if (display.getCurrent() != canvas)
		{
            display.setCurrent(canvas);
        }
        System.currentTimeMillis();
        try {
            // Main loop. A frame is rendered only when no paint request is outstanding, which
            // keeps at most one pending. A negative count is clamped to zero first.
            while (true) {
                boolean doPaint = false;
                synchronized (ErrorLog.syncObject) {
                    if (ErrorLog.paintRequests < 0)
					{
                        ErrorLog.paintRequests = 0;
                    }
                    if (ErrorLog.paintRequests == 0)
					{
                        doPaint = true;
                        ++ErrorLog.paintRequests;
                    }
                }
                if (doPaint)
				{
                    App.canvas.render();
                }
                if (SoundManager.getInstance() != null)
				{
                    SoundManager.getInstance().run();
                }
                // The running flag is checked after render and sound, so the frame already started
                // still completes before the loop exits.
                if (!this.running)
				{
                    break;
                }
                Thread.yield();
                // update runs under the same lock as the paint-request counter, so it cannot
                // interleave with the counter bookkeeping above.
                synchronized (ErrorLog.syncObject) {
                    App.canvas.update();
                }
            }
        }
        catch (Throwable t) { }
    }
    
    public final void pauseApp() {
        ErrorLog.pause();
    }
    
    public final void destroyApp(final boolean b) throws MIDletStateChangeException {
    }
    
    public final static void exitGame()
    {
        SoundManager.getInstance().stopAll();
        instance.saveGame();
        instance.notifyDestroyed();
    }
    
    public final void setScreen(final Screen screen) {
        ErrorLog.setScreen(screen);
    }
    
    public final static boolean SaveArray(final DataOutputStream dos, final int[] array) throws IOException {
        if (array == null)
		{
            return false;
        }
        dos.writeInt(array.length);
        for (int i = 0; i < array.length; ++i)
        {
            dos.writeInt(array[i]);
        }
        return true;
    }
    
    public final static int[] LoadArray(final DataInputStream dis) throws IOException {
        final int[] e = new int[dis.readInt()];
        for (int i = 0; i < e.length; ++i)
		{
            e[i] = dis.readInt();
        }
        return e;
    }
    
    public final static boolean SaveArray(final DataOutputStream dos, final char[] src) throws IOException {
        if (src == null)
		{
            return false;
        }
        dos.writeInt(src.length);
        for (int i = 0; i < src.length; ++i)
		{
            dos.writeChar(src[i]);
        }
        return true;
    }
    
    public final static char[] LoadCharArray(final DataInputStream dis) throws IOException
	{
        final char[] dat = new char[dis.readInt()];
        for (int i = 0; i < dat.length; ++i)
		{
            dat[i] = dis.readChar();
        }
        return dat;
    }
    
    public final boolean saveGame()
	{
        boolean sucess = false;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {            
            // Field order here is the record format; loadGame must read the same fields in the
            // same order and types, or every later field is misread.
            dos.writeInt(App.gameState.level);
            dos.writeInt(App.gameState.coins);
            dos.writeInt(App.gameState.tierA);
            dos.writeInt(App.gameState.tierB);
            dos.writeInt(App.gameState.tierC);
            dos.writeInt(App.gameState.raceIndex);
			// Each array is written as an int length followed by its elements. A null array writes
			// nothing at all, which would shift every later field when read back.
			App.SaveArray(dos, App.gameState.bestScores);
			App.SaveArray(dos, App.gameState.bestSpeeds);
            // Exactly six placements arrays are written; loadGame reads back the same count of
            // six.
            for (int i = 0; i < 6; ++i)
			{
                App.SaveArray(dos, App.gameState.placements[i]);
            }
			App.SaveArray(dos, App.gameState.bestPoints);
			App.SaveArray(dos, App.gameState.bestTimes);
            dos.writeBoolean(App.gameState.nameEntered);
			App.SaveArray(dos, App.gameState.playerName);
            dos.writeInt(App.gameState.difficulty);
            dos.writeInt(App.gameState.lapsOption);
            dos.writeBoolean(App.gameState.musicOn);
            dos.writeInt(App.gameState.musicLevel);
            dos.writeBoolean(App.gameState.vibrateOn);
            dos.writeBoolean(App.gameState.controlsHelpPending);
            dos.writeBoolean(App.gameState.careerOver);
            dos.writeBoolean(App.gameState.paused);
            dos.writeBoolean(App.gameState.dirty);
            dos.flush();
			byte[] e = baos.toByteArray();
            // The whole state is stored as one record named "save". The result reports whether
            // that write succeeded, not only whether serialising worked.
            sucess = Resources.writeRecord("save", e, e.length);
        }
        catch (IOException ioe) 
		{
            sucess = false;
        }
        finally
		{
            // Closing the in-memory streams here does not affect the bytes already copied out by
            // toByteArray.
            try
			{
                dos.close();
                baos.close();
            }
			catch (IOException ioe2) 
			{
            }
        }
        return sucess;
    }
    
    public final boolean loadGame()
	{
        boolean sucess = false;
        int n;
        // A size of zero or less means no saved record exists. The method then returns false and
        // leaves gameState untouched.
        if ((n = Resources.recordSize("save")) > 0) {
            final byte[] e = new byte[n];
            // A failed read leaves the buffer zeroed, so nothing is parsed and false is returned.
            sucess = Resources.readRecord("save", e, 0, n);
            final ByteArrayInputStream bais = new ByteArrayInputStream(e);
            final DataInputStream dataInput = new DataInputStream(bais);
            // Fields assigned before an IOException stay in gameState. A truncated record can
            // therefore leave a mix of loaded values and old ones, and still return false.
            if (sucess) try {
                App.gameState.level = dataInput.readInt();
                App.gameState.coins = dataInput.readInt();
                App.gameState.tierA = dataInput.readInt();
                App.gameState.tierB = dataInput.readInt();
                App.gameState.tierC = dataInput.readInt();
                App.gameState.raceIndex = dataInput.readInt();
                // These arrays replace the existing ones, so their lengths come from the record,
                // not from the defaults that resetGame expects.
                App.gameState.bestScores = App.LoadArray(dataInput);
                App.gameState.bestSpeeds = App.LoadArray(dataInput);
                for (int i = 0; i < 6; ++i) 
				{
                    App.gameState.placements[i] = App.LoadArray(dataInput);
                }
                App.gameState.bestPoints = App.LoadArray(dataInput);
                App.gameState.bestTimes = App.LoadArray(dataInput);
                App.gameState.nameEntered = dataInput.readBoolean();
				App.gameState.playerName = LoadCharArray(dataInput);
                App.gameState.difficulty = dataInput.readInt();
                App.gameState.lapsOption = dataInput.readInt();
                App.gameState.musicOn = dataInput.readBoolean();
                App.gameState.musicLevel = dataInput.readInt();
                App.gameState.vibrateOn = dataInput.readBoolean();
                App.gameState.controlsHelpPending = dataInput.readBoolean();
                App.gameState.careerOver = dataInput.readBoolean();
                App.gameState.paused = dataInput.readBoolean();
                App.gameState.dirty = dataInput.readBoolean();
            }
            catch (IOException ioe) 
            {
                sucess = false;
            }
            finally 
            {
                try
                {
                    dataInput.close();
                    bais.close();
                }
                catch (IOException ioe2)
                {
                }
            }
        }
        return sucess;
    }
    
    private final void buildTextVector()
    {
		// One label is built per textIDs entry. An id of -1 gives an empty label, and every label
		// is converted with case mode 3, which capitalises the first letter and lowercases the
		// rest.
		App.softKeyLabels = new String[App.textIDs.length];
        for (int i = 0; i < App.softKeyLabels.length; ++i) {
            App.softKeyLabels[i] = App.convertToCase((App.textIDs[i] >= 0) ? App.commandStack[App.textIDs[i]] : "", 3);
        }
    }
    
    
    /**
     * Mode 1 is all lowercase, mode 2 all uppercase, mode 3 first letter upper and the rest lower.
     * Any other mode, or a null, empty or all-blank string, returns the input unchanged. For
     * example, "sTART" in mode 3 becomes "Start".
     */
    public static final String convertToCase(String acc2, final int caseMode)
    {
        if (acc2 != null && !acc2.trim().equals("")) {
            if (acc2.length() < 1) {
                return acc2;
            }
            switch (caseMode)
			{
                case 1: {
                    acc2 = acc2.toLowerCase();
                    break;
                }
                case 2: {
                    acc2 = acc2.toUpperCase();
                    break;
                }
                case 3: {
                    acc2 = acc2.substring(0, 1).toUpperCase().concat(acc2.substring(1).toLowerCase());
                    break;
                }
            }
        }
        return acc2;
    }
    
    public final void setPosition(final int leftLabelIndex, final int rightLabelIndex)
	{
        this.leftLabelIndex = leftLabelIndex;
        this.rightLabelIndex = rightLabelIndex;
    }
    
    public final void drawSoftKeys(final int n) {
        this.drawSoftKeysAt(n, 0, 0);
    }
    
    public final void drawCancelSoftKey() {
        this.drawSoftKeysAt(5, 0, 0);
    }
    
    public final void drawSoftKeysAt(final int colorMode, final int xOffset, final int yOffset) {
        final int softkeyHeight = this.titleFont.lineHeight;
        final int MiddleY = screenHeight - softkeyHeight - yOffset;
        // Index 0 in softKeyLabels is the empty label, so an index of 0 means no soft key is drawn on
        // that side.
        if (this.leftLabelIndex != 0) {
            this.drawAlignedText(App.softKeyLabels[this.leftLabelIndex], xOffset, MiddleY, 1, colorMode);
        }
        if (this.rightLabelIndex != 0) {
            final String s = App.softKeyLabels[this.rightLabelIndex];
            // The right label is right-aligned by its width in titleFont, even though the colour
            // mode may pick a different font for drawing.
            this.drawAlignedText(s, App.screenWidth - this.titleFont.stringWidth(s) - xOffset, MiddleY, 1, colorMode);
        }
    }
    
    /**
     * This maps the horizontal part (low nibble) and the vertical part (the next nibble) of an
     * anchor to the flags of the returned value. Any combination not listed throws. A vertical
     * value of 128 is handled like BASELINE.
     */
    public final int getAnchorFlags(final int n, final int n2, final int anchor, final int[] array) {
        int n3 = 0;
        switch (anchor & 0xF) {
            case Graphics.HCENTER: {
                n3 = 4;
                break;
            }
            case Graphics.VCENTER: {
                n3 = 8;
                break;
            }
            case Graphics.LEFT: {
                n3 = 1;
                break;
            }
            default: {
                throw new RuntimeException("getAnchorRect Invalid alignment");
            }
        }
        switch (anchor & 0xF0) {
            case Graphics.TOP: {
                n3 |= 0x10;
                break;
            }
            case Graphics.BOTTOM: {
                n3 |= 0x20;
                break;
            }
            case Graphics.BASELINE:
            case 128: {
                n3 |= 0x2;
                break;
            }
            default: {
                throw new RuntimeException("getAnchorRect Invalid alignment");
            }
        }
        return n3;
    }
    
    public final static void drawString(final Graphics g, final String str, final int x, final int y, final int anchor)
	{
        g.drawString(str, x, y + 0, anchor);
    }
    
    /**
     * Draw a text with a black drop shadow.
     * 
     * @param font Which font to use
     * @param color Which color to use for text
     * @param str the text which should be displayed
     * @param x the x coordinate for the text anchor
     * @param y the y coordinate for the text anchor
     * @param anchor the anchor point tells how we interpret the given x,y coordinate
     */
    public final void drawOutlinedText(final Font font, final int color, final String str, final int x, int y, final int anchor) {
        y += 0;
        int anchor2 = this.getAnchorFlags(x, y, anchor, null);
        y += 0;
        ErrorLog.graphics.setFont(font);
        ErrorLog.graphics.setColor(0);
        drawString(ErrorLog.graphics, str, x + 1, y + 1, anchor2);
        ErrorLog.graphics.setColor(color);
        drawString(ErrorLog.graphics, str, x, y, anchor2);
    }
    
    public final void drawText(final String text, final int n, final int n2, final int n3) {
        this.drawAlignedText(text, n, n2, n3, 5);
    }
    
    public final void drawAlignedText(final String s, int x, int y, final int alignment, final int colorMode)
	{
        // Alignment 2 right-aligns and 4 centres, measured in titleFont. Any other value leaves x
        // as the left edge.
        switch (alignment & 0xF) {
            case 2: {
                x -= this.titleFont.stringWidth(s);
                break;
            }
            case 4: {
                x -= (this.titleFont.stringWidth(s) / 2);
                break;
            }
        }
        y += 0;
        // shadow
        this.smallFont.draw(ErrorLog.graphics, s, x + 1, y + 1);
        // Colour modes other than 5, 7, 8 and 9 draw only the shadow.
        switch (colorMode) 
		{
            case 5: {
                this.titleFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 7: {
                this.boldFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 8: {
                this.infoFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 9: {
                this.hintFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
        }
    }
    
    public final void drawPanel(final int n, final int n2, final int n3, final int n4) 
	{
        this.drawRoundedPanel(n, n2, n3, n4);
    }
    
    public final void drawCenteredMessage(final String s, final int y, final Font font, final int color) {
        // The panel is the text width plus 38 pixels. For example, text 100 pixels wide gives a
        // 138-pixel panel, centred on screen.
        final int panelWidth = font.stringWidth(s) + 32 - 4 + 10;
        this.drawPanel((App.screenWidth - panelWidth) / 2, y, panelWidth, 0);
        this.drawOutlinedText(font, color, s, App.screenWidth / 2, y, 20);
    }
    
    public final void drawTextBox(final String text, final int n, final int n2, final int alignment, final int colorMode, final int panelColor)
	{
        drawTextBoxWithPadding(text, n, n2, alignment, colorMode, panelColor, 16);
    }
    
    public final void drawTextBoxWithPadding(final String text, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
        drawTextBoxFull(text, n, n2, n3, n4, n5, n6, 0);
    }
    
    public final void drawTextBoxFull(final String s, int x, int y, final int alignment, final int colorMode, final int panelColor, final int padding, final int extraWidth) {
        final int textWidth = this.smallFont.stringWidth(s);
        switch (alignment & 0xF) {
            case 2: {
                x -= textWidth;
                break;
            }
            case 4: {
                x -= textWidth / 2;
                break;
            }
            default:
                break;
        }
        y += 4;
        // The panel width is padding on both sides plus extraWidth. For example, text 60 pixels
        // wide with padding 16 gives 92.
        this.drawRoundedPanel(x - padding, y, padding + textWidth + padding + extraWidth, panelColor);
        y += 0;
        switch (colorMode) {
            case 5: {
                this.titleFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 6: {
                this.smallFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 7: {
                this.boldFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 8: {
                this.infoFont.draw(ErrorLog.graphics, s, x, y);
                break;
            }
            case 9:
                this.hintFont.draw(ErrorLog.graphics, s, x, y);
        }
    }
    
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        // The rect array is reused for each edge. The top and bottom lines are inset 8 pixels; the
        // side lines start at y+8 and run h-21 pixels.
        final int[] rect = { x + 8, y + 4, w - 16, 1 };
        graphics.setColor(16762368);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[1] = y + h - 2;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[0] = x + 4;
        rect[1] = y + 8;
        rect[2] = 1;
        rect[3] = h - 21;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[0] = x + w - 5;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);

        // corner symbols
        final int symbolWidth = this.symbolFont.stringWidth("0");
        this.symbolFont.draw(graphics, "2", x, y);
        this.symbolFont.draw(graphics, "3", x + w - symbolWidth, y);
        this.symbolFont.draw(graphics, "4", x + w - symbolWidth, y + h - 13);
        this.symbolFont.draw(graphics, "5", x, y + h - 13);
    }
    
    public final void drawFrameOnCanvas(final int n, final int n2, final int n3, final int n4) {
        instance.drawFrame(ErrorLog.graphics, n, n2, n3, n4);
    }
    
    public final void drawListBox(final Graphics graphics, final int x, int y, final int w, final int n4) {
        
        final int symbolWidth  = this.symbolFont.stringWidth("0");
        final int symbolHeight = this.symbolFont.lineHeight;
        final int bottom = 0;
        final int[] rect = {x + 10, y + 1 + bottom, w - 20, 19};
        graphics.setColor(n4);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        graphics.setColor(16762368);
        rect[0] = x + 11;
        rect[1] = y + bottom;
        rect[2] = w - 22;
        rect[3] = 1;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[1] = y + symbolHeight - 1 + bottom;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[0] = x + 10;
        rect[1] = y + 1 + bottom;
        rect[2] = w - 20;
        rect[3] = 1;
        graphics.setColor(0);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        rect[1] = y + 20 - 1 + bottom;
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        this.symbolFont.draw(graphics, "0", x, y + bottom);
        this.symbolFont.draw(graphics, "1", x + w - symbolWidth, y + bottom);
    }
    
    public final void drawListBoxOnCanvas(final int n, final int n2, final int n3, final int n4) {
        this.drawListBox(ErrorLog.graphics, n, n2, n3, n4);
    }
    
    /**
     * Three nested rounded rectangles: an outer border, a black ring inset by 1, then the fill
     * colour inset by 2. All are as tall as one symbolFont line, and n3 is first shrunk by the
     * 10-pixel side margins.
     */
    public final void drawRoundedPanel(int n, final int n2, int n3, final int color) {
        final int left   = 10;
        final int right  = 10;
        final int top    = 0;
        final int bottom = 0;
        n += left;
        n3 -= left + right;
        this.symbolFont.stringWidth("0");
        final int symbolHeight = this.symbolFont.lineHeight;
        final int[] array = new int[4];
        (array)[0] = n - 2;
        array[1] = n2 + top;
        array[2] = n3 + 4;
        array[3] = symbolHeight - top - bottom;
        ErrorLog.graphics.setColor(16762368);
        ErrorLog.graphics.fillRoundRect(array[0], array[1], array[2], array[3], 9, 9);
        array[0] = n - 1;
        array[1] = n2 + 1 + top;
        array[2] = n3 + 2;
        array[3] = symbolHeight - top - bottom - 2;
        ErrorLog.graphics.setColor(0);
        ErrorLog.graphics.fillRoundRect(array[0], array[1], array[2], array[3], 9, 9);
        array[0] = n;
        array[1] = n2 + 2 + top;
        array[2] = n3;
        array[3] = symbolHeight - top - bottom - 4;
        ErrorLog.graphics.setColor(color);
        ErrorLog.graphics.fillRoundRect(array[0], array[1], array[2], array[3], 9, 9);
    }
    
    public final void drawProgressBar(final Graphics graphics, final int x, final int y, final int h, final int startfrom, final int length, final boolean b, final boolean b2)
	{
        this.symbolFont.draw(graphics, b ? "8" : "6", x, y);
        this.symbolFont.draw(graphics, b2 ? "9" : "7", x, y + h - 21);
        final int x2     = x + 6;
        final int y2     = y + 21 - 4;
        final int height = h - 42 + 8;
        final int[] rect = { x2, y2, 1, height };
        graphics.setColor(8348160);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        ++rect[0];
        graphics.setColor(0);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        ++rect[0];
        graphics.setColor(8348160);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        // startfrom and length are percentages of the track height. For example, height 100 with
        // startfrom 20 and length 30 fills rows 20 to 49.
        final int n9    = startfrom * height / 100;
        final int n10   = length * height / 100;
        --rect[0];
        rect[1] = y2 + n9;
        rect[3] = n10;
        graphics.setColor(16762368);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }
    
    public final void drawProgressBarOnCanvas(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final boolean b2)
	{
        this.drawProgressBar(ErrorLog.graphics, n, n2, n3, n4, n5, b, b2);
    }
    
    public final void drawSoftKeyIcons(final Graphics graphics, final int x, final int y, final int w, final int h, final boolean b, final boolean b2) {
        this.symbolFont.draw(graphics, b ? "C" : "A", x, y);
        this.symbolFont.draw(graphics, b2 ? "D" : "B", x + w - 16, y + h - 21);
    }
    
    public final void drawSoftKeyIconsOnCanvas(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        this.drawSoftKeyIcons(ErrorLog.graphics, n, n2, n3, n4, b, b2);
    }
    
    public final void updateProjection(final Camera camera) {
        final float[] array = { 0.0f, 0.0f, 0.0f, 0.0f };
        final int projection = camera.getProjection(array);
        final float n = (float) App.screenWidth / App.screenHeight;
        // Only the aspect ratio is replaced, using screenWidth/screenHeight (240/320 = 0.75). FOV
        // or height and the clip planes are kept.
        switch (projection) {
            case Camera.PARALLEL: {
                camera.setParallel(array[0], n, array[2], array[3]);
                break;
            }
            case Camera.PERSPECTIVE: {
                camera.setPerspective(array[0], n, array[2], array[3]);
                break;
            }
        }
    }
    
    public final void setSoundLevel(int n) 
	{ 
		App.gameState.musicLevel = n;
		saveGame();
	}
	
    public final void setVibrateOn(boolean arg0) 
	{ 
		App.gameState.vibrateOn = arg0;
		saveGame();
	}
	
    public final void vibrate() 
	{ 
		if (App.gameState.vibrateOn) {
			App.display.vibrate(200);
		}
	}
	
    public final void setLevel(int n) 
	{ 
		App.gameState.difficulty = n;
		saveGame();
	}
	
    public final void setDifficulty(int n) 
	{ 
		App.gameState.difficulty = n;
		saveGame();
	}
    
    public final void setLaps(int n) 
	{ 
		App.gameState.lapsOption = n;
		saveGame();
	}
	
    public final void setSoundEnabled(boolean arg0) 
	{ 
		App.gameState.musicOn = arg0;
		saveGame();
	}	 
	
    public final void setCanStop(boolean arg0) 
	{ 
		App.gameState.musicOn = arg0;
		saveGame();
	}
	
    public final void setDirty(boolean arg0) 
	{ 
		App.gameState.dirty = arg0;
		saveGame();
	}
    
    public final void resetGame()
	{
        App.gameState.level = 0;
        App.gameState.coins = 0;
        App.gameState.raceIndex = -1;
        App.gameState.tierA = 0;
        App.gameState.tierB = 0;
        App.gameState.tierC = 0;
        App.gameState.difficulty = -1;
        App.gameState.lapsOption = 1;
        App.gameState.musicLevel = 2;
        App.gameState.vibrateOn = true;
        App.gameState.controlsHelpPending = true;
        for (int i = 0; i < 18; ++i)
		{
            for (int n = 0; n < 6; ++n)
			{
                App.gameState.placements[n][i] = 0;
            }
        }
        for (int j = 0; j < 3; ++j)
		{
            App.gameState.bestScores[j] = 0;
            App.gameState.bestSpeeds[j] = 0;
        }
        for (int k = 0; k < 6; ++k)
		{
            App.gameState.bestPoints[k] = 0;
            App.gameState.bestTimes[k] = 0;
        }
        App.gameState.nameEntered = false;
        if (App.commandStack[86].length() > 6)
		{
            App.commandStack[86] = "Player";
        }
        App.gameState.playerName = App.commandStack[86].toCharArray();
        App.gameState.musicOn = true;
        App.gameState.paused = true;
        App.gameState.careerOver = false;
        App.gameState.dirty = true;
        this.saveGame();
    }
    
    public final void setTierA(final int n)
	{
        App.gameState.tierA = n;
        this.saveGame();
    }
    
    public final void setTierB(final int arg0)
	{
        App.gameState.tierB = arg0;
        this.saveGame();
    }
    
    public final void setTierC(final int arg0)
	{
        App.gameState.tierC = arg0;
        this.saveGame();
    }
    
    public static final void collectGarbage()
    {
        Runtime.getRuntime().gc();
    }
    
    public static final int breakLineWithDefaultFont(final BitmapFont bitmapFont, final String source, final int n, final String[] array)
	{
        // The bitmapFont argument is ignored; CarUpgradeMenu.font is used instead.
        return breakLine(CarUpgradeMenu.font, source, n, array);
    }
    
    /**
     * Returns the length of the first line that fits in n pixels, breaking at the last space or at
     * the first line break. array[0] receives the rest, with leading spaces and one CR or LF
     * removed. Strings of length 0 or 1 return -1. Width summing starts from the second character.
     */
    public static final int breakLine(final Font font, final String source, final int n, final String[] array)
	{
        final int length = source.length();
        if (length <= 1) {
            return -1;
        }
        int n2 = 0;
        int n3 = 1;
        int n4 = 0;
        int n5 = 0;
        while ((n5 += font.charWidth(source.charAt(n3))) <= n) {
            n2 = n3;
            if (++n3 >= length) {
                break;
            }
        }
        int n6 = n2;
        for (int i = 0; i < n2; ++i) {
            if (source.charAt(i) == ' ') {
                n6 = i;
            }
            else {
                if (source.charAt(i) == '\r' || source.charAt(i) == '\n') {
                    n6 = i;
                    break;
                }
                if (i == length - 2) {
                    n6 = n2;
                }
            }
        }
        n4 = n6 + 1;
        if (n6 < length && source.charAt(n6) == ' ') {
            while (n6 < length && source.charAt(n6) == ' ') {
                ++n6;
            }
        }
        else {
            ++n6;
        }
        if (n6 < length && (source.charAt(n6) == '\n' || source.charAt(n6) == '\r')) {
            ++n6;
        }
        if (array != null) {
            array[0] = source.substring(n6);
        }
        if (n4 == 0) {
            return 0;
        }
        if (source.charAt(n4 - 1) == '\n' || source.charAt(n4 - 1) == '\r') {
            --n4;
        }
        if (n4 == 0) {
            return 0;
        }
        return source.substring(0, n4).length();
    }
    
    /**
     * Formats milliseconds as MM:SS:CC, each field padded to two digits. For example, 83450 gives
     * "01:23:45". Minutes are not capped, so 100 minutes or more give three digits.
     */
    public static final String formatTime(final int n)
	{
        String str = new String();
        for (int i = 0; i < 3; ++i) 
		{
            int n2 = 0;
            switch (i) 
			{
                case 0: {
                    n2 = n / 60000;
                    break;
                }
                case 1: {
                    n2 = n / 1000 % 60;
                    break;
                }
                case 2: {
                    n2 = n % 1000 / 10;
                    break;
                }
            }
            if (n2 < 10) {
                str = new StringBuffer().append(str).append("0").append(n2).toString();
            }
            else {
                str = new StringBuffer().append(str).append(n2).toString();
            }
            if (i < 2) {
                str = new StringBuffer().append(str).append(":").toString();
            }
        }
        return str;
    }
    
    /**
     * Transforms the node origin into camera space, then clip space. It succeeds only when w > 0
     * and x, y and z all lie within [-w, w]. The result is then mapped to pixels with y flipped
     * and rounded. array must have exactly two elements, otherwise false is returned.
     */
    public final static boolean projectToScreen(final Camera camera, final Node node, final int[] array, final int n, final int n2)
	{
        node.getTransformTo(camera, App.auxTransform);
        final float[] auxArray2 = { 0.0F, 0.0F, 0.0F, 1.0F };
        App.auxTransform.transform(auxArray2);
        camera.getProjection(App.auxTransform);
        App.auxTransform.transform(auxArray2);
        final float n3 = auxArray2[3];
		
        final boolean b;// defines if it's on screen/in view
        if(b = (array.length == 2 &&
							 n3 > 0.0F &&
							-n3 <= auxArray2[0] &&
							 auxArray2[0] <= n3 &&
							-n3 <= auxArray2[1] &&
							 auxArray2[1] <= n3 &&
							-n3 <= auxArray2[2] &&
							 auxArray2[2] <= n3
					  ) )
		{
            array[0] = (int)(n * (1.0F + auxArray2[0] / n3) / 2.0F + 0.5F);
            array[1] = (int)(n2 * (1.0F - auxArray2[1] / n3) / 2.0F + 0.5F);
        }
        return b;
    }
    
    // DRAW HORIZON
    public final void drawHorizon(final float distance)
	{
        try
		{
			Graphics graphics     = ErrorLog.graphics;
			int skyColor      = RaceScreen.skyColor; 
			int groundColor     = RaceScreen.groundColor;
			Node horizonNode      = RaceScreen.sceneRoot;
			Image assetBG         = RaceScreen.backgroundImage;
			
            // A distance of zero or less skips the horizon and fills the whole clip with the
            // ground colour.
            if (distance <= 0.0F)
			{
                graphics.setColor(groundColor);
                graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            final Camera camera;
        
            if ((camera = getActiveCamera()).getTransformTo(App.world, App.auxTransform))
			{
				float[] DIR = new float[] {0.0f, 0.0f, -1.0f, 0.0f};
				
				App.auxTransform.transform(DIR);
				App.auxArray[0] = 0.0f;
				App.auxArray[1] = 0.0f;
				App.auxArray[2] = 0.0f;
				App.auxArray[3] = 1.0f;
				App.auxTransform.transform(App.auxArray);
				// Dividing by the horizontal length of the view direction places the point distance
				// units away on the ground plane. A camera looking straight down makes this a
				// division by zero.
				float n = distance / MathUtil.sqrt(DIR[0] * DIR[0] + DIR[1] * DIR[1]);
				// point on the ground plane at the given distance along the view direction
				float[] groundPoint = new float[] { App.auxArray[0] + DIR[0] * n, App.auxArray[1] + DIR[1] * n, 0.0F };
				horizonNode.setTranslation(groundPoint[0], groundPoint[1], groundPoint[2]);
				int[] array3;
				array3 = new int[] { 0, 0};
				if (projectToScreen(camera, horizonNode, array3, clipWidth, clipHeight))
				{
					array3[0] += clipX;
					array3[1] += clipY;
					final float atan2 = MathUtil.atan2(DIR[1], DIR[0]) * 57.295776f;
					final int width = assetBG.getWidth();
					// tile the background horizontally, offset by the view angle
					int i = (((int)(atan2 * (width / 82.0f)) + array3[0]) - clipX) % clipWidth + clipX - width;
					do {
						graphics.drawImage(assetBG, i, array3[1] - 105, Graphics.TOP | Graphics.LEFT);
					} while ((i += width) < clipX + clipWidth);
					graphics.setColor(groundColor);
					// Below the image the ground colour fills the clip, and above it the sky
					// colour fills it. The image top sits 105 pixels above the projected horizon
					// point.
					final int n5 = array3[1] - 105 + assetBG.getHeight();
					graphics.fillRect(clipX, n5, clipWidth, clipHeight + clipY - n5);
					graphics.setColor(skyColor);
					final int n6 = array3[1] - 105 - clipY;
					graphics.fillRect(clipX, clipY, clipWidth, n6);
				}
            }
        }
        catch (Throwable t) {
            ErrorLog.log("App.drawHorizont() failed", t);
        }
    }

    public final void drawImageFrame(final int n, final int n2, final Image image, final int n3, final int n4) {
        this.drawImageClipped(n, n2, image, n3, n4, App.screenHeight, 0, 0, 0);
    }
    
    public final void drawImageFrameScaled(final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final int n6) {
        this.drawImageClipped(n, n2, image, n3, n4, n5, n6, 0, 0);
    }
    
    public final void drawImageClipped(final int x, final int y, final Image image, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8)
	{
        ErrorLog.graphics.setClip(x, y, n3, n5);
        // The clip shows one n3 by n5 cell of a sprite sheet. n4 selects the column and n6 the
        // row, and n7 and n8 shift further. The clip is then reset to the full screen, not to the
        // previous clip.
        ErrorLog.graphics.drawImage(image, x - n3 * n4 - n7, y - n5 * n6 - n8, Graphics.TOP | Graphics.LEFT);
        ErrorLog.graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
    }
    
    public final void drawImage(final Image image, final int n, final int n2) {
        if (image == null) {
            return;
        }
        ErrorLog.graphics.drawImage(image, n, n2, Graphics.TOP | Graphics.LEFT);
    }
    
    public final int getFreeMemoryKb() {
        System.gc();
        return (int)(Runtime.getRuntime().freeMemory() / 1024L);
    }
    
    public final static int measureText(final Font font, final String str) {
        return font.stringWidth(str);
    }
    
    /**
     * Draws n5 digits from right to left, using the image's digit frames. When b is false, drawing
     * stops once the remaining value reaches zero, so leading zeros are skipped; the first digit
     * is always drawn. For example, 42 with n5=4 and b=false draws only "42".
     */
    public final void drawDigits(final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final boolean b) {
        int n6 = n4;
        for (int i = 0; i < n5; ++i) {
            if (i > 0 && !b && n6 == 0) {
                return;
            }
            this.drawImageFrame(n + (n5 - i - 1) * n3, n2, image, n3, n6 % 10);
            n6 /= 10;
        }
    }
}
