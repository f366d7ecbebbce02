package com.syviria.tp;

import android.os.Environment;

/**
 * What the app may do with the device's storage now.
 */
public class StorageChecker {

	public enum Access {NONE, READ_ONLY, READ_AND_WRITE}

	public Access check() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return Access.READ_AND_WRITE;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return Access.READ_ONLY;
		}
		return Access.NONE;
	}
}
