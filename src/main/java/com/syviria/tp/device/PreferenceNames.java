package com.syviria.tp.device;

import android.content.Context;

/**
 * Names of the app's preference files.
 */
public class PreferenceNames {

	/**
	 * The main preferences file: the one Android uses as the default for the package.
	 */
	public static String getPreferencesName(Context context) {
		return context.getPackageName() + "_preferences";
	}
}
