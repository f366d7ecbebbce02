package app.ui.listener;

/**
 * Hears a SwipeLayout move to another page.
 */
public interface SwipeListener {

	void onPageChanged(int page);
}
