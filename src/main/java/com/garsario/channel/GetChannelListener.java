package com.garsario.channel;

/**
 * startFetch calls this on its own worker thread, not on the event thread.
 */
public interface GetChannelListener {
	/** 0: the channel info came; 1: server down or no answer (or none in time), 2: network not allowed, 3: other error. */
	void onGetChannelEnd(byte result);
}
