/*
 * Reads the map resource into a shared static byte array once, then walks its level records in
 * order until the requested one. That level's column count, row count and tile bytes are left in
 * the fields of the single instance that getInstance creates on first use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Reads a level's tiles out of the map file, which it keeps in cache. */
public final class Loader {
    private static Loader instance;
    public static byte[] cache;
    int cols, rows;
    byte[] tiles;

    public static Loader getInstance() {
        if (instance == null) {
            instance = new Loader();
        }
        return instance;
    }

    /** Layout: byte levels; per level: short cols, short rows, cols * rows tile bytes. */
    public void load(int level, String path) {
        try {
            // cache is static, so the resource is read only on the first call; later calls reuse
            // it whatever path they pass.
            if (cache == null) {
                InputStream in = getClass().getResourceAsStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                cache = out.toByteArray();
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cache));
            dis.readByte();
            // Records have no offsets, so every earlier record is read in full just to move past
            // it. For example, level 2 reads records 0, 1 and 2 and keeps the last.
            for (int i = 0; ; i++) {
                cols = dis.readShort();
                rows = dis.readShort();
                tiles = new byte[cols * rows];
                dis.readFully(tiles);
                if (i == level) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
