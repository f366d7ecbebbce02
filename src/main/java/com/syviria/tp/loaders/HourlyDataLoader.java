/*
 * Builds a ForecastDay per stored location from the forecasts WeatherSelector.collectForecasts
 * picks out of that location's forecasts, and hands the map to a DataListener as a type 32
 * TypedItem. The constructor runs the work as a BackgroundTask2, on a new thread, or on the
 * calling thread; the last two go through runLoad, which brackets it with onLoadStarted and
 * onLoadFinished. A non-empty map is written back with setWarnings, and an empty one is replaced
 * by the stored map.
 */
package com.syviria.tp.loaders;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastDay;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.services.WeatherSelector;
import com.syviria.tp.device.BackgroundTask2;

import app.data.listeners.DataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class HourlyDataLoader {

	private final static String LOG_TAG = "DMDataForHours";
	private final static boolean DEBUG = false;
	/**
	 * Held weakly and rechecked on each use; set only when no BackgroundTask2 is used.
	 */
	protected WeakReference<DataListener> listener;
	
	public class HourlyDataTask extends BackgroundTask2<Void, Void, Void>{
    	
    	public HourlyDataTask(DataListener statusListener) {
			super(LOG_TAG, statusListener);
		}

    	@Override
    	protected void onResult(Void result) {
    	    
    	}
    	
    	@Override
    	protected Void computeHours(Void... params) {
    	    
    	    // Uses the task's listenerReference, because the listener field stays unset on this
    	    // path.
    	    computeAndDeliver(listenerReference);
    	    
    	    return null;
    	}
    }
	
	/**
	 * With useAsyncTask false, doInThread true loads synchronously on the caller's thread, and
	 * false starts a new Thread.
	 */
	public HourlyDataLoader(boolean doInThread, DataListener listener, boolean useAsyncTask) {
        
        if(useAsyncTask){
        	HourlyDataTask task = new HourlyDataTask(listener);
            task.executeOn(BackgroundTask2.EXECUTOR);
        } else {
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
		// Callback exceptions are swallowed, and onLoadFinished always reports true.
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
			
				HashMap<Integer, Location> originalLocations = PogodaProcess.dataManager.getLocations();
				HashMap<Long, Forecast> forecasts = PogodaProcess.dataManager.getWeatherItems();
				HashMap<Integer, ForecastDay> currentResults;
				currentResults = new HashMap<Integer, ForecastDay>();
				
				if(originalLocations != null && originalLocations.size() > 0){
					
					try {
						
						for(Integer i:originalLocations.keySet()){
							
								Location l = originalLocations.get(i);
								if(l != null && l.entries != null && l.entries.size() > 0){
									// Every forecast found for the location's entry ids is kept,
									// with no time filter; ids without a forecast are skipped, and
									// the choice is left to collectForecasts.
									ArrayList<Forecast> hours = new ArrayList<Forecast>(20);
									for(int j = 0; j < l.entries.size(); j++){
										Forecast f = forecasts.get(l.entries.get(j));
										if(f != null) hours.add(f);
									}
									Vector<Forecast> results = WeatherSelector.collectForecasts(hours);
									
									// A location gets a ForecastDay only when the selector returns
									// something, so locations with nothing selected are missing
									// from the map.
									if(results != null && results.size() > 0){
										
										ForecastDay sWeather = new ForecastDay();
										sWeather.setIndex(i);
										sWeather.setTitle(l.getName());
										sWeather.setVisible(!!l.getVisible());
										// Copies the Vector into a new ArrayList, then orders the
										// entries by end time.
										sWeather.setEntries(new ArrayList<Forecast>(results));
										sWeather.sortByEndTime();
										
										currentResults.put(i, sWeather);
									}
								}
							
						}
						
					} catch (Exception e) {
					}
					
				}
				
				TypedItem parameter = null;
				
				// An empty result sends the stored warnings instead; any Throwable ends the call
				// without onDataLoaded.
				if(currentResults != null && currentResults.size() > 0){
					parameter = new TypedItem(32, currentResults);
					PogodaProcess.dataManager.setWarnings(currentResults);
				}else{
					parameter = new TypedItem(32, PogodaProcess.dataManager.getWarnings());
				}
				
				if (listener != null && listener.get() != null) {
					listener.get().onDataLoaded(parameter);
				}
			} catch (Throwable e) {
			}
		
	}
	
	/**
	 * new Date(date) unboxes the Long, so a null argument throws NullPointerException.
	 */
	private static String formatDate(Long date) {
		return Forecast.isoDateFormat.format(new Date(date));
	}
	
}
