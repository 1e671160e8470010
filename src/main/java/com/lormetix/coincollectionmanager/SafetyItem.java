package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for transporting catalog data between dialog windows (parcelable).
 */
public class SafetyItem implements Parcelable {

  /**
   * Empty constructor creates instance with dummy data.
   */
  public SafetyItem() {
    // Defaults are empty strings rather than nulls, so toString() can trim longName on a new item.
    this(0, "", "", false, 0);
  }

  /**
   * Copies data from other instance.
   */
  public void copyFrom(SafetyItem other) {
    this.rowId = other.rowId;
    this.name = other.name;
    this.longName = other.longName;
    // The dirty flag is cleared but position is copied, so the copy matches its row and keeps its
    // place.
    this.dirty = false;
    this.position = other.position;
  }

  /**
   * Override for correct item string.
   */
  @Override
  public String toString() {
    // Needs a non-null longName. A blank or whitespace-only long name shows the code alone, e.g.
    // "AB" rather than "AB ( )".
    if (!longName.trim().isEmpty()) {
      return name + " (" + longName + ')';
    }

    return name;
  }

  /**
   * Item unique identifier.
   */
  long rowId;

  /**
   * Item safety name code.
   */
  String name;

  /**
   * Item safety name description.
   */
  String longName;

  /**
   * False if this object accurately reflects its database row.
   */
  boolean dirty;

  /**
   * Item safety position.
   */
  int position;

  // Parcelable methods

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Write order must match the Parcel constructor: dirty comes before position.
    out.writeLong(rowId);
    out.writeString(name);
    out.writeString(longName);
    out.writeInt(dirty ? 1 : 0);
    out.writeInt(position);
  }

  public static final Creator<SafetyItem> CREATOR = new Creator<SafetyItem>() {
    public SafetyItem createFromParcel(Parcel in) {
      return new SafetyItem(in);
    }

    public SafetyItem[] newArray(int size) {
      return new SafetyItem[size];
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
  public SafetyItem(long rowId) {
    this(rowId, "", "", false, 0);
  }

  /**
   * Constructor with major data as parameters.
   * @param rowId Row identifier.
   * @param name Safety name.
   * @param longName Safety description.
   */
  public SafetyItem(long rowId, String name, String longName) {
    this(rowId, name, longName, false, 0);
  }

  /**
   * Constructor with all data as parameters.
   * @param rowId Row identifier.
   * @param name Safety name.
   * @param longName Safety description.
   * @param dirty False if this object accurately reflects its database row.
   * @param position Safety position.
   */
  public SafetyItem(long rowId, String name, String longName, boolean dirty, int position) {
    this.rowId = rowId;
    this.name = name;
    this.longName = longName;
    this.dirty = dirty;
    this.position = position;
  }

  /**
   * Constructor for Parcel object.
   * @param in Parcel.
   */
  public SafetyItem(Parcel in) {
    rowId = in.readLong();
    name = in.readString();
    longName = in.readString();
    dirty = in.readInt() == 1;
    position = in.readInt();
  }

  /**
   * Constructor from database query Cursor.
   * @param cursor Query cursor.
   */
  public SafetyItem(Cursor cursor) {
    // Rows from the database always start clean, and position comes from its own column.
    this(cursor.getLong(cursor.getColumnIndex("_id")),
        cursor.getString(cursor.getColumnIndex("name")),
        cursor.getString(cursor.getColumnIndex("name_long")),
        false,
        cursor.getInt(cursor.getColumnIndex("position")));
  }
}
