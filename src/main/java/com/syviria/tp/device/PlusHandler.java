package com.syviria.tp.device;

import android.os.Handler;
import android.os.Message;

import lib.os.handler.MessageCallback;

/**
 * A Handler on the Looper of the thread that creates it; every message goes to its callback.
 */
public class PlusHandler extends Handler {

	private volatile MessageCallback callback;

	public PlusHandler(MessageCallback callback) {
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageCallback cb = callback;
		if (cb != null) {
			cb.handleMessage(msg);
		}
	}

	/**
	 * Drops the pending messages and the callback; later messages are ignored.
	 */
	public void release() {
		removeCallbacksAndMessages(null);
		callback = null;
	}
}
