package unnamed;

import javax.microedition.lcdui.Image;

/** A strip of equal frames, decoded on prepare and dropped on release. */
public final class SpriteSheet {
    final String name;
    final int frameW, frameH;
    Image image;

    SpriteSheet(String name, int frameW, int frameH) {
        this.name = name;
        this.frameW = frameW;
        this.frameH = frameH;
    }

    /**
     * Only the decoded image goes. prepare decodes it again from name.
     */
    public void release() {
        image = null;
    }
}
