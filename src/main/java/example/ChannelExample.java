/*
 * Runs a one-item shop on the channel library from a single full-screen canvas. A background loop
 * repaints every 50 ms and carries out a purchase that a key press has flagged. Drawing and keys
 * branch on the screen value, which moves from asking to fetching to shop.
 */
package example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.garsario.channel.GetChannelListener;
import com.garsario.channel.LTSMS;

/**
 * Example of the channel billing library: asks to check the SMS channel (left soft key: yes, right: skip), then a shop
 * of one item (key 1 buys it for 2000 by SMS) showing the costs kept.
 */
public final class ChannelExample extends MIDlet implements GetChannelListener, Runnable {
	public static ChannelExample instance;
	/** 0 asking, 1 fetching the channel, 2 shop. */
	public static int screen;
	/**
	 * Stays -1 until a channel fetch reports its result.
	 */
	public static int channelResult = -1;
	public static String message = "";
	public static Canvas canvas;
	/**
	 * Set on the key event thread and read by the loop thread, hence volatile.
	 */
	private volatile boolean buying;

	protected void startApp() {
		// startApp runs again on resume after a pause, and this guard keeps that from building a
		// second canvas and loop thread.
		if (instance != null)
			return;
		instance = this;
		LTSMS.initSMSInfo("100", "200", "3000000", 100, 200);
		screen = LTSMS.isNeedInitChannel() ? 0 : 2;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				draw(g, getWidth(), getHeight());
			}

			protected void keyPressed(int keyCode) {
				key(keyCode);
			}
		};
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	void key(int keyCode) {
		if (screen == 0 && keyCode == -6) {
			screen = 1;
			// The fetch result arrives later through onGetChannelEnd, which moves the screen to
			// the shop.
			LTSMS.getSMSChannel(this);
		} else if (screen == 0 && keyCode == -7)
			screen = 2;
		else if (screen == 2 && keyCode == '1')
			buying = true;
	}

	public void onGetChannelEnd(byte result) {
		channelResult = result;
		message = result == 0 ? "Kênh SMS: sẵn sàng" : "Kênh SMS: lỗi " + result;
		screen = 2;
	}

	public void run() {
		while (true) {
			if (buying) {
				// sendSMS is called on the loop thread rather than the event thread, and this loop
				// neither repaints nor sees new purchases until it returns.
				message = LTSMS.sendSMS(this, canvas, 1, 2000, "Mở khóa màn 2") ? "Đã mua màn 2" : "Chưa trả tiền";
				buying = false;
			}
			canvas.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void draw(Graphics g, int w, int h) {
		g.setColor(0x102030);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("LTSMS example", 5, 5, Graphics.LEFT | Graphics.TOP);
		if (screen < 2) {
			// While asking or fetching, the library draws its own channel screen.
			LTSMS.drawGetSMSChannel(g, w, h);
			return;
		}
		String[] lines = { message, "Điểm 1: hiện " + LTSMS.getCurCost(1) + ", tổng " + LTSMS.getTotalCost(1),
				"Tổng cộng: " + LTSMS.getTotalCost(), "Kết nối SMS: " + (LTSMS.getConn() != null ? "có" : "không"),
				"1: mua màn 2 (2000)" };
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 5, 30 + i * 20, Graphics.LEFT | Graphics.TOP);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
