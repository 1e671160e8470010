package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Holds one rarity entry (id, name and a selection flag) that lists can display through toString
 * and that can be passed in a Parcel in the same field order it was written.
 */
public class RarityItem implements Parcelable {
	long id;
	String name;
	boolean selected;

	public RarityItem() {
		// The default item has id -1, not 0 as in PlaceItem.
		this(-1L, "", false);
	}

	public RarityItem(long id) {
		this(id, "", false);
	}
	
	public RarityItem(long id, String name) {
		this(id, name, false);
	}

	public RarityItem(long id, String name, boolean selected) {
	    this.id = id;
	    this.name = name;
	    this.selected = selected;
	}
	
	/**
	 * Fields are read in writeToParcel's order. The flag travels as an int, where 1 means
	 * selected.
	 */
	public RarityItem(Parcel parcel) {
		this.id = parcel.readLong();
		this.name = parcel.readString();
		this.selected = parcel.readInt() == 1;
	}

	/**
	 * Copies id and name but always clears selected.
	 */
	public void copyFrom(RarityItem source) {
		this.id = source.id;
		this.name = source.name;
		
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
		dest.writeInt(this.selected ? 1 : 0);
	}

	public static final Parcelable.Creator<RarityItem> CREATOR = new Parcelable.Creator<RarityItem>() {

		@Override
		public RarityItem createFromParcel(Parcel source) {
			return new RarityItem(source);
		}

		@Override
		public RarityItem[] newArray(int size) {
			return new RarityItem[size];
		}
	};

}
