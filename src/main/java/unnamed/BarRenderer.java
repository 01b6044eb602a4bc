package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BarRenderer {
    /** text wrapped to r's width, moved up by -scrollOffset and clipped to r; returns the wrapped height. */
    public static int drawWrappedText(Graphics g, String text, int scrollOffset, Rect r, int anchor) {
        Font f = g.getFont();
        String[] lines = ImageUtil.wrap(text, f, r.w);
        // The x position follows the anchor's horizontal part, so text lines up inside r.
        int x = (anchor & Graphics.HCENTER) != 0 ? r.x + r.w / 2 : (anchor & Graphics.RIGHT) != 0 ? r.x + r.w : r.x;
        g.setClip(r.x, r.y, r.w, r.h);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, r.y + scrollOffset + i * f.getHeight(), anchor);
        }
        // The clip is afterwards the full 240x320 area, not the one set before.
        g.setClip(0, 0, 240, 320);
        return lines.length * f.getHeight();
    }

    /** A marquee: text at x + offsetX inside the clip x, y, w, h; returns the text's width. */
    public static int drawScrolling(Graphics g, String text, int offsetX, int x, int y, int w, int h, int anchor) {
        g.setClip(x, y, w, h);
        g.drawString(text, x + offsetX, y, anchor);
        g.setClip(0, 0, 240, 320);
        // The width is of the whole text, not of the part shown.
        return g.getFont().stringWidth(text);
    }
}
