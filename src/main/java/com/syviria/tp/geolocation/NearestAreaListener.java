/*
 * Callback that receives the City resolved for the current location, possibly null.
 */
package com.syviria.tp.geolocation;

import com.syviria.tp.models.City;

public interface NearestAreaListener {
	public void onAreaResolved(City city);
}
