package unnamed;

public final class Storage {
    public static void load(String name, int record) { }
    public static void save(String name, int record) { }
    public static boolean hasSave() { return false; }
}
