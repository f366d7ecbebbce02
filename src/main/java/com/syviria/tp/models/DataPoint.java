/*
 * Holds a count, optionally tied to a timestamp and a label.
 */
package com.syviria.tp.models;

public class DataPoint {
	public Long timestamp;
	public int count;
	public String label;
}
