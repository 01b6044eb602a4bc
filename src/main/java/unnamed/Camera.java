package unnamed;

/** The 240x320 view on the map: x, y is its top-left in pixels, bounds the same as {x0, y0, x1, y1}. */
public final class Camera {
    public static int x, y;
    public static short[] bounds = new short[4];
    public static int targetX, targetY;
    public static boolean shaking;
    public static Actor focus;

    private Camera() {
    }

    /** Centres the view on cx, cy, which becomes the target. */
    public static void moveTo(int cx, int cy) {
        targetX = cx;
        targetY = cy;
        // 120 and 160 are half the 240x320 view, so cx, cy lands in its middle unless place clamps
        // it at a map edge.
        place(cx - 120, cy - 160);
    }

    /** Closes on the target over frames, or goes there at once. Ends a finished pan of the event engine. */
    public static void follow(boolean smooth) {
        int dx = targetX - 120 - x;
        int dy = targetY - 160 - y;
        if (smooth) {
            // A quarter of the gap plus one pixel toward it, so the view still arrives when the
            // quarter rounds to 0: a gap of 3 moves 0 + 1.
            dx = dx / 4 + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
            dy = dy / 4 + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
        }
        // While shaking, x is pushed -2 or +2 on alternate frames.
        place(x + dx + (shaking ? (Actor.frameCounter & 1) * 4 - 2 : 0), y + dy);
        shaking = false;
        if (GameCanvas.screen == GameCanvas.SCREEN_CAM_TO_UNIT && GameCanvas.stepCount == 0 && Progress.current != null) {
            GameCanvas.setState(GameCanvas.SCREEN_IDLE);
        }
    }

    private static void place(int nx, int ny) {
        TileMap.Layer l = GameCanvas.map.layer;
        // Clamped so the view never shows past the right or bottom of the map; on a map narrower
        // than 240 the max wins and x is 0.
        x = Math.max(0, Math.min(nx, l.width - 240));
        y = Math.max(0, Math.min(ny, l.height - 320));
        bounds[0] = (short) x;
        bounds[1] = (short) y;
        bounds[2] = (short) (x + 240);
        bounds[3] = (short) (y + 320);
    }
}
