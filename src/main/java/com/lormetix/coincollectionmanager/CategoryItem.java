/*
 * Holds one category row's id and name with a selection flag. It can be filled from a cursor,
 * copied from another item, or sent through a Parcel, and toString returns the name.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CategoryItem implements Parcelable {
    long rowId;
    String name;
    boolean selected;

    public CategoryItem(long rowId, String name, boolean selected) {
        this.rowId = rowId;
        this.name = name;
        this.selected = selected;
    }

    public CategoryItem(long rowId, String name) {
        this(rowId, name, false);
    }

    public CategoryItem(long rowId) {
        this(rowId, "", false);
    }

    public CategoryItem() {
        this(0, "", false);
    }

    /**
     * Reads "_id" and "name" from the cursor's current row, so the cursor must already be
     * positioned on a row.
     */
    public CategoryItem(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")),
             cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The copy is always unselected, whatever the source item's flag.
     */
    public void copyFrom(CategoryItem item) {
        rowId = item.rowId;
        name = item.name;
        selected = false;
    }

    /* Класс должен обязательно включать в себя Parcelable.Creator с именем CREATOR, иначе класс не сможет быть распакован. */
    public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
        public CategoryItem createFromParcel(Parcel in) {
            return new CategoryItem(in);
        }

        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The three fields go out as long, string, int, and the Parcel constructor reads them back
        // in exactly that order.
        out.writeLong(rowId);
        out.writeString(name);
        out.writeInt(selected ? 1 : 0);
    }

    /**
     * Only a stored 1 restores selected as true.
     */
    public CategoryItem(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
        selected = in.readInt() == 1;
    }
}
