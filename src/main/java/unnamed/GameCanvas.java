/*
 * Runs the whole game on one full-screen canvas as a screen state machine: setState calls the exit
 * handler of the old screen and then the enter handler of the new one, and paint calls the current
 * screen's update method and, if the screen did not change, its paint method. A thread started in
 * the constructor repaints at most once per 80 ms until running is cleared, then destroys the
 * MIDlet. Level loading runs on a second thread that advances loadStep to 100, while the load
 * screen's bar catches up one step per frame; finishLoading then rebuilds the actor pool and
 * enters play. Actors live in a fixed pool of 100 slots joined into index-linked active and free
 * lists, and each tick they are activated and deactivated from the level's actor records by their
 * overlap with the camera bounds. Per-level actor snapshots sit in a hashtable under packed
 * integer keys so they can be restored when a level is loaded in mode 2.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Almost all state is static and shared by the update and paint methods, which all run on the
 * repaint path of the frame thread; only advanceLoad runs on the loader thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Screen ids are not contiguous; an id with no case in setState, such as SCREEN_RUN or
     * SCREEN_PAYMENT, is switched to with no enter or exit work.
     */
    static final int SCREEN_LOGO = 0;
    static final int SCREEN_MENU = 2;
    static final int SCREEN_LOAD = 3;
    static final int SCREEN_PLAYING = 4;
    static final int SCREEN_PAUSE = 7;
    static final int SCREEN_CONFIRM_EXIT = 8;
    static final int SCREEN_HELP = 9;
    static final int SCREEN_ABOUT = 10;
    static final int SCREEN_DIALOG_TEXT = 15;
    static final int SCREEN_IDLE = 16;
    static final int SCREEN_CAM_TO_UNIT = 17;
    static final int SCREEN_DIALOG = 18;
    static final int SCREEN_RUN = 19;
    static final int SCREEN_STATS = 20;
    static final int SCREEN_AUDIO_ASK = 21;
    static final int SCREEN_AUDIO_ASK_BACK = 22;
    static final int SCREEN_DEAD = 23;
    static final int SCREEN_HIGH_SCORES = 25;
    static final int SCREEN_NAME_INPUT = 26;
    static final int SCREEN_STORY = 27;
    static final int SCREEN_ENDING = 28;
    static final int SCREEN_PAYMENT = 29;

    /**
     * Created once by resetActors and put in pool slot 0 on every reset, so it survives level
     * changes.
     */
    public static Hero myHero;
    public static int screen;
    /**
     * Set by setState to the screen being left, which lets help, about, audio and exit-confirm
     * screens return to their caller with setState(backSCR).
     */
    public static int backSCR;
    /**
     * Assigned at the start of every paint call together with dg, which wraps the same Graphics
     * through DirectUtils.
     */
    public static Graphics g;
    public static DirectGraphics dg;
    public static boolean flag = false;
    /**
     * Reset to 0 by every setState; updateLogo counts frames in it to time the three logo images.
     */
    public static int timer;
    public static Settings settings = Settings.getInstance();
    public static World world = World.getInstance();
    public static TileMap map;
    public static Effects effects = new Effects();
    /**
     * Record-derived battle id, or -1 while no battle is active; it chooses whether the world view
     * draws and updates the shared BattleScene.
     */
    public static short activeActorIndex = -1;
    /**
     * Frame countdown for the death message; 30 frames at 80 ms each keep it up for about 2.4 s
     * unless a key is pressed.
     */
    public static short deadTimer = 0;
    private static Image screenImg;
    private static Image loadBarImg;
    public static Image logo1;
    public static Image logo2;
    public static Image logo3;
    /**
     * While true the main menu shows only the blinking title image and waits for any key; it
     * starts true and is cleared by that key or when the image fails to load.
     */
    private static boolean playLogo = true;
    private static int menuLineH = Fonts.lineHeight + 15;
    private static int menuH;
    private static int menuW;
    private static Image mainMenuImg = null;
    /**
     * Drives the title blink: the image is drawn while the counter is 0 to 7 and skipped on the
     * frame it resets, so it shows 8 frames of every 9.
     */
    private static short blinkCounter = 0;
    /**
     * Entry 2 starts as null and is filled from SmsPayment.recommends[0] in showMenu;
     * paintMainMenu and paintOptions draw that entry in red.
     */
    public static final String[] mainMenu = {"Ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", null, "H\u01b0\u1edbng d\u1eabn",
            "Li\u00ean h\u1ec7", "X\u1ebfp h\u1ea1ng", "Tho\u00e1t"};
    public static final String[] pauseMenu = {"Ti\u1ebfp t\u1ee5c", "H\u01b0\u1edbng d\u1eabn", "Menu"};
    /**
     * Index into whichever menu is showing; updateOptions and moveSelection change it, and it is
     * not reset when the pause menu opens.
     */
    public static int selected;
    /**
     * When true the main menu shows msgString over everything and the next key press only
     * dismisses it.
     */
    public static boolean msgEvent;
    public static String msgString = "Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef !";
    /**
     * When true the main menu has been replaced by a yes/no box asking whether a new game may
     * overwrite the save.
     */
    public static boolean alertEvent;
    public static String alertString = "Ch\u01a1i m\u1edbi s\u1ebd x\u00f3a kho l\u01b0u tr\u1eef ?";
    /**
     * Written by the loader thread through advanceLoad and read by the frame thread; loading is
     * complete when it reaches 100.
     */
    private static int loadStep;
    /**
     * Progress shown on screen; it rises by one per frame but never passes loadStep.
     */
    private static int loadingStage;
    /**
     * Camera pan speed in 8-bit fixed point: 1280 >> 8 gives 5 pixels per frame.
     */
    public static int zoom = 1280;
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    /**
     * Camera centre in 8-bit fixed point while SCREEN_CAM_TO_UNIT pans towards targetX and
     * targetY.
     */
    public static int camX;
    public static int camY;
    public static int stepCount;
    /**
     * Read only by finishLoading on a later frame, so callers may set it just after enterLevel has
     * already switched to the load screen.
     */
    public static byte loadMode;
    /**
     * Never reassigned in this class, so resetGame always activates actor record 0 as the first
     * actor.
     */
    private static int spawnIndex = 0;
    public static int loadingW;
    public static int loadingH;
    public static String[] lines;
    /**
     * Recomputed by paintTextPage on each frame, so the paging keys in updateHelp and updateAbout
     * are bounded by the previous frame's count.
     */
    private static int pageCount;
    public static int pageIndex = 0;
    public static boolean pausing = false;
    public static Image menuBg;
    public static short dialogType;
    public static short dialogActorId;
    public static short dialogSide;
    public static short dialogAnimId;
    public static short dialogTextId;
    public static Actor dialogActor;
    public static String dialogText;
    /**
     * Mark triples for the current dialog text: character index, mark kind and argument.
     */
    private static short[] signs;
    private static int textColor;
    private static int currentColor;
    /**
     * Start of the text page being shown; start and end are shared by the question dialog and the
     * text dialog.
     */
    private static int start;
    /**
     * End of the page; the paint methods first let it run to the text length and then cut it at
     * the first character that does not fit, so later frames draw only up to that cut.
     */
    private static int end;
    /**
     * Rect arrays here use elements 1 to 4 as x, y, width and height; element 0 is not read by the
     * paint methods in this class.
     */
    private static int[] dialogRect;
    private static int[] optionsRect;
    private static int autoTimer;
    public static int counter;
    /**
     * Highlighted row of the option list; in the main menu it moves in step with selected and is
     * passed to updateMenu as the action to run.
     */
    private static int cursor;
    private static String[] options;
    private static String text;
    public static byte questionId;
    private static short[] questionSigns;
    /**
     * Number of option rows drawn at once; scrollTop is the first option index drawn.
     */
    private static byte visibleCount;
    private static byte optionCount;
    /**
     * Only updateOptions and updateDialog change it, both keeping cursor inside the window
     * scrollTop to scrollTop + visibleCount - 1.
     */
    private static byte scrollTop;
    public static AnimPlayer portrait;
    public static int kills;
    private static boolean smsRedraw;
    public static boolean lock;
    public static boolean running;
    /**
     * Sprite ids needed by the level being loaded, filled at load step 25 and used at step 59.
     */
    private static int[] levelAnimIds;
    private static int[] sharedAnimIds;
    /**
     * Level being left, set by enterLevel; -1 until the first load, which tells advanceLoad there
     * are no shared sprites to unload.
     */
    public static int playerLevel;
    public static int currentLevel;
    /**
     * Pool links by slot index: a slot is in either the active list or the free list, and -1 ends
     * a list or marks no neighbour.
     */
    public static int[] actorNext;
    public static int[] actorPrev;
    /**
     * First slot of the active list, or -1 when no actor is active.
     */
    public static int activeHead;
    public static int freeHead;
    /**
     * Per-paint z-order list built by paintActors on top of the active list.
     */
    public static int[] drawNext;
    /**
     * Shared cursor that holds the next slot before an actor is updated or painted, so the walk
     * goes on from a saved index.
     */
    public static int drawIter;
    /**
     * Maps actor record index to pool slot, or -1 when the record has no live actor.
     */
    public static short[] actorSlot;
    /**
     * Tile-cell bitmask of each record's rectangle, computed once in resetGame and tested against
     * the camera mask every tick.
     */
    public static long[] actorMasks;
    public static Actor[] actors;
    /**
     * Class id used by initActor when an actor is created with a negative record index; it is
     * cleared again after one use.
     */
    public static int pendingActorClass;
    /**
     * True only for the first map.update after resetGame; every update path clears it afterwards.
     */
    public static boolean firstCamera;
    /**
     * Index of the playing scripted animation, or -1; with animFrame below 0 the next
     * updateAnimation call starts it.
     */
    public static int activeAnimIndex;
    public static int animFrame;
    public static int animTick;
    /**
     * Record index of the actor that owns the animation; endAnimation disables that record's live
     * actor, if any.
     */
    public static int animSlot;
    public static Actor animActor;
    /**
     * Hero entry position, facing and idle choice stored by startLevel and used by finishLoading
     * in mode 2.
     */
    private static int pendingX;
    private static int pendingY;
    private static int pendingDir;
    private static boolean pendingIdle;
    /**
     * Keys are decimal strings of actorKey values, so one level-and-id pair holds only one saved
     * snapshot.
     */
    private static Hashtable stateCache;
    /**
     * Eight slots, of which loadImages fills 0, 3, 6 and 7; slot 3 is a strip of ten digit glyphs.
     */
    public static Image[] hud;
    public static Image[] frame;
    public static Image[] surround;
    public static Image[] peripheral;
    public static Image arrowImg;
    public static Image[] number;
    public static Image statsRules;
    public static int statsBarOffsetX;
    /**
     * Scrolling tip area on the stats screen; element 3 is also the offset the text restarts from.
     */
    public static final int[] statsBarBounds;
    private static int tipIndex;
    private static int resumeTrack;
    /**
     * When 1, resuming from the pause menu goes back to SCREEN_IDLE instead of SCREEN_PLAYING, and
     * the value is cleared.
     */
    public static int resumeMode;
    public static String infoText;
    public static boolean paused;
    /**
     * Start time of play; exitPause moves it forward by the paused duration, so time spent paused
     * is left out.
     */
    public static long playTime;
    public static long pauseTime;
    private static String endingText;
    private static String[] endingLines;
    private static int endingY;
    private static int endingLineCount;
    private static int blinkTimer;
    /**
     * Six entries in descending order, kept so by getRank and save; highScoreNames runs in
     * parallel and "" marks an empty entry.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    public static boolean highInserted;
    /**
     * Characters of the current story line revealed so far by the typing effect.
     */
    public static int typedChars;
    public static int storyLineCount;
    public static int storyPageCount;
    public static int storyLine;
    public static int storyPage;
    public static short storyPart;
    public static boolean storyDone;
    public static BattleScene battle;
    /**
     * While true the idle screen counts up the battle kills and holds script updates.
     */
    public static boolean battleResult;
    public static short battleKills;
    private static String[] helpText;
    private static String[] aboutText;
    /**
     * Starts true; readSwitch clears it when the switch resource says so, which disables the
     * emulator gate on the first two main-menu entries.
     */
    public static boolean checkEmulator;
    private static Form form;
    private static TextField textField;
    public static String playerName;
    private static Command okCommand;
    private static Command cancelCommand;

    static {
        // Pool arrays are sized for 100 actors, the count that initActorLists links.
        kills = 0;
        smsRedraw = true;
        running = true;
        playerLevel = -1;
        currentLevel = 0;
        // The slot objects are replaced by resetActors before each level starts.
        actors = new Actor[100];
        actorNext = new int[100];
        actorPrev = new int[100];
        drawNext = new int[100];
        TileMap.reset();
        pendingActorClass = -1;
        firstCamera = true;
        stateCache = new Hashtable();
        statsBarOffsetX = 0;
        statsBarBounds = new int[]{29, 213, 176, 76};
        resumeTrack = 0;
        resumeMode = 0;
        infoText = "";
        paused = false;
        endingText = "Nh\u1eadt B\u1ea3n thua v\u00e0 r\u00fat lui !";
        endingLines = new String[50];
        endingY = 220;
        endingLineCount = 0;
        blinkTimer = 0;
        highScores = new int[6];
        highScoreNames = new String[6];
        new Preloader();
        highInserted = false;
        battle = new BattleScene();
        battleResult = false;
        battleKills = 0;
        helpText = null;
        aboutText = null;
        checkEmulator = true;
        okCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
        cancelCommand = new Command("B\u1ecb h\u1ee7y b\u1ecf", Command.CANCEL, 1);
    }

    /**
     * Images and tables are loaded before the frame thread starts, but the help and about texts
     * and the switch byte are read after it, while the logo is already showing.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        new SmsPayment();
        world.initialize();
        setState(SCREEN_LOGO);
        Progress.init();
        world.loadTexts();
        world.loadTables();
        loadImages();
        // Fills unused score entries so that paintHighScores can call equals on every name.
        for (int i = 0; i < highScoreNames.length; ++i) {
            if (highScoreNames[i] == null) {
                highScoreNames[i] = "";
                highScores[i] = 0;
            }
        }
        // The frame thread calls repaint in a loop, and all game logic runs from paint.
        new Thread(this).start();
        loadHelpAndAbout();
        readSwitch();
    }

    /**
     * Exit and enter handlers both run even when state equals the current screen; updateCamera
     * uses that to restart a pan.
     */
    public static final void setState(int state) {
        // The old screen is saved first so handlers and later screens can return to it.
        backSCR = screen;
        timer = 0;
        switch (backSCR) {
            case SCREEN_LOGO:
                exitLogo();
                break;
            case SCREEN_MENU:
                exitMenu();
                break;
            case SCREEN_LOAD:
                exitLoadScreen();
                break;
            case SCREEN_PAUSE:
                exitPause();
                break;
            case SCREEN_HELP:
                exitHelp();
                break;
            case SCREEN_ABOUT:
                exitAbout();
                break;
            case SCREEN_DIALOG_TEXT:
                exitDialogText();
                break;
            case SCREEN_IDLE:
                exitIdle();
                break;
            case SCREEN_DIALOG:
                exitDialog();
                break;
            case SCREEN_AUDIO_ASK:
                exitAudioAsk();
                break;
            case SCREEN_HIGH_SCORES:
                exitHighScores();
                break;
            case SCREEN_NAME_INPUT:
                exitNameInput();
                break;
            case SCREEN_STORY:
                exitStory();
                break;
            default:
                break;
        }
        // screen is updated before the enter handler, which may itself call setState again, as
        // enterNameInput does.
        screen = state;
        switch (state) {
            case SCREEN_LOGO:
                enterLogo();
                return;
            case SCREEN_MENU:
                showMenu();
                return;
            case SCREEN_LOAD:
                enterLoadScreen();
                return;
            case SCREEN_PLAYING:
                enterPlaying();
                return;
            case SCREEN_PAUSE:
                enterPause();
                return;
            case SCREEN_CONFIRM_EXIT:
                enterConfirmExit();
                return;
            case SCREEN_HELP:
                enterHelp();
                return;
            case SCREEN_ABOUT:
                enterAbout();
                return;
            case SCREEN_DIALOG_TEXT:
                enterDialogText();
                return;
            // Entering the idle screen needs no setup; exitIdle still runs when it is left.
            case SCREEN_IDLE:
                return;
            case SCREEN_CAM_TO_UNIT:
                enterCamToUnit();
                return;
            case SCREEN_DIALOG:
                enterDialog();
                return;
            case SCREEN_STATS:
                showStats();
                return;
            case SCREEN_AUDIO_ASK:
                enterAudioAsk();
                return;
            case SCREEN_AUDIO_ASK_BACK:
                enterAudioAskBack();
                return;
            case SCREEN_DEAD:
                enterDeadScreen();
                return;
            case SCREEN_HIGH_SCORES:
                enterHighScores();
                return;
            case SCREEN_NAME_INPUT:
                enterNameInput();
                break;
            case SCREEN_STORY:
                enterStory();
                return;
            case SCREEN_ENDING:
                enterEnding();
                return;
            default:
                break;
        }
    }

    /**
     * The music stops at once, and the 30-frame countdown of the death message begins.
     */
    private static void enterDeadScreen() {
        Sound.stop();
        deadTimer = 30;
    }

    /**
     * A failed load leaves that image null, and updateLogo then skips it.
     */
    private static void enterLogo() {
        try {
            logo1 = ImageUtil.load("logo_1");
            logo2 = ImageUtil.load("logo_2");
            logo3 = ImageUtil.load("logo_3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the logo images and screenImg so they can be collected before the menu loads its own.
     */
    private static void exitLogo() {
        logo1 = null;
        logo2 = null;
        logo3 = null;
        screenImg = null;
    }

    /**
     * With all three images loaded, frames 1 to 14 show logo1, 15 to 29 logo2 and 30 to 44 logo3;
     * a missing image lets the next one take its frames, or ends the sequence early.
     */
    private void updateLogo() {
        timer++;
        // timer is incremented before the checks, so the first frame already counts as 1.
        if (timer < 15 && logo1 != null) {
            screenImg = logo1;
        } else if (timer < 30 && logo2 != null) {
            screenImg = logo2;
        } else if (timer < 45 && logo3 != null) {
            screenImg = logo3;
        } else {
            // The game save is read before the menu, so "continue" can use currentLevel and the
            // other saved values.
            Storage.load("EVIL_HUNTER2_GAME", 1);
            setState(SCREEN_MENU);
        }
    }

    private void paintLogo(Graphics g1) {
        clearScreen(g1, 0xffffff);
        if (screenImg != null) {
            g1.drawImage(screenImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Builds the main menu as a box one option high, with cursor and selected both starting at
     * entry 0.
     */
    private static void showMenu() {
        Sound.play(0);
        options = mainMenu;
        lines = null;
        alertEvent = false;
        selected = 0;
        screenImg = ImageUtil.load("mainMenu");
        if (mainMenuImg == null) {
            mainMenuImg = ImageUtil.load("zi");
        }
        if (arrowImg == null)
            arrowImg = ImageUtil.load("arrow");
        // Refreshed on every menu entry so entry 2 always shows the current first recommendation.
        mainMenu[2] = SmsPayment.recommends[0];
        ImageUtil.load("blue");
        ImageUtil.load("green");
        // One visible row out of seven: the menu shows only the selected entry.
        initOptions((byte) 1, (byte) options.length);
        // One menu line plus 16 px; the box sits 16 px above the bottom edge of the 320-pixel
        // screen.
        menuH = menuLineH * 1 + 16;
        menuW = 220;
        int y = 320 - menuH - 16;
        Menu.mainBox = Menu.createBox(10, y, menuW, menuH, 1, Menu.boxColor, 3);
        Menu.setClipArea(10, y, menuW, menuH);
        Menu.open((byte) 0, 0, 1000);
    }

    private static void exitMenu() {
        screenImg = null;
        mainMenuImg = null;
        arrowImg = null;
        Menu.close();
    }

    /**
     * Menu keys are ignored until the title image has been dismissed by a key.
     */
    private static void updateMainMenu() {
        if (playLogo) {
            if (Input.anyKey()) {
                playLogo = false;
            }
        } else {
            updateOptions();
            updateMenu(cursor);
        }
    }

    /**
     * The order of checks means the message box beats the overwrite alert, and both replace the
     * normal menu line.
     */
    private static void paintMainMenu(Graphics g1) {
        clearScreen(g1, 0x000000);
        if (screenImg != null) {
            g1.drawImage(screenImg, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g1.setFont(Fonts.secondary);
            ImageUtil.drawText(g1, "X\u00e2m l\u01b0\u1ee3c Nh\u1eadt B\u1ea3n", 120, 160, 33, 1220866, 8388720);
        }
        g1.setColor(0xffffff);

        // Drawn on 8 frames, then hidden for one frame when the counter resets.
        if (playLogo && blinkCounter < 8) {
            if (mainMenuImg != null) {
                g1.drawImage(mainMenuImg, 120, 280, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                playLogo = false;
            }
            blinkCounter++;
        } else {
            blinkCounter = 0;
        }
        // After the title stage, only one of message, alert or current entry is drawn per frame.
        if (!playLogo) {
            if (msgEvent) {
                ImageUtil.drawMessage(g1, msgString, null, null, 0, 0xffffff);
                return;
            }

            // The alert reuses the option list: options holds the two answers and cursor marks the
            // one chosen.
            if (alertEvent) {
                Menu.paintBoxes(g1);
                int top = 160 - Fonts.primary.getHeight();
                ImageUtil.drawText(g1, alertString, 120, top, 33, 0xffffff, -1);
                g1.setColor(0x808080);
                g1.drawLine(60, top, 180, top);
                paintOptions(g1, new int[]{0, 120, top, 60, 60}, 0xffffff, -1, 17);
                return;
            }
            g1.drawImage(arrowImg, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);

            g1.setFont(Fonts.primary);
            // Entry 2 is red here too, matching paintOptions.
            if (selected == 2) {
                ImageUtil.drawText(g1, mainMenu[selected], 120, 295, 33, 0, 0xff0000);
                return;
            }
            ImageUtil.drawText(g1, mainMenu[selected], 120, 295, 33, 0, 0xffffff);
        }
    }

    /**
     * Wraps at both ends: with n = 3, going back from 0 gives 2 and going forward from 2 gives 0;
     * it returns true only for the backward mask 2621445.
     */
    public static final boolean moveSelection(int n) {
        if (Input.isPressed(2621445)) {
            selected = selected == 0 ? n - 1 : --selected;
            return true;
        }
        if (Input.isPressed(5242890)) {
            selected = selected == n - 1 ? 0 : ++selected;
        }
        return false;
    }

    /**
     * type is the row to act on, normally cursor; while a message or alert is up the normal
     * actions are not reached.
     */
    public static final void updateMenu(int type) {
        if (msgEvent) {
            if (Input.anyKey()) {
                msgEvent = false;
            }
            return;
        }
        // With the alert up, confirming on row 0 wipes flags, variables and the state cache and
        // starts level 0; any other row rebuilds the main menu.
        if (alertEvent) {
            if (Input.isPressed(20608)) {
                Input.clear();
                // cursor 0 is the first answer of the alert's two options.
                if (cursor == 0) {
                    clearActorData();
                    currentLevel = 0;
                    enterLevel(0);
                    loadMode = 0;
                    return;
                }
                Menu.close();
                showMenu();
                alertEvent = false;
            }
            return;
        }
        // Actions run only when mask 20608 is pressed this frame.
        if (Input.isPressed(20608)) {
            switch (type) {
                case -100:
                    setState(SCREEN_AUDIO_ASK);
                    return;
                case 0:
                    // When isEmulator reports true and the switch check is on, new game and
                    // continue do nothing beyond a console print.
                    if (isEmulator() && checkEmulator) {
                        System.out.println("\u4e0d\u80fd\u5728\u6a21\u62df\u5668\u4e0a\u8fd0\u884c");
                        return;
                    }
                    // Until item 0 is bought, a valid offer sends the player to the payment stage
                    // instead of starting.
                    if (!SmsPayment.bought[0] && SmsPayment.valid[0]) {
                        SmsPayment.enterStage((byte) 0, SmsPayment.isFlag((byte) 0));
                        return;
                    }
                    // An existing save triggers the overwrite question with cursor preset to 1, so
                    // a bare confirm keeps the save.
                    if (Storage.hasSave()) {
                        alertEvent = true;
                        Menu.close();
                        options = new String[]{"C\u00f3", "Kh\u00f4ng"};
                        initOptions((byte) 2, (byte) options.length);
                        Menu.mainBox = Menu.createBox(10, 80, 220, 160, 1, Menu.boxColor, 3);
                        Menu.setClipArea(10, 80, 220, 160);
                        Menu.open((byte) 0, 0, 1000);
                        // Set after initOptions, which reset it to 0.
                        cursor = 1;
                        return;
                    }
                    // New game: flags, variables and cached actor states are cleared before level
                    // 0 loads, and loadMode 0 makes finishLoading start fresh.
                    clearActorData();
                    currentLevel = 0;
                    enterLevel(0);
                    loadMode = 0;
                    return;
                case 1:
                    if (isEmulator() && checkEmulator) {
                        System.out.println("\u4e0d\u80fd\u5728\u6a21\u62df\u5668\u4e0a\u8fd0\u884c");
                        return;
                    }
                    if (!SmsPayment.bought[0] && SmsPayment.valid[0]) {
                        SmsPayment.enterStage((byte) 0, SmsPayment.isFlag((byte) 0));
                        return;
                    }
                    // Continue loads the save and reloads currentLevel as Storage.load left it;
                    // enterLevel then sets playerLevel to that same level.
                    if (Storage.hasSave()) {
                        Storage.load("EVIL_HUNTER2_GAME", 1);
                        loadMode = 1;
                        enterLevel(currentLevel);
                        return;
                    }
                    msgEvent = true;
                    return;
                case 2:
                    // Opens the hotline address through the platform URL request.
                    SmsPayment.url = SmsPayment.hotline;
                    SmsPayment.openPlatformUrl();
                    return;
                case 3:
                    setState(SCREEN_HELP);
                    return;
                case 4:
                    setState(SCREEN_ABOUT);
                    return;
                case 5:
                    setState(SCREEN_HIGH_SCORES);
                    return;
                case 6:
                    setState(SCREEN_CONFIRM_EXIT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears keys so the confirm press that opened this screen does not also quit.
     */
    private static void enterConfirmExit() {
        Input.clear();
    }

    /**
     * Back returns to the screen that asked; confirm clears running, which ends the run loop and
     * then exits the MIDlet.
     */
    private static void updateConfirmExit() {
        // Checked before confirm, so a frame with both masks pressed goes back.
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(backSCR);
            return;
        }
        // The run loop sees running false on its next pass and calls exitGame.
        if (Input.isPressed(20608)) {
            Input.clear();
            running = false;
        }
    }

    private static void paintConfirmExit(Graphics g1) {
        clearScreen(g1, 0x000000);
        ImageUtil.drawText(g1, "B\u1ea5m x\u00e1c nh\u1eadn \u0111\u1ec3 tho\u00e1t.", 120, 160, 17, 0, 0xffffff);
        paintSoftKeys(g1, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 0, 0xffffff);
    }

    /**
     * Null labels become empty strings; the left label is anchored with 36 (Graphics.BOTTOM |
     * Graphics.LEFT) and the right with 40 (Graphics.BOTTOM | Graphics.RIGHT).
     */
    public static final void paintSoftKeys(Graphics graphics, String soft1, String soft2, int soft1Color, int soft2Color) {
        if (soft1 == null) {
            soft1 = "";
        }
        if (soft2 == null) {
            soft2 = "";
        }
        // Both labels get the same pair of colour arguments.
        ImageUtil.drawText(graphics, soft1, 5, 315, 36, soft1Color, soft2Color);
        ImageUtil.drawText(graphics, soft2, 235, 315, 40, soft1Color, soft2Color);
    }

    /**
     * The loader thread runs advanceLoad until loadStep reaches 100 and then ends; the frame
     * thread only watches the counter.
     */
    private static void startLoading() {
        Thread t = new Thread() {
            public final void run() {
                try {
                    // An exception in a load step ends the thread with loadStep below 100, so the
                    // load screen never finishes.
                    while (GameCanvas.getLoadStep() < 100) {
                        GameCanvas.load();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Plans a straight pan from the current camera centre to targetX and targetY in 8-bit fixed
     * point.
     */
    private static void enterCamToUnit() {
        // + binds tighter than <<, so this is (Camera.x + 120) << 8: a left edge of 100 gives a
        // centre of 220, stored as 56320.
        camX = Camera.x + 120 << 8;
        camY = Camera.y + 160 << 8;
        int angle = ImageUtil.angle(targetX - camX, targetY - camY);
        // The per-frame step has length zoom along the angle to the target, 5 pixels at the
        // default 1280.
        stepX = ImageUtil.cos(zoom, angle);
        stepY = ImageUtil.sin(zoom, angle);
        // zoom is reset after stepX and stepY are computed, so the reset affects only the step
        // count below.
        if (zoom <= 0) {
            zoom = 1280;
        }
        // Pixel distance over pixels per step: 100 px at 5 px per step gives 20 steps.
        stepCount = ImageUtil.distance(Math.abs(camX - targetX) >> 8, Math.abs(camY - targetY) >> 8) / (zoom >> 8);
    }

    /**
     * Each frame moves the camera one step and runs the world; when steps run out, the screen is
     * re-entered, which plans again from where the camera is.
     */
    private void updateCamera() {
        // Re-entering sets backSCR to SCREEN_CAM_TO_UNIT and recomputes stepCount, which is 0 once
        // the target is reached.
        if (stepCount == 0) {
            setState(SCREEN_CAM_TO_UNIT);
            return;
        }
        stepCount--;
        camX += stepX;
        camY += stepY;
        Camera.moveTo(camX >> 8, camY >> 8);
        updateWorld();
    }

    private void paintCam(Graphics g1) {
        paintScene(g1);
    }

    /**
     * Rebuilds the pool and all per-level actor state for the level just loaded; the map must
     * already exist because the masks and map update read it.
     */
    public static final void resetGame() {
        // Every slot gets a fresh Actor and slot 0 gets the hero, before the lists are relinked.
        resetActors();
        // All 100 slots go on the free list and the active list becomes empty.
        initActorLists();
        // No record has a live actor yet, and each record's cell mask is taken from its stored
        // rectangle.
        for (int i = 0; i < World.actorCount; i++) {
            actorSlot[i] = -1;
            readActorRect(i, Actor.tempRect);
            actorMasks[i] = computeVisibilityMask(Actor.tempRect);
        }
        Camera.shaking = false;
        Menu.reset();
        // The free list starts at slot 0, which holds the hero, so record 0 is activated into the
        // hero's slot.
        createActor(spawnIndex, true);
        myHero.init();
        Actor.frameCounter = 0;
        Progress.running = false;
        myHero.updateCamera();
        Camera.follow(false);
        Progress.moveCount = 0;
        Progress.scriptCount = 0;
        firstCamera = true;
        Menu.offsetY = 0;
        Menu.offsetX = 0;
        Input.clear();
        // Refreshes the map at the hero's camera position with firstCamera still true.
        map.update(Camera.x, Camera.y, firstCamera);
        playTime = System.currentTimeMillis();
        activeActorIndex = -1;
        battle.reset();
        // Picks the level's battle, if any, and activates its members before the first save.
        initBattle();
        Storage.save("EVIL_HUNTER2_GAME", 1);
        System.gc();
    }

    /**
     * loadMode selects how loading ends: 0 starts a new game, 1 continues from the save, and 2 moves
     * to another level at the stored entry point and restores cached actor state. Flags of type 2
     * are cleared on every level load.
     */
    public static final void finishLoading() {
        // Every branch calls resetGame first, which builds the pool for the newly loaded level.
        switch (loadMode) {
            case 0:
                resetGame();
                myHero.startNew();
                setState(SCREEN_PLAYING);
                Storage.save("EVIL_HUNTER2_GAME", 1);
                break;
            case 1:
                resetGame();
                myHero.startNew();
                myHero.updateCamera();
                Camera.follow(false);
                setState(SCREEN_PLAYING);
                Storage.save("EVIL_HUNTER2_GAME", 1);
                break;
            // Visibility runs before restoreActorData because restoring only touches records that
            // already have a live actor.
            case 2:
                resetGame();
                myHero.setPosition(pendingX, pendingY);
                myHero.setFacing(myHero.facingFor(pendingDir));
                myHero.changeState(0, -1, true);
                // Activates the actors around the hero's new position so their saved state can be
                // applied.
                updateActorVisibility();
                // Applies the snapshots cached for this level, including tile changes stored under
                // kind 1.
                restoreActorData(currentLevel);
                myHero.updateCamera();
                Camera.follow(false);
                // The idle screen lets scripts run through Progress.update before control returns
                // to the player.
                if (pendingIdle) {
                    setState(SCREEN_IDLE);
                } else {
                    setState(SCREEN_PLAYING);
                }
                Storage.save("EVIL_HUNTER2_GAME", 1);
                break;
            default:
                break;
        }
        for (int i = 0; i < Progress.flags.length; i++) {
            if (Progress.flagTypes[i] == 2) {
                Progress.flags[i] = 0;
            }
        }
        Input.clear();
        Camera.follow(false);
        // Music is started only when sound is enabled.
        if (Sound.enabled) {
            playLevelMusic();
        }
    }

    /**
     * Level to track: 1 and 7 play track 4, 0 and 5 track 1, 3 and 4 track 3, and any other level
     * track 2.
     */
    private static void playLevelMusic() {
        if (currentLevel != 1 && currentLevel != 7) {
            if (currentLevel != 0 && currentLevel != 5) {
                if (currentLevel != 3 && currentLevel != 4) {
                    Sound.play(2);
                    return;
                }
                Sound.play(3);
                return;
            }
            Sound.play(1);
            return;
        }
        Sound.play(4);
    }

    /**
     * Stops music, resets both counters and starts the loader thread; the two images are optional.
     */
    private static void enterLoadScreen() {
        Sound.stop();
        // Reset before the loader thread starts so it begins from step 0.
        loadStep = 0;
        loadingStage = 0;
        screenImg = ImageUtil.load("loading2");
        loadBarImg = ImageUtil.load("loading");
        if (screenImg != null) {
            loadingW = screenImg.getWidth();
            loadingH = screenImg.getHeight();
        }
        startLoading();
    }

    private static void exitLoadScreen() {
        Menu.close();
        screenImg = null;
        loadBarImg = null;
    }

    /**
     * Runs finishLoading on the frame thread once both the shown progress and the real progress
     * reach 100.
     */
    private static void updateLoadScreen() {
        loadingStage++;
        // The displayed stage can lag the loader but never run ahead of it.
        loadingStage = Math.min(loadingStage, loadStep);
        // Because loadingStage rises by one per frame, a load takes at least 100 frames, about 8 s
        // at 80 ms per frame.
        if (loadingStage >= 100 && loadStep >= 100) {
            loadingStage = 0;
            finishLoading();
        }
    }

    /**
     * Shows progress twice: the loading2 image revealed from the left, and a 160-pixel bar near
     * the bottom.
     */
    private static void paintLoadScreen(Graphics g1) {
        clearScreen(g1, 0x000000);
        if (screenImg != null) {
            // Revealed width grows with progress: a 200-pixel image at stage 30 shows 60 pixels.
            int w = loadingStage * screenImg.getWidth() / 100;
            int width = screenImg.getWidth();
            int height = screenImg.getHeight();
            g1.drawRegion(screenImg, 0, 0, w, height, Sprite.TRANS_NONE, 120 - width / 2, 160 - height / 2, 0);
        }
        if (loadBarImg != null)
            g1.drawImage(loadBarImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

        g1.setClip(0, 0, 240, 320);
        g1.setColor(0xffffff);
        g1.drawRoundRect(40, 295, 160, 12, 2, 2);
        g1.setColor(0x0000ff);
        // At stage 50 the bar is 80 of its 160 pixels wide.
        g1.fillRect(41, 296, loadingStage * 160 / 100, 11);
    }

    /**
     * Falls back to a blank 150 by 180 image when menuBG is missing, because text width and frame
     * layout are derived from its size.
     */
    public static final void enterHelp() {
        lines = null;
        pageIndex = 0;
        menuBg = ImageUtil.load("menuBG");
        if (menuBg == null) {
            menuBg = Image.createImage(150, 180);
        }
        // Only the first help string is shown, wrapped 10 pixels narrower than the background.
        lines = ImageUtil.wrap(helpText[0], Fonts.primary, menuBg.getWidth() - 10);
    }

    public static final void exitHelp() {
        lines = null;
        pageIndex = 0;
        menuBg = null;
    }

    /**
     * Back returns to the screen that opened help; the page keys still run for the rest of this
     * call.
     */
    public static final void updateHelp() {
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(backSCR);
        }

        // Masks 8 and 4194304 page forward, and 4 and 2097152 page back, within 0 and pageCount -
        // 1.
        if (Input.isPressed(8) || Input.isPressed(4194304)) {
            if (pageIndex < pageCount - 1)
                pageIndex++;
        } else if (Input.isPressed(4) || Input.isPressed(2097152)) {
            if (pageIndex > 0)
                pageIndex--;
        }
    }

    public static final void paintHelp(Graphics g1) {
        clearScreen(g1, 0x000000);
        paintMenuFrame(g1, null, "Quay l\u1ea1i");
        paintTextPage(g1);
    }

    /**
     * Draws one page of six lines from lines, centred on the screen, with arrows when earlier or
     * later pages exist.
     */
    private static void paintTextPage(Graphics g1) {
        // Ceiling of lines over six: 13 lines give 3 pages, and an empty array still gives 1.
        pageCount = (lines.length - 1) / 6 + 1;

        // Folds an out-of-range index back into range.
        if (pageIndex >= pageCount || pageIndex < 0)
            pageIndex = (pageIndex + pageCount) % pageCount;

        int first = pageIndex * 6;
        int startY = 160 - 3 * (Fonts.lineHeight + 3);
        for (int i = 0; i < 6 && first + i < lines.length; i++) {
            ImageUtil.drawText(g1, lines[first + i], 120, startY + (Fonts.lineHeight + 3) * i, 33, 0, 0xffffff);
        }
        if (pageIndex != 0) {
            ImageUtil.drawText(g1, "<<", 105, (320 + menuBg.getHeight()) / 2 - 5, 33, 0, 0xffffff);
        }
        if (pageIndex != pageCount - 1) {
            ImageUtil.drawText(g1, ">>", 135, (320 + menuBg.getHeight()) / 2 - 5, 33, 0, 0xffffff);
        }
    }

    /**
     * Same setup as enterHelp, using the first about string.
     */
    public static final void enterAbout() {
        lines = null;
        pageIndex = 0;
        menuBg = ImageUtil.load("menuBG");
        if (menuBg == null) {
            menuBg = Image.createImage(150, 180);
        }
        lines = ImageUtil.wrap(aboutText[0], Fonts.primary, menuBg.getWidth() - 10);
    }

    /**
     * pageIndex is reset by enterAbout, not here.
     */
    public static final void exitAbout() {
        lines = null;
        menuBg = null;
    }

    public static final void updateAbout() {
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(backSCR);
        }

        if (Input.isPressed(8) || Input.isPressed(4194304)) {
            if (pageIndex < pageCount - 1)
                pageIndex++;
        } else if (Input.isPressed(4) || Input.isPressed(2097152)) {
            if (pageIndex > 0)
                pageIndex--;
        }
    }

    /**
     * Help and about draw the same way, since each enter method fills lines.
     */
    public static final void paintAbout(Graphics g1) {
        paintHelp(g1);
    }

    /**
     * Records the pause start so exitPause can leave paused time out of playTime.
     */
    public static final void enterPause() {
        pauseTime = System.currentTimeMillis();
        Sound.stop();
        menuBg = ImageUtil.load("menuBG");
        if (menuBg == null) {
            menuBg = Image.createImage(150, 180);
        }
    }

    /**
     * Runs also when help opens from the pause menu, since help is a separate screen and
     * enterPause runs again on return.
     */
    public static final void exitPause() {
        menuBg = null;
        // A 5000 ms pause moves playTime 5000 ms later, so elapsed play time does not count it.
        playTime += System.currentTimeMillis() - pauseTime;
    }

    /**
     * While pausing is true only the return-to-menu question is handled; otherwise the three-entry
     * menu is navigated and run.
     */
    public static final void updatePauseScreen() {
        // Confirm releases the level data and returns to the main menu; back closes only the
        // question.
        if (pausing) {
            if (Input.isPressed(20608)) {
                Input.clear();
                quitGame(true);
                pausing = false;
                setState(SCREEN_MENU);
            }
            if (Input.isPressed(8192)) {
                Input.clear();
                pausing = false;
            }
            return;
        }
        // Moves selected over the three pause entries with wrap-around.
        moveSelection(pauseMenu.length);
        if (Input.isPressed(20608)) {
            Input.clear();
            switch (selected) {
                case -1:
                    setState(SCREEN_AUDIO_ASK);
                    break;
                case 0:
                    // Resume goes to the idle screen once if resumeMode asks for it, otherwise
                    // back to play.
                    if (resumeMode == 1) {
                        resumeMode = 0;
                        setState(SCREEN_IDLE);
                        break;
                    }
                    setState(SCREEN_PLAYING);
                    break;
                case 1:
                    // Help returns here through backSCR when closed.
                    setState(SCREEN_HELP);
                    break;
                case 2:
                    pausing = true;
                    break;
                case 3:
                    setState(SCREEN_CONFIRM_EXIT);
                    break;
                default:
                    break;
            }
        }
        // Back resumes play from any pause entry.
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(SCREEN_PLAYING);
        }
    }

    /**
     * Draws the world frozen under the pause panel, the entries with the selected one in green,
     * and the question panel on top while pausing.
     */
    public static final void paintPauseScreen(Graphics g1) {
        paintWorldView(g1);
        if (menuBg != null)
            g1.drawImage(menuBg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        // Centres the list: three entries start ceil(3/2) = 2 rows above the middle.
        int firstPos = 160 - (pauseMenu.length % 2 == 0 ? pauseMenu.length / 2 : pauseMenu.length / 2 + 1) * (Fonts.lineHeight + 5);
        for (int i = 0; i < pauseMenu.length; i++) {
            ImageUtil.drawText(g1, pauseMenu[i], 120, firstPos + (Fonts.lineHeight + 5) * i, 17, 0, 0xffffff);
        }
        // Redraws the selected entry over its white copy.
        ImageUtil.drawText(g1, pauseMenu[selected], 120, firstPos + (Fonts.lineHeight + 5) * selected, 17, 0, 0x00ff00);
        // A second copy of the background hides the list under the question.
        if (pausing) {
            if (menuBg != null)
                g1.drawImage(menuBg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            ImageUtil.drawText(g1, "V\u1ec1 menu ch\u00ednh ?", 120, 160, 33, 0, 0xffffff);
        }
        ImageUtil.drawText(g1, "X\u00e1c nh\u1eadn", (240 - menuBg.getWidth()) / 2 + 5, (320 + menuBg.getHeight()) / 2 - 5, 36, 0, 0xffffff);
        ImageUtil.drawText(g1, "Quay l\u1ea1i", (240 + menuBg.getWidth()) / 2 - 5, (320 + menuBg.getHeight()) / 2 - 5, 40, 0, 0xffffff);
    }

    /**
     * During the countdown any key skips it and releases the level data; after it, confirm reloads
     * the level and back ends the run.
     */
    private static void updateDeadScreen() {
        // The countdown ends by itself or by a key; either way the next phase starts on the
        // following frame.
        if (deadTimer > 0) {
            deadTimer--;
            if (Input.anyKey()) {
                deadTimer = 0;
                quitGame(true);
                return;
            }
        } else {
            // Confirm reloads the current level in mode 1, through the load screen, without
            // calling enterLevel, so playerLevel and currentLevel stay as they are.
            if (Input.isPressed(20608)) {
                Input.clear();
                if (battle != null)
                    battle.reset();
                pendingIdle = false;
                // Mode 1 calls myHero.startNew and updates the camera after the reset.
                loadMode = 1;
                setState(SCREEN_LOAD);
            }
            // Back reloads the stored scores and asks for a name only when params[38], the value
            // shown as score in the HUD, would rank.
            if (Input.isPressed(8192)) {
                Input.clear();
                highInserted = false;
                Storage.load("EVIL_HUNTER2_CONFIG", 1);
                // getRank returns -1 when the score beats no entry.
                if (getRank(myHero.params[38]) != -1)
                    highInserted = true;
                if (highInserted) {
                    setState(SCREEN_NAME_INPUT);
                    return;
                }
                setState(SCREEN_MENU);
            }
        }
    }

    private static void paintDeadScreen(Graphics g1) {
        clearScreen(g1, 0x000000);
        if (deadTimer > 0) {
            ImageUtil.drawText(g1, "B\u1ea1n \u0111\u00e3 hi sinh...", 120, 160, 33, 0xffffff, 0x808080);
            return;
        }
        ImageUtil.drawMessage(g1, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i ?", "C\u00f3", "Kh\u00f4ng", 0xffffff, 0x808080);
    }

    /**
     * Music stops while the question is shown; the preset answer matches the current setting.
     */
    private static void enterAudioAsk() {
        Sound.stop();
        options = new String[]{"C\u00f3", "Kh\u00f4ng"};
        initOptions((byte) 2, (byte) options.length);
        Menu.mainBox = Menu.createBox(10, 80, 220, 160, 1, Menu.boxColor, 3);
        Menu.setClipArea(10, 80, 220, 160);
        Menu.open((byte) 0, 0, 1000);
        // Row 0 is yes and row 1 is no.
        if (Sound.enabled) {
            cursor = 0;
        } else {
            cursor = 1;
        }
        if (arrowImg == null)
            arrowImg = ImageUtil.load("arrow");
    }

    private static void exitAudioAsk() {
        arrowImg = null;
        Menu.close();
    }

    /**
     * Confirm stores the choice and returns to the calling screen; choosing no also stops any
     * music.
     */
    private static void updateAudioAsk() {
        updateOptions();
        if (Input.isPressed(20608)) {
            if (cursor == 0) {
                Sound.enabled = true;
            } else {
                Sound.enabled = false;
                Sound.stop();
            }
            // exitAudioAsk clears arrowImg, and the main menu loads it again on entry.
            setState(backSCR);
        }
    }

    private static void paintAudioAsk(Graphics g1) {
        clearScreen(g1, 0x000000);
        if (screenImg != null) {
            g1.drawImage(screenImg, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        Menu.paintBoxes(g1);
        int top = 160 - Fonts.primary.getHeight();
        ImageUtil.drawText(g1, "M\u1edf \u00e2m nh\u1ea1c ?", 120, top, 33, 0xffffff, -1);
        g1.setColor(0x808080);
        g1.drawLine(60, top, 180, top);
        paintOptions(g1, new int[]{0, 120, top, 60, 60}, 0xffffff, -1, 17);
        Menu.paintOverlay(g1);
    }

    /**
     * Same question, but the default answer is no and confirm always leads to the main menu.
     */
    private static void enterAudioAskBack() {
        options = new String[]{"C\u00f3", "Kh\u00f4ng"};
        initOptions((byte) 2, (byte) options.length);
        Menu.mainBox = Menu.createBox(10, 80, 220, 160, 1, Menu.boxColor, 3);
        Menu.setClipArea(10, 80, 220, 160);
        Menu.open((byte) 0, 0, 1000);
        cursor = 1;
    }

    /**
     * Unlike updateAudioAsk this does not call Sound.stop, and it closes the box before switching.
     */
    private static void updateAudioAskBack() {
        updateOptions();
        if (Input.isPressed(20608)) {
            if (cursor == 0) {
                Sound.enabled = true;
            } else {
                Sound.enabled = false;
            }
            Menu.close();
            setState(SCREEN_MENU);
        }
    }

    private static void paintAudioAskBack(Graphics g1) {
        clearScreen(g1, 0x000000);
        Menu.paintBoxes(g1);
        int top = 160 - Fonts.primary.getHeight();
        ImageUtil.drawText(g1, "M\u1edf \u00e2m nh\u1ea1c ?", 120, top, 33, 0xffffff, -1);
        g1.setColor(0x808080);
        g1.drawLine(60, top, 180, top);
        paintOptions(g1, new int[]{0, 120, top, 60, 60}, 0xffffff, -1, 17);
        Menu.paintOverlay(g1);
    }

    /**
     * Runs on every return to play, including from pause, so the level images are prepared again
     * and the level music restarts.
     */
    private static void enterPlaying() {
        SpriteLoader.prepare(World.images);
        playLevelMusic();
    }

    /**
     * Whether an animation was running is sampled before the update, so the skip key cannot skip
     * an animation started on this frame.
     */
    private static void tickWorld() {
        // activeAnimIndex is -1 when no animation plays.
        boolean animating = activeAnimIndex >= 0;
        updateWorld();
        checkSkipAnimation(animating);
    }

    /**
     * Checks the payment gate, then the pause key, then advances the world one tick.
     */
    private static void updatePlayingScreen() {
        // From level 1 on, passing x = 63488 in fixed point (248 pixels) opens payment item 1
        // until it is bought.
        if (currentLevel >= 1 && myHero.x > 63488 && SmsPayment.valid[1] && !SmsPayment.bought[1]) {
            SmsPayment.enterStage((byte) 1, SmsPayment.isFlag((byte) 1));
            return;
        }
        // The world still ticks once on the frame that opens the pause screen.
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(SCREEN_PAUSE);
        }
        tickWorld();
    }

    private static void paintPlayingScreen(Graphics g1) {
        paintScene(g1);
    }

    /**
     * Menu.update runs inside painting, so box animation advances once per drawn frame.
     */
    public static final void paintScene(Graphics g1) {
        clearScreen(g1, 0x000000);
        Menu.update();
        paintWorldView(g1);
        Menu.paintBorder(g1);
        Menu.paintOverlay(g1);
        Menu.paintBoxes(g1);
    }

    /**
     * Runs actor visibility and the playing animation only; no player input is read, and
     * updateAnimation returns to backSCR when the animation ends.
     */
    private void updateRun() {
        updateActorVisibility();
        updateAnimation();
        map.update(Camera.x, Camera.y, firstCamera);
        // Only the first map update after a reset sees firstCamera true.
        firstCamera = false;
    }

    private void paintRun(Graphics g1) {
        paintScene(g1);
    }

    /**
     * Loads question questionId's text, marks and answers, and builds a text box at the bottom and
     * an option box in the middle.
     */
    private static void enterDialog() {
        text = World.questionTexts[questionId];
        questionSigns = World.questionSigns[questionId];
        options = World.questionOptions[questionId];
        start = 0;
        end = text.length();
        // Three rows are shown when there are three or more answers, otherwise two.
        if (options.length >= 3) {
            initOptions((byte) 3, (byte) options.length);
        } else {
            initOptions((byte) 2, (byte) options.length);
        }
        Menu.mainBox = Menu.createBox(10, 230, 220, 80, 6, Menu.boxColor, 3);
        // Element 0 is not read; 1 to 4 are the box's x, y, width and height.
        dialogRect = new int[]{0, 10, 230, 220, 80};
        Menu.subBox = Menu.createBox(50, 128, 140, 64, 6, Menu.boxColor, 3);
        optionsRect = new int[]{0, 50, 128, 140, 64};
        Input.clear();
    }

    private static void exitDialog() {
        Input.clear();
        Menu.removeBox(Menu.mainBox);
        Menu.removeBox(Menu.subBox);
    }

    /**
     * Every option list starts with row 0 highlighted and the window at the top.
     */
    private static void initOptions(byte visible, byte total) {
        visibleCount = visible;
        optionCount = total;
        cursor = 0;
        scrollTop = 0;
    }

    /**
     * First mask group (524289, 2097156) moves back, second group (1048578, 4194312) moves
     * forward; pressed or held both count, and keys are cleared after a move.
     */
    public static final void updateOptions() {
        // Moving forward is reached only when no backward mask is pressed or held.
        if (!Input.isPressed(524289) && !Input.isHeld(524289) && !Input.isPressed(2097156) && !Input.isHeld(2097156)) {
            if (Input.isPressed(1048578) || Input.isHeld(1048578) || Input.isPressed(4194312) || Input.isHeld(4194312)) {
                cursor++;
                // Lists longer than two also move selected and skip null or empty entries,
                // stepping cursor the same amount so the two stay aligned.
                if (options.length > 2) {
                    selected = selected == options.length - 1 ? 0 : ++selected;
                    while (options[selected] == null || options[selected].equals("")) {
                        selected++;
                        cursor++;
                    }
                }
                // Scrolls when the cursor leaves the window: with 1 visible of 7, moving from 0 to
                // 1 makes scrollTop 1.
                if (cursor >= visibleCount && cursor <= optionCount && scrollTop + visibleCount < optionCount) {
                    scrollTop++;
                }
                // Past the last entry both cursor and window return to the top: with 7 entries,
                // cursor 7 becomes 0 and scrollTop 0.
                if (cursor == options.length) {
                    cursor = 0;
                    scrollTop = 0;
                }
                Input.clear();
            }
            return;
        }
        // Moving back from row 0 wraps to the last row and shows the last full window.
        cursor--;
        if (options.length > 2) {
            selected = selected == 0 ? options.length - 1 : --selected;
            while (options[selected] == null || options[selected].equals("")) {
                selected--;
                cursor--;
            }
        }
        // With 1 visible of 7, moving from 6 to 5 lowers scrollTop from 6 to 5.
        if (cursor < optionCount - visibleCount && scrollTop > 0) {
            scrollTop--;
        }
        // scrollTop becomes optionCount - visibleCount, for example 6 with 1 visible of 7.
        if (cursor == -1) {
            cursor = options.length - 1;
            scrollTop = (byte) (optionCount - visibleCount);
        }
        Input.clear();
    }

    /**
     * Actors keep animating under the question, but input waits until the box has opened.
     */
    private static void updateDialog() {
        updateActors();
        // Menu.ready gates both input and text drawing for the question.
        if (!Menu.ready) {
            return;
        }
        if (!Input.isPressed(524289) && !Input.isHeld(524289)) {
            if (Input.isPressed(1048578) || Input.isHeld(1048578)) {
                cursor++;
                if (cursor >= visibleCount && cursor <= optionCount && scrollTop + visibleCount < optionCount) {
                    scrollTop++;
                }
                if (cursor == options.length) {
                    cursor = 0;
                    scrollTop = 0;
                }
                Input.clear();
            }
        } else {
            cursor--;
            // Scrolls back only once the window sits at its last position and the cursor falls
            // below it: with 3 visible of 4, scrollTop returns to 0 when the cursor reaches 0.
            if (cursor < optionCount - visibleCount && scrollTop >= optionCount - visibleCount) {
                scrollTop--;
            }
            if (cursor == -1) {
                cursor = options.length - 1;
                scrollTop = (byte) (optionCount - visibleCount);
            }
            Input.clear();
        }
        // Mask 4194312 shows the next text page, or starts over from the first page when the last
        // page is showing.
        if (Input.isPressed(4194312)) {
            if (end == text.length()) {
                start = 0;
                end = text.length();
            } else {
                start = end;
                end = text.length();
            }
            Input.clear();
        }
        // The chosen row index becomes the question's answer, and the idle screen lets the script
        // go on.
        if (Input.isPressed(20608)) {
            World.questionAnswers[questionId] = cursor;
            setState(SCREEN_IDLE);
            Input.clear();
        }
    }

    /**
     * Text and answers are drawn only once the boxes have opened.
     */
    private static void paintDialog(Graphics g1) {
        paintScene(g1);
        if (Menu.ready) {
            paintRichText(g1, text, questionSigns, 4, dialogRect, 65535);
            paintOptionList(g1, optionsRect, 65535, 11010048);
        }
    }

    /**
     * Draws the visible window of options with an arrow image at the cursor row; null entries
     * leave their row empty.
     */
    private static void paintOptions(Graphics g1, int[] rect, int color, int outline, int anchor) {
        int x = rect[1];
        int y = rect[2] + 3;
        // Rows are spaced by menuLineH and counted from scrollTop.
        for (int i = scrollTop; i < visibleCount + scrollTop; i++) {
            if (options[i] != null) {
                if (cursor == i) {
                    g1.drawImage(arrowImg, 120, y + menuLineH * (i - scrollTop) - 3, Graphics.TOP | Graphics.HCENTER);
                }
                // Entry 2 is always red, whichever list is shown.
                if (i == 2) {
                    ImageUtil.drawText(g1, options[i], x, y + menuLineH * (i - scrollTop), anchor, 0xff0000, outline);
                } else {
                    ImageUtil.drawText(g1, options[i], x, y + menuLineH * (i - scrollTop), anchor, color, outline);
                }
            }
        }
    }

    /**
     * Draws each visible answer as a text box; the cursor row uses colour 126 instead of color.
     */
    private static void paintOptionList(Graphics g1, int[] rect, int color, int outline) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int lineH = Fonts.lineHeight;
        for (int i = scrollTop; i < visibleCount + scrollTop; i++) {
            if (cursor == i) {
                ImageUtil.drawTextBox(g1, options[i], x, y + lineH * (i - scrollTop), width, Fonts.lineHeight, 126, outline);
            } else {
                ImageUtil.drawTextBox(g1, options[i], x, y + lineH * (i - scrollTop), width, Fonts.lineHeight, color, outline);
            }
        }
    }

    /**
     * Draws content from start to end inside rect, applying style marks and wrapping at the rect's
     * right edge; when the text needs more than maxLines lines it cuts end at the first character
     * that does not fit.
     */
    private static void paintRichText(Graphics g1, String content, short[] marks, int maxLines, int[] rect, int outline) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lineCount = 0;
        g1.setColor(textColor);
        g1.setFont(Fonts.primary);
        for (int i = start; i < end; i++) {
            boolean newLine = false;
            int offset = 0;
            int k = 0;
            // Scans mark triples for one whose index equals i; only the first match is applied.
            while (k < marks.length / 3) {
                if (i != marks[offset]) {
                    offset += 3;
                    k++;
                    continue;
                }
                // Kind 0 forces a line break before this character, 2 switches colour and font to
                // the style in the third element, 3 goes back to style 0, and 1 has no effect
                // here.
                switch (marks[offset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        break;
                    case 2: {
                        short style = marks[offset + 2];
                        g1.setColor(getSignColor(style));
                        g1.setFont(getSignFont(style));
                        break;
                    }
                    case 3:
                        g1.setColor(getSignColor(0));
                        g1.setFont(getSignFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + marks[k + 1]);
                        break;
                }
                break;
            }
            char ch = content.charAt(i);
            // A line ends on a forced break or when the character would cross the right edge.
            if (newLine || x + g1.getFont().charWidth(ch) > rect[1] + rect[3]) {
                lineCount++;
                x = rect[1];
                y += Fonts.lineHeight;
                // lineCount counts breaks, so the break that would start line maxLines + 1 sets
                // the cut: with maxLines 4, four lines are drawn.
                if (lineCount >= maxLines) {
                    end = i;
                    continue;
                }
            }
            currentColor = g1.getColor();
            // A negative outline draws the character once with no outline; otherwise four copies
            // one pixel off each side go under it.
            if (outline >= 0) {
                g1.setColor(outline);
                g1.drawChar(ch, x + 1, y, 20);
                g1.drawChar(ch, x - 1, y, 20);
                g1.drawChar(ch, x, y + 1, 20);
                g1.drawChar(ch, x, y - 1, 20);
            }
            g1.setColor(currentColor);
            g1.drawChar(ch, x, y, 20);
            x += g1.getFont().charWidth(ch);
            // Reaching the last character marks this page as the final one, which the callers test
            // with end == length.
            if (i == content.length() - 1) {
                end = content.length();
            }
        }
    }

    /**
     * Builds the speaker portrait once per dialog at the left, or at x = 200 when dialogSide is 1;
     * anim -1 means no portrait.
     */
    public static final void createPortrait(int anim) {
        if (anim == -1) {
            return;
        }
        short index = World.portraitIndex;
        int x = 30;
        if (dialogSide == 1) {
            x = 200;
        }
        // An existing portrait is kept until exitDialogText releases it.
        if (portrait == null) {
            portrait = new AnimPlayer(World.animations[index], x, 242, anim);
        }
    }

    /**
     * Loads speaker, text and marks by id, resets paging, and places the text box for the dialog
     * type.
     */
    private static void enterDialogText() {
        dialogActor = Progress.getActor(dialogActorId);
        dialogText = Progress.texts[dialogTextId];
        signs = Progress.textSigns[dialogTextId];
        createPortrait(dialogAnimId);
        start = 0;
        end = dialogText.length();
        textColor = 0xffffff;
        // Types 0, 2 and 3 use the bottom box that lines up with the portrait's y of 242; type 1
        // uses a smaller box in the middle.
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                Menu.mainBox = Menu.createBox(10, 242, 220, 64, 6, Menu.boxColor, 3);
                dialogRect = new int[]{0, 10, 242, 220, 64};
                return;
            case 1:
                Menu.mainBox = Menu.createBox(20, 134, 200, 53, 6, Menu.boxColor, 3);
                dialogRect = new int[]{0, 20, 134, 200, 53};
                break;
            default:
                break;
        }
    }

    /**
     * Releases the portrait so the next dialog builds its own.
     */
    private static void exitDialogText() {
        dialogActor = null;
        dialogText = null;
        signs = null;
        dialogRect = null;
        if (portrait != null) {
            portrait.release();
            portrait = null;
        }
    }

    /**
     * Advances only the animation of every active actor, without movement or thinking.
     */
    public static final void updateActors() {
        for (int i = activeHead; i >= 0; i = drawIter) {
            // The next slot is saved before the call, so the walk does not read actorNext[i] after
            // the actor updates.
            drawIter = actorNext[i];
            actors[i].updateAnim();
        }
    }

    /**
     * Pages the text on the confirm mask and closes the dialog after the last page; type 2 presses
     * it by itself.
     */
    private static void updateDialogText() {
        updateActors();
        if (!Menu.ready) {
            return;
        }
        // Only type 2 advances without the player.
        switch (dialogType) {
            case 2:
                if (Input.isPressed(20608)) {
                    autoTimer = 0;
                    break;
                }
                // auto-advance after a short delay by simulating the confirm keys
                autoTimer++;
                // After 19 frames, about 1.5 s at 80 ms, the mask 0x5080 (20608, the value tested
                // below) is ORed into Input.keys.
                if (autoTimer > 18) {
                    autoTimer = 0;
                    Input.keys |= 0x5080;
                }
                break;
            default:
                break;
        }
        // On the last page, confirm closes the box and hands control to the idle screen; otherwise
        // the next page starts at the old cut.
        if (Input.isPressed(20608)) {
            if (end == dialogText.length()) {
                Menu.closeBox(Menu.mainBox);
                setState(SCREEN_IDLE);
            } else {
                start = end;
                end = dialogText.length();
                // The next page starts in the colour left by the previous one.
                textColor = currentColor;
            }
            Input.clear();
        }
    }

    /**
     * Types 0 and 3 draw the portrait and two lines of text, type 1 draws text only, and type 2
     * draws nothing beyond the scene.
     */
    private static void paintDialogText(Graphics g1) {
        paintScene(g1);
        switch (dialogType) {
            case 0:
            case 3:
                if (dialogSide == 0) {
                    if (Menu.ready) {
                        paintPortrait(g1, portrait);
                        paintDialogString(g1, 2, -1, dialogRect, 0x808080);
                        return;
                    }
                    break;
                }
                if (Menu.ready) {
                    // For a speaker on the right the portrait is drawn mirrored.
                    portrait.flip = -1;
                    paintPortrait(g1, portrait);
                    paintDialogString(g1, 2, -1, dialogRect, 0x808080);
                    return;
                }
                break;
            case 1:
                if (Menu.ready) {
                    paintDialogString(g1, 2, -1, dialogRect, 0x808080);
                }
                break;
            // Type 2 shows only the scene and box, and advances by the timer in updateDialogText.
            case 2:
                return;
            default:
                break;
        }
    }

    /**
     * Same paging rules as paintRichText, plus kind 1 marks, which set the speaking actor's face
     * to arg - 1. currentColor keeps the colour in effect at the cut, so the next page starts in the
     * same style.
     */
    public static final void paintDialogString(Graphics g1, int maxLines, int highlight, int[] rect, int outline) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lineCount = 0;
        // A positive highlight fills that row in red under the text; the callers here pass -1.
        if (highlight > 0) {
            g1.setColor(0xff0000);
            g1.fillRect(x, y + highlight * Fonts.lineHeight, rect[3], Fonts.lineHeight);
        }
        g1.setColor(textColor);
        g1.setFont(Fonts.primary);
        for (int i = start; i < end; i++) {
            boolean newLine = false;
            int offset = 0;
            int k = 0;
            while (k < signs.length / 3) {
                if (i != signs[offset]) {
                    offset += 3;
                    k++;
                    continue;
                }
                switch (signs[offset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        // The actor's face is changed as the text is drawn, so it follows the
                        // characters reached on each frame.
                        if (dialogActor != null) {
                            dialogActor.setFace(signs[offset + 2] - 1);
                        }
                        break;
                    case 2: {
                        short style = signs[offset + 2];
                        g1.setColor(getSignColor(style));
                        g1.setFont(getSignFont(style));
                        break;
                    }
                    case 3:
                        g1.setColor(getSignColor(0));
                        g1.setFont(getSignFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[k + 1]);
                        break;
                }
                break;
            }
            char ch = dialogText.charAt(i);
            if (newLine || x + g1.getFont().charWidth(ch) > rect[1] + rect[3]) {
                lineCount++;
                x = rect[1] + 4;
                y += Fonts.lineHeight;
                if (lineCount >= maxLines) {
                    end = i;
                    continue;
                }
            }
            currentColor = g1.getColor();
            if (outline >= 0) {
                g1.setColor(outline);
                g1.drawChar(ch, x + 1, y, 20);
                g1.drawChar(ch, x - 1, y, 20);
                g1.drawChar(ch, x, y + 1, 20);
                g1.drawChar(ch, x, y - 1, 20);
            }
            g1.setColor(currentColor);
            g1.drawChar(ch, x, y, 20);
            x += g1.getFont().charWidth(ch);
            if (i == dialogText.length() - 1) {
                end = dialogText.length();
            }
        }
        // Saved after the loop so the next page can carry on in the same colour.
        currentColor = g1.getColor();
    }

    /**
     * Style column 1 picks the font: 0 primary, 1 secondary, 2 tertiary, and any other value
     * primary.
     */
    public static final Font getSignFont(int index) {
        switch (World.textStyles[index][1]) {
            case 0:
                return Fonts.primary;
            case 1:
                return Fonts.secondary;
            case 2:
                return Fonts.tertiary;
            default:
                return Fonts.primary;
        }
    }

    /**
     * Style column 0 picks the colour: 0 is white, and any other value indexes Fonts.colors.
     */
    public static final int getSignColor(int index) {
        short color = World.textStyles[index][0];
        switch (color) {
            case 0:
                return 0xffffff;
            default:
                return Fonts.colors[color];
        }
    }

    /**
     * Advances then draws one frame, and reports whether the player has raised flag 4; a null
     * player gives false.
     */
    public static final boolean paintPortraitDone(Graphics g1, AnimPlayer player) {
        if (player == null) {
            return false;
        }
        player.update();
        player.paintFrame(g1, null);
        return player.isFlagSet(4);
    }

    /**
     * Draws the current frame and then advances it, the opposite order to paintPortraitDone.
     */
    public static final void paintPortrait(Graphics g1, AnimPlayer player) {
        if (player == null) {
            return;
        }
        player.paint(g1);
        player.update();
    }

    /**
     * Stops the script runner so it does not carry into the next screen.
     */
    private static void exitIdle() {
        Progress.running = false;
        Input.clear();
    }

    /**
     * Scripts run only while no battle result is on screen; a key during the result first finishes
     * the count and then adds the points.
     */
    private static void updateIdle() {
        if (!battleResult) {
            Progress.update();
        }
        if (battle != null && battleResult && Input.anyKey()) {
            // The first key jumps the counter to the kill total.
            if (kills < battleKills) {
                kills = battleKills;
                return;
            }
            battleResult = false;
            myHero.params[38] += battleKills * 10;
            kills = 0;
        }
    }

    /**
     * The result line is rebuilt every frame from kills, which paintIdle increments so the count
     * rises by one per frame up to battleKills.
     */
    private static void paintIdle(Graphics g1) {
        paintScene(g1);
        if (battle != null && battleResult) {
            String result = "Ti\u00eau di\u1ec7t : " + kills + " X 10 |\u0110i\u1ec3m : " + kills * 10;
            // With 5 kills the line shows 0 to 5 over six frames, and the second key adds 50 to
            // params[38].
            kills++;
            if (kills > battleKills) {
                kills = battleKills;
            }
            Menu.fillPanel(g1, 0, 135, 240, 50, -1, 0);
            lines = ImageUtil.wrap(result, Fonts.primary, 210);
            ImageUtil.drawLines(lines, 10, 140, 65310, 0, 20);
        }
    }

    /**
     * The single frame entry point: pause overlay, payment prompts, or the current screen's update
     * and paint.
     */
    public final void paint(Graphics graphics) {
        if (!running)
            return;
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(Fonts.primary);
        // Kept in static fields for code that draws outside paint.
        g = graphics;
        dg = DirectUtils.getDirectGraphics(graphics);
        // While paused, nothing else runs; back resumes, and music restarts except on screens that
        // start without it.
        if (paused) {
            clearScreen(graphics, 0x000000);
            graphics.setColor(0xffffff);
            ImageUtil.drawText(graphics, "T\u1ea1m d\u1eebng tr\u00f2 ch\u01a1i.", 120, 160, 17, 0, 0xffffff);
            paintSoftKeys(graphics, null, "Quay l\u1ea1i", 0, 0xffffff);
            if (Input.isPressed(8192)) {
                paused = false;
                // The load, pause, dead and audio screens are excluded because they stop or manage
                // music themselves.
                if (Sound.enabled && screen != SCREEN_LOAD && screen != SCREEN_PAUSE && screen != SCREEN_DEAD && screen != SCREEN_AUDIO_ASK)
                    Sound.play(resumeTrack);
            }
            return;
        }
        // A pending payment prompt replaces the game until it is answered.
        if (SmsPayment.busy) {
            switch (SmsPayment.pending) {
                case 1:
                    // Each prompt is drawn only on its first frame; smsRedraw is set again when
                    // the prompt is cleared.
                    if (smsRedraw) {
                        smsRedraw = false;
                        ImageUtil.drawMessage(graphics, SmsPayment.pendingText, null, "Quay l\u1ea1i", 0, 0xffffff);
                    }
                    if (Input.isPressed(8192)) {
                        smsRedraw = true;
                        SmsPayment.clearPending();
                        Input.clear();
                        return;
                    }
                    break;
                case 2:
                    if (smsRedraw) {
                        smsRedraw = false;
                        ImageUtil.drawMessage(graphics, SmsPayment.pendingText, "C\u00f3", "Kh\u00f4ng", 0, 0xffffff);
                    }
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        SmsPayment.clearPending();
                        smsRedraw = true;
                        SmsPayment.openPlatformUrl();
                    }
                    if (Input.isPressed(8192)) {
                        Input.clear();
                        smsRedraw = true;
                        SmsPayment.clearPending();
                        return;
                    }
                    break;
                // Prompt kind 3 ends the game on any key.
                case 3:
                    if (smsRedraw) {
                        smsRedraw = false;
                        ImageUtil.drawMessage(graphics, SmsPayment.pendingText, null, null, 0, 0xffffff);
                    }
                    if (Input.anyKey()) {
                        Input.clear();
                        SmsPayment.clearPending();
                        running = false;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Advanced once per frame, before any screen runs.
        Menu.tickCount = Menu.tick();
        // Screen ids with no case here, such as SCREEN_NAME_INPUT while its Form is shown, draw
        // nothing on the canvas.
        switch (screen) {
            case SCREEN_LOGO:
                updateLogo();
                // Skipping the paint after a screen change lets the new screen first draw on the
                // next frame, after its enter handler ran.
                if (screen != SCREEN_LOGO) {
                    break;
                }
                paintLogo(graphics);
                break;
            case SCREEN_MENU:
                updateMainMenu();
                if (screen != SCREEN_MENU) {
                    break;
                }
                paintMainMenu(graphics);
                break;
            case SCREEN_LOAD:
                updateLoadScreen();
                if (screen != SCREEN_LOAD) {
                    break;
                }
                paintLoadScreen(graphics);
                break;
            case SCREEN_PLAYING:
                updatePlayingScreen();
                if (screen != SCREEN_PLAYING) {
                    break;
                }
                paintPlayingScreen(graphics);
                break;
            case SCREEN_PAUSE:
                updatePauseScreen();
                if (screen != SCREEN_PAUSE) {
                    break;
                }
                paintPauseScreen(graphics);
                break;
            case SCREEN_CONFIRM_EXIT:
                updateConfirmExit();
                if (screen != SCREEN_CONFIRM_EXIT) {
                    break;
                }
                paintConfirmExit(graphics);
                break;
            case SCREEN_HELP:
                updateHelp();
                if (screen != SCREEN_HELP) {
                    break;
                }
                paintHelp(graphics);
                break;
            case SCREEN_ABOUT:
                updateAbout();
                if (screen != SCREEN_ABOUT) {
                    break;
                }
                paintAbout(graphics);
                break;
            case SCREEN_DIALOG_TEXT:
                updateDialogText();
                if (screen != SCREEN_DIALOG_TEXT) {
                    break;
                }
                paintDialogText(graphics);
                break;
            case SCREEN_IDLE:
                updateIdle();
                if (screen != SCREEN_IDLE) {
                    break;
                }
                paintIdle(graphics);
                break;
            case SCREEN_CAM_TO_UNIT:
                updateCamera();
                if (screen != SCREEN_CAM_TO_UNIT) {
                    break;
                }
                paintCam(graphics);
                break;
            case SCREEN_DIALOG:
                updateDialog();
                if (screen != SCREEN_DIALOG) {
                    break;
                }
                paintDialog(graphics);
                break;
            case SCREEN_RUN:
                updateRun();
                if (screen != SCREEN_RUN) {
                    break;
                }
                paintRun(graphics);
                break;
            case SCREEN_STATS:
                updateStats();
                if (screen != SCREEN_STATS) {
                    break;
                }
                paintStats(graphics);
                break;
            case SCREEN_AUDIO_ASK:
                updateAudioAsk();
                if (screen != SCREEN_AUDIO_ASK) {
                    break;
                }
                paintAudioAsk(graphics);
                break;
            case SCREEN_AUDIO_ASK_BACK:
                updateAudioAskBack();
                if (screen != SCREEN_AUDIO_ASK_BACK) {
                    break;
                }
                paintAudioAskBack(graphics);
                break;
            case SCREEN_DEAD:
                updateDeadScreen();
                if (screen != SCREEN_DEAD) {
                    break;
                }
                paintDeadScreen(graphics);
                break;
            case SCREEN_HIGH_SCORES:
                updateHighScores();
                if (screen != SCREEN_HIGH_SCORES) {
                    break;
                }
                paintHighScores(graphics);
                break;
            case SCREEN_STORY:
                updateStory();
                if (screen != SCREEN_STORY) {
                    break;
                }
                paintStory(graphics);
                break;
            case SCREEN_ENDING:
                updateEnding();
                if (screen != SCREEN_ENDING) {
                    break;
                }
                paintEnding(graphics);
                break;
            case SCREEN_PAYMENT:
                updatePayment();
                if (screen != SCREEN_PAYMENT) {
                    break;
                }
                paintPayment(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The world is drawn behind the panel unless SmsPayment.currentIndex is 0.
     */
    private void paintPayment(Graphics g1) {
        if (SmsPayment.currentIndex != 0)
            paintWorldView(g1);
        SmsPayment.drawPanel(g1, (short) 230, (short) 300);
    }

    private void updatePayment() {
        SmsPayment.handleInput();
    }

    /**
     * Ignored while lock is set; the raw key code is also kept for the payment code.
     */
    public final void keyPressed(int keyCode) {
        if (lock) {
            return;
        }
        int i = Input.mapKey(keyCode);
        // The code is stored before mapping to a game bit is applied.
        SmsPayment.pendingKey = keyCode;
        pressKey(i);
    }

    /**
     * Adds bit i to the held-key mask and passes the whole mask to Input.update.
     */
    public static final void pressKey(int i) {
        Input.keys |= i;
        if (Debug.logKeys)
            System.out.print("press -----> ");
        Input.update(Input.keys);
    }

    public final void keyReleased(int keyCode) {
        if (lock) {
            return;
        }
        int i = Input.mapKey(keyCode);
        releaseKey(i);
    }

    /**
     * Removes bit i and passes the whole mask to Input.update.
     */
    public static final void releaseKey(int i) {
        Input.keys &= ~i;
        if (Debug.logKeys)
            System.out.print("release <----- ");
        Input.update(Input.keys);
    }

    /**
     * Each pass polls input and paints synchronously, then yields until 80 ms after the pass
     * began; a slower frame starts the next one at once.
     */
    public final void run() {
        while (running) {
            // Deadline for this frame, in milliseconds.
            long t = System.currentTimeMillis() + 80L;
            Input.poll();
            repaint();
            // Waits for paint to finish so game logic never overlaps between frames.
            serviceRepaints();
            while (t > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached after running is cleared by the exit screen or payment prompt kind 3.
        exitGame();
    }

    public static final void exitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Also resets the clip to the full 240 by 320 screen.
     */
    private static void clearScreen(Graphics g1, int color) {
        g1.setColor(color);
        g1.setClip(0, 0, 240, 320);
        g1.fillRect(0, 0, 240, 320);
    }

    // each call performs one loading step; the step counter runs up to 100
    private static int advanceLoad() {
        // Step 1 drops the old level's data without releasing pooled images, then unloads the
        // sprites SpriteLoader reports as shared for the level being left.
        if (loadStep == 1) {
            quitGame(false);
            if (playerLevel != -1) {
                sharedAnimIds = SpriteLoader.getSharedIds(playerLevel);
                SpriteLoader.unload(sharedAnimIds, World.animations, World.images);
            }
        } else if (loadStep == 15) {
            // Step 15 reads this level's map, which resetGame and the mask code need later.
            Loader loader = Loader.getInstance();
            loader.load(currentLevel, "/bin/map.bin");
            map = new TileMap(loader);
        } else if (loadStep == 25) {
            // Step 25 picks the sprite ids that step 59 loads.
            levelAnimIds = SpriteLoader.getLevelIds(currentLevel);
        } else if (loadStep == 59) {
            // Step 59 loads and prepares the level's sprites.
            SpriteLoader.load("/bin/animation.bin", levelAnimIds, World.animations, World.images);
            SpriteLoader.prepare(World.images);
        } else if (loadStep == 80) {
            // Step 80 loads scripts, world data and tile data for the level.
            Progress.loadLevel(currentLevel);
            world.loadLevel(currentLevel);
            TileMap.loadLevel(currentLevel);
        }
        // Steps other than 1, 15, 25, 59 and 80 only advance the counter, pacing the bar.
        loadStep++;
        return loadStep;
    }

    /**
     * Clears level data; release is passed on to the map layer and to releaseAnimations.
     */
    public static final void quitGame(boolean release) {
        // References are dropped whatever release is, so a later load must rebuild them.
        World.actorData = null;
        World.actorOffsets = null;
        actorSlot = null;
        actorMasks = null;
        if (map != null) {
            map.layer.release(release);
        }
        // With release false the animations and images stay loaded.
        releaseAnimations(release);
        World.animLengths = null;
        World.animActorCounts = null;
        World.animActors = null;
        World.animData = null;
        activeAnimIndex = -1;
        animFrame = -1;
        animSlot = -1;
        Progress.scripts = null;
        Progress.moves = null;
        Progress.texts = null;
        Effects.clear();
        Effects.items = null;
        battleKills = 0;
        battleResult = false;
        System.gc();
    }

    /**
     * Releasing also drops the loader cache. With release false nothing is released.
     */
    public static final void releaseAnimations(boolean release) {
        if (release) {
            // Each animation and image is released before its slot is cleared.
            for (int i = 0; i < World.animationCount; i++) {
                if (World.animations[i] != null) {
                    World.animations[i].release();
                    World.animations[i] = null;
                    System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
                }
            }
            for (int i = 0; i < World.images.length; i++) {
                if (World.images[i] != null) {
                    World.images[i].release();
                    World.images[i] = null;
                }
            }
            // The loader cache is dropped only on a full release.
            Loader.cache = null;
        }
    }

    // actor record layout: [0] type, [2] state flags, [10..13] bounds, [15] battle id
    public static final short getActorType(int i) {
        // A negative index has no record and gives -1.
        if (i < 0)
            return -1;
        // Records sit in one flat short array, each starting at its offset.
        return World.actorData[World.actorOffsets[i]];
    }

    /**
     * Lets a later createActor with a negative record index pick this record's class.
     */
    public static final void setPendingActorClass(int i) {
        pendingActorClass = World.classIds[getActorType(i)];
    }

    /**
     * Takes the head of the free list, fills it with an actor of the right class, and moves it to
     * the head of the active list if activate succeeds; if activate fails the slot stays free.
     */
    public static final Actor createActor(int i, boolean force) {
        // Both checks go to Debug.check, which reports an empty pool or a record that is already
        // live.
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(i < 0 || actorSlot[i] < 0, "actor #" + i + " has been already activated.");
        // With fresh lists the first actor gets slot 0, leaving freeHead 1 and activeHead 0.
        short s = (short) freeHead;
        initActor(i, s, force);
        if (s < 0)
            return null;
        // initActor may return without replacing the slot's object, and activate then decides on
        // the object already there.
        if (actors[s].activate(s, i, force)) {
            if (i >= 0)
                actorSlot[i] = s;
            // Unlinks the slot from the free list.
            freeHead = actorNext[s];
            if (freeHead >= 0)
                actorPrev[freeHead] = -1;
            // Pushes the slot onto the front of the active list.
            actorNext[s] = activeHead;
            if (activeHead >= 0)
                actorPrev[activeHead] = s;
            activeHead = s;
            Debug.onActivated();
            return actors[s];
        } else {
            return null;
        }
    }

    /**
     * Chooses the Actor subclass from the record's class id. When force is false, records with
     * state bit 2 set are skipped. The default branch keeps the hero object in its slot instead of
     * replacing it.
     */
    public static final void initActor(int j, int objSlot, boolean force) {
        // A negative record index is ignored unless forced.
        if (j < 0 && !force) {
            return;
        }
        int i;
        // Records with state bit 2 set are skipped unless forced.
        if (j >= 0) {
            short state = World.actorData[2 + World.actorOffsets[j]];
            // The record's class id then decides the subclass below.
            if ((state & 2) != 0 && !force)
                return;
            short type = World.actorData[World.actorOffsets[j]];
            i = World.classIds[type];
        } else {
            i = pendingActorClass;
        }
        // Unknown class ids leave the slot's object unchanged.
        if (i < 0) {
            Debug.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }

        switch (i) {
            case 2:
                actors[objSlot] = new Monster();
                break;
            case 3:
                actors[objSlot] = new BattleScene();
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 68:
                actors[objSlot] = new Enemy();
                break;
            case 27:
            case 28:
            case 52:
            case 53:
            case 54:
            case 55:
            case 201:
            case 301:
                actors[objSlot] = new Npc();
                break;
            default:
                // The hero in slot 0 is kept, so resetGame's first activation reuses it.
                if (actors[objSlot] != myHero)
                    actors[objSlot] = new Actor();
                break;
        }
        // Every new or kept slot object starts with linkState -1.
        actors[objSlot].linkState = -1;
        // The pending class is used once and then cleared.
        if (pendingActorClass >= 0) {
            pendingActorClass = -1;
        }
    }

    /**
     * The reverse of createActor: if the actor agrees to deactivate, it is unlinked from the
     * active list, pushed onto the free list and its record unmapped.
     */
    public static final Actor deactivateActor(int s) {
        int i = actors[s].id;
        Debug.check(i < 0 || actorSlot[i] >= 0, "actor " + i + " has not been activated yet.");
        // When deactivate returns false the slot stays active and null is returned.
        if (actors[s].deactivate()) {
            if (i >= 0)
                actorSlot[i] = -1;
            // Removing the first active slot moves activeHead to its successor.
            if (actorPrev[s] >= 0)
                actorNext[actorPrev[s]] = actorNext[s];
            else
                activeHead = actorNext[s];
            if (actorNext[s] >= 0)
                actorPrev[actorNext[s]] = actorPrev[s];
            actorPrev[s] = -1;
            // The slot becomes the new head of the free list.
            actorNext[s] = freeHead;
            if (freeHead >= 0)
                actorPrev[freeHead] = s;
            freeHead = s;
            Debug.activeCount--;
            if (Debug.enabled)
                Debug.log(" -- _active_actors_count " + Debug.activeCount);
            return actors[s];
        } else {
            return null;
        }
    }

    /**
     * Forces activation, ignoring state bit 2, and runs init only when the actor was not already
     * live.
     */
    public static final Actor getOrActivateActor(int i) {
        if (actorSlot[i] < 0) {
            Actor actor = createActor(i, true);
            actor.init();
        }
        return actors[actorSlot[i]];
    }

    /**
     * Draws map, battle, actors, effects and HUD; when a menu covers the view only actors and HUD
     * are drawn.
     */
    public static final void paintWorldView(Graphics g1) {
        // The map and effects are left out under a covering menu.
        if (Menu.isCovering()) {
            paintActors(g1);
            paintHud(g1);
            return;
        }
        map.paint(g1, Camera.x, Camera.y);
        // Levels 3 and 4 draw the battle under the actors, other levels draw it over them.
        if ((currentLevel == 3 || currentLevel == 4) && activeActorIndex != -1) {
            battle.paint(g1);
        }
        paintActors(g1);
        // The opposite placement from levels 3 and 4.
        if (currentLevel != 3 && currentLevel != 4 && activeActorIndex != -1) {
            battle.paint(g1);
        }
        // Effects are hidden while the battle result counter is shown.
        if (!battleResult) {
            effects.paint(g1);
            effects.paintTop(g1);
        }
        paintHud(g1);
    }

    /**
     * Insertion-sorts the eligible active actors by zOrder into drawNext and draws from lowest to
     * highest; for active order A, B, C with z 5, 2, 5 the draw order is B, C, A.
     */
    public static final void paintActors(Graphics g1) {
        int index = -1;
        // Only actors with zOrder 0 or more and flag mask -2147483640 set are drawn.
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            int zOrder = actors[i].zOrder;
            if (zOrder >= 0 && actors[i].hasFlags(-2147483640)) {
                int j = index;
                int k = -1;
                // Stops at the first entry with equal or higher z, so among equal z the later one
                // in the active list draws first.
                for (; j >= 0 && actors[j].zOrder < zOrder; j = drawNext[j])
                    k = j;
                if (k < 0)
                    index = i;
                else
                    drawNext[k] = i;
                drawNext[i] = j;
            }
        }
        // drawIter walks the sorted list, starting at its lowest z.
        drawIter = index;
        while (drawIter >= 0) {
            short actorType = World.classIds[actors[drawIter].type];
            // Class ids 52 and 201 are never drawn here.
            if (actorType != 52 && actorType != 201)
                actors[drawIter].paint(g1);
            drawIter = drawNext[drawIter];
        }
    }

    /**
     * One world tick: actors first, then effects, then the animation or camera, then the map for
     * the new camera.
     */
    public static final void updateWorld() {
        updateActorVisibility();
        Effects.update();
        // While an animation plays it drives the camera; during a planned pan the camera is moved
        // by updateCamera, so follow is called with false.
        if (activeAnimIndex >= 0) {
            updateAnimation();
        } else if (screen == SCREEN_CAM_TO_UNIT) {
            Camera.follow(false);
        } else {
            Camera.follow(true);
        }
        // Clears firstCamera after the map update that used it.
        map.update(Camera.x, Camera.y, firstCamera);
        firstCamera = false;
    }

    /**
     * Every slot gets a new Actor; the hero is created only once and goes back into slot 0.
     */
    private static void resetActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }
        // The hero's sprite is dropped so it is set up again for the new level.
        if (myHero == null)
            myHero = new Hero();
        myHero.sprite = null;
        actors[0] = myHero;
    }

    /**
     * Links all 100 slots into one free list in index order and empties the active list.
     */
    private static void initActorLists() {
        if (Debug.enabled)
            Debug.activeCount = 0;
        // Slot i points to i + 1 and back to i - 1; the ends are fixed below.
        for (int i = 0; i < 100; i++) {
            actorNext[i] = i + 1;
            actorPrev[i] = i - 1;
            actors[i].linkState = -1;
        }
        actorPrev[0] = -1;
        actorNext[99] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * First activates or deactivates each record's actor from the camera, then updates every
     * active actor according to whether it is in a cutscene, script, move or free play.
     */
    private static void updateActorVisibility() {
        // Computed once per tick and compared with each record's stored mask.
        long mask = computeVisibilityMask(Camera.bounds);
        // Records go from last to first.
        for (int i = World.actorCount - 1; i >= 0; i--) {
            short state = World.actorData[2 + World.actorOffsets[i]];
            // State bit value 4 keeps a record's actor live wherever the camera is.
            boolean removable = (state & 4) == 4;
            boolean inMask = (actorMasks[i] & mask) != 0L;
            boolean visible = ImageUtil.intersects(Camera.bounds, readActorRect(i, Actor.tempRect));
            // Despite its name, excludedFromWorld is true when the record should have a live
            // actor: flagged by value 4, or overlapping the camera both by cell mask and by
            // rectangle.
            boolean excludedFromWorld = removable || inMask && visible;
            boolean removeFromWorld = !excludedFromWorld;
            short sl = actorSlot[i];
            short properties = World.actorData[World.actorOffsets[i]];
            short type = World.classIds[properties];
            // Class ids 52 and 201 are activated by initBattle, not by the camera.
            if (type != 52 && type != 201) {
                if (excludedFromWorld) {
                    Actor actor;
                    // Activation without force, so records with state bit 2 set stay inactive.
                    if (sl < 0 && (actor = createActor(i, false)) != null) {
                        try {
                            actor.init();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (removeFromWorld) {
                    Actor actor;
                    if (sl >= 0 && (actor = deactivateActor(sl)) != null) {
                        actor.onDeactivated();
                    }
                    // When both bits of 0x42 are set, bit 2 is cleared on removal: state 0x46 is
                    // stored back as 0x44.
                    if ((state & 0x42) == 66) {
                        Actor.setData(i, (short) 2, state & ~2);
                    }
                }
            }
        }
        // Scene roles are played only once the animation has started.
        boolean animationPlaying = animFrame >= 0 && activeAnimIndex >= 0;
        // The next slot is saved in drawIter before each actor runs, since an actor can be
        // deactivated during its turn.
        for (int i = activeHead; i >= 0; ) {
            drawIter = actorNext[i];
            Actor actor = actors[i];
            if (World.classIds[actor.type] == 52 || World.classIds[actor.type] == 201) {
                i = drawIter;
                continue;
            }
            // Actors with a role in the playing animation only play their scene step.
            if (animationPlaying && actor.sceneIndex >= 0) {
                actor.updateAnim();
                actor.playScene();
            } else if (Progress.scriptCount > 0 && actor.hasScript && screen != SCREEN_RUN) {
                actor.updateAnim();
                actor.runScript();
                // setState plus return ends this tick early for the rest of the actors and for the
                // battle update.
                if (!Progress.scriptDone() && Progress.current != null && Progress.current.finished) {
                    setState(SCREEN_IDLE);
                    return;
                }
            } else if (Progress.moveCount > 0 && actor.hasMove && screen != SCREEN_RUN) {
                actor.runMove();
                if (!Progress.moveDone() && Progress.current != null && Progress.current.finished) {
                    setState(SCREEN_IDLE);
                    return;
                }
            } else {
                actor.updateAnim();
                // During a planned pan all actors except the hero move and think.
                if (screen == SCREEN_CAM_TO_UNIT) {
                    if (actor != myHero) {
                        actor.move();
                        actor.think();
                    }
                } else {
                    // While scripts or moves are pending, reaching the hero in free play stops the
                    // rest of this tick.
                    if ((Progress.moveCount > 0 || Progress.scriptCount > 0) && actor == myHero) {
                        return;
                    }
                    actor.move();
                    actor.think();
                    // On the idle screen only actors up to and including the first free-play one
                    // are updated, and the battle is not updated.
                    if (screen == SCREEN_IDLE) {
                        return;
                    }
                    // The camera follows Camera.focus when set, otherwise the hero.
                    if (Camera.focus != null) {
                        Camera.focus.updateCamera();
                    } else if (myHero == actor) {
                        myHero.updateCamera();
                    }
                }
            }
            i = drawIter;
        }
        // The battle updates only when one is active and no early return happened.
        if (activeActorIndex != -1)
            battle.updateBattle();
    }

    // one bit per map tile (256 fixed-point units), row-major
    public static final long computeVisibilityMask(short[] bounds) {
        long mask = 0L;
        // (width - 1) >> 8 is the last cell column: a width of 1024 gives 3, so rows are 4 cells
        // wide.
        int maxTileX = map.layer.width - 1 >> 8;
        int maxTileY = map.layer.height - 1 >> 8;
        int endX = bounds[2] >> 8;
        if (endX > maxTileX)
            endX = maxTileX;

        int endY = bounds[3] >> 8;
        if (endY > maxTileY)
            endY = maxTileY;

        int startY = bounds[1] >> 8;
        if (startY < 0)
            startY = 0;

        int startX = bounds[0] >> 8;
        if (startX < 0)
            startX = 0;

        // Row stride in bits equals the number of cell columns.
        int stride = maxTileX + 1;
        // Bit 0 of the starting row; columns are added as shifts of it.
        long rowBit = 1L << startY * stride;

        // With 4 columns and bounds [300, 0, 700, 200], columns 1 to 2 of row 0 are set, giving
        // mask 6.
        for (; startY <= endY; startY++) {
            for (int i = startX; i <= endX; i++) {
                mask |= rowBit << i;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    /**
     * Copies the record's bounds, at offsets 10 to 13, into the caller's array and returns it;
     * callers here pass the shared Actor.tempRect.
     */
    public static final short[] readActorRect(int i, short[] outRect) {
        System.arraycopy(World.actorData, World.actorOffsets[i] + 10, outRect, 0, 4);
        return outRect;
    }

    /**
     * Returns the first animation whose actor list contains record i, or -1.
     */
    public static final int findAnimIndex(int i) {
        for (int j = 0; j < World.animCount; j++) {
            for (int k = 0; k < World.animActorCounts[j]; k++) {
                if (World.animActors[j][k] == i)
                    return j;
            }
        }
        return -1;
    }

    /**
     * Needs activeAnimIndex and animActor to be set; every active actor loses its scene role, then
     * each participant is activated if needed and given its role and first step.
     */
    public static final void startAnimation() {
        for (int i = activeHead; i >= 0; i = actorNext[i])
            actors[i].sceneIndex = -1;

        animFrame = 0;
        animTick = 0;
        // Role i of the animation is the actor's sceneIndex.
        for (int i = 0; i < World.animActorCounts[activeAnimIndex]; i++) {
            short j = World.animActors[activeAnimIndex][i];
            Actor actor = getOrActivateActor(j);
            actor.sceneIndex = i;
            actor.sceneStep = 0;
            actor.playScene();
        }
        // Letterbox mode 0 is set when animActor's param 16399 is 0 or 1.
        if (animActor.getParam(16399) == 0 || animActor.getParam(16399) == 1)
            Menu.setLetterbox(0);
    }

    /**
     * Clears the animation state, disables the owning record's actor if it is live, and returns
     * the hero to normal if it took part.
     */
    public static final void endAnimation() {
        activeAnimIndex = -1;
        animFrame = -1;
        animTick = -1;
        // animSlot is a record index, so it is mapped to a pool slot first.
        short sl = actorSlot[animSlot];
        if (sl >= 0) {
            actors[sl].setEnabled(false);
        }
        animSlot = -1;
        animActor = null;
        Menu.setLetterbox(3);
        // The hero's flags are cut to the 0x300000ff bits and effect 1077936128 is applied only if
        // it had a role.
        if (myHero.sceneIndex >= 0) {
            myHero.endScene();
            myHero.changeState(0, -1, true);
            myHero.flags &= 0x300000ff;
            myHero.applyEffect(1077936128);
        }
    }

    /**
     * Runs whole world ticks until the animation ends, so skipping jumps straight to its end state
     * in one frame.
     */
    public static final void finishAnimation() {
        while (activeAnimIndex >= 0 && animFrame >= 0)
            updateWorld();
    }

    /**
     * Skips only when animActor's param 16399 is 0, an animation was running before this tick, and
     * mask 4096 is pressed.
     */
    public static final void checkSkipAnimation(boolean flag) {
        if (animActor != null && animActor.getParam(16399) == 0 && flag && Input.isPressed(4096)) {
            finishAnimation();
        }
    }

    /**
     * The first call only starts the animation; later calls advance the frame and place the camera
     * by animActor's param 16399.
     */
    public static final void updateAnimation() {
        if (animFrame < 0) {
            startAnimation();
            return;
        }
        // Slow mode advances one frame every three ticks: ticks 1, 2, 3 move the frame once, at
        // tick 3.
        if (Menu.slow) {
            animTick++;
            if (animTick % 3 == 0) {
                animFrame++;
            }
        } else {
            animTick += 3;
            animFrame++;
        }
        // At the end of the animation, SCREEN_RUN returns to the screen it came from.
        if (animFrame >= World.animLengths[activeAnimIndex]) {
            endAnimation();
            if (screen == SCREEN_RUN) {
                setState(backSCR);
                return;
            }
        } else if (animActor.getParam(16399) != 2 && animActor.getParam(16399) != 1) {
            Camera.targetX = animActor.x >> 8;
            Camera.targetY = animActor.y >> 8;
            if (animActor.sceneStep == 0) {
                Camera.follow(true);
                return;
            }
            Camera.follow(false);
        } else {
            Camera.follow(true);
            if (animActor.getParam(16399) == 1) {
                myHero.updateCamera();
                return;
            }
        }
    }

    /**
     * Saves live actors of the current level and their snapshots, then loads level in mode 2 with
     * the hero at (x, y).
     */
    public static final void startLevel(int level, int x, int y, int direction, boolean idle) {
        pendingX = x;
        pendingY = y;
        pendingDir = direction;
        pendingIdle = idle;
        // Writes live state back into the records before the snapshot is taken.
        storeActorPositions();
        saveActorStates(currentLevel);
        // Mode 2 places the hero from the pending values and restores this level's snapshots.
        loadMode = 2;
        enterLevel(level);
    }

    /**
     * Remembers the level being left so load step 1 can unload its shared sprites.
     */
    private static void enterLevel(int level) {
        playerLevel = currentLevel;
        currentLevel = level;
        setState(SCREEN_LOAD);
    }

    /**
     * Copies flags, pixel position, direction and action of each eligible live actor into record
     * fields 2, 8, 9, 7 and 3.
     */
    private static final void storeActorPositions() {
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            Actor actor = actors[i];
            // Eligibility is flag mask -2147483628.
            if (actor != null && actor.hasFlags(-2147483628)) {
                Actor.setData(actor.id, (short) 2, actor.flags);
                Actor.setData(actor.id, (short) 8, actor.x >> 8);
                Actor.setData(actor.id, (short) 9, actor.y >> 8);
                Actor.setData(actor.id, (short) 7, actor.direction);
                Actor.setData(actor.id, (short) 3, actor.action);
            }
        }
    }

    /**
     * For each eligible actor, getSaveFields gives two arrays: ids read through getParam, then
     * indexes into params; their values are packed in that order under kind 0.
     */
    private static final void saveActorStates(int mapLevel) {
        int i = activeHead;
        while (i >= 0) {
            Actor actor;
            byte[][] parameters;
            // Actors that return null from getSaveFields are not saved.
            if ((actor = actors[i]) != null && actor.hasFlags(-2147483628) && (parameters = actor.getSaveFields()) != null) {
                if (parameters.length != 2) {
                    System.out.println("ERROR: " + actor
                            + ", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    continue;
                }
                // A null part counts as zero values.
                int getCount = parameters[0] == null ? 0 : parameters[0].length;
                int paramCount = parameters[1] == null ? 0 : parameters[1].length;
                short[] info = new short[getCount + paramCount];
                int count = 0;
                if (parameters[0] != null) {
                    for (int j = 0; j < getCount; j++)
                        info[count++] = actor.getParam(parameters[0][j]);
                }
                if (parameters[1] != null) {
                    for (int j = 0; j < paramCount; j++)
                        info[count++] = actor.params[parameters[1][j]];
                }
                // A later save for the same level and actor replaces this one.
                putActorData(0, mapLevel, actor.id, info);
            }
            i = actorNext[i];
        }
    }

    /**
     * Packs kind into bits 30 and 31, level into bits 24 to 29 and id into bits 0 to 23;
     * actorKey(0, 2, 5) is 33554437, and a level of 64 wraps to 0.
     */
    public static final int actorKey(int i, int j, int k) {
        return (i & 3) << 30 | (j & 63) << 24 | k & 16777215;
    }

    /**
     * The key is stored as its decimal string.
     */
    public static final void putActorData(int i, int j, int k, short[] info) {
        stateCache.put(String.valueOf(actorKey(i, j, k)), info);
    }

    /**
     * Scans every cached entry and applies those whose level field equals mapLevel.
     */
    private static final void restoreActorData(int mapLevel) {
        Enumeration en = stateCache.keys();
        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            int key = Integer.parseInt(k);
            // Bits 24 to 29 hold the level; the & removes sign bits left by the shift.
            if (mapLevel != (key >> 24 & 63))
                continue;
            int kind = key >> 30 & 3;
            int id = key & 16777215;
            short[] info = (short[]) stateCache.get(k);
            // Kind 0 is an actor snapshot, kind 1 a tile change, and other kinds are ignored.
            switch (kind) {
                case 0: {
                    // Only actors already live are restored, which is why finishLoading runs
                    // visibility first.
                    if (actorSlot[id] < 0)
                        continue;
                    Actor actor;
                    byte[][] p;
                    // getSaveFields must give the same lengths as when the snapshot was saved,
                    // since values are read back by position.
                    if ((actor = actors[actorSlot[id]]) != null && actor.hasFlags(-2147483628) && (p = actor.getSaveFields()) != null) {
                        int count = 0;
                        if (p[0] != null) {
                            int max = p[0].length;
                            for (int i = 0; i < max; i++) {
                                short val = info[count++];
                                Actor.setData(actor.id, (short) p[0][i], val);
                                if (p[0][i] == 2) {
                                    actor.flags = val;
                                } else if (p[0][i] == 8) {
                                    // Stored positions are in pixels and go back to 8-bit fixed
                                    // point.
                                    actor.x = val << 8;
                                } else if (p[0][i] == 9) {
                                    actor.y = val << 8;
                                } else if (p[0][i] == 7) {
                                    actor.direction = val;
                                    actor.setDirection(actor.direction);
                                } else if (p[0][i] == 3) {
                                    actor.action = val;
                                    actor.setAction(actor.action);
                                }
                            }
                        }
                        // The params part is skipped when flag mask -2147483520 is set.
                        if (actor.hasFlags(-2147483520) || p[1] == null) {
                            continue;
                        }
                        int max = p[1].length;
                        for (int i = 0; i < max; i++) {
                            actor.params[p[1][i]] = info[count++];
                        }
                    }
                    continue;
                }
                case 1:
                    // The id packs two 12-bit coordinates; info[0] and info[1] go to setTile's
                    // first and last arguments.
                    map.layer.setTile(info[0], id >> 12 & 0xfff, id & 0xfff, info[1]);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Each image loads only when its slot is still empty, so later calls reuse what the
     * constructor loaded.
     */
    public static final void loadImages() {
        if (hud == null)
            hud = new Image[8];
        if (hud[0] == null)
            hud[0] = ImageUtil.load("face");
        if (hud[3] == null)
            hud[3] = ImageUtil.load("suzi");
        if (hud[6] == null)
            hud[6] = ImageUtil.load("shoulei");
        if (hud[7] == null)
            hud[7] = ImageUtil.load("fengshu");

        if (frame == null)
            frame = new Image[4];
        // The border image is also handed to SmsPayment for its panel.
        if (frame[0] == null) {
            frame[0] = ImageUtil.load("border");
            SmsPayment.frameImage = frame[0];
            int frameW = frame[0].getWidth();
            int frameH = frame[0].getHeight();
            // The other three corners are transformed copies of one border image.
            frame[1] = Image.createImage(frame[0], 0, 0, frameW, frameH, Sprite.TRANS_MIRROR_ROT180);
            frame[2] = Image.createImage(frame[0], 0, 0, frameW, frameH, Sprite.TRANS_MIRROR);
            frame[3] = Image.createImage(frame[0], 0, 0, frameW, frameH, Sprite.TRANS_ROT180);
        }
        if (surround == null)
            surround = new Image[2];
        // Each edge pair is an image and its 180-degree rotation.
        if (surround[0] == null) {
            surround[0] = ImageUtil.load("L_edge");
            int surroundW = surround[0].getWidth();
            int surroundH = surround[0].getHeight();
            surround[1] = Image.createImage(surround[0], 0, 0, surroundW, surroundH, Sprite.TRANS_ROT180);
        }
        if (peripheral == null)
            peripheral = new Image[2];
        if (peripheral[0] == null) {
            peripheral[0] = ImageUtil.load("T_edge");
            int peripheralW = peripheral[0].getWidth();
            int peripheralH = peripheral[0].getHeight();
            peripheral[1] = Image.createImage(peripheral[0], 0, 0, peripheralW, peripheralH, Sprite.TRANS_ROT180);
        }
        if (arrowImg == null)
            arrowImg = ImageUtil.load("arrow");
        if (number == null)
            number = new Image[2];
        if (number[0] == null)
            number[0] = ImageUtil.load("num1");
        if (number[1] == null)
            number[1] = ImageUtil.load("num2");
    }

    /**
     * Draws the health panel, kill count at top right and score at bottom left.
     */
    public static final void paintHud(Graphics g1) {
        if (hud[0] != null) {
            g1.drawImage(hud[0], 0, 0, 0);

            // When param 16402 is 1 two bars are drawn, from extraParams[3] and params[1], both
            // scaled against params[2].
            if (myHero.getParam(16402) == 1) {
                g1.setColor(16466191);
                // 48 px is the full bar: 30 of 120 fills 12 px.
                g1.fillRect(41, 3, 48 * myHero.extraParams[3] / myHero.params[2], 6);

                g1.setColor(0x00e5ff);
                g1.fillRect(56, 16, 28 * myHero.params[1] / myHero.params[2], 6);
            } else {
                g1.setColor(16466191);
                if (myHero.params[1] > 0)
                    g1.fillRect(41, 3, 48 * myHero.params[1] / myHero.params[2], 6);
            }
        } else {
            g1.setColor(0x000000);
            g1.drawRect(4, 4, 161, 7);

            g1.setColor(16466191);
            if (myHero.params[1] > 0)
                g1.fillRect(5, 5, 160 * myHero.params[1] / myHero.params[2], 6);
        }

        // The digit strip holds ten equal glyphs.
        int digitW = hud[3].getWidth() / 10;
        int digitH = hud[3].getHeight();
        // Half the number's pixel width: 123 with 8-pixel digits gives 12.
        int killXW = String.valueOf(myHero.params[37]).length() * digitW >> 1;
        // The icon's right edge sits 5 px left of the number, which ends at the screen edge.
        g1.drawImage(hud[6], 240 - (killXW << 1) - 5, 0, Graphics.TOP | Graphics.RIGHT);
        ImageUtil.drawNumber(g1, hud[3], String.valueOf(myHero.params[37]), new int[]{0, 240 - (killXW << 1), hud[6].getHeight() / 2, killXW << 1, digitH});

        g1.drawImage(hud[7], 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        int scoreXW = String.valueOf(myHero.params[38]).length() * digitW >> 1;
        // The score begins 2 px right of the icon, its top at y 307.
        ImageUtil.drawNumber(g1, hud[3], String.valueOf(myHero.params[38]), new int[]{0, hud[7].getWidth() + 2, 307, scoreXW << 1, digitH});

        ImageUtil.drawText(g1, "H\u1ec7 th\u1ed1ng", 239, 319, 40, 59647, 0x000000);
    }

    /**
     * Clears all flags, variables and cached actor states, as a new game needs.
     */
    public static final void clearActorData() {
        for (int i = 0; i < Progress.flags.length; i++)
            Progress.flags[i] = 0;
        for (int j = 0; j < Progress.variables.length; j++)
            Progress.variables[j] = 0;
        stateCache.clear();
    }

    /**
     * Back returns straight to play.
     */
    private static void updateStats() {
        if (Input.isPressed(8192)) {
            setState(SCREEN_PLAYING);
        }
    }

    /**
     * Draws hero values over the stats image and scrolls the current tip 2 px left per frame.
     */
    private static void paintStats(Graphics g1) {
        g1.drawImage(statsRules, 0, 0, 0);
        g1.setColor(0);
        g1.drawString(myHero.params[19] + "", 141, 36, 0);
        g1.drawString(myHero.params[7] + "/" + myHero.params[15], 141, 59, 0);
        g1.drawString(myHero.params[1] + "/" + myHero.params[2], 76, 92, 0);
        g1.drawString(myHero.params[3] + "/" + myHero.params[4], 76, 112, 0);
        g1.drawString(myHero.params[5] + "", 76, 134, 0);
        g1.drawString(myHero.params[6] + "", 76, 155, 0);

        // A negative tip index shows no tip.
        if (tipIndex >= 0) {
            int offset = BarRenderer.drawScrolling(g1, Progress.tips[2 * tipIndex + 1], statsBarOffsetX -= 2, statsBarBounds[0], statsBarBounds[1], statsBarBounds[2], statsBarBounds[3], 20);
            // When the text has scrolled past the width drawScrolling returns, it restarts from
            // offset 76.
            if (-statsBarOffsetX > offset) {
                statsBarOffsetX = statsBarBounds[3];
            }
        }
    }

    /**
     * The stats image stays loaded after the first visit.
     */
    private static void showStats() {
        if (statsRules == null) {
            statsRules = ImageUtil.load("UIshuxing");
        }
        tipIndex = Progress.getTipIndex();
        // The tip starts from the right of the bar.
        statsBarOffsetX = statsBarBounds[3];
    }

    /**
     * Called when the canvas is hidden: outside payment and name input it shows the pause overlay
     * and remembers the music track.
     */
    public final void hideNotify() {
        Input.clear();
        // Payment and name input switch displays, so hiding is expected there.
        if (screen != SCREEN_PAYMENT && screen != SCREEN_NAME_INPUT) {
            if (screen == SCREEN_NAME_INPUT && CMIDlet.display.getCurrent().equals(form)) {
                return;
            }
            paused = true;
            resumeTrack = Sound.current;
            Sound.stop();
            if (screen == SCREEN_PLAYING) {
                myHero.changeState(0, -1, true);
            }
        }
    }

    /**
     * Puts the hero back to state 0 when play resumes, so no move carries over.
     */
    public final void showNotify() {
        Input.clear();
        if (screen == SCREEN_PLAYING) {
            myHero.changeState(0, -1, true);
        }
    }

    /**
     * Splits endingText at each '|'; text after the last '|' is the last line. After a split, the
     * character right after the separator is never checked as a separator. Scrolling starts below
     * the screen at y = 320.
     */
    private static void enterEnding() {
        if (Sound.enabled) {
            Sound.play(5);
        }
        endingLineCount = 0;
        endingY = 320;
        int from = 0;
        // "A|B" gives the lines "A" and "B".
        for (int i = 1; i < endingText.length(); i++) {
            if (endingText.charAt(i) == '|') {
                endingLines[endingLineCount] = endingText.substring(from, i);
                // i is set one past the new line start; the loop's own increment then moves it one
                // more.
                i = (from = i + 1) + 1;
                endingLineCount++;
            }
        }
        // Text with no separator becomes a single line.
        if (from < endingText.length()) {
            endingLines[endingLineCount++] = endingText.substring(from);
        }
    }

    /**
     * Lines are spaced by the line height plus 5 px from endingY.
     */
    private static void paintEnding(Graphics g1) {
        clearScreen(g1, 0x000000);
        g1.setColor(0xffffff);
        for (int i = 0; i < endingLineCount; i++) {
            g1.drawString(endingLines[i], 120, endingY + i * (Fonts.lineHeight + 5), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Scrolls up 2 px per frame, or 8 while mask 20608 is held, then checks the high score.
     */
    private static void updateEnding() {
        if (Input.isHeld(20608)) {
            endingY -= 8;
        } else {
            endingY -= 2;
        }
        // One line ends when endingY drops to -18 after 169 frames, about 13.5 s.
        if (endingY < -16 * endingLineCount) {
            highInserted = false;
            Storage.load("EVIL_HUNTER2_CONFIG", 1);
            if (getRank(myHero.params[38]) != -1) {
                highInserted = true;
            }
            if (highInserted) {
                setState(SCREEN_NAME_INPUT);
                return;
            }
            setState(SCREEN_MENU);
        }
    }

    /**
     * Starts at part 2, the first story image, and scrolls it in.
     */
    private static void enterStory() {
        storyPart = 2;
        screenImg = ImageUtil.load("story");
        if (screenImg != null) {
            Menu.initScroll(0, 0, 240, screenImg.getHeight(), 16, false);
            Menu.startScroll((byte) 0);
        }
    }

    /**
     * Resets typing and paging so the next story starts from the top.
     */
    private static void exitStory() {
        screenImg = null;
        resetStory();
    }

    /**
     * Only moves between parts; typing is driven from paintStory.
     */
    private static void updateStory() {
        advanceStory();
    }

    /**
     * The typing of paintStoryText advances as it is drawn, and storyDone is set when its pages
     * run out.
     */
    private static void paintStory(Graphics g1) {
        clearScreen(g1, 0x000000);
        if (screenImg != null) {
            g1.drawImage(screenImg, 120, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Part 2 shows the first text, every other part the second.
        if (storyPart == 2) {
            // The text starts 5 px below the image, inset 10 px on each side.
            paintStoryText(g1,
                    "\u00d4ng th\u01b0\u1eddng k\u1ec3 chuy\u1ec7n cho t\u00f4i v\u1ec1 tu\u1ed5i tr\u1ebb c\u1ee7a m\u00ecnh.",
                    new int[]{0, (240 - screenImg.getWidth()) / 2 + 10, screenImg.getHeight() + 5, screenImg.getWidth() - 20, 0}, 0);
        } else {
            paintStoryText(g1,
                    "\u0110\u01b0\u1ee3c qu\u00e2n s\u1ef1 \u1ee7y quy\u1ec1n, \u00f4ng n\u1ed9i g\u1eedi ch\u00fang t\u00f4i \u0111\u1ebfn ng\u00f4i l\u00e0ng Nh\u1eadt chi\u1ebfm \u0111\u00f3ng. N\u01a1i \u0111\u00f3 c\u00f3 th\u1ee9c \u0103n, \u0111i\u1ec7n b\u00e1o v\u00e0 thi\u1ebft b\u1ecb li\u00ean l\u1ea1c...",
                    new int[]{0, (240 - screenImg.getWidth()) / 2 + 10, screenImg.getHeight() + 5, screenImg.getWidth() - 20, 0}, 0);
        }
        paintPressKey(g1);
        Menu.paintOverlay(g1);
    }

    /**
     * Visible on 5 of every 12 frames, when the remainder is 7 to 11.
     */
    private static void paintPressKey(Graphics g1) {
        blinkTimer++;
        // The counter is reset only after it passes 9999999.
        if (blinkTimer % 12 > 6) {
            ImageUtil.drawText(g1, "B\u1ea5m 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 320, 33, 0xffffff, 0);
        }
        if (blinkTimer > 9999999) {
            blinkTimer = 0;
        }
    }

    /**
     * Reloads the stored table before it is shown.
     */
    public static final void enterHighScores() {
        Storage.load("EVIL_HUNTER2_CONFIG", 1);
        menuBg = ImageUtil.load("menuBG");
        if (menuBg == null) {
            menuBg = Image.createImage(150, 180);
        }
    }

    public static final void exitHighScores() {
        lines = null;
        pageIndex = 0;
        menuBg = null;
    }

    /**
     * Back always returns to the main menu.
     */
    public static final void updateHighScores() {
        if (Input.isPressed(8192)) {
            Input.clear();
            setState(SCREEN_MENU);
        }
    }

    /**
     * Returns the first index whose score is strictly lower: in [500, 300, 0, ...] a score of 300
     * ranks 2, and a score that beats nothing gives -1.
     */
    public static final int getRank(short score) {
        int rank = -1;
        for (int i = 0; i < 6; i++) {
            // Ties rank below the existing entry.
            if (score > highScores[i]) {
                rank = i;
                break;
            }
        }
        return rank;
    }

    /**
     * Shifts lower entries down one place to make room, and the sixth entry drops off. It must
     * only be called when getRank returns a rank of at least 0, or the writes at rank would fail.
     */
    public static final void save(short score, String name) {
        int rank = getRank(score);
        // With rank 1, entries 1 to 4 move to 2 to 5.
        for (int i = 5; i > rank; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        highScores[rank] = score;
        highScoreNames[rank] = name;
    }

    /**
     * Draws the six entries in the menu frame; an empty name shows a placeholder.
     */
    public static final void paintHighScores(Graphics g1) {
        clearScreen(g1, 0x000000);
        paintMenuFrame(g1, null, "Quay l\u1ea1i");
        int top = 160 - 3 * (Fonts.lineHeight + 3);
        ImageUtil.drawText(g1, "T\u00ean  :  \u0110i\u1ec3m", 120, top - (Fonts.lineHeight + 3), 17, 0, 0xffffff);
        for (int i = 0; i < 6; i++) {
            // Requires every name to be non-null, which the constructor ensures.
            if (highScoreNames[i].equals("")) {
                ImageUtil.drawText(g1, "< \u7a7a >", 120, top + i * (Fonts.lineHeight + 3), 17, 0, 0xffffff);
            } else {
                ImageUtil.drawText(g1, highScoreNames[i] + " \uff1a " + highScores[i], 120,
                        top + i * (Fonts.lineHeight + 3), 17, 0, 0xffffff);
            }
        }
    }

    /**
     * Shows a native Form for a name when the score ranks, otherwise goes to the main menu.
     */
    public static final void enterNameInput() {
        highInserted = false;
        Storage.load("EVIL_HUNTER2_CONFIG", 1);
        // The table is reloaded first so the rank matches the stored scores.
        if (getRank(myHero.params[38]) != -1) {
            highInserted = true;
        }
        if (highInserted) {
            form = new Form("Vui l\u00f2ng nh\u1eadp :");
            // The field allows at most 4 characters.
            textField = new TextField("", "", 4, TextField.ANY);
            Display display = Display.getDisplay(CMIDlet.instance);
            form.append(textField);
            // The commands go to CMIDlet.listener.
            form.setCommandListener(CMIDlet.listener);
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            display.setCurrent(form);
            return;
        }
        // No rank: straight to the main menu from within this enter handler.
        setState(SCREEN_MENU);
    }

    public static final void exitNameInput() {
        lines = null;
        pageIndex = 0;
        Menu.close();
    }

    /**
     * Clears typing and paging state and the wrapped lines.
     */
    public static final void resetStory() {
        storyPage = 0;
        storyLine = 0;
        storyPageCount = 0;
        storyLineCount = 0;
        typedChars = 0;
        lines = null;
    }

    /**
     * Part 2 done loads the second image and moves to part 1; part 1 done starts a new game at
     * level 0.
     */
    public static final void advanceStory() {
        // storyDone is cleared here, so only one step happens per call.
        if (storyPart == 2 && storyDone) {
            screenImg = ImageUtil.load("story2");
            storyDone = false;
            resetStory();
            storyPart--;
        }
        // Starts a new game with cleared flags and cache, as the main menu does.
        if (storyPart == 1 && storyDone) {
            clearActorData();
            currentLevel = 0;
            enterLevel(0);
            loadMode = 0;
        }
    }

    // types the text out character by character, five lines per page
    public static final boolean paintStoryText(Graphics g1, String content, int[] rect, int style) {
        if (content == null) {
            System.out.println("m_showString is null");
            return false;
        }
        int x = rect[1];
        int y = rect[2];
        int width = rect[3];
        // The text is wrapped again each frame to the rect width.
        lines = ImageUtil.wrap(content, Fonts.primary, width);
        storyLineCount = lines.length;
        // Five lines per page, rounded up: 7 lines give 2 pages.
        storyPageCount = storyLineCount % 5 == 0 ? storyLineCount / 5 : storyLineCount / 5 + 1;
        // The current line is drawn up to typedChars characters.
        ImageUtil.drawText(g1, lines[storyLine + storyPage * 5].substring(0, typedChars), x, y + storyLine * Fonts.lineHeight, 20, 0, 0xffffff);
        // Lines already typed on this page are drawn whole.
        if (storyLine > 0) {
            for (int i = 0; i < storyLine; i++) {
                ImageUtil.drawText(g1, lines[i + storyPage * 5], x, y + i * Fonts.lineHeight, 20, 0, 0xffffff);
            }
        }
        int length = lines[storyLine + storyPage * 5].length();
        int pageLines;
        // A full page has 5 lines; the last partial page has count % 5, so 2 for 7 lines.
        if (storyLineCount >= (storyPage + 1) * 5) {
            pageLines = 5;
        } else {
            pageLines = storyLineCount % 5;
        }
        // Confirm while typing finishes the page at once, showing its last line complete.
        if (typedChars != length && Input.isPressed(20608)) {
            storyLine = pageLines - 1;
            typedChars = lines[storyLine + storyPage * 5].length();
            Input.clear();
            return false;
        }
        // One character is revealed per frame.
        if (typedChars <= length) {
            typedChars++;
        }
        // Once a line is complete the next one starts typing, or at the page end the page holds
        // until confirm.
        if (typedChars > length) {
            storyLine++;
            if (storyLine < pageLines) {
                typedChars = 0;
            }
            // The page holds with its last line complete until confirm turns it.
            if (storyLine == pageLines && storyPage < storyPageCount) {
                storyLine = pageLines - 1;
                typedChars = length;
                if (Input.isPressed(20608)) {
                    storyLine = 0;
                    storyPage++;
                    typedChars = 0;
                    // Turning past the last page keeps it on screen, sets storyDone and returns
                    // true.
                    if (storyPage == storyPageCount) {
                        storyPage = storyPageCount - 1;
                        storyLine = pageLines - 1;
                        typedChars = length;
                        storyDone = true;
                        return true;
                    }
                    Input.clear();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True when any bit of mask is set in World.flags.
     */
    public static final boolean hasFlag(byte mask) {
        return (World.flags & mask) != 0;
    }

    /**
     * Starts the level's battle and adds its member actors.
     */
    public static final void initBattle() {
        boolean found = false;
        // A non-negative activeActorIndex loads that battle directly.
        if (activeActorIndex != -1) {
            found = true;
            battle.load(activeActorIndex);
            battle.phase = -1;
            battle.limit = battle.getParam(5);
            battle.start();
        }
        // Otherwise the last class-200 record found supplies the battle id from record field 15.
        for (int i = World.actorCount - 1; i >= 0; i--) {
            short type = World.actorData[World.actorOffsets[i]];
            short classId = World.classIds[type];
            // Only the first class-200 record is used, since found blocks the rest.
            if (classId == 200 && !found) {
                activeActorIndex = World.actorData[15 + World.actorOffsets[i]];
                battle.load(activeActorIndex);
                battle.phase = -1;
                battle.limit = battle.getParam(5);
                battle.start();
                // Restarts the scan from the last record so members before the battle record are
                // visited too.
                i = World.actorCount;
                found = true;
            } else if ((classId == 52 || classId == 201 || classId == 301) && found) {
                // A new actor takes the free-list head, so slot is the slot getOrActivateActor
                // will use.
                int slot = freeHead;
                Npc member;
                if (actorSlot[i] >= 0) {
                    slot = actorSlot[i];
                    member = (Npc) actors[slot];
                } else {
                    member = (Npc) getOrActivateActor(i);
                }
                // Only members whose groupId matches the battle's id are added.
                if (member.groupId == battle.id) {
                    battle.addMember(slot);
                }
            }
        }
    }

    /**
     * Reads an int count and that many UTF strings for help, then the same for about; an exception
     * stops the reading.
     */
    private void loadHelpAndAbout() {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/bin/help_about.bin"));
        try {
            // Both counts are written by whatever built the resource.
            int len = is.readInt();
            System.out.println("HELP len =" + len);
            helpText = new String[len];
            for (int i = 0; i < len; i++) {
                helpText[i] = is.readUTF();
                System.out.println("number=" + helpText[i]);
            }
            len = is.readInt();
            aboutText = new String[len];
            System.out.println("ABOUT len =" + len);
            for (int i = 0; i < len; i++) {
                aboutText[i] = is.readUTF();
                System.out.println("About[" + i + "]=" + aboutText[i]);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either of two classes named by byte arrays can be loaded, or when the runtime
     * reports a total memory of exactly 8000000 bytes.
     */
    public static final boolean isEmulator() {
        boolean result = false;
        try {
            // A missing class throws and leaves result false.
            if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
                    108, 101, 116})) != null) {
                result = true;
            }
        } catch (ClassNotFoundException ex) {
        }
        try {
            if (!result && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
                    97, 116, 111, 114})) != null) {
                result = true;
            }
        } catch (ClassNotFoundException ex) {
        }
        // Checked only when neither class was found.
        if (!result && Runtime.getRuntime().totalMemory() == 8000000L) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the first byte of the switch resource; any error leaves checkEmulator true.
     */
    public static final void readSwitch() {
        try {
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // Only the value 57 turns the check off.
            checkEmulator = is.readByte() != 57;
        } catch (Exception ex) {
        }
    }

    /**
     * OK stores the name with the score, saves the table and shows it; cancel returns to the main
     * menu.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // A name that is empty after trimming is replaced by a default name.
            playerName = textField.getString().trim();
            if (playerName == null || playerName.trim().equals("")) {
                playerName = "V\u00f4 danh";
            }
            save(myHero.params[38], playerName);
            // The canvas is shown again before the config is saved.
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
            Storage.save("EVIL_HUNTER2_CONFIG", 1);
            setState(SCREEN_HIGH_SCORES);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            return;
        }
        // Cancel saves nothing.
        if (c == cancelCommand) {
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
            setState(SCREEN_MENU);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
        }
    }

    /**
     * Draws menuBg centred, darkens the margins around it and puts soft-key labels at its bottom
     * corners.
     */
    public static final void paintMenuFrame(Graphics g1, String soft1, String soft2) {
        if (menuBg != null)
            g1.drawImage(menuBg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        // A 150 by 180 background leaves 45 px at each side and 70 px above and below.
        int sideW = (240 - menuBg.getWidth()) / 2;
        int sideH = (320 - menuBg.getHeight()) / 2;
        // The four bands overlap at the corners, each filled with its own colour value.
        ImageUtil.fillAlpha(g1, 0, 0, 240, sideH, -2130771968);
        ImageUtil.fillAlpha(g1, 0, 320 - sideH, 240, sideH, -1862336512);
        ImageUtil.fillAlpha(g1, 0, 0, sideW, 320, -1593901056);
        ImageUtil.fillAlpha(g1, 240 - sideW, 0, sideW, 320, 1895759872);
        if (soft1 == null) {
            soft1 = "";
        }
        if (soft2 == null) {
            soft2 = "";
        }
        ImageUtil.drawText(g1, soft1, (240 - menuBg.getWidth()) / 2 + 5, (320 + menuBg.getHeight()) / 2 - 5, 36, 0, 0xffffff);
        ImageUtil.drawText(g1, soft2, (240 + menuBg.getWidth()) / 2 - 5, (320 + menuBg.getHeight()) / 2 - 5, 40, 0, 0xffffff);
    }

    /**
     * Polled by the loader thread to know when to stop.
     */
    public static final int getLoadStep() {
        return loadStep;
    }

    /**
     * Runs one load step for the loader thread.
     */
    public static final int load() {
        return advanceLoad();
    }
}
