/*
 * Mutable latitude and longitude pair that LocationPrefs returns for the stored position.
 */
package com.syviria.tp.geolocation;

public class Coordinates {
    public double latitude;
    public double longitude;

    public Coordinates(double latitude, double longitude) {
    	this.latitude = latitude;
    	this.longitude = longitude;
    }
}
