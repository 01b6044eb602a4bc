package unnamed;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The SMS purchase (screen 29) from the main menu, the order, the sending, the record store KR_FEE. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    /**
     * Also the monitor that await enters on each pass.
     */
    static final List<String> sent = new ArrayList<String>();
    static Object sms;

    @BeforeClass
    public static void start() {
        Emu.start();
        GameCanvas.checkEmulator = false;
        Emu.screen(2);
        Emu.press('0'); // ends the title
    }

    /**
     * Runs after each test, so the next test has no recording connection unless it calls
     * workingSms().
     */
    @After
    public void noSms() {
        if (sms != null) {
            ImplFactory.unregistedGCF("sms", sms);
        }
        sms = null;
    }

    /** New Game unpaid opens the order; sending fails on this host; left tries again, right goes back. */
    @Test
    public void a_unpaidOrderFailsToSend() {
        tap(-5, 0, "Đang khởi tạo dữ liệu");
        String t = await(1, null);
        // The price is 3 × 2.000đ = 6.000đ, all of it still owed.
        assertTrue(t, t.startsWith("Kích hoạt bản đầy đủ của trò chơi, giá 6.000đ: gửi 3 tin nhắn, mỗi tin 2.000đ (còn thiếu 6.000đ)."));
        assertTrue(t, t.endsWith("(2000đ một tin, gửi tới 9200) "));
        tap(-6, 2, "Đang gửi tin nhắn...");
        await(5, "Không gửi được tin nhắn.");
        assertTrue(panel().text.contains("Thử lại"));
        // Left after a failure tries again and comes back to the same order text.
        tap(-6, 0, t);
        await(1, t);
        Emu.press(-6);
        await(5, "Không gửi được tin nhắn.");
        Emu.press(-7);
        Emu.screen(2);
        assertFalse(SmsPayment.bought[0]);
    }

    /** The one-message number is offered and sent to first; the long text scrolls with 8 and 2. */
    @Test
    public void b_altNumberFirstAndScrolling() {
        workingSms();
        Emu.press(-5);
        Emu.screen(29);
        await(1, null);
        Panel p = panel();
        assertTrue(p.text, p.text.contains("(2000đ một tin, gửi tới 9200) Bạn chỉ cần gửi 1 tin"));
        // Two triangles are the scroll bar's arrows, since the text is long enough to scroll.
        assertEquals(2, p.triangles);
        Emu.press('8');
        // '8' moves the text up 10 pixels and '2' moves it back.
        assertEquals(-10, SmsPayment.scrollOffset);
        assertEquals(p.firstY - 10, panel().firstY);
        Emu.press('2');
        assertEquals(p.firstY, panel().firstY);
        Emu.press(-6);
        await(3, "Gửi tin nhắn thành công !");
        // One message to the one-message number 9000, which adds nothing to the paid amount.
        assertEquals(Arrays.asList("9000 DK cp01 game01"), sent);
        assertEquals(0, SmsPayment.getSentAmounts()[0]);
        Emu.press(-7);
        Emu.press(-7);
        Emu.screen(2);
    }

    /** Three messages of 2000 pay item 0, kept in KR_FEE; then New Game goes on to the game. */
    @Test
    public void c_paidMessagesBuyAndKeepItem() {
        SmsPayment.altTried[0] = true; // the one-message number was passed by (b_)
        workingSms();
        Emu.press(-5);
        Emu.screen(29);
        await(1, null);
        Emu.press(-6);
        await(3, "Tin nhắn đã gửi !2000vnđ, Bạn chưa gửi đầy đủ tin nhắn, hãy tiếp tục.");
        Emu.press(-7);
        String t = await(1, null);
        assertTrue(t, t.contains("gửi 2 tin nhắn, mỗi tin 2.000đ (còn thiếu 4.000đ)"));
        Emu.press(-6);
        await(3, null);
        Emu.press(-7);
        Emu.press(-6);
        await(4, "Kích hoạt thành công! Chúc bạn chơi vui.");
        // Each paid message goes to 9200, with the amount 2000 at the end of its text.
        assertEquals(Arrays.asList("9200 MUA cp01 game01 00 000 2000", "9200 MUA cp01 game01 00 000 2000",
                "9200 MUA cp01 game01 00 000 2000"), sent);
        SmsPayment.bought[0] = false;
        new SmsPayment(); // a restart reads KR_FEE again
        assertTrue(SmsPayment.bought[0]);
        Emu.press(-7);
        Emu.screen(2);
        Emu.press(-5);
        Emu.screen(3);
    }

    /** On level 1 past x 248 the panel opens over play; right sets him 20 tiles back; paid, he passes. */
    @Test
    public void d_item1PastX248() {
        Emu.screen(4); // the game c_ started
        GameCanvas.startLevel(1, 560, 240, 3, false);
        Emu.screen(29);
        assertEquals(1, SmsPayment.currentIndex);
        String t = await(1, null);
        assertTrue(t, t.contains("giá 4.000đ: gửi 2 tin nhắn, mỗi tin 2.000đ (còn thiếu 4.000đ)"));
        Emu.press(-7);
        Emu.frames(5);
        assertEquals(4, GameCanvas.screen);
        assertEquals(248, GameCanvas.myHero.x >> 8); // (560 / 16 - 20) * 16 + 8
        SmsPayment.altTried[1] = true;
        workingSms();
        walkRight();
        Emu.press(-6);
        await(3, null);
        Emu.press(-7);
        Emu.press(-6);
        await(4, "Đã mở đường! Hãy tiếp tục hành trình.");
        assertEquals(2, sent.size());
        Emu.press(-7);
        Emu.canvas().keyPressed(-4);
        // Once paid, he walks past x 300 without the panel.
        Emu.waitFor(() -> GameCanvas.myHero.x >> 8 > 300, 5000);
        Emu.canvas().keyReleased(-4);
        assertEquals(4, GameCanvas.screen);
    }

    /** Death offers the revive (item 2); paid, full HP and MP and play goes on; declined, screen 23. */
    @Test
    public void e_item2AtDeath() {
        Emu.screen(4);
        Hero h = GameCanvas.myHero;
        h.params[3] = 1;
        h.hurt(9999);
        Emu.screen(29);
        assertEquals(2, SmsPayment.currentIndex);
        assertTrue(await(1, null).contains("giá 2.000đ: gửi 1 tin nhắn"));
        workingSms();
        Emu.press(-6);
        await(4, "Hồi sinh thành công!");
        assertEquals(Arrays.asList("9200 MUA cp01 game01 00 000 2000"), sent);
        Emu.press(-7);
        assertEquals(4, GameCanvas.screen);
        assertTrue(h.params[1] == h.params[2] && h.params[3] == h.params[4] && h.reviveTimer > 0);
        assertFalse(SmsPayment.bought[2]); // each death offers it again
        // Cleared before the second hurt, which must bring the panel back.
        h.reviveTimer = 0;
        h.hurt(9999);
        Emu.screen(29);
        await(1, null);
        Emu.press(-7);
        Emu.screen(23);
    }

    static String walkRight() { // until the panel opens
        Emu.canvas().keyPressed(-4);
        Emu.screen(29);
        Emu.canvas().keyReleased(-4);
        return await(1, null);
    }

    /** Presses a key and waits for the panel state it leads to, which may last one frame only. */
    static void tap(int key, int state, String text) {
        Emu.canvas().keyPressed(key);
        await(state, text);
        Emu.canvas().keyReleased(key);
        Emu.frames(2);
    }

    static String await(int state, String text) {
        long end = System.currentTimeMillis() + 5000;
        // Spins without sleeping, so a state shown for one frame is not missed. After 5 s it
        // fails, naming the screen, state and text.
        while (SmsPayment.state != state || text != null && !text.equals(SmsPayment.dialogText)) {
            assertTrue(GameCanvas.screen + " " + SmsPayment.state + " " + SmsPayment.dialogText, System.currentTimeMillis() < end);
            synchronized (sent) { // reads the statics afresh
            }
        }
        if (text == null) {
            Emu.frames(1); // setState writes the state before the text
        }
        return SmsPayment.dialogText;
    }

    static Object fake(Class<?> c, final InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                // Object's equals and hashCode are answered by identity, so h sees only the
                // interface's own methods.
                return m.getDeclaringClass() == Object.class ? (Object) (m.getName().equals("equals") ? p == a[0]
                        : (Object) System.identityHashCode(p)) : h.invoke(p, m, a);
            }
        });
    }

    /** Registers a working "sms" connection that records "number text" for each message sent. */
    static void workingSms() {
        sent.clear();
        sms = fake(ConnectorDelegate.class, new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, final Object[] a) {
                // Holds the payload so send can record it.
                final String[] text = {null};
                final Object msg = fake(TextMessage.class, new InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] b) {
                        return m.getName().equals("setPayloadText") ? text[0] = (String) b[0] : null;
                    }
                });
                return fake(MessageConnection.class, new InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] b) {
                        if (m.getName().equals("send")) {
                            sent.add(((String) a[0]).substring(6) + " " + text[0]);
                        }
                        // Every newMessage on a connection returns the same message object.
                        return m.getName().equals("newMessage") ? msg : null;
                    }
                });
            }
        });
        ImplFactory.registerGCF("sms", sms);
    }

    /** What the panel draws: its strings, the first one's y, and the scroll bar's arrows. */
    static final class Panel extends J2SEDisplayGraphics {
        String text = "";
        int triangles, firstY = Integer.MIN_VALUE;

        Panel(J2SEMutableImage i) {
            // Draws into a 240 × 320 image clipped to its bounds.
            super(clipped(i), i);
        }

        static Graphics2D clipped(J2SEMutableImage i) {
            Graphics2D g = (Graphics2D) i.getImage().getGraphics();
            g.setClip(0, 0, 240, 320);
            return g;
        }

        public void drawString(String s, int x, int y, int a) {
            // Only the first string's y is kept.
            firstY = firstY == Integer.MIN_VALUE ? y : firstY;
            text += s + " ";
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            triangles++;
        }
    }

    static Panel panel() {
        Panel p = new Panel(new J2SEMutableImage(240, 320));
        // Drawn into a fresh image, so the screen is untouched.
        SmsPayment.drawPanel(p, (short) 230, (short) 300);
        return p;
    }
}
