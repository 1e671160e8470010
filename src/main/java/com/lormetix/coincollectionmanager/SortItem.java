package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for sort order item.
 */
public class SortItem implements Comparable<SortItem>, Parcelable {

  /**
   * Constructor with label, database column name, and sort flag as parameters.
   * @param label Sort label.
   * @param column Database column name.
   * @param ascending Ascending sort flag.
   */
  public SortItem(String label, String column, boolean ascending) {
    setLabel(label);
    setColumn(column);
    setAscending(ascending);
  }

  /**
   * Returns SortItem object copy.
   * @return Disconnected copy of sort item.
   */
  public SortItem copy() {
    // Builds a new item, so changing the copy's direction or column leaves the original alone.
    return new SortItem(label, column, ascending);
  }

  /**
   * Returns SortItem ascending value.
   * @return Ascending order flag.
   */
  public boolean isAscending() {
    return ascending;
  }

  /**
   * Sets order direction.
   * @param ascending Ascending order flag.
   */
  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  /**
   * Returns SortItem database column name.
   * @return Database column name.
   */
  public String getColumn() {
    return column;
  }

  /**
   * Sets order database column name.
   * @param column Database column name.
   */
  public void setColumn(String column) {
    this.column = column;
  }

  /**
   * Returns SortItem label.
   * @return Order label.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets order label.
   * @param label Order label.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns SortItem value as SQL clause for use with ORDER BY.
   * @return Order by clause.
   */
  public String getOrderClause() {
    // Ascending gives the bare column name; descending gives "name DESC". An empty column yields
    // an empty or " DESC" clause.
    if (ascending)
      return column;
    else
      return column + " DESC";
  }

  /**
   * Sort items comparison. An item with an empty label is always greater.
   * @param other SortItem for comparison.
   * @return If receiver SortItem label is greater than other, return integer > 0.
   * If string of receiver SortItem label is less than other, return integer < 0.
   * If the receiver SortItem label is equal to other, return integer 0.
   */
  @Override
  public int compareTo(SortItem other) {
    // An empty label sorts last, and two empty labels compare equal. Otherwise case is ignored, so
    // "Year" and "year" compare equal.
    if (label.isEmpty()) return other.label.isEmpty() ? 0 : 1;
    if (other.label.isEmpty()) return -1;
    return label.compareToIgnoreCase(other.label);
  }

  /**
   * Parses order by clause into column and direction.
   * @param order Order by clause.
   */
  public void parseOrder(String order) {
    // A blank clause resets to no column, ascending.
    if (order.trim().isEmpty()) {
      column = "";
      ascending = true;
      return;
    }

    // Splits at the first space. "name DESC" gives column "name", descending. Any other suffix,
    // such as "ASC", counts as ascending.
    int pos = order.indexOf(" ");
    if (pos > 0) {
      column = order.substring(0, pos).trim();
      ascending = !order.substring(pos + 1).trim().equalsIgnoreCase("DESC");
    }
    else {
      column = order.trim();
      ascending = true;
    }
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
    // Write order is label, column, then the direction as 1 or 0, matching the Parcel constructor.
    out.writeString(label);
    out.writeString(column);
    out.writeInt(ascending ? 1 : 0);
  }

  public static final Creator<SortItem> CREATOR = new Parcelable.Creator<SortItem>() {
    public SortItem createFromParcel(Parcel in) {
      return new SortItem(in);
    }

    public SortItem[] newArray(int size) {
      return new SortItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Constructor with label and database column name as parameters, ascending sort.
   * @param label Sort label.
   * @param column Database column name.
   */
  public SortItem(String label, String column) {
    this(label, column, true);
  }

  /**
   * Constructor without params, creates empty item with ascending sort.
   */
  public SortItem() {
    this("", "", true);
  }

  /**
   * Constructor for Parcel object.
   * @param in Parcel.
   */
  public SortItem(Parcel in) {
    this(in.readString(),
        in.readString(),
        in.readInt() == 1);
  }

  /**
   * Sort label.
   */
  private String label;

  /**
   * Database column name.
   */
  private String column;

  /**
   * Ascending sort flag.
   */
  private boolean ascending;

}
