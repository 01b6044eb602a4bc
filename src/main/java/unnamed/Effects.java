package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effects {
    public static int[] items;
    public void paint(Graphics g) { }
    public void paintTop(Graphics g) { }
    public static void update() { }
    public static void clear() { }
}
