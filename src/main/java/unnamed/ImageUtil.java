package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    public static Image load(String name) { return null; }
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) { }
    public static void drawMessage(Graphics g, String text, String left, String right, int color, int outline) { }
    public static void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int color, int outline) { }
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) { }
    public static void drawNumber(Graphics g, Image digits, String number, int[] rect) { }
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) { }
    public static String[] wrap(String text, Font font, int width) { return new String[]{text}; }
    public static int angle(int dx, int dy) { return 0; }
    public static int cos(int r, int angle) { return r; }
    public static int sin(int r, int angle) { return 0; }
    public static int distance(int dx, int dy) { return 0; }
    public static boolean intersects(short[] a, short[] b) { return false; }
}
