package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Plays one animation of a set; x, y is the bottom centre of the frame on screen. Flag 4: a one-shot animation ended. */
public final class AnimPlayer {
    public int flip = 1;
    public int x, y;
    private Animation set;
    private int anim, frame, tick, flags;

    public AnimPlayer(Animation set, int x, int y, int anim) {
        this.set = set;
        this.x = x;
        this.y = y;
        setAnim(anim);
    }

    void setAnim(int a) {
        // Asking for the current animation keeps its frame, and an invalid index is ignored.
        if (set != null && set.frames != null && a >= 0 && a < set.frames.length && a != anim) {
            anim = a;
            frame = 0;
            tick = 0;
            flags = 0;
        }
    }

    public void update() {
        // A frame advances every 3rd update.
        if (set == null || set.frames == null || ++tick < 3) {
            return;
        }
        tick = 0;
        if (frame < set.frames[anim].length - 1) {
            frame++;
        } else if (set.loops[anim]) {
            frame = 0;
        } else {
            // A one-shot animation holds its last frame and raises flag 4.
            flags |= 4;
        }
    }

    public void paint(Graphics g) {
        paintFrame(g, null);
    }

    /** Draws the current frame at x, y, or at the given point. */
    public void paintFrame(Graphics g, int[] at) {
        if (set == null || set.sheet == null || set.sheet.image == null) {
            return;
        }
        SpriteSheet s = set.sheet;
        // Frames sit in one row of the sheet, frameW apart.
        int f = set.frames[anim][frame];
        int px = at == null ? x : at[0];
        int py = at == null ? y : at[1];
        g.drawRegion(s.image, f * s.frameW, 0, s.frameW, s.frameH, flip < 0 ? Sprite.TRANS_MIRROR : 0, px, py,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }

    public void release() {
        // After release, update and paint do nothing.
        set = null;
    }
}
