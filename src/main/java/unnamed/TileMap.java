package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public Layer layer = new Layer();

    public static final class Layer {
        public int width, height;
        public void release(boolean flag) { }
        public void setTile(int tile, int col, int row, int solid) { }
    }

    public TileMap(Loader loader) { }
    public static void reset() { }
    public static void loadLevel(int level) { }
    public void update(int camX, int camY, boolean first) { }
    public void paint(Graphics g, int camX, int camY) { }
}
