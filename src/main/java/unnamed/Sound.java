package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music: one MMAPI player at a time, looping /sound/<track>.mid (0 menu, 1-4 levels, 5 ending). current is the track on, -1 none. */
public final class Sound {
    public static boolean enabled = true;
    public static int current = -1;
    private static Player player;

    /** current is set even where the host has no sound device and the player fails. */
    public static void play(int track) {
        stop();
        if (!enabled) {
            return;
        }
        current = track;
        try {
            InputStream in = Sound.class.getResourceAsStream("/sound/" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            close();
        }
    }

    public static void stop() {
        current = -1;
        close();
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
