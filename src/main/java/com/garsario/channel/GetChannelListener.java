package com.garsario.channel;

public interface GetChannelListener {
	void onGetChannelEnd(byte result);
}
