/*
 * Carries a title and a StorageType state across a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order: title string first, then the state's ordinal.
 */
package com.lormetix.common;

import android.os.Parcel;
import android.os.Parcelable;

/** Class for storing reservation item, i.e. title and state */
public class ReservationItem implements Parcelable {

    public String title;
    public StorageType state;

    public ReservationItem(String title, StorageType state) {
        this.state = state;
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // State travels as its ordinal, so decoding it depends on StorageType having the same
        // constant order on both ends.
        dest.writeInt(state.ordinal());
    }

    /**
     * Parcelable requires this static CREATOR to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ReservationItem> CREATOR = new Parcelable.Creator<ReservationItem>() {
        @Override
        public ReservationItem createFromParcel(Parcel in) {
            return new ReservationItem(in);
        }

        @Override
        public ReservationItem[] newArray(int size) {
            return new ReservationItem[size];
        }
    };

    public ReservationItem(Parcel in) {
        title = in.readString();
        state = StorageType.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
