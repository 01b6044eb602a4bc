/*
 * Plays level 0 through the game's own loop in the emulator and checks actor behaviour as the
 * player sees it. start runs once, and the tests run in name order on the same game, each starting
 * where the previous one left the hero and the screen. Helpers look up live actors by record, tap
 * keys on the canvas, and script a death with the revive offer refused. Positions are set in
 * pixels, while actor x is compared shifted left by 8 bits.
 */
package unnamed;

import static org.junit.Assert.*;

import game.CMIDlet;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start in level 0 (emulator check off and item 0 paid by the test): combat, battle, stats, death, name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    static Hero h;

    @BeforeClass
    public static void start() {
        Emu.start();
        Emu.play();
        // The same hero object is used through every test, and its params are set directly to
        // force states.
        h = GameCanvas.myHero;
    }

    static Actor actor(int record) {
        // actorSlot maps a level record to a live actor slot; a negative slot means no actor
        // exists for that record.
        int s = GameCanvas.actorSlot[record];
        return s < 0 ? null : GameCanvas.actors[s];
    }

    /** Press and release at once: the latched press acts in the next frame. */
    static void tap(int key) {
        Emu.canvas().keyPressed(key);
        Emu.canvas().keyReleased(key);
    }

    /** With 1 HP beside the Monster until its blow kills him: the revive offer opens, then the test refuses it. */
    static void dieAndRefuse() {
        // params[1] is the HP: at 1, the next blow kills.
        h.params[1] = 1;
        h.setPosition(600, 370);
        Emu.screen(29);
        Emu.waitFor(() -> SmsPayment.state == 1, 5000);
        Emu.press(-7);
        Emu.screen(23);
        // The death timer must be running when play resumes; the wait lets it run out.
        assertTrue(GameCanvas.deadTimer > 0);
        Emu.waitFor(() -> GameCanvas.deadTimer == 0, 5000);
    }

    static void newGame() {
        // From the menu screen: confirm, up, confirm starts a new game; then waits for play.
        Emu.screen(2);
        Emu.press(-5);
        Emu.press(-1);
        Emu.press(-5);
        Emu.screen(4);
    }

    @Test
    public void a_foesComeAndStrikeHitsShowKillsRewarded() {
        h.setPosition(590, 300);
        Set<String> seen = new HashSet<String>();
        // Runs up to 300 frames, stopping once params[37] reaches 2.
        for (int i = 0; i < 300 && h.params[37] < 2; i++) {
            // Fires only after the "1:3" effect has been seen, and then only on every fourth
            // frame.
            if (seen.contains("1:3") && i % 4 == 0) {
                tap(-5);
            }
            Emu.frames(1);
            // Effects.items holds five values per effect; an effect whose fifth value is above 0
            // is recorded as first:fourth.
            for (int k = 0; Effects.items != null && k < Effects.items.length; k += 5) {
                if (Effects.items[k + 4] > 0) {
                    seen.add(Effects.items[k] + ":" + Effects.items[k + 3]);
                }
            }
        }
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("1:6", "1:3", "0:10")));
        assertTrue(h.params[1] < 100);
        assertEquals(2, h.params[37]);
        // The score, params[38], ends at 30.
        assertEquals(20 + 10, h.params[38]);
        Emu.frames(12);
        // Twelve frames later, neither killed record has a live actor.
        assertNull(actor(7));
        assertNull(actor(8));
    }

    @Test
    public void b_battleAreaUntilLimitThenResultAndPoints() throws Exception {
        BattleScene b = GameCanvas.battle;
        assertEquals(0, b.phase);
        assertEquals(2, b.limit);
        // Battle param 5 reports the limit.
        assertEquals(b.limit, b.getParam(5));
        Actor third = actor(13), other = actor(14);
        h.setPosition(780, 250);
        int score = h.params[38];
        // Taps fire, then polls up to 100 times at 2 ms before tapping again.
        while (!GameCanvas.battleResult) {
            tap(-5);
            for (int k = 0; k < 100 && !GameCanvas.battleResult; k++) {
                Thread.sleep(2);
            }
        }
        tap(-5);
        Emu.frames(3);
        assertEquals(16, GameCanvas.screen);
        assertEquals(2, GameCanvas.battleKills);
        assertTrue(third.params[1] > 0);
        // Positions carry 8 fractional bits: 740 px compares as 740 << 8.
        assertEquals(740 << 8, other.x);
        // Two kills at 10 points each make 20.
        assertArrayEquals(new String[] {"Ti\u00eau di\u1ec7t : 2 X 10", "\u0110i\u1ec3m : 20"}, GameCanvas.lines);
        // The points are not added while the result is showing; confirming adds the 20.
        assertEquals(score, h.params[38]);
        Emu.press(-5);
        assertFalse(GameCanvas.battleResult);
        assertEquals(score + 20, h.params[38]);
        Emu.screen(4);
    }

    @Test
    public void c_statsScreenThenBack() throws Exception {
        Emu.press('0');
        assertEquals(20, GameCanvas.screen);
        final StringBuilder drawn = new StringBuilder();
        // A Graphics that only records strings, separated by '|', so the stats text can be
        // compared.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int a) {
                drawn.append(s).append('|');
            }

            public Font getFont() {
                return Fonts.primary;
            }

            public void setColor(int c) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {
            }
        };
        // paintStats is private and static, so it is invoked with a null target.
        Method paint = GameCanvas.class.getDeclaredMethod("paintStats", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(null, g);
        String tip = Progress.tips[2 * Progress.getTipIndex() + 1];
        // The expected text includes the current HP over 100 and the tip the game picks.
        assertEquals("1|40/50|" + h.params[1] + "/100|50/50|10|2|" + tip + "|", drawn.toString());
        int x = GameCanvas.statsBarOffsetX;
        Emu.frames(3);
        // The bar offset keeps decreasing while the screen is open.
        assertTrue(GameCanvas.statsBarOffsetX < x);
        Emu.press(-7);
        assertEquals(4, GameCanvas.screen);
    }

    @Test
    public void d_killedEnemyStaysGoneMonsterBackAfterLeavingView() {
        assertNull(actor(7));
        assertNull(actor(8));
        // At x 40 both records are out of view for 15 frames; on return only the record not killed
        // comes back, with 20 HP.
        h.setPosition(40, 240);
        Emu.frames(15);
        h.setPosition(590, 300);
        Emu.frames(10);
        assertNull(actor(7));
        assertEquals(20, actor(8).params[1]);
    }

    @Test
    public void e_deathOfferRevivePromptReloadMenu() {
        // params[3] is set to 7 here and is checked again after the revive, where it is back at
        // 50.
        h.params[3] = 7;
        h.params[1] = 1;
        h.setPosition(600, 370);
        Emu.waitFor(() -> h.action == 4, 5000);
        Displayable other = new Form("");
        // Showing another Displayable and then the canvas again must not end the death; the key
        // press that follows leaves the action at 4 as well.
        CMIDlet.display.setCurrent(other);
        Emu.frames(2);
        CMIDlet.display.setCurrent(Emu.canvas());
        Emu.frames(3);
        Emu.press(-7);
        assertEquals(4, h.action);
        Emu.screen(29);
        // The revive offer opens on item 2.
        assertEquals(2, SmsPayment.currentIndex);
        // Accepting revives the hero in place: HP 100, params[3] 50.
        SmsPayment.performLeftAction();
        assertEquals(4, GameCanvas.screen);
        assertEquals(100, h.params[1]);
        assertEquals(50, h.params[3]);
        // For 40 frames beside the Monster HP stays at 100; forcing reviveTimer to 1 ends that,
        // and the next blow lands.
        Emu.frames(40);
        assertEquals(100, h.params[1]);
        h.reviveTimer = 1;
        Emu.waitFor(() -> h.params[1] < 100, 5000);

        dieAndRefuse();
        // After a refused revive, key -5 reloads the level: the hero is back at x 40 with full HP.
        Emu.press(-5);
        Emu.screen(3);
        Emu.screen(4);
        assertEquals(40, h.x >> 8);
        assertEquals(100, h.params[1]);
        dieAndRefuse();
        // With a score of 0, key -7 goes straight back to the menu, screen 2.
        h.params[38] = 0;
        Emu.press(-7);
        assertEquals(2, GameCanvas.screen);
    }

    @Test
    public void f_nameEntryCancelThenOk() throws Exception {
        for (int pass = 0; pass < 2; pass++) {
            newGame();
            // A score of 35 leads to name entry, screen 26, after death.
            h.params[38] = 35;
            dieAndRefuse();
            Emu.press(-7);
            assertEquals(26, GameCanvas.screen);
            Emu.waitFor(() -> CMIDlet.display.getCurrent() instanceof Form, 3000);
            Form form = (Form) CMIDlet.display.getCurrent();
            // The name field allows 4 characters.
            assertEquals(4, ((TextField) form.get(0)).getMaxSize());
            // getCommands is not public on Displayable, so the form's commands are read by
            // reflection, and the wanted command type is fired on the canvas's listener.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector) m.invoke(form)) {
                if (((Command) c).getCommandType() == (pass == 0 ? Command.CANCEL : Command.OK)) {
                    Emu.canvas().commandAction((Command) c, form);
                }
            }
            Emu.waitFor(() -> CMIDlet.display.getCurrent() == Emu.canvas(), 3000);
            // Cancel returns to the menu; OK moves to screen 25.
            assertEquals(pass == 0 ? 2 : 25, GameCanvas.screen);
        }
        GameCanvas.highScores[0] = 0;
        // Clearing the first score and reading the config store back shows what was saved: one 35
        // under the field's unedited name, and no entry from the cancelled pass.
        Storage.load("EVIL_HUNTER2_CONFIG", 1);
        assertEquals(35, GameCanvas.highScores[0]);
        assertEquals("V\u00f4 danh", GameCanvas.highScoreNames[0]);
        assertEquals(0, GameCanvas.highScores[1]);
    }
}
