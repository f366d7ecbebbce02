package com.syviria.tp.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.data.listeners.DataListener;
import app.data.listeners.LocationSearchListener;

import com.syviria.stubs.StandInServer;
import com.syviria.tp.payments.StandInPro;
import com.syviria.tp.Host;
import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.City;
import com.syviria.tp.models.TypedItem;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.payments.billing.util.BillingHelper;
import com.syviria.tp.services.ProvinceSettings.Province;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The stand-in server and the app's start as MainActivity.initialize does it (the payment manager's
 * init, after which RefreshService takes commands), and the steps the data tests share.
 */
public abstract class DataTestBase {

	protected StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
		PogodaProcess.paymentManager.init();
	}

	@After
	public void tearDown() {
		Host.await("services done", Host::servicesStopped);
		server.stop();
		BillingHelper.clearPurchases();
	}

	/** A DataListener that notes the end of a load, added to a DataManager list as the screens do. */
	protected static final class Finish implements DataListener {
		public Boolean success;

		public void onLoadStarted() {
		}

		public void onLoadFinished(boolean success) {
			this.success = success;
		}

		public void onDataLoaded(TypedItem item) {
		}
	}

	protected static int count(List<String> requests, String path) {
		int n = 0;
		for (String r : requests) if (r.startsWith(path)) n++;
		return n;
	}

	/** A search as the locations screen starts it: {cities, error}. */
	protected static Object[] search(String text) {
		Object[][] result = new Object[1][];
		LocationSearchListener listener = (id, cities, error) -> result[0] = new Object[]{cities, error};
		PogodaProcess.dataManager.requestSearch(text, listener);
		Host.await("search " + text, () -> result[0] != null);
		PogodaProcess.dataManager.removeSearchListener(listener);
		return result[0];
	}

	/** Adds a city as the locations screen does; returns whether its forecasts came. */
	protected static boolean add(int id, String name, boolean geolocated) {
		Finish added = new Finish();
		PogodaProcess.dataManager.addLocationWithCallback(new City(id, name, "", "POLSKA", geolocated), added, true);
		Host.await("forecasts of " + name, () -> added.success != null);
		return added.success;
	}

	/** A new DataManager over the same database, as after a restart of the app. */
	protected static DataManager restart() {
		DataManager restarted = new DataManager();
		restarted.init();
		Host.await("restarted DataManager", () -> restarted.getDatabase() != null && restarted.getLocations() != null);
		return restarted;
	}

	/** PRO only through the test's own purchase on the billing stand-in, then the app's own check. */
	protected static void becomePro() {
		StandInPro.recordPurchase();
		PogodaProcess.paymentManager.checkStore(PaymentManager.Store.GOOGLE);
		Host.await("PRO", () -> PogodaProcess.paymentManager.getProState() == PaymentManager.ProState.PRO);
	}

	protected static void enableProvinces(Province... provinces) {
		Context app = RuntimeEnvironment.getApplication();
		ProvinceSettings.setAllProvinces(app, false);
		for (Province p : provinces) ProvinceSettings.setProvinceChecked(app, true, p.ordinal());
	}

	/** A fix through the host's location manager, a minute after the last one. */
	protected static void position(double latitude, double longitude) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// the passive updates come at most every 30 s (LocationIntentReceiver.MIN_TIME_MS)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).simulateLocation(fix);
	}
}
