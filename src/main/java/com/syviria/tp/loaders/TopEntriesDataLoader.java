/*
 * Builds a ForecastSet per stored location holding three forecasts that
 * WeatherSelector.pickNearestForecasts chooses from the location's forecasts, sorted by
 * ForecastUtils.byTimeMillis. The map goes to the DataListener as a type 33 TypedItem and, when
 * non-empty, back to dataManager through setCalendars; an empty result sends the stored calendars
 * instead. The constructor runs the work as a BackgroundTask2, on a new thread, or on the calling
 * thread, and the last two bracket it with start and finish callbacks in runLoad.
 */
package com.syviria.tp.loaders;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.ForecastUtils;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.services.WeatherSelector;
import com.syviria.tp.device.BackgroundTask2;

import app.data.listeners.DataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class TopEntriesDataLoader {

	private final static String LOG_TAG = "DMDataForHours";
	private final static boolean DEBUG = false;
	/**
	 * Held weakly and rechecked before each call; set only on the non-task paths.
	 */
	protected WeakReference<DataListener> listener;
	
	public class TopDataTask extends BackgroundTask2<Void, Void, Void>{
    	
    	public TopDataTask(DataListener statusListener) {
			super(LOG_TAG, statusListener);
		}

    	@Override
    	protected void onResult(Void result) {
    	    
    	}
    	
    	@Override
    	protected Void computeHours(Void... params) {
    	    // Reads the task's listenerReference, since this path leaves the listener field unset.
    	    computeAndDeliver(listenerReference);
    	    
    	    return null;
    	}
    }
	
	/**
	 * With useAsyncTask false, doInThread true runs the load before the constructor returns, and
	 * false runs it on a new Thread.
	 */
	public TopEntriesDataLoader(boolean doInThread, DataListener listener, boolean useAsyncTask) {
        
        if(useAsyncTask){
        	TopDataTask task = new TopDataTask(listener);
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
		// Callback exceptions are swallowed, and onLoadFinished always passes true.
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
				HashMap<Long, Forecast> currentHours = PogodaProcess.dataManager.getWeatherItems();

				HashMap<Integer, ForecastSet> currentResults;
				currentResults = new HashMap<Integer, ForecastSet>();
				
				if(originalLocations != null && originalLocations.size() > 0){
					
					try {
						for(Integer i:originalLocations.keySet()){
								Location l = originalLocations.get(i);
								if(l != null && l.entries != null && l.entries.size() > 0){
									ArrayList<Forecast> hours = new ArrayList<Forecast>(20);
									for(int j = 0; j < l.entries.size(); j++){
										Forecast f = currentHours.get(l.entries.get(j));
										if(f != null) hours.add(f);
									}
									// Sorted before selection, so pickNearestForecasts receives
									// the forecasts in byTimeMillis order.
									Collections.sort(hours, ForecastUtils.byTimeMillis);
									
									Vector<Forecast> results = WeatherSelector.pickNearestForecasts(hours);
									
									if(results != null && results.size() > 0){
										
										ForecastSet sWeather = new ForecastSet();
										sWeather.setIndex(i);
										sWeather.setTitle(l.getName());
										sWeather.setVisible(!!l.getVisible());
										
										// The three slots take results 0, 1 and 2 in selector
										// order. With fewer than three results, get throws and the
										// catch below absorbs it, leaving this location and any
										// not yet visited out of the map.
										sWeather.setFirstSlot(results.get(0));
										sWeather.setSecondSlot(results.get(1));
										sWeather.setThirdSlot(results.get(2));
										
										currentResults.put(i, sWeather);
									}
								}
						}
						
					} catch (Exception e) {
					}
					
				}
				
				TypedItem parameter = null;
				
				// A Throwable anywhere above ends the call without onDataLoaded.
				if(currentResults != null && currentResults.size() > 0){
					parameter = new TypedItem(33, currentResults);
					PogodaProcess.dataManager.setCalendars(currentResults);
				}else{
					parameter = new TypedItem(33, PogodaProcess.dataManager.getCalendars());
				}
				
				if (listener != null && listener.get() != null)
					listener.get().onDataLoaded(parameter);
			} catch (Throwable e) {}
		
	}
	
	
	
	/**
	 * Unboxing the Long makes a null date throw NullPointerException.
	 */
	private static String formatDate(Long date) {
		return Forecast.isoDateFormat.format(new Date(date));
	}
	
}
