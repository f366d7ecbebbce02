/*
 * A timestamp with a list of tags, sortable by timestamp in ascending order.
 */
package com.syviria.tp.models;

import java.util.ArrayList;

public class TimedItem implements Comparable<TimedItem> {
	public Long timestamp;
	public ArrayList<String> tags = new ArrayList<String>();
	
	public boolean isExpired() {
		long now = System.currentTimeMillis();
		boolean expired = false;
		return expired;
	}
	
	/**
	 * Both timestamps must be non-null; they are compared as long values, so earlier sorts first.
	 */
	public int compareByTimestamp(TimedItem o) {
		TimedItem obj2 = (TimedItem) o;
		Long c1 = new Long(timestamp.longValue());
		Long c2 = obj2.timestamp;
		return c1.compareTo(c2);
	}
	
	public int compareTo(TimedItem o) {
		TimedItem obj2 = (TimedItem) o;
		return this.compareByTimestamp(obj2);
	}
}
