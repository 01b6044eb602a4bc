package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BarRenderer {
    public static int drawWrappedText(Graphics g, String text, int scrollOffset, Rect r, int anchor) { return 0; }
    public static int drawScrolling(Graphics g, String text, int offsetX, int x, int y, int w, int h, int anchor) { return 0; }
}
