package com.garsario.channel;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * LTSMS.sendSMS's payment screen. state 0: fetching the channel info, 1: that failed, 2: fee, units and tip shown.
 * Left soft key confirms (sends the units' SMS), right soft key cancels, fire opens the tip's link; a pointer press
 * on the left or right half of the soft-key bar, or on the text, does the same.
 */
final class SmsPayCanvas extends Canvas implements Runnable {
	/**
	 * These are static, so there is one payment at a time; reset clears amount, units and
	 * paidUnits.
	 */
	static int amount, units, paidUnits;
	static ChannelInfo channelInfo;
	static int screenWidth, screenHeight;
	/**
	 * Left open after run for LTSMS.getConn; nothing here closes it.
	 */
	static MessageConnection messageConnection;
	/** A fetch not ended within this many ms is reported as failure 1 through isFetchDone. */
	private static final long FETCH_WAIT = 20000;
	/**
	 * Indexed by fetch result codes 1 to 3 when state is 1.
	 */
	private static final String[] FAILURES = { "", "Không kết nối được máy chủ", "Không được phép dùng mạng", "Lỗi dữ liệu kênh" };
	/**
	 * Raised by each startFetch; only the latest fetch may tell its listener.
	 */
	private static int fetchId;
	/**
	 * Starts true so isFetchDone reports nothing before the first fetch.
	 */
	private static boolean told = true;
	private static long fetchStart;

	int state;
	private byte result;
	private final int supplierId, gameId;
	private final String tip;
	private String text, link;
	private boolean sending;
	private short textBottom;
	private final Image background = GraphicsUtil.loadImage("bg");
	private final GetChannelListener handler = new GetChannelEndHandler(this);

	SmsPayCanvas(ChannelInfo info, int supplierId, int gameId, int amount, String tip) {
		// Full screen mode is set before the size is read, since the size changes with it.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		channelInfo = info;
		SmsPayCanvas.amount = amount;
		this.supplierId = supplierId;
		this.gameId = gameId;
		this.tip = tip;
		// The fetch starts at once; its end reaches handler from the fetch thread or from paint's
		// timeout.
		startFetch(info, false, false, handler);
	}

	/** Keeps the result; on 0 makes the text: the caller's tip, then the channel's, its link split off. */
	static void handleChannelEnd(SmsPayCanvas canvas, byte result) {
		canvas.result = result;
		if (result == 0) {
			// A null caller tip shows only the channel's text.
			String t = canvas.tip == null ? channelInfo.getTipText() : canvas.tip + "\n" + channelInfo.getTipText();
			String[] split = GraphicsUtil.splitLink(t);
			// With no link found the whole text shows and fire does nothing.
			canvas.text = split == null ? t : split[0];
			canvas.link = split == null ? null : split[1];
		}
	}

	/**
	 * Fetches the channel info on a thread. The listener hears, once: 0 when it came (new info from the server is kept
	 * in RMS), 1 when not (server down or no answer, or none within FETCH_WAIT), 2 when the network is not allowed,
	 * 3 on any other error.
	 */
	static void startFetch(final ChannelInfo info, final boolean forceFresh, final boolean ignoreCache, final GetChannelListener listener) {
		final int id;
		synchronized (SmsPayCanvas.class) {
			// Raising the id silences a late answer from any older fetch; told is set to false to
			// open the one report for this fetch.
			id = ++fetchId;
			told = false;
			fetchStart = System.currentTimeMillis();
		}
		new Thread() {
			public void run() {
				// This stays 1 when fetchChannel returns false.
				byte result = 1;
				try {
					if (info.fetchChannel(forceFresh, ignoreCache, false)) {
						// Info paid recently keeps its stored times and is not written again.
						if (!info.isPaidRecently()) {
							info.setQueryTime(System.currentTimeMillis());
							info.setPaidTime(info.getQueryTime());
							RmsStore.saveChannelInfo(info);
						}
						result = 0;
					}
				} catch (SecurityException e) {
					result = 2;
				} catch (Exception e) {
					e.printStackTrace();
					result = 3;
				}
				// Only the latest fetch reports, and only if no timeout or reset has already done
				// so.
				if (tell(id))
					listener.onGetChannelEnd(result);
			}
		}.start();
	}

	/**
	 * This shares the class lock with startFetch, isFetchDone and reset, so exactly one of them
	 * reports per fetch.
	 */
	private static synchronized boolean tell(int id) {
		if (id != fetchId || told)
			return false;
		told = true;
		return true;
	}

	/** true, once, when the fetch has not ended within FETCH_WAIT: whoever draws the wait then reports failure 1. */
	static synchronized boolean isFetchDone() {
		// For example, a fetch started at 1000 ms times out once the clock reads 21000 or more.
		if (told || System.currentTimeMillis() - fetchStart < FETCH_WAIT)
			return false;
		told = true;
		return true;
	}

	/** Ends a payment: a fetch still running is no longer heard; the connection stays for LTSMS.getConn. */
	static synchronized void reset() {
		// Marking told silences a running fetch; fetchId is left as it is.
		told = true;
		amount = units = paidUnits = 0;
	}

	protected void paint(Graphics g) {
		int w = screenWidth, h = screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (background != null)
			g.drawImage(background, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The timeout is checked only here, so it is noticed only while the screen keeps being
		// repainted.
		if (state == 0 && isFetchDone())
			handler.onGetChannelEnd((byte) 1);
		// The second value is kept as the text's bottom edge, for pointer hits on the text.
		textBottom = (short) GraphicsUtil.drawScrollingText(g, shownText(), 10, 10, w - 20, h - 40, Graphics.LEFT | Graphics.TOP, 0xffffff, true)[1];
		g.setColor(0xffffff);
		// Confirm shows only once the fee is known, and no key labels show while sending.
		if (state == 2 && !sending)
			g.drawString("Xác nhận", 5, h - 5, Graphics.LEFT | Graphics.BOTTOM);
		if (!sending)
			g.drawString("Hủy bỏ", w - 5, h - 5, Graphics.RIGHT | Graphics.BOTTOM);
	}

	String shownText() {
		if (state == 2)
			return "Phí: " + channelInfo.getFeeAmount() + " x " + units + " tin nhắn\nĐã gửi: " + paidUnits + "/" + units + "\n" + text;
		return state == 1 ? FAILURES[result] : "Đang kết nối...";
	}

	protected void keyPressed(int keyCode) {
		// The codes -6, -7 and -5 are taken as left soft key, right soft key and fire. Any other
		// key maps to -1 and does nothing.
		act(keyCode == -6 ? 0 : keyCode == -7 ? 1 : keyCode == -5 ? 2 : -1);
	}

	/** GraphicsUtil.isPointOutside is true for a point inside the rect {x0, y0, x1, y1}. */
	protected void pointerPressed(int x, int y) {
		// The bar is the bottom 30 px. For example, a 240x320 screen gives a bar from y 290, split
		// at x 120.
		short w = (short) screenWidth, h = (short) screenHeight, bar = (short) (h - 30);
		act(GraphicsUtil.isPointOutside(x, y, new short[] { 0, bar, (short) (w / 2), h }) ? 0
				: GraphicsUtil.isPointOutside(x, y, new short[] { (short) (w / 2), bar, w, h }) ? 1
				: GraphicsUtil.isPointOutside(x, y, new short[] { 10, 10, (short) (w - 10), textBottom }) ? 2 : -1);
	}

	/** 0 confirm, 1 cancel, 2 open the tip's link. */
	private void act(int action) {
		// While sending, every key is ignored, cancel included.
		if (sending)
			return;
		// Cancel works in every state, including while fetching or after a failure.
		if (action == 1)
			LTSMS.setPayResult(false);
		else if (state == 2 && action == 0) {
			// This is set before the thread starts, so a second confirm cannot start another send.
			sending = true;
			new Thread(this).start();
		} else if (state == 2 && action == 2 && link != null) {
			try {
				LTSMS.midlet.platformRequest(link);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the units not yet paid, one SMS each; each one sent adds the fee to the point's current and total cost.
	 * When all are paid, the current cost is used up (as sendSMS does when it was enough) and the result is true.
	 */
	public void run() {
		int cid = LTSMS.channelId, fee = channelInfo.getFeeAmount();
		try {
			messageConnection = (MessageConnection) Connector.open("sms://" + channelInfo.getServiceNumber());
			// The loop resumes from paidUnits, so units already paid are not sent again.
			while (messageConnection != null && paidUnits < units) {
				TextMessage m = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
				m.setPayloadText(channelInfo.getServiceCode() + " " + supplierId + " " + gameId + " " + cid);
				messageConnection.send(m);
				paidUnits++;
				// The cost is saved after each SMS, so a failure part way still counts what was
				// sent.
				LTSMS.costTable.put(String.valueOf(cid), (LTSMS.getCurCost(cid) + fee) + "|" + (LTSMS.getTotalCost(cid) + fee));
				RmsStore.updateFlag("RMS_LT_SMS", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With units at 0 nothing is sent and the result is true.
		boolean paid = paidUnits >= units;
		if (paid) {
			LTSMS.resetCost(cid);
			RmsStore.updateFlag("RMS_LT_SMS", 1);
		}
		LTSMS.setPayResult(paid);
	}
}
