package com.syviria.tp;

import android.content.Context;

import com.syviria.framework.regulations.BaseRegulationsFragment;

/**
 * The regulations the app ships (res/raw/tp_regulamin) and their version.
 */
public class RegulationsManager {

	private static final String VERSION = "1";
	private static boolean loaded = false;

	/** Reads the regulations page; isLoaded tells whether it could be read. */
	public static void load(Context context) {
		try {
			loaded = BaseRegulationsFragment.readStream(context.getResources().openRawResource(R.raw.tp_regulamin)).length() > 0;
		} catch (Exception e) {
			loaded = false;
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static String getVersion() {
		return VERSION;
	}
}
