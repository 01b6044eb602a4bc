package com.garsario.channel;

final class ScreenRefresher {
	static void refresh() { }
}
