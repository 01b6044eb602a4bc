package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads the main menu's images on a background thread while the logos show; ImageUtil.load takes them from here once. */
public final class Preloader implements Runnable {
    private static final String[] NAMES = {"mainMenu", "zi", "blue", "green", "menuBG"};
    private static final Hashtable loaded = new Hashtable();

    public Preloader() {
        // The thread fills loaded as each image arrives, so a load that comes early misses it and
        // reads the file itself.
        new Thread(this).start();
    }

    public void run() {
        for (int i = 0; i < NAMES.length; i++) {
            Image img = ImageUtil.load(NAMES[i]);
            if (img != null) {
                loaded.put(NAMES[i], img);
            }
        }
    }

    static Image take(String name) {
        // remove hands each image out only once.
        return (Image) loaded.remove(name);
    }
}
