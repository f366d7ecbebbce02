/*
 * Tests RefreshService and DataManager flows on top of DataTestBase, with a setUp that only starts
 * the server. One test shows that a command given before the payment manager's init gets no
 * answer, while a later one does. The other tests run init first and cover manual refresh mode, a
 * city the server does not know, search order with a geolocated city, and a news refresh with the
 * server down.
 */
package com.syviria.tp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.AppConfig;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.geolocation.LocationPrefs;
import com.syviria.tp.models.City;
import com.syviria.tp.models.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest extends DataTestBase {

	/** The payment manager's init is left to each test here. */
	@Override
	@Before
	public void setUp() {
		server = StandInServer.start();
	}

	@Test
	public void commandsWaitForThePaymentManagerInit() {
		Application app = RuntimeEnvironment.getApplication();
		Finish early = new Finish(), later = new Finish();
		// This refreshNews runs before init. The service intent it leaves behind is used to create
		// and start RefreshService by hand, so the service exists before init.
		PogodaProcess.dataManager.refreshNews(early);
		ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		PogodaProcess.paymentManager.init();
		PogodaProcess.dataManager.refreshNews(later);
		Host.await("news after init", () -> later.success != null);
		assertTrue(later.success);
		// The early request stays unanswered (success is still null) even after the later one has
		// finished, and the service has not stopped itself.
		assertNull(early.success);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void intervalTickInManualModeRefreshesNothing() {
		PogodaProcess.paymentManager.init();
		assertTrue(add(101, "Warszawa", false));
		// Waits for the add's service work to end, so that the requests counted next are only
		// those from the tick.
		Host.await("add done", Host::servicesStopped);
		// In MANUAL mode the next alarm must not reach the server: the request count stays where
		// it was.
		PogodaProcess.getInstance().setRefreshMode(AppConfig.RefreshMode.MANUAL);
		int before = server.requests().size();
		Host.fireNextAlarm();
		Host.await("tick", Host::servicesStopped);
		assertEquals(before, server.requests().size());
	}

	@Test
	public void aCityTheServerDoesNotKnowIsRemovedAgain() {
		PogodaProcess.paymentManager.init();
		Location[] removed = new Location[1];
		PogodaProcess.dataManager.addLocationListener(location -> removed[0] = location);
		// The server does not know city 999, so add returns false. The location is removed from
		// the DataManager again, and the location listener receives it.
		assertFalse(add(999, "Nigdzie", false));
		assertFalse(PogodaProcess.dataManager.getLocations().containsKey(999));
		assertEquals(999, (int) removed[0].getId());
	}

	@Test
	public void searchPutsTheLastGeolocatedCityFirst() {
		PogodaProcess.paymentManager.init();
		// With geolocation on and Łódź saved as the last geolocated city, a search for "Krak"
		// returns Łódź first, marked active, ahead of Kraków from the server.
		LocationPrefs.saveLastCity(new City(106, "Łódź", "łódzkie", "POLSKA", true));
		LocationPrefs.setGeolocationSettingsActive(true);
		@SuppressWarnings("unchecked")
		ArrayList<City> found = (ArrayList<City>) search("Krak")[0];
		assertEquals(2, found.size());
		assertEquals("Łódź", found.get(0).getName());
		assertTrue(found.get(0).isActive());
		assertEquals("Kraków", found.get(1).getName());
	}

	@Test
	public void newsRefreshWithTheServerDownKeepsTheNews() {
		PogodaProcess.paymentManager.init();
		Finish first = new Finish(), second = new Finish();
		PogodaProcess.dataManager.refreshNews(first);
		Host.await("news", () -> first.success != null);
		// With the server stopped, the second refresh reports false, but the five news items from
		// the first refresh stay in the DataManager.
		server.stop();
		PogodaProcess.dataManager.refreshNews(second);
		Host.await("news with the server down", () -> second.success != null);
		assertFalse(second.success);
		assertEquals(5, PogodaProcess.dataManager.getNewsItems().size());
	}
}
