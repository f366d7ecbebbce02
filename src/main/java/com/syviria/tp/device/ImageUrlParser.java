package com.syviria.tp.device;

import java.net.URI;

/**
 * Reads image addresses.
 */
public class ImageUrlParser {

	/**
	 * The full address of an http(s) image, or null when url is not one.
	 */
	public static String getPath(String url) {
		try {
			URI uri = new URI(url.trim());
			String scheme = uri.getScheme();
			if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null) {
				return uri.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
