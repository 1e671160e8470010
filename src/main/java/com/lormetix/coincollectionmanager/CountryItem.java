/*
 * Holds one country lookup entry (id, name, description) plus a dirty flag. It can be built from
 * values, a cursor row or a parcel, and travels between components as a Parcelable.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CountryItem implements Parcelable {
	
	long id;
	String name;
	String description;
	boolean dirty;
	
	public CountryItem() {
		this (0, "", "", false);
	}

	/**
	 * Takes over another item's data but always clears dirty, whatever the source's flag was.
	 */
	public void copyFrom(CountryItem item) {
		this.id = item.id;
		this.name = item.name;
		this.description = item.description;
		this.dirty = false;
	}
	
	public CountryItem(long id) {
		this (id, "", "", false);
	}

	public CountryItem(long id, String name, String description) {
		this (id, name, description, false);
	}

	public CountryItem(long id, String name, String description, boolean dirty) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.dirty = dirty;		
	}

	public CountryItem(Parcel parcel) {
		
		id = parcel.readLong();
		name = parcel.readString();
		description = parcel.readString();
		dirty = parcel.readInt() == 1;		
	}	

	public CountryItem(Cursor cursor) {
		this (Database.getLongColumn(cursor, "_id").longValue(),
			  Database.getStringColumn(cursor, "name"),
			  Database.getStringColumn(cursor, "description"));
	}
	
	/**
	 * Appends the description in parentheses only when it is not blank: name A with description B
	 * gives "A (B)", while a description of "  " gives just "A". description must be non-null
	 * because trim is called on it.
	 */
	public String toString() {
		
		return name + (description.trim().length() > 0? 
		               " (" + description + ")" : 
		               "");		
	}
	
	public static final Parcelable.Creator<CountryItem> CREATOR =  new Parcelable.Creator<CountryItem>() {
		
		@Override
		public CountryItem createFromParcel(Parcel in) {
			return new CountryItem(in); 
		}

		@Override
		public CountryItem[] newArray(int size) {
			return new CountryItem[size]; 
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(dirty ? 1 : 0);
	}
}
