/*
 * Pairs a list of tagged City2 entries with a map of Place records keyed by string, and counts or
 * compares their tags. Cities are matched to province settings by their position in the list, so
 * counts and visible-only comparisons depend on the current order. Both comparisons sort the city
 * lists and each tag list in place, which reorders the data of both sets.
 */
package com.syviria.tp.models;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.services.ProvinceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LocationSet {
	
	private ArrayList<City2> cities;
	private HashMap<String, Place> places;
	
	public LocationSet(ArrayList<City2> cities, HashMap<String, Place> places) {
		this.cities = cities;
		this.places = places;
	}
	
	/**
	 * New containers holding the same City2 and Place objects, so changing a city's tags shows
	 * through both sets.
	 */
	public LocationSet(LocationSet other) {
		this.cities = new ArrayList<City2>(other.cities);
		this.places = new HashMap<String,Place>(other.places);
	}
	
	public ArrayList<City2> getCities() {
		return cities;
	}

	public HashMap<String, Place> getPlaces() {
		return places;
	}
	
	public int countEntries() {
		int count = 0;
		if(cities!=null) {
			for(City2 c: cities) {
				if(c!=null && c.tags!=null) {
					count += c.tags.size();		
				}
			}
		}
		return count;
	}
	
	/**
	 * Position advances for every city, null ones included, so the nth element is always checked
	 * against province n.
	 */
	public int countVisibleEntries() {
		int count = 0;
		if(cities!=null) {
			int position = 0;
			for(City2 c: cities) {
				boolean checked = ProvinceSettings.isProvinceChecked(PogodaProcess.getInstance(), position);
				if( c!=null && c.tags!=null && c.hasTags() && checked) { 
					count += c.tags.size();		
				}
				position++;
			}
		}
		return count;
	}

	public boolean hasData() {
		return places!=null && cities!=null && cities.size()>0;
	}
	
	// Returns true when the tag lists of the two sets differ.
	public boolean differsFrom(LocationSet other) {		
		// Cities are paired by index after sorting by sort key, and only the first localCount
		// pairs are compared, so the other set needs at least that many. Local [A,B] against
		// remote [A,B,C] with equal tags gives false.
		ArrayList<City2> localCities = this.cities;
		ArrayList<City2> remoteCities = other.getCities();
		
		Collections.sort(localCities);
		Collections.sort(remoteCities);
		
		int localCount = localCities.size();
		
		// An empty local list differs only when the other set has cities; both empty gives false.
		if(localCount==0 && remoteCities!=null && remoteCities.size()>0) {
			return true;
		}
		
		for(int i=0; i<localCount; i++) {
			City2 localCity = localCities.get(i);
			City2 remoteCity = remoteCities.get(i);
			
			if(!sameStrings(localCity.tags,remoteCity.tags)) {
				return true;
			}
			
		}
		
		return false;
	}
	
	// Returns true when the tag lists of the checked provinces differ.
	public boolean isSameVisible(LocationSet other) {		
		// Index i after sorting is also the province position passed to isProvinceChecked, and the
		// same index is read from the other set, so it needs a city at every checked position.
		ArrayList<City2> localCities = this.cities;
		ArrayList<City2> remoteCities = other.getCities();
		
		Collections.sort(localCities);
		Collections.sort(remoteCities);
		
		ArrayList<City2> localCitiesVisible = new ArrayList<City2>();
		ArrayList<City2> remoteCitiesVisible = new ArrayList<City2>();
		
		int localCount = localCities.size();
		
		for(int i=0; i<localCount; i++) {			
			boolean checked = ProvinceSettings.isProvinceChecked(PogodaProcess.getInstance(), i);
			if(checked) {
				localCitiesVisible.add(localCities.get(i));
				remoteCitiesVisible.add(remoteCities.get(i));
			}
		}
		
		// From here the check is the same as in differsFrom, run over the filtered lists.
		localCount = localCitiesVisible.size();
		
		if(localCount==0 && remoteCitiesVisible!=null && remoteCitiesVisible.size()>0) {
			return true;
		}
		
		for(int i=0; i<localCount; i++) {
			
			City2 localCity = localCitiesVisible.get(i);
			City2 remoteCity = remoteCitiesVisible.get(i);
			
			if(!sameStrings(localCity.tags,remoteCity.tags)) {
				return true;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Null lists equal only each other; sizes must match, then both lists are sorted in place and
	 * compared pairwise, so ["b","a"] equals ["a","b"].
	 */
	private boolean sameStrings(ArrayList<String> list1, ArrayList<String> list2) {
		boolean same = false;
		
		if(list1==null && list2==null) {
			return true;
		} else if(list1!=null && list2!=null) {
			
			if(list1.size()!=list2.size()) return false;
			
			Collections.sort(list1);
			Collections.sort(list2);
			
			int count = list1.size();
			
			for(int i=0; i<count; i++) {
				
				String s1 = list1.get(i);
				String s2 = list2.get(i);
				
				if(s1==null && s2==null) {
					continue;
				} else if(s1!=null && s2!=null) {
					
				} else {
					return false;
				}
				
				if(! s1.equals(s2)) {
					return false;
				}
				
			}
			
			same = true;
			
		} else {
			same = false;
		}
		
		return same;
		
	}
	
	/**
	 * Like sameStrings, except that two null maps return true without comparing tags, unequal map
	 * sizes give false, and each tag must also map to Places that match.
	 */
	private boolean sameStringsAndPlaces(ArrayList<String> list1, ArrayList<String> list2, HashMap<String, Place> map1, HashMap<String, Place> map2) {
		boolean same = false;

		if(list1==null && list2==null) {
			return true;
		} else if(list1!=null && list2!=null) {
			
			if(list1.size()!=list2.size()) return false;
			
			if(map1==null && map2==null) {
				return true;
			} else if(map1!=null && map2!=null) {
				
				if(map1.size()!=map2.size()) return false;
			
			} else {
				return false;
			}
			
			Collections.sort(list1);
			Collections.sort(list2);
			
			int count = list1.size();
			
			for(int i=0; i<count; i++) {
				
				String s1 = list1.get(i);
				String s2 = list2.get(i);
				
				if(s1==null && s2==null) {
					continue;
				} else if(s1!=null && s2!=null) {
					
				} else {
					return false;
				}
				
				Place p1 = map1.get(s1);
				Place p2 = map2.get(s2);
				
				if(s1.equals(s2) && p1.matches(p2)) {
					
				} else {
					return false;
				}
				
			}
			
			same = true;
			
		} else {
			same = false;
		}
		
		return same;
		
	}

}
