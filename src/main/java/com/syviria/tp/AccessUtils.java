package com.syviria.tp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app can reach its servers now.
 */
public class AccessUtils {

	/** True while the device has a connected network. */
	public static boolean hasAccess() {
		ConnectivityManager manager = (ConnectivityManager) PogodaProcess.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
