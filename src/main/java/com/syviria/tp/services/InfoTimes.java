/*
 * Holds the two times parsed from the info XML; -1 marks a missing value.
 */
package com.syviria.tp.services;

public class InfoTimes {
	long forecastsTime = -1;
	long articlesTime = -1;
}
