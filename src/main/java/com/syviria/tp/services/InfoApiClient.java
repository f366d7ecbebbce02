/*
 * Fetches the latest forecast and article times from the info endpoint and keeps them, with the
 * query time, both in fields and in InfoPreferences. The constructor loads the stored values,
 * fetchInfo downloads, parses and saves new ones, and the check methods compare the fields with
 * the current half-hour or the stored refresh times.
 */
package com.syviria.tp.services;

import java.io.InputStream;
import java.net.URI;

public class InfoApiClient {
	private static final boolean debug = false;
	private static final String logTag = "HttpApiInfo";

	/**
	 * -3 lasts only until the constructor's loadState replaces all three with stored values or -2.
	 */
	private long lastInfoQueried = -3;
	private long weatherTime = -3;
	private long newsId = -3;

	public InfoApiClient() {
		loadState();
	}

	private void loadState() {
		this.lastInfoQueried = InfoPreferences.getInfoLastQueried();
		this.weatherTime = InfoPreferences.getWeatherTime();
		this.newsId = InfoPreferences.getNewsId();
	}
	
	private void saveState(long lastInfoQueried, long weatherTime, long newsId) {
		InfoPreferences.setInfoLastQueried(lastInfoQueried);
		InfoPreferences.setWeatherTime(weatherTime);
		InfoPreferences.setNewsId(newsId);
	}

	/**
	 * A query counts as recent if it ran at or after the start of the current half-hour slot. At
	 * 14:47 the slot starts at 14:30, so a query at 14:35 is recent and one at 14:20 is not.
	 */
	public synchronized boolean isInfoQueryRecent() {
		if (InfoPreferences.roundToHalfHour(System.currentTimeMillis()) > lastInfoQueried) {
			return false;
		}
		return true;
	}
	
	/**
	 * Stale only when a real time above zero was received and it is older than the last recorded
	 * refresh. The -2 and -1 defaults never count as stale.
	 */
	public boolean isWeatherStale() {
		if (weatherTime > 0 && weatherTime < InfoPreferences.getLastWeatherRefreshed()) {
			return true;
		}
		return false;
	}
	
	public boolean isNewsStale() {
		if (newsId > 0 && newsId < InfoPreferences.getLastNewsRefreshed()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the request or stream fails, since every exception is swallowed. On bad
	 * XML the parser still returns an object with -1 in the unparsed fields, and those values are
	 * saved too.
	 */
	public synchronized InfoTimes fetchInfo() {
		InfoTimes info = null;
		try {
			URI uri = URI.create(InfoXmlParser.INFO_URL);
			ConnectionService screenCapConnService = new ConnectionService(uri);
			if (uri != null) {
				InputStream in = screenCapConnService.openStream();
				if (in != null) {
					try {
						InfoXmlParser parser = new InfoXmlParser();
						info = parser.parse(in);
						long now = System.currentTimeMillis();
						saveState(now, info.forecastsTime, info.articlesTime);
						lastInfoQueried = now;
						weatherTime = info.forecastsTime;
						newsId = info.articlesTime;
					} finally {
						in.close();
					}
				}
			}
		} catch (Exception e) { }
		
		return info;
	}

}
