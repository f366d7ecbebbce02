package com.syviria.tp;

import java.net.URI;

/**
 * The app's fixed settings, and the one setting that points its servers elsewhere: the Java system
 * property {@value #SERVER_PROPERTY} (a base such as http://127.0.0.1:8080). When it is set, every
 * server address that the code names keeps its path and query and goes to that base instead.
 */
public class AppConfig {

	public static final String SERVER_PROPERTY = "tp.server";

	public static class RefreshMode {
		public static final long AUTO = 0L;
		public static final long MANUAL = 1L;
		/** Period of the refresh alarm (RefreshService's interval tick). */
		public static final long INTERVAL = 60L * 60L * 1000L;
		/** How old a three-hourly forecast may be and still be shown as the current one. */
		public static final long period = 3L * 60L * 60L * 1000L;
		/** How far in the past an hourly entry may start and still be listed. */
		public static final long PAST_TOLERANCE = 3L * 60L * 60L * 1000L;
		public static final long SPLASH_SHOW_DELAY_MS = 1500L;
		public static final long SPLASH_HIDE_DELAY_MS = 500L;
	}

	public static class FeatureFlags {
		/** A build for the operator's own store (update document and SMS texts for it). */
		public static final boolean plusBuild = false;
		/** Hides the Google Play rows of the purchase screens when an operator is known. */
		public static final boolean HIDE_GOOGLE_ROWS = false;
		public static final boolean ANIMATE_SPLASH = true;
	}

	/** The address to use for one that the code names, after the server setting. */
	public static String serverUrl(String url) {
		String base = System.getProperty(SERVER_PROPERTY);
		if (base == null || base.length() == 0) {
			return url;
		}
		URI uri = URI.create(url);
		String rest = url.substring(url.indexOf(uri.getRawAuthority()) + uri.getRawAuthority().length());
		return base + rest;
	}
}
