package com.garsario.channel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;

final class SmsPayCanvas extends Canvas {
	static int amount, units, paidUnits;
	static ChannelInfo channelInfo;
	static int screenWidth, screenHeight;
	static MessageConnection messageConnection;
	int state;

	SmsPayCanvas(ChannelInfo info, int supplierId, int gameId, int amount, String tip) { }
	static void handleChannelEnd(SmsPayCanvas canvas, byte result) { }
	static void startFetch(ChannelInfo info, boolean a, boolean b, GetChannelListener listener) { }
	static boolean isFetchDone() { return false; }
	static void reset() { }
	protected void paint(Graphics g) { }
}
