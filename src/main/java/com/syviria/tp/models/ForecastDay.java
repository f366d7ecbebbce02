/*
 * A titled, indexed group of forecasts for one day with a visibility flag; the entry list is
 * created on the first addEntry and can be sorted by end time.
 */
package com.syviria.tp.models;

import java.util.ArrayList;
import java.util.Collections;

public class ForecastDay {
	
	protected int index;
	protected String title;
	protected boolean visible;
	protected ArrayList<Forecast> entries;
			
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}		
	
	/**
	 * Returns null for a missing list or an index past the end; a negative index reaches
	 * ArrayList.get and throws.
	 */
	public Forecast getEntry(int index) {
		return (entries!=null && index<entries.size()) ? entries.get(index) : null;
	}

	public ArrayList<Forecast> getEntries() {
		return entries;
	}
	
	public void addEntry(Forecast forecast) {
		if(entries==null) {
			entries = new ArrayList<Forecast>(10);
		}
		entries.add(forecast);
	}

	public void setEntries(ArrayList<Forecast> items) {
		entries = items;
	}
	
	/**
	 * Each entry and its end time must be non-null, because the comparator unboxes the end times.
	 */
	public void sortByEndTime() {
		if(entries!=null) {
			Collections.sort(entries,ForecastUtils.byEndTime);
		}
	}

}
