// Stand-in for the Nokia UI API's DirectUtils, which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /** Wraps a Graphics; the project calls nothing on the result. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        // Ignores g, so drawing through the result does nothing, unlike Nokia's, which draws
        // through g.
        return new DirectGraphics() {
        };
    }
}
