package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boxes (panels that open from their middle line over `speed` frames, framed with GameCanvas.frame,
 * surround and peripheral) and the screen overlays: a curtain that opens over the clip area, the
 * letterbox bars of scenes and the roll-away cover of the story image. tick() runs them once a frame.
 */
public final class Menu {
    public static int boxColor = 0x1b4c69;
    public static int mainBox = -1, subBox = -1;
    public static boolean ready = true;
    public static int tickCount;
    public static boolean slow;
    public static int offsetX, offsetY;

    // a box: x, y, w, h, style, color, speed, step, closing
    private static final int[][] boxes = new int[8][];
    private static int clipX, clipY, clipW = 240, clipH = 320;
    private static int overlay = -1, overlayPos, overlayTo;
    private static int letterbox, letterboxTo;
    private static int[] scroll; // x, y, w, h, speed, fromBottom, pos

    public static int createBox(int x, int y, int w, int h, int style, int color, int speed) {
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == null) {
                // speed is at least 1 since paintBoxes divides by it; a box starts at step 0, not
                // yet shown. Returns -1 when all 8 slots are taken.
                boxes[i] = new int[]{x, y, w, h, style, color, Math.max(speed, 1), 0, 0};
                // ready stays false until tick finds no box still opening.
                ready = false;
                return i;
            }
        }
        return -1;
    }

    public static void removeBox(int box) {
        if (box >= 0 && box < boxes.length) {
            boxes[box] = null;
        }
    }

    /** Folds the box up over its frames, then frees it. */
    public static void closeBox(int box) {
        if (box >= 0 && box < boxes.length && boxes[box] != null) {
            boxes[box][8] = 1;
        }
    }

    /** Style 1 is opaque, the others let the scene show through. */
    public static void paintBoxes(Graphics g) {
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            if (b != null && b[7] > 0) {
                // Height grows with step: a 100 px box at speed 4 is 25 px tall after one tick,
                // centred on its middle line.
                int h = b[3] * b[7] / b[6];
                int y = b[1] + (b[3] - h) / 2;
                // Style 1 passes alpha 0, opaque; the others let 0x50 of 255 show through.
                fillPanel(g, b[0], y, b[2], h, b[5], b[4] == 1 ? 0 : 0x50);
                drawFrame(g, b[0], y, b[2], h);
            }
        }
    }

    /** Scene pace: slides the letterbox bars one step toward where setLetterbox sent them. */
    public static void update() {
        // Bars move 3 px a call; the targets 0 and 30 are multiples of 3, so they stop exactly
        // there.
        letterbox += letterbox < letterboxTo ? 3 : letterbox > letterboxTo ? -3 : 0;
    }

    /** Once a frame: boxes open or close a step, the curtain and the story cover move on. */
    public static int tick() {
        boolean opening = false;
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            if (b == null) {
                continue;
            }
            if (b[8] != 0) {
                // A closing box counts its step down and frees its slot at 0.
                if (--b[7] <= 0) {
                    boxes[i] = null;
                }
            } else if (b[7] < b[6]) {
                b[7]++;
                // ready comes true on the tick the last box reaches full height.
                opening |= b[7] < b[6];
            }
        }
        ready = !opening;
        if (overlay >= 0 && overlayPos != overlayTo) {
            // The curtain moves at most 125 per mille a frame, so 0 to 1000 takes 8 frames.
            overlayPos += overlayPos < overlayTo ? Math.min(125, overlayTo - overlayPos) : Math.max(-125, overlayTo - overlayPos);
        }
        if (scroll != null && scroll[6] < scroll[3]) {
            scroll[6] = Math.min(scroll[3], scroll[6] + scroll[4]);
        }
        // tickCount itself is not changed here.
        return tickCount + 1;
    }

    /** The area the curtain of open() covers. */
    public static void setClipArea(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /** Curtain over the clip area, opened from `from` to `to` per mille (1000 fully open, 0 closed): type 0 two doors, others a fade. */
    public static void open(byte type, int from, int to) {
        overlay = type;
        overlayPos = from;
        overlayTo = to;
    }

    /** Ends the curtain and every box. */
    public static void close() {
        overlay = -1;
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = null;
        }
        mainBox = subBox = -1;
        ready = true;
        setClipArea(0, 0, 240, 320);
    }

    public static void paintOverlay(Graphics g) {
        if (scroll != null && scroll[6] < scroll[3]) {
            int[] s = scroll;
            g.setColor(0);
            // Without fromBottom the top edge moves down by pos; with it the cover keeps its top
            // and its bottom edge rises.
            g.fillRect(s[0], s[5] != 0 ? s[1] : s[1] + s[6], s[2], s[3] - s[6]);
        }
        // A curtain at 1000 or more is fully open and draws nothing.
        if (overlay < 0 || overlayPos >= 1000) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (overlay == 0) {
            // Each door covers half the clip height times what is still closed: at 250 per mille a
            // 320 px clip gets two 120 px doors.
            int h = clipH / 2 * (1000 - overlayPos) / 1000;
            g.setColor(0);
            g.fillRect(clipX, clipY, clipW, h);
            g.fillRect(clipX, clipY + clipH - h, clipW, h);
        } else {
            // The fade's alpha falls as it opens: at 500 per mille it is 127.
            ImageUtil.fillAlpha(g, clipX, clipY, clipW, clipH, 255 * (1000 - overlayPos) / 1000 << 24);
        }
    }

    /** The letterbox bars of a scene, with the border frame around the view between them. */
    public static void paintBorder(Graphics g) {
        if (letterbox <= 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, letterbox);
        g.fillRect(0, 320 - letterbox, 240, letterbox);
        drawFrame(g, 0, letterbox, 240, 320 - 2 * letterbox);
    }

    public static boolean isCovering() {
        // True only while the curtain is fully closed over the whole screen.
        return overlay >= 0 && overlayPos <= 0 && clipW >= 240 && clipH >= 320;
    }

    /** 0 brings the bars in for a scene, 3 takes them away. */
    public static void setLetterbox(int mode) {
        // Any mode but 3 brings the bars to 30 px.
        letterboxTo = mode == 3 ? 0 : 30;
    }

    public static void reset() {
        close();
        letterbox = letterboxTo = 0;
        scroll = null;
        slow = false;
        offsetX = offsetY = 0;
    }

    /** color -1 is boxColor; alpha is how much shows through, 0 (opaque) to 255. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        if (color == -1) {
            color = boxColor;
        }
        if (alpha == 0) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else {
            // 255 - alpha becomes the opacity byte: alpha 0x50 gives 0xaf.
            ImageUtil.fillAlpha(g, x, y, w, h, 255 - alpha << 24 | color & 0xffffff);
        }
    }

    /** A black cover over x, y, w, h that rolls away `speed` px a frame, downward (or upward with fromBottom). */
    public static void initScroll(int x, int y, int w, int h, int speed, boolean fromBottom) {
        // pos starts at h, so the cover shows nothing until startScroll.
        scroll = new int[]{x, y, w, h, speed, fromBottom ? 1 : 0, h};
    }

    /** Type 0 starts the roll from a full cover; any other type uncovers at once. */
    public static void startScroll(byte type) {
        if (scroll != null) {
            scroll[6] = type == 0 ? 0 : scroll[3];
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        Image[] c = GameCanvas.frame;
        Image[] side = GameCanvas.surround;
        Image[] top = GameCanvas.peripheral;
        // Draws nothing until all three image sets are loaded.
        if (c == null || c[0] == null || side == null || side[0] == null || top == null || top[0] == null) {
            return;
        }
        // Clipped to the box so the last tile of each edge does not run past it.
        g.setClip(x, y, w, h);
        int tw = top[0].getWidth(), th = top[0].getHeight(), sw = side[0].getWidth(), sh = side[0].getHeight();
        for (int i = x; i < x + w; i += tw) {
            g.drawImage(top[0], i, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(top[1], i, y + h - th, Graphics.TOP | Graphics.LEFT);
        }
        for (int j = y; j < y + h; j += sh) {
            g.drawImage(side[0], x, j, Graphics.TOP | Graphics.LEFT);
            g.drawImage(side[1], x + w - sw, j, Graphics.TOP | Graphics.LEFT);
        }
        int cw = c[0].getWidth(), ch = c[0].getHeight();
        // Corners go last, over the edge tiles: c holds top-left, bottom-left, top-right,
        // bottom-right.
        g.drawImage(c[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(c[2], x + w - cw, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(c[1], x, y + h - ch, Graphics.TOP | Graphics.LEFT);
        g.drawImage(c[3], x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }
}
