package unnamed;

/** One animation set: for each animation its frame indices into the sheet, and whether it loops. */
public final class Animation {
    SpriteSheet sheet;
    byte[][] frames;
    boolean[] loops;

    /**
     * An AnimPlayer still holding this set stops updating and drawing.
     */
    public void release() {
        sheet = null;
        frames = null;
    }
}
