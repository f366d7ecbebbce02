package com.syviria.framework.utils;

import com.syviria.framework.utils.net.Response;

/**
 * Types shared by the framework's fragments.
 */
public class FragmentUtils {

	/** What a host may ask of a framework fragment. */
	public interface FragmentCallback {

		/** A server response for the fragment; true when it handled it. */
		boolean handleResponse(Response response);

		boolean isRefreshEnabled();

		boolean isShareEnabled();
	}
}
