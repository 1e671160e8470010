package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for transporting catalog data between dialog windows (parcelable).
 */
public class SeriesItem implements Parcelable {

  /**
   * Empty constructor creates instance with dummy data.
   */
  public SeriesItem() {
    // Defaults are row id 0 and empty strings rather than nulls.
    this(0, "", 0, "", "", false);
  }

  /**
   * Copies data from other instance.
   */
  public void copyFrom(SeriesItem other) {
    this.rowId = other.rowId;
    this.name = other.name;
    this.countryId = other.countryId;
    this.localName = other.localName;
    this.localDescription = other.localDescription;
    // The dirty flag is always cleared, whatever the source's flag: the copy counts as matching
    // its database row.
    this.dirty = false;
  }

  /**
   * Override for correct item string.
   */
  @Override
  public String toString() {
    // Shows only the series name; the joined country fields never appear in the list text.
    return name;
  }

  /** Item unique identifier */
  long rowId;

  /** Item series name */
  String name;

  /** Item country identifier */
  long countryId;

  /** Localized country name (for cross-table joins) */
  String localName;

  /** Localized country description (for cross-table joins) */
  String localDescription;

  /** False if this object accurately reflects its database row. */
  boolean dirty;

  // Parcelable methods

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Write order must match the Parcel constructor field by field; dirty is last.
    out.writeLong(rowId);
    out.writeString(name);
    out.writeLong(countryId);
    out.writeString(localName);
    out.writeString(localDescription);
    out.writeInt(dirty ? 1 : 0);
  }

  public static final Creator<SeriesItem> CREATOR = new Creator<SeriesItem>() {
    public SeriesItem createFromParcel(Parcel in) {
      return new SeriesItem(in);
    }

    public SeriesItem[] newArray(int size) {
      return new SeriesItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Constructor with only row identifier as parameter.
   * @param rowId Row identifier.
   */
  public SeriesItem(long rowId) {
    this(rowId, "", 0, "", "", false);
  }

  /**
   * Constructor with major data as parameters.
   * @param rowId Row identifier.
   * @param name Series name.
   * @param countryId Country identifier.
   * @param localName Localized country name.
   * @param localDescription Localized country description.
   */
  public SeriesItem(long rowId, String name, long countryId, String localName, String localDescription) {
    this(rowId, name, countryId, localName, localDescription, false);
  }

  /**
   * Constructor with all data as parameters.
   * @param rowId Row identifier.
   * @param name Series name.
   * @param countryId Country identifier.
   * @param localName Localized country name.
   * @param localDescription Localized country description.
   * @param dirty False if this object accurately reflects its database row.
   */
  public SeriesItem(long rowId, String name, long countryId, String localName, String localDescription,
      boolean dirty) {
    this.rowId = rowId;
    this.name = name;
    this.countryId = countryId;
    this.localName = localName;
    this.localDescription = localDescription;
    this.dirty = dirty;
  }

  /**
   * Constructor for Parcel object.
   * @param in Parcel.
   */
  public SeriesItem(Parcel in) {
    rowId = in.readLong();
    name = in.readString();
    countryId = in.readLong();
    localName = in.readString();
    localDescription = in.readString();
    dirty = in.readInt() == 1;
  }

  /**
   * Constructor from database query Cursor.
   * @param cursor Query cursor.
   */
  public SeriesItem(Cursor cursor) {
    // The cursor must carry the joined country columns named by CountryTable.buildCountryKey.
    // Items built from a cursor start with dirty false.
    this(cursor.getLong(cursor.getColumnIndex("_id")),
        cursor.getString(cursor.getColumnIndex("name")),
        cursor.getLong(cursor.getColumnIndex("country")),
        cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("name"))),
        cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("description"))));
  }
}
