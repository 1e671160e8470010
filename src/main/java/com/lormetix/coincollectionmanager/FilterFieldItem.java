/*
 * Describes one field condition of a saved filter: field name, label, two values and two condition
 * codes, plus display codes derived from the field type. setFieldType, setType1 and setType2
 * recompute otherType and the display codes, so changing the field type or codes through them
 * keeps the derived values in step. Items are built from a database cursor, from a Parcel or by
 * copy(); the cursor and parcel routes start as ftString until setFieldType is called. Items sort
 * by field name, ignoring case.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FilterFieldItem implements Parcelable, Comparable<FilterFieldItem> {
	
	long id;
	long filterId;
	String fieldName;
	String label;
	public String value1;
	String value2;
	private int type1;
	private int type2;
	private FieldType2 fieldType;
	private int displayType1;
	private int displayType2;
	private boolean otherType;

	/**
	 * Rebuilds items through the Parcel constructor, which reads fields in the order writeToParcel
	 * writes them.
	 */
	public static final Parcelable.Creator<FilterFieldItem> CREATOR = new Parcelable.Creator<FilterFieldItem>() {
		public FilterFieldItem createFromParcel(Parcel in) {
			return new FilterFieldItem(in);
		}

		public FilterFieldItem[] newArray(int size) {
			return new FilterFieldItem[size];
		}
	};
		
	/**
	 * type1 and type2 are assigned before setFieldType, so the display codes it computes see the
	 * final values.
	 */
	public FilterFieldItem(long id, long filterId, String name, String desc, FieldType2 ft, String val1, String val2, int typ1, int type2) {
		
		this.id = id;
		this.filterId = filterId;
		this.fieldName = name;
		this.label = desc;
		this.fieldType = ft;
		this.value1 = val1;
		this.value2 = val2;
		this.type1 = typ1;
		this.type2 = type2;
		this.setFieldType(ft);
	}
	
	/**
	 * Uses the name as the label and ftString as the field type.
	 */
	public FilterFieldItem(long id, long filterId, String name, String val1, String val2, int typ1, int type2) {
		
		this(id, filterId, name, name, FieldType2.ftString, val1, val2, typ1, type2);
	}

    /**
     * Maps a stored code to a display code by field category. Non-standard types give 1→5, 2→6,
     * 0→0 and 3→9. Numeric and date fields give, for type1, 1→5, 2→6, 3→3, 4→4 and 5→7, with 0
     * falling through to 0; for type2, 0→0 and 1→3. Strings keep the code, and images map to 0.
     */
    private int toDisplayType(int type, boolean forType1) {

    	if (otherType) {
			if (type >= 1 && type <= 2) {
				return type + 4;
			}
			if (type == 0) {
				return 0;
			} else {
				return type + 6;
			}
		} else if (fieldType.equals(FieldType2.ftInteger)
                 || fieldType.equals(FieldType2.ftFloat)
				 || fieldType.equals(FieldType2.ftDate)) {
			if (forType1) {
				if (type >= 1 && type <= 2) {
					return type + 4;
				}
				if (type >= 3 && type <= 4) {
					return type;
				}
				if (type >= 5) {
					return type + 2;
				}
			} else {
				if (type == 0) {
					return 0;
				} else {
					return type + 2;
				}
			}
		} else if (fieldType.equals(FieldType2.ftString)) {
			return type;
		}

		return 0;
	}

	/**
	 * True for any field type other than string, integer, float, date or image.
	 */
	private boolean computeOtherType() {

		return !fieldType.equals(FieldType2.ftString) &&
				!fieldType.equals(FieldType2.ftInteger) &&
				!fieldType.equals(FieldType2.ftFloat) &&
				!fieldType.equals(FieldType2.ftDate) &&
				!fieldType.equals(FieldType2.ftImage);
	}

	public void setType1(int typ1) {
		
		this.type1 = typ1;
        this.displayType1 = toDisplayType(typ1, true);
	}
	
	public void setType2(int typ2) {
		
		this.type2 = typ2;
        this.displayType2 = toDisplayType(typ2, false);
	}
	
	/**
	 * The field type is not read from the cursor, so the item is ftString until setFieldType is
	 * called.
	 */
	public FilterFieldItem(Cursor cursor) {
		
		this (
			Database.getLongColumn(cursor, "_id"),
            Database.getLongColumn(cursor, "filter_id"),
			Database.getStringColumn(cursor, "field_name"),
			Database.getStringColumn(cursor, "value1"),
			Database.getStringColumn(cursor, "value2"),
			Database.getIntColumn(cursor, "type1"),
			Database.getIntColumn(cursor, "type2")
        );
	}
	
	public FilterFieldItem(Parcel in) {
		this(in.readLong(),
			in.readLong(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readInt(),
			in.readInt());
	}

	/**
	 * The label is passed in the name slot, then fieldName and the field type are set again;
	 * setFieldType recomputes the display codes for the copied type.
	 */
	public FilterFieldItem copy() {
		FilterFieldItem item = new FilterFieldItem(id, filterId, label, value1, value2, type1, type2);
		item.filterId = filterId;
		item.fieldName = fieldName;
		item.setFieldType(fieldType);

		return item;
	}
	
	@Override
	public int compareTo(FilterFieldItem other) {
		
		return this.fieldName.compareToIgnoreCase(other.fieldName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getDisplayType1() {
		return displayType1;
	}

	public int getDisplayType2() {
		return displayType2;
	}

	public FieldType2 getFieldType() {
		return fieldType;
	}

	public int getType1() {
		return type1;
	}

	public int getType2() {
		return type2;
	}

	public boolean isOtherType() {
		return otherType;
	}

	public void setFieldType(FieldType2 fieldType) {
		this.fieldType = fieldType;
		this.otherType = computeOtherType();
        this.displayType1 = toDisplayType(type1, true);
		this.displayType2 = toDisplayType(type2, false);
    }

	/**
	 * The write order must match the reads in the Parcel constructor; the field type and display
	 * codes are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(filterId);
		dest.writeString(label);
		dest.writeString(value1);
		dest.writeString(value2);
		dest.writeInt(type1);
		dest.writeInt(type2);
	}
}
