package com.syviria.tp;

import android.app.Application;

/**
 * The application object: the one place that holds the app instance.
 */
public class PogodaProcess extends Application {

	private static PogodaProcess instance;

	public static PogodaProcess getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
