package com.syviria.tp.device;

import com.syviria.tp.AppConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a host for its time: request() sends a GET, and getResult() gives the time of the answer in
 * ms (the host's Date header, else the local clock), or -1 when the host did not answer 200.
 */
public class LatencyProber {

	/** Hosts asked in turn: the subscription status server, whose clock checks the time sent. */
	public static final String[] HOSTS = {"http://smsmt.payments.example/"};

	private long result = -1;

	public void request(String host, int timeoutMs) {
		result = -1;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(AppConfig.serverUrl(host)).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (connection.getResponseCode() == 200) {
				long date = connection.getDate();
				result = date > 0 ? date : System.currentTimeMillis();
			}
		} catch (Exception e) {
			result = -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public long getResult() {
		return result;
	}
}
