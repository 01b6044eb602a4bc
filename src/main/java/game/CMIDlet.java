/*
 * Starts the game by creating one GameCanvas, keeping it as the shared command listener and
 * showing it.
 */
package game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The start: makes the one GameCanvas and shows it. */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static Display display;
    public static CommandListener listener;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // listener is only null on the first start, so a resume after pause keeps the same canvas.
        if (listener == null) {
            display = Display.getDisplay(this);
            GameCanvas canvas = new GameCanvas();
            listener = canvas;
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
