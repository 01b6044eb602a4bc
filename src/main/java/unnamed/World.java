/*
 * Reads the game's binary resources into public statics that the rest of the game uses directly.
 * initialize takes only the set count from animation.bin and sizes the animation and sprite
 * arrays. loadTexts fills the question tables, and loadTables the class ids, text styles and
 * portrait index. loadLevel reads one level's actor records and scenes and replaces GameCanvas's
 * per-record slot and mask arrays. Each loader catches and prints its own errors, so a failed read
 * leaves the tables partly filled. getInstance returns a single lazily created object whose
 * methods all write the same statics.
 */
package unnamed;

import java.io.DataInputStream;

/** The level's actor records and scenes, and the tables and questions of the whole game. */
public final class World {
    private static World instance;
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static short[] classIds;
    public static Animation[] animations;
    public static SpriteSheet[] images;
    public static int animationCount;
    public static short[] animLengths;
    public static short[] animActorCounts;
    public static short[][] animActors;
    public static short[][] animData;
    public static int animCount;
    public static String[] questionTexts;
    public static short[][] questionSigns;
    public static String[][] questionOptions;
    public static int[] questionAnswers;
    public static short portraitIndex;
    public static short[][] textStyles;
    public static int flags;

    public static World getInstance() {
        if (instance == null) {
            instance = new World();
        }
        return instance;
    }

    /**
     * Loads from the class path, so names are absolute resource paths.
     */
    static DataInputStream open(String name) {
        return new DataInputStream(World.class.getResourceAsStream(name));
    }

    /**
     * A short count, then that many shorts.
     */
    static short[] readShorts(DataInputStream dis) throws java.io.IOException {
        short[] a = new short[dis.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = dis.readShort();
        }
        return a;
    }

    /** Makes room for every animation set of the animation file. */
    public void initialize() {
        try {
            DataInputStream dis = open("/bin/animation.bin");
            // Only the count is read here; the sets themselves are not.
            animationCount = dis.readShort();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the read failed, the arrays take the previous count, which is zero on first use.
        animations = new Animation[animationCount];
        images = new SpriteSheet[animationCount];
    }

    /** Questions: short count; per question: UTF text, its signs, byte options and the option texts. */
    public void loadTexts() {
        try {
            DataInputStream dis = open("/bin/texts.bin");
            int n = dis.readShort();
            questionTexts = new String[n];
            questionSigns = new short[n][];
            questionOptions = new String[n][];
            // Answers are not in the file; each starts at 0.
            questionAnswers = new int[n];
            for (int i = 0; i < n; i++) {
                questionTexts[i] = dis.readUTF();
                questionSigns[i] = readShorts(dis);
                // The option count is a signed byte, so a question can have at most 127 options.
                questionOptions[i] = new String[dis.readByte()];
                for (int j = 0; j < questionOptions[i].length; j++) {
                    questionOptions[i][j] = dis.readUTF();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Class ids by record type, text styles {colour index, font}, and the portrait set. */
    public void loadTables() {
        try {
            DataInputStream dis = open("/bin/tables.bin");
            classIds = readShorts(dis);
            textStyles = new short[dis.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                // Each style is a pair read in file order: colour index, then font.
                textStyles[i] = new short[]{dis.readShort(), dis.readShort()};
            }
            portraitIndex = dis.readShort();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per level: int size; short records, each its shorts; short scenes, each: short length in frames,
     * its actor records, its keyframes {frame, actor, x, y, action, direction}.
     */
    public void loadLevel(int level) {
        try {
            DataInputStream dis = open("/bin/level.bin");
            // Levels lie one after another in the file, each behind an int byte size, so skipping
            // that many blocks reaches the wanted one; level 2, for example, skips the first two
            // blocks.
            for (int i = 0; i < level; i++) {
                dis.skipBytes(dis.readInt());
            }
            // The wanted block's own size is not needed.
            dis.readInt();
            actorCount = dis.readShort();
            actorOffsets = new int[actorCount];
            short[][] records = new short[actorCount][];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                records[i] = readShorts(dis);
                // Records are packed into one array, and actorOffsets gives where each starts:
                // lengths 4, 6 and 3 give offsets 0, 4 and 10 and a 13-short actorData.
                actorOffsets[i] = size;
                size += records[i].length;
            }
            actorData = new short[size];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
            }
            animCount = dis.readShort();
            animLengths = new short[animCount];
            animActorCounts = new short[animCount];
            animActors = new short[animCount][];
            animData = new short[animCount][];
            for (int i = 0; i < animCount; i++) {
                animLengths[i] = dis.readShort();
                animActors[i] = readShorts(dis);
                // The count is kept as its own table beside the actor list.
                animActorCounts[i] = (short) animActors[i].length;
                animData[i] = readShorts(dis);
            }
            dis.close();
            // Sized per record, so these arrays are replaced whenever a level loads, dropping the
            // previous level's slots and masks.
            GameCanvas.actorSlot = new short[actorCount];
            GameCanvas.actorMasks = new long[actorCount];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
