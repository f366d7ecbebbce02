/*
 * Keeps the app's in-memory copy of saved locations, forecasts, warnings, news and calendar lists,
 * loads it from the local databases on a background thread, and starts refreshes by sending
 * actions to RefreshService or, for search on API 26 and later, by scheduling RefreshJobService.
 * Each refresh takes a request id from requestCounter and parks its caller's listener in
 * pendingCallbacks. The matching onForecastsUpdated, onNewsUpdated, onWeatherDataUpdated or
 * onCalendarUpdated later stores the results, reports success or failure to that listener and to
 * one registered listener group, and removes the entry. Location edits run on worker threads, then
 * reload locations, relink forecasts through linkForecastsToLocations and recompute each
 * location's summary in applySorting.
 */
package com.syviria.tp.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import app.data.listeners.DataListener;
import app.data.listeners.LocationActionListener;
import app.data.listeners.LocationRemovedListener;
import app.data.listeners.LocationSearchListener;
import app.data.listeners.NewsListener;

import com.syviria.framework.tracking.TrackingEvent;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.database.GeoPointsDatabase;
import com.syviria.tp.database.WeatherDatabase;
import com.syviria.tp.database.WeatherDbHelper;
import com.syviria.tp.loaders.FilteredHoursDataLoader;
import com.syviria.tp.loaders.HourlyDataLoader;
import com.syviria.tp.loaders.TopEntriesDataLoader;
import com.syviria.tp.models.City;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.DataPoint;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.ForecastDay;
import com.syviria.tp.models.ForecastPeriod;
import com.syviria.tp.models.ForecastSet;
import com.syviria.tp.models.ForecastUtils;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.models.LocationSet;
import com.syviria.tp.models.Place;
import com.syviria.tp.models.TimedItem;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.device.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DataManager {

    private static final boolean LOGGING_ENABLED = false;
    private static final String TAG = "DataManager";
    /**
     * Created lazily by addChangeListener, so it stays null, and notifyChangeListeners does
     * nothing, until the first listener is added; the copy-on-write list lets listeners be added
     * or removed while a notification loop is running.
     */
    private CopyOnWriteArrayList<NewsListener> changeListeners;
    /**
     * Listeners told by removeLocation about a location dropped from memory; created lazily in the
     * same way as changeListeners.
     */
    private CopyOnWriteArrayList<LocationRemovedListener> locationListeners;
    /**
     * Assigned only by the loader thread started in init and handed out by getDataStore, so it is
     * null until that thread has run.
     */
    private InfoApiClient dataStore;
    /**
     * Assigned on the init thread, or by getSortedLocations when still null; other threads can
     * read null before then.
     */
    private WeatherDatabase database;
    private GeoPointsDatabase settings;
    /**
     * Forecasts keyed by their database id; each location's entries list holds keys into this map,
     * appended by linkForecastsToLocations.
     */
    private HashMap<Long, Forecast> weatherItems = new HashMap<>();
    /**
     * Saved locations keyed by id; a pinned location added through addLocationWithCallback or
     * addLocationSilently is stored under key -1000. Worker threads replace this field with a
     * fresh reload after each database change.
     */
    private HashMap<Integer, com.syviria.tp.models.Location> locations = new HashMap<>();
    private Vector<IconInfo> newsItems = new Vector<>();
    /**
     * Warning data as a list of City2 plus a map of Place by string key; it starts empty and is
     * replaced in init and by onWeatherDataUpdated.
     */
    private LocationSet weatherData = new LocationSet(new ArrayList<City2>(16), new HashMap<String, Place>());
    /**
     * Filled only through setForecasts, setWarnings and setCalendars; until then these are null
     * and the id lookups below return null.
     */
    private HashMap<Integer, ForecastPeriod> forecasts;
    private HashMap<Integer, ForecastDay> warnings;
    private HashMap<Integer, ForecastSet> calendars;
    /**
     * Loaded from getNamesDay2 and getMoonPhases2 in init and replaced by onCalendarUpdated, which
     * takes calendarEntries from result[0] and newsEntries from result[1].
     */
    private ArrayList<TimedItem> newsEntries = new ArrayList<>();
    private ArrayList<DataPoint> calendarEntries = new ArrayList<>();
    /**
     * Receives notifySearchResults for every search; requestSearch registers its caller here, and
     * removeSearchListener or clearListeners takes it out.
     */
    private Vector<LocationSearchListener> searchListeners = new Vector<>();
    private Vector<LocationActionListener> completionListeners = new Vector<>();
    /**
     * One listener group per refresh kind, each deduplicated on add; every dispatch method walks
     * one group and catches a failure per listener so the rest still run.
     */
    private Vector<DataListener> weatherCallbacks = new Vector<>();
    private Vector<DataListener> warningCallbacks = new Vector<>();
    private Vector<DataListener> newsCallbacks = new Vector<>();
    private Vector<DataListener> calendarCallbacks = new Vector<>();
    private Vector<DataListener> searchCallbacks = new Vector<>();
    /**
     * Starts at 0 and nextRequestId increments before returning, so the first request id handed
     * out is 1.
     */
    private AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Maps a request id to the listener that started it; an entry is added only when a listener
     * was given and the service started, and the on...Updated methods remove it when they finish.
     */
    private HashMap<Integer, DataListener> pendingCallbacks = new HashMap<>();
    /**
     * Set true when warning callbacks get a start dispatch and false on a finish dispatch; the
     * assignment sits inside the loop, so with no warning callbacks registered it does not change.
     */
    private volatile boolean refreshing = false;
    /**
     * Fetched only after the first search on API 26 and later, so the pending-job check in
     * requestSearch takes effect from the second search on.
     */
    private JobScheduler jobScheduler = null;
    /**
     * Dispatch states: STATE_NONE calls onLoadStarted, STATE_ONE calls onLoadFinished(success), and
     * STATE_TWO calls onDataLoaded(null) and ignores success.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;

    public WeatherDatabase getDatabase() {
        return database;
    }

    public GeoPointsDatabase getSettings() {
        return settings;
    }


    public void init() {

        Log.d(TAG, "initDataManager");

        // The loader thread fills memory in a fixed order: locations first, then forecasts so
        // linkForecastsToLocations can attach them, then news, warnings and the two calendar
        // lists.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                    dataStore = new InfoApiClient();
                    database = new WeatherDatabase();
                    settings = new GeoPointsDatabase();
                    locations = database.getAllLocationsById();

                    Log.d("Init locations", String.valueOf(database.getAllLocationsById()));

                    weatherItems = database.getForecastsById();
                    // Must follow loading both maps; it appends each forecast key to the entries
                    // of the location whose id equals the forecast's getWeatherCode().
                    linkForecastsToLocations();
                    newsItems = database.getAllNews();
                    // Warnings are rebuilt from two stored parts, the province list and the place
                    // map.
                    weatherData = new LocationSet(database.getWarningsProvinces2(), database.getWarnings2());
                    calendarEntries = database.getMoonPhases2();
                    newsEntries = database.getNamesDay2();

                    // Runs applySorting on this same thread after linking, so every location's
                    // summary fields are set before the three loaders start.
                    dispatchCompletion(false, null);
                    // Each start...Task only constructs a loader with parseLinks true, needClear
                    // false and no listener; nothing keeps a reference to it.
                    startForecastTask(true, false, null);
                    startNewsTask(true, false, null);
                    startCalendarTask(true, false, null);

            }
        });
        // Maximum priority favours this thread over other app threads while it reads the database.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        // Gives the loader thread a 300 ms head start without joining it; init can return before
        // database or the maps are assigned, and an interrupt during the sleep is swallowed.
        try {
            Thread.sleep(300L);
        } catch (Throwable ex) {
        }

    }

    /**
     * Keeps at most five unpinned locations in the database, sparing the selected one. Example
     * with unpinned a..g in map order and g selected: a..e bring count to 5, f makes 6 and is
     * removed back to 5, g makes 6 and is kept; the second pass then removes a, leaving b..e and
     * g.
     */
    public void trimLocations() {
        // getDisplayLocationCount leaves the pinned location out of the count, so trimming starts
        // at six displayed locations.
        if (getDisplayLocationCount() > 5) {
            int count = 0;
            Iterator<com.syviria.tp.models.Location> iter = locations.values().iterator();
            while (iter.hasNext()) {
                com.syviria.tp.models.Location location = iter.next();
                if (!location.getPinned()) {
                    // count tracks the unpinned locations kept so far; each removal takes back its
                    // increment.
                    count++;
                    if (count > 5 &&
                            !location.getSelected()) {
                        database.removeLocation(location);
                        count--;
                    }
                }
            }
            // A selected location met after the limit pushes count above five; this pass removes
            // unpinned, unselected locations from the start of the map until count is back to
            // five.
            Iterator<com.syviria.tp.models.Location> secondPass = locations.values().iterator();
            while (secondPass.hasNext()) {
                if (count <= 5) {
                    break;
                }
                com.syviria.tp.models.Location location = secondPass.next();
                if ((!location.getPinned()) && (!location.getSelected())) {
                    database.removeLocation(location);
                    count--;
                }
            }

            // Removals went only to the database while the map was being iterated; the reload
            // brings the map in line with the stored rows.
            locations = database.getAllLocationsById();
        }
    }

    /**
     * The three start methods pass the listener and needClear straight to a new loader's
     * constructor; what is loaded is up to that loader.
     */
    public void startForecastTask(boolean parseLinks, boolean needClear, DataListener callbacks) {
        new FilteredHoursDataLoader(parseLinks, callbacks, needClear);
    }

    public void startNewsTask(boolean parseLinks, boolean needClear, DataListener callbacks) {
        new HourlyDataLoader(parseLinks, callbacks, needClear);
    }

    public void startCalendarTask(boolean parseLinks, boolean needClear, DataListener callbacks) {
        new TopEntriesDataLoader(parseLinks, callbacks, needClear);
    }

    /**
     * Returns the live map, not a copy; the lock covers only this read, and worker threads may
     * replace the field afterwards.
     */
    public synchronized HashMap<Integer, com.syviria.tp.models.Location> getLocations() {
        return locations;
    }

    /**
     * Returns the live map, replaced in init and after each successful weather refresh.
     */
    public HashMap<Long, Forecast> getWeatherItems() {
        return weatherItems;
    }

    public void setForecasts(HashMap<Integer, ForecastPeriod> forecasts) {
        this.forecasts = forecasts;
    }

    public HashMap<Integer, ForecastPeriod> getForecasts() {
        return forecasts;
    }

    public void setWarnings(HashMap<Integer, ForecastDay> warnings) {
        this.warnings = warnings;
    }

    public HashMap<Integer, ForecastDay> getWarnings() {
        return warnings;
    }

    /**
     * The three id lookups return null both while their map has not been set and when the id is
     * absent.
     */
    public ForecastPeriod getForecast(int id) {
        return forecasts != null ? forecasts.get(id) : null;
    }

    public ForecastSet getCalendar(int id) {
        return calendars != null ? calendars.get(id) : null;
    }

    public ForecastDay getWarning(int id) {
        return warnings != null ? warnings.get(id) : null;
    }

    public void setCalendars(HashMap<Integer, ForecastSet> calendars) {
        this.calendars = calendars;
    }

    public HashMap<Integer, ForecastSet> getCalendars() {
        return calendars;
    }

    /**
     * Moves the selected flag from the currently selected location to the given one: flags change
     * in memory at once, the database write and reload run on a worker thread, and the callback
     * fires only after the database reports success.
     */
    public synchronized void selectLocation(com.syviria.tp.models.Location location, LocationActionListener callback) {
        try {
            com.syviria.tp.models.Location oldLocation = null;
            Iterator<Integer> iterator = locations.keySet().iterator();
            while (iterator.hasNext()) {
                Integer value = iterator.next();
                com.syviria.tp.models.Location candidate = locations.get(value);
                if (candidate != null && candidate.getSelected()) {
                    oldLocation = candidate;
                    break;
                }
            }
            // With no location currently selected nothing happens and the callback is not called.
            if (oldLocation != null) {
                final com.syviria.tp.models.Location newLocation = location;
                final com.syviria.tp.models.Location previousLocation = oldLocation;
                newLocation.setSelected("true");
                // Flags are set as strings; both flip before the database call, so this thread
                // sees the new selection at once even if the write later fails.
                previousLocation.setSelected("false");

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (database.setHomeLocation(newLocation, previousLocation)) {
                                // The clear and reload take the same lock as the synchronized
                                // methods, so their readers never see the map half rebuilt.
                                synchronized (DataManager.this) {
                                    if (locations != null) {
                                        locations.clear();
                                    }
                                    locations = database.getAllLocationsById();
                                    linkForecastsToLocations();
                                }
                                // applySorting runs after the lock is released, still on this
                                // worker thread.
                                dispatchCompletion(false, null);

                                if (callback != null) {
                                    callback.onComplete();
                                }

                            }
                        } catch (Exception ex) {
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first selected location in sorted order, or null when none is selected or when
     * getSortedLocations returns null because the database is not ready.
     */
    public synchronized com.syviria.tp.models.Location getActiveLocation() {
        ArrayList<com.syviria.tp.models.Location> items = getSortedLocations();
        if (items == null) {
            return null;
        }
        com.syviria.tp.models.Location active = null;
        for (com.syviria.tp.models.Location item : items) {
            if (item.getSelected()) {
                active = item;
                break;
            }
        }
        return active;
    }


    /**
     * Keys are appended without clearing entries first, so running this twice over the same
     * Location objects adds each key twice; every caller here runs it right after reloading
     * locations from the database.
     */
    private void linkForecastsToLocations() {
        if (weatherItems != null && weatherItems.size() > 0 && locations != null && locations.size() > 0) {
            Iterator<Long> iterator = weatherItems.keySet().iterator();
            while (iterator.hasNext()) {
                Long key = iterator.next();
                com.syviria.tp.models.Location location = null;
                Forecast w = weatherItems.get(key);
                if (w != null) {
                    // The forecast's getWeatherCode() is used as the location id; a forecast whose
                    // location is no longer in the map is skipped.
                    location = locations.get(w.getWeatherCode());
                    if (location != null) {
                        location.entries.add(key);
                    }
                }
            }
        }
    }

    /**
     * Counts the pinned location too; getDisplayLocationCount subtracts it.
     */
    public synchronized Integer getLocationCount() {
        return locations != null ? locations.size() : 0;
    }

    public Integer getWeatherItemCount() {
        return weatherItems != null ? weatherItems.size() : 0;
    }

    /**
     * Joins location ids with commas in map iteration order, so ids 3, 7 and -1000 give a string
     * such as "3,7,-1000"; with no locations it returns an empty string.
     */
    public synchronized String getLocationIdsCsv() {
        if (locations != null && locations.size() != 0) {
            int i = 0;
            StringBuffer IDs = new StringBuffer();
            Set<Integer> keys = locations.keySet();
            int size = keys.size();
            Iterator<Integer> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Integer id = iterator.next();
                IDs.append(id);
                // The index check leaves the comma off after the last id.
                if (i != size - 1) {
                    IDs.append(",");
                }
                i++;
            }
            return IDs.toString();
        }

        return "";
    }

    /**
     * Removes the row on a worker thread; only when the database reports success does it reload,
     * relink, recompute summaries, send onDataLoaded(null) to the weather callbacks and call each
     * completion listener. A false result or an exception leaves memory unchanged and tells
     * nobody. The method lock covers only starting the thread.
     */
    public synchronized void deleteLocation(com.syviria.tp.models.Location location) {
        final com.syviria.tp.models.Location newLocation = location;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (database.removeLocation(newLocation)) {

                        locations = database.getAllLocationsById();
                        linkForecastsToLocations();
                        dispatchCompletion(false, null);
                        dispatchWeather(STATE_TWO, false);
                        notifyCompletion();
                    }
                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }

    /**
     * Same flow as deleteLocation, with updateLocationRow as the database step.
     */
    public synchronized void updateLocation(com.syviria.tp.models.Location location) {
        final com.syviria.tp.models.Location newLocation = location;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (database.updateLocationRow(newLocation)) {
                        locations = database.getAllLocationsById();
                        linkForecastsToLocations();
                        dispatchCompletion(false, null);
                        dispatchWeather(STATE_TWO, false);
                        notifyCompletion();
                    }
                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }

    /**
     * Drops the location from the in-memory map only, leaving the database alone, and tells the
     * removal listeners; returns false for a null location or an id not in the map.
     */
    public synchronized boolean removeLocation(com.syviria.tp.models.Location location) {
        if (locations != null && location != null && locations.containsKey(location.getId())) {
            locations.remove(location.getId());
            notifyLocationListeners(location);
            return true;
        }

        return false;
    }

    /**
     * Deletes only the location's forecast rows in the database; the in-memory maps keep their
     * contents.
     */
    public synchronized boolean deleteLocationRecord(com.syviria.tp.models.Location location) {
        if (database.removeForecastsForLocation(location)) {
            return true;
        }
        return false;
    }

    /**
     * With needThread true, applySorting and then the callback run on a new thread and this method
     * returns at once.
     */
    public void dispatchCompletion(boolean needThread, LocationActionListener callback) {
        if (needThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    applySorting(callback);
                }
            }).start();
        } else {
            applySorting(callback);
        }
    }

    /**
     * Recomputes each location's summary fields: its forecasts are sorted by time with
     * ForecastUtils.byTimeMillis, WeatherSelector.findNearestForecast picks one, and values from
     * that forecast are copied into the location. Locations without entries keep their old values.
     */
    private void applySorting(LocationActionListener callback) {
        try{
        if (locations != null && locations.size() > 0) {
            Iterator<Integer> iterator = locations.keySet().iterator();
            while (iterator.hasNext()) {

                Integer id = iterator.next();
                com.syviria.tp.models.Location location = locations.get(id);
                if (location != null && location.entries != null && location.entries.size() > 0) {
                    ArrayList<Forecast> forecasts = getForecastsFor(location.entries);
                    Collections.sort(forecasts, ForecastUtils.byTimeMillis);
                    Forecast nearForecast = WeatherSelector.findNearestForecast(forecasts);
                    if (nearForecast != null) {
                        // Country takes the first non-null of getSunrise, getFeelsLike and
                        // getTemperature, in that order; state takes the moon phase.
                        location.setCountry(nearForecast.getSunrise() != null ? nearForecast.getSunrise()
                                : nearForecast.getFeelsLike() != null ? nearForecast.getFeelsLike() : nearForecast.getTemperature());
                        location.setState(nearForecast.getMoonPhase());
                    }
                }
            }

            // The callback runs only when there is at least one location and nothing above threw;
            // otherwise it is not called at all.
            if (callback != null) {
                callback.onComplete();
            }
        }
        } catch (Exception ex) {
        }
    }

    /**
     * Maps each location name to its id; when two locations share a name, the one met later in
     * iteration wins. The result is a new map, empty when there are no locations.
     */
    public synchronized HashMap<String, Integer> getLocationNames() {
        HashMap<String, Integer> locationNames = new HashMap<>();
        if (locations != null && locations.size() != 0) {
            try {
                Iterator<Integer> iterator = locations.keySet().iterator();
                while (iterator.hasNext()) {
                    Integer key = iterator.next();
                    com.syviria.tp.models.Location location = locations.get(key);
                    if (location != null) {
                        locationNames.put(location.getName(), location.getId());
                    }
                }
            } catch (Exception ex) {
            }

        }
        return locationNames;
    }

    /**
     * Returns all locations in their natural order, or null while the database is missing or not
     * ready; in that case it creates the database if needed and re-runs init when opening failed,
     * so a later call can succeed.
     */
    public synchronized ArrayList<com.syviria.tp.models.Location> getSortedLocations() {
        ArrayList<com.syviria.tp.models.Location> result = null;

        if (database != null && database.isReady()) {
            result = new ArrayList<>();

            try {
                for (Integer key : locations.keySet()) {
                    com.syviria.tp.models.Location location = locations.get(key);
                    if (location != null) {
                        result.add(location);
                    }
                }
            } catch (Exception ex) {
            }
            // Collections.sort relies on Location's own compareTo, as no comparator is given.
            Collections.sort(result);
        } else {
            if (database == null) {
                database = new WeatherDatabase();
            }
            if (database != null && database.isOpenFailed()) {
                init();
            }
        }

        return result;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Increments before returning, so ids start at 1 and grow by one per request.
     */
    private synchronized int nextRequestId() {
        return requestCounter.addAndGet(1);
    }

    /**
     * Starts a search for term and returns its request id; results reach every registered search
     * listener through notifySearchResults with that id, so a listener tells its own results apart
     * by the id. Below API 26 RefreshService is started directly; from 26 on RefreshJobService is
     * scheduled with the same values in a PersistableBundle.
     */
    public int requestSearch(String term, LocationSearchListener callback) {
        // The caller is registered once; repeated searches from the same listener reuse its entry.
        if (!searchListeners.contains(callback)) {
            searchListeners.add(callback);
        }

        int requestId = nextRequestId();
        if (Build.VERSION.SDK_INT < 26) {
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.action_search");
            intent.putExtra("REQUEST", requestId);
            intent.putExtra("TEXT", term);
            PogodaProcess.getInstance().startService(intent);
        } else {
            ComponentName serviceName = new ComponentName(PogodaProcess.getInstance(), RefreshJobService.class);
            PersistableBundle extras = new PersistableBundle();
            // JobInfo has no Intent action, so the action string travels as an extra under its own
            // key.
            extras.putString("com.syviria.tp.widget.intent.action.ACTION", "pl.redefine.twojapogoda.action_search");
            extras.putInt("REQUEST", requestId);
            extras.putString("TEXT", term);
            // A fixed job id keeps at most one search job, run at once.
            JobInfo jobInfo = new JobInfo.Builder(123456789, serviceName).setOverrideDeadline(0).setExtras(extras).build();
            if (jobScheduler != null && jobScheduler.getPendingJob(123456789) != null) {
                jobScheduler.cancel(123456789);
            }

            jobScheduler = (JobScheduler) PogodaProcess.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
        return requestId;
    }

    /**
     * True when any location in the map is pinned; an empty or null map gives false.
     */
    public boolean hasCurrentLocation() {
        if (locations != null) {
            Iterator<com.syviria.tp.models.Location> iterator = locations.values().iterator();
            while (iterator.hasNext()) {
                com.syviria.tp.models.Location loc = iterator.next();
                if (loc.getPinned()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first pinned location met in map iteration order, or null.
     */
    public synchronized com.syviria.tp.models.Location getCurrentLocation() {
        if (locations != null) {
            Iterator<com.syviria.tp.models.Location> iterator = locations.values().iterator();
            while (iterator.hasNext()) {
                com.syviria.tp.models.Location loc = iterator.next();
                if (loc.getPinned()) {
                    return loc;
                }
            }
        }
        return null;
    }

    /**
     * Adds a City as a location in memory and asks RefreshService to refresh and search for it;
     * returns the request id that onForecastsUpdated later receives. The listener gets
     * onLoadStarted at once, then its finish either later through pendingCallbacks or at once with
     * false when the service could not be started.
     */
    public synchronized int addLocationWithCallback(City city, DataListener callback, boolean needTrack) {
        boolean exists = false;
        int requestId = nextRequestId();

        if (callback != null) {
            callback.onLoadStarted();
        }
        dispatchWeather(STATE_NONE, false);

        com.syviria.tp.models.Location location = new com.syviria.tp.models.Location();
        location.setName(city.getName());
        String id = city.getId().toString();
        location.setId(id);
        location.setCode(city.getState());
        location.setPinned(city.isActive());
        // sortOrder is set from the same id string as the id.
        location.setSortOrder(id);

        // the current location is stored under a fixed id
        if (location.getPinned()) {
            location.setId(-1000);
        }


        // Example: an unpinned city with id 42 already in the map leaves the stored object in
        // place and only the refresh is requested.
        if (locations != null && locations.get(location.getId()) != null) {
            exists = true;
        }

        if (!exists) {
            locations.put(location.getId(), location);
        }

        // A pinned city is written even when the key exists, so a newer tracked city replaces the
        // previous one under -1000.
        if (locations != null && location.getPinned()) {
            locations.put(location.getId(), location);
        }


        Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
        intent.setAction("pl.redefine.twojapogoda.action.refreshandsearch");
        intent.putExtra("REQUEST", requestId);
        intent.putExtra("CITY_NAME", location.getName());
        intent.putExtra("ID", location.getId());
        intent.putExtra("KEY_ADD_LOCATION", location.getSortOrder().intValue());
        // startService returns null when no service could be started; the location is then taken
        // back out of memory, removal listeners are told, and all listeners get a failed finish.
        if (PogodaProcess.getInstance().startService(intent) == null) {
            removeLocation(location);
            if (callback != null) {
                callback.onLoadFinished(false);
            }
            dispatchWeather(STATE_ONE, false);

        } else {

            if (callback != null) {
                pendingCallbacks.put(requestId, callback);
            }
        }

        // needTrack sends one analytics action event naming the city and its id.
        if (needTrack) {
            PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Lokacje", "Dodano lokacje", city.getName() + " (" + city.getId() + ")", 1L));
        }


        return requestId;
    }

    /**
     * Same in-memory insert as addLocationWithCallback without starting a service or parking the
     * listener; it returns 0, which is not a request id. onForecastsUpdated uses it to add the
     * searched city before its forecasts are saved.
     */
    public synchronized int addLocationSilently(City city, DataListener callback) {
        int requestId = 0;
        if (callback != null) {
            callback.onLoadStarted();
        }
        dispatchWeather(STATE_NONE, false);

        com.syviria.tp.models.Location location = new com.syviria.tp.models.Location();
        location.setName(city.getName());
        String id = city.getId().toString();
        location.setId(id);
        location.setCode(city.getState());
        location.setPinned(city.isActive());
        location.setSortOrder(id);
        if (location.getPinned()) {
            location.setId(-1000);
        }
        boolean exists = false;
        if (locations != null && locations.get(location.getId()) != null) {
            exists = true;
        }

        if (!exists) {
            locations.put(location.getId(), location);
        }

        if (locations != null && location.getPinned()) {
            locations.put(location.getId(), location);
        }

        return requestId;
    }


    /**
     * Sets the refresh flag in WeatherDbHelper first. Here it is cleared whether or not the service
     * starts; onForecastsUpdated clears it again at its end. Returns -1 when anything throws,
     * possibly after the callback has already received onStarted.
     */
    public int refreshWeather(DataListener callback) {
        WeatherDbHelper.setRefreshing(true);
        int requestId;
        try {
            if (callback != null) {
                callback.onLoadStarted();
            }
            dispatchWeather(STATE_NONE, false);
            // Starting the warning callbacks here also sets refreshing true, provided at least one
            // warning callback is registered.
            dispatchWarnings(STATE_NONE, false);
            requestId = nextRequestId();
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.action.refreshWeather");
            intent.putExtra("REQUEST", requestId);
            // A null result means no service was started, so every listener is told at once that
            // the refresh failed.
            if (PogodaProcess.getInstance().startService(intent) == null) {
                if (callback != null) {
                    callback.onLoadFinished(false);
                }
                dispatchWeather(STATE_ONE, false);
                dispatchWarnings(STATE_ONE, false);
                WeatherDbHelper.setRefreshing(false);

            } else {
                if (callback != null) {
                    pendingCallbacks.put(requestId, callback);
                }
                WeatherDbHelper.setRefreshing(false);
            }
        } catch (Throwable ex) {
            requestId = -1;
            WeatherDbHelper.setRefreshing(false);
        }
        return requestId;
    }

    /**
     * Starts a news refresh, reported to the calendar callback group both here and in
     * onNewsUpdated; the listener waits in pendingCallbacks until onNewsUpdated finishes it.
     */
    public int refreshNews(DataListener callback) {
        int requestId;
        try {
            if (callback != null) {
                callback.onLoadStarted();
            }
            dispatchCalendar(STATE_NONE, false);
            requestId = nextRequestId();
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.action.refreshNews");
            intent.putExtra("REQUEST", requestId);
            if (PogodaProcess.getInstance().startService(intent) == null) {
                if (callback != null) {
                    callback.onLoadFinished(false);
                }
                dispatchCalendar(STATE_ONE, false);
            } else if (callback != null) {
                pendingCallbacks.put(requestId, callback);
            }
        } catch (Throwable ex) {
            requestId = -1;
        }
        return requestId;
    }

    /**
     * Starts a calendar refresh, reported to the search callback group both here and in
     * onCalendarUpdated.
     */
    public int refreshCalendar(DataListener callback) {
        int requestId;
        try {
            if (callback != null) {
                callback.onLoadStarted();
            }
            dispatchSearch(STATE_NONE, false);
            requestId = nextRequestId();
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.acttion.refreshCalendar");
            intent.putExtra("REQUEST", requestId);
            if (PogodaProcess.getInstance().startService(intent) == null) {
                if (callback != null) {
                    callback.onLoadFinished(false);
                }
                dispatchSearch(STATE_ONE, false);
            } else if (callback != null) {
                pendingCallbacks.put(requestId, callback);
            }
        } catch (Throwable ex) {
            requestId = -1;
        }
        return requestId;
    }

    /**
     * Starts a warnings refresh, reported to the news callback group both here and in
     * onWeatherDataUpdated.
     */
    public int refreshWarnings(DataListener callback) {
        int requestId;
        try {
            if (callback != null) {
                callback.onLoadStarted();
            }
            dispatchNews(STATE_NONE, false);
            requestId = nextRequestId();
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.action.refreshWarnings");
            intent.putExtra("REQUEST", requestId);
            if (PogodaProcess.getInstance().startService(intent) == null) {
                if (callback != null) {
                    callback.onLoadFinished(false);
                }
                dispatchNews(STATE_ONE, false);
            } else if (callback != null) {
                pendingCallbacks.put(requestId, callback);
            }
        } catch (Throwable ex) {
            requestId = -1;
        }
        return requestId;
    }

    /**
     * Everyone gets news and weather; PRO users also get calendar and warnings, started first. No
     * listener is passed, so only the registered groups hear the outcome.
     */
    public void refreshAll() {
        if(PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
            refreshCalendar((DataListener) null);
            refreshWarnings((DataListener) null);
        }
        refreshNews((DataListener) null);
        refreshWeather((DataListener) null);
    }

    /**
     * Asks the network provider for updates with no minimum time or distance; the listener below
     * stops them on the first fix. Without location permission the Android call throws
     * SecurityException, which is not caught here.
     */
    public void requestLocationUpdate() {

        LocationManager locationManager = (LocationManager) (PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
    }


    /**
     * One-shot listener: onLocationChanged only unregisters it and ignores the position, so the
     * first update ends the updates started by requestLocationUpdate.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            LocationManager locationManager = (LocationManager) (PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
            locationManager.removeUpdates(locationListener);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Weather for everyone plus calendar for PRO users; unlike refreshAll, news and warnings are
     * not started.
     */
    public void refreshLocations() {
        refreshWeather((DataListener) null);
        if(PogodaProcess.paymentManager.getProState().equals(PaymentManager.ProState.PRO)) {
            refreshCalendar((DataListener) null);
        }
    }

    /**
     * When the service cannot be started, change listeners receive a null item as the failure
     * signal; any exception is swallowed.
     */
    public void downloadNews(int newsId) {
        try {
            Intent intent = new Intent(PogodaProcess.getInstance(), RefreshService.class);
            intent.setAction("pl.redefine.twojapogoda.action.downloadNews");
            intent.putExtra("NEWS_ID", newsId);
            if (PogodaProcess.getInstance().startService(intent) == null)
                notifyChangeListeners((IconInfo) null);
        } catch (Throwable ex) {
        }
    }

    /**
     * Completes a weather refresh: forecastMap maps a location id to that location's forecasts.
     * New data is saved, the maps are reloaded and relinked and the loaders restart before success
     * is reported; an empty or null map, or any exception while processing, reports failure
     * instead.
     */
    public synchronized void onForecastsUpdated(int requestId, HashMap<Integer, ArrayList<Forecast>> forecastMap, boolean useCachedData, LocationActionListener callback, City locationCity) {

        // A city found by a refresh-and-search request is added to memory first, so its id is
        // present when the loop below looks it up.
        if (locationCity != null) {
            PogodaProcess.dataManager.addLocationSilently(locationCity, null);
        }

        // leaving this block skips the success notifications but still runs the cleanup below
        finish:
        {
            boolean forceRefresh;
            try {
                // An empty map is handled like a failed fetch.
                if (forecastMap != null && forecastMap.size() == 0) {
                    forecastMap = null;
                }
                // With saved locations but no data this path reports failure and returns, so
                // unlike break finish it leaves the request in pendingCallbacks and skips
                // setRefreshing(false) at the end.
                if (forecastMap == null && getLocationCount() > 0) {
                    try {
                        if (pendingCallbacks != null) {
                            DataListener actionHandler = pendingCallbacks.get(requestId);
                            if (actionHandler != null) {
                                actionHandler.onLoadFinished(false);
                            }
                        }
                        dispatchWeather(STATE_ONE, false);
                        dispatchWarnings(STATE_ONE, false);
                    } catch (Throwable ex) { }

                    if(callback != null){
                        callback.onComplete();
                    }
                    return;

                }
                // With no locations and no data, failure is reported and the cleanup after the
                // block still runs.
                if (forecastMap == null) {
                    if (pendingCallbacks != null) {
                        DataListener actionHandler = pendingCallbacks.get(requestId);
                        if (actionHandler != null) {
                            actionHandler.onLoadFinished(false);
                        }
                    }
                    dispatchWeather(STATE_ONE, false);
                    dispatchWarnings(STATE_ONE, false);
                    break finish;
                }

                Set<Integer> forecastIds = forecastMap.keySet();
                Vector<com.syviria.tp.models.Location> locationsToUpdate = new Vector<>();
                for (Integer id : forecastIds) {
                    ArrayList<Forecast> items = forecastMap.get(id);
                    // Only the first forecast of each location decides visibility: a non-null,
                    // non-zero start time makes it visible. An empty list or an id missing from
                    // locations throws and lands in the failure handler.
                    Forecast current = items.get(0);
                    com.syviria.tp.models.Location updateLocation = locations.get(id);
                    locationsToUpdate.add(updateLocation);
                    if (current.getStartTime() != null && current.getStartTime().longValue() != 0L) {
                        updateLocation.setVisible("true");
                    } else {
                        updateLocation.setVisible("false");
                    }
                }

                // Locations are written before forecasts, then both maps are reloaded from the
                // database, so ids and links come from the stored rows.
                database.insertOrUpdateLocations(locationsToUpdate);
                database.insertForecastsWithAstro(forecastMap);

                locations = database.getAllLocationsById();
                weatherItems = database.getForecastsById();
                linkForecastsToLocations();
                dispatchCompletion(false, null);
                startForecastTask(true, false, null);
                startNewsTask(true, false, null);
                startCalendarTask(true, false, null);
                database.insertOrUpdateLocations(locationsToUpdate);
                database.insertForecastsWithAstro(forecastMap);

                // Reads and clears the need-to-refresh flag set by onIntervalTick; when it was
                // set, the weather group also gets onDataLoaded(null) below.
                forceRefresh = WeatherDbHelper.isNeedToRefresh();
                WeatherDbHelper.setNeedToRefresh(false);
            } catch (Throwable ex) {
                // Any exception above, including one thrown by a listener, becomes a failure
                // report; refreshing is cleared here and again after the block.
                try {
                    if (pendingCallbacks != null) {
                        DataListener actionHandler = pendingCallbacks.get(requestId);
                        if (actionHandler != null) {
                            actionHandler.onLoadFinished(false);
                        }
                        dispatchWeather(STATE_ONE, false);
                        dispatchWarnings(STATE_ONE, false);
                    }
                    WeatherDbHelper.setRefreshing(false);
                    break finish;
                } catch (Throwable inner) {
                    WeatherDbHelper.setRefreshing(false);
                    break finish;
                }
            }
            try {
                if (pendingCallbacks != null) {
                    DataListener actionHandler = pendingCallbacks.get(requestId);
                    if (actionHandler != null) {
                        actionHandler.onLoadFinished(true);
                    }
                }

                // A cached or forced result sends onDataLoaded(null) before the finish; the
                // warning group gets its data-loaded call before its finish as well.
                if ((useCachedData) || (forceRefresh)) {
                    dispatchWeather(STATE_TWO, false);
                }
                dispatchWeather(STATE_ONE, true);
                dispatchWarnings(STATE_TWO, false);
                dispatchWarnings(STATE_ONE, true);
            } catch (Throwable ex) {
            }
        }
        // Cleanup shared by the success path and every break finish.
        if (pendingCallbacks != null) {
            pendingCallbacks.remove(requestId);
        }

        if (callback != null) {
            callback.onComplete();
        }

        WeatherDbHelper.setRefreshing(false);
    }

    /**
     * Completes a news refresh: a null or empty vector counts as failure; otherwise the vector
     * replaces newsItems and is stored, and the pending listener and the calendar group hear
     * success. The request entry is removed on every path.
     */
    public void onNewsUpdated(int requestId, Vector<IconInfo> items) {
        try {
            if (items != null && items.size() == 0) {
                items = null;
            }
            if (items == null) {
                if (pendingCallbacks != null) {
                    DataListener actionHandler = pendingCallbacks.get(requestId);
                    if (actionHandler != null) {
                        actionHandler.onLoadFinished(false);
                    }
                }
                dispatchCalendar(STATE_ONE, false);

            } else {
                // The old vector is cleared before being replaced, so a caller still holding it
                // from getNewsItems sees it empty.
                if (newsItems != null) {
                    newsItems.clear();
                }

                newsItems = items;
                database.insertNews(newsItems);

                try {
                    if (pendingCallbacks != null) {
                        DataListener actionHandler = pendingCallbacks.get(requestId);
                        if (actionHandler != null) {
                            actionHandler.onLoadFinished(true);
                        }
                    }
                    // Here the finish comes before onDataLoaded, the reverse of the weather order
                    // in onForecastsUpdated.
                    dispatchCalendar(STATE_ONE, true);
                    dispatchCalendar(STATE_TWO, false);
                } catch (Throwable ex) {
                }
            }
        } catch (Throwable ex) {
            try {
                if (pendingCallbacks != null) {
                    DataListener actionHandler = pendingCallbacks.get(requestId);
                    if (actionHandler != null) {
                        actionHandler.onLoadFinished(false);
                    }
                }
                dispatchCalendar(STATE_ONE, false);
            } catch (Throwable ignored) {
            }
        }

        if (pendingCallbacks != null) {
            pendingCallbacks.remove(requestId);
        }
    }

    /**
     * Completes a warnings refresh: null data or hasData() false is failure; otherwise the new set
     * replaces weatherData and is stored, and a difference from what was stored before sets the
     * warnings state and sends a notification.
     */
    public void onWeatherDataUpdated(int requestId, LocationSet newWarnings) {
        try {
            if ((newWarnings == null) || (!newWarnings.hasData())) {
                try {
                    if (pendingCallbacks != null) {
                        DataListener actionHandler = pendingCallbacks.get(requestId);
                        if (actionHandler != null) {
                            actionHandler.onLoadFinished(false);
                        }
                    }
                    dispatchNews(STATE_ONE, false);
                } catch (Throwable ex) {
                }
            } else {
                // The stored copy is read before the new data is written, so differsFrom compares
                // old with new.
                LocationSet storedWarnings = new LocationSet(this.database.getWarningsProvinces2(), this.database.getWarnings2());
                boolean warningsChanged = storedWarnings.differsFrom(newWarnings);
                this.weatherData = newWarnings;
                this.database.insertWarningsProvinces(this.weatherData.getCities());
                this.database.insertWarnings(this.weatherData.getPlaces());
                if (warningsChanged) {
                    AppUtils.setWarningsState(true);
                    AppUtils.setWarningsIntentTime(0L);
                    AppUtils.setWarningsTime(System.currentTimeMillis());
                    int criticalCount = 0;
                    // countVisibleEntries gives the number passed to WarningNotifier together with
                    // the province list.
                    criticalCount = newWarnings.countVisibleEntries();
                    WarningNotifier.sendWarningsCount(criticalCount, this.weatherData.getCities());
                }
                dispatchNews(STATE_ONE, true);
                dispatchNews(STATE_TWO, false);
                try {
                    if (pendingCallbacks != null) {
                        DataListener actionHandler = pendingCallbacks.get(requestId);
                        if (actionHandler != null) {
                            actionHandler.onLoadFinished(true);
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        } catch (Exception ex) {
            // An exception here reaches only the pending listener; the news group gets no finish
            // on this path.
            try {
                if (pendingCallbacks != null) {
                    DataListener actionHandler = pendingCallbacks.get(requestId);
                    if (actionHandler != null) {
                        actionHandler.onLoadFinished(false);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (pendingCallbacks != null) {
            pendingCallbacks.remove(requestId);
        }

    }

    /**
     * Completes a calendar refresh; result must hold exactly two non-null elements, result[0] a
     * list of DataPoint and result[1] a list of TimedItem, each stored right after it is assigned.
     */
    public void onCalendarUpdated(int requestId, Object[] result) {
        try {
            if ((result != null) && (result.length == 2) && (result[0] != null) && (result[1] != null)) {
                // The cast checks only that the element is an ArrayList; element types are not
                // checked at runtime here.
                this.calendarEntries = ((ArrayList<DataPoint>) result[0]);
                this.database.insertMoonPhases2(this.calendarEntries);
                this.newsEntries = ((ArrayList<TimedItem>) result[1]);
                this.database.insertNamesDay2(this.newsEntries);
                try {

                    if (this.pendingCallbacks != null) {
                        DataListener callback = this.pendingCallbacks.get(requestId);
                        if (callback != null) {
                            callback.onLoadFinished(true);
                        }
                    }
                    dispatchSearch(STATE_ONE, true);
                    dispatchSearch(STATE_TWO, false);
                } catch (Throwable ex) {
                }
            } else {
                try {
                    if (this.pendingCallbacks != null) {
                        DataListener callback = this.pendingCallbacks.get(requestId);
                        if (callback != null) {
                            callback.onLoadFinished(false);
                        }
                    }
                    dispatchSearch(STATE_ONE, false);
                } catch (Throwable ex) {
                }
            }

        } catch (Exception ex) {
            // A wrong element class ends here: the pending listener gets a failed finish but the
            // search group gets none.
            try {
                if (this.pendingCallbacks != null) {
                    DataListener callback = this.pendingCallbacks.get(requestId);
                    if (callback != null) {
                        callback.onLoadFinished(false);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (this.pendingCallbacks != null) {
            this.pendingCallbacks.remove(requestId);
        }
    }

    public void notifyNewsItem(IconInfo item) {
        // Forwards a single news item to every change listener.
        notifyChangeListeners(item);
    }

    /**
     * Empties the Vector groups only; change listeners and location listeners stay registered.
     */
    public void clearListeners() {
        searchListeners.clear();
        completionListeners.clear();
        weatherCallbacks.clear();
        warningCallbacks.clear();
        newsCallbacks.clear();
        calendarCallbacks.clear();
        searchCallbacks.clear();
    }


    public void addCompletionListener(LocationActionListener callback) {

        // Each add method ignores a listener already present, as decided by equals through
        // contains.
        if (!completionListeners.contains(callback)) {
            completionListeners.add(callback);
        }

    }

    public void addWeatherCallback(DataListener callback) {
        if (!weatherCallbacks.contains(callback)) {
            weatherCallbacks.add(callback);
        }
    }

    public void addWarningCallback(DataListener callback) {
        if (!warningCallbacks.contains(callback)) {
            warningCallbacks.add(callback);
        }
    }


    public void addNewsCallback(DataListener callback) {
        if (!newsCallbacks.contains(callback)) {
            newsCallbacks.add(callback);
        }
    }

    public void addCalendarCallback(DataListener callback) {
        if (!calendarCallbacks.contains(callback)) {
            calendarCallbacks.add(callback);
        }
    }

    public void addSearchCallback(DataListener callback) {
        if (!searchCallbacks.contains(callback)) {
            searchCallbacks.add(callback);
        }
    }

    public void addChangeListener(NewsListener listener) {
        // The list is created on first add.
        if (changeListeners == null) {
            changeListeners = new CopyOnWriteArrayList<>();
        }
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void addLocationListener(LocationRemovedListener listener) {
        if (locationListeners == null) {
            locationListeners = new CopyOnWriteArrayList<>();
        }
        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }
    }

    public void removeSearchListener(LocationSearchListener callback) {
        // Each remove method does nothing for a listener that is not registered.
        if (searchListeners.contains(callback)) {
            searchListeners.remove(callback);
        }
    }

    public void removeCompletionListener(LocationActionListener callback) {

        if (completionListeners.contains(callback)) {
            completionListeners.remove(callback);
        }

    }

    public void removeWeatherCallback(DataListener callback) {
        if (weatherCallbacks.contains(callback)) {
            weatherCallbacks.remove(callback);
        }
    }

    public void removeWarningCallback(DataListener callback) {
        if (warningCallbacks.contains(callback)) {
            warningCallbacks.remove(callback);
        }
    }

    public void removeNewsCallback(DataListener callback) {
        if (newsCallbacks.contains(callback)) {
            newsCallbacks.remove(callback);
        }
    }

    public void removeCalendarCallback(DataListener callback) {
        if (calendarCallbacks.contains(callback)) {
            calendarCallbacks.remove(callback);
        }
    }

    public void removeSearchCallback(DataListener callback) {
        if (searchCallbacks.contains(callback)) {
            searchCallbacks.remove(callback);
        }
    }

    public void removeChangeListener(NewsListener listener) {
        if ((changeListeners != null) && (changeListeners.contains(listener))) {
            changeListeners.remove(listener);
        }
    }

    public void removeLocationListener(LocationRemovedListener listener) {
        if ((locationListeners != null) && (locationListeners.contains(listener))) {
            locationListeners.remove(listener);
        }
    }

    /**
     * Every search listener gets every result along with its request id; an exception in one does
     * not stop the others.
     */
    public void notifySearchResults(ArrayList<City> cities, int requestId, LocationSearchListener.SearchError errorCode) {
        for (int i = 0; i < searchListeners.size(); i++) {
            try {
                searchListeners.get(i).onSearchResult(requestId, cities, errorCode);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called after deleteLocation and updateLocation reload; each listener's Throwable is
     * swallowed.
     */
    private void notifyCompletion() {
        for (LocationActionListener actionHandler : completionListeners) {
            try {
                actionHandler.onComplete();
            } catch (Throwable ex) {
            }
        }

    }

    /**
     * Turns a state constant into one call on each weather callback; an unknown state calls
     * nothing, and success matters only for STATE_ONE.
     */
    private void dispatchWeather(int state, boolean success) {
        for (DataListener callback : weatherCallbacks) {
            try {
                switch (state) {
                    case STATE_NONE:
                        callback.onLoadStarted();
                        break;
                    case STATE_ONE:
                        callback.onLoadFinished(success);
                        break;
                    case STATE_TWO:
                        callback.onDataLoaded(null);
                        break;
                }

            } catch (Throwable ex) {
            }
        }

    }

    /**
     * Same as dispatchWeather but also sets refreshing, true on a start and false on a finish,
     * once per listener, so the flag changes only when the group is non-empty.
     */
    private void dispatchWarnings(int state, boolean success) {
        for (DataListener callback : warningCallbacks) {
            try {
                switch (state) {
                    case STATE_NONE:
                        refreshing = true;
                        callback.onLoadStarted();
                        break;
                    case STATE_ONE:
                        refreshing = false;
                        callback.onLoadFinished(success);
                        break;
                    case STATE_TWO:
                        callback.onDataLoaded(null);
                        break;
                }

            } catch (Throwable ex) {
            }
        }

    }

    /**
     * The news group is notified by the warnings refresh and onWeatherDataUpdated.
     */
    private void dispatchNews(int state, boolean success) {
        for (DataListener callback : newsCallbacks) {
            try {
                switch (state) {
                    case STATE_NONE:
                        callback.onLoadStarted();
                        break;
                    case STATE_ONE:
                        callback.onLoadFinished(success);
                        break;
                    case STATE_TWO:
                        callback.onDataLoaded(null);
                        break;
                }

            } catch (Throwable ex) {
            }
        }

    }

    /**
     * The calendar group is notified by the news refresh and onNewsUpdated.
     */
    private void dispatchCalendar(int state, boolean success) {
        for (DataListener callback : calendarCallbacks) {
            try {
                switch (state) {
                    case STATE_NONE:
                        callback.onLoadStarted();
                        break;
                    case STATE_ONE:
                        callback.onLoadFinished(success);
                        break;
                    case STATE_TWO:
                        callback.onDataLoaded(null);
                        break;
                }

            } catch (Throwable ex) {
            }
        }
    }

    /**
     * The search group is notified by the calendar refresh and onCalendarUpdated.
     */
    private void dispatchSearch(int state, boolean success) {
        for (DataListener callback : searchCallbacks) {
            try {
                switch (state) {
                    case STATE_NONE:
                        callback.onLoadStarted();
                        break;
                    case STATE_ONE:
                        callback.onLoadFinished(success);
                        break;
                    case STATE_TWO:
                        callback.onDataLoaded(null);
                        break;
                }

            } catch (Throwable ex) {
            }
        }

    }

    /**
     * A null item is how downloadNews reports that the service could not be started.
     */
    private void notifyChangeListeners(IconInfo item) {
        if (changeListeners != null) {
            for (NewsListener listener : changeListeners) {
                try {
                    listener.onNewsItem(item);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Called only from removeLocation, after the location has left the map.
     */
    private void notifyLocationListeners(com.syviria.tp.models.Location location) {

        if (locationListeners != null) {
            for (LocationRemovedListener listener : locationListeners) {
                try {
                    listener.onLocationRemoved(location);
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Returns the live vector, which onNewsUpdated clears when new news arrives.
     */
    public Vector<IconInfo> getNewsItems() {
        return newsItems;
    }


    public InfoApiClient getDataStore() {
        return dataStore;
    }

    /**
     * Both views read the current weatherData, so after onWeatherDataUpdated they come from the
     * new set.
     */
    public ArrayList<City2> getWeatherList() {
        return weatherData.getCities();
    }

    public HashMap<String, Place> getWeatherMap() {
        return weatherData.getPlaces();
    }

    public LocationSet getWeatherData() {
        return weatherData;
    }

    public ArrayList<DataPoint> getCalendarEntries() {
        return calendarEntries;
    }

    public ArrayList<TimedItem> getNewsEntries() {
        return newsEntries;
    }

    /**
     * Looks up forecasts by id in the order given, skipping ids without a forecast; null or empty
     * input gives an empty list. Example: ids [5, 9] with only 9 present give a list holding
     * forecast 9.
     */
    public ArrayList<Forecast> getForecastsFor(ArrayList<Long> forecastIds) {
        ArrayList<Forecast> result = new ArrayList<>();
        if (forecastIds != null) {
            try {
                if (forecastIds.size() > 0 && weatherItems != null && weatherItems.size() > 0) {
                    for (int i = 0; i < forecastIds.size(); i++) {
                        Forecast forecast = weatherItems.get(forecastIds.get(i));
                        if (forecast != null) {
                            result.add(forecast);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * location must not be null, since its entries list is read directly; that list is filled by
     * linkForecastsToLocations.
     */
    public ArrayList<Forecast> getForecastsForLocation(com.syviria.tp.models.Location location) {
        return getForecastsFor(location.entries);
    }

    /**
     * Leaves the pinned location out of the count, e.g. seven entries with one pinned give 6.
     */
    public int getDisplayLocationCount() {
        return hasCurrentLocation() ? locations.size() - 1 : locations.size();
    }

    /** The refresh alarm's tick, with automatic refreshes on: the data are due again. */
    public void onIntervalTick() {
        // The flag is read and cleared by onForecastsUpdated, which then also sends
        // onDataLoaded(null) to the weather callbacks.
        WeatherDbHelper.setNeedToRefresh(true);
    }

    /** The database was recreated by an upgrade: fetch all data anew. */
    public void onDatabaseUpgrade() {
        refreshAll();
    }

    /**
     * Id of the tracked (geolocated) location, or -1 when there is none.
     */
    public synchronized int getCurrentLocationId() {
        // A pinned location added through addLocationWithCallback carries id -1000, so that is the
        // value returned for it.
        com.syviria.tp.models.Location location = getCurrentLocation();
        return location != null && location.getId() != null ? location.getId().intValue() : -1;
    }

    /**
     * The saved location to fall back on when tracking stops: the home location unless it is the
     * tracked one, else the first other location in sorted order; null when there is none.
     */
    public synchronized com.syviria.tp.models.Location getStaticLocation() {
        // Example: sorted [P pinned, A, B selected] returns B; [P, A, C] with none selected
        // returns A.
        com.syviria.tp.models.Location fallback = null;
        ArrayList<com.syviria.tp.models.Location> sorted = getSortedLocations();
        if (sorted == null) {
            return null;
        }
        for (com.syviria.tp.models.Location location : sorted) {
            if (!location.getPinned()) {
                if (location.getSelected()) {
                    return location;
                }
                if (fallback == null) {
                    fallback = location;
                }
            }
        }
        return fallback;
    }

    /**
     * Stops tracking in favour of the given static location: the tracked location is deleted
     * (deleteLocation deletes it and reloads), and the database makes another row home when
     * it was home.
     */
    public synchronized void switchTo(com.syviria.tp.models.Location location) {
        // The comparison is by reference, so an equal but distinct object for the tracked location
        // still leads to its deletion; the given location is otherwise unused.
        com.syviria.tp.models.Location tracked = getCurrentLocation();
        if (tracked != null && tracked != location) {
            deleteLocation(tracked);
        }
    }

}
