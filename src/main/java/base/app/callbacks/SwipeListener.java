package base.app.callbacks;

/**
 * Hears the page a SwipeLayout settles on.
 */
public interface SwipeListener {

	void onPageChanged(int position);
}
