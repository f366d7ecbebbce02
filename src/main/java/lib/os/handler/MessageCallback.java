package lib.os.handler;

import android.os.Message;

/**
 * Receives the messages of a PlusHandler on the handler's thread.
 */
public interface MessageCallback {
	void handleMessage(Message msg);
}
