package com.syviria.tp.update;

/**
 * Hears the end of an update check: true when the update dialog was shown. It is also the price
 * refresh callback, since the price comes with the update document.
 */
public interface UpdateCallback {

	void onResult(boolean shown);
}
