package com.syviria.tp;

import com.syviria.framework.tracking.TrackingEvent;

/**
 * Short forms of the app's statistics hits.
 */
public class Analytics {

	/** A screen view, sent to the trackers whose id bits are set in trackerId. */
	public static void trackScreen(String screen, int trackerId) {
		TrackingEvent event = TrackingEvent.screenEvent(screen);
		event.setDimensionIndex(trackerId);
		PogodaProcess.statisticsManager.dispatch(event);
	}

	/** The label of the refresh mode set in the settings. */
	public static String getRefreshMode() {
		return PogodaProcess.getInstance().getRefreshMode() == AppConfig.RefreshMode.MANUAL ? "Ręczne" : "Automatyczne";
	}
}
