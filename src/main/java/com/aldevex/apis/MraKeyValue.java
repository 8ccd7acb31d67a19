/*
 * Pairs an id with a display value and passes both in a Parcel. The id is written before the
 * value, and subclasses add their own fields after these two by calling super in the same order.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/** An id with a display value. */
public class MraKeyValue implements Parcelable {
    protected String mId;
    protected String mValue;

    public MraKeyValue(String id, String value) {
        mId = id;
        mValue = value;
    }

    protected MraKeyValue(Parcel in) {
        // These reads must match the order in writeToParcel, because a Parcel is read by position
        // and not by name.
        mId = in.readString();
        mValue = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mValue);
    }

    /**
     * Subclasses declare their own CREATOR, so unparcelling yields the subclass and not this base
     * type.
     */
    public static final Creator<MraKeyValue> CREATOR = new Creator<MraKeyValue>() {
        @Override
        public MraKeyValue createFromParcel(Parcel in) {
            return new MraKeyValue(in);
        }

        @Override
        public MraKeyValue[] newArray(int size) {
            return new MraKeyValue[size];
        }
    };
}
