package unnamed;

public final class Sound {
    public static boolean enabled = true;
    public static int current = -1;
    public static void play(int track) { current = track; }
    public static void stop() { }
}
