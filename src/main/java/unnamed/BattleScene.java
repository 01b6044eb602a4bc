package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A battle area, from the class-200 record whose field 15 is its id: once the hero steps into the
 * record's rect (phase 1), its members fight him until limit of them are killed or none is left;
 * then the result shows on the event screen.
 */
public final class BattleScene extends Actor {
    public int phase;
    public int limit;
    private int record = -1;
    private int[] members = new int[8];
    private int memberCount;

    public void reset() {
        // The phase is -1 until start.
        phase = -1;
        memberCount = 0;
        record = -1;
    }

    public void load(int id) {
        this.id = id;
        memberCount = 0;
        for (int i = 0; i < World.actorCount; i++) {
            // With several matching records the last one is used; with none, record stays -1.
            if (World.classIds[field(i, 0)] == 200 && field(i, 15) == id) {
                record = i;
            }
        }
    }

    public short getParam(int key) {
        // Every key reads the battle record's raw field.
        return field(record, key);
    }

    public void start() {
        phase = 0;
    }

    public void addMember(int slot) {
        // Members beyond 8 are dropped.
        if (memberCount < members.length) {
            members[memberCount++] = slot;
        }
    }

    public void updateBattle() {
        if (phase == 0) {
            // In phase 0 the members do not act yet.
            if (heroInside(record)) {
                phase = 1;
            }
            return;
        }
        for (int i = 0; i < memberCount; i++) {
            Actor m = GameCanvas.actors[members[i]];
            m.updateAnim();
            m.fight();
            // Dead members leave 8 frames after dying; an Npc, which fight keeps, is removed here.
            if (m.params[1] <= 0 && m.timer >= 8) {
                GameCanvas.deactivateActor(members[i]);
                // The last member fills the gap and i steps back, so the moved member still acts
                // this frame.
                members[i--] = members[--memberCount];
            }
        }
        if (GameCanvas.battleKills >= limit || memberCount == 0) {
            phase = 2;
            while (memberCount > 0) {
                GameCanvas.deactivateActor(members[--memberCount]);
            }
            GameCanvas.activeActorIndex = -1;
            // kills is cleared here; battleKills is not.
            GameCanvas.kills = 0;
            GameCanvas.battleResult = true;
            GameCanvas.setState(16);
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < memberCount; i++) {
            GameCanvas.actors[members[i]].paint(g);
        }
    }
}
