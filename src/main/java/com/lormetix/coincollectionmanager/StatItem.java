package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for collection statistics item.
 */
class StatItem implements Comparable<StatItem>, Parcelable {

  /**
   * Encodes data to key string.
   */
  String toKey() {
    // The key is four flag characters (enabled, visible, marked, locked) followed by the code. For
    // example, enabled and marked with code "year" gives "1010year". With all flags off the key is
    // empty and the code is not kept.
    if (visible || enabled || marked || locked) {
      return "" + (enabled ? '1' : '0') +
          (visible ? '1' : '0') +
          (marked ? '1' : '0') +
          (locked ? '1' : '0') +
          code;
    }
    else {
      return "";
    }
  }

  /**
   * Decodes key string to data.
   * @param key Key string.
   */
  void decode(String key) {
    // Keys shorter than 5 characters, including empty ones, reset all flags and the code. The type
    // is never part of the key and stays unchanged.
    String number = key.trim();
    if (number.length() < 5) {
      code = "";
      enabled = false;
      visible = false;
      marked = false;
      locked = false;
    }
    else {
      // The code is everything after the fourth character. Any flag character other than '1' reads
      // as false.
      code = number.substring(4);
      enabled = number.substring(0, 1).equals("1");
      visible = number.substring(1, 2).equals("1");
      marked = number.substring(2, 3).equals("1");
      locked = number.substring(3, 4).equals("1");
    }
  }

  /**
   * Sort items comparison. An item with an empty label is always greater.
   * @param other StatItem for comparison.
   * @return If receiver StatItem label is greater than other, return integer > 0.
   * If string of receiver StatItem label is less than other, return integer < 0.
   * If the receiver StatItem label is equal to other, return integer 0.
   */
  @Override
  public int compareTo(StatItem other) {
    // An empty label sorts last, and two empty labels compare equal. Otherwise case
    // is ignored.
    if (label.isEmpty()) return other.label.isEmpty() ? 0 : 1;
    if (other.label.isEmpty()) return -1;
    return label.compareToIgnoreCase(other.label);
  }

  /**
   * Overrides for correct item string.
   */
  @Override
  public String toString() {
    return label;
  }

  // Parcelable methods

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(label);
    out.writeString(code);
    // The type travels as its ordinal and is read back by indexing FieldType.values(). Reordering
    // the enum constants changes what parcelled items decode to.
    out.writeInt(type.ordinal());
    out.writeInt(enabled ? 1 : 0);
    out.writeInt(visible ? 1 : 0);
    out.writeInt(marked ? 1 : 0);
    out.writeInt(locked ? 1 : 0);
  }

  public static final Creator<StatItem> CREATOR = new Parcelable.Creator<StatItem>() {
    public StatItem createFromParcel(Parcel in) {
      return new StatItem(in);
    }

    public StatItem[] newArray(int size) {
      return new StatItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Constructor with label, database code, and type as parameters.
   * @param label Stat label.
   * @param code Database code.
   * @param type Field type.
   */
  StatItem(String label, String code, FieldType type) {
    this(label, code, type, false, false, false, false);
  }

  /**
   * Constructor without params, creates empty item with false stats.
   */
  StatItem() {
    // An empty item gets FieldType.ftUnknown rather than a null type.
    this("", "", FieldType.ftUnknown, false, false, false, false);
  }

  /**
   * Constructor with all params.
   * @param label Stat label.
   * @param code Database code.
   * @param type Field type.
   * @param enabled Enable stats flag.
   * @param visible Visible stats flag.
   * @param marked Marked stats flag.
   * @param locked Locked stats flag.
   */
  private StatItem(String label, String code, FieldType type, boolean enabled, boolean visible, boolean marked,
      boolean locked) {
    this.label = label;
    this.code = code;
    this.type = type;
    this.enabled = enabled;
    this.visible = visible;
    this.marked = marked;
    this.locked = locked;
  }

  /**
   * Private constructor for Parcel object.
   * @param in Parcel.
   */
  private StatItem(Parcel in) {
    this(in.readString(),
        in.readString(),
        FieldType.values()[in.readInt()],
        in.readInt() == 1,
        in.readInt() == 1,
        in.readInt() == 1,
        in.readInt() == 1);
  }

  /**
   * Stat label.
   */
  String label;

  /**
   * Database column name.
   */
  String code;

  /**
   * Field type.
   */
  FieldType type;

  /**
   * Enable stats flag.
   */
  boolean enabled;

  /**
   * Visible stats flag.
   */
  boolean visible;

  /**
   * Marked stats flag.
   */
  boolean marked;

  /**
   * Locked stats flag.
   */
  boolean locked;

}
