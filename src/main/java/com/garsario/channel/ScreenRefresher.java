package com.garsario.channel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ScreenRefresher {
	/** Takes the screen size from what is shown, for SmsPayCanvas's layout and GraphicsUtil's clip. */
	static void refresh() {
		// LTSMS.midlet must be set before this runs.
		Displayable shown = Display.getDisplay(LTSMS.midlet).getCurrent();
		// While nothing is shown, the old size stays.
		if (shown != null) {
			SmsPayCanvas.screenWidth = shown.getWidth();
			SmsPayCanvas.screenHeight = shown.getHeight();
		}
	}
}
