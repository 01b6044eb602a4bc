package unnamed;

public final class Loader {
    private static Loader instance;
    public static byte[] cache;
    public static Loader getInstance() {
        if (instance == null) instance = new Loader();
        return instance;
    }
    public void load(int level, String path) { }
}
