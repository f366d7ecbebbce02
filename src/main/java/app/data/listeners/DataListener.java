package app.data.listeners;

import com.syviria.tp.models.TypedItem;

/**
 * Hears a load: its start, its end, and the data it delivers.
 */
public interface DataListener {

	void onLoadStarted();

	void onLoadFinished(boolean success);

	void onDataLoaded(TypedItem item);
}
