/*
 * Shared fonts and a text colour palette. lineHeight is taken from primary once, when the class
 * loads, so it does not follow a later change to primary.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static Font primary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font secondary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font tertiary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = primary.getHeight();
    public static int[] colors = {0xffffff, 0xffff00, 0x00ff00, 0xff0000, 0x00ffff};
}
