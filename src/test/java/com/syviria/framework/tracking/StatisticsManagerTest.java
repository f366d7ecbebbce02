/*
 * Robolectric tests that send events through the app's StatisticsManager and check what reaches
 * the stubbed Google Analytics Tracker (sentHits, maps of hit parameters such as &t, &cd, &ea) and
 * the Gemius AudienceEvent list. Before each test a StandInServer starts, both recorded lists are
 * cleared, and the test waits until the manager's thread takes events. Events are delivered on
 * that thread, so checks wait with Host.await before asserting.
 */
package com.syviria.framework.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.syviria.stubs.StandInServer;
import com.syviria.tp.Analytics;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		Tracker.sentHits.clear();
		AudienceEvent.sentEvents.clear();
		// the manager's thread hands its handler over before it accepts events
		Host.await("statistics thread", () -> PogodaProcess.statisticsManager.dispatchFlags(StatisticsManager.NONE));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the first recorded GA hit whose parameter key equals value, or null if there is
	 * none. The list is locked while it is scanned, since hits may be added from the statistics
	 * thread.
	 */
	private static Map<String, String> hit(String key, String value) {
		synchronized (Tracker.sentHits) {
			for (Map<String, String> hit : Tracker.sentHits) {
				if (value.equals(hit.get(key))) {
					return hit;
				}
			}
		}
		return null;
	}

	/**
	 * Gemius event type names in the order they were sent, so that a sequence can be compared as
	 * one string.
	 */
	private static List<String> gemiusTypes() {
		List<String> types = new ArrayList<>();
		synchronized (AudienceEvent.sentEvents) {
			for (AudienceEvent event : AudienceEvent.sentEvents) {
				types.add(event.getEventType().name());
			}
		}
		return types;
	}

	@Test
	public void addedLocationIsSentToGoogleAnalytics() {
		// Waits until the data manager has a location list before adding city 101.
		Host.await("data manager", () -> PogodaProcess.dataManager.getLocations() != null);
		PogodaProcess.dataManager.addLocationWithCallback(new City(101, "Warszawa", "mazowieckie", "Polska", false), null, true);

		Host.await("event hit", () -> hit("&ea", "Dodano lokacje") != null);
		Map<String, String> hit = hit("&ea", "Dodano lokacje");
		assertEquals("event", hit.get("&t"));
		assertEquals("Lokacje", hit.get("&ec"));
		// The label is the city name followed by its id in brackets: Warszawa and 101 give
		// "Warszawa (101)".
		assertEquals("Warszawa (101)", hit.get("&el"));
		assertEquals("1", hit.get("&ev"));
		// Gemius Audience takes page views only
		assertTrue(AudienceEvent.sentEvents.isEmpty());
	}

	@Test
	public void screenEventReachesBothTrackers() {
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Prognoza Dniowa"));

		Host.await("screen hits", () -> hit("&cd", "Prognoza Dniowa") != null && !AudienceEvent.sentEvents.isEmpty());
		assertEquals("screenview", hit("&cd", "Prognoza Dniowa").get("&t"));
		AudienceEvent event = AudienceEvent.sentEvents.get(0);
		assertEquals(BaseEvent.EventType.FULL_PAGEVIEW, event.getEventType());
		assertEquals("false", event.getExtraParameters().get("is_paid"));
	}

	@Test
	public void lifecycleReachesGoogleAnalytics() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);

		PogodaProcess.statisticsManager.onLifecycle(StatisticsManager.LifecycleEvent.ACTIVITY_ON_START, activity);
		assertTrue(analytics.startedActivities.contains(activity));
		assertFalse(analytics.stoppedActivities.contains(activity));

		PogodaProcess.statisticsManager.onLifecycle(StatisticsManager.LifecycleEvent.ACTIVITY_ON_STOP, activity);
		assertTrue(analytics.stoppedActivities.contains(activity));
	}

	@Test
	public void screenForOneTrackerDoesNotReachTheOther() {
		// getFlags gives each tracker's id bits. The first screen is routed to Gemius only and the
		// second to GA only, so each side must record exactly one.
		Analytics.trackScreen("Ostrzeżenia", PogodaProcess.statisticsManager.getFlags(GemiusTracker.GEMIUS_NAME));
		Analytics.trackScreen("Kalendarz", PogodaProcess.statisticsManager.getFlags(GoogleAnalyticsTracker.GA_NAME));

		Host.await("GA hit", () -> hit("&cd", "Kalendarz") != null);
		// Only the GA hit is awaited; the Gemius count is read right after.
		assertEquals(1, Tracker.sentHits.size());
		assertEquals(1, AudienceEvent.sentEvents.size());
	}

	@Test
	public void maskLeavesOutEventTypes() {
		// The mask lets only SCREEN events through to GA, so the action event below is dropped and
		// the single GA hit is the screen.
		PogodaProcess.statisticsManager.setMask(GoogleAnalyticsTracker.GA_NAME, TrackingEvent.toFlag(TrackingEvent.EventType.SCREEN));
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.actionEvent("Reklama", "AdOcean", "Wyświetlenie", 1));
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Regulamin"));

		Host.await("screen hit", () -> hit("&cd", "Regulamin") != null);
		assertEquals(1, Tracker.sentHits.size());
	}

	@Test
	public void sameScreenWithin250msIsSentOnceAndLaterViewsArePartial() {
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Prognoza Godzinowa"));
		// A repeat of the same screen straight after the first counts once. The different screen
		// that follows gives the second hit, and Gemius records it as a partial page view.
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Prognoza Godzinowa"));
		PogodaProcess.statisticsManager.dispatch(TrackingEvent.screenEvent("Regulamin"));

		Host.await("second screen", () -> hit("&cd", "Regulamin") != null && AudienceEvent.sentEvents.size() == 2);
		assertEquals(2, Tracker.sentHits.size());
		assertEquals("[FULL_PAGEVIEW, PARTIAL_PAGEVIEW]", gemiusTypes().toString());
	}

	@Test
	public void dataEventWithAScreenNameIsAPageViewForGemiusAndStaysDataForTheOthers() {
		TrackingEvent event = TrackingEvent.dataValueEvent(1, 2.5f, "Prognoza Dniowa");
		PogodaProcess.statisticsManager.dispatch(event);

		// The wait also needs the event to report DATA again after Gemius has taken it as a page
		// view.
		Host.await("page view, then the type given back", () -> !AudienceEvent.sentEvents.isEmpty()
				&& event.getEventType() == TrackingEvent.EventType.DATA);
		// Metric index 1 and value 2.5 become &cm1 = 2.5 on the GA hit, and the screen name goes
		// in &cd.
		assertEquals("Prognoza Dniowa", hit("&cm1", "2.5").get("&cd"));
	}
}
