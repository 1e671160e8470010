package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for transporting catalog data between dialog windows (parcelable).
 */
public class RulerItem implements Parcelable {

  /**
   * Empty constructor creates instance with dummy data.
   */
  public RulerItem() {
    // Defaults are row id 0 and empty strings rather than nulls, so toString() can call
    // description.length() on a new item.
    this(0, "", "", 0, "", "", false);
  }

  /**
   * Copies data from other instance.
   */
  public void copyFrom(RulerItem other) {
    this.rowId = other.rowId;
    this.name = other.name;
    this.description = other.description;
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
    // Needs a non-null description. An empty one drops the brackets: "Name" rather than "Name
    // (desc)".
    return name + (description.length() > 0 ? " (" + description + ')' : "");
  }

  /** Item unique identifier */
  long rowId;

  /** Item ruler name */
  String name;

  /** Item ruler description */
  String description;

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
    // Fields must be written in the same order the Parcel constructor reads them; adding or moving
    // a field means changing both places.
    out.writeLong(rowId);
    out.writeString(name);
    out.writeString(description);
    out.writeLong(countryId);
    out.writeString(localName);
    out.writeString(localDescription);
    // Booleans travel as ints, and the reader counts only 1 as true.
    out.writeInt(dirty ? 1 : 0);
  }

  public static final Creator<RulerItem> CREATOR = new Creator<RulerItem>() {
    public RulerItem createFromParcel(Parcel in) {
      return new RulerItem(in);
    }

    public RulerItem[] newArray(int size) {
      return new RulerItem[size];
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
  public RulerItem(long rowId) {
    this(rowId, "", "", 0, "", "", false);
  }

  /**
   * Constructor with major data as parameters.
   * @param rowId Row identifier.
   * @param name Ruler name.
   * @param description Ruler description.
   * @param countryId Country identifier.
   * @param localName Localized country name.
   * @param localDescription Localized country description.
   */
  public RulerItem(long rowId, String name, String description, long countryId, String localName,
      String localDescription) {
    this(rowId, name, description, countryId, localName, localDescription, false);
  }

  /**
   * Constructor with all data as parameters.
   * @param rowId Row identifier.
   * @param name Ruler name.
   * @param description Ruler description.
   * @param countryId Country identifier.
   * @param localName Localized country name.
   * @param localDescription Localized country description.
   * @param dirty False if this object accurately reflects its database row.
   */
  public RulerItem(long rowId, String name, String description, long countryId, String localName,
      String localDescription, boolean dirty) {
    this.rowId = rowId;
    this.name = name;
    this.description = description;
    this.countryId = countryId;
    this.localName = localName;
    this.localDescription = localDescription;
    this.dirty = dirty;
  }

  /**
   * Constructor for Parcel object.
   * @param in Parcel.
   */
  public RulerItem(Parcel in) {
    rowId = in.readLong();
    name = in.readString();
    description = in.readString();
    countryId = in.readLong();
    localName = in.readString();
    localDescription = in.readString();
    dirty = in.readInt() == 1;
  }

  /**
   * Constructor from database query Cursor.
   * @param cursor Query cursor.
   */
  public RulerItem(Cursor cursor) {
    // The cursor must carry the joined country columns named by CountryTable.buildCountryKey as
    // well as the ruler columns. Items built from a cursor start with dirty false.
    this(cursor.getLong(cursor.getColumnIndex("_id")),
        cursor.getString(cursor.getColumnIndex("name")),
        cursor.getString(cursor.getColumnIndex("description")),
        cursor.getLong(cursor.getColumnIndex("country")),
        cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("name"))),
        cursor.getString(cursor.getColumnIndex(CountryTable.buildCountryKey("description"))));
  }
}
