/*
 * Static helpers that keep geolocation state in private SharedPreferences files: the last stored
 * position, the last resolved city, whether a geolocation dialog has been shown, and whether
 * geolocation is enabled in settings. Each method opens its preferences file through the
 * PogodaProcess application context, and each write uses commit, which stores the change before
 * returning. hasLocationMoved combines the enabled flag, the stored position and the passive
 * provider's last fix, using the receiver's distance threshold.
 */
package com.syviria.tp.geolocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City;

public class LocationPrefs {
    public static final String POSITION_PREFS_NAME = "PREFS_NAME_LAST_POSITION";
    
    public static final String POSITION_LATITUDE_KEY = "PREFS_KEY_LAST_POSITION_LATITUDE";

    public static final String POSITION_LONGITUDE_KEY = "PREFS_KEY_LAST_POSITION_LONGITUDE";

    public static final String CITY_PREFS_NAME = "PREFS_NAME_LAST_CITY";
    
    public static final String CITY_ID_KEY = "PREFS_KEY_LAST_CITY_ID";
    
    public static final String CITY_NAME_KEY = "PREFS_KEY_LAST_CITY_NAME";
    
    public static final String CITY_STATE_KEY = "PREFS_KEY_LAST_CITY_STATE";

    public static final String CITY_COUNTRY_KEY = "PREFS_KEY_LAST_CITY_COUNTRY";
    
    public static final String GEO_DIALOG_PREFS_NAME = "PREFS_NAME_GEO_DIALOG_SHOWN";
    
    public static final String GEO_DIALOG_SHOWN_KEY = "PREFS_KEY_GEO_DIALOG_SHOWN";

    public static final String GEOLOCATION_SETTINGS_PREFS_NAME = "PREFS_NAME_GEOLOCATION_SETTINGS_ACTIVE";
    
    public static final String GEOLOCATION_SETTINGS_ACTIVE_KEY = "PREFS_KEY_GEOLOCATION_SETTINGS_ACTIVE";

    /**
     * Doubles are saved as their raw IEEE 754 bits in long entries because SharedPreferences has
     * no double type; loadLastPosition reverses this with longBitsToDouble.
     */
    public static void saveLastPosition(double latitude, double longitude) {
    	 // Mode 0 is Context.MODE_PRIVATE.
    	 SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(POSITION_PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putLong(POSITION_LATITUDE_KEY, Double.doubleToLongBits(latitude));
         editor.putLong(POSITION_LONGITUDE_KEY, Double.doubleToLongBits(longitude));
         editor.commit();
    }
    
    public static Coordinates loadLastPosition() {
    	SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(POSITION_PREFS_NAME, 0);
        // A missing key yields 0 bits, which decode to 0.0; callers read a zero coordinate as no
        // stored position.
        double latitude = Double.longBitsToDouble(settings.getLong(POSITION_LATITUDE_KEY,0 ));
        double longitude = Double.longBitsToDouble(settings.getLong(POSITION_LONGITUDE_KEY, 0));
        return new Coordinates(latitude, longitude);
    }
    
    /**
     * Writes the city's id, name, state and country; the active flag is not saved.
     */
    public static void saveLastCity(City city) {
    	SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(CITY_PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CITY_ID_KEY, city.getId());
        editor.putString(CITY_NAME_KEY, city.getName());
        editor.putString(CITY_STATE_KEY, city.getState());
        editor.putString(CITY_COUNTRY_KEY, city.getCountry());
        editor.commit();
    }
    
    public static City loadLastCity() {
    	SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(CITY_PREFS_NAME, 0);
    	int id = settings.getInt(CITY_ID_KEY, 0);
        String name = settings.getString(CITY_NAME_KEY, "");
        String state = settings.getString(CITY_STATE_KEY, "");
        String country = settings.getString(CITY_COUNTRY_KEY, "");
        // Missing entries give id 0 and empty strings, so a never-saved city fails City.isValid;
        // the returned city is always marked active.
        return new City(Integer.valueOf(id), name, state, country, true);
    }

    public static void setGeoDialogShown(boolean shown) {
        SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(GEO_DIALOG_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GEO_DIALOG_SHOWN_KEY, shown);
        editor.commit();
    }
    
    /**
     * False until setGeoDialogShown(true) has been committed.
     */
    public static boolean isGeoDialogShown() {
        SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(GEO_DIALOG_PREFS_NAME, 0);
        return settings.getBoolean(GEO_DIALOG_SHOWN_KEY, false);
    }	
	
    public static void setGeolocationSettingsActive(boolean active) {
        SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(GEOLOCATION_SETTINGS_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GEOLOCATION_SETTINGS_ACTIVE_KEY, active);
        editor.commit();
    }
    
    public static boolean isGeolocationSettingsActive() {
        SharedPreferences settings = PogodaProcess.getInstance().getApplicationContext().getSharedPreferences(GEOLOCATION_SETTINGS_PREFS_NAME, 0);
        // Geolocation counts as disabled until it has been explicitly enabled.
        return settings.getBoolean(GEOLOCATION_SETTINGS_ACTIVE_KEY, false);
    }	
    
	/**
	 * True only when geolocation is enabled in settings, a passive fix exists, a position is
	 * stored, and the two lie at least MIN_DISTANCE_M (500 m) apart. Unlike the receiver, this
	 * method never writes the stored position.
	 */
	public static boolean hasLocationMoved() {
		if (!isGeolocationSettingsActive()) return false;
		
		boolean ret = false;
		
		LocationManager locationManager = (LocationManager) PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	    android.location.Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	    android.location.Location cachedLocation = new android.location.Location("LastLocation");
	    Coordinates cachedCoords = LocationPrefs.loadLastPosition();
	    
	    if (lastLocation != null && cachedCoords.latitude != 0 && cachedCoords.longitude != 0) {	    	
	    	cachedLocation.setLatitude(cachedCoords.latitude);
	    	cachedLocation.setLongitude(cachedCoords.longitude);			
	    
	    	float distance = lastLocation.distanceTo(cachedLocation);
	    	if (distance >= LocationIntentReceiver.MIN_DISTANCE_M) {
	    		ret = true;
	    	}
	    }
	    
	    return ret;
	}
}
