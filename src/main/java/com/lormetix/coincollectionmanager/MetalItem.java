/*
 * Parcelable metal entry with id, name, optional short name and a selection flag, built directly
 * or from a cursor row.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MetalItem
        implements Parcelable
{
    long id;
    String name;
    String shortName;
    boolean selected;

    public static final Creator<MetalItem> CREATOR = new Creator<MetalItem>() {
        @Override
        public MetalItem createFromParcel(Parcel in) {
            return new MetalItem(in);
        }

        @Override
        public MetalItem[] newArray(int size) {
            return new MetalItem[size];
        }
    };

    /**
     * Defaults are id 0, empty strings and not selected.
     */
    public MetalItem()
    {
        this(0, "", "", false);
    }

    public MetalItem(long id)
    {
        this(id, "", "", false);
    }

    public MetalItem(long id, String name, String shortName)
    {
        this(id,name,shortName,false);
    }

    public MetalItem(long id, String name, String shortName, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.selected = selected;
    }

    /**
     * Reads _id, name and short_name from the current row through the Database helpers; selected
     * starts false.
     */
    public MetalItem(Cursor cursor)
    {
        this(Database.getLongColumn(cursor, "_id"), Database.getStringColumn(cursor, "name"),
                Database.getStringColumn(cursor, "short_name"));
    }

    /**
     * Copies the data values but always clears selected.
     */
    public void copyFrom(MetalItem from)
    {
        id = from.id;
        name = from.name;
        shortName = from.shortName;
        selected = false;
    }

    @Override
    public String toString()
    {
        // A blank short name shows the name alone; otherwise the trimmed short name is added in
        // parentheses, so name A with short name " b " shows A (b).
        if (shortName.trim().isEmpty())
        {
            return name;
        }
        else
        {
            return name + " (" + shortName.trim() + ")";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; selected is an int, 1 for true.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeInt(selected ? 1 : 0);
    }

    public MetalItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        shortName = in.readString();
        selected = in.readInt() == 1;
    }
}
