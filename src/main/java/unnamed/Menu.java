package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    public static int boxColor;
    public static int mainBox = -1, subBox = -1;
    public static boolean ready;
    public static int tickCount;
    public static boolean slow;
    public static int offsetX, offsetY;

    public static int createBox(int x, int y, int w, int h, int style, int color, int speed) { return 0; }
    public static void removeBox(int box) { }
    public static void closeBox(int box) { }
    public static void paintBoxes(Graphics g) { }
    public static void update() { }
    public static int tick() { return 0; }
    public static void setClipArea(int x, int y, int w, int h) { }
    public static void open(byte type, int from, int to) { }
    public static void close() { }
    public static void paintOverlay(Graphics g) { }
    public static void paintBorder(Graphics g) { }
    public static boolean isCovering() { return false; }
    public static void setLetterbox(int mode) { }
    public static void reset() { }
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int color, int alpha) { }
    public static void initScroll(int x, int y, int w, int h, int speed, boolean flag) { }
    public static void startScroll(byte type) { }
}
