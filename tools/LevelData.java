// Writes the level data and the blank sprite art: java tools/LevelData.java (from the project root).
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

/**
 * Builds every level resource in memory and writes it with DataOutputStream, so each short and int
 * is big-endian and each string is modified UTF-8 behind a two-byte length; each loop in main runs
 * over the eight levels 0 to 7.
 */
public class LevelData {
    static final String OUT = "src/main/resources/";
    /**
     * Map size in 16-pixel tiles: the records use W * 16 and H * 16, so a level is 960 by 480
     * pixels.
     */
    static final int W = 60, H = 30;

    /**
     * Packs one record as 20 shorts in a fixed order; slot 3, the 10 in slot 14 and slots 16 to 19
     * are the same for every record, and values outside the short range would wrap.
     */
    static short[] rec(int type, int set, int state, int hp, int arg, int arg2, int dir, int x, int y,
                       int x0, int y0, int x1, int y1, int mode) {
        return new short[]{(short) type, (short) set, (short) state, 0, (short) hp, (short) arg, (short) arg2,
                (short) dir, (short) x, (short) y, (short) x0, (short) y0, (short) x1, (short) y1, 10,
                (short) mode, 0, 0, 0, 0};
    }

    /**
     * Box of 32 by 40 pixels around the position, facing 2: at (200, 200) it runs from (184, 168)
     * to (216, 208).
     */
    static short[] around(int type, int set, int state, int hp, int arg, int arg2, int x, int y, int mode) {
        return rec(type, set, state, hp, arg, arg2, 2, x, y, x - 16, y - 32, x + 16, y + 8, mode);
    }

    /**
     * No sprite set (-1); the box spans x0 to x1 over the map height less one tile at each end, so
     * trigger(6, 0, 0x14, 180, 220, 0) sits at (200, 240) with box (180, 16)-(220, 464).
     */
    static short[] trigger(int type, int arg, int state, int x0, int x1, int mode) {
        return rec(type, -1, state, 0, arg, 0, 0, (x0 + x1) / 2, 240, x0, 16, x1, H * 16 - 16, mode);
    }

    /**
     * Short count, then the values; an empty array writes just 0.
     */
    static void shorts(DataOutputStream o, short[] a) throws IOException {
        o.writeShort(a.length);
        for (short v : a) o.writeShort(v);
    }

    static short[] s(int... v) {
        short[] a = new short[v.length];
        for (int i = 0; i < v.length; i++) a[i] = (short) v[i];
        return a;
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
    }

    /**
     * Lets the writer lambdas throw IOException, which the standard functional interfaces do not
     * allow.
     */
    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    /**
     * The bin directory must exist; main creates it before the first call.
     */
    static void file(String name, Body b) throws IOException {
        DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + "bin/" + name));
        b.write(o);
        o.close();
    }

    /**
     * Renders a block into memory so its byte length is known before it is written.
     */
    static byte[] section(Body b) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.write(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    // Level records: 0 the hero; level 0 holds a talk, a pan with moves and scripts, a scene, foes and a battle
    // (limit 2 of three group-1 members, the third out of reach; record 14 is of group 2, outside it).
    static short[][] records(int level) {
        // The hero's box is the whole map, (0, 0)-(960, 480); it starts at x 40 in level 0 and x
        // 64 elsewhere, the x the forward level-change commands in events use.
        short[] hero = rec(0, 0, 0x0c, 100, 0, 0, 3, level == 0 ? 40 : 64, 240, 0, 0, W * 16, H * 16, 0);
        if (level == 0) {
            return new short[][]{hero,
                    around(3, 3, 0x1c, 0, 0, 0, 200, 200, 0),
                    trigger(6, 0, 0x14, 180, 220, 0),
                    trigger(6, 1, 0x14, 300, 320, 0),
                    around(8, 3, 0x1c, 0, 0, 0, 360, 120, 0),
                    trigger(7, 0, 0x14, 440, 460, 0),
                    around(8, 5, 0x1c, 0, 0, 0, 520, 100, 0),
                    around(1, 1, 0x18, 30, 8, 20, 560, 240, 0),
                    around(2, 2, 0x48, 20, 5, 10, 620, 380, 0),
                    rec(4, -1, 0, 0, 2, 0, 0, 790, 240, 700, 100, 880, 400, 1),
                    around(5, 5, 0x08, 20, 4, 0, 820, 200, 1),
                    around(5, 5, 0x08, 20, 4, 0, 840, 300, 1),
                    trigger(6, 2, 0x04, 920, 944, 0),
                    around(5, 5, 0x08, 20, 4, 0, 870, 390, 1),
                    around(5, 5, 0x08, 20, 4, 0, 740, 150, 2)};
        }
        if (level == 7) {
            return new short[][]{hero, trigger(6, 0, 0x04, 16, 36, 0), trigger(6, 1, 0x14, 600, 620, 0)};
        }
        // Levels 1 to 6 share one layout: triggers at both ends (16-36 and 920-944) and one foe of
        // set 1 at (400, 240).
        return new short[][]{hero, trigger(6, 0, 0x04, 16, 36, 0), trigger(6, 1, 0x04, 920, 944, 0),
                around(1, 1, 0x18, 30, 8, 20, 400, 240, 0)};
    }

    // Event commands: see unnamed.Progress. Level 0: 0 talk and question (flag 0: the hero promised help),
    // 1 pan, guard's text, move, script (flag 2 is of type 2), 2 exit; levels 1-7: 0 back, 1 on (level 7: the end).
    static Object[] events(int level) {
        if (level == 0) {
            return new Object[]{
                    new String[]{"Ch\u00e0o c\u1eadu! L\u00e0ng ta \u0111ang g\u1eb7p nguy. H\u00e3y c\u1ea9n th\u1eadn v\u1edbi qu\u00e2n \u0111\u1ecbch \u1edf ph\u00eda \u0111\u00f4ng.",
                            "C\u1ea3m \u01a1n c\u1eadu r\u1ea5t nhi\u1ec1u!", "Th\u1eadt ti\u1ebfc...", "L\u00ednh g\u00e1c \u0111ang \u0111i tu\u1ea7n."},
                    new short[][]{s(0, 1, 2, 9, 0, 0, 10, 2, 1, 17, 3, 0), s(), s(), s()},
                    new short[][]{
                            s(1, 0, 1, 0, 0, 0, 2, 0, 3, 0, 0, 11, 1, 3, 1, 1, 1, 1, 8, 0, 1, 13, 6, 1, 1, 1, 0, -1, 2, 0),
                            s(4, 360, 120, 1, 2, 4, 0, -1, 3, 6, 1, 0, 7, 1, 0, 9, 0, 1, 8, 2, 1, 0),
                            s(11, 1, 64, 240, 3)},
                    new short[][]{s(4, 2, 1, 10, 0, 2, 5)},
                    new short[][]{s(4, 360, 180, 400, 180)},
                    new String[]{"M\u1eb9o", "B\u1ea5m 0 \u0111\u1ec3 xem ch\u1ec9 s\u1ed1, 5 \u0111\u1ec3 t\u1ea5n c\u00f4ng.",
                            "M\u1eb9o", "Qu\u00e1i v\u1eadt s\u1ebd quay l\u1ea1i khi b\u1ea1n \u0111i xa."}};
        }
        // Goes back to level - 1 at (880, 240), near the right edge.
        short[] left = s(11, level - 1, 880, 240, 2);
        if (level < 7) {
            // Unused slots still hold empty arrays because main casts and counts all six.
            return new Object[]{new String[0], new short[0][], new short[][]{left, s(11, level + 1, 64, 240, 3)},
                    new short[0][], new short[0][], new String[0]};
        }
        // The end: scene of record 2, the last text, thanks if flag 0, the ending.
        return new Object[]{new String[]{"Qu\u00e2n \u0111\u1ecbch \u0111\u00e3 r\u00fat lui!", "C\u1ea3m \u01a1n c\u1eadu \u0111\u00e3 gi\u1eef l\u1eddi h\u1ee9a!"},
                new short[][]{s(), s()}, new short[][]{left, s(5, 2, 1, 1, -1, 0, -1, 0, 10, 0, 1, 6, 1, 1, -1, 0, -1, 1, 12)},
                new short[0][], new short[0][], new String[0]};
    }

    public static void main(String[] a) throws IOException {
        new File(OUT + "bin").mkdirs();
        // Sprite sets: image, frame size, frames; every set has stand, walk, attack, hurt, dead.
        final Object[][] sets = {{"hero", 24, 32, 0x3060c0}, {"enemy", 24, 32, 0xc03030}, {"monster", 32, 24, 0x30a030},
                {"npc", 24, 32, 0xc0a060}, {"portrait", 48, 48, 0x806040}, {"soldier", 24, 32, 0x808020}};
        // Sheets are four frames wide, since the animations use only frames 0 to 3: the hero sheet
        // is 96 by 32.
        for (Object[] set : sets) png((String) set[0], 4 * (Integer) set[1], (Integer) set[2], (Integer) set[3]);
        // Two 16-pixel tiles side by side; the file is read back and its right half repainted
        // grey, so the two tiles differ.
        png("tiles", 32, 16, 0x305030);
        BufferedImage t = ImageIO.read(new File(OUT + "tiles.png"));
        for (int y = 0; y < 16; y++) for (int x = 16; x < 32; x++) t.setRGB(x, y, 0x707070);
        ImageIO.write(t, "png", new File(OUT + "tiles.png"));
        // Per set: name, frame width and height, then five animations, each a frame count, a loop
        // flag and frame indexes; then per level the set ids it loads.
        file("animation.bin", o -> {
            o.writeShort(sets.length);
            for (Object[] set : sets) {
                o.writeUTF((String) set[0]);
                o.writeShort((Integer) set[1]);
                o.writeShort((Integer) set[2]);
                // Stand, walk, attack, hurt and dead in that order; hurt and dead share frame 3,
                // and only stand and walk loop (i < 2).
                byte[][] anims = {{0}, {0, 1}, {2}, {3}, {3}};
                o.writeByte(anims.length);
                for (int i = 0; i < anims.length; i++) {
                    o.writeByte(anims[i].length);
                    o.writeBoolean(i < 2);
                    o.write(anims[i]);
                }
            }
            o.writeByte(8);
            for (int l = 0; l < 8; l++) {
                // Level 0 loads all six sets; the others load 0, 1 and 4, which covers the set-1
                // foe of levels 1 to 6.
                short[] ids = l == 0 ? s(0, 1, 2, 3, 4, 5) : s(0, 1, 4);
                o.writeByte(ids.length);
                for (short id : ids) o.writeShort(id);
            }
        });
        file("map.bin", o -> {
            o.writeByte(8);
            for (int l = 0; l < 8; l++) {
                o.writeShort(W);
                o.writeShort(H);
                // Row-major bytes: 1 on each level's border and, as && binds tighter than ||, on a
                // 2 by 6 block (tiles x 24-25, y 3-8) in level 0 only; 0 elsewhere.
                for (int y = 0; y < H; y++)
                    for (int x = 0; x < W; x++)
                        o.writeByte(x == 0 || y == 0 || x == W - 1 || y == H - 1 || l == 0 && x >= 24 && x <= 25 && y >= 3 && y <= 8 ? 1 : 0);
            }
        });
        file("tables.bin", o -> {
            shorts(o, s(1, 21, 2, 27, 200, 52, 10, 11, 12));
            // The short 3 and the six shorts after it carry no shorts() prefix.
            o.writeShort(3);
            for (short v : s(0, 0, 1, 1, 3, 2)) o.writeShort(v);
            o.writeShort(4);
        });
        file("texts.bin", o -> {
            o.writeShort(1);
            o.writeUTF("C\u1eadu c\u00f3 gi\u00fap l\u00e0ng kh\u00f4ng?");
            shorts(o, s());
            o.writeByte(2);
            o.writeUTF("C\u00f3");
            o.writeUTF("Kh\u00f4ng");
        });
        file("level.bin", o -> {
            for (int l = 0; l < 8; l++) {
                // Copy for the lambda: the loop variable changes each pass, so Java will not let
                // the lambda capture it.
                final int level = l;
                byte[] b = section(d -> {
                    short[][] r = records(level);
                    d.writeShort(r.length);
                    for (short[] x : r) shorts(d, x);
                    // Levels 0 and 7 write a count of 1, a short and two counted lists, the step
                    // lists holding 42 and 24 values, both multiples of six; other levels write a
                    // count of 0.
                    if (level == 0) {
                        d.writeShort(1);
                        d.writeShort(48);
                        shorts(d, s(5, 6, 0));
                        shorts(d, s(0, 0, 450, 240, 0, 0, 30, 0, 520, 160, 0, 0,
                                0, 1, 520, 100, 1, 1, 30, 1, 520, 200, 1, 1, 40, 1, 520, 200, 0, 1,
                                0, 2, 450, 240, 1, 3, 20, 2, 480, 240, 0, 3));
                    } else if (level == 7) {
                        d.writeShort(1);
                        d.writeShort(24);
                        shorts(d, s(2, 0));
                        shorts(d, s(0, 0, 610, 240, 0, 0, 24, 0, 700, 240, 0, 0, 0, 1, 610, 240, 1, 3, 16, 1, 660, 240, 0, 3));
                    } else {
                        d.writeShort(0);
                    }
                });
                // The file is eight pairs of int length and block, in level order.
                o.writeInt(b.length);
                o.write(b);
            }
        });
        file("event.bin", o -> {
            o.writeShort(4);
            // Flags 0 and 1 get type 1, flags 2 and 3 type 2, matching the note that flag 2 is of
            // type 2.
            o.write(new byte[]{1, 1, 2, 2});
            o.writeShort(4);
            for (int l = 0; l < 8; l++) {
                final Object[] e = events(l);
                byte[] b = section(d -> {
                    String[] texts = (String[]) e[0];
                    short[][] signs = (short[][]) e[1];
                    d.writeShort(texts.length);
                    // Each text is followed by its own sign list, so signs needs at least as many
                    // entries as texts or signs[i] throws.
                    for (int i = 0; i < texts.length; i++) {
                        d.writeUTF(texts[i]);
                        shorts(d, signs[i]);
                    }
                    // Slots 2 to 4 each become a counted list of length-prefixed arrays, then the
                    // tips follow as counted strings.
                    for (int k = 2; k < 5; k++) {
                        short[][] lists = (short[][]) e[k];
                        d.writeShort(lists.length);
                        for (short[] x : lists) shorts(d, x);
                    }
                    String[] tips = (String[]) e[5];
                    d.writeShort(tips.length);
                    for (String x : tips) d.writeUTF(x);
                });
                o.writeInt(b.length);
                o.write(b);
            }
        });
    }
}
