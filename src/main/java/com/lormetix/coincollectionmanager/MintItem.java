/*
 * Parcelable mint entry holding id, name, country id, a localized name, a description and a
 * selection flag, filled directly or from a cursor row that includes country columns.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MintItem
        implements Parcelable
{
    long id;
    String name;
    long countryId;
    String localizedName;
    String description;
    boolean selected;

    public static final Creator<MintItem> CREATOR = new Creator<MintItem>() {
        @Override
        public MintItem createFromParcel(Parcel in) {
            return new MintItem(in);
        }

        @Override
        public MintItem[] newArray(int size) {
            return new MintItem[size];
        }
    };

    /**
     * Defaults are ids 0, empty strings and not selected.
     */
    public MintItem()
    {
        this(0, "", 0, "", "", false);
    }

    public MintItem(long id)
    {
        this(id, "", 0, "", "", false);
    }

    /**
     * The five-argument form leaves the entry unselected.
     */
    public MintItem(long id, String name, long countryId, String localizedName, String description)
    {
        this(id, name, countryId, localizedName, description, false);
    }

    public MintItem(long id, String name, long countryId, String localizedName, String description, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.countryId = countryId;
        this.localizedName = localizedName;
        this.description = description;
        this.selected = selected;
    }

    public MintItem(Cursor cursor)
    {
        // Columns are found by name on each call; localizedName and description come from the
        // columns named by CountryTable.buildCountryKey, not from the plain name column, and
        // selected starts false.
        this(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getLong(cursor.getColumnIndex("country_id")),
                cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("name"))),
                cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("description"))));
    }

    /**
     * Copies every data value but always clears selected.
     */
    public void copyFrom(MintItem from)
    {
        id = from.id;
        name = from.name;
        countryId = from.countryId;
        localizedName = from.localizedName;
        description = from.description;
        selected = false;
    }

    @Override
    public String toString()
    {
        // Only the plain name is shown; localizedName and description do not appear.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, with both ids as longs and selected as an
        // int, 1 for true.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(countryId);
        dest.writeString(localizedName);
        dest.writeString(description);
        dest.writeInt(selected ? 1 : 0);
    }

    public MintItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        countryId = in.readLong();
        localizedName = in.readString();
        description = in.readString();
        selected = in.readInt() == 1;
    }
}
