/*
 * Public SMS billing API. initSMSInfo must run first to build the shared ChannelInfo. sendSMS
 * either uses up a recorded cost for a billing point or shows SmsPayCanvas and blocks in a repaint
 * loop until setPayResult is called, then returns to the caller's screen. costTable maps a billing
 * point ID string to "current|total". getSMSChannel, isNeedInitChannel and drawGetSMSChannel drive
 * fetching the channel data.
 */
package com.garsario.channel;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

/**
 * 短信计费类
 * 
 */
public class LTSMS {
	private static ChannelInfo channelInfo;
	private static int supplierId;
	private static int gameId;
	private static boolean payResult;
	private static boolean payDone;
	static Hashtable costTable;
	static int channelId;
	static MIDlet midlet;
	private static GetChannelListener channelListener;

	/**
	 * 初始化短信信息 需要在调用其他方法前调用
	 * 
	 * @throws IllegalArgumentException
	 *             1.供应商ID为null或长度不为3,2.游戏ID为null或长度不为3,3.渠道ID为null或长度不为7
	 */
	public static void initSMSInfo(String spid, String gid, String cid,
			int suppId, int gaid) throws IllegalArgumentException {
		if (spid == null || spid.length() != 3 || gid == null
				|| gid.length() != 3 || cid == null || cid.length() != 7)
			throw new IllegalArgumentException();
		channelInfo = new ChannelInfo(cid, spid, gid);
		// Reading the resource here gives isRefreshNeeded a value before any fetch.
		channelInfo.loadFromResource();
		supplierId = suppId;
		gameId = gaid;
		RmsStore.setFlag("RMS_LT_SMS", 1);
	}

	/**
	 * 尝试发送短信. 当该计费点已有的消费额不小于amount时直接返回true,否则显示计费页面并等待结果
	 * 
	 * @param midlet
	 *            1.不能为null
	 * @param returnToPage
	 *            2.不能为null
	 * @param cid
	 *            3.不能小于0
	 * @param amount
	 *            4.至少需要大于0
	 * @param tip
	 * @return boolean 返回是否已经成功购买商品
	 * @throws IllegalArgumentException 
	 * 1.当midlet为null 2.returnToPage为null 3.cid小于0 4.amount小于等于0
	 */
	public static boolean sendSMS(MIDlet midlet, Displayable returnToPage,
			int cid, int amount, String tip) throws IllegalArgumentException {
		LTSMS.midlet = midlet;
		if (midlet == null || returnToPage == null || cid < 0 || amount <= 0)
			throw new IllegalArgumentException();
		RmsStore.setFlag("RMS_LT_SMS", 1);
		int cost = getCurCost(cid);
		// When the recorded current cost covers the amount, the method waits 250 ms, sets current
		// to zero while keeping the total, and returns true without showing the pay screen.
		if (cost >= amount) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			resetCost(cid);
			RmsStore.updateFlag("RMS_LT_SMS", 1);
			return true;
		}
		// Kept so GetChannelEndHandler can look up this billing point's current cost.
		LTSMS.channelId = cid;
		SmsPayCanvas payCanvas = new SmsPayCanvas(channelInfo, supplierId,
				gameId, amount, tip);
		Display.getDisplay(LTSMS.midlet).setCurrent(payCanvas);
		// Cleared before the loop, which ends only when setPayResult sets payDone.
		payResult = false;
		payDone = false;
		while (!payDone) {
			ScreenRefresher.refresh();
			long start = System.currentTimeMillis();
			payCanvas.repaint();
			payCanvas.serviceRepaints();
			// Aims at about 50 ms per frame: if repainting took 20 ms it sleeps 30 ms; if it took
			// longer, it does not sleep.
			long sleepTime = 50 + start - System.currentTimeMillis();
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Display.getDisplay(LTSMS.midlet).setCurrent(returnToPage);
		SmsPayCanvas.reset();
		return payResult;
	}

	static void setPayResult(boolean result) {
		payResult = result;
		payDone = true;
	}

	/**
	 * 获取该计费点当前的消费数额
	 * 
	 * @param cid
	 * @return int 当没有记录时返回0
	 */

	public static int getCurCost(int cid) {
		if (costTable == null || costTable.size() == 0)
			return 0;
		String data = (String) costTable.get(String.valueOf(cid));
		if (data == null)
			return 0;
		// A record of "300|900" gives 300 here and 900 from getTotalCost(int).
		return Integer.parseInt(data.substring(0, data.indexOf("|")));
	}

	/**
	 * 获取该计费点的累计消费数额
	 */
	public static int getTotalCost(int cid) {
		if (costTable == null || costTable.size() == 0)
			return 0;
		String data = (String) costTable.get(String.valueOf(cid));
		if (data == null)
			return 0;
		return Integer.parseInt(data.substring(data.indexOf("|") + 1));
	}

	/**
	 * 获取所有计费点的累计消费数额
	 */
	public static int getTotalCost() {
		if (costTable == null || costTable.size() == 0)
			return 0;
		int total = 0;
		Enumeration e = costTable.keys();
		String cid;
		while (e.hasMoreElements()) {
			cid = (String) e.nextElement();
			String data = (String) costTable.get(cid);
			// A missing value makes the whole sum 0, not a partial total.
			if (data == null)
				return 0;
			total += Integer.parseInt(data.substring(data.indexOf("|") + 1));
		}
		return total;
	}

	static void resetCost(int cid) {
		int total = getTotalCost(cid);
		// Keeps the total and zeroes the current cost: "300|900" becomes "0|900".
		costTable.put(String.valueOf(cid), new StringBuffer(String.valueOf(0))
				.append('|').append(total).toString());
	}
	
	public static MessageConnection getConn() {
		return SmsPayCanvas.messageConnection;
	}
	/**
	 * 尝试从渠道服务器端获取渠道信息
	 */
	public static final void getSMSChannel(GetChannelListener listener) {
		// The listener is saved so drawGetSMSChannel can report to it.
		channelListener = listener;
		SmsPayCanvas.startFetch(channelInfo, false, false, listener);
	}
	/**
	 * 是否需要获取渠道信息
	 */
	public static final boolean isNeedInitChannel() {
		// No fetch is needed when the bundled resource has fee data or a stored record was paid
		// within 24 hours.
		if(channelInfo != null && !channelInfo.isRefreshNeeded())
			return false;
		ChannelInfo info =  RmsStore.loadChannelInfo();
		if(info != null  && info.isPaidRecently())
			return false;
		return true;
	}
	/**
	 * 绘制获取渠道信息时的提示界面
	 */
	public static final void drawGetSMSChannel(Graphics g,int screenWidth,int screenHeight) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0);
		g.fillRect(0,screenHeight - 80,screenWidth,80);
		// Measured only for its height, p[1], which centres the single line in the 80-pixel bar.
		int[] p = GraphicsUtil.layoutText(g,"免费联网验证是否为最新",5,0,screenWidth - 10,screenHeight,0xff0000);
		g.setColor(0xffffff);
		g.drawString("免费联网验证是否为最新",screenWidth / 2,screenHeight - 80 + p[1] / 2,Graphics.HCENTER | Graphics.TOP);
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0xffffff);
		g.drawString("Xác nhận",5,screenHeight - 5,Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("Hủy bỏ",screenWidth - 5,screenHeight - 5,Graphics.RIGHT | Graphics.BOTTOM);
		// Calls the listener with 1 on every draw while the fetch is done, not only once.
		if(SmsPayCanvas.isFetchDone())
			channelListener.onGetChannelEnd((byte) 1);
	}
}
