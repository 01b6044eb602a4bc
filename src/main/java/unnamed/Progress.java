package unnamed;

import java.io.DataInputStream;

/**
 * The level's event engine. An event is a list of commands, run while the screen is SCREEN_IDLE; a command that
 * opens another screen (dialog, question, pan, scene, moves) lets it run and the event goes on when that
 * screen returns to SCREEN_IDLE. Commands: 0 end; 1 text (type, actor, side, portrait anim, text); 2 question (id);
 * 3 unless the answer to question q is v, skip n (q, v, n); 4 pan to (x, y); 5 scene of record r;
 * 6 moves (count, move ids); 7 scripts (count, script ids); 8 set flag (i, v); 9 set variable (i, v);
 * 10 unless flag i is v, skip n (i, v, n); 11 level (level, x, y, direction); 12 ending; 13 skip n.
 */
public final class Progress {
    public static boolean running;
    public static short[][] scripts;
    public static short[][] moves;
    public static int scriptCount;
    public static int moveCount;
    public static Progress current;
    public static short[] flags;
    public static byte[] flagTypes;
    public static short[] variables;
    public static String[] texts;
    public static short[][] textSigns;
    public static String[] tips;
    private static short[][] events;
    public boolean finished;
    private short[] code;
    private int pc;

    /** Flag types and counts: short flags, their type bytes, short variables. */
    public static void init() {
        try {
            DataInputStream dis = World.open("/bin/event.bin");
            // Header: short flag count and that many type bytes, then the variable count.
            flagTypes = new byte[dis.readShort()];
            dis.readFully(flagTypes);
            flags = new short[flagTypes.length];
            variables = new short[dis.readShort()];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Per level after the header: int size; texts (UTF, signs); events; scripts; moves; tips. */
    public static void loadLevel(int level) {
        try {
            DataInputStream dis = World.open("/bin/event.bin");
            // Skips the flag type bytes and the variable count to reach the levels.
            dis.skipBytes(dis.readShort());
            dis.readShort();
            // Each level starts with its size in bytes, so earlier levels are skipped whole.
            for (int i = 0; i < level; i++) {
                dis.skipBytes(dis.readInt());
            }
            dis.readInt();
            texts = new String[dis.readShort()];
            textSigns = new short[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
                textSigns[i] = World.readShorts(dis);
            }
            events = readLists(dis);
            scripts = readLists(dis);
            moves = readLists(dis);
            tips = new String[dis.readShort()];
            for (int i = 0; i < tips.length; i++) {
                tips[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A running event always ends with the level load, even when the read failed.
        end();
    }

    private static short[][] readLists(DataInputStream dis) throws java.io.IOException {
        short[][] a = new short[dis.readShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = World.readShorts(dis);
        }
        return a;
    }

    /** Starts event i from play. */
    static void start(int i) {
        current = new Progress();
        current.code = events[i];
        // Event code runs only while the screen is SCREEN_IDLE.
        GameCanvas.setState(GameCanvas.SCREEN_IDLE);
    }

    /** Runs the current event on from where it stood; running holds while the screen stays SCREEN_IDLE. */
    public static void update() {
        running = current != null;
        // Runs commands in one frame until one changes the screen or the event ends.
        while (running && GameCanvas.screen == GameCanvas.SCREEN_IDLE) {
            current.step();
        }
        // With no event left the game goes back to play.
        if (current == null && GameCanvas.screen == GameCanvas.SCREEN_IDLE) {
            GameCanvas.setState(GameCanvas.SCREEN_PLAYING);
        }
    }

    private void step() {
        short[] c = code;
        int op = c[pc++];
        finished = false;
        switch (op) {
            case 1:
                GameCanvas.dialogType = c[pc++];
                GameCanvas.dialogActorId = c[pc++];
                GameCanvas.dialogSide = c[pc++];
                GameCanvas.dialogAnimId = c[pc++];
                GameCanvas.dialogTextId = c[pc++];
                GameCanvas.setState(GameCanvas.SCREEN_DIALOG_TEXT);
                break;
            case 2:
                GameCanvas.questionId = (byte) c[pc++];
                GameCanvas.setState(GameCanvas.SCREEN_DIALOG);
                break;
            case 3:
                // The operands stay at pc; skipUnless moves past them.
                skipUnless(World.questionAnswers[c[pc]] == c[pc + 1]);
                break;
            case 4:
                // Stored << 8, like actor positions.
                GameCanvas.targetX = c[pc++] << 8;
                GameCanvas.targetY = c[pc++] << 8;
                GameCanvas.setState(GameCanvas.SCREEN_CAM_TO_UNIT);
                // A pan that needs no steps goes on at once instead of waiting for the camera.
                if (GameCanvas.stepCount == 0) {
                    GameCanvas.setState(GameCanvas.SCREEN_IDLE);
                }
                break;
            case 5:
                // c[pc] is read twice before pc moves on: the same record picks the actor and the
                // animation.
                GameCanvas.animSlot = c[pc];
                GameCanvas.animActor = GameCanvas.getOrActivateActor(c[pc]);
                GameCanvas.animFrame = -1;
                GameCanvas.activeAnimIndex = GameCanvas.findAnimIndex(c[pc++]);
                GameCanvas.setState(GameCanvas.SCREEN_RUN);
                break;
            case 6:
            case 7:
                for (int n = c[pc++]; n > 0; n--) {
                    short[] p = (op == 6 ? moves : scripts)[c[pc++]];
                    Actor a = getActor(p[0]);
                    // Starts at 1 because p[0] holds the actor id.
                    a.path = p;
                    a.pathStep = 1;
                    a.timer = 0;
                    if (op == 6) {
                        a.hasMove = true;
                        // Each path adds to the count that moveDone and scriptDone wait to see
                        // fall to 0.
                        moveCount++;
                    } else {
                        a.hasScript = true;
                        scriptCount++;
                    }
                }
                // Play runs the paths; the event stays current and goes on once the screen is
                // SCREEN_IDLE again.
                GameCanvas.setState(GameCanvas.SCREEN_PLAYING);
                break;
            case 8:
                // Java evaluates left to right, so the index is read before the value.
                flags[c[pc++]] = c[pc++];
                break;
            case 9:
                variables[c[pc++]] = c[pc++];
                break;
            case 10:
                skipUnless(flags[c[pc]] == c[pc + 1]);
                break;
            case 11:
                // Ended before the level change so the event does not run on into the new level.
                end();
                GameCanvas.startLevel(c[pc], c[pc + 1], c[pc + 2], c[pc + 3], false);
                break;
            case 12:
                end();
                GameCanvas.setState(GameCanvas.SCREEN_ENDING);
                break;
            case 13:
                // Steps over the count operand and then n shorts.
                pc += c[pc] + 1;
                break;
            default:
                // An unknown op, 0 included, ends the event.
                end();
                break;
        }
    }

    private static void end() {
        running = false;
        current = null;
    }

    private void skipUnless(boolean match) {
        // 3 covers the two compared operands and n; a failed check jumps n shorts further.
        pc += match ? 3 : 3 + code[pc + 2];
    }

    /** Called after each scripted actor's step: ends the wait when the last script is done; true while scripts remain. */
    public static boolean scriptDone() {
        if (scriptCount == 0 && current != null) {
            current.finished = true;
        }
        return scriptCount > 0;
    }

    /** The same for moves. */
    public static boolean moveDone() {
        if (moveCount == 0 && current != null) {
            current.finished = true;
        }
        return moveCount > 0;
    }

    public static Actor getActor(int id) {
        return id < 0 ? null : GameCanvas.getOrActivateActor(id);
    }

    /** A tip of the level, changing over time, or -1 when it has none. */
    public static int getTipIndex() {
        // Only the first half of tips is indexed, a new one every 50 frames: 6 entries cycle 0, 1,
        // 2; fewer than 2 give -1.
        return tips == null || tips.length < 2 ? -1 : Actor.frameCounter / 50 % (tips.length / 2);
    }
}
