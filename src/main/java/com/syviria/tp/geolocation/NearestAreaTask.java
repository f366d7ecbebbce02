/*
 * Resolves the City nearest to the device's last passive location fix off the main thread and
 * hands it to an optional listener. doInBackground runs fetchNearestArea on a background thread,
 * and onPostExecute then runs deliverResult on the main thread with that result.
 */
package com.syviria.tp.geolocation;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City;

public class NearestAreaTask extends AsyncTask<Void, Void, City> {
    private NearestAreaListener listener = null;
    
    private static final String TAG = "GetNearestAreaTask";

    private static final boolean DEBUG = false;

	public NearestAreaTask() {
	}
	
	public void setListener(NearestAreaListener listener) {
		this.listener = listener;
	}
	
    @Override
    protected City doInBackground(Void... params) {
    	return fetchNearestArea(params);
    }

    @Override
    protected void onPostExecute(City result) {
    	deliverResult(result);
    }
	
	protected City fetchNearestArea(Void... params) {
		City nearestCity = null;
		
		LocationManager locationManager = (LocationManager) PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	    android.location.Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    
	    // With no fix, or with a zero coordinate, the lookup is skipped and null is delivered.
	    if (lastLocation != null && lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
            nearestCity = PogodaProcess.dataManager.getSettings().getNearestArea(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

		return nearestCity;
	}

	protected void deliverResult(City data) {
		// The listener is read at delivery time, so it may be set after execute; any exception it
		// throws is swallowed.
		if (listener != null) try {
			listener.onAreaResolved(data);
		} catch (Exception ex) {
		}
		super.onPostExecute(data);
	}
}
