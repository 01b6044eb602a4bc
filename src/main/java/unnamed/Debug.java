package unnamed;

public final class Debug {
    public static boolean enabled;
    public static boolean logKeys;
    public static int activeCount;
    public static void check(boolean cond, String msg) { }
    public static void log(String msg) { }
    public static void onActivated() { }
}
