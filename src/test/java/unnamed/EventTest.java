/*
 * Checks level scripts by playing them in the emulator: dialogs, a question, a camera pan, moving
 * actors, a keyframed scene, level exits and the ending. start launches the game once, and a
 * daemon thread logs every change of GameCanvas.screen into seen, so a test can assert the order
 * of screens its event passed through. Tests run in name order on one game, and later events rely
 * on the flags, answers and positions left by earlier tests. Pixel checks read Emu.shot, the last
 * drawn frame.
 */
package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's set pieces, then levels 1 and 7: events, dialogs, question, pan, scene, moves, exits, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /**
     * Shared by the watcher thread and the tests; StringBuffer's methods are synchronized.
     */
    static final StringBuffer seen = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.watchScreen();
        Thread t = new Thread(() -> {
            // Polls every 3 ms and appends only changes, so each visit to a screen appears once,
            // as in "16 15 16 4 ".
            for (int last = -1; ; nap(3)) {
                int s = GameCanvas.screen;
                if (s != last) {
                    seen.append(s).append(' ');
                    last = s;
                }
            }
        });
        // A daemon thread, so its endless loop does not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
        Emu.play();
    }

    static void nap(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Pixels near colour c (text is smoothed) in the rect x0..x1, y0..y1 of the last frame. */
    static int count(int c, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Sums the absolute differences of the blue, green and red channels and counts the
                // pixel when the sum is under 60: against 0xffff00, a pixel of 0xf0f010 differs by
                // 15 + 15 + 16 = 46 and counts.
                int p = Emu.shot.getRGB(x, y), d = 0;
                for (int k = 0; k < 24; k += 8) {
                    d += Math.abs((p >> k & 255) - (c >> k & 255));
                }
                n += d < 60 ? 1 : 0;
            }
        }
        return n;
    }

    /** Places the hero at x and walks him with key until the screen leaves play. */
    static void walkInto(int x, int key) {
        // Cleared so that seen holds only the screens this walk leads to.
        seen.setLength(0);
        GameCanvas.myHero.setPosition(x, 240);
        Emu.canvas().keyPressed(key);
        // Holds the key until the screen changes or a scene starts, then releases it.
        Emu.waitFor(() -> GameCanvas.screen != 4 || GameCanvas.activeAnimIndex >= 0, 5000);
        Emu.canvas().keyReleased(key);
    }

    static void ready(int screen) {
        Emu.screen(screen);
        // Waits for the menu to finish opening, then two more frames so the shot shows it.
        Emu.waitFor(() -> Menu.ready, 2000);
        Emu.frames(2);
    }

    static void loaded() {
        // Screen 3 comes before play resumes after a level load.
        Emu.screen(3);
        Emu.screen(4);
        Emu.frames(2);
    }

    static boolean disabled(int id) {
        // Bit 2 of a record's field 2 marks it disabled.
        return (Actor.field(id, 2) & 2) != 0;
    }

    @Test
    public void a_dialogOpensPagesShowsPortraitAndSigns() {
        walkInto(170, -4);
        while (GameCanvas.screen != 15) {
            nap(2);
        }
        nap(10);
        // Just after opening, Menu.ready is still false.
        assertFalse(Menu.ready);
        ready(15);
        // The portrait colour sits on the left for this page's speaker.
        assertEquals(0x806040, Emu.shot.getRGB(30, 220) & 0xffffff);
        assertNotEquals(0x806040, Emu.shot.getRGB(200, 220) & 0xffffff);
        assertEquals(1, Progress.getActor(1).action);
        int lh = Fonts.lineHeight, y = 246;
        // Text rows start at y 246, each Fonts.lineHeight tall: the first row has no white right
        // of x 100, and the second has both yellow and white text.
        assertEquals(0, count(0xffffff, 100, y, 226, y + lh));
        assertTrue(count(0xffff00, 14, y + lh, 226, y + 2 * lh) > 20);
        assertTrue(count(0xffffff, 100, y + lh, 226, y + 2 * lh) > 20);
        // On the next page no yellow remains, and white text is on the first row.
        Emu.press(-5);
        Emu.frames(2);
        assertEquals(15, GameCanvas.screen);
        assertEquals(0, count(0xffff00, 14, y, 226, y + 2 * lh));
        assertTrue(count(0xffffff, 100, y, 226, y + lh) > 20);
        while (GameCanvas.screen == 15) {
            Emu.press(-5);
        }
    }

    @Test
    public void b_questionCursorAnswerAndItsOwnStep() {
        ready(18);
        assertArrayEquals(new String[]{"C\u00f3", "Kh\u00f4ng"}, World.questionOptions[0]);
        int lh = Fonts.lineHeight;
        String rows = "";
        for (int i = 0; i < 4; i++) {
            // Adds one digit per step: 0 when the 0x7e cursor colour is stronger in the first
            // option row, 1 when it is stronger in the second. The keys -2, -1, -1 give "0101": -2
            // moves from row 0 to row 1, and -1 on row 0 wraps to row 1.
            rows += count(0x7e, 50, 131, 190, 131 + lh) > count(0x7e, 50, 131 + lh, 190, 131 + 2 * lh) ? 0 : 1;
            Emu.press(i == 0 ? -2 : -1);
            Emu.frames(1);
        }
        assertEquals("0101", rows);
        Emu.press(-2);
        // With the cursor on the second option, confirm stores answer 1, and the event goes on to
        // dialog text 2.
        Emu.press(-5);
        assertEquals(1, World.questionAnswers[0]);
        ready(15);
        assertEquals(2, GameCanvas.dialogTextId);
        Emu.press(-5);
        Emu.screen(4);
        // That path leaves flag 0 unset.
        assertEquals(0, Progress.flags[0]);
    }

    @Test
    public void c_eventStartsAtItsTriggerStepsAndReturnsToPlay() {
        // Record 2 starts disabled; it is enabled only after the hero stands on the spot, and the
        // walk then starts it.
        assertTrue(disabled(2));
        GameCanvas.myHero.setPosition(170, 240);
        Emu.frames(2);
        Progress.getActor(2).setEnabled(true);
        walkInto(170, -4);
        while (GameCanvas.screen != 4) {
            // Dialog text 1 shows its portrait on the right.
            if (GameCanvas.screen == 15 && GameCanvas.dialogTextId == 1) {
                ready(15);
                assertEquals(0x806040, Emu.shot.getRGB(200, 220) & 0xffffff);
            }
            Emu.press(-5);
        }
        // Every visited screen, with 16 between each, including the question screen 18.
        assertEquals("16 15 16 18 16 15 16 4 ", seen.toString());
        // Confirming at once picks the first option, answer 0, which sets flag 0.
        assertEquals(0, World.questionAnswers[0]);
        assertEquals(1, Progress.flags[0]);
        assertNull(Progress.current);
    }

    @Test
    public void d_panToTheEventsPointThenItsSelfAdvancingText() {
        walkInto(290, -4);
        Emu.screen(17);
        Emu.screen(15);
        // The pan centres the 240-wide view near x 360: Camera.x + 120 is within 5 of 360.
        assertEquals(360, Camera.x + 120, 5);
        assertEquals(0, Camera.y);
        // Dialog type 2 closes by itself within 4 s.
        assertEquals(2, GameCanvas.dialogType);
        Emu.waitFor(() -> GameCanvas.screen != 15, 4000);
        assertTrue(seen.toString().startsWith("16 17 16 15 16 "));
    }

    @Test
    public void e_movesAndScriptsWhileTheHeroWaits() {
        Emu.screen(4);
        Actor guard = Progress.getActor(4);
        assertTrue(guard.hasMove);
        int x = GameCanvas.myHero.x;
        // Holding a walk key while the guard's move runs must leave the hero in place.
        Emu.canvas().keyPressed(-4);
        Emu.waitFor(() -> guard.hasScript && guard.action == 2, 8000);
        Emu.canvas().keyReleased(-4);
        assertEquals(x, GameCanvas.myHero.x);
        // The guard stands at its move target, 400, 180, when its script starts.
        assertEquals(400 << 8, guard.x);
        assertEquals(180 << 8, guard.y);
        Emu.waitFor(() -> Progress.current == null, 4000);
        assertEquals(0, guard.action);
        assertEquals(2, guard.direction);
        // The script sets variable 0 to 1 and turns the guard to direction 2.
        assertEquals(1, Progress.variables[0]);
        assertTrue(seen.toString().endsWith("16 4 16 4 16 4 "));
    }

    @Test
    public void f_sceneKeyframesLetterboxSkipAndTriggerOff() {
        walkInto(430, -4);
        Emu.waitFor(() -> GameCanvas.animFrame >= 10, 3000);
        Actor figure = Progress.getActor(6);
        assertEquals(520 << 8, figure.x);
        assertTrue(figure.y > 100 << 8 && figure.y < 200 << 8);
        assertTrue(GameCanvas.myHero.x > 450 << 8);
        // The bottom-left 160×20 rectangle is entirely black: all 3200 pixels of the letterbox.
        assertEquals(3200, count(0, 0, 300, 160, 320));
        // Key '5' skips the scene: the actors jump to their final keyframes, and trigger record 5
        // is disabled so the scene does not replay.
        Emu.press('5');
        assertEquals(-1, GameCanvas.activeAnimIndex);
        assertEquals(200 << 8, figure.y);
        assertEquals(480 << 8, GameCanvas.myHero.x);
        assertTrue(disabled(5));
        Emu.frames(15);
        // The band is gone 15 frames after the skip.
        assertEquals(0, count(0, 0, 300, 160, 320));
    }

    @Test
    public void g_levelExitAndBackRestoresTheLevel() {
        assertEquals(1, Progress.flags[2]);
        // Sets record 1's HP to 7 to check that this value survives leaving and re-entering the
        // level.
        Progress.getActor(1).params[1] = 7;
        for (int id = 7; id <= 9; id++) {
            GameCanvas.putActorData(0, 0, id, new short[6]); // cached, but out of view on the way back
        }
        // Walking into x 900 takes the exit to level 1, which places the hero at 64 facing
        // direction 3, with flag 2 cleared and flag 0 kept.
        walkInto(900, -4);
        loaded();
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(64 << 8, GameCanvas.myHero.x);
        assertEquals(3, GameCanvas.myHero.direction);
        assertEquals(0, Progress.flags[2]);
        assertEquals(1, Progress.flags[0]);
        // From x 60, key -3 takes the exit back; level 0 restores the hero at 880 and the actors'
        // states as they were left.
        walkInto(60, -3);
        loaded();
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(880 << 8, GameCanvas.myHero.x);
        assertEquals(2, GameCanvas.myHero.direction);
        assertEquals(400 << 8, Progress.getActor(4).x);
        assertEquals(180 << 8, Progress.getActor(4).y);
        assertTrue(disabled(2) && disabled(3) && disabled(5));
        assertEquals(7, Progress.getActor(1).params[1]);
    }

    @Test
    public void h_anExitWorksAgainAfterComingBack() {
        // The exit record stays enabled after use, so it works a second time.
        assertFalse(disabled(12));
        walkInto(900, -4);
        loaded();
        assertEquals(1, GameCanvas.currentLevel);
    }

    /** Level 7's last event: a scene (screen 19), its texts, then the ending. */
    static void ending(int score) {
        // Marks item 1 bought before jumping to level 7.
        SmsPayment.bought[1] = true;
        GameCanvas.startLevel(7, 560, 240, 3, false);
        loaded();
        // The score decides which texts the ending shows.
        GameCanvas.myHero.params[38] = (short) score;
        walkInto(590, -4);
        while (GameCanvas.screen != 28) {
            Emu.press(-5);
        }
    }

    @Test
    public void i_endingScrollsFasterOnConfirmThenMenu() {
        ending(0);
        // A score of 0 passes two dialogs before ending screen 28; the score of 100 used in j
        // passes one.
        assertTrue(seen.toString().startsWith("16 19 16 15 16 15 16 28 "));
        // The scene leaves the hero at 660.
        assertEquals(660 << 8, GameCanvas.myHero.x);
        Emu.frames(5);
        // Measures how far the text top moves in 10 frames, first with no key held and then with
        // -5 held; the held speed must be more than twice the free speed.
        int y = shotTextTop();
        Emu.frames(10);
        int slow = y - shotTextTop();
        Emu.canvas().keyPressed(-5);
        Emu.frames(15);
        y = shotTextTop();
        Emu.frames(10);
        assertTrue(y - shotTextTop() > 2 * slow && slow > 0);
        // The ending returns to the menu, and the key is released only after that.
        Emu.screen(2);
        Emu.canvas().keyReleased(-5);
    }

    /** The top row of white pixels, the ending text's. */
    static int shotTextTop() {
        for (int y = 0; y < 320; y++) {
            if (count(0xffffff, 0, y, 240, y + 1) > 0) {
                return y;
            }
        }
        // Returns 320 when no white row is found.
        return 320;
    }

    @Test
    public void j_newGameEndingWithoutThanksThenNameEntry() {
        // From the menu: confirm, up, confirm starts a new game.
        Emu.press(-5);
        Emu.press(-1);
        Emu.press(-5);
        Emu.screen(4);
        ending(100);
        assertTrue(seen.toString().startsWith("16 19 16 15 16 28 "));
        // A score of 100 leads to name entry after the ending.
        Emu.screen(26);
    }
}
