/*
 * Holds one shared small, plain, proportional system font; initializing the class also runs
 * initFont, which asks the font for its height once and sets ready to true.
 */
import javax.microedition.lcdui.Font;

/**
 * The interface for text constants.
 */
public interface FontConstants {

    public static final Font font =
            Font.getFont(Font.FACE_SYSTEM |
                         Font.FACE_PROPORTIONAL,
                         Font.STYLE_PLAIN,
                         Font.SIZE_SMALL);

    public static final boolean ready = initFont();

    static boolean initFont() {
	font.getHeight();
	return true;
    }
}
