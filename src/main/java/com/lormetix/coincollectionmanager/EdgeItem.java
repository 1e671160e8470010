/*
 * Holds one edge lookup entry (id, name, position and a dirty flag) and parcels it so it can
 * travel inside a CoinItem.
 */
package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class EdgeItem implements Parcelable {
	
	long id;
	String name;
	int position;
	boolean dirty;
	
	/**
	 * Defaults the id to -1, the same starting edge id that CoinItem's no-argument constructor
	 * passes.
	 */
	public EdgeItem() {
		this (-1, "", 0, false);
	}

	/**
	 * Copies the data but always resets dirty to false.
	 */
	public void copyFrom(EdgeItem item) {
		this.id = item.id;
		this.name = item.name;
		this.position = item.position;
		this.dirty = false;
	}
	
	public EdgeItem(long id) {
		this (id, "", 0, false);
	}

	public EdgeItem(long id, String name, int position, boolean dirty) {
		super();
		this.id = id;
		this.name = name;
		this.position = position;
		this.dirty = dirty;		
	}

	/**
	 * Reads in the order writeToParcel writes: id, name, position, then dirty as an int where only
	 * 1 means true.
	 */
	public EdgeItem(Parcel parcel) {
		
		id = parcel.readLong();
		name = parcel.readString();
		position = parcel.readInt();
		dirty = parcel.readInt() == 1;		
	}	

	public String toString() {
		return name;
	}
	
	public static final Parcelable.Creator<EdgeItem> CREATOR =  new Parcelable.Creator<EdgeItem>() {
		
		@Override
		public EdgeItem createFromParcel(Parcel in) {
			return new EdgeItem(in); 
		}

		@Override
		public EdgeItem[] newArray(int size) {
			return new EdgeItem[size]; 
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
		dest.writeInt(position);
		dest.writeInt(dirty ? 1 : 0);
	}
	
	
}
