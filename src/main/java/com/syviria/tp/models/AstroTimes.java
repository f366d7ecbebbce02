/*
 * Holds sunrise, sunset, moonrise and moonset timestamps plus day and night lengths; logAstroTimes
 * writes each one to the debug log, and isEmpty tells whether nothing was filled in.
 */
package com.syviria.tp.models;

import android.util.Log;

import com.syviria.tp.device.AppUtils;

public class AstroTimes {
	
	public Long sunrise,sunset;
	public Long moonrise,moonset;
	public Integer dayLength,nightLength;
	
	/**
	 * The instance passed in must be non-null, since every field is read from it.
	 */
	public static void logAstroTimes(AstroTimes t, final String TAG) {
		Log.d(TAG, "------------------------");
		Log.d(TAG, "vrcSunrise: "+t.sunrise); AppUtils.logDateDebug(t.sunrise, TAG);
		Log.d(TAG, "vrcSunset: "+t.sunset); AppUtils.logDateDebug(t.sunset, TAG);
		Log.d(TAG, "vrcMoonrise: "+t.moonrise); AppUtils.logDateDebug(t.moonrise, TAG);
		Log.d(TAG, "vrcMoonset: "+t.moonset); AppUtils.logDateDebug(t.moonset, TAG);
		Log.d(TAG, "vrcDayLength: "+t.dayLength);
		Log.d(TAG, "vrcNightLenght: "+t.nightLength);
	}
	
	/**
	 * True only when all six fields are null, or all six equal zero; a mix of nulls and zeros, or
	 * any non-zero value, gives false.
	 */
	public boolean isEmpty() {
		return ( (sunrise==null && sunset==null && moonrise==null && moonset==null) &&
				(dayLength==null && nightLength==null)) ||
				( (Long.valueOf(0L).equals(sunrise) && Long.valueOf(0L).equals(sunset) &&
				   Long.valueOf(0L).equals(moonrise) && Long.valueOf(0L).equals(moonset)) &&
				  (Integer.valueOf(0).equals(dayLength) && Integer.valueOf(0).equals(nightLength)) );
	}
	
}
