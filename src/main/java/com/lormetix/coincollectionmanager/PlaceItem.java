/*
 * Holds one place entry (id, name and a selection flag) so it can be read from a database cursor,
 * shown in lists through toString, and passed between components as a Parcelable.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PlaceItem implements Parcelable {
    long id;
    String name;
    boolean selected;

    /**
     * The default item has id 0 and an empty name.
     */
    public PlaceItem() {
        this(0, "", false);
    }

    public PlaceItem(long id) {
        this(id, "", false);
    }

    public PlaceItem(long id, String name) {
        this(id, name, false);
    }

    public PlaceItem(long id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: id, name, then the flag as an
     * int where 1 means selected.
     */
    public PlaceItem(Parcel parcel) {
        this.id = parcel.readLong();
        this.name = parcel.readString();
        this.selected = parcel.readInt() == 1;
    }

    /**
     * Reads the "_id" and "name" columns. selected is always false for rows from the database.
     */
    public PlaceItem(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name"))
        );
    }

    /**
     * Copies identity and name but clears selected, so the copy starts out not selected.
     */
    public void copyFrom(PlaceItem source) {
        this.id = source.id;
        this.name = source.name;

        this.selected = false;
    }

    @NonNull
    @Override
    public String toString() {
        // Adapters and spinners that call toString display the name.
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

    public static final Parcelable.Creator<PlaceItem> CREATOR = new Parcelable.Creator<PlaceItem>() {

        @Override
        public PlaceItem createFromParcel(Parcel source) {
            return new PlaceItem(source);
        }

        @Override
        public PlaceItem[] newArray(int size) {
            return new PlaceItem[size];
        }
    };
}
