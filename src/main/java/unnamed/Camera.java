package unnamed;

public final class Camera {
    public static int x, y;
    public static short[] bounds = new short[4];
    public static int targetX, targetY;
    public static boolean shaking;
    public static Actor focus;
    public static void moveTo(int cx, int cy) { }
    public static void follow(boolean smooth) { }
}
