/*
 * Holds a level's grid of tile codes and draws it. The constructor copies the grid size and bytes
 * from a Loader into a Layer, whose isSolid answers pixel collision at 16 pixels per tile.
 * loadLevel must run before the first update, because update draws from the shared static tileset;
 * reset or release(true) clear that image so the next loadLevel loads it again. update paints the
 * visible tiles into a 240×320 image aligned to the camera, and paint blits that image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The level's tile layer (16 px tiles: 0 floor, 1 wall), drawn through an off-screen buffer. */
public final class TileMap {
    private static Image tileset;
    public Layer layer;
    private Image buffer;
    private int bufX = -1, bufY = -1;

    public static final class Layer {
        public int width, height;
        int cols;
        byte[] tiles;

        public void release(boolean flag) {
            tiles = null;
            if (flag) {
                tileset = null;
            }
        }

        public void setTile(int tile, int col, int row, int solid) {
            // Any nonzero solid writes 1, the wall code, in place of the given tile.
            tiles[row * cols + col] = (byte) (solid != 0 ? 1 : tile);
        }

        /** Whether the pixel lies on a wall or outside the map. */
        boolean isSolid(int px, int py) {
            // Treating the outside as solid keeps actors inside the map without a separate bounds
            // check.
            if (px < 0 || py < 0 || px >= width || py >= height) {
                return true;
            }
            // A pixel maps to its tile by dividing by 16: (37, 20) falls on column 2, row 1.
            return tiles[(py >> 4) * cols + (px >> 4)] != 0;
        }
    }

    public TileMap(Loader loader) {
        layer = new Layer();
        layer.cols = loader.cols;
        layer.tiles = loader.tiles;
        // Map size in pixels, tile counts times 16.
        layer.width = loader.cols << 4;
        layer.height = loader.rows << 4;
    }

    public static void reset() {
        tileset = null;
    }

    public static void loadLevel(int level) {
        if (tileset == null) {
            // The level number is not used: every level shares one tileset strip, which is loaded
            // only while none is held.
            tileset = ImageUtil.load("tiles");
        }
    }

    /** Redraws the buffer when the view moved, or on the first frame. */
    public void update(int camX, int camY, boolean first) {
        // Skips the redraw when the camera is where the buffer was last drawn.
        if (!first && camX == bufX && camY == bufY) {
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(240, 320);
        }
        Graphics g = buffer.getGraphics();
        // Covers the tiles that touch the 240×320 view, clipped at the map's right and bottom
        // edges: with camX 40, columns 2 through 17.
        for (int ty = camY >> 4; ty <= (camY + 319) >> 4 && ty < layer.height >> 4; ty++) {
            for (int tx = camX >> 4; tx <= (camX + 239) >> 4 && tx < layer.cols; tx++) {
                int t = layer.tiles[ty * layer.cols + tx];
                // Tile code t is taken from x = t×16 in the strip and placed relative to the
                // camera.
                g.drawRegion(tileset, t << 4, 0, 16, 16, 0, (tx << 4) - camX, (ty << 4) - camY, 0);
            }
        }
        // Records the camera position the buffer matches; paint and the next update compare
        // against it.
        bufX = camX;
        bufY = camY;
    }

    public void paint(Graphics g, int camX, int camY) {
        if (buffer != null) {
            // The offset is zero once update has run for this camera; otherwise the old buffer is
            // shifted by however far the camera has moved.
            g.drawImage(buffer, bufX - camX, bufY - camY, 0);
        }
    }
}
