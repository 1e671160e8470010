package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for transporting catalog data between dialog windows (parcelable).
 */
public class StatusItem implements Parcelable {

  /**
   * Empty constructor creates instance with dummy data.
   */
  public StatusItem() {
    // Defaults are row id 0 and an empty name rather than null.
    this(0, "", false);
  }

  /**
   * Copies data from other instance.
   */
  public void copyFrom(StatusItem other) {
    this.rowId = other.rowId;
    this.name = other.name;
    // The dirty flag is always cleared, whatever the source's flag: the copy counts as matching
    // its database row.
    this.dirty = false;
  }

  /**
   * Override for correct item string.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Item unique identifier.
   */
  long rowId;

  /**
   * Item status name.
   */
  String name;

  /**
   * False if this object accurately reflects its database row.
   */
  boolean dirty;

  // Parcelable methods

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Write order must match the Parcel constructor: row id, name, then dirty as 1 or 0.
    out.writeLong(rowId);
    out.writeString(name);
    out.writeInt(dirty ? 1 : 0);
  }

  public static final Creator<StatusItem> CREATOR = new Creator<StatusItem>() {
    public StatusItem createFromParcel(Parcel in) {
      return new StatusItem(in);
    }

    public StatusItem[] newArray(int size) {
      return new StatusItem[size];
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
  public StatusItem(long rowId) {
    this(rowId, "", false);
  }

  /**
   * Constructor with major data as parameters.
   * @param rowId Row identifier.
   * @param name Status name.
   */
  public StatusItem(long rowId, String name) {
    this(rowId, name, false);
  }

  /**
   * Constructor with all data as parameters.
   * @param rowId Row identifier.
   * @param name Status name.
   * @param dirty False if this object accurately reflects its database row.
   */
  public StatusItem(long rowId, String name, boolean dirty) {
    this.rowId = rowId;
    this.name = name;
    this.dirty = dirty;
  }

  /**
   * Constructor for Parcel object.
   * @param in Parcel.
   */
  public StatusItem(Parcel in) {
    rowId = in.readLong();
    name = in.readString();
    dirty = in.readInt() == 1;
  }

  /**
   * Constructor from database query Cursor.
   * @param cursor Query cursor.
   */
  public StatusItem(Cursor cursor) {
    // Only the _id and name columns are needed. Items built from a cursor start with dirty false.
    this(cursor.getLong(cursor.getColumnIndex("_id")),
        cursor.getString(cursor.getColumnIndex("name")));
  }
}
