/*
 * Builds, for every stored location, a ForecastPeriod holding only its forecasts that start on a
 * three-hour mark, are not daytime and are not too old, and hands the map to a DataListener as a
 * type 31 TypedItem. The constructor chooses how this runs: as a BackgroundTask2 on its executor,
 * on a new thread, or on the calling thread. The last two go through runLoad, which brackets the
 * work with onLoadStarted and onLoadFinished. computeAndDeliver reads locations and forecasts from
 * PogodaProcess.dataManager and writes a non-empty result back with setForecasts.
 */
package com.syviria.tp.loaders;

import com.syviria.tp.AppConfig;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastPeriod;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.device.BackgroundTask2;

import app.data.listeners.DataListener;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FilteredHoursDataLoader {

	private final static String LOG_TAG = "DMDataForHours";
	private final static boolean DEBUG = false;
	/**
	 * Held weakly so a pending load does not keep the listener alive; each use rechecks get(). It
	 * is set only on the non-task paths.
	 */
	protected WeakReference<DataListener> listener;
	
	public class FilteredDataTask extends BackgroundTask2<Void, Void, Void>{
    	
    	public FilteredDataTask(DataListener dl) {
			super(LOG_TAG, dl);
		}

    	@Override
    	protected void onResult(Void result) {

    	}
    	
    	@Override
    	protected Void computeHours(Void... params) {
    	    
    	    computeAndDeliver(listenerReference);
    	    
    	    return null;
    	}
    }
	
	/**
	 * With useAsyncTask false, doInThread true runs the whole load on the caller's thread before
	 * the constructor returns, and false starts a new Thread.
	 */
	public FilteredHoursDataLoader(boolean doInThread, DataListener listener, boolean useAsyncTask) {
        
        if(useAsyncTask){
        	FilteredDataTask task = new FilteredDataTask(listener);
            task.executeOn(BackgroundTask2.EXECUTOR);
        }  else {
            if(!doInThread){
                this.listener = new WeakReference<DataListener>(listener);
                Thread thread = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        runLoad();
                    }
                });
                thread.start();
            } else {
                this.listener = new WeakReference<DataListener>(listener);
                runLoad();
            }
        }
    }
	
	protected void runLoad() {
		// Listener exceptions are swallowed so a failing callback cannot stop the load;
		// onLoadFinished always reports true, even when computeAndDeliver caught an error.
		try {
			if (listener != null && listener.get() != null)
				listener.get().onLoadStarted();
		} catch (Exception e) {
		}
		
		
		computeAndDeliver(listener);
		
		try {
			if (listener != null && listener.get() != null)
				listener.get().onLoadFinished(true);
		} catch (Exception e) {
		}
	}
	
	protected void computeAndDeliver(WeakReference<DataListener> listener) {
		
			
			try {
			
				HashMap<Integer, Location> currentLocations = PogodaProcess.dataManager.getLocations();
				HashMap<Long, Forecast> forecasts = PogodaProcess.dataManager.getWeatherItems();

				HashMap<Integer, ForecastPeriod> currentResults;
				currentResults = new HashMap<Integer, ForecastPeriod>();
				
				// Example: a location whose entries map to forecasts at 15:00 and 16:00 gets a
				// period holding only the 15:00 one, if the other checks pass. A location with
				// entries but no eligible forecast still gets an empty period.
				if(currentLocations != null && currentLocations.size() > 0){
					
					// An exception partway through keeps the periods built so far and skips the
					// remaining locations.
					try {
						for(Integer i:currentLocations.keySet()){
								Location l = currentLocations.get(i);
								if(l != null && l.entries != null && l.entries.size() > 0){
									ForecastPeriod fw = new ForecastPeriod();
									fw.setIndex(i);
									fw.setTitle(l.getName());
									// The double negation leaves the boolean unchanged.
									fw.setVisible(!!l.getVisible());
									for(int j = 0; j < l.entries.size(); j++){
										final Forecast f = forecasts.get(l.entries.get(j));
										if (f != null
												&& f.getStartTime().longValue() != 0
												&& FilteredHoursDataLoader.isEligibleHour(f)) {
											fw.addEntry(f);
											
										}
									}
									fw.sortByStartTime();
									currentResults.put(i, fw);
								}
						}
						
					} catch (Exception e) {
					}
					
				}
				
				TypedItem parameter = null;
				
				// A non-empty result replaces the stored forecasts; an empty one sends the stored
				// map instead, so listeners still get the last good data. Any Throwable ends the
				// call without onDataLoaded.
				if(currentResults != null && currentResults.size() > 0){
					parameter = new TypedItem(31, currentResults);
					PogodaProcess.dataManager.setForecasts(currentResults);
				}else{
					parameter = new TypedItem(31, PogodaProcess.dataManager.getForecasts());
				}
				
				if (listener != null && listener.get() != null) {
					listener.get().onDataLoaded(parameter);
				}
			} catch (Throwable e) {
			}
		
	}
	
	/**
	 * Example: an offset of +5:30 is 19,800,000 ms, which gives hours 5 and minutes 330 % 60 = 30,
	 * so 30 minutes are added. For -3:30 the remainder is -30. hours is computed, but the hour
	 * shift adds zero.
	 */
	public static long getCurrentTimeTz() {
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();

		int offsetM;
		int hours;
		int minutes;

		offsetM = tz.getRawOffset();
		if (tz.inDaylightTime(new Date())) {
			offsetM += tz.getDSTSavings();
		}
		hours = offsetM / 1000 / 60 / 60;
		minutes = (offsetM / 1000 / 60) % 60;

		// Add only the offset's minutes to the current system time.
		cal.add(Calendar.HOUR_OF_DAY, 1 * 0);
		cal.add(Calendar.MINUTE, 1 * minutes);

		return cal.getTimeInMillis();
	}
	
	/**
	 * Example: a start time formatted "15:00" passes the mark check and "14:00" fails it. The
	 * forecast must also start no earlier than getCurrentTimeTz minus PAST_TOLERANCE and have
	 * isDaytime false.
	 */
	private static boolean isEligibleHour(Forecast f) {

		String formatTime = Forecast.formatTime(f.getStartTime());
		boolean check = formatTime.startsWith("03:")
				|| formatTime.startsWith("06:")
				|| formatTime.startsWith("09:")
				|| formatTime.startsWith("12:")
				|| formatTime.startsWith("15:")
				|| formatTime.startsWith("18:")
				|| formatTime.startsWith("21:")
				|| formatTime.startsWith("00:");

		if ((f.getStartTime() >= (getCurrentTimeTz()
				- AppConfig.RefreshMode.PAST_TOLERANCE))
				&& !f.isDaytime() && (check) ) {
			return true;
		} else {
			return false;
		}

	}
	
}
