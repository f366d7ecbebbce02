package com.syviria.framework.utils.thread;

import android.os.Message;

/**
 * Receives the messages of a {@link ThreadMessageHandler} on its own thread. The first message
 * has what == Integer.MIN_VALUE and carries the handler itself in obj.
 */
public interface MessageDispatcher {

	void onHandleMessage(Message msg);
}
