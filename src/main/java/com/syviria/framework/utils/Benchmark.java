package com.syviria.framework.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Prosty pomiar czasu: zbiera kolejne znaczniki i wypisuje do logów odstępy między nimi.
 */
public class Benchmark
{

	//
	// Constants
	//

	private static final String TAG = "Benchmark";
	private static final boolean LOGGING = BuildFlags.BENCHMARK_LOGGING;
	private static final long ZERO = 0L;

	//
	// Members
	//

	private boolean finished;

	/**
	 * Znaczniki do obejmowania ścieżki wykonania algorytmu.
	 */
	private List<Mark> marks = new ArrayList<Mark>();

	//
	// Functions
	//

	/**
	 * Dodaje znacznik z bieżącym czasem, o ile pomiar nie został zakończony.
	 * @param tag Tag pozwalający identyfikować poszczególne znaczniki.
	 * @param threadId Identyfikator wątku.
	 */
	public synchronized void mark(final String tag, final long threadId)
	{
		if (!finished && marks != null)
		{
			marks.add(new Mark(tag, threadId, SystemClock.elapsedRealtime()));
		}
	}

	/**
	 * Kończy pomiar i wypisuje do logów całkowity czas oraz odstępy między znacznikami.
	 * @param msg Komunikat wypisywany przed wynikami.
	 */
	public synchronized void finish(String msg)
	{
		try
		{
			finished = true;

			final long duration = getDuration();

			if (duration > ZERO)
			{
				// czas pierwszego znacznika
				long previous = marks.get(0).timestamp;

				if (LOGGING)
				{
					Log.d(TAG, msg);

					Log.d(TAG, "duration: " + duration);

					// wyliczanie każdego czasu
					for (Mark mark : marks)
					{
						final long timestamp = mark.timestamp;
						Log.d(TAG, "+" + (timestamp - previous) + " NAME=" + mark.name + " THREAD=" + mark.threadId);
						previous = timestamp;
					}
				} // if (LOGGING)
			}
		}
		catch (Throwable err)
		{
			if (LOGGING)
			{
				Log.e(TAG, "error", err);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (!finished)
		{
			finish("Zagubiony benchmark :(");
			if (LOGGING)
			{
				Log.e(TAG, "Nie wywołano metody finish na benchmarku!");
			}
		}

		if (marks != null)
		{
			marks.clear();
			marks = null;
		}

		super.finalize();
	}

	protected long getDuration()
	{
		// czas od pierwszego do ostatniego znacznika
		if (marks != null && marks.size() >= 2)
		{
			final long begin = marks.get(0).timestamp;
			final long end = marks.get(marks.size() - 1).timestamp;
			return end - begin;
		}
		else
		{
			return 0;
		}

	}

	//
	// Object  private class
	//

	private static class Mark
	{

		public Mark(final String name, final long threadId, final long timestamp)
		{
			this.name = name;
			this.threadId = threadId;
			this.timestamp = timestamp;
		}

		public String name;
		public long threadId;
		public long timestamp;
	}

}
