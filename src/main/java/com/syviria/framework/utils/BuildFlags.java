/*
 * Holds the boolean switches other classes read to decide whether to log: StatisticsManager takes
 * STATISTICS_LOGGING, Benchmark takes BENCHMARK_LOGGING and InstallationId takes
 * INSTALLATION_LOGGING. Every flag is assigned by calling evaluateOff, which returns DEFAULT_OFF,
 * so all of them are false. Because each value comes from a method call rather than a literal,
 * none is a constant expression in the Java sense. A check such as if (DEBUG) therefore reads the
 * field while the program runs.
 */
package com.syviria.framework.utils;

/**
 * Definiuje flagi budowania.
 */
public class BuildFlags
{

	//
	// Constants
	//

	/**
	 * Flaga wyłączona.
	 */
	public static final boolean DEFAULT_OFF = false;

	//
	// Functions
	//

	/**
	 * Metoda wyłączająca flagi.
	 * @return <b>false</b> zawsze
	 */
	protected static final boolean evaluateOff()
	{
		// DEFAULT_OFF is a constant variable set from a literal, so this returns false even when
		// called while the static flag fields below are still being initialised.
		return DEFAULT_OFF;
	}

	/**
	 * Metoda zwracająca wartość flagi.
	 * @return <b>false</b> zawsze
	 */
	protected static final boolean evaluateOn()
	{
		// Yields the same DEFAULT_OFF as evaluateOff, so a flag initialised through this method
		// would also be false.
		return DEFAULT_OFF;
	}

	//
	//
	//

	public static final boolean FLAG_B = evaluateOff();
	/**
	 * Like FLAG_B above, this and each FLAG_ constant down to FLAG_UV takes its value from
	 * evaluateOff and is therefore false.
	 */
	public static final boolean FLAG_C = evaluateOff();
	public static final boolean FLAG_D = evaluateOff();
	public static final boolean FLAG_E = evaluateOff();
	public static final boolean FLAG_F = evaluateOff();
	public static final boolean FLAG_G = evaluateOff();
	public static final boolean FLAG_H = evaluateOff();
	public static final boolean FLAG_I = evaluateOff();
	public static final boolean FLAG_J = evaluateOff();
	public static final boolean FLAG_LK = evaluateOff();
	public static final boolean FLAG_LL = evaluateOff();
	public static final boolean FLAG_M = evaluateOff();
	public static final boolean FLAG_N = evaluateOff();
	public static final boolean FLAG_O = evaluateOff();
	public static final boolean FLAG_P = evaluateOff();
	public static final boolean FLAG_Q = evaluateOff();
	public static final boolean FLAG_R = evaluateOff();
	public static final boolean FLAG_S = evaluateOff();
	public static final boolean FLAG_T = evaluateOff();
	public static final boolean FLAG_U = evaluateOff();
	public static final boolean FLAG_V = evaluateOff();
	public static final boolean FLAG_W = evaluateOff();
	public static final boolean FLAG_X = evaluateOff();
	public static final boolean FLAG_Y = evaluateOff();
	public static final boolean FLAG_Z = evaluateOff();
	public static final boolean FLAG_UA = evaluateOff();
	public static final boolean FLAG_UB = evaluateOff();
	public static final boolean FLAG_UC = evaluateOff();
	public static final boolean FLAG_UD = evaluateOff();
	public static final boolean FLAG_UE = evaluateOff();
	public static final boolean FLAG_UF = evaluateOff();
	public static final boolean FLAG_UG = evaluateOff();
	public static final boolean FLAG_UH = evaluateOff();
	public static final boolean FLAG_UI = evaluateOff();
	public static final boolean FLAG_UJ = evaluateOff();

	/**
	 * Flaga benchmarkowa.
	 */
	public static final boolean BENCHMARK_LOGGING = evaluateOff();

	/**
	 * Flaga instalacyjna.
	 */
	public static final boolean INSTALLATION_LOGGING = evaluateOff();

	public static final boolean FLAG_UM = evaluateOff();
	public static final boolean FLAG_UN = evaluateOff();
	public static final boolean FLAG_UO = evaluateOff();

	/**
	 * Flaga statystyczna.
	 */
	public static final boolean STATISTICS_LOGGING = evaluateOff();

	/**
	 * Flags after STATISTICS_LOGGING are set the same way; a new flag initialised with either
	 * evaluate method also ends up false.
	 */
	public static final boolean FLAG_UQ = evaluateOff();
	public static final boolean FLAG_UR = evaluateOff();
	public static final boolean FLAG_US = evaluateOff();
	public static final boolean FLAG_UT = evaluateOff();
	public static final boolean FLAG_UU = evaluateOff();
	public static final boolean FLAG_UV = evaluateOff();

}
