package unnamed;

/**
 * Key state. keys holds the bits of the keys that are down; a press is latched until the next
 * poll, so every press is seen for exactly one frame, however short it was.
 */
public final class Input {
    public static int keys;
    private static int down;
    private static int latched;
    private static int pressed;
    private static int holdFrames;

    private Input() {
    }

    /** Key code to bit: MIDP/Nokia codes -1..-7 and the digits. */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1: return 0x1;
            case -2: return 0x2;
            case -3: return 0x4;
            case -4: return 0x8;
            case -5: return 0x80;
            case -6: return 0x4000;
            case -7: return 0x2000;
            case '0': return 0x800;
            case '1': return 0x10000;
            case '2': return 0x80000;
            case '3': return 0x20000;
            case '4': return 0x200000;
            case '5': return 0x1000;
            case '6': return 0x400000;
            case '7': return 0x40000;
            case '8': return 0x100000;
            case '9': return 0x800000;
            case '*': return 0x100;
            case '#': return 0x200;
            default: return 0;
        }
    }

    public static void update(int k) {
        // Only keys newly down since the last update are latched, so a press and release between
        // two polls is still seen.
        latched |= k & ~down;
        down = k;
    }

    /** Once a frame, before the screen's update. */
    public static void poll() {
        // pressed holds this frame's presses; latched starts over for the next.
        pressed = latched;
        latched = 0;
        // Counts frames with any key down, not per key, and isHeld uses it for every mask.
        holdFrames = down != 0 ? holdFrames + 1 : 0;
    }

    /** Pressed this frame; bits set straight into keys (as a dialog's auto-advance does) count too. */
    public static boolean isPressed(int mask) {
        // keys & ~down picks bits set in keys that no real key is holding.
        return ((pressed | (keys & ~down)) & mask) != 0;
    }

    /** Held long enough to repeat. */
    public static boolean isHeld(int mask) {
        // Repeat starts once a key has been held over more than 4 polls.
        return (keys & mask) != 0 && holdFrames > 4;
    }

    public static boolean anyKey() {
        return (pressed | (keys & ~down)) != 0;
    }

    /** Forgets this frame's presses; keys still down stay down but must be pressed again. */
    public static void clear() {
        pressed = 0;
        latched = 0;
        // keys keeps the held bits, so keys & ~down finds none of them.
        keys = down;
        holdFrames = 0;
    }

    /** Forgets every key, held ones too. */
    public static void clearKeys() {
        clear();
        keys = 0;
        down = 0;
    }
}
