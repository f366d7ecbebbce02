package com.syviria.tp.device;

import java.lang.ref.WeakReference;

import app.data.listeners.DataListener;

/**
 * A BackgroundTask for a data load: computeHours runs in the background and onResult on the main
 * thread. The listener, held weakly, hears the start and the end of the load.
 */
public abstract class BackgroundTask2<P, Pr, R> extends BackgroundTask<P, Pr, R> {

	protected final String tag;
	protected final WeakReference<DataListener> listenerReference;

	public BackgroundTask2(String tag, DataListener listener) {
		this.tag = tag;
		this.listenerReference = new WeakReference<DataListener>(listener);
	}

	protected abstract R computeHours(P... params);

	protected abstract void onResult(R result);

	@Override
	protected void onPreExecute() {
		DataListener listener = listenerReference.get();
		if (listener != null) {
			listener.onLoadStarted();
		}
	}

	@Override
	protected R doInBackground(P... params) {
		return computeHours(params);
	}

	@Override
	protected void onPostExecute(R result) {
		onResult(result);
		DataListener listener = listenerReference.get();
		if (listener != null) {
			listener.onLoadFinished(true);
		}
	}
}
