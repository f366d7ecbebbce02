/*
 * Drives the data layer through PogodaProcess.dataManager against the StandInServer, using
 * DataTestBase for setup, teardown and helpers. It covers city search, adding a location and
 * reading it back after a restart, the refresh of news, warnings and calendar with and without
 * PRO, geolocation, the interval alarm, warning notifications and two loaders. Most tests start
 * work on other threads and poll with Host.await until a listener or getter shows the result. They
 * then assert on the data the server sent.
 */
package com.syviria.tp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.data.listeners.DataListener;
import app.data.listeners.LocationSearchListener.SearchError;

import com.syviria.tp.Dialogs;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.loaders.FilteredHoursDataLoader;
import com.syviria.tp.loaders.TopEntriesDataLoader;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.services.ProvinceSettings.Province;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The data layer's jobs, from PogodaProcess's DataManager through the services to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends DataTestBase {

	/**
	 * Renders the city list at index 0 of a search result as "name id;" for each city, so that
	 * order, names and ids compare as one string. The unchecked cast assumes the listener handed
	 * over an ArrayList<City>.
	 */
	@SuppressWarnings("unchecked")
	private static String names(Object[] result) {
		StringBuilder sb = new StringBuilder();
		for (City c : (ArrayList<City>) result[0]) sb.append(c.getName()).append(' ').append(c.getId()).append(';');
		return sb.toString();
	}

	@Test
	public void citySearch() {
		// The expected lists and their order are what the server returns for each text, for
		// example two cities for "sz".
		Object[] krak = search("Krak");
		assertEquals(SearchError.FOUND, krak[1]);
		assertEquals("Kraków 102;", names(krak));
		Object[] sz = search("sz");
		assertEquals(SearchError.FOUND, sz[1]);
		assertEquals("Warszawa 101;Szczecin 108;", names(sz));
		assertEquals(SearchError.NOT_FOUND, search("Berlin")[1]);
		// Once the server is stopped, the next search reports NETWORK_ERROR with a null city list
		// rather than NOT_FOUND.
		server.stop();
		Object[] down = search("Gdańsk");
		assertEquals(SearchError.NETWORK_ERROR, down[1]);
		assertNull(down[0]);
	}

	@Test
	public void addLocation() {
		// add waits for the forecasts to arrive. restart then builds a second DataManager over the
		// same database, so the name and the 27 forecasts checked below come from storage, not
		// from the first manager.
		assertTrue(add(102, "Kraków", false));
		DataManager restarted = restart();
		Location krakow = restarted.getLocations().get(102);
		assertEquals("Kraków", krakow.getName());
		ArrayList<Forecast> forecasts = restarted.getForecastsForLocation(krakow);
		assertEquals(27, forecasts.size());
		assertEquals("4", forecasts.get(1).getFeelsLike());
	}

	@Test
	public void refreshOfNewsWarningsCalendarAndOneArticle() {
		DataManager dm = PogodaProcess.dataManager;
		Finish news = new Finish(), warnings = new Finish(), calendar = new Finish();
		dm.addCalendarCallback(news);
		dm.addNewsCallback(warnings);
		dm.addSearchCallback(calendar);
		dm.refreshAll();
		// Without PRO, refreshAll loads news only: no request to the warnings or calendar paths
		// reaches the server.
		Host.await("news without PRO", () -> news.success != null);
		assertTrue(news.success);
		assertEquals(5, dm.getNewsItems().size());
		assertEquals("Mróz w nocy", dm.getNewsItems().get(0).url);
		assertEquals(0, count(server.requests(), "/v1/warnings") + count(server.requests(), "/v1/calendar"));

		// After becomePro, the same refreshAll also loads warnings and calendar. The checked
		// counts are the server's data: 16 entries in the weather list, 8 news entries and 5
		// calendar entries.
		becomePro();
		dm.refreshAll();
		Host.await("warnings and calendar with PRO", () -> warnings.success != null && calendar.success != null);
		assertTrue(warnings.success);
		assertTrue(calendar.success);
		assertEquals(16, dm.getWeatherList().size());
		assertEquals("[1, 2]", dm.getWeatherList().get(5).tags.toString());
		assertEquals("Silny wiatr", dm.getWeatherMap().get("1").region);
		assertEquals(8, dm.getNewsEntries().size());
		assertEquals(5, dm.getCalendarEntries().size());

		// One-element arrays let the lambda pass results back to the test. arrived is kept apart
		// from article because an unknown article arrives as null.
		IconInfo[] article = new IconInfo[1];
		boolean[] arrived = new boolean[1];
		dm.addChangeListener(item -> {
			article[0] = item;
			arrived[0] = true;
		});
		dm.downloadNews(1002);
		Host.await("article 1002", () -> arrived[0]);
		assertEquals("Wiosna przyspiesza", article[0].url);
		arrived[0] = false;
		// An id the server does not know still reaches the change listener, with a null item.
		dm.downloadNews(9999);
		Host.await("article 9999", () -> arrived[0]);
		assertNull(article[0]);
	}

	@Test
	public void geolocation() {
		DataManager dm = PogodaProcess.dataManager;
		// Waits for cities.db, which getSettings turning non-null signals, because the dialog's
		// NearestAreaTask reads it.
		Host.await("cities.db", () -> dm.getSettings() != null);
		// The first fix must be stored before the dialog is confirmed, so the test waits until a
		// non-zero latitude has been saved.
		position(52.2300, 21.0100);
		Host.await("first position stored", () -> LocationPrefs.loadLastPosition().latitude != 0);
		// turned on as the app asks for it: the geolocation dialog, whose NearestAreaTask reads cities.db
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(new Dialogs(activity).showAddGeolocationDialog(null));
		// Pressing the positive button turns geolocation on. The coordinates then resolve to
		// Warszawa with its 27 forecasts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("Warszawa geolocated", () -> dm.getCurrentLocation() != null
				&& dm.getForecastsForLocation(dm.getCurrentLocation()).size() == 27);
		assertEquals("Warszawa", dm.getCurrentLocation().getName());
		assertTrue(LocationPrefs.isGeolocationSettingsActive());

		// A second fix near Kraków replaces the geolocated location instead of adding another. The
		// count stays at 1, and the sort order equals Kraków's city id, 102.
		position(50.0600, 19.9400);
		Host.await("Kraków geolocated", () -> "Kraków".equals(dm.getCurrentLocation().getName())
				&& dm.getForecastsForLocation(dm.getCurrentLocation()).size() == 27);
		assertEquals(1, dm.getLocations().size());
		assertEquals(102, (int) dm.getCurrentLocation().getSortOrder());
	}

	@Test
	public void intervalTickRefreshesAllLocations() {
		// With two locations, one alarm tick sends one forecast request per city and one to
		// /v1/articles. The 54 weather items are 27 forecasts for each of the two cities.
		assertTrue(add(101, "Warszawa", false));
		assertTrue(add(103, "Gdańsk", false));
		Finish weather = new Finish(), news = new Finish();
		PogodaProcess.dataManager.addWeatherCallback(weather);
		PogodaProcess.dataManager.addCalendarCallback(news);
		int before = server.requests().size();
		Host.fireNextAlarm();
		Host.await("refresh of all", () -> weather.success != null && news.success != null);
		assertTrue(weather.success);
		// Only requests after the tick are counted, taken as a sublist from the size noted before
		// it.
		List<String> tick = server.requests().subList(before, server.requests().size());
		assertEquals(1, count(tick, "/v1/forecasts?city=101"));
		assertEquals(1, count(tick, "/v1/forecasts?city=103"));
		assertEquals(1, count(tick, "/v1/articles"));
		assertEquals(54, (int) PogodaProcess.dataManager.getWeatherItemCount());
	}

	@Test
	public void warningNotificationForEnabledProvinces() {
		// Only Małopolskie and Pomorskie are enabled. The single notification carries
		// WARNINGS_COUNT 3 in its tap intent and shows the same count in its text.
		enableProvinces(Province.MALOPOLSKIE, Province.POMORSKIE);
		becomePro();
		PogodaProcess.dataManager.refreshAll();
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Host.await("warning notification", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(3, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("WARNINGS_COUNT", 0));
		// The notification's RemoteViews are applied into a throwaway FrameLayout so that its text
		// view can be read.
		View view = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("Masz 3 nowe ostrzeżenia!", ((TextView) view.findViewById(R.id.Phone_Notification_Warning_Has_Warnings_TextView)).getText().toString());
	}

	@Test
	public void loadersOnTheCallersThreadTellTheirListener() {
		// The list is read right after the two constructors, with no wait. Each loader must
		// therefore call onDataLoaded before returning, giving types 31 and 33 in construction
		// order.
		List<Integer> loaded = new ArrayList<>();
		DataListener listener = new DataListener() {
			public void onLoadStarted() {
			}

			public void onLoadFinished(boolean success) {
			}

			public void onDataLoaded(TypedItem item) {
				loaded.add(item.getType());
			}
		};
		new FilteredHoursDataLoader(true, listener, false);
		new TopEntriesDataLoader(true, listener, false);
		assertEquals("[31, 33]", loaded.toString());
	}
}
