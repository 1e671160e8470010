/*
 * Holds one album row (id, name and image path) plus a selection flag. It is built from a database
 * cursor or directly, and is passed between components as a Parcelable. Items sort by name and
 * print as their name.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AlbumItem implements Parcelable, Comparable<AlbumItem> {
    long rowId;
    String name;
    String imagePath;
    boolean selected;

    public AlbumItem(long rowId, String name, String imagePath, boolean selected) {
        this.rowId = rowId;
        this.name = name;
        this.imagePath = imagePath;
        this.selected = selected;
    }

    public AlbumItem(long rowId, String name, String imagePath) {
        this(rowId, name, imagePath, false);
    }

    public AlbumItem(long rowId) {
        this(rowId, "", "", false);
    }

    public AlbumItem() {
        this(0, "", "", false);
    }

    /**
     * Reads the "_id", "name" and "img" columns of the cursor's current row; selected starts
     * false.
     */
    public AlbumItem(Cursor cursor) {
        this(Database.getLongColumn(cursor, "_id"),
             Database.getStringColumn(cursor, "name"),
             Database.getStringColumn(cursor, "img"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(AlbumItem object) {
        return name.compareTo(object.name);
    }

    /**
     * Copies the row data but always clears selected, so the copy starts unselected whatever the
     * source's state.
     */
    public void copyFrom(AlbumItem item) {
        rowId = item.rowId;
        name = item.name;
        imagePath = item.imagePath;
        selected = false;
    }

    /* Класс должен обязательно включать в себя Parcelable.Creator с именем CREATOR, иначе класс не сможет быть распакован. */
    public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
        public AlbumItem createFromParcel(Parcel in) {
            return new AlbumItem(in);
        }

        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order id, name, image path, flag; the Parcel constructor must
        // read them in the same order or values land in the wrong fields.
        out.writeLong(rowId);
        out.writeString(name);
        out.writeString(imagePath);
        // The boolean travels as an int, 1 for true and 0 for false, and reading treats only 1 as
        // true.
        out.writeInt(selected ? 1 : 0);
    }

    public AlbumItem(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
        imagePath = in.readString();
        selected = in.readInt() == 1;
    }
}
