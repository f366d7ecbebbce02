package com.syviria.framework.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * A Handler running on a thread of its own. {@link #create} starts the thread and hands the
 * handler to the dispatcher as a Message with what == Integer.MIN_VALUE and obj == handler.
 */
public class ThreadMessageHandler extends Handler {

	private final String name;
	private final boolean debug;
	private MessageDispatcher dispatcher;

	private ThreadMessageHandler(HandlerThread thread, String name, boolean debug, MessageDispatcher dispatcher) {
		super(thread.getLooper());
		this.name = name;
		this.debug = debug;
		this.dispatcher = dispatcher;
	}

	public static ThreadMessageHandler create(String name, boolean debug, MessageDispatcher dispatcher) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		ThreadMessageHandler handler = new ThreadMessageHandler(thread, name, debug, dispatcher);
		handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE, handler));
		return handler;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageDispatcher current = dispatcher;
		if (current != null) {
			current.onHandleMessage(msg);
		} else if (debug) {
			Log.d(name, "message after invalidate: " + msg.what);
		}
	}

	/** Drops pending messages, detaches the dispatcher and ends the thread. */
	public void invalidate() {
		dispatcher = null;
		removeCallbacksAndMessages(null);
		getLooper().quitSafely();
	}
}
