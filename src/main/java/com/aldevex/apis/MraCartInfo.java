/*
 * Describes a cart or saved search as an id, a display name, an item count and a kind, and can be
 * passed in a Parcel. The fields of MraKeyValue are written first, then count and type, and the
 * Parcel constructor reads them back in that order.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/** A cart (a named list of listings) or a saved search, with its item count. */
public class MraCartInfo extends MraKeyValue implements Parcelable {

    public enum CartType { Cart, SavedSearch }

    private final int count;
    private final CartType type;

    public MraCartInfo(String id, String value, int count) {
        // Without a type, the entry is treated as a cart.
        this(id, value, count, CartType.Cart);
    }

    public MraCartInfo(String id, String value, int count, CartType type) {
        super(id, value);
        this.count = count;
        this.type = type;
    }

    protected MraCartInfo(Parcel in) {
        super(in);
        count = in.readInt();
        // The type travels by enum name, so renaming a constant breaks any Parcel written before
        // the rename.
        type = CartType.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(count);
        out.writeString(type.name());
    }

    @Override
    public String toString() {
        // Display widgets that call toString show the name alone.
        return mValue;
    }

    public static final Creator<MraCartInfo> CREATOR = new Creator<MraCartInfo>() {
        @Override
        public MraCartInfo createFromParcel(Parcel in) {
            return new MraCartInfo(in);
        }

        @Override
        public MraCartInfo[] newArray(int size) {
            return new MraCartInfo[size];
        }
    };
}
