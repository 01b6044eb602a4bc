/*
 * Mutable rectangle: position and size, kept as public fields.
 */
package unnamed;

public final class Rect {
    public int x, y, w, h;

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
