/*
 * Holds one catalog row's id and name with a selection flag. It is filled from a cursor or by hand
 * and carried between components as a Parcelable, and toString returns the name.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CatalogItem implements Parcelable {
    long rowId;
    String name;
    boolean selected;

    public CatalogItem(long rowId, String name, boolean selected) {
        this.rowId = rowId;
        this.name = name;
        this.selected = selected;
    }

    public CatalogItem(long rowId, String name) {
        this(rowId, name, false);
    }

    public CatalogItem(long rowId) {
        this(rowId, "", false);
    }

    public CatalogItem() {
        this(0, "", false);
    }

    /**
     * Takes id and name from the "_id" and "name" columns of the cursor's current row, leaving
     * selected false.
     */
    public CatalogItem(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")),
             cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies id and name but resets selected to false, whatever the source item's flag.
     */
    public void copyFrom(CatalogItem item) {
        rowId = item.rowId;
        name = item.name;
        selected = false;
    }

    /* Класс должен обязательно включать в себя Parcelable.Creator с именем CREATOR, иначе класс не сможет быть распакован. */
    public static final Parcelable.Creator<CatalogItem> CREATOR = new Parcelable.Creator<CatalogItem>() {
        public CatalogItem createFromParcel(Parcel in) {
            return new CatalogItem(in);
        }

        public CatalogItem[] newArray(int size) {
            return new CatalogItem[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order id, name, flag must match the read order in the Parcel constructor
        // below.
        out.writeLong(rowId);
        out.writeString(name);
        out.writeInt(selected ? 1 : 0);
    }

    /**
     * Rebuilds the item from a parcel; any flag value other than 1 reads as unselected.
     */
    public CatalogItem(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
        selected = in.readInt() == 1;
    }
}
