/*
 * Parcelable holder for a form entry: id, display name and a selection flag, with the name as its
 * string form.
 */
package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class FormItem
        implements Parcelable
{
    long id;
    String name;
    boolean selected;

    public static final Creator<FormItem> CREATOR = new Creator<FormItem>() {
        @Override
        public FormItem createFromParcel(Parcel in) {
            return new FormItem(in);
        }

        @Override
        public FormItem[] newArray(int size) {
            return new FormItem[size];
        }
    };

    /**
     * The no-argument form uses -1 as its id and an empty name.
     */
    public FormItem()
    {
        this(-1L, "", false);
    }

    public FormItem(long id)
    {
        this(id, "", false);
    }

    public FormItem(long id, String name, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    /**
     * Takes id and name but always clears selected, so a copy starts unselected.
     */
    public void copyFrom(FormItem from)
    {
        this.id = from.id;
        this.name = from.name;
        selected = false;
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
        // The order here must match the Parcel constructor; selected travels as an int, 1 for
        // true.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(selected ? 1 : 0);
    }

    public FormItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        selected = in.readInt() == 1;
    }
}
