/*
 * Parcelable, sortable location model with an id, code, name, state, country, selected, visible
 * and pinned flags, a sort order and a list of long entries. writeToParcel and the Parcel
 * constructor must handle fields in the same order, and CREATOR rebuilds instances from parcels
 * through LocationCreator. compareTo puts pinned locations first and orders the rest by name with
 * a Polish collator, and the copy constructor builds an independent copy of every field and of
 * entries.
 */
package com.syviria.tp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class Location implements Parcelable, Comparable {
    public static final int INVALID_ID = -1000;
        
    private Integer id;
    private String code;
    private String name;
    private String state;
    private String country;
    private Boolean selected;
    private Boolean visible;
    private Boolean pinned = false;
    private Integer sortOrder;
    /**
     * Not written to the parcel, so a location rebuilt from a Parcel starts with an empty list.
     */
    public ArrayList<Long> entries;
    /**
     * Polish collator created for each instance and used by compareOrder for locale-aware name
     * ordering.
     */
    Collator collator = Collator.getInstance(new Locale("pl", "PL"));
    
    @Override
    public int compareTo(Object another) {
        // An argument that is not a Location throws ClassCastException.
        return compareOrder((Location) another);
    }

    
    /**
     * Klasa implementujaca Creator elementu Location
     * @see android.os.Parcelable.Creator
     */
    public static final class LocationCreator implements Parcelable.Creator<Location> {
        public LocationCreator() {
            super();
        }

        @Override
        public Location createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Location[] newArray(int length) {
            return createArray(length);
        }

        public Location fromParcel(Parcel parcel) {
            return new Location(parcel);
        }

        public Location[] createArray(int length) {
            return new Location[length];
        }
    }

    /**
     * Statyczne pole implementujace Creator
     */
    public static final Parcelable.Creator<Location> CREATOR = new LocationCreator();

    public Location() {
        entries = new ArrayList<Long>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, code, name, state, country, the three
     * flag bytes, then sortOrder; changing one side alone misreads every later field.
     */
    public Location(Parcel parcel) {
        entries = new ArrayList<Long>();
        id = parcel.readInt();
        code = parcel.readString();
        name = parcel.readString();
        state = parcel.readString();
        country = parcel.readString();
        // Each flag byte reads as true only when it is 1.
        selected = parcel.readByte() == 1;
        visible = parcel.readByte() == 1;
        pinned = parcel.readByte() == 1;
        sortOrder = parcel.readInt();
    }

    /**
     * Copies each non-null field into a new object and each entry into a new list, so reassigning
     * the source's fields or changing its list does not affect the copy. A null source leaves
     * every field null except pinned, which stays false, and entries, which is empty.
     */
    public Location(Location location) {
        if (location != null) {
            if (location.getId() != null) id = new Integer(location.getId().intValue());
            if (location.getCode() != null) code = new String(location.getCode());
            if (location.getName() != null) name = new String(location.getName());
            if (location.getState() != null) state = new String(location.getState());
            if (location.getCountry() != null) country = new String(location.getCountry());
            if (location.getSelected() != null) selected = new Boolean(location.getSelected().booleanValue());
            if (location.getVisible() != null) visible = new Boolean(location.getVisible().booleanValue());
            if (location.getPinned() != null) pinned = new Boolean(location.getPinned().booleanValue());
            if (location.getSortOrder() != null) sortOrder = new Integer(location.getSortOrder().intValue());
        }
        entries = new ArrayList<Long>();
        if (location != null) for (Long entry: location.entries) entries.add(new Long(entry.longValue()));
    }

    public Integer getId() {
        return id;
    }
    
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setId(String id) {
        try {
            this.id = Integer.parseInt(id.trim());
        } catch (NumberFormatException nfe) {
            throw new RuntimeException(nfe);
        }
    }

    public void setSortOrder(String sortOrder) {
        try {
            this.sortOrder = Integer.parseInt(sortOrder.trim());
        }
        catch (NumberFormatException ex) {
        	throw new RuntimeException(ex);
        }
    }

    public void setId(int id) {
        this.id = new Integer(id);
    }
    
    public void setSortOrder(int sortOrder) {
        this.sortOrder = new Integer(sortOrder);
    }

    public void setName(String name) {this.name = name;}

    public String getName() {return name;}

    public void setCode(String code) {this.code = code;}

    public String getCode() {return code;}

    public void setState(String state) {this.state = state;}

    public String getState() {return state;}

    /**
     * String.valueOf turns a null country into the text "null".
     */
    public void setCountry(String country) {this.country = String.valueOf(country);}

    public String getCountry() {return country;}

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null and any other text
     * give false.
     */
    public void setSelected(String selected) {
        this.selected = Boolean.parseBoolean(selected);
    }

    public void setSelected(boolean selected) {
        this.selected = new Boolean(selected);
    }

    public Boolean getSelected() {
        // Replaces a missing value with false, so this getter never returns null, unlike
        // getVisible and getPinned.
        if (selected == null) selected = new Boolean(false);
        return selected;
    }

    public void setVisible(String visible) {
        this.visible = Boolean.parseBoolean(visible);
    }

    public void setVisible(Boolean visible) {
        this.visible = new Boolean(visible.booleanValue());
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setPinned(String pinned) {
        this.pinned = Boolean.parseBoolean(pinned);
    }

    public void setPinned(Boolean pinned) {
        this.pinned = new Boolean(pinned.booleanValue());
    }

    public Boolean getPinned() {
        return pinned;
    }

    /**
     * Metoda wymagana przez interfejs Parcelable
     * @return 0
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Metoda wymagana przez interfejs Parcelable
     * @param out
     * @param flags
     */
    public void writeToParcel(Parcel out, int flags) {
        // id and sortOrder are unboxed here, so both must be non-null before writing; null flags
        // are written as 0 and read back as false.
        out.writeInt(id);
        out.writeString(code);
        out.writeString(name);
        out.writeString(state);
        out.writeString(country);
        if (selected != null) out.writeByte((byte) (selected.booleanValue() ? 1 : 0));
        else out.writeByte((byte)0);
        if (visible != null) out.writeByte((byte) (visible.booleanValue() ? 1 : 0));
        else out.writeByte((byte)0);
        if (pinned != null) out.writeByte((byte) (pinned.booleanValue() ? 1 : 0));
        else out.writeByte((byte)0);
        out.writeInt(sortOrder);
    }
    
    /**
     * Pinned locations sort before unpinned ones; with equal pinned state, names use Polish
     * collation, so "Lublin" comes before "Łódź", which comes before "Malbork". Both pinned values
     * are unboxed, so neither may be null.
     */
    public int compareOrder(Location another) { 
        int result;
        if (this.pinned && !another.getPinned()) {
            result = -1;
        } else
        if (!this.pinned && another.getPinned()) {
            result = 1;
        } else {
            result = collator.compare(this.getName(), another.getName());
        }
        return result;
    }    
}
