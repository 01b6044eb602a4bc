/*
 * Writes debug output to standard output: check logs a failed condition, and onActivated keeps a
 * count of active actors, printing it only when enabled is set.
 */
package unnamed;

public final class Debug {
    public static boolean enabled;
    public static boolean logKeys;
    public static int activeCount;

    public static void check(boolean cond, String msg) {
        if (!cond) {
            log("CHECK FAILED: " + msg);
        }
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /** Counts the actors made active (createActor); deactivateActor counts down. */
    public static void onActivated() {
        activeCount++;
        if (enabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
