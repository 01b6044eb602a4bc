package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: one MMAPI player at a time, looping /sound/<track>.mid (0 menu, 1-4 levels, 5 ending). current
 * is the track on, -1 none. Players are made on a thread of their own: making one can take most of a
 * second (longer where the host has no sound device and it fails), which the game loop must not wait.
 */
public final class Sound {
    public static boolean enabled = true;
    public static int current = -1;
    private static Player player;
    private static int serial;

    /** current is set even where the player fails; the track already on goes on. */
    public static void play(final int track) {
        if (track == current) {
            return;
        }
        stop();
        if (!enabled) {
            return;
        }
        current = track;
        // The serial this request belongs to. A stop() or play() that runs before the player is
        // ready raises serial, and this player is then closed, not kept.
        final int id = serial;
        new Thread() {
            public void run() {
                Player p = null;
                try {
                    p = Manager.createPlayer(Sound.class.getResourceAsStream("/sound/" + track + ".mid"), "audio/midi");
                    p.setLoopCount(-1);
                    p.start();
                } catch (Throwable e) {
                }
                // Checked under the same lock stop() uses. A player either lands in player, where
                // the next stop closes it, or it is closed here.
                synchronized (Sound.class) {
                    if (id == serial) {
                        player = p;
                        return;
                    }
                }
                close(p);
            }
        }.start();
    }

    public static void stop() {
        Player p;
        synchronized (Sound.class) {
            serial++;
            p = player;
            player = null;
        }
        current = -1;
        close(p);
    }

    private static void close(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }
}
