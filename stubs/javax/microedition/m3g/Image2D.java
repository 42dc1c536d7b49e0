// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Image2D: an image
// format and size made from an lcdui Image. Nothing is drawn by this package.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format;
    int width;
    int height;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < ALPHA || format > RGBA || !(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        // Keeps only the size; the pixels are dropped.
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }
}
