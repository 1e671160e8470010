/*
 * Holds one region row, with its country id, a localized name and a description, built from a
 * database cursor or a Parcel and shown in lists by its name. The Parcel constructor and
 * writeToParcel keep the same field order, and copyFrom duplicates every field except the
 * selection flag.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class RegionItem implements Parcelable {
	long id, countryId;
	String name, localizedName, description;
	boolean selected;

	public RegionItem() {
		// The default item has ids 0, empty strings and is not selected.
		this(0L, "", 0, "", "", false);
	}

	public RegionItem(long id) {
		this(id, "", 0, "", "", false);
	}

	public RegionItem(long id, String name, long countryId, String localizedName, String description) {
		this(id, name, countryId, localizedName, description, false);
	}
	
	public RegionItem(long id, String name, long countryId, String localizedName, String description, boolean selected) {
	    this.id = id;
	    this.name = name;
		this.countryId = countryId;
		this.localizedName = localizedName;
		this.description = description;
	    this.selected = selected;
	}
	
	/**
	 * Reads fields in writeToParcel's order: id, name, countryId, localizedName, description,
	 * selected. Changing one side without the other would shift every later field.
	 */
	public RegionItem(Parcel parcel) {
		this.id = parcel.readLong();
		this.name = parcel.readString();
		this.countryId = parcel.readLong();
		this.localizedName = parcel.readString();
		this.description = parcel.readString();
		this.selected = parcel.readInt() == 1;
	}

	/**
	 * Besides "_id", "name" and "country", it reads the localized name and description from
	 * columns named by CountryTable.buildCountryKey. A cursor without those columns will not work
	 * here.
	 */
	public RegionItem(Cursor cursor) {
		this(cursor.getLong(cursor.getColumnIndex("_id")),
				cursor.getString(cursor.getColumnIndex("name")),
				cursor.getLong(cursor.getColumnIndex("country")),
				cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("name"))),
				cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("description")))
				);
	}

	/**
	 * Copies all data fields and clears selected, so the copy starts out not selected.
	 */
	public void copyFrom(RegionItem source) {
		this.id = source.id;
		this.name = source.name;
		this.countryId = source.countryId;
		this.localizedName = source.localizedName;
		this.description = source.description;
		
		this.selected = false;
	}

	@NonNull
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.countryId);
		dest.writeString(this.localizedName);
		dest.writeString(this.description);
		// The boolean is stored as 1 or 0. The Parcel constructor treats only 1 as selected.
		dest.writeInt(this.selected ? 1 : 0);
	}

	public static final Parcelable.Creator<RegionItem> CREATOR = new Parcelable.Creator<RegionItem>() {

		@Override
		public RegionItem createFromParcel(Parcel source) {
			return new RegionItem(source);
		}

		@Override
		public RegionItem[] newArray(int size) {
			return new RegionItem[size];
		}
	};

}
