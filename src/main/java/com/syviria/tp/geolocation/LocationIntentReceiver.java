/*
 * Reacts to passive location fixes by comparing the device's last known position with a position
 * stored in LocationPrefs and, when nothing is stored yet or the device has moved far enough,
 * requesting a refresh. startLocationUpdates registers a broadcast PendingIntent with the passive
 * provider, and each delivered broadcast runs onReceive. Before Android O the refresh goes to
 * RefreshService through startService; from O on a periodic RefreshJobService job is scheduled
 * instead, carrying the same action and coordinates as extras. The stored position is state shared
 * with LocationPrefs.hasLocationMoved, which uses the same distance threshold.
 */
package com.syviria.tp.geolocation;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.PersistableBundle;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.services.RefreshJobService;
import com.syviria.tp.services.RefreshService;

/**
 * Receiver odbierajacy zmiany pozycji od dostawcy LocationManager.PASSIVE_PROVIDER.
 */
public class LocationIntentReceiver extends BroadcastReceiver {
	/**
	 * Distance in metres, used both as the passive provider's minimum update distance and as the
	 * movement onReceive and LocationPrefs.hasLocationMoved need before they report a change.
	 */
	public static final float MIN_DISTANCE_M = 500;
	
	/**
	 * Minimum time between passive updates: 30000 ms, that is 30 seconds.
	 */
	public static final int MIN_TIME_MS = 30000;
    
    /**
     * Action of the broadcast Intent wrapped in the PendingIntent; onReceive does not check which
     * action it received.
     */
    public static final String LOCATION_CHANGED_ACTION = "com.syviria.tp.geolocation.SYSTEM_LOCATION_CHANGED_INTENT";

    private static final String TAG = "LocationIntentReceiver";
	
	private static final boolean DEBUG = false;

	/**
	 * Przy odbiorze geopozycji:
	 * <ul>
	 * <li>oblicza odleglosc od zapamietanej pozycji
	 * <li>jesli odleglosc przekracza okreslona ilosc metrow, zleca odswiezenie (RefreshService lub RefreshJobService)
	 * <li>jesli brak zapamietanej pozycji, zapamietuje biezaca pozycje i zleca odswiezenie
	 * </ul>
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LocationManager locationManager = (LocationManager) PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	    // The position comes from the passive provider's last known fix, not from the received
	    // intent's extras, and is null when no fix exists.
	    android.location.Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    android.location.Location cachedLocation = new android.location.Location("LastLocation");
	    // Unset preferences decode to 0.0, so a zero latitude or longitude below means no position
	    // has been stored.
	    Coordinates cachedCoords = LocationPrefs.loadLastPosition();
	    
	    if (lastLocation != null && cachedCoords.latitude != 0 && cachedCoords.longitude != 0) {	    	
	    	cachedLocation.setLatitude(cachedCoords.latitude);
	    	cachedLocation.setLongitude(cachedCoords.longitude);
	    } else if (lastLocation == null || lastLocation.getLatitude() == 0 || lastLocation.getLongitude() == 0) {
	    	// No usable fix (null or a zero coordinate) and nothing stored to compare with, so
	    	// nothing is saved or refreshed.
	    	return;
	    } else {
	    	// First usable fix with no stored position: it is remembered and a refresh is
	    	// requested without a distance check.
	    	LocationPrefs.saveLastPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
	    	 
	    	// Start the service and do the work in the service.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {	
	    		Intent cachedPositionIntent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
		    	cachedPositionIntent.setAction("com.syviria.tp.geolocation.ACTION_POSSIBLE_GEOLOCATION_CHANGE");
		    	cachedPositionIntent.putExtra("LATITUDE", lastLocation.getLatitude());
		    	cachedPositionIntent.putExtra("LONGITUDE", lastLocation.getLongitude());		    	
		    	PogodaProcess.getInstance().startService(cachedPositionIntent);
		    } else {
		    	ComponentName serviceComponent = new ComponentName(context, RefreshJobService.class);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putString("com.syviria.tp.widget.intent.action.ACTION", "com.syviria.tp.geolocation.ACTION_POSSIBLE_GEOLOCATION_CHANGE");
				bundle.putDouble("LATITUDE", lastLocation.getLatitude());
				bundle.putDouble("LONGITUDE", lastLocation.getLongitude());
				
				// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the job's repeat interval.
				long delay = 24 * 60 * 60 * 1000l;
				// A fixed job id, so scheduling again replaces any pending job with that id
				// instead of adding a second one.
				JobInfo.Builder builder = new JobInfo.Builder(123456789, serviceComponent).setPeriodic(delay).setExtras(bundle);
				JobInfo b = builder.build();
				JobScheduler scheduler = (JobScheduler)PogodaProcess.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				scheduler.schedule(b);
		    }
	    	
	    	return;
	    }
	    
	    // Distance is measured from the stored position, which this method does not overwrite
	    // after refreshing, so later fixes are compared with the same saved point. A fix 499 m
	    // away triggers nothing; 500 m or more triggers a refresh.
	    float distance = lastLocation.distanceTo(cachedLocation);
	    if (distance >= MIN_DISTANCE_M) {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {		    	
		    	// Start the service and do the work in the service.
		    	Intent locationIntent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
		    	locationIntent.setAction("com.syviria.tp.geolocation.ACTION_POSSIBLE_GEOLOCATION_CHANGE");
		    	locationIntent.putExtra("LATITUDE", lastLocation.getLatitude());
		    	locationIntent.putExtra("LONGITUDE", lastLocation.getLongitude());		    	
		    	PogodaProcess.getInstance().startService(locationIntent);
	    	} else {
	    		ComponentName serviceComponent = new ComponentName(context, RefreshJobService.class);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putString("com.syviria.tp.widget.intent.action.ACTION", "com.syviria.tp.geolocation.ACTION_POSSIBLE_GEOLOCATION_CHANGE");
				bundle.putDouble("LATITUDE", lastLocation.getLatitude());
				bundle.putDouble("LONGITUDE", lastLocation.getLongitude());
				
				long delay = 24 * 60 * 60 * 1000l;
				JobInfo.Builder builder = new JobInfo.Builder(123456789, serviceComponent).setPeriodic(delay).setExtras(bundle);
				JobInfo b = builder.build();
				JobScheduler scheduler = (JobScheduler)PogodaProcess.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				scheduler.schedule(b);
	    	}
	    }
	}
	
	/**
	 * Repeated calls leave one registration: FLAG_NO_CREATE returns null instead of creating the
	 * PendingIntent, and a match needs the same action and request code 0.
	 */
	public static void startLocationUpdates() {
		
		Intent systemGeoServicesIntent = new Intent(LOCATION_CHANGED_ACTION);
		
		LocationManager locationManager = (LocationManager) PogodaProcess.getInstance().getSystemService(Context.LOCATION_SERVICE);
		
		// rejestracja tylko wtedy, gdy PendingIntent jeszcze nie istnieje
		if (PendingIntent.getBroadcast(PogodaProcess.getInstance().getApplicationContext(), 0, systemGeoServicesIntent, PendingIntent.FLAG_NO_CREATE) == null) {
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, PendingIntent.getBroadcast(PogodaProcess.getInstance().getApplicationContext(), 0, systemGeoServicesIntent, 0));
		}
	}
}
