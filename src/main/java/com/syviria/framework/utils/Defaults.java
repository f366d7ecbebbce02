package com.syviria.framework.utils;

/**
 * Defaultowe ustawienia.
 */
public class Defaults
{

	//
	// Constants
	//

	/**
	 * Flaga ustawiona na true.
	 */
	public static final boolean ENABLED = true;

}
