/*
 * Plays from the main menu through loading, the first level, pause and Continue in name order,
 * every test continuing from the state the previous one left. The class setup turns the emulator
 * check off and marks item 0 bought, so New Game reaches the level instead of the payment screen.
 * Hero coordinates are kept shifted left by 8 bits, and heroX turns them into whole pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start, behind the emulator check and with item 0 paid by the test: loading, play, pause, Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Emu.start();
        Emu.screen(2);
        GameCanvas.checkEmulator = false;
        SmsPayment.bought[0] = true;
    }

    /**
     * Keeps the key down for the given frames, then releases it and allows two frames for the
     * release to take effect.
     */
    static void hold(int key, int frames) {
        Emu.canvas().keyPressed(key);
        Emu.frames(frames);
        Emu.canvas().keyReleased(key);
        Emu.frames(2);
    }

    /**
     * Opens the pause menu, moves down to entry 2 and confirms, which sets pausing; a second
     * confirm returns to the main menu.
     */
    static void pauseToMenu() {
        Emu.press(-7);
        while (GameCanvas.selected != 2) {
            Emu.press(-2);
        }
        Emu.press(-5);
        assertTrue(GameCanvas.pausing);
        Emu.press(-5);
        Emu.screen(2);
    }

    static int heroX() {
        return GameCanvas.myHero.x >> 8;
    }

    @Test
    public void a_loadingThenLevelWithMusic() {
        Emu.press('*');
        Emu.press(-5);
        Emu.screen(3);
        int seen = 0;
        // The load step must never go backwards and must end at 100 when the loading screen gives
        // way to level 0, whose map is 960 px wide with music track 1.
        while (GameCanvas.screen == 3) {
            assertTrue(GameCanvas.getLoadStep() >= seen);
            seen = GameCanvas.getLoadStep();
            Emu.frames(1);
        }
        assertEquals(100, seen);
        Emu.screen(4);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(960, GameCanvas.map.layer.width);
        assertEquals(1, Sound.current);
    }

    @Test
    public void b_walkCameraActorsAndHud() throws Exception {
        int x = heroX(), y = GameCanvas.myHero.y >> 8;
        hold(-4, 10);
        // Walking right for 10 frames moves more than 20 px; '2' moves up (y falls) and '8' moves
        // down.
        assertTrue(heroX() > x + 20);
        hold('2', 6);
        assertTrue((GameCanvas.myHero.y >> 8) < y - 10);
        hold('8', 6);
        Emu.frames(10);
        // The camera keeps the hero about 120 px from its left edge, never below 0, within 3 px.
        assertEquals(Math.max(0, heroX() - 120), Camera.x, 3);
        GameCanvas.myHero.setPosition(620, 300);
        Emu.frames(25);
        // At x 620 the camera sits at 620 - 120 = 500, and actor slot 7 becomes active.
        assertEquals(500, Camera.x);
        assertTrue(GameCanvas.actorSlot[7] >= 0);
        GameCanvas.myHero.setPosition(900, 100);
        Emu.frames(25);
        // At x 900 the camera clamps to the map's right end, 960 - 240 = 720, and bounds[2] is its
        // right edge.
        assertEquals(960 - 240, Camera.x);
        assertEquals(0, Camera.y);
        assertEquals(Camera.x + 240, Camera.bounds[2]);
        GameCanvas.myHero.setPosition(60, 240);
        Emu.frames(20);
        // Back at x 60, slot 7 is released and the camera returns to 0.
        assertTrue(GameCanvas.actorSlot[7] < 0);
        assertTrue(GameCanvas.myHero.x >> 8 == 60 && Camera.x == 0);
        Image img = Image.createImage(240, 320);
        GameCanvas.paintHud(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 42, 5, 1, 1);
        // Samples one HUD pixel at (42, 5) and expects that exact colour.
        assertEquals(0xfb410f, px[0] & 0xffffff);
        Wall: {
            GameCanvas.myHero.setPosition(40, 60);
            hold(-1, 10);
            // Holding up near the top of the map, the hero must stay at y 22 or lower on screen.
            assertTrue((GameCanvas.myHero.y >> 8) >= 16 + 6);
        }
    }

    @Test
    public void c_pauseResumesHelpsAndQuits() {
        Emu.press(-7);
        // Pausing opens screen 7; after 12 paused frames and a resume, playTime must have grown by
        // at least 900.
        assertEquals(7, GameCanvas.screen);
        long play = GameCanvas.playTime;
        Emu.frames(12);
        Emu.press(-5);
        Emu.screen(4);
        assertTrue(GameCanvas.playTime - play >= 900);
        Emu.press(-7);
        Emu.press(-2);
        Emu.press(-5);
        Emu.screen(9);
        Emu.press(-7);
        Emu.screen(7);
        // Returning from help (screen 9) lands back on the pause menu with entry 1 still selected.
        assertEquals(1, GameCanvas.selected);
        Emu.press(-7);
        pauseToMenu();
    }

    @Test
    public void d_continueRestoresTheSaveAndNewGameOverwritesIt() {
        Emu.press('*');
        Emu.press(-5);
        Emu.press(-1);
        Emu.press(-5);
        Emu.screen(4);
        // The values changed before moving to level 1 must come back after Continue, which proves
        // they were saved along the way.
        GameCanvas.myHero.params[38] = 77;
        Progress.flags[0] = 5;
        Progress.variables[1] = 9;
        GameCanvas.startLevel(1, 64, 240, 3, false);
        Emu.screen(4);
        pauseToMenu();
        GameCanvas.myHero.params[38] = 0;
        Progress.flags[0] = 0;
        Progress.variables[1] = 0;
        Emu.press('*');
        Emu.press(-2);
        Emu.press(-5);
        Emu.screen(4);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(77, GameCanvas.myHero.params[38]);
        assertEquals(5, Progress.flags[0]);
        assertEquals(9, Progress.variables[1]);
        pauseToMenu();
        Emu.press('*');
        Emu.press(-5);
        // New Game over a save raises the alert; once it is confirmed, reloading the store gives
        // level 0 and cleared values, so the save was overwritten.
        assertTrue(GameCanvas.alertEvent);
        Emu.press(-1);
        Emu.press(-5);
        Emu.screen(4);
        GameCanvas.myHero.params[38] = 50;
        Storage.load("EVIL_HUNTER2_GAME", 1);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.myHero.params[38]);
        assertEquals(0, Progress.flags[0]);
    }
}
