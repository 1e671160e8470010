/*
 * Parcelable entry with an id, display name and selection flag; the name alone is its string form.
 */
package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class ObvToRevItem
        implements Parcelable
{
    long id;
    String name;
    boolean selected;

    public static final Creator<ObvToRevItem> CREATOR = new Creator<ObvToRevItem>() {
        @Override
        public ObvToRevItem createFromParcel(Parcel in) {
            return new ObvToRevItem(in);
        }

        @Override
        public ObvToRevItem[] newArray(int size) {
            return new ObvToRevItem[size];
        }
    };

    /**
     * The no-argument form uses -1 as its id and an empty name.
     */
    public ObvToRevItem()
    {
        this(-1L, "", false);
    }

    /**
     * Only the id is set; name is empty and selected false.
     */
    public ObvToRevItem(long id)
    {
        this(id, "", false);
    }

    public ObvToRevItem(long id, String name, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    /**
     * Copies id and name but always clears selected.
     */
    public void copyFrom(ObvToRevItem from)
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
        // Order must match the Parcel constructor; selected is written as an int and read back as
        // true only when it is 1.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(selected ? 1 : 0);
    }

    public ObvToRevItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        selected = in.readInt() == 1;
    }
}
