package unnamed;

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
        if (instance == null) instance = new World();
        return instance;
    }
    public void initialize() { }
    public void loadTexts() { }
    public void loadTables() { }
    public void loadLevel(int level) { }
}
