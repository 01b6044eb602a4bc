package unnamed;

public final class SpriteLoader {
    public static int[] getLevelIds(int level) { return new int[0]; }
    public static int[] getSharedIds(int level) { return new int[0]; }
    public static void load(String path, int[] ids, Animation[] animations, SpriteSheet[] images) { }
    public static void unload(int[] ids, Animation[] animations, SpriteSheet[] images) { }
    public static void prepare(SpriteSheet[] images) { }
}
