package com.garsario.channel;

final class RmsStore {
	static ChannelInfo loadChannelInfo() { return null; }
	static void saveChannelInfo(ChannelInfo info) { }
	static void setFlag(String store, int id) { }
	static void updateFlag(String store, int id) { }
}
