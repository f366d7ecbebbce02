package com.syviria.tp.device;

import java.net.URI;

/**
 * Reads image addresses.
 */
public class ImageUrlParser {

	/**
	 * The image's own address: scheme, host and path, without the query and fragment. Null when the
	 * text is not an absolute address.
	 */
	public static String getPath(String imageUrl) {
		try {
			URI uri = new URI(imageUrl);
			if (uri.getScheme() == null || uri.getRawAuthority() == null) {
				return null;
			}
			return uri.getScheme() + "://" + uri.getRawAuthority() + (uri.getRawPath() != null ? uri.getRawPath() : "");
		} catch (Exception e) {
			return null;
		}
	}
}
