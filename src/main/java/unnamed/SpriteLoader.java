package unnamed;

import java.io.DataInputStream;

/**
 * Loads animation sets out of the animation file. Layout: short sets; per set: UTF image, short frame
 * width, short frame height, byte animations, per animation: byte length, byte loops, the frame bytes;
 * then byte levels, per level: byte count and the set ids it uses. Sets used by every level stay
 * loaded; the others are the level's own.
 */
public final class SpriteLoader {
    private static short[][] levelIds;

    private SpriteLoader() {
    }

    /**
     * Reads the table once, on first use. The result is a copy, so callers may change it.
     */
    public static int[] getLevelIds(int level) {
        readTable();
        int[] ids = new int[levelIds[level].length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = levelIds[level][i];
        }
        return ids;
    }

    /** The level's own sets, those not every level uses: what is released when it is left. */
    public static int[] getSharedIds(int level) {
        // Compacts in place. n never passes i, so no id is overwritten before it is read.
        int[] ids = getLevelIds(level);
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            if (!inEveryLevel(ids[i])) {
                ids[n++] = ids[i];
            }
        }
        int[] own = new int[n];
        System.arraycopy(ids, 0, own, 0, n);
        return own;
    }

    private static boolean inEveryLevel(int id) {
        for (int l = 0; l < levelIds.length; l++) {
            boolean found = false;
            for (int i = 0; i < levelIds[l].length; i++) {
                // A set counts as in every level only if each level lists it. With no levels at
                // all, every set counts.
                found |= levelIds[l][i] == id;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static void readTable() {
        if (levelIds == null) {
            load("/bin/animation.bin", null, null, null);
        }
    }

    /**
     * With ids null only the level table is kept, but every set is still parsed to reach it. A set
     * already loaded is kept, not replaced.
     */
    public static void load(String path, int[] ids, Animation[] animations, SpriteSheet[] images) {
        try {
            DataInputStream dis = World.open(path);
            int sets = dis.readShort();
            for (int s = 0; s < sets; s++) {
                SpriteSheet sheet = new SpriteSheet(dis.readUTF(), dis.readShort(), dis.readShort());
                Animation a = new Animation();
                // Counts and frame lengths are signed bytes, so each must stay at most 127.
                int n = dis.readByte();
                a.frames = new byte[n][];
                a.loops = new boolean[n];
                for (int i = 0; i < n; i++) {
                    a.frames[i] = new byte[dis.readByte()];
                    a.loops[i] = dis.readBoolean();
                    dis.readFully(a.frames[i]);
                }
                if (ids != null && animations[s] == null && contains(ids, s)) {
                    a.sheet = sheet;
                    animations[s] = a;
                    images[s] = sheet;
                }
            }
            // The level table is read again and replaced on every load.
            levelIds = new short[dis.readByte()][];
            for (int l = 0; l < levelIds.length; l++) {
                levelIds[l] = new short[dis.readByte()];
                for (int i = 0; i < levelIds[l].length; i++) {
                    levelIds[l][i] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    public static void unload(int[] ids, Animation[] animations, SpriteSheet[] images) {
        for (int i = 0; i < ids.length; i++) {
            if (animations[ids[i]] != null) {
                animations[ids[i]].release();
                animations[ids[i]] = null;
            }
            if (images[ids[i]] != null) {
                images[ids[i]].release();
                images[ids[i]] = null;
            }
        }
    }

    /** Decodes the images of the loaded sheets that are not decoded yet. */
    public static void prepare(SpriteSheet[] images) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].image == null) {
                images[i].image = ImageUtil.load(images[i].name);
            }
        }
    }
}
