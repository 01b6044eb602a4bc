/*
 * Keeps a single shared instance, created on the first getInstance call.
 */
package unnamed;

public final class Settings {
    private static Settings instance;
    public static Settings getInstance() {
        if (instance == null) instance = new Settings();
        return instance;
    }
}
