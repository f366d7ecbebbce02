package app.data.listeners;

import com.syviria.tp.models.Location;

/**
 * Hears that a location left the app's list.
 */
public interface LocationRemovedListener {

	void onLocationRemoved(Location location);
}
