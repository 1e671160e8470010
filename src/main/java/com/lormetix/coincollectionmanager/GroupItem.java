/*
 * Parcelable group entry with a display name, a key and a sort order, ordered by name without
 * regard to case.
 */
package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupItem implements Comparable<GroupItem>, Parcelable
{
    String name;
    String key;
    int sortOrder;

    @SuppressWarnings("unused")
    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    public GroupItem()
    {
        // Default sort order is 0 here but 1 in the name-and-key constructor.
        this("", "", 0);
    }

    public GroupItem(Parcel in)
    {
        // Java evaluates arguments left to right, so this reads name, key and sortOrder in the
        // order writeToParcel writes them.
        this(in.readString(), in.readString(), in.readInt());
    }

    public GroupItem(String name, String key)
    {
        this(name, key, 1);
    }

    public GroupItem(String name, String key, int sortOrder)
    {
        this.name = name;
        this.key = key;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compareTo(GroupItem item)
    {
        // An empty own name returns 1, placing it after any other; sortOrder plays no part in
        // compareTo.
        if (name.isEmpty())
        {
            return 1;
        }

        return name.compareToIgnoreCase(item.name);
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(key);
        dest.writeInt(sortOrder);
    }
}
