package com.syviria.tp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.syviria.framework.tracking.GemiusTracker;
import com.syviria.framework.tracking.GoogleAnalyticsTracker;
import com.syviria.framework.tracking.StatisticsManager;
import com.syviria.tp.payments.PaymentManager;
import com.syviria.tp.services.DataManager;

/**
 * The application object: creates and holds, once, the app's data manager, payment manager and
 * statistics manager, and keeps the refresh mode.
 */
public class PogodaProcess extends Application {

	private static final String PREFS = "PogodaProcessPrefs";
	private static final String REFRESH_MODE_KEY = "REFRESH_MODE";
	private static final String LAST_REFRESH_KEY = "LAST_REFRESH";

	/** Tracker ids: bits of the dimension index that TrackingEvents are routed by. */
	public static final int GEMIUS_TRACKER_ID = 1;
	public static final int GA_TRACKER_ID = 2;

	private static PogodaProcess instance;

	public static DataManager dataManager;
	public static PaymentManager paymentManager;
	public static StatisticsManager statisticsManager;

	public static PogodaProcess getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		statisticsManager = new StatisticsManager();
		statisticsManager.register(new GemiusTracker(this, GEMIUS_TRACKER_ID));
		statisticsManager.register(new GoogleAnalyticsTracker(this, GA_TRACKER_ID));
		paymentManager = new PaymentManager(this);
		dataManager = new DataManager();
		dataManager.init();
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public long getRefreshMode() {
		return prefs().getLong(REFRESH_MODE_KEY, AppConfig.RefreshMode.AUTO);
	}

	public void setRefreshMode(long mode) {
		prefs().edit().putLong(REFRESH_MODE_KEY, mode).apply();
	}

	/** Automatic refreshes run only in the AUTO mode. */
	public boolean isRefreshEnabled() {
		return getRefreshMode() == AppConfig.RefreshMode.AUTO;
	}

	/** Notes the time of a finished refresh of all data. */
	public void onRefreshed() {
		prefs().edit().putLong(LAST_REFRESH_KEY, System.currentTimeMillis()).apply();
	}

	/** True when the last refresh of all data is older than the refresh interval. */
	public boolean isRefreshNeeded() {
		return System.currentTimeMillis() - prefs().getLong(LAST_REFRESH_KEY, 0L) > AppConfig.RefreshMode.INTERVAL;
	}
}
