/*
 * Holds one photo record: its id, the owning coin id, a file path or link, a link flag and a
 * comment. Records are built from a database cursor row, from explicit values or from a Parcel.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoItem implements android.os.Parcelable {
	public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
		public PhotoItem createFromParcel(Parcel in) {
			return new PhotoItem(in);
		}

		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}
	};
	long id;
	long coinId;
	String file;
	boolean isLink;
	String comment;

	public PhotoItem copy() {
		// Strings are immutable, so sharing them makes the copy independent of this record for
		// every field.
		return new PhotoItem(this.id, this.coinId, this.file, this.isLink, this.comment);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.coinId);
		dest.writeString(this.file);
		// The flag is written as 1 or 0, and the Parcel constructor reads the fields back in this
		// same order.
		dest.writeInt(this.isLink ? 1 : 0);
		dest.writeString(this.comment);
	}

	PhotoItem(String photo, boolean isLink) {
		// A new photo not yet stored gets id and coin id 0 and an empty comment.
		this(0L, 0L, photo, isLink, "");
	}

	PhotoItem(long id, long coinId, String file, boolean isLink, String comment) {
		this.id = id;
		this.coinId = coinId;
		this.file = file;
		this.isLink = isLink;
		this.comment = comment;
	}

	PhotoItem(Cursor cursor) {
		this.id = Database.getLongColumn(cursor, "_id");
		this.coinId = Database.getLongColumn(cursor, "_coin_id");
		this.file = Database.getStringColumn(cursor, "_file");
		// Only the stored value 1 means a link; any other value reads as false.
		this.isLink = Database.getIntColumn(cursor, "_is_link") == 1;
		this.comment = Database.getStringColumn(cursor, "_comment");
	}

	private PhotoItem(Parcel in) {
		this.id = in.readLong();
		this.coinId = in.readLong();
		this.file = in.readString();
		this.isLink = in.readInt() == 1;
		this.comment = in.readString();
	}
}
