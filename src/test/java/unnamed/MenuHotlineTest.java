/*
 * Selecting the main menu's third entry (index 2) and confirming it stops GameCanvas.running. The
 * emulator then leaves the game's MIDlet, and the message listener must receive the second
 * recommends string, which is checked against its expected value.
 */
package unnamed;

import static org.junit.Assert.*;

import game.CMIDlet;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's third entry ends the run, so it has its own JVM. */
public class MenuHotlineTest {
    @Test
    public void recommendationOpensHotlineAndEnds() {
        final List<String> shown = new Vector<String>();
        // The listener is registered before the emulator starts, so it is already in place when
        // the message appears.
        Message.addListener((level, title, text, e) -> shown.add(text));
        Emu.start();
        MenuTest.select(2);
        Emu.press(-5);
        assertFalse(GameCanvas.running);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance, 5000);
        Emu.waitFor(() -> shown.toString().contains(SmsPayment.recommends[1]), 5000);
        assertEquals("http://localhost/hotline", SmsPayment.recommends[1]);
    }
}
