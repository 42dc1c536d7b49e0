/**
 * Screen layout measures shared by the menus.
 */
public final class Layout {

    /** Height of the soft-key strip: one line of the title font. */
    public static final int softKeyHeight = BitmapFont.systemFont.getHeight();

    /** Extra pixels between text rows. */
    public static final int lineSpacing = 0;
}
