package unnamed;

/**
 * The player. params: 1 HP, 2 max HP, 3 MP, 4 max MP, 5 attack, 6 defence, 7 experience, 15 experience
 * for the next level, 19 level, 37 kills, 38 score. States (action): 0 stand, 1 walk, 2 attack, 3 hurt,
 * 4 dead.
 */
public final class Hero extends Actor {
    public short[] extraParams = new short[4];
    public int reviveTimer;
    private int effectTimer;
    private boolean reviveOffered;

    /** A new game's stats (loadMode 0); any start refills HP and MP. */
    public void startNew() {
        if (GameCanvas.loadMode == 0) {
            // Indices 0..7: HP and max HP 100, MP and max MP 50, attack 10, defence 2, experience
            // 0.
            short[] p = {0, 100, 100, 50, 50, 10, 2, 0};
            System.arraycopy(p, 0, params, 0, p.length);
            params[15] = 50;
            params[19] = 1;
            params[37] = params[38] = 0;
        }
        // Runs for loaded games too, so every start begins at full HP and MP.
        params[1] = params[2];
        params[3] = params[4];
        reviveTimer = 0;
        changeState(0, -1, true);
    }

    public void init() {
        setDirection(direction);
    }

    /** In pixels, kept inside the map and off the exits at its edges. */
    public void setPosition(int px, int py) {
        TileMap.Layer l = GameCanvas.map.layer;
        // Positions are stored as pixels << 8; the 40 px margin holds from every edge.
        x = Math.max(40, Math.min(px, l.width - 40)) << 8;
        y = Math.max(40, Math.min(py, l.height - 40)) << 8;
    }

    public void setFacing(int f) {
        setDirection(f);
    }

    public int facingFor(int dir) {
        return dir & 3;
    }

    /** Attack, hurt and dead hold until they end, unless forced; with no HP left the hero stays dead. */
    public void changeState(int s, int a, boolean force) {
        // A dead hero with no HP ignores even forced changes; otherwise force overrides death and
        // a running attack.
        if (!force && (action == 4 || action == 2 && timer > 0) || action == 4 && params[1] <= 0) {
            return;
        }
        setAction(a < 0 ? s : a);
        action = (short) s;
        // An attack holds 6 frames; think counts them down before it takes new input.
        timer = s == 2 ? 6 : 0;
    }

    public void endScene() {
        sceneIndex = -1;
        sceneStep = 0;
    }

    /** Sets the effect bits for a moment, during which the hero takes no hits. */
    public void applyEffect(int mask) {
        flags |= mask;
        effectTimer = 30;
    }

    public void updateAnim() {
        super.updateAnim();
        frameCounter++;
    }

    void hurt(int damage) {
        if (reviveTimer > 0 || effectTimer > 0 || params[1] <= 0) {
            return;
        }
        // Defence comes off each hit, but at least 1 gets through: 12 damage against defence 2
        // costs 10 HP.
        damage = Math.max(1, damage - params[6]);
        params[1] = (short) Math.max(0, params[1] - damage);
        Effects.add(1, x >> 8, (y >> 8) - 32, damage);
        Camera.shaking = true;
        changeState(params[1] > 0 ? 3 : 4, -1, true);
        // Hurt lasts 6 frames; death starts at 0 so the 20-frame wait before the dead screen is
        // counted from here.
        timer = params[1] > 0 ? 6 : 0;
    }

    /** Experience; each level asks twice as much, and gives 10 max HP and 2 attack. */
    void gain(int exp) {
        params[7] += exp;
        // One gain can pass several levels: 160 experience needing 50 leaves 110 needing 100, then
        // 10 needing 200, two levels up.
        while (params[7] >= params[15]) {
            params[7] -= params[15];
            params[15] *= 2;
            params[19]++;
            params[2] += 10;
            params[5] += 2;
        }
    }

    /** Walks with the arrows and 2/4/6/8, strikes with fire or 5, opens the stats with 0. */
    public void think() {
        if (reviveTimer > 0) {
            reviveTimer--;
        }
        // The flags are cut back on the frame the 30-frame effect runs out.
        if (effectTimer > 0 && --effectTimer == 0) {
            flags &= 0x3fffffff & ~0x400000;
        }
        if (action == 4) {
            // After 20 frames dead, the revive purchase is offered once when it is valid and not
            // bought; after that, or without it, the dead screen opens.
            if (++timer > 20) {
                if (!reviveOffered && SmsPayment.valid[2] && !SmsPayment.bought[2]) {
                    reviveOffered = true;
                    SmsPayment.enterStage((byte) 2, SmsPayment.isFlag((byte) 2));
                } else {
                    reviveOffered = false;
                    GameCanvas.setState(GameCanvas.SCREEN_DEAD);
                }
            }
            return;
        }
        // Cleared while alive so a later death offers the revive again.
        reviveOffered = false;
        if (Input.isPressed(0x800)) {
            GameCanvas.setState(GameCanvas.SCREEN_STATS);
            return;
        }
        // Hurt and attack count down here and take no input until the timer reaches 0.
        if (action == 3 && --timer > 0 || action == 2 && --timer > 0) {
            return;
        }
        if (Input.isPressed(0x1080)) {
            changeState(2, -1, true);
            strike();
            return;
        }
        int k = Input.keys;
        // 768 is 3 px in the << 8 position units; arrows and digit keys share each direction.
        int dx = (k & 0x200004) != 0 ? -768 : (k & 0x400008) != 0 ? 768 : 0;
        int dy = (k & 0x80001) != 0 ? -768 : (k & 0x100002) != 0 ? 768 : 0;
        if (dx == 0 && dy == 0) {
            changeState(0, -1, false);
            return;
        }
        setDirection(dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 0 : 1);
        changeState(1, -1, false);
        step(dx, 0);
        step(0, dy);
    }

    /** Hits every foe within reach in front. */
    private void strike() {
        // The blow lands 16 px ahead in the facing; a foe within 24 px of that point on both axes
        // is hit.
        int fx = (x >> 8) + (direction == 2 ? -16 : direction == 3 ? 16 : 0);
        int fy = (y >> 8) + (direction == 0 ? -16 : direction == 1 ? 16 : 0);
        for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.actorNext[i]) {
            Actor a = GameCanvas.actors[i];
            if (a.hostile() && Math.abs((a.x >> 8) - fx) < 24 && Math.abs((a.y >> 8) - fy) < 24) {
                a.hurt(params[5]);
            }
        }
    }

    public void paint(javax.microedition.lcdui.Graphics g) {
        // Blinks, 2 frames shown and 2 hidden, while reviving or under an effect.
        if ((reviveTimer | effectTimer) == 0 || (frameCounter & 2) == 0) {
            super.paint(g);
        }
    }
}
