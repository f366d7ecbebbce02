package app.data.listeners;

/**
 * Hears that an action on the locations (a selection, a sort, an add) has completed.
 */
public interface LocationActionListener {

	void onComplete();
}
