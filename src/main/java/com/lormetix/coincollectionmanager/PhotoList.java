/*
 * An ordered list of photo records that can be deep-copied, sent through a Parcel, and rendered as
 * its file paths, one per line. Items are addressed by position, and clearing a position blanks
 * its record but keeps it in the list.
 */
package com.lormetix.coincollectionmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormetix.common.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoList implements android.os.Parcelable {
	public static final Parcelable.Creator<PhotoList> CREATOR = new Parcelable.Creator<PhotoList>() {
		public PhotoList createFromParcel(Parcel in) {
			return new PhotoList(in);
		}

		public PhotoList[] newArray(int size) {
			return new PhotoList[size];
		}
	};
	List<PhotoItem> items = new ArrayList();

	public void add(PhotoItem item) {
		this.items.add(item);
	}

	public int size() {
		return this.items.size();
	}

	public PhotoList copy() {
		PhotoList list = new PhotoList();
		Iterator iterator = this.items.iterator();

		while (iterator.hasNext()) {
			PhotoItem item = (PhotoItem) iterator.next();
			// Each item is copied too, so changes to the copy's records don't reach this list.
			list.items.add(item.copy());
		}

		return list;
	}

	public String toString() {
		if (this.items.size() == 0) {
			return "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			Iterator iterator = this.items.iterator();

			while (iterator.hasNext()) {
				PhotoItem item = (PhotoItem) iterator.next();
				sb.append(item.file);
				sb.append("\n");
			}

			// Removes the trailing newline; for files a.jpg and b.jpg the result is
			// "a.jpg\nb.jpg".
			sb.deleteCharAt(sb.length() - 1);
			FileUtils.logDebug("PhotoList.toString(): " + sb.toString());
			return sb.toString();
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Items go out as Parcelables and are read back in the Parcel constructor with PhotoItem's
		// class loader.
		dest.writeList(this.items);
	}

	PhotoList() {
	}

	public void insert(PhotoItem item, int position) {
		this.items.add(position, item);
	}

	public PhotoItem get(int position) {
		return this.items.get(position);
	}

	public void clearItem(int position) {
		PhotoItem item = this.items.get(position);
		// The record keeps its ids and position, so only its file, link flag and comment are
		// reset.
		item.isLink = false;
		item.comment = "";
		item.file = "";
	}

	private PhotoList(Parcel in) {
		this.items = in.readArrayList(PhotoItem.class.getClassLoader());
	}
}
