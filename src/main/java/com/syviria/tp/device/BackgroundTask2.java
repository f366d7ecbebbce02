package com.syviria.tp.device;

import android.os.AsyncTask;

import app.data.listeners.DataListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * The loaders' task: the work in computeHours on a background thread, between the listener's
 * onLoadStarted and onLoadFinished(true). The listener is held weakly.
 */
public abstract class BackgroundTask2<P, Pr, R> extends AsyncTask<P, Pr, R> {

	public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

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

	public BackgroundTask2<P, Pr, R> executeOn(Executor executor) {
		executeOnExecutor(executor);
		return this;
	}
}
