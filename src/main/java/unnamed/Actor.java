package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor made from a record of World.actorData: 0 type, 1 animation set, 2 state, 3 action, 4 HP,
 * 5 argument (event, attack, limit), 6 second argument (score), 7 direction (0 up, 1 down, 2 left,
 * 3 right), 8 x, 9 y, 10-13 activation rect, 14 z-order, 15 mode, battle or group id, 18 HUD mode.
 * State bits: 2 disabled, 4 always active, 8 drawn, 0x10 kept across levels, 0x40 enabled again on
 * leaving view, 0x80 params not restored. x and y are 8-bit fixed point.
 */
public class Actor {
    public static short[] tempRect = new short[4];
    public static int frameCounter;
    public int id = -1;
    public int type;
    public int x, y;
    public short direction;
    public short action;
    public int flags;
    /**
     * params[1] is current HP and [2] max HP, [5] the attack; for the hero, [37] counts kills and
     * [38] adds score.
     */
    public short[] params = new short[40];
    public int zOrder;
    public AnimPlayer sprite;
    public int linkState;
    public int sceneIndex = -1;
    public int sceneStep;
    public boolean hasScript;
    public boolean hasMove;
    int slot;
    int timer;
    short[] path;
    int pathStep;

    /** Writes a field of record id. */
    public static void setData(int id, short field, int value) {
        if (id >= 0) {
            // Negative ids, meaning actors without a record, are ignored. The value is cut to 16
            // bits.
            World.actorData[World.actorOffsets[id] + field] = (short) value;
        }
    }

    static short field(int id, int k) {
        // id must be a record index and k a field within that record.
        return World.actorData[World.actorOffsets[id] + k];
    }

    short classId() {
        return World.classIds[type];
    }

    /** Refuses a disabled record unless forced (initActor then made no object for it). */
    public boolean activate(int slot, int id, boolean force) {
        // The disabled state bit is 2.
        if (id >= 0 && !force && (field(id, 2) & 2) != 0) {
            return false;
        }
        this.slot = slot;
        this.id = id;
        if (id < 0) {
            return true;
        }
        type = field(id, 0);
        flags = field(id, 2);
        action = field(id, 3);
        direction = field(id, 7);
        // Record coordinates are pixels shifted into fixed point: 100 becomes 25600.
        x = field(id, 8) << 8;
        y = field(id, 9) << 8;
        zOrder = field(id, 14);
        int set = field(id, 1);
        // An out-of-range or empty set gives no sprite, and paint then draws a magenta box.
        sprite = set >= 0 && set < World.animations.length && World.animations[set] != null
                ? new AnimPlayer(World.animations[set], 0, 0, action) : null;
        sceneIndex = -1;
        hasScript = hasMove = false;
        return true;
    }

    public boolean deactivate() {
        return true;
    }

    public void onDeactivated() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    public void init() {
        if (id >= 0) {
            // Field 4 sets both current and max HP.
            params[1] = params[2] = field(id, 4);
            params[5] = field(id, 5);
        }
        setDirection(direction);
    }

    public void updateAnim() {
        if (sprite != null) {
            sprite.update();
        }
    }

    public void move() {
    }

    /** Triggers: class 10 starts its event, class 11 its scene, when the hero steps into the rect. */
    public void think() {
        if ((flags & 2) != 0 || id < 0) {
            return;
        }
        int c = classId();
        if ((c == 10 || c == 11) && heroInside(id)) {
            if (c == 10) {
                // The trigger disables itself first, so the event starts once even while the hero
                // stays in the rect.
                setEnabled(false);
                Progress.start(field(id, 5));
            } else if (GameCanvas.activeAnimIndex < 0) {
                GameCanvas.animSlot = id;
                GameCanvas.animActor = this;
                GameCanvas.animFrame = -1;
                GameCanvas.activeAnimIndex = GameCanvas.findAnimIndex(id);
            }
        }
    }

    /** The hero stands in record r's activation rect. */
    static boolean heroInside(int r) {
        int hx = GameCanvas.myHero.x >> 8, hy = GameCanvas.myHero.y >> 8;
        // Right and bottom edges are exclusive: rect 10, 10, 20, 20 holds x 10 to 19.
        return hx >= field(r, 10) && hx < field(r, 12) && hy >= field(r, 11) && hy < field(r, 13);
    }

    public void paint(Graphics g) {
        int sx = (x >> 8) - Camera.x, sy = (y >> 8) - Camera.y;
        if (sprite != null) {
            sprite.x = sx;
            sprite.y = sy;
            sprite.paint(g);
        } else {
            g.setColor(0xff00ff);
            g.fillRect(sx - 8, sy - 24, 16, 24);
        }
    }

    /** Follows the running scene's keyframes {frame, actor, x, y, action, direction}. */
    public void playScene() {
        short[] d = World.animData[GameCanvas.activeAnimIndex];
        int f = GameCanvas.animFrame;
        int prev = -1, next = -1, passed = 0;
        // Keyframes must be in frame order. prev is the last keyframe reached and next the first
        // still ahead; other actors' keyframes are skipped.
        for (int k = 0; k < d.length; k += 6) {
            if (d[k + 1] != sceneIndex) {
                continue;
            }
            if (d[k] <= f) {
                prev = k;
                passed++;
            } else if (next < 0) {
                next = k;
            }
        }
        sceneStep = passed;
        // Before its first keyframe the actor keeps its place.
        if (prev < 0) {
            return;
        }
        int px = d[prev + 2], py = d[prev + 3];
        if (next >= 0) {
            // span is never 0, since d[next] > f >= d[prev]. Keyframes at frames 0 and 10 with x 0
            // and 50 put frame 4 at x 20.
            int span = d[next] - d[prev];
            px += (d[next + 2] - px) * (f - d[prev]) / span;
            py += (d[next + 3] - py) * (f - d[prev]) / span;
        }
        x = px << 8;
        y = py << 8;
        setAction(d[prev + 4]);
        setDirection(d[prev + 5]);
    }

    /** Steps of {action, direction, frames} after the record id. */
    public void runScript() {
        if (timer == 0) {
            setAction(path[pathStep]);
            setDirection(path[pathStep + 1]);
        }
        // A step of 0 or 1 frames lasts one frame.
        if (++timer >= path[pathStep + 2]) {
            timer = 0;
            pathStep += 3;
            if (pathStep >= path.length) {
                hasScript = false;
                Progress.scriptCount--;
            }
        }
    }

    /** Walks the points {x, y} after the record id, 3 px a frame, and stands facing the way it came. */
    public void runMove() {
        updateAnim();
        int dx = (path[pathStep] << 8) - x, dy = (path[pathStep + 1] << 8) - y;
        if (dx != 0 || dy != 0) {
            setAction(1);
            face(dx, dy);
            // 768 is 3 px in fixed point; the last step is shorter so the actor lands exactly on
            // the point.
            x += Math.max(-768, Math.min(768, dx));
            y += Math.max(-768, Math.min(768, dy));
        } else if ((pathStep += 2) >= path.length) {
            setAction(0);
            hasMove = false;
            Progress.moveCount--;
        }
    }

    boolean hostile() {
        return false;
    }

    /** Takes a hit; the hero is rewarded for a kill. */
    void hurt(int damage) {
        // A dead actor takes no more damage and gives no second reward.
        if (params[1] <= 0) {
            return;
        }
        params[1] -= damage;
        Effects.add(0, x >> 8, (y >> 8) - 16, damage);
        // The timer restarts, so fight's death countdown and strike cooldown start from 0.
        timer = 0;
        if (params[1] > 0) {
            setAction(3);
            return;
        }
        setAction(4);
        Hero h = GameCanvas.myHero;
        h.params[37]++;
        // Kills of class 52 and 201 count toward the battle limit instead of adding score.
        if (classId() == 52 || classId() == 201) {
            GameCanvas.battleKills++;
        } else {
            h.params[38] += field(id, 6);
        }
        h.gain(10);
    }

    /** Comes at the hero and strikes him; a dead one leaves the world after a few frames. */
    void fight() {
        Hero h = GameCanvas.myHero;
        if (params[1] <= 0) {
            // Removed on the 8th frame after death; the disabled bit keeps it out of later loads.
            // An Npc is not removed here.
            if (++timer == 8 && !(this instanceof Npc)) {
                setData(id, (short) 2, field(id, 2) | 2);
                GameCanvas.deactivateActor(slot);
            }
            return;
        }
        if (timer > 0) {
            timer--;
        }
        int dx = (h.x - x) >> 8, dy = (h.y - y) >> 8;
        // Beyond 160 px, measured as |dx| + |dy|, or with the hero dead, the actor idles.
        if (Math.abs(dx) + Math.abs(dy) > 160 || h.params[1] <= 0) {
            setAction(0);
        } else if (Math.abs(dx) < 20 && Math.abs(dy) < 16) {
            if (timer == 0) {
                setAction(2);
                h.hurt(params[5]);
                // There are 20 frames between strikes.
                timer = 20;
            }
        } else {
            setAction(1);
            // The actor moves one px per axis a frame, diagonals included.
            step(dx > 0 ? 256 : dx < 0 ? -256 : 0, dy > 0 ? 256 : dy < 0 ? -256 : 0);
            face(dx, dy);
        }
    }

    /** Moves by dx, dy unless a corner of the 12 px foot box would stand on a wall. */
    void step(int dx, int dy) {
        TileMap.Layer l = GameCanvas.map.layer;
        int nx = (x + dx) >> 8, ny = (y + dy) >> 8;
        // The foot box spans -6 to +5 px around the position. A blocked move is dropped whole,
        // with no sliding along one axis.
        if (!l.isSolid(nx - 6, ny - 6) && !l.isSolid(nx + 5, ny - 6) && !l.isSolid(nx - 6, ny + 5) && !l.isSolid(nx + 5, ny + 5)) {
            x += dx;
            y += dy;
        }
    }

    public void setFace(int n) {
        setAction(n);
    }

    public void setEnabled(boolean b) {
        // The bit is written back to the record so the state outlasts this object.
        flags = b ? flags & ~2 : flags | 2;
        setData(id, (short) 2, flags);
    }

    /** All the mask's bits but bit 31, which only marks the mask as a state test. */
    public boolean hasFlags(int mask) {
        // For example, mask 0x80000002 tests only bit 2.
        return (flags & mask & 0x7fffffff) == (mask & 0x7fffffff);
    }

    /** Record fields 2, 3, 7, 8, 9 as they stand now; keys with 0x4000 and others straight from the record. */
    public short getParam(int key) {
        switch (key) {
            case 2:
                return (short) flags;
            case 3:
                return action;
            case 7:
                return direction;
            case 8:
                return (short) (x >> 8);
            case 9:
                return (short) (y >> 8);
            default:
                // Masking off 0x4000 lets keys such as 0x4002 read the stored record field instead
                // of the live value. A record-less actor reads 0.
                return id < 0 ? 0 : field(id, key & 0x3fff);
        }
    }

    public byte[][] getSaveFields() {
        return new byte[][]{{2, 3, 7, 8, 9}, {1}};
    }

    /** Turns toward dx, dy along its longer axis. */
    void face(int dx, int dy) {
        // Ties turn the actor vertically; dx and dy of 0 face down.
        setDirection(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
    }

    public void setDirection(int d) {
        direction = (short) d;
        if (sprite != null) {
            // Only left mirrors; every other direction draws unflipped.
            sprite.flip = d == 2 ? -1 : 1;
        }
    }

    public void setAction(int a) {
        action = (short) a;
        if (sprite != null) {
            sprite.setAnim(a);
        }
    }

    public void updateCamera() {
        Camera.targetX = x >> 8;
        Camera.targetY = y >> 8;
    }
}
