package com.syviria.tp.utils;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

	/** A device with a single processor core. */
	public static boolean isSlowDevice() {
		return Runtime.getRuntime().availableProcessors() < 2;
	}
}
