import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn either from a strip of equal glyph cells in an image, or, for an empty path, with
 * the system font in one of the colour modes 5..9.
 */
public final class BitmapFont {

    public static final Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // characters of the glyph cells, by font id
    private static final String[] CHAR_MAPS = { "0123456789", "0123456789ABCD", "01234", "$0123456789" };

    // colour modes 5 title, 6 shadow, 7 disabled or reached, 8 highlight, 9 warning
    private static final int[] COLORS = { 0xFFFFFF, 0x000000, 0x909090, 0xFFD800, 0xFF3020 };

    public int lineHeight;
    private Image image;
    private String chars;
    private int cellWidth;
    private int color;

    public BitmapFont(String path, int id) {
        if (path.length() == 0) {
            // Ids 5..9 select a colour; any other id throws an index error, as the image branch
            // does for ids outside 0..3.
            color = COLORS[id - 5];
            lineHeight = systemFont.getHeight();
        } else {
            image = Resources.loadImage(path);
            chars = CHAR_MAPS[id];
            // Integer division drops leftover pixels; for example, a 110-pixel strip for the 11
            // characters of font 3 gives cells of 10.
            cellWidth = image.getWidth() / chars.length();
            lineHeight = image.getHeight();
        }
    }

    public final int stringWidth(String s) {
        return image == null ? systemFont.stringWidth(s) : s.length() * cellWidth;
    }

    public final void draw(Graphics g, String s, int x, int y) {
        if (image == null) {
            g.setFont(systemFont);
            g.setColor(color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // A character missing from the map leaves a blank cell but still advances x, which
            // keeps draw in step with stringWidth.
            int cell = chars.indexOf(s.charAt(i));
            if (cell >= 0) {
                g.drawRegion(image, cell * cellWidth, 0, cellWidth, lineHeight, Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += cellWidth;
        }
    }
}
