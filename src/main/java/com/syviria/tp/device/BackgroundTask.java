package com.syviria.tp.device;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The app's AsyncTask: work in doInBackground, the result on the main thread in onPostExecute.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

	public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	/** The names of AsyncTask.Status, for comparing by name. */
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	@SuppressWarnings("unchecked")
	public BackgroundTask<P, Pr, R> executeOn(Executor executor) {
		executeOnExecutor(executor, (P[]) null);
		return this;
	}
}
