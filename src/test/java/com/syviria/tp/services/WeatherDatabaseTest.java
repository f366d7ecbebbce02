/*
 * Loads data through the first DataManager, then checks what restart reads back from storage
 * alone. restart builds a second DataManager over the same database. News, warnings, calendar and
 * locations are compared with what the server sent. A geolocated location must come back as the
 * current one.
 */
package com.syviria.tp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.TimedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the database gives back to a DataManager started anew. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDatabaseTest extends DataTestBase {

	@Test
	public void warningsCalendarAndNewsAreReadBack() {
		DataManager dm = PogodaProcess.dataManager;
		Finish news = new Finish(), warnings = new Finish(), calendar = new Finish();
		dm.refreshNews(news);
		dm.refreshWarnings(warnings);
		dm.refreshCalendar(calendar);
		// All three loads must end before the restart, so the database holds them when it is read.
		Host.await("news, warnings, calendar", () -> news.success != null && warnings.success != null && calendar.success != null);

		DataManager restarted = restart();
		// The restarted manager fills its lists in the background, so the test waits for 16
		// warning entries before reading them.
		Host.await("read back", () -> restarted.getWeatherList().size() == 16);
		String tags = null;
		// The entry is found by its sortKey, not its position; małopolskie must keep its tags [1,
		// 2].
		for (City2 c : restarted.getWeatherList()) if ("małopolskie".equals(c.sortKey)) tags = c.tags.toString();
		assertEquals("[1, 2]", tags);
		assertEquals("Silny wiatr", restarted.getWeatherMap().get("1").region);
		assertEquals(5, restarted.getNewsItems().size());
		assertEquals(5, restarted.getCalendarEntries().size());
		String names = "";
		// The tags of all news entries are joined into one string, so it is enough for any single
		// entry to hold the expected name list.
		for (TimedItem t : restarted.getNewsEntries()) names += t.tags;
		assertTrue(names, names.contains("[Maria, Piotr, Zofia]"));
	}

	@Test
	public void theGeolocatedLocationIsReadBackAsTheCurrentOne() {
		assertTrue(add(101, "Warszawa", false));
		// Wrocław is added as geolocated. Read back, it is the current location with id -1000 and
		// its city id 104 as the sort order, while Warszawa stays unpinned.
		assertTrue(add(104, "Wrocław", true));
		DataManager restarted = restart();
		Host.await("locations read back", () -> restarted.getLocations().size() == 2);
		Location current = restarted.getCurrentLocation();
		assertEquals(-1000, (int) current.getId());
		assertEquals(104, (int) current.getSortOrder());
		assertEquals(27, restarted.getForecastsForLocation(current).size());
		assertFalse(restarted.getLocations().get(101).getPinned());
	}
}
