/*
 * Shared helpers for forecast lists: comparators ordering Forecast objects by effective time,
 * start time or end time, a start-of-today calculation used to find the TimedItem stamped with
 * today's midnight, and a copier for location lists. The overloaded logging helpers walk a list,
 * vector or map and pass each Location to logLocation.
 */
package com.syviria.tp.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class ForecastUtils {
	
	/**
	 * Ascending by getTimeMillis, with null forecasts placed after every non-null one, so nulls
	 * gather at the end of a sorted list.
	 */
	public static final Comparator<Forecast> byTimeMillis = new Comparator<Forecast>() { 
		public int compare(Forecast obj1, Forecast obj2) {
			return compareByEffectiveTime (obj1, obj2);
		}
		public int compareByEffectiveTime(Forecast obj1, Forecast obj2) {
			if(obj1==null && obj2==null) {
				return 0;
			} else if(obj1==null) {
				return 1;
			} else if(obj2==null) {
				return -1;
			} else {
				Long c1 = new Long(obj1.getTimeMillis());
				Long c2 = new Long(obj2.getTimeMillis());
				return c1.compareTo(c2);
			}
		}
	};

	/**
	 * Unlike byTimeMillis, neither the forecasts nor their start times may be null; equal starts
	 * give 0, so the stable Collections.sort keeps their order.
	 */
	public static final Comparator<? super Forecast> byStartTime = new Comparator<Forecast>() { 
		public int compare(Forecast obj1, Forecast obj2) {
			return compareByTimeFrom (obj1, obj2);
		}
		public int compareByTimeFrom(Forecast obj1, Forecast obj2) {
			return obj1.getStartTime().longValue() < obj2.getStartTime().longValue() ? -1 :
			       obj1.getStartTime().longValue() > obj2.getStartTime().longValue() ? 1 :
			       0;
		}
	};
	
	public static final Comparator<? super Forecast> byEndTime = new Comparator<Forecast>() { 
		public int compare(Forecast obj1, Forecast obj2) {
			return compareByTimeTo (obj1, obj2);
		}
		public int compareByTimeTo(Forecast obj1, Forecast obj2) {
			return obj1.getEndTime().longValue() < obj2.getEndTime().longValue() ? -1 :
			       obj1.getEndTime().longValue() > obj2.getEndTime().longValue() ? 1 :
			       0;
		}
	};
	
	public static final void logLocation(final String TAG, Location l) {
	}
	
	public static final void logLocations(final String TAG, ArrayList<Location> locations) {		
		for(Location l: locations) {			
			logLocation(TAG, l);
		}		
	}
	
	public static final void logLocations(final String TAG, Vector<Location> locations) {		
		for(Location l: locations) {			
			logLocation(TAG, l);
		}		
	}
	
	public static final void logLocations(final String TAG, HashMap<Integer, Location> locations) {		
		for(Location l: locations.values()) {			
			logLocation(TAG, l);
		}		
	}
	
	/**
	 * Midnight of the current day in the default time zone, in epoch milliseconds.
	 */
	public static long getStartOfToday() {
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);	
		return startCalendar.getTimeInMillis();
	}	
	
	/**
	 * Matches only a timestamp equal to local midnight exactly, so an item stamped one second
	 * later is skipped. Null items are skipped, but a null timestamp on a non-null item fails when
	 * unboxed.
	 */
	public static TimedItem findTodayItem(ArrayList<TimedItem> items) {
		if(items==null || items.size()<1) {
			return null;
		}
		long today = getStartOfToday();
		int count = items.size();
		for(int i=0; i<count; i++) {
			TimedItem item = items.get(i);
			if(item==null) continue;
			if( today == item.timestamp )  {
				return item;
			}
		}
		return null;
	}	
	
	/**
	 * Null input gives null; otherwise each element goes through the Location copy constructor
	 * into a new list.
	 */
	public static ArrayList<Location> copyLocations(ArrayList<Location> original) {
		ArrayList<Location> copy = null;
		if(original!=null) {
			copy = new ArrayList<Location>();
			for(Location l: original) {
				copy.add( new Location(l) );
			}
		}
		return copy;
	}

}
