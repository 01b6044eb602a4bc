package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    private static final int[] SIN = new int[91]; // sin of 0..90 degrees, 10-bit fixed point
    private static final Hashtable tiles = new Hashtable();

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 rounds to nearest: SIN[90] is 1024 and SIN[30] is 512.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /** "/" + name + ".png" from the resources root, or null; takes what Preloader already loaded. */
    public static Image load(String name) {
        // take removes the image, so only the first load of a name gets the preloaded one; later
        // loads read the file again.
        Image img = Preloader.take(name);
        if (img != null) {
            return img;
        }
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Text in color, with a 1 px outline around it unless outline is -1. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // The outline colour is drawn one pixel off each way before the text goes on top.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** A box in the middle of the screen with the wrapped text, and the soft-key labels (null = none). */
    public static void drawMessage(Graphics g, String text, String left, String right, int color, int outline) {
        g.setClip(0, 0, 240, 320);
        g.setFont(Fonts.primary);
        String[] lines = wrap(text, Fonts.primary, 180);
        // Lines plus 10 px padding above and below, centred on the screen's middle row 160.
        int h = lines.length * Fonts.lineHeight + 20;
        Menu.fillPanel(g, 20, 160 - h / 2, 200, h, -1, 0);
        g.setColor(0xa0a0a0);
        g.drawRect(20, 160 - h / 2, 199, h - 1);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 120, 170 - h / 2 + i * Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, color, outline);
        }
        GameCanvas.paintSoftKeys(g, left, right, color, outline);
    }

    /** s centred in the row x, y, w, h, clipped to it. */
    public static void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
        if (s == null) {
            return;
        }
        g.setClip(x, y, w, h);
        drawText(g, s, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, color, outline);
        // The clip goes back to the whole screen, not to what it was before.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawText(GameCanvas.g, lines[i], x, y + i * Fonts.lineHeight, anchor, color, outline);
        }
    }

    /** The digits of number from a strip of 10 equal glyphs, left at rect[1], centred on rect[2]. */
    public static void drawNumber(Graphics g, Image digits, String number, int[] rect) {
        int w = digits.getWidth() / 10;
        int h = digits.getHeight();
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                // A character that is not a digit draws nothing but still takes its slot's width.
                g.drawRegion(digits, d * w, 0, w, h, 0, rect[1] + i * w, rect[2] - h / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A translucent rectangle: argb's top byte is the alpha. Tiles of an RGB image with alpha, drawn
     * with drawImage, since MicroEmulator's drawRGB writes the pixels over without blending.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // One 32x32 tile is made per colour and kept in tiles for every later call.
        Integer key = new Integer(argb);
        Image tile = (Image) tiles.get(key);
        if (tile == null) {
            int[] rgb = new int[32 * 32];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = argb;
            }
            tile = Image.createRGBImage(rgb, 32, 32, true);
            tiles.put(key, tile);
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect narrows to the overlap with the current clip, so tiles never spill past the
        // rectangle; the old clip is restored after.
        g.clipRect(x, y, w, h);
        for (int j = y; j < y + h; j += 32) {
            for (int i = x; i < x + w; i += 32) {
                g.drawImage(tile, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Splits text into lines no wider than width, at spaces where it can; '|' breaks a line. */
    public static String[] wrap(String text, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        int n = text.length();
        while (start < n) {
            int end = start;
            int cut = -1;
            // Takes characters while the run from start still fits; a '|' stops the line.
            while (end < n && text.charAt(end) != '|' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            // A line cut by width breaks at its last space; a word wider than width is split where
            // it overflowed.
            if (end < n && text.charAt(end) != '|' && cut > start) {
                end = cut;
            } else if (end == start && text.charAt(end) != '|') {
                // A first character wider than width still goes alone, so the loop always moves
                // on.
                end++;
            }
            out.addElement(text.substring(start, end).trim());
            // The space or '|' at the break is dropped.
            start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '|') ? end + 1 : end;
        }
        // Empty text gives one empty line, never an empty array.
        if (out.isEmpty()) {
            out.addElement("");
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** Direction of dx, dy in degrees 0..359 (0 = right, 90 = down). */
    public static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        // Steps a up while SIN[a] / SIN[90 - a], the tangent, is below ay / ax, cross-multiplied
        // in long so large values cannot overflow; dx equal to dy gives 45.
        while (a < 90 && (long) SIN[a] * ax < (long) SIN[90 - a] * ay) {
            a++;
        }
        // Takes a - 1 when it lies nearer than a.
        if (a > 0 && Math.abs((long) SIN[a - 1] * ax - (long) SIN[91 - a] * ay) < Math.abs((long) SIN[a] * ax - (long) SIN[90 - a] * ay)) {
            a--;
        }
        // Mirrors into the other quadrants: dx -1, dy -1 gives 45, then 135, then 225; (360 - 0) %
        // 360 keeps straight right at 0.
        if (dx < 0) {
            a = 180 - a;
        }
        return dy < 0 ? (360 - a) % 360 : a;
    }

    private static int sinDeg(int a) {
        // Brought into 0..359 even for negative a: -90 becomes 270.
        a = (a % 360 + 360) % 360;
        if (a <= 90) return SIN[a];
        if (a <= 180) return SIN[180 - a];
        if (a <= 270) return -SIN[a - 180];
        return -SIN[360 - a];
    }

    /** r * cos(angle), in the units of r. */
    public static int cos(int r, int angle) {
        // >> 10 undoes the 1024 scale: cos(100, 60) is 100 * 512 >> 10 = 50.
        return r * sinDeg(angle + 90) >> 10;
    }

    public static int sin(int r, int angle) {
        return r * sinDeg(angle) >> 10;
    }

    public static int distance(int dx, int dy) {
        // In double, squares over 46340 do not overflow int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Overlap of two {x0, y0, x1, y1} rects. */
    public static boolean intersects(short[] a, short[] b) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }
}
