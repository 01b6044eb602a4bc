/*
 * Keeps a fixed pool of 16 hit effects in one flat array of five ints per slot. add fills the
 * first slot whose frames-left value is zero or below, update lowers every slot each frame, paint
 * draws the flash while more than 8 frames remain, and paintTop draws the number while any remain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hit effects: a flash where a blow lands and the damage number rising over it, drawn with the digit
 * strips GameCanvas.number[0] (damage dealt) and number[1] (damage taken). items holds {kind, x, y,
 * value, frames left} for each.
 */
public final class Effects {
    public static int[] items;
    private static final int MAX = 16;

    /**
     * When all 16 slots are busy, the new effect is dropped.
     */
    static void add(int kind, int x, int y, int value) {
        if (items == null) {
            items = new int[MAX * 5];
        }
        for (int i = 0; i < items.length; i += 5) {
            if (items[i + 4] <= 0) {
                items[i] = kind;
                items[i + 1] = x;
                items[i + 2] = y;
                items[i + 3] = value;
                items[i + 4] = 12;
                return;
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; items != null && i < items.length; i += 5) {
            if (items[i + 4] > 8) {
                g.setColor(0xffffff);
                g.fillArc(items[i + 1] - Camera.x - 8, items[i + 2] - Camera.y, 16, 16, 0, 360);
            }
        }
    }

    public void paintTop(Graphics g) {
        for (int i = 0; items != null && i < items.length; i += 5) {
            if (items[i + 4] > 0) {
                javax.microedition.lcdui.Image strip = GameCanvas.number[items[i]];
                String s = String.valueOf(items[i + 3]);
                // Digit width times digit count: with an 80-pixel strip, the value 125 is 8 times
                // 3, or 24 pixels wide, centred by subtracting w/2.
                int w = strip.getWidth() / 10 * s.length();
                // The number rises (12 - frames left) times 2 pixels, from 0 when it is added to
                // 22 on its last frame.
                ImageUtil.drawNumber(g, strip, s, new int[]{0, items[i + 1] - Camera.x - w / 2,
                        items[i + 2] - Camera.y - (12 - items[i + 4]) * 2, w, strip.getHeight()});
            }
        }
    }

    public static void update() {
        for (int i = 0; items != null && i < items.length; i += 5) {
            // Free slots keep counting below zero, which add still treats as free.
            items[i + 4]--;
        }
    }

    public static void clear() {
        if (items != null) {
            for (int i = 0; i < items.length; i += 5) {
                items[i + 4] = 0;
            }
        }
    }
}
