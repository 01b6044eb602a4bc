/*
 * Drives one emulated run through the main menu, test by test in name order, each relying on the
 * screen and statics the previous one left. NAME_ASCENDING puts e2_ before e_ ('2' sorts below
 * '_'), and h_ after g_. By then g_ has stopped the game, so h_ uses only ImageUtil arithmetic.
 * The helpers select and back move between menu entries and sub-screens through GameCanvas
 * statics. px and redInMenuRow read the latest screenshot, Emu.shot.
 */
package unnamed;

import static org.junit.Assert.*;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu, from the start: logos, main menu and its entries, pause; the exit ends the run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Started once for the whole class; watchScreen is set up before any test reads Emu.shot
     * through px.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.watchScreen();
    }

    /**
     * Masks off alpha so pixels compare as 0xRRGGBB; opaque white 0xffffffff gives 0xffffff.
     */
    static int px(int x, int y) {
        return Emu.shot.getRGB(x, y) & 0xffffff;
    }

    /** The main menu, its "press a key" dismissed by '*' (which does nothing else there), entry i chosen with down. */
    static void select(int i) {
        // The loop stops after 7 presses, the number of entries (b_ shows down wraps mod 7), so an
        // unreachable entry fails the assert instead of looping forever.
        Emu.screen(2);
        Emu.press('*');
        for (int n = 0; n < 7 && GameCanvas.selected != i; n++) {
            Emu.press(-2);
        }
        assertEquals(i, GameCanvas.selected);
    }

    /**
     * Checks the caller is on screen `from`, goes back with -7, then waits for the main menu
     * (screen 2).
     */
    static void back(int from) {
        assertEquals(from, GameCanvas.screen);
        Emu.press(-7);
        Emu.screen(2);
    }

    static String[] helpAbout() throws Exception {
        // The resource holds an int, the help text, an int, then the about text; both ints are
        // read only to skip them.
        DataInputStream in = new DataInputStream(MenuTest.class.getResourceAsStream("/bin/help_about.bin"));
        in.readInt();
        String help = in.readUTF();
        in.readInt();
        return new String[]{help, in.readUTF()};
    }

    @Test
    public void a_logosThenMenuWithMusic() {
        Set<Integer> logos = new HashSet<Integer>();
        // While the logos run (screen 0), frames with a white corner pixel add their centre colour
        // to the set; the white centre itself is dropped afterwards, and three other colours must
        // remain.
        while (GameCanvas.screen == 0) {
            if (Emu.shot != null && px(2, 2) == 0xffffff) {
                logos.add(px(120, 160));
            }
            Emu.frames(1);
        }
        logos.remove(0xffffff);
        assertEquals(3, logos.size());
        Emu.screen(2);
        assertEquals(0, Sound.current);
    }

    @Test
    public void b_upDownWalkEntriesThirdIsRecommendationInRed() {
        select(0);
        // From entry 0, seven downs visit 1 to 6 and then wrap back to 0.
        for (int i = 1; i <= 7; i++) {
            Emu.press(-2);
            assertEquals(i % 7, GameCanvas.selected);
        }
        // Up from 0 wraps to the last entry, 6.
        Emu.press(-1);
        assertEquals(6, GameCanvas.selected);
        select(2);
        assertEquals(SmsPayment.recommends[0], GameCanvas.mainMenu[2]);
        // Two frames let the redraw reach Emu.shot before the red scan; moving up off entry 2 must
        // then clear the red.
        Emu.frames(2);
        assertTrue(redInMenuRow());
        Emu.press(-1);
        Emu.frames(2);
        assertFalse(redInMenuRow());
    }

    static boolean redInMenuRow() {
        // Scans rows 270 to 299 across the full 240 px width for pure red.
        for (int y = 270; y < 300; y++) {
            for (int x = 0; x < 240; x++) {
                if (px(x, y) == 0xff0000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void c_newGameAndContinueBehindChecks() {
        // With the emulator check on, neither New Game nor Continue leaves the menu or raises a
        // message.
        select(0);
        Emu.press(-5);
        select(1);
        Emu.press(-5);
        assertEquals(2, GameCanvas.screen);
        assertFalse(GameCanvas.msgEvent);

        // With the check off and item 0 unpaid, New Game opens the payment screen 29, which
        // reaches state 1 before going back.
        GameCanvas.checkEmulator = false;
        select(0);
        Emu.press(-5);
        Emu.screen(29);
        Emu.waitFor(() -> SmsPayment.state == 1, 5000);
        back(29);

        // Item 0 paid but no save: Continue shows the no-save message, and confirming closes it.
        SmsPayment.bought[0] = true;
        select(1);
        Emu.press(-5);
        assertTrue(GameCanvas.msgEvent);
        assertEquals("Không có lưu trữ !", GameCanvas.msgString);
        Emu.press(-5);
        assertFalse(GameCanvas.msgEvent);

        // Once a game save exists, New Game asks for confirmation first; confirming closes the
        // alert while the screen still reads 2.
        Storage.save("EVIL_HUNTER2_GAME", 1);
        select(0);
        Emu.press(-5);
        assertTrue(GameCanvas.alertEvent);
        assertEquals("Chơi mới sẽ xóa kho lưu trữ ?", GameCanvas.alertString);
        Emu.press(-5);
        assertFalse(GameCanvas.alertEvent);
        assertEquals(2, GameCanvas.screen);
        // Restores both flags so later tests see the default menu behaviour.
        GameCanvas.checkEmulator = true;
        SmsPayment.bought[0] = false;
    }

    @Test
    public void d_helpAndAboutPages() throws Exception {
        String[] texts = helpAbout();
        select(3);
        Emu.press(-5);
        Emu.screen(9);
        assertEquals(texts[0], String.join(" ", GameCanvas.lines));
        // Pages hold 6 lines, so 13 lines give (13 - 1) / 6 = 2 as the last index; one press more
        // than needed must stay clamped there.
        int last = (GameCanvas.lines.length - 1) / 6;
        assertTrue(last > 0);
        for (int i = 0; i <= last; i++) {
            Emu.press(-4);
        }
        assertEquals(last, GameCanvas.pageIndex);
        Emu.press(-3);
        assertEquals(last - 1, GameCanvas.pageIndex);
        back(9);

        select(4);
        Emu.press(-5);
        Emu.screen(10);
        assertEquals(texts[1], String.join(" ", GameCanvas.lines));
        back(10);
    }

    @Test
    public void e_highScoresFromConfigStore() {
        // The score is saved to the config store and then wiped in memory, so the values seen on
        // screen 25 can only come from reloading the store.
        GameCanvas.highScores[0] = 900;
        GameCanvas.highScoreNames[0] = "Lan";
        Storage.save("EVIL_HUNTER2_CONFIG", 1);
        GameCanvas.highScores[0] = 0;
        GameCanvas.highScoreNames[0] = "";
        select(5);
        Emu.press(-5);
        Emu.screen(25);
        assertEquals(900, GameCanvas.highScores[0]);
        assertEquals("Lan", GameCanvas.highScoreNames[0]);
        for (int i = 1; i < 6; i++) {
            assertEquals("", GameCanvas.highScoreNames[i]);
        }
        back(25);
    }

    @Test
    public void e2_gameStoreReadBeforeAnyHero() {
        // Writes a hero, level and progress to the game store, clears them (hero null), then load
        // must rebuild the hero and restore every value.
        GameCanvas.myHero = new Hero();
        GameCanvas.myHero.params[38] = 120;
        GameCanvas.myHero.extraParams[3] = 7;
        GameCanvas.currentLevel = 1;
        Progress.flags[1] = 1;
        Progress.variables[1] = 9;
        Storage.save("EVIL_HUNTER2_GAME", 1);
        GameCanvas.myHero = null;
        GameCanvas.currentLevel = Progress.flags[1] = Progress.variables[1] = 0;
        Storage.load("EVIL_HUNTER2_GAME", 1);
        assertTrue(Storage.hasSave());
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(120, GameCanvas.myHero.params[38]);
        assertEquals(7, GameCanvas.myHero.extraParams[3]);
        assertEquals(1, Progress.flags[1]);
        assertEquals(9, Progress.variables[1]);
        // Resets the level so later tests start from level 0.
        GameCanvas.currentLevel = 0;
    }

    /** enterCamToUnit's scale: zoom 1280 is 5 px a frame (8-bit fixed point), so 100 px take 20 frames. */
    @Test
    public void h_camPanStepsFollowZoom() {
        // A direction along +x gives the full 1280 on cos and 0 on sin.
        assertEquals(1280, ImageUtil.cos(1280, ImageUtil.angle(100, 0)));
        assertEquals(0, ImageUtil.sin(1280, ImageUtil.angle(100, 0)));
        // distance(60, -80) is 100; 1280 >> 8 is 5 px a frame; 100 / 5 = 20.
        assertEquals(20, ImageUtil.distance(60, -80) / (1280 >> 8));
        // Scaled to 1280, (-60, -80) over length 100 gives -768 and -1024, allowed to differ by
        // 16.
        int a = ImageUtil.angle(-60, -80);
        assertEquals(-768, ImageUtil.cos(1280, a), 16);
        assertEquals(-1024, ImageUtil.sin(1280, a), 16);
    }

    @Test
    public void f_backgroundPausesAndStopsMusic() {
        Emu.screen(2);
        // Showing another Displayable pauses the game and stops music (-1); after the canvas
        // returns it stays paused until -7 resumes it and restarts track 0.
        Form other = new Form("other");
        CMIDlet.display.setCurrent(other);
        Emu.waitFor(() -> GameCanvas.paused, 5000);
        assertEquals(-1, Sound.current);
        CMIDlet.display.setCurrent(Emu.canvas());
        Emu.frames(3);
        assertTrue(GameCanvas.paused);
        Emu.press(-7);
        assertFalse(GameCanvas.paused);
        assertEquals(0, Sound.current);
        assertEquals(2, GameCanvas.screen);
    }

    @Test
    public void g_exitBackThenConfirmEnds() {
        // The first exit (screen 8) is backed out of; the second is confirmed, stopping the game,
        // and the test waits up to 5000 ms for the emulator to leave the MIDlet.
        select(6);
        Emu.press(-5);
        Emu.screen(8);
        back(8);
        select(6);
        Emu.press(-5);
        Emu.screen(8);
        Emu.press(-5);
        assertFalse(GameCanvas.running);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance, 5000);
    }
}
