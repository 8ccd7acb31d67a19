/*
 * Parcelable event that carries one integer index, written to and read back from a parcel as a
 * single int.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenHouseDateEvent implements Parcelable {

    int index;

    public OpenHouseDateEvent (int index) {
        this.index = index;
    }

    protected OpenHouseDateEvent (Parcel in) {
        this.index = in.readInt();
    }

    public int getIndex () {
        return index;
    }

    /**
     * Rebuilds events through the parcel constructor, while newArray only allocates an empty array
     * of the given size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public OpenHouseDateEvent createFromParcel (Parcel in) {
            return new OpenHouseDateEvent(in);
        }

        @Override
        public OpenHouseDateEvent[] newArray (int size) {
            return new OpenHouseDateEvent[size];
        }
    };

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(index);
    }
}
