package unnamed;

public final class Progress {
    public static boolean running;
    public static short[][] scripts;
    public static short[][] moves;
    public static int scriptCount;
    public static int moveCount;
    public static Progress current;
    public static short[] flags = new short[32];
    public static byte[] flagTypes = new byte[32];
    public static short[] variables = new short[32];
    public static String[] texts;
    public static short[][] textSigns;
    public static String[] tips;
    public boolean finished;

    public static void init() { }
    public static void loadLevel(int level) { }
    public static void update() { }
    public static boolean scriptDone() { return false; }
    public static boolean moveDone() { return false; }
    public static Actor getActor(int id) { return null; }
    public static int getTipIndex() { return -1; }
}
