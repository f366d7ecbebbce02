package app.data.listeners;

import com.syviria.tp.models.IconInfo;

/**
 * Hears that one news article (asked for by its id) has arrived; null when it could not be had.
 */
public interface NewsListener {

	void onNewsItem(IconInfo item);
}
