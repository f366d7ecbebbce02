/*
 * A named entry with a list of tags, ordered by its sort key with Polish collation so that sorted
 * lists follow Polish alphabetical order.
 */
package com.syviria.tp.models;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class City2 implements Comparable<City2>{
	
	public ArrayList<String> tags = new ArrayList<String>(1);
	
	public String name, sortKey;
	
	public boolean hasTags() {
		return (tags!=null && tags.size()>0);
	}
	
	public int getTagCount() {
		return (tags!=null) ? tags.size() : 0;
	}
	
	/**
	 * Builds a Polish-locale Collator on each call, so letters such as ą or ł sort next to their
	 * base letters rather than by code point.
	 */
	public int compareBySortKey(City2 o) {
		final Locale locale = new Locale("pl", "PL");
		final Collator collator = Collator.getInstance(locale);
		City2 obj2 = (City2) o;
		return collator.compare(this.sortKey, obj2.sortKey);
	}
	
	public int compareTo(City2 o) {
		City2 obj2 = (City2) o;
		return this.compareBySortKey(obj2);
	}

}
