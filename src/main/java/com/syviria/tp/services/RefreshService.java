/*
 * Background service that handles weather, search, news, warnings, calendar, geolocation and
 * widget requests delivered as start intents. onStartCommand does nothing until the process-wide
 * payment manager reports itself initialized. After that it hands each intent to a fresh
 * CommandThread, which makes sure a repeating alarm is registered and then dispatches on the
 * action string to one private handler. Most handlers open an HTTP stream to the forecast API,
 * parse it with a matching parser and push the result, or null on failure, into the shared
 * PogodaProcess.dataManager. Alarm ticks also drive a periodic full refresh and a subscription
 * recheck whose state changes become purchase events.
 */
package com.syviria.tp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.data.listeners.LocationActionListener;
import app.data.listeners.LocationSearchListener;

import com.syviria.tp.AppConfig;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.models.LocationSet;
import com.syviria.tp.parsers.AreaParser;
import com.syviria.tp.parsers.CalendarParser;
import com.syviria.tp.parsers.ForecastParser;
import com.syviria.tp.parsers.NewsParser;
import com.syviria.tp.parsers.WarningsParser;
import com.syviria.tp.payments.CheckResultListener;
import com.syviria.tp.payments.CheckSubscriptionsTask;
import com.syviria.tp.payments.CheckSubscriptionsTask.CheckStep;
import com.syviria.tp.payments.PaymentManager.ProState;
import com.syviria.tp.payments.PaymentManager.PurchaseEvent;
import com.syviria.tp.payments.PaymentUtils;
import com.syviria.tp.widget.WidgetConstants.WidgetType;
import com.syviria.tp.widget.WidgetFirstTypeConfigurationActivity;
import com.syviria.tp.widget.WidgetFirstTypeUtils;
import com.syviria.tp.widget.WidgetPreferences;
import com.syviria.tp.widget.fifth.WidgetFifthTypeConfigurationActivity;
import com.syviria.tp.widget.fifth.WidgetFifthTypeUtils;
import com.syviria.tp.widget.fourth.WidgetFourthTypeConfigurationActivity;
import com.syviria.tp.widget.fourth.WidgetFourthTypeUtils;
import com.syviria.tp.widget.second.SecondWidgetUtils;
import com.syviria.tp.widget.second.WidgetSecondTypeConfigurationActivity;
import com.syviria.tp.widget.third.ThirdWidget;
import com.syviria.tp.widget.third.WidgetThirdTypeConfigurationActivity;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Started service only: onBind returns null, so callers reach it through start intents carrying
 * the ACTION_* constants below, including the alarm's PendingIntent.
 */
public class RefreshService extends Service {

	/**
	 * Action strings matched with case-sensitive equals in CommandThread.run; ACTION_INTERVAL_TICK
	 * is also matched case-insensitively in onStartCommand. The values form the contract with
	 * senders and with the registered alarm, so changing the tick action means
	 * scheduleIntervalTick no longer finds an alarm registered under the old text.
	 */
	public static final String ACTION_SEARCH = "pl.redefine.twojapogoda.action_search";
	public static final String ACTION_REFRESH_AND_SEARCH = "pl.redefine.twojapogoda.action.refreshandsearch";
	public static final String ACTION_INTERVAL_TICK = "pl.redefine.twojapogoda.action.interval_tick";
	public static final String ACTION_REFRESH_WEATHER = "pl.redefine.twojapogoda.action.refreshWeather";
	public static final String ACTION_REFRESH_NEWS = "pl.redefine.twojapogoda.action.refreshNews";
	public static final String ACTION_REFRESH_WARNINGS = "pl.redefine.twojapogoda.action.refreshWarnings";
	public static final String ACTION_REFRESH_CALENDAR = "pl.redefine.twojapogoda.acttion.refreshCalendar";
	public static final String ACTION_DOWNLOAD_NEWS = "pl.redefine.twojapogoda.action.downloadNews";
	public static final String ACTION_WARNINGS_NOTIFICATION = "pl.redefine.twojapogoda.acttion.warnings.notification";
	public static final String ACTION_GEOLOCATION_CHANGE = "com.syviria.tp.geolocation.ACTION_POSSIBLE_GEOLOCATION_CHANGE";

	/**
	 * Extra keys read by CommandThread.run; missing int extras default to -1 (ID_EXTRA to 0) and
	 * missing coordinates default to 0.0.
	 */
	public static final String TEXT_EXTRA = "TEXT";
	public static final String REQUEST_EXTRA = "REQUEST";
	public static final String CITY_NAME_EXTRA = "CITY_NAME";
	public static final String ID_EXTRA = "ID";
	public static final String KEY_ADD_LOCATION_EXTRA = "KEY_ADD_LOCATION";
	public static final String WARNINGS_COUNT_EXTRA = "WARNINGS_COUNT";
	public static final String NEWS_EXTRA = "NEWS";
	public static final String NEWS_ID_EXTRA = "NEWS_ID";
	public static final String LATITUDE_EXTRA = "LATITUDE";
	public static final String LONGITUDE_EXTRA = "LONGITUDE";

	private static final boolean DEBUG = false;
	private static final String TAG = "RefreshService";

	/**
	 * Registers the repeating tick alarm at most once. FLAG_NO_CREATE returns the existing
	 * PendingIntent, or null when none matches this service, action and request code 0; only on
	 * null is a new one created and the alarm set. The first tick is due at the current elapsed
	 * time, so it fires at once, then every AppConfig.RefreshMode.INTERVAL milliseconds, waking
	 * the device. It is static synchronized because every CommandThread calls it, and the class
	 * lock stops two threads from both seeing null and both creating the alarm.
	 */
	private static synchronized void scheduleIntervalTick() {
		AlarmManager alarmManager = (AlarmManager) PogodaProcess.getInstance().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(PogodaProcess.getInstance().getApplicationContext(), RefreshService.class);
		intent.setAction(ACTION_INTERVAL_TICK);

		PendingIntent sender = PendingIntent.getService(PogodaProcess.getInstance().getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
		boolean areTicksSet = sender != null;
		if(!areTicksSet) {
			sender = PendingIntent.getService(PogodaProcess.getInstance().getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.setRepeating((AlarmManager.ELAPSED_REALTIME_WAKEUP), SystemClock.elapsedRealtime(),
					AppConfig.RefreshMode.INTERVAL, sender);
		}
	}

	public RefreshService() {}

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the main thread. When the payment manager is missing or not yet initialized, the
	 * intent is dropped: no worker starts and stopSelf is not called for this startId. A tick is
	 * first handled here synchronously (dataManager tick and subscription check), and the same
	 * intent then also reaches CommandThread, which does the delayed full refresh. START_STICKY
	 * asks the system to restart the service after it is killed, possibly with a null intent,
	 * which CommandThread treats as empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (PogodaProcess.paymentManager != null && PogodaProcess.paymentManager.initialized) {
			if (intent != null && ACTION_INTERVAL_TICK.equalsIgnoreCase(intent.getAction())) {
				handleIntervalTick();
			}

			// Each start request gets its own thread, so handlers can run concurrently; among the
			// methods here only refreshLocations and scheduleIntervalTick are synchronized.
			final CommandThread commandThread = new CommandThread();
			commandThread.startId = startId;
			commandThread.intent = intent;
			commandThread.setPriority(Thread.MAX_PRIORITY);
			commandThread.start();
		}

		return Service.START_STICKY;
	}

	/**
	 * Worker for one start request; startId and intent are assigned before start(), and
	 * Thread.start's happens-before rule makes them visible inside run().
	 */
	private final class CommandThread extends Thread {

		int startId;
		Intent intent;

		public void run() {

			// Called on every command, not only ticks, so any command re-creates the alarm when no
			// matching PendingIntent exists.
			scheduleIntervalTick();

			// A null intent or one without an action skips dispatch but still reaches stopSelf.
			boolean isIntentEmpty = intent == null;
			if (!isIntentEmpty && intent.getAction() == null) {
				isIntentEmpty = true;
			}

			if (!isIntentEmpty ) {
				// At most one branch runs; an action not listed here falls through with no work
				// done.
				if (intent.getAction().equals(ACTION_SEARCH)) {
					searchCity(intent.getStringExtra(TEXT_EXTRA), intent.getIntExtra(REQUEST_EXTRA, -1));
				} else if (intent.getAction().equals(ACTION_GEOLOCATION_CHANGE)) {
					matchGeoLocation(intent.getDoubleExtra(LATITUDE_EXTRA, 0), intent.getDoubleExtra(LONGITUDE_EXTRA, 0));
				} else if (intent.getAction().equals(ACTION_REFRESH_AND_SEARCH)) {
					// Refresh with data=true that passes KEY_ADD_LOCATION on, so a location whose
					// id or sort order equals that key is removed when its forecast fetch fails.
					refreshLocations(intent.getIntExtra(ID_EXTRA, 0), intent.getStringExtra(CITY_NAME_EXTRA), intent.getIntExtra(REQUEST_EXTRA, -1), true, null, intent.getIntExtra(KEY_ADD_LOCATION_EXTRA, -1));
				} else if (intent.getAction().equals(ACTION_REFRESH_CALENDAR)) {
					refreshCalendar(intent.getIntExtra(REQUEST_EXTRA, -1));
				} else if (intent.getAction().equals(ACTION_REFRESH_NEWS)) {
					refreshArticles(intent.getIntExtra(REQUEST_EXTRA, -1));
				} else if (intent.getAction().equals(ACTION_REFRESH_WARNINGS)) {
					refreshWarnings(intent.getIntExtra(REQUEST_EXTRA, -1));
				} else if (intent.getAction().equals(ACTION_REFRESH_WEATHER)) {
					// Plain weather refresh: data=false, no listener and no location removal (-1).
					refreshLocations(-1, null, intent.getIntExtra(REQUEST_EXTRA, -1), false, null, -1);
				} else if (intent.getAction().equals(ACTION_INTERVAL_TICK)) {
					// Second half of a tick: onStartCommand already ran handleIntervalTick for
					// this same intent on the main thread.
					delayedRefresh();
				} else if (intent.getAction().equals("com.syviria.tp.widget.intent.action.REQUEST_LOKACJE")) {
					sendLocationsToWidget(intent);
				} else if (intent.getAction().equals("com.syviria.tp.widget.intent.action.REQUEST_REFRESH")) {
					onRefreshWidget(intent);
				} else if (intent.getAction().equals("com.syviria.tp.widget.intent.action.REQUEST_SYNC")) {
					onSyncWidget(intent);
				} else if (intent.getAction().equals("com.syviria.tp.widget.intent.action.WIDGET_NO_DATA_TO_SERVICE")) {
					onWidgetNoData(intent);
				} else if (intent.getAction().equals(ACTION_WARNINGS_NOTIFICATION)) {
					int warningsCount = intent.getIntExtra(WARNINGS_COUNT_EXTRA, -1);
					WarningNotifier.showWarningNotification(RefreshService.this, warningsCount);
				} else if (intent.getAction().equals(ACTION_DOWNLOAD_NEWS)) {
                    int newsId = intent.getIntExtra(NEWS_ID_EXTRA, -1);
                    refreshArticle(newsId);
                }
			}

			// stopSelf(startId) stops the service only when startId is the most recent start
			// request, so a thread that finishes early does not end the service while later
			// commands are still pending.
			RefreshService.this.stopSelf(startId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * Checks the subscription status once the last automatic check is no longer recent
	 */
	private void handleIntervalTick() {
		// The data manager tick depends on refresh being enabled, while the subscription check
		// below runs regardless of that setting.
		if (PogodaProcess.getInstance().isRefreshEnabled()) {
			PogodaProcess.dataManager.onIntervalTick();
		}

		final long lastTicksUpdate = PaymentUtils.getLastAutoCheckTime();
		// A negative stored time means no check was ever recorded: the first tick only stores the
		// current time, so the first real check waits until that time is no longer recent.
		if (lastTicksUpdate < 0) {
			PaymentUtils.saveLastAutoCheckTime(System.currentTimeMillis());
		} else {
			final boolean update = !PaymentUtils.isAutoCheckRecent();
			if (update) {
				checkPurchase();
			}
		}
	}

	/**
	 * Sleeps 5 seconds on the worker thread before refreshing everything; an interrupt only cuts
	 * the wait short. Nothing happens when refresh is disabled.
	 */
	private void delayedRefresh() {
		if (PogodaProcess.getInstance().isRefreshEnabled()) {
			try {
				Thread.sleep(5000);
			} catch (Exception ex) {}

			PogodaProcess.dataManager.refreshAll();
			PogodaProcess.getInstance().onRefreshed();
		}
	}

	/**
	 * Appends a path and query to the API base and returns null instead of throwing when
	 * URI.create rejects the string, for example because of an unescaped space, so callers check
	 * the result for null.
	 */
	private URI buildApiUri(String query) {
		URI u = null;
		try {
			u = URI.create("http://api.forecast.example" + query);
		} catch (Exception ex) {}
		return u;
	}

	/**
	 * Swallows close failures so a finally block cannot replace the real outcome with an exception
	 * from close().
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Autocomplete search; its outcome is reported to notifySearchResults with the caller's
	 * requestCode, a city list or null, and one SearchError.
	 */
	private void searchCity(String query, int requestCode) {
		ArrayList<City> found = null;
		// UNKNOWN remains when the URI cannot be built, or when an exception is thrown before
		// another status is chosen.
		LocationSearchListener.SearchError error = LocationSearchListener.SearchError.UNKNOWN;
		InputStream is = null;
		try {

			// Percent-encodes the query, so "new york" becomes "new%20york" and spaces or
			// non-ASCII characters survive in the URL.
			String tekst = Uri.encode(query);
			URI uri = buildApiUri("/v1/autocomplete?query=" + tekst);
			if (uri != null) {
				ConnectionService connection = new ConnectionService(uri);
				is = connection.openStream();
				if (is != null) {

					// With a current location already stored, the server results are used as they
					// are. Otherwise the last geolocated city, when valid and geolocation is
					// switched on, is put first: a search returning three cities then yields four
					// entries, the saved city at index 0.
					if (PogodaProcess.dataManager.hasCurrentLocation()) {
						found = (ArrayList<City>) new AreaParser().parse(is);
					} else {
						City currentLocation = LocationPrefs.loadLastCity();
						if (currentLocation.isValid() && LocationPrefs.isGeolocationSettingsActive()) {
							ArrayList<City> szukane = (ArrayList<City>) new AreaParser().parse(is);
							found = new ArrayList<City>(szukane.size() + 1);
							found.add(currentLocation);
							found.addAll(szukane);
						} else {
							found = (ArrayList<City>) new AreaParser().parse(is);
						}
					}
					// A null or empty result counts as NOT_FOUND, while a stream that could not be
					// opened counts as NETWORK_ERROR.
					if (found != null && found.size() > 0) {
						error = LocationSearchListener.SearchError.FOUND;
					} else {
						error = LocationSearchListener.SearchError.NOT_FOUND;
					}

				} else {
					error = LocationSearchListener.SearchError.NETWORK_ERROR;
				}
			}
			PogodaProcess.dataManager.notifySearchResults(found, requestCode, error);
		} catch (Exception ex) {
			PogodaProcess.dataManager.notifySearchResults(null, requestCode, error);
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Maps coordinates to the nearest area known to the settings, with no network lookup for the
	 * area itself, and refreshes the current-location forecast. It does nothing when no area is
	 * found or no current location exists, and returns early when the current location's sort
	 * order already equals the area id. The last city and position are saved only after a
	 * non-empty forecast was parsed. All exceptions are swallowed, so callers get no failure
	 * signal.
	 */
	private void matchGeoLocation(double latitude, double longitude) {
		InputStream is = null;
		try {

            City city = PogodaProcess.dataManager.getSettings().getNearestArea(latitude, longitude);
			if (city != null) {
				city.setActive(true);
				if (PogodaProcess.dataManager.hasCurrentLocation()) {

					if (PogodaProcess.dataManager.getCurrentLocation().getSortOrder().intValue() == city.getId()) {
						return;
					}

					URI uri = buildApiUri("/v1/forecasts?city=" + city.getId());
					ConnectionService connection = new ConnectionService(uri);
					if (uri != null) {
						is = connection.openStream();
						if (is != null) {

							HashMap<Integer, ArrayList<Forecast>> forecastCards = (HashMap<Integer, ArrayList<Forecast>>) new ForecastParser().parse(is);
							if (forecastCards != null && forecastCards.values().size() > 0) {
								LocationPrefs.saveLastCity(city);
								LocationPrefs.saveLastPosition(latitude, longitude);
								// Sends requestCode 0 and data=true; after remapToCurrentLocation
								// the map is keyed by the geolocation key instead of the server's
								// city id.
								PogodaProcess.dataManager.onForecastsUpdated(0, remapToCurrentLocation(forecastCards), true, null, city);
							} else {
								Log.d(TAG, "geoSearch -> parsed forecasts == null");
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Variant of matchGeoLocation that asks the server's geosearch for the nearest city (limit=1).
	 * The first city returned is saved with the position at once, before and independently of the
	 * forecast fetch. Two streams are tracked so the finally block closes whichever were opened,
	 * whatever point was reached.
	 */
	private void fetchGeoLocation(double latitude, double longitude) {

		InputStream is = null;
		InputStream is2 = null;
		try {
			URI uri = buildApiUri("/v1/geosearch?latitude=" + latitude + "&longitude=" + longitude + "&limit=1");
			if (uri != null) {
				ConnectionService connection = new ConnectionService(uri);
				is = connection.openStream();
				if (is != null) {

					ArrayList<City> lokacjeGeo = (ArrayList<City>) new AreaParser().parse(is);
					if (lokacjeGeo != null && lokacjeGeo.size() > 0) {

						for (City city : lokacjeGeo) {
							Log.d("GeoPointsDatabase", "from http id: " + city.getId() + ", name: " + city.getName());
						}

						City geo = lokacjeGeo.get(0);
						geo.setActive(true);
						LocationPrefs.saveLastCity(geo);
						LocationPrefs.saveLastPosition(latitude, longitude);

						if (PogodaProcess.dataManager.hasCurrentLocation()) {
							if (PogodaProcess.dataManager.getCurrentLocation().getSortOrder().intValue() == geo.getId()) {
								return;
							}

							URI uri2 = buildApiUri("/v1/forecasts?city=" + geo.getId());
							ConnectionService connection2 = new ConnectionService(uri2);
							if (uri2 != null) {
								is2 = connection2.openStream();
								if (is2 != null) {

									HashMap<Integer, ArrayList<Forecast>> forecastCards = (HashMap<Integer, ArrayList<Forecast>>) new ForecastParser().parse(is2);
									if (forecastCards != null && forecastCards.values().size() > 0) {
										PogodaProcess.dataManager.onForecastsUpdated(0, remapToCurrentLocation(forecastCards), true, null, geo);
									} else {
										Log.d(TAG, "geoSearch -> parsed forecasts == null");
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			closeQuietly(is);
			closeQuietly(is2);
		}
	}

	// -1000 is the key of the geolocated location
	private HashMap<Integer, ArrayList<Forecast>> remapToCurrentLocation(HashMap<Integer, ArrayList<Forecast>> forecastCards) {
		// Each forecast is changed in place, its weather code set to -1000, and the same objects
		// are reused, so the caller's lists see the change too. Every value list is stored under
		// the single key -1000, so with several cities in the input the list iterated last is the
		// one kept.
		HashMap<Integer, ArrayList<Forecast>> ret = new HashMap<Integer, ArrayList<Forecast>>(1);
		for (ArrayList<Forecast> forecast : forecastCards.values()) {
			ArrayList<Forecast> newForecasts = new ArrayList<Forecast>(forecast.size());
			for (Forecast singleforecast : forecast) {
				singleforecast.setWeatherCode(Integer.valueOf(-1000));
				newForecasts.add(singleforecast);
			}
			ret.put(Integer.valueOf(-1000), newForecasts);
		}
		return ret;
	}

	/**
	 * List variant used for pinned locations in refreshLocations; it sets each forecast's weather
	 * code to -1000 in place and returns a new list holding the same objects.
	 */
	private ArrayList<Forecast> remapToCurrentLocation(ArrayList<Forecast> forecasts) {
		ArrayList<Forecast> ret = new ArrayList<Forecast>(forecasts.size());
		for (Forecast singleforecast : forecasts) {
			singleforecast.setWeatherCode(Integer.valueOf(-1000));
			ret.add(singleforecast);
		}
		return ret;
	}

	/**
	 * Fetches the ten latest articles. If the info query is not recent, fetchInfo runs first; once
	 * it is recent, isNewsStale sets toDb, and true skips opening the stream, so null is reported
	 * with no download. onNewsUpdated is reached on each path: with the parsed articles on
	 * success, with null through the return at the end of the try, or with null on the last line
	 * after an exception.
	 */
	private void refreshArticles(int requestCode) {
        InputStream is = null;
        try {

            if (!PogodaProcess.dataManager.getDataStore().isInfoQueryRecent()) {
                PogodaProcess.dataManager.getDataStore().fetchInfo();
            }

            boolean toDb = false;
            if (PogodaProcess.dataManager.getDataStore().isInfoQueryRecent()) {
                toDb = PogodaProcess.dataManager.getDataStore().isNewsStale();
            }

            URI uri = URI.create("http://api.forecast.example/v1/articles?limit=10");
            ConnectionService connection = new ConnectionService(uri);
            if (uri != null) {

                if (!toDb) {
                    is = connection.openStream();
                }
                if (is != null) {

                    NewsParser parser = new NewsParser();
                    Vector<IconInfo> articles = parser.parseArticles(is);

                    if (articles != null && articles.size() > 0) {
                        // The refresh time is stored only when at least one article was parsed,
                        // but the parsed result, even when empty, is still delivered.
                        InfoPreferences.setLastNewsRefreshed(System.currentTimeMillis());
                    }

                    PogodaProcess.dataManager.onNewsUpdated(requestCode, articles);
                    return;
                }
            }

            PogodaProcess.dataManager.onNewsUpdated(requestCode, (Vector) null);
            return;

        } catch (Exception ex) {
        } finally {
            closeQuietly(is);
        }

        PogodaProcess.dataManager.onNewsUpdated(requestCode, (Vector) null);
	}

	/**
	 * Downloads the warnings feed and reports it with the requestCode; a stream that cannot be
	 * opened and any exception both report null, so the data manager gets an answer in each case.
	 */
	private void refreshWarnings(int requestCode) {
        InputStream is = null;
        try {
            URI uri = URI.create("http://api.forecast.example/v1/warnings");
            ConnectionService connection = new ConnectionService(uri);
            if (uri != null) {

                is = connection.openStream();
                if (is != null) {

                    WarningsParser parser = new WarningsParser();
                    LocationSet warnings = parser.parse(is);

                    PogodaProcess.dataManager.onWeatherDataUpdated(requestCode, warnings);
                    return;
                }
            }

            PogodaProcess.dataManager.onWeatherDataUpdated(requestCode, (LocationSet) null);
        } catch (Exception ex) {
            PogodaProcess.dataManager.onWeatherDataUpdated(requestCode, (LocationSet) null);
        } finally {
            closeQuietly(is);
        }

	}

	/**
	 * Same pattern as refreshWarnings for the calendar feed; the parser's Object array is passed
	 * on unchanged.
	 */
	private void refreshCalendar(int requestCode) {
        InputStream is = null;
        try {
            URI uri = URI.create("http://api.forecast.example/v1/calendar");
            ConnectionService connection = new ConnectionService(uri);
            if (uri != null) {

                is = connection.openStream();
                if (is != null) {

                    CalendarParser parser = new CalendarParser();
                    Object[] calendar = parser.parse(is);

                    PogodaProcess.dataManager.onCalendarUpdated(requestCode, calendar);
                    return;
                }
            }

            PogodaProcess.dataManager.onCalendarUpdated(requestCode, (Object[])null);
        } catch (Exception ex) {
            PogodaProcess.dataManager.onCalendarUpdated(requestCode, (Object[])null);
        } finally {
            closeQuietly(is);
        }
	}

	/**
	 * Refreshes forecasts for every stored location, one request each, and hands the merged map to
	 * onForecastsUpdated once. It is synchronized on the service instance, so concurrent
	 * CommandThreads (weather refresh, refresh-and-search, widget refresh) run it one at a time.
	 * If the stored list is null, or an exception escapes the loop, the manager gets null with the
	 * same requestCode, data flag and listener.
	 */
	private synchronized void refreshLocations(int locationId,
			String cityName, int requestCode, boolean data,
			LocationActionListener listener, int keyAddLocation) {

		try {

            ArrayList<com.syviria.tp.models.Location> locations = PogodaProcess.dataManager.getSortedLocations();
			if (locations != null) {

				// The geolocation pass runs only with a current location and geolocation switched
				// on; it takes the passive provider's last known fix, which may be null, and does
				// not request a new one. The list is read again afterwards because
				// matchGeoLocation may have updated the data manager.
				if (PogodaProcess.dataManager.hasCurrentLocation()) {
					if (LocationPrefs.isGeolocationSettingsActive()) {
						LocationManager lm = (LocationManager) PogodaProcess.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						if (location != null) {
							matchGeoLocation(location.getLatitude(), location.getLongitude());
							locations = PogodaProcess.dataManager.getSortedLocations();
						}
					}
				} else {
					Log.d(TAG, "refreshAndAd() getHasGeolocations == false");
				}

				HashMap<Integer, ArrayList<Forecast>> ret = new HashMap<Integer, ArrayList<Forecast>>();
				// Each location is fetched inside its own try, so one failure does not stop the
				// rest; the request uses the location's sort order as the city id.
				for (int i = 0; i < locations.size(); i++) {
					InputStream is = null;
					try {
						URI uri = buildApiUri("/v1/forecasts?city=" + locations.get(i).getSortOrder());
						ConnectionService connection = new ConnectionService(uri);
						if (uri != null) {
							is = connection.openStream();
							if (is != null) {

								ForecastParser parser = new ForecastParser();
								HashMap<Integer, ArrayList<Forecast>> cards = (HashMap<Integer, ArrayList<Forecast>>) parser.parse(is);
								// Pinned locations are stored under the geolocation key -1000 with
								// remapped forecasts; the others keep the city id the server
								// returned as the key.
								if (cards != null && cards.size() > 0) {
									for (Integer cityId : cards.keySet()) {
										if (locations.get(i).getPinned()) {
											ret.put(Integer.valueOf(-1000), remapToCurrentLocation(cards.get(cityId)));
										} else {
											ret.put(cityId, cards.get(cityId));
										}
									}
								}
								// clear() empties only the parsed map; its forecast lists were put
								// into ret by reference and stay intact.
								if (cards != null) {
									cards.clear();
								}

							} else {
								// With a positive keyAddLocation, the current location is removed
								// when its stream cannot be opened or any step throws, provided
								// its id or sort order matches: with key 42, only the entry with
								// id 42 or sort order 42 is removed, and the others stay.
								if (keyAddLocation > 0) {
									if (locations != null) {
										deleteLocationIfMatches(keyAddLocation, locations.get(i));
									}
								}
							}
						}
					} catch (Exception ex) {
						if (keyAddLocation > 0) {
							if (locations != null) {
								deleteLocationIfMatches(keyAddLocation, locations.get(i));
							}
						}
					} finally {
						closeQuietly(is);
					}
				}

				// A merge with no entries is passed on as null instead of an empty map.
				if (ret.size() == 0) {
					PogodaProcess.dataManager.onForecastsUpdated(requestCode, null, data, listener, null);
				} else {
					PogodaProcess.dataManager.onForecastsUpdated(requestCode, ret, data, listener, null);
				}
			} else {
				PogodaProcess.dataManager.onForecastsUpdated(requestCode, null, data, listener, null);
			}

		} catch (Exception ex) {
			Log.d(TAG, "onRefresh ex", ex);
			PogodaProcess.dataManager.onForecastsUpdated(requestCode, null, data, listener, null);
		}
	}

    /**
     * Widget-initiated refresh with requestCode 0, data=false and no location removal. The
     * anonymous listener captures the widget id and type, and its onComplete broadcasts
     * REFRESH_COMPLETED for that widget.
     */
    private void onRefreshWidget(Intent intent) {
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final int widgetTypeKey = intent.getIntExtra("WIDGET_TYPE_KEY", -1);

        refreshLocations(0,
                null,
                0,
                false,
                new LocationActionListener() {
                    @Override
                    public void onComplete() {
                        broadcastWidgetUpdate(appWidgetId, widgetTypeKey, "com.syviria.tp.widget.intent.action.REFRESH_COMPLETED");
                    }
                }, -1);
    }

    /**
     * Sync needs no download: it re-sends the widget's stored location and updates the widget at
     * once.
     */
    private void onSyncWidget(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int widgetTypeKey = intent.getIntExtra("WIDGET_TYPE_KEY", -1);
        broadcastWidgetUpdate(appWidgetId, widgetTypeKey, "com.syviria.tp.widget.intent.action.SYNC_COMPLETED");
    }

    private void onWidgetNoData(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int widgetTypeKey = intent.getIntExtra("WIDGET_TYPE_KEY", -1);

        // With at least one stored location the per-type configuration screen opens; with none,
        // the main activity is started with a no-data action and the widget type as an extra.
        if (PogodaProcess.dataManager.getLocationCount().intValue() > 0) {
            openWidgetConfiguration(appWidgetId, widgetTypeKey);
        } else {
            Intent configurationActivityIntent = new Intent();
            configurationActivityIntent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity"));
            configurationActivityIntent.setAction("android.intent.action.START_ACTIVITY_FROM_WIDGET_CONFIGURATION_ACTIVITY_NO_DATA");
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
            // context, which has no task of its own.
            configurationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            configurationActivityIntent.putExtra("WIDGET_TYPE_KEY", widgetTypeKey);
            startActivity(configurationActivityIntent);
        }
    }

    /**
     * widgetTypeKey is an index into WidgetType.values(), so it must lie between 0 and the number
     * of constants minus one.
     */
    private void openWidgetConfiguration(int appWidgetId, int widgetTypeKey) {
        Intent configurationActivityIntent = null;
        WidgetType type = WidgetType.values()[widgetTypeKey];
        switch (type) {
            case FIRST:
                configurationActivityIntent = new Intent(RefreshService.this, WidgetFirstTypeConfigurationActivity.class);
                configurationActivityIntent.setAction("com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY");
                break;
            case SECOND:
                configurationActivityIntent = new Intent(RefreshService.this, WidgetSecondTypeConfigurationActivity.class);
                configurationActivityIntent.setAction("com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY");
                break;
            case THIRD:
                configurationActivityIntent = new Intent(RefreshService.this, WidgetThirdTypeConfigurationActivity.class);
                configurationActivityIntent.setAction("com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY");
                break;
            case FOURTH:
                configurationActivityIntent = new Intent(RefreshService.this, WidgetFourthTypeConfigurationActivity.class);
                configurationActivityIntent.setAction("com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY");
                break;
            case FIFTH:
                configurationActivityIntent = new Intent(RefreshService.this, WidgetFifthTypeConfigurationActivity.class);
                configurationActivityIntent.setAction("com.syviria.tp.widget.intent.action.REQUEST_CONFIGURATION_ACTIVITY");
                break;
        }
        // CLEAR_TASK combined with NEW_TASK clears any existing task of the configuration activity
        // before it starts, so an older configuration screen is not resumed.
        configurationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        configurationActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(configurationActivityIntent);
    }

    /**
     * Downloads one article by id; ids of zero or below skip the request. notifyNewsItem is always
     * called, with null when the id is not positive, no stream was opened, or any step threw.
     */
    private void refreshArticle(int wiesciId) {
        IconInfo article = null;
        if (wiesciId > 0) {
            InputStream is = null;
            try {
                URI uri = URI.create("http://api.forecast.example/v1/article?id=" + wiesciId);
                ConnectionService connection = new ConnectionService(uri);
                if (uri != null) {

                    is = connection.openStream();
                    if (is != null) {

                        NewsParser parser = new NewsParser();
                        article = parser.parseArticle(is);
                    }
                }

            } catch (Exception ex) {
            } finally {
                closeQuietly(is);
            }
        }

        PogodaProcess.dataManager.notifyNewsItem(article);

    }
    
    /**
     * Copies the sorted locations into a new ArrayList because putParcelableArrayListExtra takes
     * an ArrayList of Parcelable items. No component is set, so the broadcast is implicit.
     */
    private void sendLocationsToWidget(Intent intent) {

        ArrayList<com.syviria.tp.models.Location> lokacje = new ArrayList<com.syviria.tp.models.Location>(PogodaProcess.dataManager.getSortedLocations());
        Intent widgetIntent = new Intent();
        widgetIntent.setAction("com.syviria.tp.widget.intent.action.CONFIGURATION_ACTIVITY_LACATIONS");
        widgetIntent.putParcelableArrayListExtra("LOCATIONS", lokacje);
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(widgetIntent);
    }

    /**
     * Looks up the location saved for this widget (-1 is the fallback passed to loadLocation),
     * resolves it against the current sorted locations and attaches it, or null when that id is no
     * longer stored. The per-type widget update runs synchronously before the explicit broadcast
     * to WidgetIntentReceiver is sent.
     */
    private void broadcastWidgetUpdate(int appWidgetId, int widgetTypeKey, String action) {
        Intent updateServiceIntent = new Intent();
        updateServiceIntent.setComponent(new ComponentName("com.syviria.tp", "com.syviria.tp.widget.WidgetIntentReceiver"));
        updateServiceIntent.setAction(action);

        int liveLocationId = WidgetPreferences.loadLocation(getApplicationContext(), appWidgetId, -1).getId();
        com.syviria.tp.models.Location loc = findLocationById(liveLocationId);
        updateServiceIntent.putExtra("INTENT_LOCATION_KEY", loc);

        updateServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateServiceIntent.putExtra("WIDGET_TYPE_KEY", widgetTypeKey);
        updateServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        updateWidget(getApplicationContext(), appWidgetId, widgetTypeKey, liveLocationId);
        sendBroadcast(updateServiceIntent);
    }

    /**
     * Static dispatcher using the same ordinal as openWidgetConfiguration; each widget type has
     * its own helper that binds the widget to liveLocationId.
     */
    private static void updateWidget(Context context, int appWidgetId, int widgetTypeKey, int liveLocationId) {
        WidgetType widgetType = WidgetType.values()[widgetTypeKey];
        switch (widgetType) {
            case FIRST:
                WidgetFirstTypeUtils.cacheForecast(context, appWidgetId, liveLocationId);
                break;
            case SECOND:
                SecondWidgetUtils.updateWidgetLocation(context, appWidgetId, liveLocationId);
                break;
            case THIRD:
                ThirdWidget.updateWidgetLocation(context, appWidgetId, liveLocationId);
                break;
            case FOURTH:
                WidgetFourthTypeUtils.setWidgetLocation(context, appWidgetId, liveLocationId);
                break;
            case FIFTH:
                WidgetFifthTypeUtils.updateWidgetForLocation(context, appWidgetId, liveLocationId);
                break;
        }
    }

    /**
     * Linear scan over a copy of the sorted list; the int argument is boxed for equals, so ids are
     * compared by value. Returns null when no location has that id.
     */
    private com.syviria.tp.models.Location findLocationById(int locationId) {
        ArrayList<com.syviria.tp.models.Location> locations = new ArrayList<com.syviria.tp.models.Location>(PogodaProcess.dataManager.getSortedLocations());
        for (int i = 0, locationsSize = locations.size(); i < locationsSize; i++) {
            com.syviria.tp.models.Location l = locations.get(i);
            if (l.getId().equals(locationId)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Removes l when its id or its sort order equals keyAddLocation; a non-positive key or a null
     * location does nothing. Exceptions from the comparison or the removal are swallowed, so a
     * failed delete never aborts the forecast loop in refreshLocations.
     */
    private void deleteLocationIfMatches(int keyAddLocation, com.syviria.tp.models.Location l) {
        try {
            if (keyAddLocation > 0 && l != null) {
                if (l.getId().intValue() == keyAddLocation || l.getSortOrder().intValue() == keyAddLocation) {
                    PogodaProcess.dataManager.removeLocation(l);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Starts an asynchronous subscription check and compares the pro state captured now with the
     * state seen at each step. Every step stores the current time as the last auto check, which
     * the next tick's isAutoCheckRecent test uses. UNKNOWN or WITHOUT_PRO turning into PRO
     * dispatches ACQUIRED, PRO turning into anything else dispatches LOST, any other change
     * NOT_RECOGNIZED, and no change NOTHING_CHANGED; for example WITHOUT_PRO before and PRO after
     * gives ACQUIRED. Because the listener fires per step, one check can dispatch several events.
     */
    private void checkPurchase() {
        final ProState previousState = PogodaProcess.paymentManager.resolveState();
        CheckResultListener listener = new CheckResultListener() {

            @Override
            public void onStepChanged(CheckStep step) {

                PaymentUtils.saveLastAutoCheckTime(System.currentTimeMillis());

                // previousState comes from resolveState() before the task starts, while each step
                // reads getProState(); the two are compared with equals.
                final ProState currentState = PogodaProcess.paymentManager.getProState();
                if (!previousState.equals(currentState)) {
                    if ((ProState.UNKNOWN.equals(previousState) || ProState.WITHOUT_PRO.equals(previousState))
                            && ProState.PRO.equals(currentState)) {
                        PogodaProcess.paymentManager.dispatchEvent(PurchaseEvent.ACQUIRED);
                    } else if (ProState.PRO.equals(previousState)
                            && !ProState.PRO.equals(currentState)) {
                        PogodaProcess.paymentManager.dispatchEvent(PurchaseEvent.LOST);
                    } else {
                        PogodaProcess.paymentManager.dispatchEvent(PurchaseEvent.NOT_RECOGNIZED);
                    }
                } else {
                    PogodaProcess.paymentManager.dispatchEvent(PurchaseEvent.NOTHING_CHANGED);
                }
            }

        };
        CheckSubscriptionsTask task = new CheckSubscriptionsTask(false, false);
        task.setListener(listener);
        task.execute();
    }

    }
