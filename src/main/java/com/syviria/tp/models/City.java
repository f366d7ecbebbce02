/*
 * Plain city model with an id, name, state, country and active flag; the string setters trim their
 * input, and isValid checks the id and the name.
 */
package com.syviria.tp.models;

public class City {
	
	private Integer id;
	private String name;
	private String state;
	private String country;
	private boolean active = false;
	
	public City() {}

	public City(Integer id, String name, String state, String country, boolean active) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.country = country;
		this.active = active;
	}
	
	public Integer getId() {
		return id;
	}

	/**
	 * Parses the trimmed text: " 12 " gives 12, while "abc" wraps the NumberFormatException in a
	 * RuntimeException.
	 */
	public void setId(String id) {
    	try {
    		this.id = Integer.parseInt(id.trim());
    	} catch (NumberFormatException nfe) {
    		throw new RuntimeException(nfe);
    	}

	}

	public void setId(int id) {
		this.id = id;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.trim();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state.trim();
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		this.country = country.trim();
	}
	
	/**
	 * Only a null state is left out: ("Gdańsk", null, "PL") gives "Gdańsk, PL", while any non-null
	 * state, even an empty one, adds its own separator.
	 */
	public String getDisplayName() {
		String displayName = name;
		
		if(state != null) {
			displayName += ", " + state;
		}
		
		displayName += ", " + country;
		
		return displayName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

    /**
     * The name needs at least three characters and id 0 is rejected, so the default from
     * LocationPrefs.loadLastCity fails.
     */
    public boolean isValid() {
        return (
            this.id != null
            && this.id != 0
            && this.name != null
            && this.name.length() > 2
        );
    }	
}
