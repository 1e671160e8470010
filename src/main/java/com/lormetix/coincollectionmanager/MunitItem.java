/*
 * Parcelable entry holding id, name, description, country id, localized name and localized
 * description plus a selection flag, filled directly or from a cursor row with country columns.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MunitItem
        implements Parcelable
{
    long id;
    String name;
    String description;
    long countryId;
    String localizedName;
    String localizedDescription;
    boolean selected;

    public static final Creator<MunitItem> CREATOR = new Creator<MunitItem>() {
        @Override
        public MunitItem createFromParcel(Parcel in) {
            return new MunitItem(in);
        }

        @Override
        public MunitItem[] newArray(int size) {
            return new MunitItem[size];
        }
    };

    /**
     * Defaults are ids 0, empty strings and not selected.
     */
    public MunitItem()
    {
        this(0, "", "", 0, "", "", false);
    }

    public MunitItem(long id)
    {
        this(id, "", "", 0, "", "", false);
    }

    public MunitItem(long id, String name, String description, long countryId, String localizedName, String localizedDescription)
    {
        this(id, name, description, countryId, localizedName, localizedDescription, false);
    }

    /**
     * Every other constructor except the Parcel one ends up here.
     */
    public MunitItem(long id, String name, String description, long countryId, String localizedName, String localizedDescription, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.countryId = countryId;
        this.localizedName = localizedName;
        this.localizedDescription = localizedDescription;
        this.selected = selected;
    }

    public MunitItem(Cursor cursor)
    {
        // description comes from the plain description column and countryId from the country
        // column, while both localized values come from columns named by
        // CountryTable.buildCountryKey; selected starts false.
        this(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("description")),
                cursor.getLong(cursor.getColumnIndex("country")),
                cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("name"))),
                cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("description"))));
    }

    /**
     * Copies every data value but always clears selected.
     */
    public void copyFrom(MunitItem from)
    {
        id = from.id;
        name = from.name;
        description = from.description;
        countryId = from.countryId;
        localizedName = from.localizedName;
        localizedDescription = from.localizedDescription;
        selected = false;
    }

    @Override
    public String toString()
    {
        // Adds the description in parentheses only when it is non-empty: name X with description Y
        // shows X (Y), with an empty description just X; the localized values are not shown.
        return name + (description.length() > 0 ? " (" + description + ")" : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: strings and longs interleave, so a
        // swapped pair would read the wrong values.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeLong(countryId);
        dest.writeString(localizedName);
        dest.writeString(localizedDescription);
        dest.writeInt(selected ? 1 : 0);
    }

    public MunitItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        countryId = in.readLong();
        localizedName = in.readString();
        localizedDescription = in.readString();
        selected = in.readInt() == 1;
    }
}
