/*
 * Drives the channel billing code through its example MIDlet, run headless in MicroEmulator,
 * against a local ChannelServer on an ephemeral port that is reached through the JVM's HTTP proxy
 * settings. start boots the emulator once; the tests then run in name order and share its state,
 * and every test after the first wipes the record stores through fresh. Helpers press keys on the
 * example's canvas by reflection, wait for callbacks with Emu.waitFor, and read LTSMS cost and
 * channel state. One test swaps in a scripted sms connection to cover sending.
 */
package com.garsario.channel;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import channelserver.ChannelServer;
import com.sun.net.httpserver.HttpServer;
import example.ChannelExample;
import unnamed.Emu;

/** The channel billing library, through its example MIDlet in MicroEmulator and the channel server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelTest {
	static HttpServer server;
	static volatile int heard;
	/**
	 * Holds the last text shown through MicroEmulator's Message, which is how a link open appears
	 * here; it starts empty so endsWith works before any message arrives.
	 */
	static volatile String url = "";

	@BeforeClass
	public static void start() throws IOException {
		serve();
		Message.addListener((level, title, text, e) -> url = text);
		// The example MIDlet runs on a 240×320 device with its record stores in memory, so nothing
		// persists between runs.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "example.ChannelExample" });
		// Blocks until the MIDlet has created its canvas.
		Emu.waitFor(() -> ChannelExample.canvas != null, 10000);
	}

	static void serve() throws IOException {
		// Port 0 lets the OS pick a free port; the proxy properties then send the library's HTTP
		// requests to it.
		server = ChannelServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	static Object call(Canvas c, String name, Class<?> type, Object arg) throws Exception {
		// keyPressed and paint are protected on Canvas, so they are reached by reflection.
		Method m = Canvas.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(c, arg);
	}

	static void fresh() throws Exception {
		// listRecordStores may return null when no store exists, hence the guard.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			RecordStore.deleteRecordStore(names[i]);
		// Re-initialises with the ids the remaining tests expect.
		LTSMS.initSMSInfo("100", "200", "3000000", 100, 200);
	}

	static int fetch() {
		// -1 marks that no answer has arrived; the callback stores 0 or 1, and the wait ends on
		// any non-negative value.
		heard = -1;
		LTSMS.getSMSChannel(r -> heard = r);
		Emu.waitFor(() -> heard >= 0, 10000);
		return heard;
	}

	/** Presses 1 in the example's shop; returns its payment canvas once ready, or null when the buy ended at once. */
	static SmsPayCanvas buy() throws Exception {
		// The cleared message lets the wait tell a finished buy apart from an open payment canvas.
		ChannelExample.screen = 2;
		ChannelExample.message = "";
		call(ChannelExample.canvas, "keyPressed", int.class, (int) '1');
		Display d = Display.getDisplay(ChannelExample.instance);
		Emu.waitFor(() -> ChannelExample.message.length() > 0 || d.getCurrent() instanceof SmsPayCanvas && ((SmsPayCanvas) d.getCurrent()).state == 2, 10000);
		// A message means the buy finished without a payment canvas.
		return ChannelExample.message.length() > 0 ? null : (SmsPayCanvas) d.getCurrent();
	}

	static String end(SmsPayCanvas pay, int key) {
		// The key goes to the pay canvas directly; the wait ends when the example posts its
		// outcome.
		pay.keyPressed(key);
		Emu.waitFor(() -> ChannelExample.message.length() > 0, 10000);
		return ChannelExample.message;
	}

	@Test
	public void a_exampleShowsPromptAndGetsChannelFromServer() throws Exception {
		assertEquals(0, ChannelExample.screen);
		Image img = Image.createImage(240, 320);
		call(ChannelExample.canvas, "paint", Graphics.class, img.getGraphics());
		int[] px = new int[1];
		// Reads one pixel at (120, 300), inside the prompt's bottom band.
		img.getRGB(px, 0, 1, 120, 300, 1, 1);
		assertEquals(0, px[0] & 0xffffff); // drawGetSMSChannel's black band
		// Key -6 accepts the prompt, which fetches the channel and moves the example to screen 2.
		call(ChannelExample.canvas, "keyPressed", int.class, -6);
		Emu.waitFor(() -> ChannelExample.screen == 2, 10000);
		assertEquals(0, ChannelExample.channelResult);
		assertEquals("GS 1002003000000", RmsStore.loadChannelInfo().getServiceCode());
		assertFalse(LTSMS.isNeedInitChannel());
	}

	@Test
	public void b_initChecksIdsAndLoadsFeeBinAndKeptCosts() throws Exception {
		try {
			// An id of "10" is refused with IllegalArgumentException.
			LTSMS.initSMSInfo("10", "200", "3000000", 1, 1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		fresh();
		// A cost kept in RMS outlives the in-memory table: the entry is stored, the table is
		// dropped, and init reloads it, so item 7's current cost is 300, the part before the bar.
		LTSMS.costTable.put("7", "300|900");
		RmsStore.updateFlag("RMS_LT_SMS", 1);
		LTSMS.costTable = null;
		LTSMS.initSMSInfo("100", "200", "3000000", 100, 200);
		assertEquals(300, LTSMS.getCurCost(7));
		assertTrue(LTSMS.isNeedInitChannel()); // fee.bin: the info comes from the server
	}

	@Test
	public void c_keptChannelUsedForADayThenFailuresHeard() throws Exception {
		fresh();
		assertEquals(0, fetch());
		server.stop(0);
		assertEquals(0, fetch()); // kept in RMS
		ChannelInfo kept = RmsStore.loadChannelInfo();
		// A query time 25 hours old makes the kept channel expire, since it is only used for a
		// day.
		kept.setQueryTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
		RmsStore.saveChannelInfo(kept);
		assertTrue(LTSMS.isNeedInitChannel());
		assertEquals(1, fetch()); // server down
		serve();
		// New ids make the next fetch ask the server again, now running on a new port.
		LTSMS.initSMSInfo("10x", "200", "3000000", 100, 200);
		assertEquals(1, fetch()); // the stand-in answers nothing
	}

	@Test
	public void d_enoughCurrentCostPaysAtOnce() throws Exception {
		fresh();
		// A current cost of 2500 already covers the item, so the buy completes without a payment
		// canvas.
		LTSMS.costTable.put("1", "2500|2500");
		RmsStore.updateFlag("RMS_LT_SMS", 1);
		assertNull(buy());
		assertEquals("Đã mua màn 2", ChannelExample.message);
		// After the purchase the current part is spent down to 0, while the total keeps 2500.
		RmsStore.setFlag("RMS_LT_SMS", 1);
		assertEquals(0, LTSMS.getCurCost(1));
		assertEquals(2500, LTSMS.getTotalCost(1));
	}

	@Test
	public void e_payCanvasShowsFeeOpensLinkAndStaysUnpaid() throws Exception {
		fresh();
		SmsPayCanvas pay = buy();
		// Two messages of 1000 each, followed by the link part that the tap below opens.
		assertEquals("Phí: 1000 x 2 tin nhắn\nĐã gửi: 0/2\nMở khóa màn 2\nPhí 1000đ mỗi tin nhắn. \r\bChi tiết\b\r", pay.shownText());
		pay.pointerPressed(20, 20); // on the text
		Emu.waitFor(() -> url.endsWith("http://data.sms-channel.example/help.php"), 5000);
		assertEquals("Chưa trả tiền", end(pay, -6)); // Connector.open("sms://..") gives null here
		// No connection is kept when opening failed.
		assertNull(LTSMS.getConn());
		assertEquals("Chưa trả tiền", end(buy(), -7));
		// Neither key paid anything.
		assertEquals(0, LTSMS.getTotalCost());
	}

	@Test
	public void f_workingSmsPaysAndAPaymentCutOffKeepsItsPart() throws Exception {
		// sent[0] counts sends, and the second send throws, cutting the payment off after one
		// message.
		int[] sent = { 0, 2 }; // sent, the send that fails
		InvocationHandler message = (p, m, a) -> null;
		MessageConnection conn = (MessageConnection) proxy(MessageConnection.class, (p, m, a) -> {
			if (m.getName().equals("send") && ++sent[0] == sent[1])
				throw new IOException("cut off");
			return m.getName().equals("newMessage") ? proxy(TextMessage.class, message) : null;
		});
		Object gcf = proxy(ConnectorDelegate.class, (p, m, a) -> conn);
		// Registered for the sms scheme, so the library's connection lookup gets this proxy.
		ImplFactory.registerGCF("sms", gcf);
		try {
			fresh();
			assertEquals("Chưa trả tiền", end(buy(), -6));
			// The one message that went through stays credited as 1000 of current cost.
			assertEquals(1000, LTSMS.getCurCost(1));
			SmsPayCanvas pay = buy();
			// The next buy starts with one unit already paid, so only one more message is sent,
			// three in all.
			assertEquals(1, SmsPayCanvas.paidUnits);
			assertEquals("Đã mua màn 2", end(pay, -6));
			assertEquals(3, sent[0]);
			assertEquals(0, LTSMS.getCurCost(1));
			assertEquals(2000, LTSMS.getTotalCost(1));
			assertSame(conn, LTSMS.getConn());
		} finally {
			// Unregistered so the scripted connection does not carry into later tests.
			ImplFactory.unregistedGCF("sms", gcf);
		}
	}

	static Object proxy(Class<?> type, InvocationHandler h) {
		// A dynamic proxy that routes every call to h.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h);
	}

	@Test
	public void g_costsAnswerFromTheStore() throws Exception {
		fresh();
		LTSMS.costTable.put("1", "500|1500");
		LTSMS.costTable.put("2", "0|700");
		RmsStore.updateFlag("RMS_LT_SMS", 1);
		// A new empty table makes the costs come from the store.
		LTSMS.costTable = new Hashtable();
		RmsStore.setFlag("RMS_LT_SMS", 1);
		assertEquals(500, LTSMS.getCurCost(1));
		assertEquals(1500, LTSMS.getTotalCost(1));
		assertEquals(0, LTSMS.getTotalCost(3));
		// The total over all items is 1500 + 700 = 2200; item 3 has no entry and counts as 0.
		assertEquals(2200, LTSMS.getTotalCost());
	}
}
