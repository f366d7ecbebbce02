package com.syviria.tp.services;

import com.syviria.tp.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * One GET of a server document. openStream gives the body of a 200 answer, or null for any other
 * answer or a network error, which callers count as a network error.
 */
public class ConnectionService {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 5500;

	private final URI uri;

	public ConnectionService(URI uri) {
		this.uri = uri;
	}

	public InputStream openStream() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl(uri.toString())).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			return connection.getInputStream();
		} catch (Exception e) {
			return null;
		}
	}
}
