package com.syviria.tp.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syviria.tp.PogodaProcess;

/**
 * Remembers the SIM operator seen by the last subscription check and the last network type.
 */
public class StepStore {

	private static final String PREFS_NAME = "StepStore";
	private static final String OPERATOR_KEY = "OPERATOR_KEY";
	private static final String NETWORK_TYPE_KEY = "NETWORK_TYPE_KEY";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True only when an operator was saved before and it differs from this one.
	 */
	public static boolean isOperatorChanged(DeviceInfo.Operator operator) {
		String saved = prefs(PogodaProcess.getInstance()).getString(OPERATOR_KEY, null);
		return saved != null && !saved.equals(operator.name());
	}

	public static void saveOperator(DeviceInfo.Operator operator) {
		prefs(PogodaProcess.getInstance()).edit().putString(OPERATOR_KEY, operator.name()).commit();
	}

	/**
	 * Saves the current network type.
	 */
	public static void update(Context context) {
		prefs(context).edit().putString(NETWORK_TYPE_KEY, getNetworkType(context)).commit();
	}

	/**
	 * The active network: "WiFi", the mobile network's subtype (e.g. "LTE"), another type's name,
	 * or "brak" without a connection.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "brak";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WiFi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null && info.getSubtypeName().length() > 0) {
			return info.getSubtypeName();
		}
		return info.getTypeName();
	}
}
