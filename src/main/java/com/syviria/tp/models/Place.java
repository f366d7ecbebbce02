/*
 * A place with country, region, city, coordinates and a validity window.
 */
package com.syviria.tp.models;

public class Place {
	
	public String country;
	public String region;
	public Long fromTimestamp;
	public Long toTimestamp;
	public String city;
	public String latitude;
	public String longitude;	
	
	/**
	 * All five compared fields must be non-null on both sides; text compares ignoring case,
	 * coordinates are not compared, and timestamps compare only their int values.
	 */
	public boolean matches(Place p) {
		return  (country!=null && region!=null && fromTimestamp!=null && toTimestamp!=null && city!=null &&
				 p.country!=null && p.region!=null && p.fromTimestamp!=null && p.toTimestamp!=null && p.city!=null &&
				 country.equalsIgnoreCase(p.country) && region.equalsIgnoreCase(p.region) && 
				 fromTimestamp.intValue() == p.fromTimestamp.intValue() &&
				 toTimestamp.intValue() == p.toTimestamp.intValue() &&
				 city.equalsIgnoreCase(p.city));
	}
	
}
