import javax.microedition.lcdui.Font;

/**
 * System fonts shared by the screens.
 */
public final class Fonts {

    /**
     * getFont may return the closest available font when this exact one is missing.
     */
    public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
}
