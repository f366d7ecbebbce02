/*
 * Chooses which weather forecasts to show relative to the current time. getNowMillis supplies the
 * reference instant for every other method, and isValidForecast and formatHourKey are shared
 * helpers. filterValidForecasts and collectForecasts screen a list, and collectForecasts also
 * passes a matching start time into each picked ranged forecast through setDuration.
 * pickNearestForecasts and findNearestForecast each scan the list once and keep the entries
 * nearest to fixed targets today or tomorrow. Nothing is kept between calls except the DEBUG flag
 * that gates logging.
 */
package com.syviria.tp.services;

import android.util.Log;

import com.syviria.tp.AppConfig;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class WeatherSelector {
	
	private static final String TAG = "WeatherSelector";
	private static boolean DEBUG = false;
	
	
	/**
	 * The result is the current instant plus the minute remainder of the zone offset, DST
	 * included. Example: at UTC+05:30 offsetMin is 30, so the result is now plus 30 minutes; at
	 * UTC+02:00 it is 0 and the result is plain now; at UTC-03:30 Java's remainder keeps the sign,
	 * giving now minus 30 minutes.
	 */
	public static long getNowMillis (){
        Calendar cal = Calendar.getInstance ();
        TimeZone tz = cal.getTimeZone ();
        int msFromEpochGmt = tz.getRawOffset();
        boolean timeZoneInDstNow = tz.inDaylightTime(new Date());
        if ( timeZoneInDstNow ) msFromEpochGmt += tz.getDSTSavings();

        int offsetHours = (int)(msFromEpochGmt / 1000 / 60 / 60);
        int offsetMin = (int)(msFromEpochGmt / 1000 / 60 % 60);
        // Only the minute part of the zone offset is added to the local time
        cal.add(Calendar.HOUR_OF_DAY, offsetHours -offsetHours );
        cal.add(Calendar.MINUTE, offsetMin );
        return cal.getTimeInMillis();
	}
	
	
	/**
	 * Keeps, in input order, forecasts with a nonzero start time that pass isValidForecast; the
	 * input list is left as it is, and an empty input gives an empty Vector.
	 */
	public static Vector<Forecast> filterValidForecasts(ArrayList<Forecast> forecasts) {
		Vector<Forecast> pickedForecasts = new Vector<Forecast>();
		for (int i = 0; i < forecasts.size(); i++) {
			if (forecasts.get(i).getStartTime() != 0) {
				if (isValidForecast(forecasts.get(i))) {
					pickedForecasts.add(forecasts.get(i));
				}
			}
		}
		return pickedForecasts;
	}

	/**
	 * Sorts the caller's list in place with ForecastUtils.byTimeMillis, then makes one pass. Point
	 * forecasts (end time 0, positive start) that pass isValidForecast record their start under
	 * its hour key, and ranged non-daytime forecasts ending at most 86400000 ms (one day) before
	 * getNowMillis are picked. A second pass gives each picked forecast, via setDuration, the
	 * start stored under its end time's hour key.
	 */
	public static Vector<Forecast> collectForecasts(
			ArrayList<Forecast> forecasts) {
		// Maps an hour key to the start time of the first valid point forecast with that key; both
		// branches below store only when the key is absent, so after sorting the earliest entry in
		// sort order wins.
		HashMap<String, Long> firstHourForecastTimes = new HashMap<String, Long>(20);
		Vector<Forecast> pickedForecasts = new Vector<Forecast>();
		Collections.sort(forecasts, ForecastUtils.byTimeMillis);
		for (int i = 0; i < forecasts.size(); i++) {
			if ((forecasts.get(i).getEndTime() == 0) && forecasts.get(i).getStartTime() > 0) {
				if (isValidForecast(forecasts.get(i))) {
					String key = formatHourKey(forecasts.get(i).getStartTime());
					if (firstHourForecastTimes.size() == 0) {
						firstHourForecastTimes.put(key, forecasts.get(i).getStartTime());
					} else {
						if (!firstHourForecastTimes.containsKey(key)) {
							firstHourForecastTimes.put(key, forecasts.get(i)
									.getStartTime());
						}
					}
				}
			}

			// Hourly forecasts not older than one day
			if ((forecasts.get(i).getEndTime() != 0)
					&& forecasts.get(i).getEndTime() >= (getNowMillis() - 86400000L)
					&& !forecasts.get(i).isDaytime()) {
				pickedForecasts.add(forecasts.get(i));
			}
		}

		int count = pickedForecasts.size();
		if (pickedForecasts != null) {
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					// Matching goes by end hour: a ranged forecast whose end formats to the same
					// key as a point forecast's start receives that start time.
					final String hour = formatHourKey(pickedForecasts.get(i)
							.getEndTime());
					if (firstHourForecastTimes.size() > 0) {
						if (firstHourForecastTimes.containsKey(hour)){
							if (DEBUG) {
								Log.d(TAG, "setFirstGodzinowaTime key: " + hour);
								Log.d(TAG, "setFirstGodzinowaTime value: "
									+ firstHourForecastTimes.get(hour));
							}
							pickedForecasts.get(i)
									.setDuration(
											firstHourForecastTimes
													.get(hour));
						}
					}
				}
			}
		}

		if(DEBUG) {
			for (int i = 0; i < count; i++) {
				Log.d(TAG, "Returning first time forecast: " + pickedForecasts.get(i).getTimeShort());
			}
		}
		return pickedForecasts;
	}

	/**
	 * Returns either an empty Vector or three entries in the order daySeveral, night, yesterday.
	 * t1 is getNowMillis truncated to the minute, t2 is 03:00 and t3 is 01:00, on the reference
	 * day when its hour is 0 to 5 and on the next day otherwise. Example: at 14:20 t2 and t3 fall
	 * tomorrow; at 04:10 they fall today, so 03:00 is already past.
	 */
	public static Vector<Forecast> pickNearestForecasts(ArrayList<Forecast> forecasts) {

		Vector<Forecast> pickedForecasts = new Vector<Forecast>();
		Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone ();
        int msFromEpochGmt = tz.getRawOffset();
        boolean timeZoneInDstNow = tz.inDaylightTime(new Date());
        if ( timeZoneInDstNow ) msFromEpochGmt += tz.getDSTSavings();

        int offsetHours = (int)(msFromEpochGmt / 1000 / 60 / 60);
        // Each holds the time of the best entry chosen so far for its slot, with 0 meaning none
        // yet; t minus 0 is then the whole epoch distance, so the first fitting candidate beats
        // it.
        Long yesterdayDiff = (long) 0;
        Long daySeveralDiff = (long) 0;
        Long nightDiff = (long) 0;

		Calendar cal1 = Calendar.getInstance ();
		cal1.setTimeInMillis(WeatherSelector.getNowMillis());
		boolean after5 = (cal1.get(Calendar.HOUR_OF_DAY) >= 0 && cal1.get(Calendar.HOUR_OF_DAY) <= 5);
		Calendar calForDiffEvening = Calendar.getInstance();
		calForDiffEvening.setTimeInMillis(WeatherSelector.getNowMillis());
		Calendar calForDiffNight = Calendar.getInstance();
		calForDiffNight.setTimeInMillis(WeatherSelector.getNowMillis());
		Calendar calForDiffYesterday = Calendar.getInstance();
		calForDiffYesterday.setTimeInMillis(WeatherSelector.getNowMillis());

		calForDiffEvening.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), 0);

		if(after5){
			calForDiffNight.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 3, 0, 0);
			calForDiffYesterday.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 1, 0, 0);
		}else{
			calForDiffNight.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 3, 0, 0);
			calForDiffNight.add(Calendar.DAY_OF_YEAR, 1);
			calForDiffYesterday.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 1, 0, 0);
			calForDiffYesterday.add(Calendar.DAY_OF_MONTH, 1);
		}

		long t1 = calForDiffEvening.getTimeInMillis();
		long t2 = calForDiffNight.getTimeInMillis();
		long t3 = calForDiffYesterday.getTimeInMillis();


		Forecast daySeveral = null;
        Forecast yesterday = null;
        Forecast night = null;

        // Set once any entry has no start time; it then forces all three slots into the result
        // even if some are still null.
        boolean lastIsZero = false;


        for (int i = 0; i < forecasts.size(); i++) {
        		Forecast inFocus = forecasts.get(i);
            	long pT = (long) 0;
            	boolean isZero;


            	// Entries with no start time (null or 0) and entries with one follow different
            	// rules below; both are placed at pT from getTimeMillis.
            	if(inFocus.getStartTime() == null || inFocus.getStartTime() == 0){
            		lastIsZero = true;
            		isZero = true;
            		pT = forecasts.get(i).getTimeMillis();
            	}else {
            		isZero = false;
            		pT = forecasts.get(i).getTimeMillis();
            	}

            	Long evenDiff =  (t1 - daySeveralDiff);
            	Long greaterDiff = t2 - nightDiff;
            	Long yesterdayGap = t3 - yesterdayDiff;

            	Long diff = (t1 - pT);
            	long diffLate = (t2 - pT);
            	long diffYesterday = t3 - pT;



            	if (!inFocus.isDaytime()){
            		if (isZero){
            			// An entry with no start time replaces daySeveral when nearer to t1 than
            			// the current pick, and either no yesterday pick exists yet or the entry
            			// lies before t3 and farther from it than that pick. yesterdayDiff still
            			// holds the value from earlier entries here, because the yesterday block
            			// runs after.
            			if (Math.abs(diff) < Math.abs(evenDiff) && (Math.abs(diffYesterday) > Math.abs(yesterdayGap) && yesterdayDiff != 0 && diffYesterday > 0 || yesterdayDiff == 0)){
                			daySeveralDiff = pT;
                			daySeveral = forecasts.get(i);
                		}
            		}else{
            			// An entry with a start time wins if it is not after t1 and is nearer than
            			// the current pick; the first such non-daytime entry is taken outright
            			// because daySeveralDiff is still 0.
            			if ((Math.abs(diff) < Math.abs(evenDiff) &&  ( diff >= 0)  || daySeveralDiff == 0) ){
                			daySeveralDiff = pT;
                			daySeveral = forecasts.get(i);
                		}
            		}
            	}


        		if (inFocus.isDaytime()) {
            		// Daytime entries fill night: the nearest one at or before t2.
            		if (Math.abs(diffLate) < Math.abs(greaterDiff) &&  ( diffLate >= 0)){
            			nightDiff = pT;
            			night = forecasts.get(i);
            		}
        		}



        		// yesterday takes the non-daytime entry with no start time that is nearest to t3,
        		// on either side.
        		if (Math.abs(diffYesterday) < Math.abs(yesterdayGap) && !inFocus.isDaytime() && isZero) {
        			yesterdayDiff = pT;
        			yesterday = inFocus;
        		}

        } // End FOR

        // Example: if every entry has a start time but none is daytime, night stays null and the
        // result is empty.
        if(	(daySeveral != null && night != null && yesterday != null) || lastIsZero){
    		pickedForecasts.add(daySeveral);
    		pickedForecasts.add(night);
    		pickedForecasts.add(yesterday);
        }
		return pickedForecasts;
	}

	/**
	 * Runs the same scan as the daySeveral slot above, with t2 here as 01:00 today or tomorrow by
	 * the same after5 rule, and returns the single best entry. If nothing is chosen and every
	 * entry had a start time, element 0 is returned, which throws IndexOutOfBoundsException on an
	 * empty list; if some entry had no start time, null can come back.
	 */
	public static Forecast findNearestForecast(ArrayList<Forecast> forecasts) {



		Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone ();
        int msFromEpochGmt = tz.getRawOffset();
        boolean timeZoneInDstNow = tz.inDaylightTime(new Date());
        if ( timeZoneInDstNow ) msFromEpochGmt += tz.getDSTSavings();

        int offsetHours = (int)(msFromEpochGmt / 1000 / 60 / 60);
        Long daySeveralDiff = (long) 0;

		Calendar cal1 = Calendar.getInstance ();
		cal1.setTimeInMillis(WeatherSelector.getNowMillis());

		Calendar calTody = Calendar.getInstance();
		calTody.setTimeInMillis(WeatherSelector.getNowMillis());
		calTody.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), 0);
		long t1 = calTody.getTimeInMillis();

		Calendar calYesterday = Calendar.getInstance();
		calYesterday.setTimeInMillis(WeatherSelector.getNowMillis());


        boolean after5 = (cal1.get(Calendar.HOUR_OF_DAY) >= 0 && cal1.get(Calendar.HOUR_OF_DAY) <= 5);
		if(after5){
			calYesterday.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 1, 0, 0);
		}else{
			calYesterday.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 1, 0, 0);
			calYesterday.add(Calendar.DAY_OF_MONTH, 1);
		}

        long t2 = calYesterday.getTimeInMillis();


		Forecast daySeveral = null;

        boolean lastIsZero = false;

        Long yesterdayDiff = (long) 0;


        for (int i = 0; i < forecasts.size(); i++) {
        		Forecast inFocus = forecasts.get(i);
            	long pT = (long) 0;
            	boolean isZero;


            	if(inFocus.getStartTime() == null || inFocus.getStartTime() == 0){
            		lastIsZero = true;
            		isZero = true;
            		pT = forecasts.get(i).getTimeMillis();
            	}else {
            		isZero = false;
            		pT = forecasts.get(i).getTimeMillis();
            	}

            	Long diff = t1 - daySeveralDiff;
            	Long diff0 = (t1 - pT);
            	long f = (t2 - pT);
            	Long diff2 = f;
            	Long diff3 = (t2 - yesterdayDiff);



            	if (!inFocus.isDaytime()){
            		if (isZero){
            			if (Math.abs(diff0) < Math.abs(diff) && (Math.abs(diff2) > Math.abs(diff3) && yesterdayDiff != 0 && diff2 > 0 || yesterdayDiff == 0)){
                			daySeveralDiff = pT;
                			daySeveral = forecasts.get(i);
                		}
            		}else{



            			if ((Math.abs(diff0) < Math.abs(diff) &&  ( diff0 >= 0)  || daySeveralDiff == 0) ){
                			daySeveralDiff = pT;
                			daySeveral = forecasts.get(i);
                		}
            		}
            	}



        		// Records only the time of the no-start night entry nearest to t2, for the isZero
        		// test on later entries; it is not returned.
        		if (Math.abs(diff2) < Math.abs(diff3) && !inFocus.isDaytime() && isZero) {
        			yesterdayDiff = pT;
        		}

        } // End FOR


          if( (daySeveral == null) && !lastIsZero) {

        	daySeveral = forecasts.get(0);

        }
		return daySeveral;
	}


	/**
	 * Accepts a forecast only if its formatted start begins with 00:, 03:, 06:, 09:, 12:, 15:, 18:
	 * or 21:, it is not daytime, and its start is no older than AppConfig.RefreshMode.period
	 * before getNowMillis.
	 */
	private static boolean isValidForecast(Forecast f) {
		String d = Forecast.formatTime(f.getStartTime());
		boolean giveItTry = false;
		 if((d.startsWith("03:") || d.startsWith("06:") || d.startsWith("09:")) ||  (d.startsWith("12:") || d.startsWith("15:") || d.startsWith("18:")) ||  (d.startsWith("21:") || d.startsWith("00:"))){
              giveItTry  = true;
          }

		return ((f.getStartTime() >= (getNowMillis() - AppConfig.RefreshMode.period)) && !f.isDaytime() && giveItTry);
	}

	/**
	 * Two times share a key exactly when Forecast.hourFormat renders them the same.
	 */
	private static String formatHourKey(Long f) {
		return Forecast.hourFormat.format(new Date(f));

	}

}
