/*
 * Groups up to three forecasts in fixed slots under an index and title, with a visibility flag;
 * countSlots reports how many slots are filled, and getLocation resolves the index against the
 * shared store.
 */
package com.syviria.tp.models;

public class ForecastSet {
	
	protected int index;
	protected String title;
	protected boolean visible;
	protected Forecast firstSlot, secondSlot, thirdSlot;
	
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
	
	public Forecast getFirstSlot() {
		return firstSlot;
	}

	public void setFirstSlot(Forecast firstSlot) {
		this.firstSlot = firstSlot;
	}

	public Forecast getSecondSlot() {
		return secondSlot;
	}

	public void setSecondSlot(Forecast secondSlot) {
		this.secondSlot = secondSlot;
	}

	public Forecast getThirdSlot() {
		return thirdSlot;
	}

	public void setThirdSlot(Forecast thirdSlot) {
		this.thirdSlot = thirdSlot;
	}
	
	/**
	 * Each slot is counted on its own, so gaps are allowed: a set with only the third slot filled
	 * counts 1.
	 */
	public int countSlots() {
		int slots = 0;
		slots = (firstSlot!=null) ? slots+1 : slots;
		slots = (secondSlot!=null) ? slots+1 : slots;
		slots = (thirdSlot!=null) ? slots+1 : slots;
		return slots;
	}

	/**
	 * The stored location this set belongs to: index holds its id. Null when the store has none.
	 */
	public Location getLocation() {
		// The index is autoboxed to an Integer key, and the static data manager must already be
		// set when this is called.
		java.util.HashMap<Integer, Location> locations = com.syviria.tp.PogodaProcess.dataManager.getLocations();
		return locations != null ? locations.get(index) : null;
	}
}
